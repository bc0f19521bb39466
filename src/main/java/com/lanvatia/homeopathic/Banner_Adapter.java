/*
 * Supplies ViewPager pages for a banner carousel, one page per map in the list. instantiateItem
 * inflates a fresh page and sets its heading from the row. It starts a Picasso load of the image
 * from a fixed base URL joined to the row's image path, then adds the page to the pager.
 * destroyItem removes the page again. The page's root view doubles as the key object that the
 * pager passes back.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Banner_Adapter extends PagerAdapter {
    private Activity _activity;
    private ArrayList<HashMap<String, String>> _imagePaths;
    private LayoutInflater inflater;
    public Banner_Adapter(Activity activity,
                          ArrayList<HashMap<String, String>> imagePaths) {
        this._activity = activity;
        this._imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough
        // to pair a page with its key. The cast expects the layout root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imgDisplay;

        TextView txt;

        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.banner_adapter, container,
                false);

        imgDisplay = viewLayout.findViewById(R.id.img);
        txt = viewLayout.findViewById(R.id.txt);
        // A missing image-path key is concatenated as the text "null".
        String url = "https://clinic.example/" + _imagePaths.get(position).get(Home.Key_ImagePath);
        txt.setText(_imagePaths.get(position).get(Home.Key_BannerHeading));
        // Picasso loads the image asynchronously, so the page is added and shown before the bitmap
        // arrives.
        Picasso.get().load(url).into(imgDisplay);
        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }

}
