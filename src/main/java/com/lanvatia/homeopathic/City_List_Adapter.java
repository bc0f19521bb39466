/*
 * Supplies list rows from a list of string maps, showing each map's "city" value in the single
 * TextView of the city_adapter layout. The constructor keeps the caller's list reference, so
 * getCount and getView read whatever that list holds at call time. getView reuses recycled rows
 * through a holder stored in the view's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class City_List_Adapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    public City_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the map, so row data has to be read from the
        // list passed to the constructor.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final MyHolderView holder;
        if (convertView == null) {
            // New rows get a holder attached with setTag, and recycled rows read it back below.
            convertView = inflater.inflate(R.layout.city_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }
        final HashMap<String, String> item = data.get(position);

        // Appending "" turns a missing "city" key into the text "null" instead of passing null to
        // setText.
        String sCity = item.get("city") + "";

        holder.txt.setText(sCity);

        return convertView;
    }

    class MyHolderView {
        TextView txt;

        MyHolderView(View convertView) {
            txt = (TextView) convertView.findViewById(R.id.txt);

        }
    }

}
