/*
 * Static wrapper around the private SharedPreferences file "Session" for login data, tokens,
 * flags, language and cached JSON. Every method stores the given context in mContext and reopens
 * the preferences before reading or writing, so no setup call is needed first. String getters
 * return "" when a key is absent, and boolean getters return false. getLogin and getDetails parse
 * a stored JSON document and read a field from the first row of its "Table" array. Writes use
 * apply, so they are queued asynchronously rather than committed before return.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySession {

    /**
     * Name of the preferences file that every method here opens.
     */
    public static final String PREFERENCES_Session = "Session";

    /**
     * Key whose stored JSON getDetails reads from.
     */
    public static final String ShareAllData = "AllData";
    public static final String ShareIP = "IP";
    public static final String ShareCheckSumURL = "CheckSumURL";

    public static final String ShareStateName = "StateName";
    public static final String ShareStateID = "StateID";
    public static final String ShareCity = "City";
    public static final String SharePincode = "Pincode";
    public static final String ShareAddress1 = "Address1";
    public static final String ShareAddress2 = "Address2";
    public static final String ShareAddressCity = "AddressCity";
    public static final String ShareICE_IP = "ICE_IP";

    public static final String ShareICE_Username = "ICE_Username";
    public static final String ShareICE_Password = "ICE_Password";

    public static final String ShareIsUpdate = "IsUpdate";
    public static final String ShareAccessToken = "AccessToken";
    public static final String Share_AppVersion = "AppVersion";
    public static final String Share_IsAcceptedCall = "IsAcceptedCall";
    public static final String Share_IsAppRunning = "IsAppRunning";
    public static final String ShareLoginResult = "LoginResult";
    public static final String ShareStateResult = "StateResult";
    public static final String ShareHolidayList = "HolidayList";
    public static final String Share_LastRoom = "LastRoom";
    public static final String Share_HistoryAppointment = "HistoryAppointmentResult";
    public static final String Share_LastRoomPending = "LastRoomPending";

    public static final String ShareBanner = "Banner";
    public static final String ShareFees = "Fees";
    public static final String ShareDiseaseType = "DiseaseType";
    public static final String ShareCourierCharge = "CourierCharge";

    public static final String ShareMyLanguages = "MyLanguages";

    /**
     * Both are reassigned on every call, so they only ever hold whatever the last call used.
     */
    public static SharedPreferences sharedpreferences_Session;
    public static Context mContext;



    /**
     * The caller's key is appended to a fixed prefix, so key "42" is stored as
     * "HistoryAppointmentResult42", giving one entry per key.
     */
    public static void setHistoryAppointment(Context context, String key, String Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(Share_HistoryAppointment+key, Value);
        editor.apply();
    }

    /**
     * Returns "" when no entry exists for that key.
     */
    public static String getHistoryAppointment(Context context,String Key) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(Share_HistoryAppointment+Key)) {
            Value = sharedpreferences_Session.getString(Share_HistoryAppointment+Key, "");
        }
        return Value;
    }




    public static void setVersion(Context context, String Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(Share_AppVersion, Value);
        editor.apply();
    }

    /**
     * The version is stored as a string and parsed here. A missing key leaves Value as "", and
     * parseInt("") throws NumberFormatException, which is caught so the result is 0. Any
     * non-numeric text also gives 0, while "12" gives 12.
     */
    public static int getVersion(Context context) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(Share_AppVersion)) {
            Value = sharedpreferences_Session.getString(Share_AppVersion, "0");
        }
        int d = 0;
        try {
            d = Integer.parseInt(Value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return d;
    }





    public static void setIsAppRunning(Context context, boolean Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putBoolean(Share_IsAppRunning, Value);
        editor.apply();
    }

    /**
     * Logs the value at error level on every call and returns false when the flag was never set.
     */
    public static boolean getIsAppRunning(Context context) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        boolean Value = false;
        if (sharedpreferences_Session.contains(Share_IsAppRunning)) {
            Value = sharedpreferences_Session.getBoolean(Share_IsAppRunning, false);
        }
        if (Value){
            Log.e("IsAppRun","True");
        }else{
            Log.e("IsAppRun","false");
        }
        return Value;
    }







    public static void setIsAcceptedCall(Context context, boolean Value) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putBoolean(Share_IsAcceptedCall, Value);
        editor.apply();
    }
    /**
     * Returns false when the flag was never set.
     */
    public static boolean getIsAcceptedCall(Context context) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        boolean Value = false;
        if (sharedpreferences_Session.contains(Share_IsAcceptedCall)) {
            Value = sharedpreferences_Session.getBoolean(Share_IsAcceptedCall, false);
        }

        return Value;
    }






    public static void setAccessToken(Context context, String Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(ShareAccessToken, Value);
        editor.apply();
    }

    /**
     * Stored as text, and getIsUpdate treats only the exact string "1" as true.
     */
    public static void setIsUpdate(Context context, String Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(ShareIsUpdate, Value);
        editor.apply();
    }


    public static String getAccessToken(Context context) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(ShareAccessToken)) {
            Value = sharedpreferences_Session.getString(ShareAccessToken, "");
        }
        return Value;
    }


    /**
     * Any value other than "1", such as "true" or an absent key, yields false.
     */
    public static boolean getIsUpdate(Context context) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(ShareIsUpdate)) {
            Value = sharedpreferences_Session.getString(ShareIsUpdate, "");
        }
        if (Value.equals("1")) {
            return true;
        } else {
            return false;
        }
    }




    public static void setLoginResult(Context context, String Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(ShareLoginResult, Value);
        editor.apply();
    }

    public static String getLoginResult(Context context) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(ShareLoginResult)) {
            Value = sharedpreferences_Session.getString(ShareLoginResult, "");
        }
        return Value;
    }
    /**
     * Returns field key from the first object of the "Table" array in the stored login JSON. The
     * raw-text contains check skips parsing when key appears nowhere in the text. If key appears
     * only elsewhere, getString throws JSONException, which is caught, so "" is returned. For
     * example {"Table":[{"Name":"A"}]} with key "Name" gives "A". Empty Table or no Table gives
     * "".
     */
    public static String getLogin(Context context,String key) {
        mContext = context;
        String Result = "",data;

        try {
            data=MySession.getLoginResult(mContext);
            if(data.contains(key)) {
                try {

                    JSONObject jsonObject=new JSONObject(data);
                    if(jsonObject.has("Table"))
                    {
                        JSONArray jsonArray=jsonObject.getJSONArray("Table");
                        if(jsonArray.length()>0){
                            Result = jsonArray.getJSONObject(0).getString(key);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return Result;
    }



    /**
     * Same lookup as getLogin but on the AllData entry and without the text pre-check. When
     * nothing is stored, data is "", new JSONObject("") throws JSONException, and the result is
     * "".
     */
    public static String getDetails(Context context,String key) {
        mContext = context;
            String Result = "", data = MySession.get(mContext, ShareAllData);
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("Table")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("Table");
                    if (jsonArray.length() > 0) {
                        Result = jsonArray.getJSONObject(0).getString(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Result;
    }




    /**
     * Parameter order is value before key, the reverse of get(context, key).
     */
    public static void set(Context context, String Value, String key) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(key, Value);
        editor.apply();
    }
    public static void setLanguage(Context context, String Value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(ShareMyLanguages, Value);
        editor.apply();
    }


    /**
     * Generic string read for any key, returning "" when absent.
     */
    public static String get(Context context, String key) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(key)) {
            Value = sharedpreferences_Session.getString(key, "");
        }
        return Value;
    }
    public static String getLanguage(Context context) {
        mContext = context;

        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session,mContext.MODE_PRIVATE);
        String Value = "";
        if (sharedpreferences_Session.contains(ShareMyLanguages)) {
            Value = sharedpreferences_Session.getString(ShareMyLanguages, "");
        }
        return Value;
    }



    /**
     * Serialises a list of string maps to a JSON array text, one object per map, so [{a=1}]
     * becomes [{"a":"1"}]. Key order inside each object follows the HashMap iteration order. A
     * pair that makes put throw JSONException is printed and left out, and the rest of the map is
     * still written.
     */
    public static String array2String(ArrayList<HashMap<String, String>> arrayList) {
        JSONArray jArray = new JSONArray();

        for (HashMap<String, String> map : arrayList) {
            JSONObject jObj = new JSONObject();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
                String key = pair.getKey();
                String value = pair.getValue();
                try {
                    jObj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jArray.put(jObj);
        }
        return jArray.toString();
    }



}
