/*
 * Reads and writes boolean flags in the one private preferences file that both methods open by the
 * same name.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String spFileName = "welcomePage";
    public static final String FIRST_OPEN = "first_open";

    /**
     * A null defaultValue throws NullPointerException when it is unboxed.
     */
    public static Boolean getBoolean(Context context, String strKey, Boolean defaultValue) {
        SharedPreferences setPreferences = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return setPreferences.getBoolean(strKey, defaultValue);
    }

    public static void putBoolean(Context context, String strKey, Boolean value) {
        SharedPreferences activityPreferences = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activityPreferences.edit();
        editor.putBoolean(strKey, value);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

}
