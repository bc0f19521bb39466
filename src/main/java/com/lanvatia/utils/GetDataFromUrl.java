package com.lanvatia.utils;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetDataFromUrl {

    /**
     * The body of a GET of url as text, line breaks kept; null on any failure (no connection, a
     * status other than 200).
     */
    public static String GetData(String url) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("GetDataFromUrl", url + " answered " + connection.getResponseCode());
                return null;
            }
            return GetDataFromSVC.readAll(connection.getInputStream());
        } catch (Exception e) {
            Log.e("GetDataFromUrl", url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
