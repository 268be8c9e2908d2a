// Stand-in for the automation engine's GlobalAppContext (served by no registry): holds the app's context.
package com.stardust.app;

import android.content.Context;

public class GlobalAppContext {
    private static Context context;

    public static void set(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
