/*
 * Keeps one-shot boolean flags in the private preferences file DISPOSABLE_BOOLEAN, opened through
 * GlobalAppContext when the class loads.
 */
package com.torlenix.quickmirror;

import android.content.Context;
import android.content.SharedPreferences;

import com.stardust.app.GlobalAppContext;

public class FirstRunPrefs {
    private static final SharedPreferences prefs = GlobalAppContext.get().getSharedPreferences("DISPOSABLE_BOOLEAN",
            Context.MODE_PRIVATE);

    /**
     * Returns the stored value and writes its opposite once, so with default true the first call
     * gives true and stores false, and later calls give false.
     */
    private static boolean readAndFlip(String key, boolean defValue) {
        boolean flag = prefs.getBoolean(key, defValue);
        if (flag == defValue) {
            prefs.edit()
                    .putBoolean(key, ! defValue)
                    .apply();
        }
        return flag;
    }

    public static boolean isFirstAccessibilityVisit() {
        return readAndFlip("isFirstGoToAccessibilitySetting", true);
    }
}
