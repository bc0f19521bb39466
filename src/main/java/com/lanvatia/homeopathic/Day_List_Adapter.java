/*
 * Supplies list rows from a list of string maps, each showing its "Day" value and styled by its
 * "isSelected" value. The constructor keeps the caller's list reference, so changes to the list
 * show up on the next getView. A row whose "isSelected" is exactly "1" gets the main_round
 * background with white text, and any other value gets the main_boarder_round background with
 * primary-colour text. Recycled rows keep their holder in the view tag, so view lookups run only
 * on first inflation.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvatia.utils.GetResources;

import java.util.ArrayList;
import java.util.HashMap;

public class Day_List_Adapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    public Day_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final MyHolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.day_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }
        final HashMap<String, String> item = data.get(position);

        // Appending "" makes a missing key read as "null", which does not equal "1", so a map with
        // no "isSelected" entry renders as unselected.
        String sDay = item.get("Day") + "";
        String sIsSelected = item.get("isSelected") + "";

        holder.txt.setText(sDay);
        // Both branches set the text colour and the background, because a recycled row may still
        // carry the styling of the position it showed before.
        if (sIsSelected.equals("1")) {
            holder.lay.setBackgroundResource(R.drawable.main_round);
            holder.txt.setTextColor(GetResources.getColor(activity, R.color.clr_White));
        } else {
            holder.txt.setTextColor(GetResources.getColor(activity, R.color.colorPrimary));
            holder.lay.setBackgroundResource(R.drawable.main_boarder_round);
        }

        return convertView;
    }

    /**
     * Caches the row's TextView and LinearLayout so getView does not repeat findViewById on
     * recycled rows.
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
