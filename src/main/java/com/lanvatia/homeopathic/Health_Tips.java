/*
 * Shows the clinic's health tips in a list that is loaded once when the screen opens. onCreate
 * sets up the header and starts DataAsync. DataAsync shows a blocking progress dialog, fetches
 * storeA_GetHealthTips in the background and rewrites each row's TipDate through
 * ConvertDate.yyTOdd2. It then binds the rows to the list and shows the no-data layout when none
 * arrive. onDestroy cancels the task and closes its dialog so that neither outlives the screen.
 */
package com.lanvatia.homeopathic;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The clinic's health tips from storeA_GetHealthTips.
 */
public class Health_Tips extends AppCompatActivity {

    public static final String Key_Title = "Title";
    public static final String Key_Description = "Description";
    public static final String Key_TipDate = "TipDate";

    ListView listView;
    LinearLayout layNoData;
    DataAsync dataAsync;
    /**
     * The background task replaces this list as a whole, and the adapter is built only after that,
     * so the list is never bound to a half-filled array.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the saved language so that the resource strings read below
        // come out in it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.health_tips);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.HealthTipsTitle));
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
        layNoData.setVisibility(View.GONE);

        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so a reply that arrives after the screen
        // closes does not touch its views.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        // pd stays null until onPreExecute has run, hence the null check.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Health_Tips.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String Result = GetDataFromSVC.GetData("ED", "", "storeA_GetHealthTips");
            Log.e("HealthTips Result", "-" + Result);
            // The rows come from the response's "Table" array, and their count alone decides
            // whether the no-data layout shows.
            dataArray = GetJsonData.getData(Result, "Table");
            for (HashMap<String, String> map : dataArray) {
                // The date is converted here, off the UI thread, so the adapter can show TipDate
                // exactly as it is stored.
                map.put(Key_TipDate, ConvertDate.yyTOdd2(map.get(Key_TipDate)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissal is guarded so that a failure while closing the dialog still lets the list
            // be bound.
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dataArray.size() > 0) {
                layNoData.setVisibility(View.GONE);
            } else {
                layNoData.setVisibility(View.VISIBLE);
            }
            // Keys and view ids pair by position: Title goes to txt1, Description to txt2 and
            // TipDate to txt3.
            listView.setAdapter(new SimpleAdapter(Health_Tips.this, dataArray, R.layout.health_tips_adapter,
                    new String[]{Key_Title, Key_Description, Key_TipDate}, new int[]{R.id.txt1, R.id.txt2, R.id.txt3}));
        }
    }
}
