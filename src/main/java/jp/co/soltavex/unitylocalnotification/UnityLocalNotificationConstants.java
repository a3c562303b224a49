/*
 * Shared constants: a log tag, keys for the intent extras the receiver reads, and the notification
 * channel's display name.
 */
package jp.co.soltavex.unitylocalnotification;

public class UnityLocalNotificationConstants {
    public static final String DEBUG_TAG = "UnityLocalNotification";
    public static final String PACKAGE_NAME_KEY = "PNK";
    public static final String REQUEST_CODE_KEY = "RCK";
    public static final String TITLE_KEY = "TK";
    public static final String BODY_KEY = "BK";
    public static final String CHANNEL_NAME = "notification";
}
