/*
 * Builds the time-slot cells from a list of maps. getView reuses a cell and its MyHolderView when
 * one is recycled, writes the slot text, then picks one of three stylings from the row's flags. A
 * booked slot wins over a selected one, so a row with both flags at "1" is drawn as booked.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvatia.utils.GetResources;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cells of the slot grid; each map supplies the time under "Time" and the flags "isBooked" and
 * "isSelected". Only the exact string "1" sets a flag.
 */
public class Time_List_Adapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    /**
     * The list is kept by reference, so flags changed in it show after notifyDataSetChanged.
     */
    public Time_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final MyHolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.time_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }
        final HashMap<String, String> item = data.get(position);

        // Concatenating with "" turns a missing key into "null", which is not "1", so a missing
        // flag counts as unset.
        String sTime = item.get("Time") + "";
        String sIsBooked = item.get("isBooked") + "";
        String sIsSelected = item.get("isSelected") + "";

        holder.txt.setText(sTime);
        // Every branch sets background, colour and strike-through, because a recycled cell still
        // carries the previous cell's styling.
        if (sIsBooked.equals("1")) {
            holder.lay.setBackgroundResource(R.drawable.gray_curv_boarder);
            holder.txt.setTextColor(GetResources.getColor(activity, R.color.clr_read));
            // Strike-through is added with a bitwise or and removed below with and-not, which
            // leaves the view's other paint flags as they were.
            holder.txt.setPaintFlags(holder.txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (sIsSelected.equals("1")) {
            holder.lay.setBackgroundResource(R.drawable.main_curv);
            holder.txt.setTextColor(GetResources.getColor(activity, R.color.clr_White));
            holder.txt.setPaintFlags(holder.txt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.lay.setBackgroundResource(R.drawable.gray_curv_boarder);
            holder.txt.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
            holder.txt.setPaintFlags(holder.txt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }

    /**
     * Holds the two views looked up once per inflated cell, so recycled cells skip findViewById.
     */
    class MyHolderView {
        TextView txt;
        LinearLayout lay;

        MyHolderView(View convertView) {
            txt = (TextView) convertView.findViewById(R.id.txt);
            lay = (LinearLayout) convertView.findViewById(R.id.lay);
        }
    }

}
