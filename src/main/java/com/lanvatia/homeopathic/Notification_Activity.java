/*
 * Lists the notifications saved by Notification_Data. onCreate reads the stored list once, shows
 * or hides the no-data layout by its size, and binds the list to Notification_Adapter. The adapter
 * fills each row with a title, the message, a formatted time and an optional image that Picasso
 * loads. Notifications stored while the screen is open show up only when it is opened again.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.FCM.Notification_Data;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The stored notifications, newest first, as Notification_Data keeps them.
 */
public class Notification_Activity extends AppCompatActivity {

    ListView listView;
    LinearLayout layNoData;
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.notification_activity);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.NotificationListTitle));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        layNoData = findViewById(R.id.layNoData);

        dataArray = Notification_Data.getNotiArray(getApplicationContext());
        if (dataArray.size() > 0) {
            layNoData.setVisibility(View.GONE);
        } else {
            layNoData.setVisibility(View.VISIBLE);
        }
        listView.setAdapter(new Notification_Adapter(Notification_Activity.this, dataArray));
    }

    class Notification_Adapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater;

        Notification_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the row's map.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each call, including the image
            // visibility in both branches.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_adapter, null);
            }
            TextView txt1 = convertView.findViewById(R.id.txt1);
            TextView txt2 = convertView.findViewById(R.id.txt2);
            TextView txt3 = convertView.findViewById(R.id.txt3);
            ImageView img = convertView.findViewById(R.id.img);

            HashMap<String, String> item = data.get(position);
            String sTitle = "" + item.get("NotificationTitle");
            // A missing title turns into "null" through the concatenation, so both absent and
            // empty titles show the app name.
            if (sTitle.equals("") || sTitle.toLowerCase().equals("null")) {
                sTitle = getResources().getString(R.string.app_name);
            }
            txt1.setText(sTitle);
            // There is no fallback here: a missing message shows the text "null".
            txt2.setText("" + item.get("Notification"));

            String sTime = "";
            try {
                // Time holds epoch milliseconds as text, shown in the device time zone as
                // day-month-year with a 12-hour clock. Locale.ENGLISH keeps AM and PM in English
                // whatever the app language is.
                sTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new Date(Long.parseLong("" + item.get("Time"))));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            txt3.setText(sTime);

            String sImage = "" + item.get("NotificationImage");
            // Without an image URL the view is hidden so the row collapses. Otherwise it is made
            // visible again, since a recycled row may have hidden it.
            if (sImage.equals("") || sImage.toLowerCase().equals("null")) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                Picasso.get().load(sImage).into(img);
            }
            return convertView;
        }
    }
}
