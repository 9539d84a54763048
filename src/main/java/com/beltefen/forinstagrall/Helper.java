/*
 * Provides static wrappers used across screens. All string preferences live in one private
 * SharedPreferences file, so keys such as "cooki", "csrf", "userid" and "sessionid" are shared
 * between the login and start-up code.
 */
package com.beltefen.forinstagrall;

import android.content.Context;
import android.widget.Toast;

import com.beltefen.forinstagrall.Utils.Constants;

/**
 * Small shared helpers: the app's string preferences (file Constants.MyPREFERENCES), toasts and
 * the network check.
 */
public class Helper {

    /**
     * Returns "" when the key was never set.
     */
    public static String getStringPreference(Context context, String key) {
        return context.getSharedPreferences(Constants.MyPREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Value first, key second.
     */
    public static void setStringPreference(Context context, String value, String key) {
        // apply() writes to disk in the background, but the new value is visible at once to the
        // next getStringPreference call.
        context.getSharedPreferences(Constants.MyPREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static boolean isNetwork(Context context) {
        return InstaDp.isConnectingToInternet(context);
    }
}
