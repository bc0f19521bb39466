/*
 * Loads the courier shipments for the logged-in mobile number and lists them, one row per
 * shipment. onCreate sets up the header, hides the no-data panel and starts DataAsync. DataAsync
 * first shows a blocking progress dialog and reads the mobile number from the session on the UI
 * thread. In the background it posts that number to storeA_CourierDetail, parses the "Table" rows
 * and rewrites their two date columns for display. Back on the UI thread it shows either the rows
 * or the no-data panel. onDestroy cancels the task and closes its dialog.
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
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Courier shipments of the logged-in mobile number's patients, from storeA_CourierDetail.
 */
public class TrackShipment extends AppCompatActivity {

    /**
     * These names are both the column names read from each "Table" row and the from-keys
     * SimpleAdapter binds, so they must match the server's column names exactly.
     */
    public static final String Key_AppointmentDate = "AppointmentDate";
    public static final String Key_CourierName = "CourierName";
    public static final String Key_TrackingNo = "TrackingNo";
    public static final String Key_DispatchDate = "DispatchDate";
    public static final String Key_CourierStatus = "CourierStatus";

    ListView listView;
    LinearLayout layNoData;
    DataAsync dataAsync;
    /**
     * Starts empty and is replaced as a whole by the parsed rows in doInBackground; onPostExecute
     * reads it afterwards.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.track_shipment);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.TrackShipmentTitle));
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
        // Kept hidden while loading, so the empty-state message only appears once the result is
        // known to have no rows.
        layNoData.setVisibility(View.GONE);

        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts a request that is still running. The dialog is dismissed
        // here because it is attached to this activity's window. It can still be null if
        // onPreExecute has not run yet.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        /**
         * Read in onPreExecute, on the UI thread, before doInBackground sends it.
         */
        String sMobile = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(TrackShipment.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            // Neither the back key nor a touch outside closes it, so the list cannot be used until
            // the load finishes.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            sMobile = MySession.getLogin(getApplicationContext(), Login_Activity.Key_MobileNo);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List mOB = new ArrayList<>();
            mOB.add(OB.SetData("MobileNo", sMobile));
            Log.e("Courier Para", "-" + mOB.toString());
            // GetDataFromSVC returns "" rather than null when the call fails, so the parser below
            // always gets a string.
            String Result = GetDataFromSVC.GetData("ED", mOB.toString(), "storeA_CourierDetail");
            Log.e("Courier Result", "-" + Result);
            dataArray = GetJsonData.getData(Result, "Table");
            for (HashMap<String, String> map : dataArray) {
                // yyTOdd2 reads from the start of the text, so "2024-03-05T10:30:00" becomes
                // "05-03-2024". A value that is not a date becomes "".
                map.put(Key_AppointmentDate, ConvertDate.yyTOdd2(map.get(Key_AppointmentDate)));
                map.put(Key_DispatchDate, ConvertDate.yyTOdd2(map.get(Key_DispatchDate)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Guarded so that a dialog whose window is already gone cannot stop the list from
                // being filled.
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With zero rows the panel shows, and the adapter below is still set, so the list is
            // simply empty.
            if (dataArray.size() > 0) {
                layNoData.setVisibility(View.GONE);
            } else {
                layNoData.setVisibility(View.VISIBLE);
            }
            // Keys and view ids pair up by position: patient name to txt1, appointment date to
            // txt2, courier name to txt3, tracking number to txt4, dispatch date to txtDate and
            // status to txtStatus.
            listView.setAdapter(new SimpleAdapter(TrackShipment.this, dataArray, R.layout.track_shipment_adapter,
                    new String[]{Login_Activity.Key_PatientName, Key_AppointmentDate, Key_CourierName, Key_TrackingNo, Key_DispatchDate, Key_CourierStatus},
                    new int[]{R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txtDate, R.id.txtStatus}));
        }
    }
}
