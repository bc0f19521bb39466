package com.lanvatia.homeopathic;

import android.os.AsyncTask;
import android.util.Log;

import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.OB;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a room and its call status to the service off the main thread.
 */
public class CallLogUpdate {
    /**
     * The values are passed through static fields; each task copies them when it is made, so a
     * second call does not change the first call's values.
     */
    public static String sRoom="",sStatus="";

    public static void callLogUpdate(String sRo,String sSt){
        sRoom=sRo;
        sStatus=sSt;

        new CallAsync().execute();
    }
    public static class CallAsync extends AsyncTask<Void, Void, Void> {
        String sRoom = CallLogUpdate.sRoom, sStatus = CallLogUpdate.sStatus;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String Result="";
            List list = new ArrayList();
            list.add(OB.SetData("Room",sRoom));
            list.add(OB.SetData("CallStatus",sStatus));
            Log.e("CallsStatus Para", "-"+list.toString());

            Result = GetDataFromSVC.GetData("ED",list.toString(),"storeA_UpdateCallStatus");

            // The result is only logged, so callers never learn the outcome.
            Log.e("CallsStatus Result", "-"+Result);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

}
