// Stand-in for the JPush SDK's entry point: no push service runs here, so the device stays
// unregistered (empty registration id); the lifecycle calls have nothing to tell, and the push switch
// (stopPush/resumePush) is remembered for isPushStopped.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static boolean stopped;

    public static void init(Context context) {
    }

    // A device that never registered with the push service has an empty registration id.
    public static String getRegistrationID(Context context) {
        return "";
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }
}
