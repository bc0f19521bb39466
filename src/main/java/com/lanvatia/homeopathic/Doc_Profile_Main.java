/*
 * Shows a menu of four tiles (about, doctor profile, team, feedback) and a logo, hides them in
 * onCreate, then has anim fade them in. The about and doctor-profile tiles first check
 * connectivity through the shared ConnectionDetector and show a toast when there is none, while
 * the team tile opens directly. The feedback tile opens the inner FeedbackDialog, which fills in a
 * mobile number from the session, validates the three fields and posts them on a background thread
 * with SendAsync. The dialog closes only after a successful reply or on cancel.
 */
package com.lanvatia.homeopathic;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.lanvatia.utils.ConnectionDetector;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class Doc_Profile_Main extends AppCompatActivity {

    ImageView imgBack;
    ImageView imgLogo;
    RelativeLayout layAbout;
    RelativeLayout layDocProfile;
    RelativeLayout layTeam;
    RelativeLayout layFeedback;

    ConnectionDetector cn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls LocaleHelper.onAttach here and also in attachBaseContext before the layout is
        // inflated.
        LocaleHelper.onAttach(this);
        setContentView(R.layout.doc_profile_main);

        imgBack = findViewById(R.id.imgBack);
        imgLogo = findViewById(R.id.imgLogo);
        layAbout = findViewById(R.id.layAbout);
        layDocProfile = findViewById(R.id.layDocProfile);
        layTeam = findViewById(R.id.layTeam);
        layFeedback = findViewById(R.id.layFeedback);

        // The tiles and logo start invisible, and each animation listener in anim makes its view
        // visible when its animation starts, so nothing shows before it fades in.
        layAbout.setVisibility(View.INVISIBLE);
        layDocProfile.setVisibility(View.INVISIBLE);
        layTeam.setVisibility(View.INVISIBLE);
        layFeedback.setVisibility(View.INVISIBLE);
        imgLogo.setVisibility(View.INVISIBLE);

        // Created once per activity, then queried on each tap, so connectivity is checked at the
        // moment of the click rather than at startup.
        cn = new ConnectionDetector(getApplicationContext());

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean isConnect = cn.isConnectingToInternet();
                if (isConnect) {
                    MyIntent.Goto(Doc_Profile_Main.this, About_Lanvatia.class);
                } else {
                    ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.StartInternet), 1);
                }
            }
        });

        layDocProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isConnect = cn.isConnectingToInternet();
                if (isConnect) {
                    MyIntent.Goto(Doc_Profile_Main.this, Doctor_Profile.class);
                } else {
                    ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.StartInternet), 1);
                }
            }
        });

        // Unlike the two tiles above, this one opens its screen without a connectivity check.
        layTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyIntent.Goto(Doc_Profile_Main.this, Team.class);
            }
        });

        layFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap, so its fields start empty except for the
                // mobile number it prefills.
                FeedbackDialog feedbackDialog = new FeedbackDialog(Doc_Profile_Main.this);
                feedbackDialog.show();
            }
        });

        anim();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes the activity's base context, so
        // resource lookups here go through it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * All four fade-ins are started back to back and differ only in duration (700, 800, 900 and
     * 1000 ms), so they finish one after another in 100 ms steps.
     */
    public void anim() {
        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layAbout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(700).playOn(layAbout);

        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layDocProfile.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(800).playOn(layDocProfile);

        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layTeam.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(900).playOn(layTeam);

        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layFeedback.setVisibility(View.VISIBLE);
            }

            // The logo's 500 ms rotation is chained to the end of the longest fade, so it starts
            // only after all four tiles have finished appearing.
            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.RotateIn).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        imgLogo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(imgLogo);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(1000).playOn(layFeedback);
    }

    /**
     * Collects a name, mobile number and message, fills in the mobile number from the login
     * session when one is stored, and submits them through SendAsync.
     */
    public class FeedbackDialog extends Dialog {

        CardView layCancel;
        CardView laySubmit;
        TextInputEditText edName;
        TextInputEditText edMobile;
        TextInputEditText edMessage;

        public Context c;

        /**
         * Filled from the text fields on submit, so SendAsync can read them in doInBackground
         * without touching the views off the UI thread.
         */
        String sName = "", sMobile = "", sMsg = "";

        public FeedbackDialog(Activity c) {
            // The transparent window background and non-cancelable outside touch keep the dialog
            // up on stray taps, while the back key can still cancel it, and the keyboard starts
            // hidden.
            super(c, R.style.MYDIALOG);
            this.c = c;
            getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.feedback_dialog);

            layCancel = findViewById(R.id.layCancel);
            laySubmit = findViewById(R.id.laySubmit);
            edName = findViewById(R.id.edName);
            edMobile = findViewById(R.id.edMobile);
            edMessage = findViewById(R.id.edMessage);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedbackDialog.this.dismiss();
                }
            });

            // Any exception from the session read leaves the field empty rather than stopping the
            // dialog from opening.
            String sMob = "";
            try {
                sMob = MySession.getLogin(getApplicationContext(), Login_Activity.Key_MobileNo) + "";
            } catch (Exception e) {
                sMob = "";
                e.printStackTrace();
            }

            // Both "" and "null" are checked because the + "" above turns a missing value into the
            // text "null".
            if (!sMob.equals("") && !sMob.equals("null")) {
                edMobile.setText(sMob);
            }

            laySubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    sName = edName.getText().toString();
                    sMobile = edMobile.getText().toString();
                    sMsg = edMessage.getText().toString();

                    // Fields are checked in order (name, mobile, message), and only the first
                    // failing one gets an error and focus, with no request sent; for example, a
                    // 5-character mobile such as "98765" stops at the second check, since only
                    // length is tested.
                    if (sName.equals("")) {
                        edName.setError(getResources().getString(R.string.EnterName));
                        edName.requestFocus();
                    } else if (sMobile.length() < 10) {
                        edMobile.setError(getResources().getString(R.string.EnterMobile));
                        edMobile.requestFocus();
                    } else if (sMsg.equals("")) {
                        edMessage.setError(getResources().getString(R.string.EnterFeedback));
                        edMessage.requestFocus();
                    } else {
                        // A fresh task is created on every valid submit, because an AsyncTask
                        // instance can be executed only once.
                        new SendAsync().execute();
                    }

                }
            });
        }

        /**
         * Shows a blocking progress dialog, sends the feedback fields in the background, then
         * closes the progress dialog and the feedback dialog when the reply indicates success.
         */
        private class SendAsync extends AsyncTask<Void, Void, Void> {

            String Result = "";
            ProgressDialog pd;

            protected void onPreExecute() {
                super.onPreExecute();

                // The progress dialog cannot be cancelled, so the user cannot submit again until
                // onPostExecute dismisses it.
                pd = new ProgressDialog(Doc_Profile_Main.this);
                pd.setMessage(getResources().getString(R.string.PleaseWait));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Each field becomes one OB.SetData entry, and the list's toString output is the
                // payload passed to GetDataFromSVC.GetData with the "FD" and "savefeedback"
                // arguments.
                List param = new ArrayList<>();
                param.add(OB.SetData("Name", sName));
                param.add(OB.SetData("MobileNo", sMobile));
                param.add(OB.SetData("Message", sMsg));
                Log.e("Feedback Para", "-" + param.toString());
                Result = GetDataFromSVC.GetData("FD", param.toString(), "savefeedback");
                Log.e("Feedback Result", "-" + Result);
                return null;
            }

            protected void onPostExecute(Void result) {
                // The dismiss is guarded so a failure here does not prevent the result check
                // below.
                try {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success is judged only by the reply containing "logid" in any letter case; any
                // other reply leaves the feedback dialog open with its entered values, so the user
                // can submit again.
                if (Result.toLowerCase().contains("logid")) {
                    ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.FeedbackSubmited), 2);
                    FeedbackDialog.this.dismiss();
                }
            }
        }
    }
}
