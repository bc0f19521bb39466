/*
 * Collects a new user's registration details, validates them and, after a verification dialog,
 * sends them to a remote service, then stores the login reply on success. onCreate wires click
 * listeners for the date, gender, photo and submit controls. The date picker and GenderDialog
 * write sDOB and sGender, while callSave reads the text fields into sName, sMobile and sEmail
 * before opening VerifyDialog with callDataAsync as its callback. DataAsync then reads those
 * shared string fields on a background thread, calls the registration and login services, and
 * reports the outcome with a toast. The picked photo is only displayed in imgUser.
 */
package com.lanvatia.homeopathic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Signup_Activity extends AppCompatActivity {

    ImageView imgUser;
    TextInputEditText edName, edDOB, edGender, edMobile, edEmail;
    View vDOB, vGender;
    LinearLayout layRegisterNow;

    /**
     * Values sent to the registration service; sDOB and sGender stay empty unless the user picks
     * them, and empty strings are sent as they are.
     */
    String sName = "", sDOB = "", sGender = "", sMobile = "", sEmail = "";
    /**
     * Request code that onActivityResult compares against to recognise the image chooser's result.
     */
    int PICK_IMAGE_REQUEST = 123;
    Uri filePath;
    /**
     * Four-digit code generated once in onCreate and handed to VerifyDialog with the mobile
     * number; repeated submits reuse the same value.
     */
    String mOTP = "";
    /**
     * Current registration task; callDataAsync replaces it on each submit, and onCreate creates
     * one so onDestroy and callDataAsync never see null.
     */
    DataAsync dataAsync;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets LocaleHelper supply the context the activity is built on, before any resources are
        // read.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.signup_activity);

        ImageView imgLeft = (ImageView) findViewById(R.id.imgLeft);
        ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.Registration));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);

        edName = (TextInputEditText) findViewById(R.id.edName);
        edDOB = (TextInputEditText) findViewById(R.id.edDOB);
        edGender = (TextInputEditText) findViewById(R.id.edGender);
        edMobile = (TextInputEditText) findViewById(R.id.edMobile);
        edEmail = (TextInputEditText) findViewById(R.id.edEmail);
        vDOB = (View) findViewById(R.id.vDOB);
        vGender = (View) findViewById(R.id.vGender);
        layRegisterNow = (LinearLayout) findViewById(R.id.layRegisterNow);
        imgUser = (ImageView) findViewById(R.id.imgUser);

        // This first instance is never executed; it only gives the cancel checks in callDataAsync
        // and onDestroy a non-null target.
        dataAsync = new DataAsync();

        vDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDate();
            }
        });

        vGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenderDialog genderDialog = new GenderDialog(Signup_Activity.this);
                // The transparent window background lets the dialog layout draw its own shape;
                // back can dismiss it but touches outside cannot.
                genderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                genderDialog.setCanceledOnTouchOutside(false);
                genderDialog.setCancelable(true);
                genderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                genderDialog.show();
            }
        });

        // nextInt(10000) yields 0 to 9999 and %04d pads to four digits, e.g. 42 becomes "0042".
        mOTP = String.format("%04d", new SecureRandom().nextInt(10000));
        layRegisterNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSave();
            }
        });

        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing, checkPermission starts a request, and
                // onRequestPermissionsResult opens the chooser once it is granted.
                if (checkPermission()) {
                    chooseImage();
                }
            }
        });
    }

    public void chooseImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Opens a system chooser for any image content; the result comes back to onActivityResult
        // under PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful pick that carries a content Uri; a cancelled pick leaves the
        // previous image and filePath unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // Decodes the whole image on the UI thread; on a read failure the stack trace is
                // printed and the view keeps its old image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                imgUser.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true below Android M, where no runtime check is made, or when write storage
     * permission is already granted. Otherwise it requests read and write storage under code 7 and
     * returns false, so the caller waits for onRequestPermissionsResult.
     */
    public boolean checkPermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.printStackTrace();
                // If the check itself throws, the code carries on as though permission were
                // granted.
                result = true;
            }
            if (!result) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
            }
            return result;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the chooser only when the first requested permission, write storage, was granted;
        // the read storage result is not inspected.
        if (requestCode == 7 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            chooseImage();
    }

    /**
     * Validates name, then mobile, then email, stopping at the first failure and putting the error
     * and focus on that field. The name must be non-empty, the mobile is only checked for at least
     * 10 characters, and the email may be empty but otherwise must match Patterns.EMAIL_ADDRESS.
     */
    public void callSave() {
        sName = edName.getText().toString();
        sMobile = edMobile.getText().toString();
        sEmail = edEmail.getText().toString();

        if (sName.equals("")) {
            edName.setError(getResources().getString(R.string.EnterYourName));
            edName.requestFocus();
            return;
        }

        if (sMobile.length() < 10) {
            edMobile.setError(getResources().getString(R.string.ValidMobile));
            edMobile.requestFocus();
            return;
        }

        if (!sEmail.equals("") && !isEmailValid(sEmail)) {
            edEmail.setError(getResources().getString(R.string.ValidEmail));
            edEmail.requestFocus();
            return;
        }

        // VerifyDialog receives the mobile number, mOTP and the callDataAsync method reference as
        // the action that starts registration; DOB and gender are not checked here and may still
        // be empty.
        VerifyDialog verifyDialog = new VerifyDialog(Signup_Activity.this, sMobile, mOTP, this::callDataAsync);
        verifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        verifyDialog.setCanceledOnTouchOutside(false);
        verifyDialog.setCancelable(true);
        verifyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        verifyDialog.show();
    }

    /**
     * Shows a DatePicker inside an alert; only the OK button updates the fields, so closing it any
     * other way keeps earlier values.
     */
    public void callDate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Signup_Activity.this);

        final DatePicker datePicker = new DatePicker(Signup_Activity.this);

        builder.setTitle(getResources().getText(R.string.SetDate));
        builder.setView(datePicker);

        builder.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int mYear = datePicker.getYear();
                int mMonth = datePicker.getMonth();
                int mDay = datePicker.getDayOfMonth();

                // DatePicker months are zero-based, hence the +1: 5 March 2000 gives "5-3-2000",
                // with no zero padding.
                String sDate = mDay + "-" + (mMonth + 1) + "-" + mYear;
                // ConvertDate produces both the displayed text and a separate form kept in sDOB,
                // which is what the server receives.
                edDOB.setText(ConvertDate.sameDMY(sDate));
                sDOB = ConvertDate.ddTOyy2(sDate);
            }
        });

        builder.show();
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Three-choice dialog; each click sets the outer activity's sGender code (1 male, 2 female, 3
     * other) and the visible label, then closes.
     */
    public class GenderDialog extends Dialog {

        public Context c;
        LinearLayout layMale, layFemale, layOthers;

        public GenderDialog(Activity context) {
            super(context, R.style.MYDIALOG);
            this.c = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.gender_dialog);

            layMale = (LinearLayout) findViewById(R.id.layMale);
            layFemale = (LinearLayout) findViewById(R.id.layFemale);
            layOthers = (LinearLayout) findViewById(R.id.layOthers);

            layMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sGender = "1";
                    edGender.setText("Male");
                    dismiss();
                }
            });

            layFemale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sGender = "2";
                    edGender.setText("Female");
                    dismiss();
                }
            });

            layOthers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sGender = "3";
                    edGender.setText("Other");
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    /**
     * An AsyncTask instance can run only once, so each submit cancels the previous task if needed
     * and starts a fresh DataAsync through MyAsync.callAsync.
     */
    public void callDataAsync() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    /**
     * Runs registration off the UI thread behind a non-cancelable progress dialog; Result carries
     * the service reply from doInBackground to onPostExecute.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Signup_Activity.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Builds the parameters from the outer fields; the list's toString() is the payload
            // passed to the service.
            List mOB = new ArrayList<>();
            mOB.add(OB.SetData("Name", sName));
            mOB.add(OB.SetData("DOB", sDOB));
            mOB.add(OB.SetData("Gender", sGender));
            mOB.add(OB.SetData("MobileNo", sMobile));
            mOB.add(OB.SetData("Email", sEmail));
            Log.e("Signup Para", "-" + mOB.toString());

            Result = GetDataFromSVC.GetData("ED", mOB.toString(), "storeA_Registration");
            Log.e("Signup Result", "-" + Result);

            // A reply saying the mobile number already exists is handled like a new registration:
            // Result is forced to "success" and the login call follows.
            if (Result.toLowerCase().contains("success")
                    || Result.toLowerCase().contains("mobile no is already exist")) {

                Result = "success";

                List oBList = new ArrayList<>();
                oBList.add(OB.SetData("MobileNo", sMobile));
                String sResult = GetDataFromSVC.GetData("ED", oBList.toString(), "storeA_Login");

                // Login data is stored only when the reply contains a Table; otherwise nothing is
                // saved, although Result already reads success.
                if (sResult.contains("Table")) {

                    ArrayList<HashMap<String, String>> mArray = GetJsonData.getData(sResult, "Table");
                    if (mArray.size() > 0) {
                        // The first row of the login table goes to Login_Activity.setAddress, and
                        // the whole raw reply is kept in the session.
                        Login_Activity.setAddress(getApplicationContext(), mArray.get(0));
                    }
                    MySession.setLoginResult(getApplicationContext(), sResult);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Any error while closing the dialog is printed and ignored so that the result is
            // still reported.
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On success a toast is shown and the screen closes, returning to whichever activity
            // opened it.
            if (Result.toLowerCase().contains("success")) {
                ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.SuccessfullyAccount), 1);
                finish();
            } else {

                String msg = "";
                try {
                    // On failure, tries to read the Result column of the reply's first Table row;
                    // a parse error leaves msg empty.
                    ArrayList<HashMap<String, String>> mArray = GetJsonData.getData(Result, "Table");
                    if (mArray.size() > 0) {
                        HashMap<String, String> map = mArray.get(0);
                        msg += map.get("Result");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Falls back to the generic message when no text was found; appending a missing
                // key gives "null", which is caught here too.
                if (msg.equals("") || msg.toLowerCase().equals("null")) {
                    ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.Oops), 2);
                } else {
                    ToastMsg.mToastMsg(getApplicationContext(), msg, 2);
                }
            }
        }
    }

}
