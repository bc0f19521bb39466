/*
 * Lists appointments for a chosen date range and status, then filters them on the device by a
 * search text. Changing the status spinner or either date runs DataAsync, which reads the range
 * and status from the views, fetches rows from the server into TempArray, and then calls
 * callSearch. SearchAsync keeps the rows of TempArray whose text contains the search string and
 * shows them. The isSearching and isPending flags let only one search run at a time without
 * dropping a later request. Tapping a row stores it in the static selectedMap and opens
 * Admin_Appointment_Details, which reads its fields from there.
 */
package com.lanvatia.homeopathic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Admin_Appointment_List extends AppCompatActivity {

    ListView listView;
    LinearLayout layDate;
    CardView crdStart, crdEnd;
    Spinner spnStatus;
    EditText edSearch;
    TextView txtStart, txtEnd;
    /**
     * TempArray holds the unfiltered rows of the last fetch; DataAsync replaces it and SearchAsync
     * only reads it. AppointmentArray holds the rows now shown, in list order, and each
     * SearchAsync replaces it whole.
     */
    ArrayList<HashMap<String, String>> TempArray = new ArrayList<>();
    ArrayList<HashMap<String, String>> AppointmentArray = new ArrayList<>();
    /**
     * Spinner labels. The selected label's text is what DataAsync sends as Status, so the order
     * here sets the spinner positions.
     */
    public static ArrayList<String> StatusArrayName = new ArrayList<>();
    /**
     * The row tapped last. It is static so the details screen can read it without passing it in
     * the intent.
     */
    public static HashMap<String, String> selectedMap = new HashMap<String, String>();
    /**
     * Keys of the row maps, shared with the details screen.
     */
    public static final String Key_Id = "Id";
    public static final String Key_TypeId = "TypeId";
    public static final String Key_Status = "Status";
    public static final String Key_PatientName = "PatientName";
    public static final String Key_MobileNo = "MobileNo";
    public static final String Key_MobileNo2 = "MobileNo2";
    public static final String Key_DateOfBirth = "DateOfBirth";
    public static final String Key_Age = "Age";
    public static final String Key_Gender = "Gender";
    public static final String Key_Fees = "Fees";
    public static final String Key_Discount = "Discount";
    public static final String Key_DiscountFees = "DiscountFees";
    public static final String Key_Consultation = "Consultation";
    public static final String Key_DiasiseType = "DiasiseType";
    public static final String Key_TimeSlotId = "TimeSlotId";
    public static final String Key_IsOnline = "IsOnline";
    public static final String Key_CaseType = "CaseType";
    public static final String Key_ReferenceId = "ReferenceId";
    public static final String Key_AppointmentDate = "AppointmentDate";
    public static final String Key_Time = "Time";
    public static final String Key_TotalFees = "TotalFees";
    public static final String Key_Prescription = "Prescription";
    public static final String Key_Notes = "Notes";
    public static final String Key_AppointId = "AppointId";
    public static final String Key_DateCounsultation = "DateCounsultation";
    public static final String Key_PatientId = "PatientId";
    public static final String Key_MedicineDays = "MedicineDays";
    public static final String Key_DiasiseTypeId = "DiasiseTypeId";
    public static final String Key_DiasesTypeId = "DiasesTypeId";

    /**
     * isSearching is true while a SearchAsync runs. isPending records that another search was
     * asked for in the meantime.
     */
    boolean isPending = false, isSearching = false;
    /**
     * Used only by callDate to keep the start no later than the end. Both begin at today.
     */
    Date startDate, endDate;

    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(LocaleHelper.onAttach(newBase)); }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);

        setContentView(R.layout.admin_appointment_list);

        final ImageView imgLeft = (ImageView) findViewById(R.id.imgLeft);
        ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.AppointmentList2));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { finish(); }
        });
        listView = (ListView) findViewById(R.id.listView);
        layDate = (LinearLayout) findViewById(R.id.layDate);
        crdStart = (CardView) findViewById(R.id.crdStart);
        crdEnd = (CardView) findViewById(R.id.crdEnd);
        txtStart = (TextView) findViewById(R.id.txtStart);
        txtEnd = (TextView) findViewById(R.id.txtEnd);
        spnStatus = (Spinner) findViewById(R.id.spnStatus);
        edSearch = (EditText) findViewById(R.id.edSearch);

        // Unstarted tasks are created first, so the first callDataAsync, callSearch and onDestroy
        // can call isCancelled without null checks.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        // The text fields are what DataAsync reads for the request; startDate and endDate only
        // serve the range checks in callDate.
        txtStart.setText(ConvertDate.getCurrendDate());
        startDate = ConvertDate.getDateFromDMY(txtStart.getText().toString());
        txtEnd.setText(ConvertDate.getCurrendDate());
        endDate = ConvertDate.getDateFromDMY(txtEnd.getText().toString());
        // onCreate makes no fetch of its own. The first load comes from this listener when the
        // spinner reports its initial selection after the adapter is set.
        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                callDataAsync();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Index 0 is "All" and is the initial selection, so the first load sends "All" as Status.
        StatusArrayName = new ArrayList<String>();
        StatusArrayName.add("All");
        StatusArrayName.add("Completed");
        StatusArrayName.add("Shifted");
        StatusArrayName.add("Canceled");
        StatusArrayName.add("Pending");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, StatusArrayName);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnStatus.setAdapter(dataAdapter);

        crdStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDate(txtStart, true);
            }
        });
        crdEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDate(txtEnd, false);
            }
        });

        // Every edit starts or queues a search over the current TempArray, with no new server
        // call.
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                callSearch();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes AppointmentArray, which SearchAsync sets together with the
                // adapter, so the stored map matches the row tapped.
                selectedMap = AppointmentArray.get(i);
                MyIntent.Goto(Admin_Appointment_List.this, Admin_Appointment_Details.class);
            }
        });
    }

    /**
     * Shows a date picker and applies the picked date only if it keeps the start no later than the
     * end. Equal dates are accepted on both sides.
     */
    public void callDate(final TextView txt, final boolean isStart) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DatePicker datePicker = new DatePicker(this);
        builder.setTitle(getResources().getString(R.string.SetDate));
        builder.setView(datePicker);
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int yeay = datePicker.getYear();
                // Builds day-month-year text without padding. getMonth is zero-based, hence the
                // +1, so day 5 with month index 2 gives "5-3-" followed by the year.
                String str = day + "-" + (month+1) + "-" + yeay;
                Date date = ConvertDate.getDateFromDMY(str);
                // Start date may not pass the end date, and the end date may not precede the start date
                if(isStart) {
                    if(date.getTime() <= endDate.getTime()) {
                        startDate = date;
                        // The field shows the ConvertDate.sameDMY form of str, and DataAsync later
                        // reads that text back.
                        txt.setText(ConvertDate.sameDMY(str));
                        callDataAsync();
                    } else {
                        ToastMsg.mToastMsg(Admin_Appointment_List.this.getApplicationContext(), Admin_Appointment_List.this.getResources().getString(R.string.startDateMsg), 1);
                    }
                } else {
                    if(date.getTime() >= startDate.getTime()) {
                        endDate = date;
                        txt.setText(ConvertDate.sameDMY(str));
                        callDataAsync();
                    } else {
                        ToastMsg.mToastMsg(Admin_Appointment_List.this.getApplicationContext(), Admin_Appointment_List.this.getResources().getString(R.string.endDateMsg), 1);
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled, but only DataAsync owns a progress dialog to close.
        if(!dataAsync.isCancelled()) { dataAsync.cancel(true); }
        if(!searchAsync.isCancelled()) { searchAsync.cancel(true); }
        if(dataAsync.pd != null && dataAsync.pd.isShowing()) { dataAsync.pd.dismiss(); }
    }

    DataAsync dataAsync;
    /**
     * Each status or date change cancels an unfinished fetch and starts a new one. A fresh
     * instance is needed because an AsyncTask runs only once.
     */
    public void callDataAsync() {
        if(!dataAsync.isCancelled()) { dataAsync.cancel(true); }
        MyAsync.callAsync(dataAsync = new DataAsync());
    }
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result = "";
        String sDate = "", eDate = "", sStatus = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Admin_Appointment_List.this);
            pd.setMessage(Admin_Appointment_List.this.getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            // Inputs are read here on the main thread so the background step does not touch views.
            // sStatus is the label text itself, such as "Pending".
            sDate = ConvertDate.ddTOyy2(txtStart.getText().toString());
            eDate = ConvertDate.ddTOyy2(txtEnd.getText().toString());
            sStatus = StatusArrayName.get(spnStatus.getSelectedItemPosition());
            // TempArray is emptied now, so a search that runs before this fetch ends sees no rows.
            TempArray = new ArrayList<HashMap<String, String>>();
        }

        @Override
        protected Void doInBackground(Void... args0) {
            String StoreName = "storeA_GetAppointmentList";
            List prop = new ArrayList<>();
            prop.add(OB.SetData("UID", MySession.getLogin(Admin_Appointment_List.this.getApplicationContext(), Login_Activity.Key_UID)));
            prop.add(OB.SetData("FirstDate", sDate));
            prop.add(OB.SetData("LastDate", eDate));
            prop.add(OB.SetData("Status", sStatus));

            Log.e("Appoint Para", "-"+ prop.toString());
            // The parameter list's toString text goes out with the procedure name
            // storeA_GetAppointmentList.
            Result = GetDataFromSVC.GetData("ED", prop.toString(), StoreName);
            Log.e("Appoint Result", "-"+ Result);
            // A value ending in T00:00:00 keeps only its part before the T; a time other than
            // midnight is left as it is.
            Result = Result.replaceAll("T00:00:00", "");

            // The rows of the result set named "Table" become the new unfiltered list.
            TempArray = GetJsonData.getData(Result, "Table");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismissal is guarded so a failure here cannot stop the search that follows.
                if (pd.isShowing()) { pd.dismiss(); }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Filtering always follows a fetch, so the list shows the new rows narrowed by the
            // current search text.
            callSearch();
        }
    }

    SearchAsync searchAsync;
    public void callSearch() {
        // A search already running is re-run once it finishes
        if (!isSearching) {
            // isPending is cleared because the run about to start reads the latest search text
            // anyway.
            isSearching = true;
            isPending = false;

            if (!searchAsync.isCancelled()) { searchAsync.cancel(true); }
            MyAsync.callAsync(searchAsync = new SearchAsync());

        } else {
            isPending = true;
        }
    }
    private class SearchAsync extends AsyncTask<Void, Void, Void> {
        String strSearch = "";
        // This search's own list (it hides the screen's inside the task); it becomes the screen's
        // list when attached in onPostExecute.
        ArrayList<HashMap<String, String>> AppointmentArray = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read once on the main thread and lower-cased to match the lower-cased row text
            // below.
            strSearch = edSearch.getText().toString().toLowerCase();
            // The list view keeps its old adapter and list until onPostExecute attaches this one.
        }

        @Override
        protected Void doInBackground(Void... args0) {

            // Matches against the whole map text, keys included, so a search for a key name such
            // as "status" keeps every row. An empty search keeps all rows in their fetched order.
            for (int i = 0; i < TempArray.size(); i++) {
                HashMap<String, String> map = TempArray.get(i);
                String str = "" + map.toString().toLowerCase();
                if(str.contains(strSearch) || strSearch.equals("")) {
                    AppointmentArray.add(map);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list and the adapter are swapped together, so tap positions stay in line with
            // what is shown.
            Admin_Appointment_List.this.AppointmentArray = AppointmentArray;
            Appointment_List_Adapter adapter = new Appointment_List_Adapter(Admin_Appointment_List.this, AppointmentArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);

            isSearching = false;
            // A request that came in during this run starts one more search, which picks up the
            // newest text. Several queued requests collapse into that single rerun.
            if(isPending) { callSearch(); }
        }
    }

}
