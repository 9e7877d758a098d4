// Stand-in for the JPush SDK's entry point: no push service runs here, so the device stays
// unregistered (empty registration id); the lifecycle calls and the push switch have nothing to tell.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    /**
     * Empty body: no push service starts, where the SDK's init starts it.
     */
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
    }

    public static void resumePush(Context context) {
    }
}
