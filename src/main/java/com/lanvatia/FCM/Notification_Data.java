package com.lanvatia.FCM;

import android.content.Context;

import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MySession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stored list of received notifications, kept in MySession as {"Table":[...]}, newest first.
 */
public class Notification_Data {

    public static final String ShareNotification = "NotificationList";

    public static ArrayList<HashMap<String, String>> getNotiArray(Context context) {
        return GetJsonData.getData(MySession.get(context, ShareNotification), "Table");
    }

    /**
     * New entries go before the stored ones.
     */
    public static void addNotiArray(Context context, ArrayList<HashMap<String, String>> list) {
        ArrayList<HashMap<String, String>> allArray = new ArrayList<>(list);
        allArray.addAll(getNotiArray(context));
        MySession.set(context, "{\"Table\":" + MySession.array2String(allArray) + "}", ShareNotification);
    }
}
