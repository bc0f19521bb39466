/*
 * Holds the action strings that tell the call notification's tap targets apart, plus a
 * notification id constant.
 */
package com.lanvatia.FCM;

public class Constants {
    public interface ACTION {
        public static String MAIN_ACTION = "com.action.main";
        public static String REJECT_ACTION = "com.action.reject";
        public static String ACCEPT_ACTION = "com.action.accept";
    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }
}
