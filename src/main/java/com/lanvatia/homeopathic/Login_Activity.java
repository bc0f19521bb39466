/*
 * Logs a patient in by mobile number. callLogin checks the number and opens VerifyDialog with the
 * code made in onCreate, and the dialog's callback is callDataAsync, which starts a fresh
 * DataAsync. The task sends the number to storeA_Login. When the reply has at least one row, it
 * saves the first row's address through setAddress and the whole reply as the login result, then
 * the screen finishes. Every other outcome stays on the screen and shows a toast.
 */
package com.lanvatia.homeopathic;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.google.android.material.textfield.TextInputEditText;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Log in by mobile number: the number is verified by an SMS code, then storeA_Login's rows are
 * stored as the login result. The Key_ constants are the server's column names.
 */
public class Login_Activity extends AppCompatActivity {

    public static final String Key_Id = "Id";
    public static final String Key_UID = "UID";
    public static final String Key_MobileNo = "MobileNo";
    public static final String Key_MobileNo2 = "MobileNo2";
    public static final String Key_PatientName = "PatientName";
    public static final String Key_FirstName = "FirstName";
    public static final String Key_MiddleName = "MiddleName";
    public static final String Key_LastName = "LastName";
    public static final String Key_Role = "Role";
    public static final String Key_Discont = "Discont";
    public static final String Key_SAddress1 = "SAddress1";
    public static final String Key_SAddress2 = "SAddress2";
    public static final String Key_SCityName = "SCityName";
    public static final String Key_SZipCode = "SZipCode";
    public static final String Key_SStateName = "SStateName";
    public static final String Key_SStateId = "SStateId";

    TextInputEditText edMobile;
    LinearLayout layLoginNow;

    /**
     * Set from the field on each callLogin, before VerifyDialog opens, and read later by the
     * background task.
     */
    String sMobile = "";
    /**
     * Four-digit code made once per screen creation, so every verify attempt on this screen gets
     * the same code.
     */
    String mOTP = "";
    DataAsync dataAsync;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.login_activity);

        ImageView imgLeft = (ImageView) findViewById(R.id.imgLeft);
        ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.LoginTitle));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edMobile = (TextInputEditText) findViewById(R.id.edMobile);
        layLoginNow = (LinearLayout) findViewById(R.id.layLoginNow);

        // Created but not started, so onDestroy and callDataAsync always find a task to test; the
        // first real run comes from callDataAsync.
        dataAsync = new DataAsync();

        // nextInt(10000) gives 0 to 9999 and %04d pads it, so 42 becomes "0042".
        mOTP = String.format("%04d", new SecureRandom().nextInt(10000));
        layLoginNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callLogin();
            }
        });
    }

    public void callLogin() {
        sMobile = edMobile.getText().toString();

        // Only a minimum length is checked: 9 characters are rejected, while 10 or more go on to
        // verification.
        if (sMobile.length() < 10) {
            edMobile.setError(getResources().getString(R.string.ValidMobile));
            edMobile.requestFocus();
            return;
        }

        // callDataAsync is handed to the dialog as its callback, and the login request starts only
        // from there.
        VerifyDialog verifyDialog = new VerifyDialog(Login_Activity.this, sMobile, mOTP, this::callDataAsync);
        verifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        verifyDialog.setCanceledOnTouchOutside(false);
        verifyDialog.setCancelable(true);
        verifyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        verifyDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from finishing the screen or showing a toast after the
        // screen is gone.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    /**
     * Stores the shipping address of a login row as the booking screens read it.
     */
    public static void setAddress(Context context, HashMap<String, String> map) {
        // Each column is copied under the session key the booking screens read; a missing column
        // is passed on as null.
        MySession.set(context, map.get(Key_SAddress1), "Address1");
        MySession.set(context, map.get(Key_SAddress2), "Address2");
        MySession.set(context, map.get(Key_SCityName), "AddressCity");
        MySession.set(context, map.get(Key_SZipCode), "Pincode");
        MySession.set(context, map.get(Key_SStateName), "StateName");
        MySession.set(context, map.get(Key_SStateId), "StateID");
    }

    public void callDataAsync() {
        // An earlier run is cancelled before the new one starts, so its onPostExecute cannot also
        // finish the screen or show a toast.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Login_Activity.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List mOB = new ArrayList<>();
            mOB.add(OB.SetData("MobileNo", sMobile));
            Log.e("Login Para", "-" + mOB.toString());

            // The parameter list is sent in its toString form.
            String sResult = GetDataFromSVC.GetData("ED", mOB.toString(), "storeA_Login");
            Result = sResult;

            // The login succeeds only when the reply holds a non-empty Table. A reply with an
            // empty Table keeps its raw text in Result and ends in MobileNotRegistered, and an
            // empty reply ends in Oops.
            if (sResult.contains("Table")) {

                ArrayList<HashMap<String, String>> mArray = GetJsonData.getData(sResult, "Table");
                if (mArray.size() > 0) {
                    // The address is stored before the login result, both through the application
                    // context on the background thread.
                    setAddress(getApplicationContext(), mArray.get(0));
                    MySession.setLoginResult(getApplicationContext(), sResult);
                    Result = "success";
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Result is "success" only after rows were stored; otherwise it still holds the raw
            // reply.
            if (Result.equals("success")) {
                finish();
            } else if (Result.equals("")) {
                ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.Oops), 2);
            } else {
                ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.MobileNotRegistered), 2);
            }
        }
    }

}
