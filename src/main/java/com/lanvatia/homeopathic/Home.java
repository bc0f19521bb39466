/*
 * Runs the app's home screen: it wires the tiles and toolbar icons to other screens, shows a
 * rotating banner, and refreshes cached data each time the screen starts. onStart reads the stored
 * login result to set isLogin and the greeting, then callDataAsync replaces any running refresh
 * with a new DataAsync. That task shows cached banners in onPreExecute, fetches appointment
 * history, banner and configuration text on a worker thread into MySession, and in onPostExecute
 * loads banners and checks the app version. checkAppointment uses the cached history to decide
 * whether the blinking video-call tile appears, and it keeps the mobile number that the tile later
 * uses as the call room.
 */
package com.lanvatia.homeopathic;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetDataFromUrl;
import com.lanvatia.utils.GetDetails;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.lanvatia.utils.URLString;
import com.lanvatia.videocall.VideoCall_Activity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Home extends AppCompatActivity {
    public static String Key_BannerHeading = "BannerHeading";
    public static String Key_BannerSubHeading = "BannerSubHeading";
    public static String Key_ImagePath = "ImagePath";
    TextView txtTitle, txtBookAppointment, txtAppVersion;
    ImageView imgRight, imgRight3,imgVideoCall;
    FloatingActionButton faCall;
    LinearLayout layBottomLogin,layVideoCall;
    LinearLayout layAppointment, layHealthTips, layTrack, layCallclinic, layDoctorProfile, layLabReport, layLogin, layRegister;
    /**
     * Holds the parsed banner rows. setBanner and DataAsync treat an empty list as the sign that
     * no banner has been loaded yet.
     */
    ArrayList<HashMap<String, String>> bannerArray = new ArrayList<>();
    WormDotsIndicator worm_dots_indicator;
    /**
     * Set in onStart from the stored login result. It is read by the tile handlers and also by
     * DataAsync on its worker thread. Tiles that need a session show the FirstLogin toast while it
     * is false.
     */
    boolean isLogin = false;
    /**
     * Stays true until a DataAsync run finishes while logged in. For a logged-out user the banner,
     * conditions and registration calls therefore repeat on every start.
     */
    boolean isFirstTime = true;
    /**
     * Built while the activity is constructed on the main thread, so it posts banner steps to the
     * main looper. onDestroy removes all of its callbacks.
     */
    Handler handler = new Handler();
    /**
     * Always refers to the latest task. callDataAsync replaces it because an AsyncTask instance
     * can run only once.
     */
    DataAsync dataAsync;
    ViewPager viewPager;
    /**
     * Binds views and click handlers and hides the video-call tile until checkAppointment decides
     * to show it. It creates an unstarted DataAsync so that onDestroy and callDataAsync always
     * have a task to cancel, and it copies the ringtone asset last. Data loading is left to
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.home);
        imgRight = (ImageView) findViewById(R.id.imgRight);
        imgRight3 = (ImageView) findViewById(R.id.imgRight3);
        ImageView imgNotification = (ImageView) findViewById(R.id.imgRight2);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);

        txtTitle.setText(getResources().getString(R.string.app_name));
        imgNotification.setImageResource(R.drawable.notification_icon);
        imgRight.setImageResource(R.drawable.m_logout);
        imgRight3.setImageResource(R.drawable.lang_icon);
        // Stays empty if the package lookup fails, so the version label is blank in that case.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtAppVersion.setText(version);
        imgNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyIntent.Goto(Home.this, Notification_Activity.class);
            }
        });
        imgRight3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirmation the app restarts at MainActivity and this screen finishes, so
                // the new activity is built again through LocaleHelper in attachBaseContext.
                // Cancelling changes nothing.
                new Language_Dialog(Home.this, false, new Language_Dialog.onSelectListener() {
                    @Override
                    public void onDone() {
                        try {
                            Intent refresh = new Intent(Home.this, MainActivity.class);
                            refresh.addCategory(Intent.CATEGORY_HOME);
                            refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(refresh);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            }
        });
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming clears the stored login result and reopens Home with no transition.
                // The new instance's onStart finds neither id key and shows the login bar instead
                // of the logout icon.
                new AlertDialog.Builder(Home.this)
                        .setTitle(getResources().getText(R.string.Logout))
                        .setMessage(getResources().getText(R.string.LogoutMsg))
                        .setPositiveButton(getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                MySession.setLoginResult(getApplicationContext(), "");
                                MyIntent.Goto(Home.this, Home.class);
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        layBottomLogin = (LinearLayout) findViewById(R.id.layBottomLogin);
        layVideoCall = (LinearLayout) findViewById(R.id.layVideoCall);
        imgVideoCall = (ImageView) findViewById(R.id.imgVideoCall);
        // Hidden by default. Only checkAppointment makes it visible, after it finds an appointment
        // on a nearby day.
        layVideoCall.setVisibility(View.GONE);
        layAppointment = (LinearLayout) findViewById(R.id.layAppointment);
        layHealthTips = (LinearLayout) findViewById(R.id.layHealthTips);
        layTrack = (LinearLayout) findViewById(R.id.layTrack);
        layCallclinic = (LinearLayout) findViewById(R.id.layCallclinic);
        layDoctorProfile = (LinearLayout) findViewById(R.id.layDoctorProfile);
        layLabReport = (LinearLayout) findViewById(R.id.layLabReport);
        layLogin = (LinearLayout) findViewById(R.id.layLogin);
        layRegister = (LinearLayout) findViewById(R.id.layRegister);
        worm_dots_indicator = (WormDotsIndicator) findViewById(R.id.worm_dots_indicator);
        txtBookAppointment = (TextView) findViewById(R.id.txtBookAppointment);
        faCall = (FloatingActionButton) findViewById(R.id.faCall);
        dataAsync = new DataAsync();
        faCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a chooser of two dial targets on a transparent background. A touch outside
                // the window does not close it, but the back key does, and so does a tap on the
                // dialog's own layMain view.
                PhoneCallDialog listDialog = new PhoneCallDialog(Home.this);
                listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                listDialog.setCanceledOnTouchOutside(false);
                listDialog.setCancelable(true);
                listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                listDialog.show();
            }
        });
        layLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyIntent.Goto(Home.this, Login_Activity.class);
            }
        });
        layRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyIntent.Goto(Home.this, Signup_Activity.class);
            }
        });
        layHealthTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile plays a 400 ms shake and acts only in onAnimationEnd, so navigation
                // waits for the animation to finish. Health tips open without a login.
                YoYo.with(Techniques.Shake).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        MyIntent.Goto(Home.this, Health_Tips.class);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(400).playOn(layHealthTips);
            }
        });
        layTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Shipment tracking needs a session; without one the FirstLogin toast is
                        // shown.
                        if (isLogin) {
                            MyIntent.Goto(Home.this, TrackShipment.class);
                        } else {
                            ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.FirstLogin), 2);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(400).playOn(layTrack);
            }
        });
        layCallclinic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The history screen opens only for sessions whose stored JSON lacks the
                        // UID key. A UID session takes no action here, and a logged-out user gets
                        // the FirstLogin toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isLogin) {
                                    String json = MySession.getLoginResult(getApplicationContext());
                                    if (!json.contains(Login_Activity.Key_UID)) {
                                        MyIntent.Goto(Home.this, History_Appointment.class);
                                    }
                                } else {
                                    ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.FirstLogin), 2);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(400).playOn(layCallclinic);
            }
        });

        layLabReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Same rule as the history tile: lab reports open only for logged-in
                        // sessions without the UID key.
                        if (isLogin) {
                            String json = MySession.getLoginResult(getApplicationContext());
                            if (!json.contains(Login_Activity.Key_UID)) {
                                MyIntent.Goto(Home.this, LabReport.class);
                            }
                        } else {
                            ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.FirstLogin), 2);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(400).playOn(layLabReport);
            }
        });

        layDoctorProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        MyIntent.Goto(Home.this, Doc_Profile_Main.class);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(400).playOn(layDoctorProfile);
            }
        });
        layAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Sessions whose stored JSON contains the UID key go to the appointment
                        // list; other sessions go to the booking screen. onStart uses the same key
                        // to choose this tile's label.
                        if (isLogin) {
                            String json = MySession.getLoginResult(getApplicationContext());
                            if (json.contains(Login_Activity.Key_UID)) {
                                MyIntent.Goto(Home.this, Admin_Appointment_List.class);
                            } else {
                                MyIntent.Goto(Home.this, Appointment.class);
                            }
                        } else {
                            ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.FirstLogin), 2);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(400).playOn(layAppointment);
            }
        });
        layVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The net-speed dialog runs first. Its open callback uses mMobile, which
                // checkAppointment fills, and starts the call only when the number has exactly 10
                // characters. In that case it sets VideoCall_Activity's static room to the number,
                // the user id to "0" and the name to "Doctor" before navigating.
                new CheckNetSpeed_Dialog(Home.this, new CheckNetSpeed_Dialog.onSelectListener() {
                    @Override
                    public void onOpen() {
                        if (mMobile.length() == 10) {
                            VideoCall_Activity.sROOM = mMobile;
                            VideoCall_Activity.sUserID = "0";
                            VideoCall_Activity.sNAME = "Doctor";
                            MyIntent.Goto(Home.this, VideoCall_Activity.class);
                        } else {
                            ToastMsg.mToastMsg(getApplicationContext(), "Mobile number not valid.", 1);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
            }
        });
        // Runs on every create, but copies only when the target file is absent.
        copyAssets();
    }

    /**
     * Passes the base context through LocaleHelper.onAttach before the activity uses it, so
     * resources resolve against the context that call returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns a value from min to max inclusive. For min 3 and max 5, nextInt(3) gives 0 to 2, and
     * adding 3 gives 3 to 5. A new Random is built on each call.
     */
    private int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    /**
     * Copies ring.mp3 from the APK assets into the directory given by URLString.getImageHidePath,
     * but only when no such file exists there yet. Failures are only logged. Both streams are
     * closed in finally, whether or not the copy worked.
     */
    private void copyAssets() {
        File file = new File(URLString.getImageHidePath(getApplicationContext()) + "/ring.mp3");
        if (!file.exists()) {
            AssetManager assetManager = getAssets();
            InputStream in = null;
            OutputStream out = null;
            String filename = "ring.mp3";
            try {
                in = assetManager.open(filename);
                out = new FileOutputStream(URLString.getImageHidePath(getApplicationContext()) + "/" + filename);
                copyFile(in, out);
                out.flush();
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    Log.e("tag", "Failed to close asset file: " + filename, e);
                }
            }
        }
    }

    /**
     * Streams the data in 1 MiB chunks until read returns -1. Only the bytes read in each pass are
     * written, so a short last chunk is not padded. It neither flushes nor closes the streams;
     * copyAssets does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Decides the login state on every start by a substring search of the stored login JSON:
     * either the Id key or the UID key means logged in. UID sessions get the appointment-list
     * label and a first, middle and last name greeting; other sessions get the booking label and
     * the patient name. It ends by restarting the refresh, so returning to this screen always
     * reloads data.
     */
    @Override
    public void onStart() {
        super.onStart();
        String json = MySession.getLoginResult(getApplicationContext());
        if (json.contains(Login_Activity.Key_Id) || json.contains(Login_Activity.Key_UID)) {
            imgRight.setVisibility(View.VISIBLE);
            isLogin = true;
            layBottomLogin.setVisibility(View.GONE);
            if (json.contains(Login_Activity.Key_UID)) {
                txtBookAppointment.setText(getResources().getString(R.string.AppointmentList));
                txtTitle.setText(getResources().getString(R.string.Welcome) + " " + MySession.getLogin(getApplicationContext(), Login_Activity.Key_FirstName) + " " + MySession.getLogin(getApplicationContext(), Login_Activity.Key_MiddleName) + " " + MySession.getLogin(getApplicationContext(), Login_Activity.Key_LastName));
                // A missing name part arrives as the text null. Removing each " null" turns the
                // greeting "A null B" into "A B".
                if (txtTitle.getText().toString().contains("null")) {
                    txtTitle.setText(txtTitle.getText().toString().replaceAll(" null", ""));
                }
            } else {
                txtBookAppointment.setText(getResources().getString(R.string.book_appointment));
                txtTitle.setText(getResources().getString(R.string.Welcome) + " " + MySession.getLogin(getApplicationContext(), Login_Activity.Key_PatientName));
                if (txtTitle.getText().toString().contains("null")) {
                    txtTitle.setText(txtTitle.getText().toString().replaceAll(" null", ""));
                }
            }
        } else {
            // Logged out: the login and register bar is shown and the logout icon is hidden.
            isLogin = false;
            layBottomLogin.setVisibility(View.VISIBLE);
            imgRight.setVisibility(View.GONE);
        }
        callDataAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running refresh so it does not touch views after the activity is gone, closes
        // its progress dialog and stops the banner rotation.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels the current task, which has no effect if it never started or already finished, and
     * dismisses its progress dialog if that is showing. It then hands a fresh DataAsync to
     * MyAsync.callAsync. A new instance is needed because an AsyncTask runs only once.
     */
    public void callDataAsync() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
        dataAsync = new DataAsync();
        MyAsync.callAsync(dataAsync);
    }

    /**
     * Kept so that checkAppVersion, which is called from both onPreExecute and onPostExecute, does
     * not stack a second prompt over one already showing.
     */
    AlertDialog updateDialog;

    /**
     * Compares the installed versionCode with the version that DataAsync last saved from the
     * remote version text. v stays 0 if the package lookup fails.
     */
    public void checkAppVersion() {
        int v = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e("My Version", "-" + MySession.getVersion(getApplicationContext()));
        Log.e("version", "-" + v);
        // The prompt appears only when the stored published version is greater than the installed
        // one and it is not up already. It cannot be cancelled.
        if (MySession.getVersion(getApplicationContext()) > v && (updateDialog == null || !updateDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
            builder.setTitle("App is out dated");
            builder.setMessage("New update available on play store please update app and enjoy new features.");
            // Tries the store app's market link first. If no activity handles it, it opens the web
            // page for the same package id.
            builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            // Back cannot close the prompt. The positive button closes it, and the next run
            // prompts again while the installed version is still older.
            builder.setCancelable(false);
            updateDialog = builder.show();
        }
    }

    /**
     * Schedules one step 3 seconds ahead. Each step moves to the next page, wrapping from the last
     * to the first (with 3 banners, page 2 goes to 0), then schedules the following step. The loop
     * runs until onDestroy clears the handler, and nothing is scheduled for an empty list.
     */
    public void callBanner() {
        if (bannerArray.size() != 0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (viewPager.getCurrentItem() == bannerArray.size() - 1) {
                                viewPager.setCurrentItem(0, true);
                            } else {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                            }
                            callBanner();
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Acts only while no banner is loaded. It parses the Table rows of the cached Banner JSON,
     * attaches the adapter and dot indicator, and starts rotation. Once the list is filled it does
     * nothing, so rotation starts once per activity and banners fetched later are not swapped in.
     * A parse failure is only logged and leaves the list as it was.
     */
    public void setBanner() {
        try {
            if (bannerArray.size() == 0) {
                bannerArray = GetJsonData.getData(MySession.get(getApplicationContext(), "Banner"), "Table");
                Banner_Adapter bannerAdapter = new Banner_Adapter(this, bannerArray);
                viewPager.setAdapter(bannerAdapter);
                worm_dots_indicator.setViewPager(viewPager);
                callBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android 6.0 it returns true. Otherwise camera and microphone are checked separately.
     * If either is missing, both are requested with request code 7 and false is returned, since
     * the user's answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean cameraP = true;
            try {
                cameraP = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean audioP = true;
            try {
                audioP = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!(cameraP) || !(audioP)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 7);
                return cameraP && audioP;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Any permission result, whatever its request code, re-runs checkPermission, so a permission
     * that is still denied is requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Check();
    }

    public void Check() {
        checkPermission();
    }

    /**
     * Returns true when overlay drawing is already allowed. Otherwise it shows a non-cancellable
     * prompt and returns false at once; the prompt's button opens the system overlay settings for
     * this package with REQUEST_CODE.
     */
    public boolean checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            new AlertDialog.Builder(Home.this)
                    .setCancelable(false)
                    .setTitle("Permission Required")
                    .setMessage("We required overlap permission for video call, please allow this permission to make video call.")
                    .setPositiveButton("Ok, Let Me Check", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            @SuppressLint("InlinedApi") Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE);
                        }
                    }).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
        }
    }

    public static final int REQUEST_CODE = 1234;
    /**
     * Rebuilt by checkAppointment on the worker thread from the stored login result. DataAsync
     * iterates it right afterwards to fetch each row's history.
     */
    ArrayList<HashMap<String, String>> PatientArray = new ArrayList<>();
    /**
     * Holds the first 10-character result from URLString.checkMobile over each row's two mobile
     * fields. It is empty until one is found, and the video-call tile needs it.
     */
    String mMobile = "";
    /**
     * Works only on cached data. DataAsync therefore calls it before the network refresh, for a
     * quick answer from old history, and again afterwards with fresh history. It scans each login
     * row's stored history and returns true on the first appointment whose date, after
     * ConvertDate.sameYMD, equals yesterday, today or tomorrow. The tile change is posted to the
     * UI thread because this method runs on the worker thread.
     */
    public boolean checkAppointment() {
        boolean isShowVideoCallLayout = false;
        PatientArray = GetJsonData.getData(MySession.getLoginResult(getApplicationContext()), "Table");
        mMobile = "";
        for (int i = 0; i < PatientArray.size(); i++) {
            HashMap<String, String> hashMap = PatientArray.get(i);
            String Id = hashMap.get(Login_Activity.Key_Id);
            // Later rows are tried until a 10-character number is found. The "" + turns a missing
            // field into the text null before the check.
            if (mMobile.length() != 10) {
                mMobile = URLString.checkMobile("" + hashMap.get(Login_Activity.Key_MobileNo), "" + hashMap.get(Login_Activity.Key_MobileNo2));
            }
            ArrayList<HashMap<String, String>> historyArray = GetJsonData.getData(MySession.getHistoryAppointment(getApplicationContext(), Id), "Table");
            for (int j = 0; j < historyArray.size(); j++) {
                HashMap<String, String> hashMapA = historyArray.get(j);
                // A missing date becomes the text null through concatenation. It is then blanked,
                // so it matches none of the three days.
                String AppointmentDate = "" + hashMapA.get("AppointmentDate");
                if (AppointmentDate.toLowerCase().equals("null")) {
                    AppointmentDate = "";
                }
                String d = ConvertDate.sameYMD(AppointmentDate);
                String c = ConvertDate.getCurrendDateYMD2();
                String nd = ConvertDate.getNextDateYMD2();
                String pd = ConvertDate.getPreviousDateYMD2();
                // An appointment yesterday, today or tomorrow enables the video call
                if (d.equals(pd) || d.equals(c) || d.equals(nd)) {
                    isShowVideoCallLayout = true;
                    break;
                }
            }
            if (isShowVideoCallLayout) {
                break;
            }
        }
        if(isShowVideoCallLayout){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layVideoCall.setVisibility(View.VISIBLE);
                    startBlinking();
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layVideoCall.setVisibility(View.GONE);
                }
            });
        }
        return isShowVideoCallLayout;
    }
    /**
     * Fades the video-call icon from opaque to clear and back again without end, using REVERSE
     * repeat mode. Exceptions are only logged.
     */
    public  void startBlinking(){
        try {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(1000); //1 second duration for each animation cycle
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE); //repeating indefinitely
            anim.setRepeatMode(Animation.REVERSE);
            imgVideoCall.startAnimation(anim);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Refresh task: onPreExecute and onPostExecute run on the UI thread, and doInBackground runs
     * on a worker thread. Each network step has its own try block, so one failing call leaves the
     * others running and keeps the last cached value.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Created only when no banner was cached at start, so it may stay null; callers check for
         * null before dismissing it.
         */
        ProgressDialog pd;
        /**
         * Holds checkAppointment's result; the tile itself is updated inside checkAppointment.
         */
        boolean isAppointment = false;

        /**
         * Shows cached banners first. The blocking dialog appears only when there is nothing to
         * show, and the version check uses the previously saved version.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setBanner();
            if (bannerArray.size() == 0) {
                pd = new ProgressDialog(Home.this);
                pd.setMessage(getResources().getText(R.string.PleaseWait));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            checkAppVersion();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Appointment work runs only with a session.
            if (isLogin) {
                isAppointment = checkAppointment();
                // Uses PatientArray as checkAppointment has just rebuilt it.
                for (int i = 0; i < PatientArray.size(); i++) {
                    HashMap<String, String> hashMap = PatientArray.get(i);
                    try {
                        String Id = hashMap.get(Login_Activity.Key_Id);
                        List nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(OB.SetData("PId", Id));
                        Log.e("LabReport Para", "-" + nameValuePairs.toString());
                        // Calls storeA_GetAppointmentHistory for the row's PId, sending the
                        // parameter list as its toString text.
                        String result = GetDataFromSVC.GetData("ED", nameValuePairs.toString(), "storeA_GetAppointmentHistory");
                        Log.e("LabReport Result", "-" + result);
                        // Strips the midnight time suffix from date-time values, so the stored
                        // dates carry no time part.
                        result = result.replaceAll("T00:00:00", "");
                        MySession.setHistoryAppointment(getApplicationContext(), Id, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Recomputed with the history just saved.
                isAppointment = checkAppointment();

            }
            // Banner, conditions and registration-token calls keep running until a logged-in run
            // has finished. Replies are stored only when they contain Table, so any other reply
            // keeps the old cache.
            if(isFirstTime) {
                try {
                    String result = GetDataFromSVC.GetData("ED", "", "storeA_GetBanner");
                    if (result.contains("Table")) {
                        MySession.set(getApplicationContext(), result, "Banner");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String result = GetDataFromSVC.GetData("ED", "", "storeA_ConConditions");
                    if (result.contains("Table")) {
                        MySession.set(getApplicationContext(), result, "AllData");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The "" + makes a missing id the text null, which is skipped like an empty id.
                String Id = "" + MySession.getLogin(getApplicationContext(), Login_Activity.Key_Id);
                if (!Id.equals("") && !Id.toLowerCase().equals("null")) {
                    //Add Registration
                    if (MySession.getIsUpdate(getApplicationContext())) {
                        try {
                            List nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(OB.SetData("UID", Id));
                            nameValuePairs.add(OB.SetData("UserRegistrationId", MySession.getAccessToken(getApplicationContext())));
                            nameValuePairs.add(OB.SetData("IMEI", GetDetails.getAndroidId(getApplicationContext())));
                            String regResult = GetDataFromSVC.GetData("ED", nameValuePairs.toString(), "storeA_UserIMEI");
                            Log.e("Reg Result", "-" + regResult);
                            if (regResult.toLowerCase().contains("success")) {
                                MySession.setIsUpdate(getApplicationContext(), "0");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Each remote text value has its spaces and newlines removed. It is saved only when
            // non-empty and not null, so an empty or failed fetch keeps the old value.
            try {
                String ckeckSumURL = GetDataFromUrl.GetData("https://clinic.example//purl.txt");
                ckeckSumURL = ("" + ckeckSumURL).replace(" ", "");
                ckeckSumURL = ("" + ckeckSumURL).replace("\n", "");
                if (!ckeckSumURL.equals("") && !ckeckSumURL.toLowerCase().equals("null")) {
                    MySession.set(getApplicationContext(), ckeckSumURL, "CheckSumURL");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String socketIP = GetDataFromUrl.GetData("https://clinic.example//soket.txt");
                socketIP = ("" + socketIP).replace(" ", "");
                socketIP = ("" + socketIP).replace("\n", "");
                if (!socketIP.equals("") && !socketIP.toLowerCase().equals("null")) {
                    MySession.set(getApplicationContext(), socketIP, "IP");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //ICE CALL
            try {
                String iceDetails = GetDataFromUrl.GetData("https://clinic.example//ice.txt");
                iceDetails = ("" + iceDetails).replace(" ", "");
                iceDetails = ("" + iceDetails).replace("\n", "");
                if (!iceDetails.equals("") && !iceDetails.toLowerCase().equals("null")) {
                    // Expects at least four |-separated fields and uses the second, third and
                    // fourth as server address, user name and password; for a|b|c|d those are b, c
                    // and d. The first field is ignored, and each value is saved only when
                    // non-empty and not null.
                    String[] arrIPLink = iceDetails.split("\\|");
                    if (arrIPLink.length >= 4) {
                        String ICE_IP = "" + arrIPLink[1];
                        String ICE_Username = "" + arrIPLink[2];
                        String ICE_Password = "" + arrIPLink[3];
                        if (!ICE_IP.equals("") && !ICE_IP.toLowerCase().equals("null")) {
                            MySession.set(getApplicationContext(), ICE_IP, "ICE_IP");
                        }
                        if (!ICE_Username.equals("") && !ICE_Username.toLowerCase().equals("null")) {
                            MySession.set(getApplicationContext(), ICE_Username, "ICE_Username");
                        }
                        if (!ICE_Password.equals("") && !ICE_Password.toLowerCase().equals("null")) {
                            MySession.set(getApplicationContext(), ICE_Password, "ICE_Password");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Spaces, CR and LF are stripped, and the value is saved without the empty check
                // used above. checkAppVersion reads it in onPostExecute.
                String ver = GetDataFromUrl.GetData("https://clinic.example//aver.txt");
                ver = ver.replaceAll("\n", "").replaceAll("\r", "").replaceAll(" ", "");
                Log.e("AppWebVersion", "-" + ver);
                MySession.setVersion(getApplicationContext(), ver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Back on the UI thread: if no banner was shown before, it closes the dialog and loads
         * banners. It ends the first-run phase only after a logged-in run, then re-checks the
         * version with the value just fetched.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (bannerArray.size() == 0) {
                try {
                    // Wrapped in try so that a missing dialog cannot stop the banner load below.
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setBanner();
            }

            if(isLogin) {
                isFirstTime = false;
            }
            checkAppVersion();

        }
    }
    /**
     * Chooser dialog with two dial targets, built on the given Activity with the MYDIALOG style.
     * It is an inner class so it can call Home's startActivity.
     */
    public class PhoneCallDialog extends Dialog {
        LinearLayout layAppointment,layAssistant;
        View layMain;
        public Context c;
        public PhoneCallDialog(Activity a) {
            super(a, R.style.MYDIALOG);
            this.c = a;
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.phonecall_list_dialog);
            layMain = findViewById(R.id.layMain);
            layAppointment = (LinearLayout)findViewById(R.id.layAppointment);
            layAssistant = (LinearLayout)findViewById(R.id.layAssistant);
            // A tap on layMain closes the dialog.
            layMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            layAppointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed. The dialog closes first.
                    Intent dial = new Intent(Intent.ACTION_DIAL);
                    dial.setData(Uri.parse("tel:+910000000001"));
                    startActivity(dial);
                }
            });
            layAssistant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Same flow as the first option, for the second number.
                    Intent dial = new Intent(Intent.ACTION_DIAL);
                    dial.setData(Uri.parse("tel:+910000000002"));
                    startActivity(dial);
                }
            });
        }
    }
}
