/*
 * Dialog that texts a verification code to a mobile number and waits for the user to type it back.
 * The caller supplies the number, the expected code and a Runnable. onCreate sends the code
 * straight away through SendAsync, and Resend sends the same code again. A TextWatcher checks the
 * input once it reaches four characters. A match closes the dialog and then runs the callback; a
 * mismatch shows an error and leaves the dialog open for another try.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvatia.utils.GetDataFromUrl;
import com.lanvatia.utils.URLString;
import com.google.android.material.textfield.TextInputEditText;

/**
 * The SMS code check that registration and log-in share: sends a 4-digit code to the mobile
 * number, and runs onVerified once the code typed matches.
 */
public class VerifyDialog extends Dialog {

    public Context c;
    LinearLayout layCancel, layResend;
    TextInputEditText edOTP;
    TextView txtVerify;
    String sMobile, mOTP;
    Runnable onVerified;

    public VerifyDialog(Activity context, String sMobile, String mOTP, Runnable onVerified) {
        // The dialog is styled with the MYDIALOG theme, and the activity is also kept in c for
        // resources and the progress dialog.
        super(context, R.style.MYDIALOG);
        this.c = context;
        this.sMobile = sMobile;
        // This is the expected code. It is only compared with the typed text and sent in the
        // message; it is never generated here.
        this.mOTP = mOTP;
        this.onVerified = onVerified;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_dialog);

        layCancel = (LinearLayout) findViewById(R.id.layCancel);
        layResend = (LinearLayout) findViewById(R.id.layResend);
        txtVerify = (TextView) findViewById(R.id.txtVerify);
        edOTP = (TextInputEditText) findViewById(R.id.edOTP);

        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The code goes out as soon as the dialog is created, so each onCreate sends one message.
        new SendAsync().execute();

        layResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing in this class makes Resend visible again, so one dialog allows at most
                // one extra send.
                layResend.setVisibility(View.GONE);
                // A resend carries the same mOTP, so a code from either message is accepted.
                new SendAsync().execute();
            }
        });

        txtVerify.setText(c.getResources().getString(R.string.VerCodeSendTO) + sMobile);

        edOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nothing is checked below four characters. From the fourth character on, every
                // edit is compared again.
                if (edOTP.getText().toString().length() >= 4) {
                    if (edOTP.getText().toString().equals(mOTP)) {
                        // The dialog closes before onVerified runs, so whatever the callback opens
                        // appears without this dialog on top.
                        dismiss();

                        onVerified.run();

                    } else {
                        // A wrong entry of four or more characters keeps focus in the field. The
                        // next edit is checked again.
                        edOTP.setError(c.getResources().getString(R.string.ValidOTP));
                        edOTP.requestFocus();
                        return;
                    }
                }
            }
        });
    }

    private class SendAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on c, the activity passed in, because a ProgressDialog needs an activity
            // context to show its window.
            pd = new ProgressDialog(c);
            pd.setMessage(c.getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The message text includes mOTP. The reply is not read; only the request itself
            // matters here.
            GetDataFromUrl.GetData(URLString.smsURL(sMobile, "Dr. Arin Homoeopath App verification code is: " + mOTP));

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
        }
    }

}
