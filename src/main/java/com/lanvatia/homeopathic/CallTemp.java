/*
 * Test screen with two buttons that start the video-call service, one as a placing call and one as
 * a receiving call. Each path writes fixed values into the service's static fields and then starts
 * the service with an intent that carries no extras. The static fields are therefore the only
 * inputs this screen gives the service.
 */
package com.lanvatia.homeopathic;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.videocall.VideoCall_Service;

public class CallTemp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.call_temp);
        LinearLayout layCall = findViewById(R.id.layCall);
        LinearLayout layReceive = findViewById(R.id.layReceive);

        layCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testVideoCall(true);
            }
        });

        layReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testVideoCall(false);
            }
        });
    }

    public void testVideoCall(boolean isCall) {
        if(!isCall){
            // The receive path sets sISCALL to "0" with user id "0"; the call path below sets "1"
            // with user id "1". Both paths use the same room value and sCID "0".
            VideoCall_Service.sISCALL="0";
            VideoCall_Service.sROOM="112233";
            VideoCall_Service.sNAME="Doctor";

            VideoCall_Service.sUserID="0";
            VideoCall_Service.sCID="0";

            Intent intent = new Intent(getApplicationContext(), VideoCall_Service.class);
            // From Android O on, a service started from the app must use startForegroundService,
            // which requires the service to call startForeground soon after; older versions use
            // plain startService.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }else{
            VideoCall_Service.sISCALL="1";
            VideoCall_Service.sROOM="112233";
            VideoCall_Service.sNAME="Alex";
            VideoCall_Service.sUserID="1";
            VideoCall_Service.sCID="0";



            Intent intent = new Intent(getApplicationContext(), VideoCall_Service.class);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

    }
}
