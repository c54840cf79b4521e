package com.selvotro.sms.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one preferences file; keys are named where they are used. */
public class SharedPreferenceHelper {
    private static final String PREFERENCES_NAME = "SMS_GATEWAY_PREFERENCES";

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
