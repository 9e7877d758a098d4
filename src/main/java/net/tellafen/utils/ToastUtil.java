/*
 * Shows a short toast from either a literal string or a string resource id; the int overload looks
 * the text up as a resource and does not print the number.
 */
package net.tellafen.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }
}
