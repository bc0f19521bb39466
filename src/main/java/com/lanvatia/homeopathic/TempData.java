/*
 * Holds a static string map and an activity list shared by the whole app process.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class TempData {

    public static HashMap<String, String> map = new HashMap<>();
    public static ArrayList<Activity> Activity_Array = new ArrayList<>();
}
