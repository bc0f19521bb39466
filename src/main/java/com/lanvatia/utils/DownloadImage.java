package com.lanvatia.utils;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadImage {

    public static final String SpeedURL = "https://clinic.example//speedcheck.jpg";

    /**
     * Downloads the speed-check file (about 150 KB) and returns "DoneTime_" plus the seconds it
     * took, e.g. "DoneTime_1.25"; on failure an error text without that prefix, e.g.
     * "Error: java.net.UnknownHostException: clinic.example". Runs on the caller's thread.
     */
    public static String speedCalculate() {
        HttpsURLConnection connection = null;
        try {
            long start = System.currentTimeMillis();
            connection = (HttpsURLConnection) new URL(SpeedURL).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error: server answered " + connection.getResponseCode();
            }
            if (GetDataFromSVC.readBytes(connection.getInputStream()).length == 0) {
                return "Error: empty file";
            }
            return "DoneTime_" + ((System.currentTimeMillis() - start) / 1000.0);
        } catch (Exception e) {
            Log.e("speedCalculate", e.toString());
            return "Error: " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
