/*
 * Shows one appointment chosen on the appointment list screen. Every field comes from the static
 * Admin_Appointment_List.selectedMap, which the list fills just before it opens this screen, so
 * that map must be set before onCreate runs. onCreate turns missing values into "--" and joins the
 * two phone numbers for display. It also uses the map and the login role to decide whether the
 * voice call, video call and prescription sections appear. The voice card opens the dialer, and
 * the video card hands a room, user id and name to VideoCall_Activity through its static fields
 * after a network check dialog. AddAsync, started through callAddAsync, sends a call log to the
 * server, and onDestroy cancels it and closes its dialog.
 */
package com.lanvatia.homeopathic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.lanvatia.utils.URLString;
import com.lanvatia.videocall.VideoCall_Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Admin_Appointment_Details extends AppCompatActivity {

    /**
     * Filled once in onCreate from selectedMap; nothing refreshes them later, so a change to the
     * map after the screen opens is not shown.
     */
    TextView txtDate, txtTime, txtPatientName, txtDOB, txtMobileNo, txtDiseaseType, txtCaseType, txtConsultation,txtMedicineDays, txtTotalFees, txtStatus, txtPrescription, txtNotes;
    LinearLayout layPrescription;
    CardView crdVoiceCall, crdVideoCall;

    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(LocaleHelper.onAttach(newBase)); }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);

        setContentView(R.layout.admin_appointment_details);

        final ImageView imgLeft = (ImageView) findViewById(R.id.imgLeft);
        ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.AppointmentDetails));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { finish(); }
        });
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtPatientName = (TextView) findViewById(R.id.txtPatientName);
        txtDOB = (TextView) findViewById(R.id.txtDOB);
        txtMobileNo = (TextView) findViewById(R.id.txtMobileNo);
        txtDiseaseType = (TextView) findViewById(R.id.txtDiseaseType);
        txtCaseType = (TextView) findViewById(R.id.txtCaseType);
        txtConsultation = (TextView) findViewById(R.id.txtConsultation);
        txtMedicineDays = (TextView) findViewById(R.id.txtMedicineDays);
        txtTotalFees = (TextView) findViewById(R.id.txtTotalFees);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        txtPrescription = (TextView) findViewById(R.id.txtPrescription);
        txtNotes = (TextView) findViewById(R.id.txtNotes);
        crdVoiceCall = (CardView) findViewById(R.id.crdVoiceCall);
        crdVideoCall = (CardView) findViewById(R.id.crdVideoCall);
        layPrescription = (LinearLayout) findViewById(R.id.layPrescription);

        // Concatenating with "" turns a null map value into text, so these locals are never null
        // and the string comparisons below cannot throw.
        String date = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_AppointmentDate);
        String time = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_Time);
        String dob = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_DateOfBirth);
        String age = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_Age);
        String mobileNo = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_MobileNo);
        String mobileNo2 = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_MobileNo2);

        // Missing map values come through as the text "null"
        if(time.toLowerCase().equals("null")) { time = ""; }
        if(date.toLowerCase().equals("null")) { date = ""; }
        if(dob.toLowerCase().equals("null")) { dob = ""; }
        if(age.toLowerCase().equals("null")) { age = ""; }
        if(mobileNo.toLowerCase().equals("null")) { mobileNo = ""; }
        if(mobileNo2.toLowerCase().equals("null")) { mobileNo2 = ""; }

        // An empty date or time shows "--". The time has its spaced colons closed up, so "10 : 30"
        // becomes "10:30".
        if(date.equals("")) { txtDate.setText("--"); } else { txtDate.setText(ConvertDate.yyTOdd2(date)); }
        if(time.equals("")) { txtTime.setText("--"); } else { txtTime.setText(time.replaceAll(" : ", ":")); }

        setText(txtPatientName, Admin_Appointment_List.Key_PatientName);
        // The age is appended in brackets only when a date of birth exists, so age 34 gives the
        // converted date followed by "  (34 Age)". A blank dob hides the age even if one is
        // stored.
        if(dob.equals("")) { txtDOB.setText("--"); } else { txtDOB.setText(ConvertDate.yyTOdd2(dob) + "  (" + age + " Age)"); }

        // Builds the shown number text: the first number alone, the second alone, or both joined
        // as "A, B" when both are present.
        String sMobile = "";
        if(!mobileNo.equals("")) { sMobile = mobileNo; }
        if(sMobile.equals("")) {
            if(!mobileNo2.equals("")) { sMobile = mobileNo2; }
        } else {
            if(!mobileNo2.equals("")) { sMobile += ", " + mobileNo2; }
        }

        // The voice card is offered only when at least one number exists, so the dial click below
        // never runs with both numbers empty.
        if(sMobile.equals("")) {
            txtMobileNo.setText("--");
            crdVoiceCall.setVisibility(View.GONE);
        } else {
            txtMobileNo.setText(sMobile);
            crdVoiceCall.setVisibility(View.VISIBLE);
        }

        setText(txtDiseaseType, Admin_Appointment_List.Key_DiasiseType);
        setText(txtCaseType, Admin_Appointment_List.Key_CaseType);
        setText(txtConsultation, Admin_Appointment_List.Key_Consultation);
        setText(txtMedicineDays, Admin_Appointment_List.Key_MedicineDays);
        setText(txtTotalFees, Admin_Appointment_List.Key_TotalFees);
        setText(txtStatus, Admin_Appointment_List.Key_Status);
        setText(txtPrescription, Admin_Appointment_List.Key_Prescription);
        setText(txtNotes, Admin_Appointment_List.Key_Notes);

        // Final copies let the listener read the cleaned numbers. The first number wins when both
        // exist, and the second is dialled only when the first is empty.
        final String mMobileNo = mobileNo;
        final String mMobileNo2 = mobileNo2;
        crdVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDialNo;
                if(!mMobileNo.equals("")) { sDialNo = mMobileNo; } else { sDialNo = mMobileNo2; }
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + sDialNo));
                startActivity(intent);

            }
        });

        // Unlike the voice card, this reads the raw map values again rather than the cleaned
        // locals.
        crdVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens until the dialog calls onOpen; onCancel leaves the screen as it
                // is.
                CheckNetSpeed_Dialog checkNetSpeed_dialog = new CheckNetSpeed_Dialog(Admin_Appointment_Details.this, new CheckNetSpeed_Dialog.onSelectListener() {
                    @Override
                    public void onOpen() {

                        // URLString.checkMobile derives the room text from the two raw numbers,
                        // and only a result exactly 10 characters long opens the call.
                        String sRoom = URLString.checkMobile("" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_MobileNo),"" +  Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_MobileNo2));
                        String sName = ""+ Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_PatientName);
                        // An empty or "null" name falls back to "Patient", so the call screen
                        // always gets a label.
                        if(sName.equals("")|| sName.toLowerCase().equals("null")) { sName = "Patient"; }

                        if(sRoom.length() == 10) {
                            // Values reach the call screen through its static fields, which are
                            // set before MyIntent.Goto starts it. sUserID is always "1" from this
                            // screen.
                            VideoCall_Activity.sROOM = sRoom;
                            VideoCall_Activity.sUserID = "1";
                            VideoCall_Activity.sNAME = sName;
                            MyIntent.Goto(Admin_Appointment_Details.this, VideoCall_Activity.class);
                        } else {
                            ToastMsg.mToastMsg(Admin_Appointment_Details.this.getApplicationContext(), "Mobile number not valid.", 1);
                        }

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                checkNetSpeed_dialog.show();
            }
        });

        // IsOnline may arrive as "1", "true" or any number. A failed parse leaves iOnline at 0, so
        // "true" is caught by the text test and "2" by the numeric one. Anything else, including
        // "null", hides the video card.
        String sOnline = ""+ Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_IsOnline); int iOnline = 0;
        try { iOnline = Integer.parseInt(sOnline); } catch (NumberFormatException e) { e.printStackTrace(); }
        if(sOnline.equals("1") || sOnline.toLowerCase().equals("true") || iOnline >= 1) {
            crdVideoCall.setVisibility(View.VISIBLE);
        } else {
            crdVideoCall.setVisibility(View.GONE);
        }

        // The role is lower-cased and matched as a substring, so any role containing
        // "receptionist" hides the prescription section. A missing role becomes "null" and leaves
        // the section shown.
        String strRole = "" + MySession.getLogin(getApplicationContext(), Login_Activity.Key_Role);
        strRole = strRole.toLowerCase();
        if(strRole.contains("receptionist")) {
            layPrescription.setVisibility(View.GONE);
        } else {
            layPrescription.setVisibility(View.VISIBLE);
        }

        // An unstarted task is created so that onDestroy and callAddAsync can call isCancelled
        // without a null check.
        addAsync = new AddAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the call-log task if it is still running and closes its dialog, so the dialog
        // does not outlive the activity.
        if(!addAsync.isCancelled()) { addAsync.cancel(true); }
        if(addAsync.pd != null && addAsync.pd.isShowing()) { addAsync.pd.dismiss(); }
    }

    /**
     * Used by the plain fields. It shows "--" when the value is missing, empty, or the text "null"
     * in any letter case.
     */
    public void setText(TextView txtView, String strKey) {
        String str = "" + Admin_Appointment_List.selectedMap.get(strKey);
        if(str.toLowerCase().equals("null") || str.equals("")) { txtView.setText("--"); } else { txtView.setText(str); }
    }

    AddAsync addAsync;
    /**
     * An AsyncTask instance runs only once, so a new one is made each time. It is stored in
     * addAsync so onDestroy can reach it.
     */
    public void callAddAsync() {
        if(!addAsync.isCancelled()) { addAsync.cancel(true); }
        MyAsync.callAsync(addAsync = new AddAsync());
    }
    private class AddAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute, so it stays null until the task starts; onDestroy checks for
         * that.
         */
        ProgressDialog pd;
        String sRoomFinal = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Admin_Appointment_Details.this);
            pd.setMessage(Admin_Appointment_Details.this.getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // The room is the patient id plus the current time in milliseconds, so id 57 at
            // 1700000000000 ms gives "57_1700000000000". It is computed on the main thread before
            // the background step.
            sRoomFinal = Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_PatientId) + "_" + new Date().getTime();
        }

        @Override
        protected Void doInBackground(Void... args0) {
            String sMobile = "" + Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_MobileNo);
            // Falls back to the second number when the first is empty or the text "null".
            if(sMobile.equals("") || sMobile.toLowerCase().equals("null")) { sMobile = Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_MobileNo2); }

            String Result = "", StoreName = "storeA_SaveCallLog";
            List prop = new ArrayList<>();
            // The parameters are gathered in a list, and its toString text is sent with the
            // procedure name storeA_SaveCallLog. CallType is always "1" here.
            prop.add(OB.SetData("UID", MySession.getLogin(Admin_Appointment_Details.this.getApplicationContext(), Login_Activity.Key_UID)));
            prop.add(OB.SetData("CallType", "1"));
            prop.add(OB.SetData("Room", sRoomFinal));
            prop.add(OB.SetData("PatientName", Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_PatientName)));
            prop.add(OB.SetData("ClientId", Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_PatientId)));
            prop.add(OB.SetData("CallDate", ConvertDate.getCurrentDateTime2()));
            prop.add(OB.SetData("MobileNo", sMobile));


            Log.e("CallLog Para", "-"+ prop.toString());
            // The result is only logged; nothing in the task reads it back or tells the user.
            Result = GetDataFromSVC.GetData("ED", prop.toString(), StoreName);
            Log.e("CallLog Result", "-"+ Result);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The check and catch cover the case where the dialog can no longer be dismissed
                // by the time the task finishes.
                if (pd.isShowing()) { pd.dismiss(); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
