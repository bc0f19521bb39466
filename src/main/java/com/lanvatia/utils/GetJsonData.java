package com.lanvatia.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GetJsonData {

    /**
     * The rows of array table in the JSON object text json, each as a map of its fields to their
     * text, e.g. {"Table":[{"Id":1}]} gives [{Id=1}]; a JSON null becomes "null". An empty list
     * when json is null, empty, not a JSON object or lacks table; a bad row ends the list there.
     */
    public static ArrayList<HashMap<String, String>> getData(String json, String table) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray(table);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, row.getString(key));
                }
                rows.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }
}
