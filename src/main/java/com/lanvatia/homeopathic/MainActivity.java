/*
 * Decides where the app opens. An accepted-call intent is handled first, and then the saved
 * language is checked. With no language saved, Language_Dialog is shown and its onDone opens Home,
 * while cancelling the dialog closes the launcher. With a language saved, Home opens at once.
 * callAccept writes the room and the accepted flag to MySession before it starts
 * VideoCall_Service.
 */
package com.lanvatia.homeopathic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.FCM.Constants;
import com.lanvatia.FCM.Notification_Foreground;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.videocall.VideoCall_Service;

/**
 * Launcher. The first run asks the language, later runs open Home at once. The ringing call
 * notification's Accept arrives here with ACCEPT_ACTION and starts the call already accepted.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.main_activity);

        // The accept is handled before the language check, so the call also starts on a first run
        // that still shows the language dialog.
        if (Constants.ACTION.ACCEPT_ACTION.equals(getIntent().getAction())) {
            callAccept();
        }

        String lang = "" + MySession.getLanguage(getApplicationContext());
        if (lang.equals("") || lang.equals("null")) {
            Language_Dialog language_dialog = new Language_Dialog(this, true, new Language_Dialog.onSelectListener() {
                @Override
                public void onDone() {
                    openHome();
                }

                @Override
                public void onCancel() {
                }
            });
            // Cancelling the dialog finishes the launcher, so the app closes without reaching
            // Home.
            language_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            language_dialog.show();
        } else {
            openHome();
        }
    }

    public void openHome() {
        MyIntent.Goto(MainActivity.this, Home.class);
        // Finishing here keeps back on Home from returning to this launcher.
        finish();
    }

    /**
     * Stops the ringing and hands the room to VideoCall_Service as a pending call accepted here,
     * so the service joins it and accepts without ringing again.
     */
    public void callAccept() {
        stopService(new Intent(getApplicationContext(), Notification_Foreground.class));

        String sRoom = "" + VideoCall_Service.sROOM;
        // "" + null turns a missing room into "null". With no room, nothing is stored and no
        // service starts, though the ringing has already been stopped above.
        if (sRoom.equals("") || sRoom.toLowerCase().equals("null")) {
            return;
        }
        MySession.set(getApplicationContext(), sRoom, MySession.Share_LastRoom);
        MySession.set(getApplicationContext(), sRoom, MySession.Share_LastRoomPending);
        MySession.setIsAcceptedCall(getApplicationContext(), true);

        Intent intent = new Intent(getApplicationContext(), VideoCall_Service.class);
        // From Android O onward, a service started while the app may be in the background has to
        // be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
