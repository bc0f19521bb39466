package com.lanvatia.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Calls to the clinic server at URLString.WebURL. Each call is a form POST; the answer body is
 * returned as text, and "" on any failure (no connection, a status other than 200), never null.
 */
public class GetDataFromSVC {

    /**
     * Posts scid and data (the JSON array text of OB.SetData rows, or "") to WebURL + storeName.
     * The answer is {"Table":[...]} rows or a text such as "Success".
     */
    public static String GetData(String scid, String data, String storeName) {
        return post(URLString.WebURL + storeName, "scid=" + encode(scid) + "&data=" + encode(data));
    }

    /**
     * Uploads a Base64 file with its extension (e.g. ".pdf") and returns the stored file's path
     * relative to the image host, e.g. "Upload/3.pdf"; "" on failure.
     */
    public static String UploadImage(String base64, String extension) {
        return post(URLString.WebURL + "UploadImage", "file=" + encode(base64) + "&extension=" + encode(extension)).trim();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String post(String url, String body) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("GetDataFromSVC", url + " answered " + connection.getResponseCode());
                return "";
            }
            return readAll(connection.getInputStream());
        } catch (Exception e) {
            Log.e("GetDataFromSVC", url + " " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The whole stream as UTF-8 text; closes it.
     */
    static String readAll(InputStream in) throws java.io.IOException {
        return new String(readBytes(in), "UTF-8");
    }

    /**
     * The whole stream's bytes; closes it.
     */
    static byte[] readBytes(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
