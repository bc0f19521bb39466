/*
 * Collects a new patient's details in a form and submits them to a remote service, closing the
 * screen on success. setData fills the gender and marital-status spinners from fixed ID/name
 * lists, and the DOB and city fields are filled by a date dialog and by City_Activity's result.
 * callSave reads and validates the inputs into the s-prefixed fields, then callDataAsync starts a
 * DataAsync whose background step reads those same fields. setData has to run before callSave,
 * because callSave looks up IDs by spinner position.
 */
package com.lanvatia.homeopathic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddPatiant extends AppCompatActivity {

    ImageView imgUser;
    TextInputEditText edName, edDOB, edMobile, edEmail, edAddress1, edAddress2, edPincode, edCity;
    Spinner spnGender, spnMartialStatus;
    LinearLayout layAddNow;
    /**
     * Map keys used by every entry of GenderArray and MartialStatusArray: Key_ID holds the code
     * sent to the service, and Key_Name holds the label.
     */
    public static final String Key_ID           = "ID";
    public static final String Key_Name         = "Name";
    /**
     * Each HashMap list runs parallel to the String list below it, which feeds the spinner
     * adapter, so spinner position i picks map entry i. These lists are static and shared by every
     * instance of this screen.
     */
    public static ArrayList<HashMap<String, String>> GenderArray            = new ArrayList<HashMap<String, String>>();
    public static ArrayList<String>                  GenderArrayName        = new ArrayList<String>();
    public static ArrayList<HashMap<String, String>> MartialStatusArray     = new ArrayList<HashMap<String, String>>();
    public static ArrayList<String>                  MartialStatusArrayName = new ArrayList<String>();

    /**
     * Form values are copied here from the views on save and read by DataAsync on its background
     * thread; sCityID and sCityName are set only by City_Activity's result.
     */
    String sImagePath                = "", sName = "",sMobile    = "" ,
            sEmail = "", sAddress1 = "", sAddress2 = "", sPincode  = "" ;
    String sGenderID             = "",sMarritialID           = "",
            sDOB      = "", sCityID = "", sCityName = "";
    DataAsync dataAsync;
    /**
     * Tap targets over the DOB and city fields: a click opens the date dialog or the city list
     * instead of letting the user type.
     */
    View vDOB, vCity;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(AddPatiant.this);
        setContentView(R.layout.add_patiant);

        ImageView imgLeft               = (ImageView) findViewById(R.id.imgLeft);
        ImageView imgRight              = (ImageView) findViewById(R.id.imgRight);

        final TextView  txtTitle        = (TextView) findViewById(R.id.txtTitle);

        txtTitle.setText(getResources().getString(R.string.AddPatient));

        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgUser         = (ImageView)findViewById(R.id.imgUser);
        edName          = (TextInputEditText) findViewById(R.id.edName);
        edDOB           = (TextInputEditText) findViewById(R.id.edDOB);
        edMobile        = (TextInputEditText) findViewById(R.id.edMobile);
        edEmail         = (TextInputEditText) findViewById(R.id.edEmail);
        edAddress1      = (TextInputEditText) findViewById(R.id.edAddress1);
        edAddress2      = (TextInputEditText) findViewById(R.id.edAddress2);
        edPincode       = (TextInputEditText) findViewById(R.id.edPincode);
        edCity          = (TextInputEditText) findViewById(R.id.edCity);

        vDOB            = findViewById(R.id.vDOB);
        vCity           = findViewById(R.id.vCity);

        spnGender      = (Spinner) findViewById(R.id.spnGender);
        spnMartialStatus      = (Spinner) findViewById(R.id.spnMartialStatus);

        layAddNow       = (LinearLayout) findViewById(R.id.layAddNow);

        // This first instance is never executed; it gives onDestroy and callDataAsync a task to
        // cancel until callDataAsync replaces it.
        dataAsync       = new DataAsync();

        layAddNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               callSave();
            }
        });

        vDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDate();
            }
        });

        vCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddPatiant.this, City_Activity.class);
                // Request code 1 is the value onActivityResult checks to recognise the city pick.
                startActivityForResult(intent,1);
            }
        });
        // Prefills the mobile number from the value stored at login; the user can still edit it.
        edMobile.setText(MySession.getLogin(getApplicationContext(), Login_Activity.Key_MobileNo));
        setData();
    }
    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);

        Log.e("requestCode","-"+requestcode);

        // A cancelled pick or any other result leaves the previous city untouched; the extra
        // "city" supplies the label shown and "cityid" the ID that is sent.
        if(requestcode==1  && resultcode == RESULT_OK){
            sCityName    = intent.getStringExtra("city");
            sCityID    = intent.getStringExtra("cityid");
            edCity.setText(sCityName);
        }
    }

    public void callDate(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(AddPatiant.this);
        final DatePicker datePicker  = new DatePicker(AddPatiant.this);
        mBuilder.setTitle(getResources().getString(R.string.SetDate));
        mBuilder.setView(datePicker);

        mBuilder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                int Y = datePicker.getYear();
                int M = datePicker.getMonth();
                int D = datePicker.getDayOfMonth();

                // DatePicker months start at 0, so month index 2 becomes 3; the string has no zero
                // padding, so day 5 gives "5-3-" followed by the year.
                M         = M + 1;
                String dd = D + "-" + M + "-" + Y;
                // The field shows the ConvertDate.sameDMY form, while sDOB gets the
                // ConvertDate.ddTOyy2 form.
                edDOB .setText(ConvertDate.sameDMY(dd));

                sDOB = ConvertDate.ddTOyy2(dd);
            }
        });
        mBuilder.show();
    }
    public void setData(){
        // The lists are static; start fresh so entries are not repeated on every launch
        GenderArray.clear();
        GenderArrayName.clear();
        MartialStatusArray.clear();
        MartialStatusArrayName.clear();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "1");
            map.put(Key_Name, "Male");
            GenderArrayName.add("Male");
            GenderArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "2");
            map.put(Key_Name, "Female");
            GenderArrayName.add("Female");
            GenderArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "3");
            map.put(Key_Name, "Other");
            GenderArrayName.add("Other");
            GenderArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            // Marital IDs do not follow list order: position 0 is Unmarried with ID "2" and
            // position 1 is Married with ID "1". Reordering these blocks changes which ID each
            // spinner position sends.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "2");
            map.put(Key_Name, "Unmarried");
            MartialStatusArrayName.add("Unmarried");
            MartialStatusArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "1");
            map.put(Key_Name, "Married");
            MartialStatusArrayName.add("Married");
            MartialStatusArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "3");
            map.put(Key_Name, "Divorced");
            MartialStatusArrayName.add("Divorced");
            MartialStatusArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Key_ID, "4");
            map.put(Key_Name, "Other");
            MartialStatusArrayName.add("Other");
            MartialStatusArray.add(map);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Both adapters wrap the name lists directly, so their order matches the map lists that
        // callSave indexes.
        ArrayAdapter dataAdapter      = new ArrayAdapter(this,R.layout.spinner_text,GenderArrayName);
        dataAdapter           .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnGender            .setAdapter(dataAdapter);

        ArrayAdapter dataAdapter1      = new ArrayAdapter(this,R.layout.spinner_text,MartialStatusArrayName);
        dataAdapter1           .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMartialStatus            .setAdapter(dataAdapter1);
    }
    public void callSave(){
        sName               = edName.getText().toString();
        // sDOB is re-read from the displayed field text, which replaces the value callDate stored;
        // doInBackground applies ConvertDate.ddTOyy2 to this text before sending.
        sDOB                = edDOB.getText().toString();
        sMobile             = edMobile.getText().toString();
        sEmail              = edEmail.getText().toString();
        sAddress1           = edAddress1.getText().toString();
        sAddress2           = edAddress2.getText().toString();
        sPincode            = edPincode.getText().toString();

        // The selected spinner position indexes the parallel map list to get the ID; for gender,
        // position 1 (Female) yields "2".
        sGenderID       = GenderArray.get(spnGender.getSelectedItemPosition()).get(Key_ID);
        sMarritialID    = MartialStatusArray.get(spnMartialStatus.getSelectedItemPosition()).get(Key_ID);

        // Name is the only required field, and email is optional but must match
        // Patterns.EMAIL_ADDRESS when not empty. The first failed check sets an error on its
        // field, focuses that field and returns without sending.
        if (sName.equals(""))
        {
            edName.setError(getResources().getString(R.string.EnterYourName));
            edName.requestFocus();
            return;
        }

        else if (!sEmail.equals(""))
        {
            if (isEmailValid(sEmail)==false)
            {
                edEmail.setError(getResources().getString(R.string.EnterYourEmail));
                edEmail.requestFocus();
                return;
            }
        }

        callDataAsync();
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Cancels the request so that no result arrives after the activity is gone, and closes its
     * progress dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!dataAsync.isCancelled()) { dataAsync.cancel(true); }
        // pd is still null when the task never reached onPreExecute, as with the first, unstarted
        // instance.
        if(dataAsync.pd != null && dataAsync.pd.isShowing()) { dataAsync.pd.dismiss(); }
    }
    public void callDataAsync(){
        // Any earlier task is cancelled and a fresh instance is created, because an AsyncTask can
        // run only once; cancelling the unstarted initial instance only marks it cancelled.
        if(!dataAsync.isCancelled()) { dataAsync.cancel(true); }
        MyAsync.callAsync(dataAsync = new DataAsync());
    }
    private class DataAsync extends AsyncTask<Void,Void,Void> {
        String Result    = "";
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it covers the form until onPostExecute dismisses
            // it, which stops a second tap on the add button while a request is running.
            pd = new ProgressDialog(AddPatiant.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Each OB.SetData pair becomes one named field, with the keys exactly as written here.
            // The whole list is sent as its toString() text to the "storeA_PatientDetails" call of
            // GetDataFromSVC.GetData.
            List param = new ArrayList();
            param.add(OB.SetData("ImagePath", sImagePath));
            param.add(OB.SetData("DOB", ConvertDate.ddTOyy2(sDOB)));
            param.add(OB.SetData("Name", sName));
            param.add(OB.SetData("Gender", sGenderID));
            param.add(OB.SetData("Mobile", sMobile));
            param.add(OB.SetData("Email", sEmail));
            param.add(OB.SetData("PAddress1", sAddress1));
            param.add(OB.SetData("PAddress2", sAddress2));
            param.add(OB.SetData("zipecode", sPincode));
            param.add(OB.SetData("City", sCityID));
            param.add(OB.SetData("MartialStatus", sMarritialID));

            Log.e("AddPat Para","-"+param.toString());

            Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_PatientDetails");

            Log.e("AddPat Result","-"+Result);

            Result.toLowerCase().contains("success");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Exceptions from dismissing the dialog are caught, so the result is still reported.
            try {
                if(pd.isShowing()) { pd.dismiss(); }
            } catch (Exception e) {e.printStackTrace(); }

            // The check is a case-insensitive substring match, so any reply containing "success"
            // in any case, such as "Success", counts as a save. Anything else shows the Oops
            // message and keeps the form open for another try. A cancelled task does not reach
            // this method.
            if( Result.toLowerCase().contains("success")){
                ToastMsg.mToastMsg(getApplicationContext(),getResources().getString(R.string.Successfullyadded), 1);
                finish();
            }else{
                ToastMsg.mToastMsg(getApplicationContext(),getResources().getString(R.string.Oops), 1);
            }
        }
    }

}
