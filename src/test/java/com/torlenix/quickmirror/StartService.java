/*
 * Helpers that act as the user and as Android toward QuickMirrorService, plus a test entry point
 * that sends one intent named by system properties. Each send builds a new service instance, while
 * scripts live on in the ScriptRuntime singleton, so callers wait for them through awaitScripts or
 * the polling loop in start.
 */
package com.torlenix.quickmirror;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import core.ScriptRuntime;

/**
 * The README's start command: mvn test -Dtest=StartService -Daction=ACTION -Ddata=DATA.
 * Plays the user's part of the device, sends that one intent to QuickMirrorService as Android
 * does, prints the service's log and its last toast, and waits for the scripts that it started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {
    // Grants all-files access and switches the app's accessibility service on in settings.
    static void playUser() {
        Application app = RuntimeEnvironment.getApplication();
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // An entry of this package followed by a slash is what AccessibilityHelper counts as
        // enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/.AutomationService");
    }

    static void setAllFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid; the tests grant with
        // MODE_ALLOWED and take the grant away with MODE_DEFAULT.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Each call creates a fresh service and calls onStartCommand directly with the intent; a null
     * action or data leaves that extra null, and the start mode is returned.
     */
    static int send(String action, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickMirrorService.class)
                .putExtra("action", action)
                .putExtra("data", data);
        return Robolectric.buildService(QuickMirrorService.class, intent).create().get()
                .onStartCommand(intent, 0, 1);
    }

    static void awaitScripts(int running) throws InterruptedException {
        // Polls every 50 ms for up to 200 tries, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            if (ScriptRuntime.getInstance().getScriptEngineService().getScriptExecutions().size() == running) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("scripts running: not " + running);
    }

    @Test
    public void start() throws InterruptedException {
        // Sends Robolectric's log to standard output, so the service's log is printed.
        ShadowLog.stream = System.out;
        playUser();
        send(System.getProperty("action"), System.getProperty("data"));
        // Unlike awaitScripts this has no limit, so a script that never ends keeps the run going
        // until it is stopped by hand.
        while (!ScriptRuntime.getInstance().getScriptEngineService().getScriptExecutions().isEmpty()) {
            Thread.sleep(100);
        }
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
