/*
 * Shows team members in a swipeable ViewPager. setData fills teamArray with one hard-coded member
 * as a map of image, name and degree, and onCreate hands that list to Team_Adapter. The back icon
 * closes the activity.
 */
package com.lanvatia.homeopathic;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class Team extends AppCompatActivity {

    ImageView imgBack;
    ArrayList<HashMap<String, String>> teamArray = new ArrayList<>();

    /**
     * Map keys shared with Team_Adapter, which reads the name and degree under them.
     */
    public static String Key_Image = "Image";
    public static String Key_Name = "Name";
    public static String Key_Degree = "Degree";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.team);

        imgBack = (ImageView) findViewById(R.id.imgBack);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Data must be filled before the adapter is built, because the adapter keeps this same
        // list and uses its size as the page count.
        setData();
        ((ViewPager) findViewById(R.id.viewPager)).setAdapter(new Team_Adapter(this, teamArray));
    }

    public void setData() {
        try {

            HashMap<String, String> map = new HashMap<>();
            map.put(Key_Image, "");
            map.put(Key_Name, "Dr. Arin Valdor");
            map.put(Key_Degree, "B.H.M.S");

            teamArray.add(map);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
