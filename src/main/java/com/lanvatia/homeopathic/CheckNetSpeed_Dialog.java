/*
 * Modal dialog that measures connection speed on a background thread and reacts on the UI thread.
 * A fast result dismisses the dialog and calls the listener's onOpen at once. A slower result
 * shows a warning with a cancel button, plus a proceed button in the middle band. The measurement
 * comes back as a string: only a string containing "DoneTime_" is read as a number, and anything
 * else is shown as an error text. Touches outside the dialog and the back key do not close it, so
 * once the buttons appear the user leaves through them.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvatia.utils.DownloadImage;
import com.lanvatia.utils.GetResources;

import java.util.concurrent.atomic.AtomicReference;

public class CheckNetSpeed_Dialog extends Dialog {
    LinearLayout layCancel,layCall;
    public Activity mActivity;
    TextView txtInfo,txtError;
    ProgressBar progressBar;
    /**
     * Counts testSpeed calls; the "checking" message is set only on the first call.
     */
    int mCount = 0;
    private final onSelectListener onSelectListener;

    public CheckNetSpeed_Dialog(Activity activity, CheckNetSpeed_Dialog.onSelectListener onSelectListener) {
        super(activity, R.style.MYDIALOG);
        // Window settings are applied in the constructor, so they are in place before onCreate
        // inflates the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = activity;
        this.onSelectListener = onSelectListener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checknewspeed_dialog);

        mCount = 0;
        layCancel = findViewById(R.id.layCancel);
        layCall = findViewById(R.id.layCall);
        txtInfo = findViewById(R.id.txtInfo);
        txtError = findViewById(R.id.txtError);
        progressBar = findViewById(R.id.progressBar);

        // The buttons and the error text start hidden; only the speed result reveals them.
        layCancel.setVisibility(View.GONE);
        layCall.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);

        layCancel.setOnClickListener(v -> {
            CheckNetSpeed_Dialog.this.dismiss();
            this.onSelectListener.onCancel();
        });

        layCall.setOnClickListener(v -> {
            CheckNetSpeed_Dialog.this.dismiss();
            this.onSelectListener.onOpen();
        });

        testSpeed();

    }

    public void testSpeed(){
        mCount++;
        if (mCount == 1) {
            txtInfo.setText(mActivity.getResources().getString(R.string.checkingInternet));
            txtInfo.setTextColor(GetResources.getColor(mActivity, R.color.clr_green));
        }
        // The AtomicReference passes the result from the worker thread to the UI runnable, since a
        // lambda can capture only effectively final locals.
        AtomicReference<String> sSpeed= new AtomicReference<>("");
        new  Thread(() -> {
            sSpeed.set(DownloadImage.speedCalculate());

            // View changes must happen on the main thread, so the result is handled inside
            // runOnUiThread.
            mActivity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);

                String sResult = "" + sSpeed.get();
                Log.e("sSpeed", "=" + sSpeed);

                if (sResult.contains("DoneTime_")) {
                    // The number after the prefix is parsed as a double. Under 6 the dialog opens
                    // directly, and the under-3 and under-6 branches act the same. From 6 to under
                    // 10 it shows the warning with both buttons. From 10 to under 18 it shows the
                    // slow message with cancel only, and from 18 up the no-internet message. For
                    // example, "DoneTime_7.2" gives 7.2, which shows both buttons.
                    double sTempSpeed = Double.parseDouble(sResult.replace("DoneTime_",""));
                    if (sTempSpeed < 3) {
                        CheckNetSpeed_Dialog.this.dismiss();
                        this.onSelectListener.onOpen();
                    } else if (sTempSpeed < 6) {
                        CheckNetSpeed_Dialog.this.dismiss();
                        this.onSelectListener.onOpen();
                    } else if (sTempSpeed < 10) {
                        txtInfo.setText(mActivity.getResources().getString(R.string.speedMsg));
                        txtInfo.setTextColor(GetResources.getColor(mActivity, R.color.clr_read));
                        layCancel.setVisibility(View.VISIBLE);
                        layCall.setVisibility(View.VISIBLE);

                    } else if (sTempSpeed < 15) {
                        txtInfo.setText(mActivity.getResources().getString(R.string.speedSlow));
                        txtInfo.setTextColor(GetResources.getColor(mActivity, R.color.clr_read));
                        layCancel.setVisibility(View.VISIBLE);
                    } else if (sTempSpeed < 18) {
                        txtInfo.setText(mActivity.getResources().getString(R.string.speedSlow));
                        txtInfo.setTextColor(GetResources.getColor(mActivity, R.color.clr_read));
                        layCancel.setVisibility(View.VISIBLE);
                    } else {
                        txtInfo.setText(mActivity.getResources().getString(R.string.speedSlowNotInternet));
                        txtInfo.setTextColor(GetResources.getColor(mActivity, R.color.clr_read));
                        layCancel.setVisibility(View.VISIBLE);
                    }
                }else{
                    // A result without the prefix is shown verbatim in the error line, with the
                    // no-internet message and the cancel button.
                    txtError.setText(sResult);
                    txtInfo.setText(mActivity.getResources().getString(R.string.speedSlowNotInternet));
                    txtInfo.setTextColor(GetResources.getColor(mActivity, R.color.clr_read));
                    layCancel.setVisibility(View.VISIBLE);
                    txtError.setVisibility(View.VISIBLE);
                }
            });

        }).start();
    }

    /**
     * Callback for the two outcomes: onCancel follows the cancel button, and onOpen follows the
     * proceed button or a fast result. The dialog dismisses itself before calling either one.
     */
    public interface onSelectListener {
        void onCancel();
        void onOpen();
    }
}
