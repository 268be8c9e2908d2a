/*
 * Hands the application object to GlobalAppContext as soon as the app process starts.
 */
package com.torlenix.quickmirror;

import android.app.Application;

import com.stardust.app.GlobalAppContext;

public class QuickMirrorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalAppContext.set(this);
    }
}
