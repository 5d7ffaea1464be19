package com.pelmenix.shopsheets;

import android.content.Context;

/**
 * The mechanic's name, remembered across sheets in prefs of its own, so that clearing the sheet's
 * prefs on Exit keeps it.
 */
public final class MechanicProfile {

    private static final String PREFS = "cci_mechanic_profile";
    private static final String KEY_NAME = "name";

    private MechanicProfile() {}

    public static String getName(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, "");
    }

    public static void setName(Context context, String name) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_NAME, name == null ? "" : name.trim())
                .apply();
    }
}
