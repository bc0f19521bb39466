/*
 * A full-screen dialog that cannot be cancelled and whose only way out is the cancel layout, which
 * dismisses it and then calls the listener's onCancel. The constructor sets a transparent window,
 * keeps the soft keyboard hidden and requests immersive fullscreen flags before onCreate inflates
 * the layout.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class Internet_Restart_Dialog extends Dialog
{
    public Activity mActivity;
    private final Internet_Restart_Dialog.onSelectListener onSelectListener;
    LinearLayout layCancel;

    /**
     * Back presses and outside touches are disabled, so the listener passed here is the caller's
     * only signal that the dialog closed.
     */
    public Internet_Restart_Dialog(Activity mActivity, Internet_Restart_Dialog.onSelectListener onSelectListener)
    {
        super(mActivity, R.style.MYDIALOG);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        this.mActivity = mActivity;
        this.onSelectListener = onSelectListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internet_restart_dialog);
        layCancel = findViewById(R.id.layCancel);

        // Dismisses first, so onCancel runs with the dialog already closing.
        layCancel.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onCancel();
        });
    }

    public interface onSelectListener
    {
        void onCancel();
    }
}
