/*
 * Supplies ViewPager pages for team members. Each page is inflated from team_adapter and shows the
 * name and degree found in the map at its position, looked up with Team's keys. The list is held
 * by reference, so its size at call time is the page count.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class Team_Adapter extends PagerAdapter {

    private Activity _activity;
    private ArrayList<HashMap<String, String>> _imagePaths;
    private LayoutInflater inflater;

    public Team_Adapter(Activity activity, ArrayList<HashMap<String, String>> imagePaths) {
        this._activity = activity;
        this._imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Every page root is cast to RelativeLayout; because instantiateItem returns the page view
        // itself as its key, an identity comparison is enough.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) _activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, then added to the pager explicitly and returned as the
        // key that destroyItem later removes.
        View viewLayout = inflater.inflate(R.layout.team_adapter, container,
                false);

        ImageView img = (ImageView) viewLayout.findViewById(R.id.img);
        TextView txt1 = (TextView) viewLayout.findViewById(R.id.txt1);
        TextView txt2 = (TextView) viewLayout.findViewById(R.id.txt2);

        txt1.setText(_imagePaths.get(position).get(Team.Key_Name));
        txt2.setText(_imagePaths.get(position).get(Team.Key_Degree));

        ((ViewPager) container).addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

}
