/*
 * Shows the appointment history of one patient at a time and offers a blinking video-call button
 * when an appointment falls near today. onCreate fills a spinner with the patients from the stored
 * login result, and each selection runs DataAsync. DataAsync sends that patient's id to the
 * service, caches the reply, builds the list and decides whether the call card shows. Tapping the
 * card opens a net-speed dialog and then VideoCall_Activity, using the patient's mobile number as
 * the room. CheckAsync separately asks for the last call and reports when none is recent, and
 * onDestroy cancels both tasks and closes their progress dialogs.
 */
package com.lanvatia.homeopathic;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.lanvatia.utils.URLString;
import com.lanvatia.videocall.VideoCall_Activity;
import com.lanvatia.videocall.VideoCall_Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class History_Appointment extends AppCompatActivity
{
    /**
     * Row keys shared with the lab report screens; LabReport_List_Adapter reads its date and
     * report-of text with Key_LabDate and Key_ReportOf.
     */
    public static final String Key_PatientId = "PatientId";
    public static final String Key_LabDate = "LabDate";
    public static final String Key_ReportOf = "ReportOf";
    public static final String Key_Image1 = "Image1";
    public static final String Key_Image2 = "Image2";
    public static final String Key_Image3 = "Image3";
    public static final String Key_Image4 = "Image4";
    public static final String Key_Image5 = "Image5";

    /**
     * Both tasks are created in onCreate so that onDestroy and the call methods can test and
     * cancel them without a null check. Each run replaces them with a fresh instance because an
     * AsyncTask can execute only once.
     */
    DataAsync dataAsync;
    CheckAsync checkAsync;
    ListView listView;
    /**
     * Login patient rows and their names are kept in the same order, so a spinner position indexes
     * PatientArray directly.
     */
    ArrayList<HashMap<String, String>> PatientArray = new ArrayList<>();
    ArrayList<String> PatientArrayName = new ArrayList<>();
    LinearLayout layNoData;
    Spinner spnPatientMain;
    /**
     * Rows from the last load that reached onPostExecute; the current list adapter is built from
     * this same list.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    ArrayList<String> imageArray = new ArrayList<>();
    CardView crdVideoCall;
    ImageView imgVideoCall;
    /**
     * Patient mobile number used as the video room. It is filled in onCreate and accepted for a
     * call only when it is exactly 10 characters long.
     */
    String mMobile = "";

    /**
     * Routes the base context through LocaleHelper before the activity uses it, so resources
     * loaded afterwards come from the returned context.
     */
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.history_appointment);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.BookedAppointment1));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        spnPatientMain = findViewById(R.id.spnPatientMain);
        layNoData = findViewById(R.id.layNoData);
        layNoData.setVisibility(View.GONE);
        listView = findViewById(R.id.listView);
        crdVideoCall = findViewById(R.id.crdVideoCall);
        imgVideoCall = findViewById(R.id.imgVideoCall);
        crdVideoCall.setVisibility(View.GONE);
        // Every selection starts a fresh history load for the chosen patient, including the one
        // the spinner makes itself once the adapter is set.
        spnPatientMain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                callDataAsync();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        dataAsync = new DataAsync();
        checkAsync = new CheckAsync();

        crdVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call opens only after the net-speed dialog reports onOpen; cancelling that
                // dialog does nothing.
                new CheckNetSpeed_Dialog(History_Appointment.this, new CheckNetSpeed_Dialog.onSelectListener() {
                    @Override
                    public void onOpen() {
                        // The static room, user id and name are set before navigation, so
                        // VideoCall_Activity is started with this patient's number as its room. A
                        // number of any other length only produces a toast.
                        if(mMobile.length() == 10)
                        {
                            VideoCall_Activity.sROOM = mMobile;
                            VideoCall_Activity.sUserID = "0";
                            VideoCall_Activity.sNAME = "Doctor";
                            MyIntent.Goto(History_Appointment.this, VideoCall_Activity.class);
                        }
                        else
                        {
                            ToastMsg.mToastMsg(getApplicationContext(),"Mobile number not valid.",1);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();


            }
        });

        // Patients come from the "Table" array of the login result stored in the session.
        PatientArray = GetJsonData.getData(MySession.getLoginResult(getApplicationContext()),"Table");
        for(int i = 0; i < PatientArray.size();i++)
        {
            HashMap<String, String> item = PatientArray.get(i);
            PatientArrayName.add(item.get(Login_Activity.Key_PatientName));
            // Keeps the first number that checkMobile turns into 10 characters, and later patients
            // cannot overwrite it. If no patient qualifies, mMobile stays short and the call card
            // only shows the invalid-number toast.
            if(mMobile.length() != 10)
                mMobile = URLString.checkMobile("" + item.get(Login_Activity.Key_MobileNo),"" + item.get(Login_Activity.Key_MobileNo2));
        }

        // Setting the adapter makes the spinner select position 0, which fires onItemSelected and
        // starts the first load.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(History_Appointment.this, R.layout.spinner_text, PatientArrayName);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPatientMain.setAdapter(arrayAdapter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelled tasks skip onPostExecute, which is where their progress dialogs are normally
        // dismissed. The dialogs are therefore closed here so they are not left on the destroyed
        // window.
        if(!dataAsync.isCancelled())
        {
            dataAsync.cancel(true);
        }
        if(!checkAsync.isCancelled())
        {
            checkAsync.cancel(true);
        }
        if(dataAsync.pd != null && dataAsync.pd.isShowing())
            dataAsync.pd.dismiss();
        if(checkAsync.pd != null && checkAsync.pd.isShowing())
            checkAsync.pd.dismiss();
    }

    /**
     * Cancels the previous load before starting a new one. A cancelled AsyncTask never reaches
     * onPostExecute and fills only its own rows, so an older patient's result cannot replace the
     * list.
     */
    public void callDataAsync()
    {
        if(!dataAsync.isCancelled())
        {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    /**
     * Uses the same cancel-and-restart pattern as callDataAsync, here for the last-call check.
     */
    public void callCheckAsync()
    {
        if(!checkAsync.isCancelled())
        {
            checkAsync.cancel(true);
        }
        checkAsync = new CheckAsync();
        MyAsync.callAsync(checkAsync);
    }

    /**
     * Loads one patient's appointment history off the main thread and flags whether any
     * appointment is dated yesterday, today or tomorrow.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pd;
        // This load's own rows (they hide the screen's inside the task), so a cancelled load
        // still running cannot replace another patient's list.
        ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
        String sPID = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd = new ProgressDialog(History_Appointment.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            // Read on the main thread before the background step because the spinner is a view.
            // The id then stays fixed for this load even if the selection changes meanwhile.
            sPID = PatientArray.get(spnPatientMain.getSelectedItemPosition()).get(Login_Activity.Key_Id);
        }

        /**
         * Written in the background step and read in onPostExecute; it stays false unless a
         * near-date appointment was found.
         */
        boolean isCallToJoin = false;
        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                List<Object> param = new ArrayList<>();
                param.add(OB.SetData("PId", sPID));
                String response = GetDataFromSVC.GetData("ED", param.toString(), "storeA_GetAppointmentHistory");
                Log.e("LabReport Result", "-" + response);
                // Drops midnight time suffixes so that a value ending in T00:00:00 keeps only the
                // date part before it.
                response = response.replaceAll("T00:00:00","");
                // The cleaned reply is stored in the session under this patient's id before it is
                // parsed.
                MySession.setHistoryAppointment(getApplicationContext(),sPID,response);
                dataArray = GetJsonData.getData(response, "Table");

                for(int i = 0; i < dataArray.size(); i ++)
                {
                    // A missing key and a JSON null both arrive here as the text "null", and both
                    // are turned into an empty string.
                    String sAppointmentDate = "" + dataArray.get(i).get("AppointmentDate");
                    if(sAppointmentDate.toLowerCase().equals("null"))
                        sAppointmentDate = "";

                    String sDateOfApp = ConvertDate.sameYMD(sAppointmentDate);
                    String sCurrentDate = ConvertDate.getCurrendDateYMD2();
                    String sDateOfTom = ConvertDate.getNextDateYMD2();
                    String sDateOfPrevious = ConvertDate.getPreviousDateYMD2();

                    // Compares dates as strings in the ConvertDate formats. The first appointment
                    // dated yesterday, today or tomorrow sets the flag and ends the scan.
                    if (sDateOfApp.equals(sDateOfPrevious) || sDateOfApp.equals(sCurrentDate) || sDateOfApp.equals(sDateOfTom))
                    {
                        isCallToJoin = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                if (pd.isShowing())
                    pd.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // An empty result shows the no-data layout, and the list is still reset below with an
            // empty adapter.
            if(dataArray.size() > 0)
            {
                layNoData.setVisibility(View.GONE);
            }
            else
            {
                layNoData.setVisibility(View.VISIBLE);
            }
            // Publishes this load's rows to the activity and rebuilds the adapter, so the list
            // always shows the most recent load that finished.
            History_Appointment.this.dataArray = dataArray;
            Appointment_History_List_Adapter adapter = new Appointment_History_List_Adapter(History_Appointment.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);

            // The card is shown and blinks only when a near-date appointment exists. Otherwise it
            // is hidden, which also hides it after switching to a patient without one.
            if(isCallToJoin)
            {
                crdVideoCall.setVisibility(View.VISIBLE);
                startBlinking();
            }
            else
            {
                crdVideoCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the service for the logged-in client's last call and keeps that call's room in
     * sRoomFinal only if the room is new and the call is recent.
     */
    private class CheckAsync extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pd;
        String sRoomFinal = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd = new ProgressDialog(History_Appointment.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            List<Object> param = new ArrayList<>();
            param.add(OB.SetData("ClientId", MySession.getLogin(History_Appointment.this.getApplicationContext(), Login_Activity.Key_Id)));
            param.add(OB.SetData("MobileNo", MySession.getLogin(History_Appointment.this.getApplicationContext(), Login_Activity.Key_MobileNo)));
            Log.e("CallLog Para","-" + param.toString());

            String response = GetDataFromSVC.GetData("ED", param.toString(), "storeA_GetLastCall");
            Log.e("CallLog Result", "-" + response);

            ArrayList<HashMap<String, String>> dataArray = GetJsonData.getData(response, "Table");
            if (dataArray.size() > 0)
            {
                // Only the first returned row is checked. Its room must be non-empty, must not be
                // "null", and must differ, ignoring case, from the LastRoom stored in the session.
                String sRoom = "" + dataArray.get(0).get(VideoCall_Service.key_Room);
                String sLastCall = "" + MySession.get(History_Appointment.this.getApplicationContext(),"LastRoom");

                if (!sRoom.equals("") && !sRoom.toLowerCase().equals("null") && !sRoom.toLowerCase().equals(sLastCall.toLowerCase()))
                {
                    String sCallDate = dataArray.get(0).get(VideoCall_Service.key_CallDate);
                    long lastCall = ConvertDate.getDateFromDMY_hmsa(sCallDate).getTime();
                    long currentDate = new Date().getTime();

                    // Window around now in which the last call still counts
                    long callDate1 = currentDate - 333333L;
                    long callDate2 = currentDate + 999999L;

                    // Both bounds are inclusive: the call time must lie between 333333 before now
                    // and 999999 after now, in getTime milliseconds. For example, a call stamped
                    // 1000 ms ago passes.
                    if (callDate1 <= lastCall && callDate2 >= lastCall)
                    {
                        Log.e("FireCall","-True");
                        sRoomFinal = sRoom;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                if (pd.isShowing())
                    pd.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Repeats the room checks so that any case which left sRoomFinal unset gives the
            // no-call toast. A valid room produces no message here.
            String sLastCall = "" + MySession.get(getApplicationContext(),"LastRoom");
            if (sRoomFinal.equals("") || sRoomFinal.toLowerCase().equals("null") || sRoomFinal.toLowerCase().equals(sLastCall.toLowerCase()))
            {
                ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.NoVideoCall), 2);
            }
        }
    }

    /**
     * Fades the call icon from opaque to transparent over one second and back again, repeating
     * until the view's animation is cleared or replaced.
     */
    public void startBlinking()
    {
        try
        {
            Animation animation = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
            animation.setDuration(1000); //1 second duration for each animation cycle
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
            animation.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.
            imgVideoCall.startAnimation(animation); //to start animation
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
