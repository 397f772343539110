package com.elsavia.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *  本库的本地存储.
 */
public final class PrefsHelper {

    public static SharedPreferences getPrefs(Context context) {
        if (context == null)
            return null;
        return context.getApplicationContext().getSharedPreferences("elsavia_prefs", Context.MODE_PRIVATE);
    }
}
