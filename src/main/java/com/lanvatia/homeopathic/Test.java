/*
 * Two handlers that each open a video call after a network-speed dialog. Each handler shows
 * CheckNetSpeed_Dialog, and when the dialog reports onOpen it writes the room, user id and display
 * name into VideoCall_Activity's static fields before launching it; onCancel does nothing.
 */
package com.lanvatia.homeopathic;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.MyIntent;
import com.lanvatia.videocall.VideoCall_Activity;

public class Test extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.test);
    }

    public void DoctorCall(View view) {

        CheckNetSpeed_Dialog checkNetSpeed_dialog = new CheckNetSpeed_Dialog(Test.this, new CheckNetSpeed_Dialog.onSelectListener() {
            @Override
            public void onOpen() {

                // Static fields are set before MyIntent.Goto so that they hold this caller's
                // values when the call screen starts.
                VideoCall_Activity.sROOM = "123456";
                VideoCall_Activity.sUserID = "1";
                VideoCall_Activity.sNAME = "Doctor";
                MyIntent.Goto(Test.this, VideoCall_Activity.class);
            }

            @Override
            public void onCancel() {

            }
        });

        checkNetSpeed_dialog.show();

    }

    public void PatientCall(View view) {

        CheckNetSpeed_Dialog checkNetSpeed_dialog = new CheckNetSpeed_Dialog(Test.this, new CheckNetSpeed_Dialog.onSelectListener() {
            @Override
            public void onOpen() {

                // Same room as DoctorCall, but with user id "0" and the name Patient, so the two
                // sides differ only in these values.
                VideoCall_Activity.sROOM = "123456";
                VideoCall_Activity.sUserID = "0";
                VideoCall_Activity.sNAME = "Patient";
                MyIntent.Goto(Test.this, VideoCall_Activity.class);
            }

            @Override
            public void onCancel() {

            }
        });

        checkNetSpeed_dialog.show();

    }

}
