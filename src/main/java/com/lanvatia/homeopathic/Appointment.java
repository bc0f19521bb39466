/*
 * Runs an appointment booking screen. It loads the clinic details, the patient list, up to seven
 * bookable days and the morning and evening time slots for the chosen day, then passes the chosen
 * patient, date and slot on to the confirmation screen. The work is done by four AsyncTask
 * subclasses chained through their onPostExecute methods: data loading leads to slot loading,
 * which may start a delayed old-or-new case check, which reloads the slots for the resulting case
 * type. Selections are kept in public static fields and in HashMap rows whose flags are the
 * strings "0" and "1". Each callXxxAsync method cancels the previous task of its kind before
 * starting a new one.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.ExpandableHeightGridView;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.GetResources;
import com.lanvatia.utils.HorizontalListView;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is passed through LocaleHelper.onAttach before it becomes the base, so
        // resources resolve through whatever that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Set to the running instance in onCreate and cleared in onDestroy only while it still points
     * at that instance.
     */
    public static Activity activity;
    /**
     * One row per patient parsed from the cached login result; the spinner positions line up with
     * these rows, so index i in the spinner is row i here.
     */
    public static ArrayList<HashMap<String, String>> PatientArray = new ArrayList<HashMap<String, String>>();
    public static ArrayList<String> PatientArrayName = new ArrayList<String>();
    /**
     * Up to seven rows, each with a date, a day name and an isSelected flag; exactly one row has
     * the flag "1" after the list is built or clicked.
     */
    public static ArrayList<HashMap<String, String>> dayArray = new ArrayList<HashMap<String, String>>();
    public static final String Key_Date = "Date";
    public static final String Key_Day = "Day";
    /**
     * Public static so selectionAsync and the click handlers can see them; TimeAsync replaces both
     * lists with new objects on each run.
     */
    public static ArrayList<HashMap<String, String>> timeMorningArray = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> timeEveningArray = new ArrayList<HashMap<String, String>>();

    /**
     * These keys name the map entries and double as the JSON field names read in getJson2Array, so
     * changing one changes which server field is read.
     */
    public static final String Key_Id = "Id";
    public static final String Key_Hour = "Hour";
    public static final String Key_Miniute = "Miniute";
    public static final String Key_AmPm = "AmPm";
    public static final String Key_SlotDuration = "SlotDuration";
    public static final String Key_Time = "Time";
    public static final String Key_Discount = "Discount";
    public static final String Key_EmergencyFees = "EmergencyFees";
    public static final String Key_FeesDay15 = "FeesDay15";
    public static final String Key_FeesDay30 = "FeesDay30";
    public static final String Key_FeesDay60 = "FeesDay60";
    public static final String Key_isValidTime = "isValidTime";
    public static final String Key_isSelected = "isSelected";
    public static final String Key_isBooked = "isBooked";

    /**
     * 0 selects the old-case colours and request code and 1 the new-case ones; callType and
     * TimeAsync branch only on these two values.
     */
    public static int caseType = 0; // old Case

    ArrayList<HashMap<String, String>> HistoryArray = new ArrayList<HashMap<String, String>>();
    /**
     * Positions of the highlighted day in dayArray and of the clicked slot in whichever slot list
     * isMorning names.
     */
    int lastDaySelected = 0, lastTimeSelected = 0;

    Day_List_Adapter day_list_adapter;
    Time_List_Adapter time_morning_list_adapter, time_evening_list_adapter;
    HorizontalListView listViewDay;
    ExpandableHeightGridView gridViewMorning, gridViewEvening;

    Spinner spnPatient;
    LinearLayout layAddPatient, layOldCase, layNewCase, layBOOKAPPOINTMENT, layMain, layTimeSlot;
    TextView txt1, txt2, txt3, txt4, txtOldCase, txtNewCase,txtNoTimeSlot;
    View vOldCase, vNewCase;
    TimeAsync timeAsync;
    DataAsync dataAsync;
    CheckUserAsync checkUserAsync;
    selectionAsync selectionAsync;

    /**
     * Booking choices handed on to the confirmation screen; DataAsync and TimeAsync reset them to
     * empty strings before reloading.
     */
    public static String p_PatientName = "", p_PatientID = "", p_PatientDiscount = "";
    public static String p_Date = "";
    public static String p_TimeID = "";
    public static String p_Time = "";
    public static String p_TimeDiscount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.appointment);


        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText(getResources().getString(R.string.Appointment));

        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setImageResource(R.drawable.google_map_icon);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/maps/search/?api=1&query=Sample+Clinic"));
                startActivity(viewIntent);
            }
        });


        // Fresh screens start as old case; the case check later switches to new case if the server
        // reports no earlier visits.
        activity = this;
        caseType = 0; // old Case

        txt1 = findViewById(R.id.txt1);
        txt2 = findViewById(R.id.txt2);
        txt3 = findViewById(R.id.txt3);
        txt4 = findViewById(R.id.txt4);

        layOldCase = findViewById(R.id.layOldCase);
        layNewCase = findViewById(R.id.layNewCase);
        txtOldCase = findViewById(R.id.txtOldCase);
        txtNewCase = findViewById(R.id.txtNewCase);
        vOldCase = findViewById(R.id.vOldCase);
        vNewCase = findViewById(R.id.vNewCase);
        txtNoTimeSlot = findViewById(R.id.txtNoTimeSlot);
        layTimeSlot = findViewById(R.id.layTimeSlot);

        // Hidden until TimeAsync finds that both slot lists are empty.
        txtNoTimeSlot.setVisibility(View.GONE);
        layBOOKAPPOINTMENT = findViewById(R.id.layBOOKAPPOINTMENT);

        listViewDay = findViewById(R.id.listViewDay);

        gridViewMorning = findViewById(R.id.gridViewMorning);
        gridViewEvening = findViewById(R.id.gridViewEvening);
        // Expanded grids size themselves to their content so both grids can sit in one scrolling
        // layout.
        gridViewMorning.setExpanded(true);
        gridViewEvening.setExpanded(true);


        spnPatient = findViewById(R.id.spnPatient);

        layAddPatient = findViewById(R.id.layAddPatient);

        layMain = findViewById(R.id.layMain);

        // Placeholder tasks so the cancel checks in the call methods and onDestroy never see null
        // before the first real run.
        timeAsync = new TimeAsync();
        checkUserAsync = new CheckUserAsync();

        layOldCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caseType = 0; // old Case
                // false reloads only the time slots for the new case type, not the day and patient
                // data.
                callType(false);
            }
        });

        layNewCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caseType = 1; // new Case
                callType(false);
            }
        });


        layAddPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes onStart reload everything when this screen returns, so a newly added
                // patient appears in the spinner.
                isRefresh = true;
                MyIntent.Goto(Appointment.this, AddPatiant.class);
            }
        });

        spnPatient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first automatic selection after DataAsync clears p_PatientID is ignored
                // here; TimeAsync starts that first check itself, and later user changes trigger
                // it from here.
                if (!p_PatientID.equals("")) {
                    callCheckUserAsync();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        listViewDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A click on the already highlighted day does nothing, which avoids a needless
                // slot reload.
                if (position != lastDaySelected) {
                    HashMap<String, String> daySelect = dayArray.get(position);
                    // The new day is flagged before the old one is cleared, and the adapter is
                    // refreshed only after both changes.
                    daySelect.put(Key_isSelected, "1");
                    dayArray.set(position, daySelect);

                    daySelect = dayArray.get(lastDaySelected);
                    daySelect.put(Key_isSelected, "0");
                    dayArray.set(lastDaySelected, daySelect);
                    day_list_adapter.notifyDataSetChanged();

                    lastDaySelected = position;
                    // p_Date must be set before callTimeAsync, because TimeAsync sends it to the
                    // server and uses it to check slot times.
                    p_Date = dayArray.get(lastDaySelected).get(Key_Date);
                    callTimeAsync();
                }
            }
        });
        gridViewMorning.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // If the row cannot be read, isBooked stays empty; a missing key gives "null".
               // Neither equals "1", so the click is treated as bookable.
               String isBooked="";
               try {
                   HashMap<String, String> map = timeMorningArray.get(position);
                   isBooked=""+map.get(Key_isBooked);
               }catch (Exception e){
                   e.printStackTrace();
               }
               if(!isBooked.equals("1")) {
                   // isMorning tells selectionAsync which list lastTimeSelected indexes into.
                   isMorning = true;
                   lastTimeSelected = position;
                   callSelectionAsync();
               }else{
                   ToastMsg.mToastMsg(getApplicationContext(),"This this slot already booked, Please select another",1);
               }
            }
        });
        gridViewEvening.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same booked check as the morning grid, applied to the evening list.
                String isBooked="";
                try {
                    HashMap<String, String> map = timeEveningArray.get(position);
                    isBooked=""+map.get(Key_isBooked);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(!isBooked.equals("1")) {
                    isMorning = false;
                    lastTimeSelected = position;
                    callSelectionAsync();
                }else{
                    ToastMsg.mToastMsg(getApplicationContext(),"This time slot already booked, Please select another",1);
                }
            }
        });


        layBOOKAPPOINTMENT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSave();
            }
        });

        // Placeholders again, so onDestroy and the call methods can cancel them safely before any
        // real run.
        selectionAsync = new selectionAsync();
        dataAsync = new DataAsync();
    }

    /**
     * Written by the grid click handlers just before callSelectionAsync reads it.
     */
    boolean isMorning = true;


    /**
     * Starts true so the first onStart loads everything; later onStart calls reload only after the
     * add-patient button sets it again.
     */
    boolean isRefresh = true;

    @Override
    public void onStart() {
        super.onStart();

        // The flag is cleared first, so returning from other screens does not reload unless the
        // add-patient path asked for it.
        if (isRefresh) {
            isRefresh = false;
            callDetails();
            // true starts DataAsync, which goes on to load the slots, so both case-type visuals
            // and data are set up.
            callType(true);
        }
    }

    /**
     * Fills the header from values in MySession: company name, opening time and up to six address
     * lines.
     */
    public void callDetails() {
        String CompanyName = MySession.getDetails(getApplicationContext(), "CompanyName");
        String OpeningTime = MySession.getDetails(getApplicationContext(), "OpeningTime");
        String Line1 = MySession.getDetails(getApplicationContext(), "Line1");
        String Line2 = MySession.getDetails(getApplicationContext(), "Line2");
        String Line3 = MySession.getDetails(getApplicationContext(), "Line3");
        String Line4 = MySession.getDetails(getApplicationContext(), "Line4");
        String Line5 = MySession.getDetails(getApplicationContext(), "Line5");
        String Line6 = MySession.getDetails(getApplicationContext(), "Line6");


        txt1.setText(CompanyName);
        txt4.setText(OpeningTime);

        // join the non-empty address lines, one per line
        if (Line1.equals(""))
            Line1 = "";
        // Each non-empty line is appended after a newline, or becomes the text if nothing has been
        // collected yet. For example "", "A", "", "B", "", "" gives "A\nB", with no blank lines or
        // leading newline.
        if (!Line2.equals("")) {
            if (!Line1.equals("")) Line1 = Line1 + "\n" + Line2;
            else Line1 = Line2;
        }
        if (!Line3.equals("")) {
            if (!Line1.equals("")) Line1 = Line1 + "\n" + Line3;
            else Line1 = Line3;
        }
        if (!Line4.equals("")) {
            if (!Line1.equals("")) Line1 = Line1 + "\n" + Line4;
            else Line1 = Line4;
        }
        if (!Line5.equals("")) {
            if (!Line1.equals("")) Line1 = Line1 + "\n" + Line5;
            else Line1 = Line5;
        }
        if (!Line6.equals("")) {
            if (!Line1.equals("")) Line1 = Line1 + "\n" + Line6;
            else Line1 = Line6;
        }
        txt2.setText(Line1);
    }

    /**
     * Re-reads the patient from the current spinner position and the date from the highlighted
     * day, so the static fields match what is on screen when the confirmation screen opens.
     */
    public void callSave() {
        if (PatientArray.size() == 0) {
            ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.pleaseaddPatient), 1);
        } else {
            // Spinner position i maps to PatientArray row i because the spinner adapter was built
            // from names in that same order.
            p_PatientID = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_Id);
            p_PatientName = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_PatientName);
            p_PatientDiscount = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_Discont);
            p_Date = dayArray.get(lastDaySelected).get(Key_Date);
            Log.e("p_Date 1 ",  "p_Date"+p_Date);
            // p_Time is set only by selectionAsync and cleared by each slot or data reload, so a
            // slot must be picked after the latest reload.
            if (!p_Time.equals("")) {
                MyIntent.Goto(this, Appointment_confirm.class);
            } else {
                ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.Pleaseselecttimeslot), 1);
            }
        }
    }

    /**
     * Both branches show the booking button and main layout; they differ only in which tab label
     * and underline take the primary colour. The load flag then decides whether to reload all data
     * or only the time slots.
     */
    public void callType(boolean load) {
        if (caseType == 0) { // old Case
            layBOOKAPPOINTMENT.setVisibility(View.VISIBLE);
            layMain.setVisibility(View.VISIBLE);

            txtOldCase.setTextColor(GetResources.getColor(getApplicationContext(), R.color.colorPrimary));
            vOldCase.setBackgroundColor(GetResources.getColor(getApplicationContext(), R.color.colorPrimary));
            txtNewCase.setTextColor(GetResources.getColor(getApplicationContext(), R.color.clr_Dark_Gray));
            vNewCase.setBackgroundColor(GetResources.getColor(getApplicationContext(), R.color.clr_Dark_Gray));
        } else if (caseType == 1) { // new Case
            layBOOKAPPOINTMENT.setVisibility(View.VISIBLE);
            layMain.setVisibility(View.VISIBLE);

            txtOldCase.setTextColor(GetResources.getColor(getApplicationContext(), R.color.clr_Dark_Gray));
            vOldCase.setBackgroundColor(GetResources.getColor(getApplicationContext(), R.color.clr_Dark_Gray));
            txtNewCase.setTextColor(GetResources.getColor(getApplicationContext(), R.color.colorPrimary));
            vNewCase.setBackgroundColor(GetResources.getColor(getApplicationContext(), R.color.colorPrimary));
        }
        // Each path ends in a TimeAsync run, either directly or through DataAsync.onPostExecute,
        // so the slot grid always matches the current caseType.
        if (load) callDataAsync();
        else callTimeAsync();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // All four tasks are cancelled so their callbacks do not touch this finished screen;
        // cancelling a task that already finished has no effect.
        if (!dataAsync.isCancelled())
            dataAsync.cancel(true);
        if (!selectionAsync.isCancelled())
            selectionAsync.cancel(true);

        if (!timeAsync.isCancelled())
            timeAsync.cancel(true);
        if (!checkUserAsync.isCancelled())
            checkUserAsync.cancel(true);
        // A dialog still showing when the activity goes away would remain attached to it, so it is
        // dismissed here.
        if (pd != null && pd.isShowing())
            pd.dismiss();
        if (activity == this)
            activity = null;
    }



    /**
     * Loads the slots for p_Date and the current caseType. It fetches all slots, marks them
     * booked, then unmarks those listed by a second call whose time is still valid, and finally
     * rebuilds both grid adapters.
     */
    private class TimeAsync extends AsyncTask<Void, Void, Void> {
        // This task's own lists (they hide the static ones inside the task), so a cancelled task
        // still running fills only its own.
        ArrayList<HashMap<String, String>> timeMorningArray, timeEveningArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();

            // The new lists are assigned to both the task fields and the static fields, so
            // selectionAsync and the click handlers work on the same objects this task fills.
            timeEveningArray = Appointment.timeEveningArray = new ArrayList<HashMap<String, String>>();
            timeMorningArray = Appointment.timeMorningArray = new ArrayList<HashMap<String, String>>();

            // Any previously picked slot is dropped because its row is about to be replaced.
            p_TimeID = "";
            p_Time = "";
            p_TimeDiscount = "";

        }

        /**
         * Parses the "Table" array into slot rows, builds a zero-padded display time and files
         * each row under morning or evening. Rows start unselected and booked; doInBackground
         * later decides which are free.
         */
        public void getJson2Array(String stringJson) {
            try {
                JSONObject json_data2 = new JSONObject(stringJson);

                if (json_data2.has("Table")) {
                    JSONArray json_data = json_data2.getJSONArray("Table");
                    for (int i = 0; i < json_data.length(); i++) {
                        JSONObject e = json_data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put(Key_Id, e.getString(Key_Id));
                        map.put(Key_Hour, e.getString(Key_Hour));
                        map.put(Key_Miniute, e.getString(Key_Miniute));
                        map.put(Key_AmPm, e.getString(Key_AmPm));
                        map.put(Key_SlotDuration, e.getString(Key_SlotDuration));
                        map.put(Key_Time, e.getString(Key_Time));
                        map.put(Key_Discount, e.getString(Key_Discount));
                        map.put(Key_EmergencyFees, e.getString(Key_EmergencyFees));
                        map.put(Key_FeesDay15, e.getString(Key_FeesDay15));
                        map.put(Key_FeesDay30, e.getString(Key_FeesDay30));
                        map.put(Key_FeesDay60, e.getString(Key_FeesDay60));
                        map.put(Key_isSelected, "0");

                        String Hour = "" + e.getString(Key_Hour);
                        String Miniute = "" + e.getString(Key_Miniute);
                        String AmPm = "" + e.getString(Key_AmPm);
                        // Single digits are padded, so hour "9", minute "5" and "AM" give "09:05
                        // AM"; values with two or more digits are left unchanged.
                        if (Hour.length() == 1) Hour = "0" + Hour;
                        if (Miniute.length() == 1) Miniute = "0" + Miniute;
                        String keyTime = Hour + ":" + Miniute + " " + AmPm;
                        // The day name of the highlighted day decides whether evening slots are
                        // kept.
                        String Day = "" + dayArray.get(lastDaySelected).get(Key_Day);
                        map.put(Key_Time, keyTime);


                        // The padded time built above, not the raw server Time field, is what gets
                        // checked against p_Date.
                        if (ConvertDate.isValidTime(p_Date, keyTime)) {
                            map.put(Key_isValidTime, "1");
                        } else {
                            map.put(Key_isValidTime, "0");
                        } map.put(Key_isBooked, "1");


                        // A lowercase "am" means the morning list; any other value goes to evening
                        // unless the day name contains "sat", in which case the row is dropped.
                        if (AmPm.toLowerCase().contains("am")) {
                            timeMorningArray.add(map);
                        } else if (!Day.toLowerCase().contains("sat")) {
                            // no evening slots on Saturday
                            timeEveningArray.add(map);
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The same parameter list is sent to both slot calls: the date, and for caseType 0
                // or 1 a CaseType code that differs per case.
                List POST = new ArrayList();
                POST.add(OB.SetData("AppDate", p_Date));
                if (Appointment.caseType == 0) { // old Case
                    POST.add(OB.SetData("CaseType", "9"));
                } else if (Appointment.caseType == 1) { // new Case
                    POST.add(OB.SetData("CaseType", "8"));
                }
                Log.e("Appoint Para", "-" + POST.toString());

                String Result = "";
                // The full slot list for the date is parsed first, so the availability pass below
                // has rows to match against.
                Result = GetDataFromSVC.GetData("ED", POST.toString(), "storeA_GetAllSlot");
                Log.e("AppointAll Result", "-" + Result);

                getJson2Array(Result);

                // The second response lists slot Ids; only those Ids can be turned from booked to
                // free below.
                Result = "";
                Result = GetDataFromSVC.GetData("ED", POST.toString(), "storeA_BookAppointment");

                Log.e("Appoint Result", "-" + Result);


                // slots returned here that are still in the future become bookable
                ArrayList<HashMap<String, String>> IdArray = GetJsonData.getData(Result, "Table");
                for (int j = 0; j < IdArray.size(); j++) {
                    HashMap<String, String> map = IdArray.get(j);


                    // A matching row whose time is invalid stays booked and the scan goes on; the
                    // first valid match is freed and ends the scan for that Id.
                    for (int k = 0; k < timeMorningArray.size(); k++) {
                        HashMap<String, String> mapNew = timeMorningArray.get(k);
                        Log.e("ID1", "="+mapNew.get(Key_Id));
                        if (mapNew.get(Key_Id).equals(map.get("Id"))){
                            if (mapNew.get(Key_isValidTime).equals("1")){
                                mapNew.put(Key_isBooked,"0");

                                timeMorningArray.set(k,mapNew);
                                break;
                            }

                        }
                    }

                    for (int k = 0; k < timeEveningArray.size(); k++) {
                        HashMap<String, String> mapNew = timeEveningArray.get(k);
                        Log.e("ID2", "="+mapNew.get(Key_Id));
                        if (mapNew.get(Key_Id).equals(map.get("Id"))){
                            if (mapNew.get(Key_isValidTime).equals("1")){
                                mapNew.put(Key_isBooked,"0");
                            timeEveningArray.set(k,mapNew);
                            break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("Error", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissProgress();


            // The empty-state text replaces the slot layout only when both lists are empty.
            if (timeMorningArray.size() == 0 && timeEveningArray.size() == 0) {
                txtNoTimeSlot.setVisibility(View.VISIBLE);
                layTimeSlot.setVisibility(View.GONE);
            }else{
                txtNoTimeSlot.setVisibility(View.GONE);
                layTimeSlot.setVisibility(View.VISIBLE);
            }

            // New adapters are built on each run because the lists are new objects; selectionAsync
            // later refreshes these same adapters.
            time_morning_list_adapter = new Time_List_Adapter(Appointment.this, timeMorningArray);
            time_morning_list_adapter.notifyDataSetChanged();
            gridViewMorning.setAdapter(time_morning_list_adapter);

            time_evening_list_adapter = new Time_List_Adapter(Appointment.this, timeEveningArray);
            time_evening_list_adapter.notifyDataSetChanged();
            gridViewEvening.setAdapter(time_evening_list_adapter);

            // Only the first slot load after DataAsync, while no patient has been fixed, starts
            // the case check; the check sets p_PatientID, so the reload it causes does not start
            // another check.
            if (p_PatientID.equals("") && PatientArray.size() > 0) {
                callCheckUserAsync();
            }
        }
    }

    /**
     * Refreshes the login, fees, courier and holiday data cached in MySession, builds the next
     * seven bookable days and the patient list, then fills the spinner and day list and starts the
     * slot load.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // All shared lists and choices are reset to new empty values before the background
            // work starts, so a reload never mixes old rows with new ones.
            dayArray = new ArrayList<HashMap<String, String>>();

            PatientArray = new ArrayList<HashMap<String, String>>();
            PatientArrayName = new ArrayList<String>();
            p_PatientName = "";
            p_PatientID = "";
            p_Date = "";
            Log.e("p_Date 0 ",  "p_Date"+p_Date);

            p_Time = "";
            p_TimeDiscount = "";

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                List POST = new ArrayList();
                POST.add(OB.SetData("MobileNo", MySession.getLogin(getApplicationContext(), Login_Activity.Key_MobileNo)));
                // Each of the four server calls has its own try block, so a failure in one still
                // lets the others and the day building run.
                String Result = GetDataFromSVC.GetData("ED", POST.toString(), "storeA_Login");
                Log.e("Login Result", "-" + Result);
                // Session values are overwritten only by responses containing "Table"; other
                // responses leave the earlier cache in place.
                if (Result.contains("Table")) {
                    MySession.setLoginResult(getApplicationContext(), Result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String Result = "";
                Result = GetDataFromSVC.GetData("ED", "", "storeA_GetFeesDetails");
                Log.e("Fees Result", "-" + Result);
                if (Result.contains("Table")) {
                    MySession.set(getApplicationContext(), Result, "Fees");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String Result = "";
                Result = GetDataFromSVC.GetData("ED", "", "storeA_GetCourier");
                Log.e("Courier Result", "-" + Result);
                if (Result.contains("Table")) {
                    MySession.set(getApplicationContext(), Result, "CourierCharge");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<HashMap<String, String>> holidayArray = new ArrayList<HashMap<String, String>>();
            try {
                String Result = "";

                Result = GetDataFromSVC.GetData("ED", "", "storeA_GetHolidayList");
                Log.e("Holiday Result", "-" + Result);
                // The midnight time part is stripped from the date-time values before caching,
                // leaving bare dates in the cached holiday list.
                Result = Result.replaceAll("T00:00:00", "");
                if (Result.contains("Table")) {
                    MySession.set(getApplicationContext(), Result, "HolidayList");
                }
                // The holiday rows are read back from the session rather than from Result, so a
                // response without "Table" falls back to the list cached earlier.
                holidayArray = GetJsonData.getData(MySession.get(getApplicationContext(), "HolidayList"), "Table");


            } catch (Exception e) {
                e.printStackTrace();
            }


            // collect the next 7 bookable days, skipping Sundays and holidays
            for (int i = 0; i < 100; i++) {
                // Offset i asks ConvertDate for a date i days on; the date and day name then feed
                // both the holiday comparison and the stored row.
                String nextday = ConvertDate.nextDay(i);
                String date = ConvertDate.getDateToYMD(nextday);
                String day = ConvertDate.getDayBoth(date);

                // Day names containing "sun" are skipped without being checked against holidays.
                if (!day.toLowerCase().contains("sun")) {

                    boolean isBlock = false;
                    for (int j = 0; j < holidayArray.size(); j++) {
                        // Each holiday's StartDate to EndDate range is expanded into single dates;
                        // one match blocks the day and stops both loops.
                        List<String> holiday_date = ConvertDate.getDates(holidayArray.get(j).get("StartDate"), holidayArray.get(j).get("EndDate"));

                        for (int k = 0; k < holiday_date.size(); k++) {
                            if (date.equals(holiday_date.get(k))) {
                                isBlock = true;
                                break;
                            }
                        }
                        if (isBlock) {
                            break;
                        }
                    }
                    if (isBlock == false) {
                        HashMap<String, String> mapTime = new HashMap<String, String>();
                        // The first day kept becomes the highlighted one, matching lastDaySelected
                        // being reset to 0 in onPostExecute.
                        if (dayArray.size() == 0) {
                            mapTime.put(Key_isSelected, "1");
                        } else {
                            mapTime.put(Key_isSelected, "0");
                        }
                        try {
                            mapTime.put(Key_Date, date);
                            mapTime.put(Key_Day, day);
                            dayArray.add(mapTime);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The scan stops once seven days are kept. For example, a Sunday and one
                    // weekday holiday in range use up nine offsets to collect seven days; the loop
                    // is capped at 100 offsets.
                    if (dayArray.size() == 7) {
                        break;
                    }
                }
            }


            // Patients come from the login result cached above, so a failed login call falls back
            // to the stored result.
            PatientArray = GetJsonData.getData(MySession.getLoginResult(getApplicationContext()), "Table");
            for (int i = 0; i < PatientArray.size(); i++) {
                HashMap<String, String> map = PatientArray.get(i);
                PatientArrayName.add(map.get(Login_Activity.Key_PatientName));

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissProgress();
            // The spinner adapter is set only when there are names; setting it fires
            // onItemSelected, but p_PatientID is empty at that point, so no check starts from
            // there.
            if (PatientArrayName.size() > 0) {
                ArrayAdapter<String> aa = new ArrayAdapter<String>(Appointment.this, R.layout.spinner_text, PatientArrayName);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnPatient.setAdapter(aa);
            }


            day_list_adapter = new Day_List_Adapter(Appointment.this, dayArray);
            day_list_adapter.notifyDataSetChanged();
            listViewDay.setAdapter(day_list_adapter);

            // Resets the highlight position to match the first row flagged "1" and loads the slots
            // for that date.
            lastDaySelected = 0;
            p_Date = dayArray.get(lastDaySelected).get(Key_Date);
            callTimeAsync();
        }
    }


    /**
     * Cancels any slot load still running before starting a new one; the cancelled task fills only
     * its own lists, which the static fields no longer point to.
     */
    public void callTimeAsync() {
        if (!timeAsync.isCancelled())
            timeAsync.cancel(true);
        MyAsync.callAsync(timeAsync = new TimeAsync());

    }

    public void callDataAsync() {
        if (!dataAsync.isCancelled())
            dataAsync.cancel(true);
        MyAsync.callAsync(dataAsync = new DataAsync());

    }

    /**
     * Marks the clicked slot as the only selected row across both lists and copies its Id, time
     * and discount into the static booking fields.
     */
    private class selectionAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Every selected flag in both lists is cleared first, so a slot picked earlier in
                // the other grid is deselected as well.
                for (int k = 0; k < timeMorningArray.size(); k++) {
                    HashMap<String, String> mapNew = timeMorningArray.get(k);
                    if (mapNew.get(Key_isSelected).equals("1")) {
                        mapNew.put(Key_isSelected, "0");
                    }
                    timeMorningArray.set(k, mapNew);

                }

                for (int k = 0; k < timeEveningArray.size(); k++) {
                    HashMap<String, String> mapNew = timeEveningArray.get(k);
                    if (mapNew.get(Key_isSelected).equals("1")) {
                        mapNew.put(Key_isSelected, "0");
                    }
                    timeEveningArray.set(k, mapNew);
                }

                // lastTimeSelected indexes the morning list when isMorning is true, and the
                // evening list otherwise.
                if (isMorning) {
                    HashMap<String, String> map = timeMorningArray.get(lastTimeSelected);
                    map.put(Key_isSelected, "1");

                    timeMorningArray.set(lastTimeSelected, map);

                    p_TimeID = map.get(Key_Id);
                    p_Time = map.get(Key_Time);
                    p_TimeDiscount = map.get(Key_Discount);

                } else {
                    HashMap<String, String> map = timeEveningArray.get(lastTimeSelected);
                    map.put(Key_isSelected, "1");

                    timeEveningArray.set(lastTimeSelected, map);

                    p_TimeID = map.get(Key_Id);
                    p_Time = map.get(Key_Time);
                    p_TimeDiscount = map.get(Key_Discount);
                }
            } catch (Exception e) {
                // An index that no longer fits the list, for example after a reload, is caught
                // here and leaves the booking fields as they were.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both adapters are refreshed because the old selection may have been in either grid.
            time_morning_list_adapter.notifyDataSetChanged();
            time_evening_list_adapter.notifyDataSetChanged();
        }
    }

    public void callSelectionAsync() {
        if (!selectionAsync.isCancelled())
            selectionAsync.cancel(true);
        MyAsync.callAsync(selectionAsync = new selectionAsync());

    }

    /**
     * Asks the server whether the selected patient is an old or new case, then sets caseType and
     * reloads the slots to match.
     */
    private class CheckUserAsync extends AsyncTask<Void, Void, Void> {
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // The patient is read from the spinner on the UI thread, so p_PatientID is fixed
            // before the request is built in the background.
            p_PatientID = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_Id);
            p_PatientName = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_PatientName);
            p_PatientDiscount = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_Discont);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                List POST = new ArrayList();
                POST.add(OB.SetData("Id", p_PatientID));

                Result = GetDataFromSVC.GetData("ED", POST.toString(), "storeA_CheckOldOrNew");
                Log.e("CheckOldOrNew Result", "-" + Result);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissProgress();
            ArrayList<HashMap<String, String>> UserArray = new ArrayList<HashMap<String, String>>();
            // The first "Table" row's Column1 decides the case: 0 means new case, any other
            // integer means old case. For example "0" gives caseType 1 and "3" gives caseType 0.
            UserArray = GetJsonData.getData(Result, "Table");
            if (UserArray.size() > 0) {
                HashMap<String, String> map = UserArray.get(0);
                String Column1 = map.get("Column1");

                try {
                    int Column1Int = Integer.parseInt(Column1);
                    if (Column1Int == 0) {
                        caseType = 1; // new Case
                        callType(false);
                    } else {
                        caseType = 0; // old Case
                        callType(false);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the check after 1 s, unless the screen is gone by then, cancelling any check still
     * running. The Handler uses the calling thread's looper, so this must be called from the UI
     * thread.
     */
    public void callCheckUserAsync() {
        // The delayed runnable removes itself from the handler after queuing the work on the UI
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed())
                            return;
                        if (!checkUserAsync.isCancelled())
                            checkUserAsync.cancel(true);
                        checkUserAsync = new CheckUserAsync();
                        MyAsync.callAsync(checkUserAsync);
                    }
                });
                handler.removeCallbacks(this);
            }
        }, 1000);
    }

    /**
     * At most one dialog is held; showProgress replaces it and dismissProgress clears it.
     */
    ProgressDialog pd;

    /**
     * Shows a non-cancelable wait dialog after 100 ms, first dismissing any dialog that is already
     * showing so overlapping tasks do not stack dialogs.
     */
    public void showProgress() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pd != null) {
                                if (pd.isShowing()) pd.dismiss();
                                pd = null;
                            }
                            pd = new ProgressDialog(Appointment.this);
                            if (!pd.isShowing()) {
                                pd.setMessage(getResources().getString(R.string.PleaseWait));
                                pd.setCancelable(false);
                                pd.setCanceledOnTouchOutside(false);
                                pd.show();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                handler.removeCallbacks(this);
            }
        }, 100);
    }

    /**
     * Uses the same 100 ms delay as showProgress, so a dismiss queued after a show on the same
     * looper runs after that show and closes its dialog.
     */
    public void dismissProgress() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (pd != null) {
                    if (pd.isShowing()) pd.dismiss();
                    pd = null;
                }
                handler.removeCallbacks(this);
            }
        }, 100);
    }
}
