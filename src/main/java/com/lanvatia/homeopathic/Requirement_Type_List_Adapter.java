/*
 * Adapts a list of maps to rows that show each map's "RequiredType" text. Rows are styled as
 * selected or unselected from its "isSelected" value. Recycled rows reuse a holder kept in the
 * view tag, so findViewById runs only when a row is first inflated. The style follows whatever
 * isSelected holds at the moment the row is drawn.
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

public class Requirement_Type_List_Adapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    public Requirement_Type_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d1) {
        activity = a;
        data = d1;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the map, so callers must read data by index to
        // get the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MyHolderView holder;
        View rowView = view;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.requirement_type_adapter, null);
            holder = new MyHolderView(rowView);
            rowView.setTag(holder);
        } else {
            holder = (MyHolderView) rowView.getTag();
        }

        HashMap<String, String> map = new HashMap<>();
        map = data.get(position);
        // Appending "" turns a missing key's null into the text "null". A map without RequiredType
        // shows "null", and one without isSelected counts as unselected.
        String RequiredType = map.get("RequiredType") + "";
        String isSelected = map.get("isSelected") + "";

        holder.txt.setText(RequiredType);

        // Only the exact string "1" counts as selected. Both branches set the background and the
        // text colour because a recycled row still carries the previous row's style.
        if (isSelected.equals("1")) {
            holder.lay.setBackgroundResource(R.drawable.main_curv);
            holder.txt.setTextColor(GetResources.getColor(activity,R.color.clr_White));
        } else {
            holder.txt.setTextColor(GetResources.getColor(activity,R.color.clr_Black));
            holder.lay.setBackgroundResource(R.drawable.gray_curv_boarder);
        }

        return rowView;
    }

    /**
     * Caches the row's text view and layout so that rebinding a recycled row avoids repeated
     * lookups.
     */
    class MyHolderView {

        TextView txt;
        LinearLayout lay;

        MyHolderView(View v) {
            txt = (TextView) v.findViewById(R.id.txt);
            lay = (LinearLayout) v.findViewById(R.id.lay);
        }
    }
}
