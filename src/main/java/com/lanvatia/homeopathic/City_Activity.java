/*
 * Screen that lets the user pick a city from a searchable list and returns the choice to the
 * caller as an activity result. On start, a search runs over the cities cached in the session.
 * After that first search the list is fetched from the service and cached again if the reply
 * contains "Table". If no cities had been loaded yet, the reply is parsed and the search runs
 * again. Only one search task runs at a time: text typed during a run sets a pending flag, and one
 * more search starts when the run ends. Tapping a row returns its city name and id.
 */
package com.lanvatia.homeopathic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MySession;

import java.util.ArrayList;
import java.util.HashMap;

public class City_Activity extends AppCompatActivity {
    EditText edSearch;

    ListView listView;
    DataAsync dataAsync;
    SearchAsync searchAsync;
    /**
     * TempArray holds every parsed city; CityArray holds the rows now shown, and item clicks index
     * into it.
     */
    ArrayList<HashMap<String, String>> TempArray = new ArrayList<>();
    ArrayList<HashMap<String, String>> CityArray = new ArrayList<>();
    boolean isFirst = true;
    String sSearch="";
    /**
     * isSearch is true while a search task runs; isPending records text changes made during that
     * run, so exactly one follow-up search is started however many keys were typed.
     */
    boolean isPending=false, isSearch=false;

    public static final String Key_city = "city";
    public static final String Key_cityid = "cityid";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.city_activity);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.City));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        edSearch = findViewById(R.id.edSearch);
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        edSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                callSearchAsync();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position indexes CityArray, which is replaced in the same step that binds
                // the new adapter, so the clicked row and the returned city match.
                intent.putExtra(Key_city, CityArray.get(position).get(Key_city));
                intent.putExtra(Key_cityid, CityArray.get(position).get(Key_cityid));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        callSearchAsync();

    }

    @Override

    public void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled so they do not touch views after the screen is gone. The
        // progress dialog is dismissed because a dialog still showing when its activity is
        // destroyed leaks its window.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }

        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    public void callDataAsync() {
        // Any earlier fetch is cancelled before a new task is made, because an AsyncTask can be
        // executed only once.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    public void callSearchAsync() {
        // sSearch is updated on every call, even when a search is already running, so the
        // follow-up search for a pending change reads the newest text.
        sSearch=edSearch.getText().toString();
        if(!isSearch) {
            isSearch=true;
            if (!searchAsync.isCancelled()) {
                searchAsync.cancel(true);
            }
            searchAsync = new SearchAsync();
            MyAsync.callAsync(searchAsync);
        }else{
            isPending=true;
        }
    }
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog appears only when no cities are loaded; when a cached list is
            // already showing, the fetch refreshes it silently.
            if (TempArray.size() == 0) {
                pd = new ProgressDialog(City_Activity.this);
                pd.setMessage(getResources().getString(R.string.PleaseWait));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
        }
        protected Void doInBackground(Void... args) {
            try {
                Result = GetDataFromSVC.GetData("ED","","storeA_GetCity");

                Log.e("City Result", "-" + Result);
               // Only a reply containing "Table" overwrites the session copy, so a failed call
               // leaves the previous cache intact.
               if(Result.contains("Table")){
                   MySession.set(getApplicationContext(), Result, "City");
               }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void args) {
            // When cities were already loaded from the cache, the fresh reply is only stored in
            // the session for next time and the shown list is not rebuilt.
            if (TempArray.size() == 0) {
                try {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                TempArray = GetJsonData.getData(Result, "Table");
                callSearchAsync();
            }
        }
    }
    private class SearchAsync extends AsyncTask<Void, Void, Void> {
        // This search's own list (it hides the screen's inside the task), so the old list's
        // adapter is not changed; it becomes the screen's list when bound in onPostExecute.
        ArrayList<HashMap<String, String>> CityArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected Void doInBackground(Void... args){
            HashMap<String, String> map;
            // With nothing loaded yet, the list is parsed from the session copy that an earlier
            // fetch stored.
            if (TempArray.size() == 0) {
                String Result = MySession.get(getApplicationContext(),"City");
                TempArray = GetJsonData.getData(Result, "Table");
            }
            for (int i = 0; i < TempArray.size(); i++) {
                map = TempArray.get(i);
                // The match is case-insensitive and runs against the whole map's toString, so text
                // in any field, the id included, can match. An empty search matches every row,
                // since "" is contained in any string.
                if (map.toString().toLowerCase().contains(sSearch.toLowerCase())) {
                    CityArray.add(map);
                }
            }
            return null;
        }

        protected void onPostExecute(Void args){
            // The network fetch starts only after the first search has finished, so cached cities
            // appear before the service replies.
            if(isFirst){
                isFirst = false;
                callDataAsync();
            }
            isSearch=false;
            // Clearing isSearch before calling callSearchAsync lets the pending search actually
            // start instead of being queued again.
            if(isPending){
                isPending=false;
                callSearchAsync();
            }

            // The screen's list is swapped in the same step as the adapter, so onItemClick always
            // reads the rows that are displayed.
            City_Activity.this.CityArray = CityArray;
            City_List_Adapter adapter = new City_List_Adapter(City_Activity.this, CityArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);


        }
    }
}
