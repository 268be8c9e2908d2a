/*
 * Robolectric tests that drive QuickMirrorService through the intents StartService builds, then
 * check its toasts, log, foreground notification, lock-screen wallpaper and the scripts run by the
 * shared ScriptRuntime. Scripts run on their own threads, so tests wait through awaitScripts
 * rather than assume a count at once. The @After method stops every script and waits until none
 * remain, because the ScriptRuntime singleton lives for the whole JVM and would carry running
 * scripts into the next test. Script files go into a TemporaryFolder that JUnit deletes after each
 * test.
 */
package com.torlenix.quickmirror;

import static com.torlenix.quickmirror.StartService.awaitScripts;
import static com.torlenix.quickmirror.StartService.playUser;
import static com.torlenix.quickmirror.StartService.send;
import static com.torlenix.quickmirror.StartService.setAllFilesAccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.stardust.autojs.execution.ScriptExecution;
import com.stardust.autojs.script.JavaScriptFileSource;

import core.ScriptRuntime;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QuickMirrorServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopScripts() throws InterruptedException {
        ScriptRuntime.getInstance().getScriptEngineService().stopAll();
        awaitScripts(0);
    }

    /**
     * Writes the code to a new file in the temporary folder and returns its path; newFile throws
     * if that name was already used in the same test.
     */
    private String script(String name, String code) throws Exception {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), code);
        return file.getPath();
    }

    @Test
    public void setWallpaperPutsAScreenSizedBitmapOnTheLockScreenOnly() {
        WallpaperManager manager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        // Null data must set nothing: no lock-screen bitmap may appear.
        send("set_wallpaper", null);
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));

        // Any text yields a bitmap exactly the size of the screen on the lock screen, while the
        // home-screen (FLAG_SYSTEM) wallpaper stays unset.
        send("set_wallpaper", "Hello");
        Bitmap bitmap = shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK);
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, bitmap.getWidth());
        assertEquals(screen.heightPixels, bitmap.getHeight());
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void actionsAreDispatchedAndBadIntentsRefused() {
        assertEquals(Service.START_STICKY, send("test", null));
        assertEquals("test service", ShadowToast.getTextOfLatestToast());

        // An unknown action is only logged under the QuickMirrorService tag and still returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, send("no_such_action", null));
        assertTrue(ShadowLog.getLogsForTag("QuickMirrorService").stream()
                .anyMatch(log -> log.msg.equals("Unknown action: no_such_action")));

        // A missing action, or a null intent as Android passes when it restarts a sticky service,
        // returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, send(null, "data"));
        QuickMirrorService service = Robolectric.buildService(QuickMirrorService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void boundClientSwitchesTheForegroundNotification() {
        ServiceController<QuickMirrorService> controller = Robolectric.buildService(QuickMirrorService.class).create();
        // The LocalBinder from onBind must hand back the very instance that was bound.
        QuickMirrorService service = ((QuickMirrorService.LocalBinder) controller.get().onBind(new Intent())).getService();
        assertEquals(controller.get(), service);

        // Foreground mode must post an ongoing notification on QuickMirrorServiceChannel with the
        // app title and the long-run text resource.
        service.startForegroundMode();
        assertTrue(service.isRunning());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("QuickMirror", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.notify_show_notify_long_run), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("QuickMirrorServiceChannel", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        service.stopForegroundMode();
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.startForegroundMode();
        // Destroying the service while in the foreground must also clear isRunning.
        controller.destroy();
        assertFalse(service.isRunning());
    }

    @Test
    public void startScriptRunsTheFileOnce() throws Exception {
        File out = new File(folder.getRoot(), "out.txt");
        // Without playUser, start_script refuses, as the last test shows.
        playUser();
        // The doubled backslash gives JavaScript the \n escape; the file is opened for appending,
        // so a second run would leave "ran" twice and fail the check.
        send("start_script", script("append.js",
                "var w = new java.io.FileWriter('" + out + "', true); w.write('ran\\n'); w.close();"));
        // Zero executions means the script's thread has finished and closed the file.
        awaitScripts(0);
        assertEquals("ran\n", Files.readString(out.toPath()));
    }

    @Test
    public void stopScriptEndsThatScriptAlone() throws Exception {
        playUser();
        // busy.js never yields, so it ends only if the engine breaks into a running loop;
        // asleep.js blocks in Thread.sleep and ends only when its thread is interrupted.
        String busy = script("busy.js", "while (true) {}");
        String asleep = script("asleep.js", "java.lang.Thread.sleep(600000);");
        send("start_script", busy);
        send("start_script", asleep);
        // Both must be running before the stop, or a count of one afterwards would prove nothing.
        awaitScripts(2);

        send("stop_script", busy);
        awaitScripts(1);
        // The one execution left must be the sleeping script, identified by its source's file
        // path.
        ScriptExecution left = ScriptRuntime.getInstance().getScriptEngineService().getScriptExecutions().iterator().next();
        assertEquals(asleep, ((JavaScriptFileSource) left.getSource()).getFile().getPath());
    }

    @Test
    public void stopAllScriptEndsEveryScript() throws Exception {
        playUser();
        send("start_script", script("busy.js", "while (true) {}"));
        send("start_script", script("asleep.js", "java.lang.Thread.sleep(600000);"));
        awaitScripts(2);

        send("stop_all_script", null);
        // The toast comes at once, before the scripts have stopped, so the count is awaited
        // afterwards.
        assertEquals("Stopping all scripts", ShadowToast.getTextOfLatestToast());
        awaitScripts(0);
    }

    @Test
    public void startScriptRefusesWithoutAccessOrFile() throws Exception {
        String path = script("busy.js", "while (true) {}");
        // Neither access nor the accessibility service is set here, so this toast shows that
        // access is checked before accessibility.
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        send("start_script", path);
        assertEquals("All-files access is not granted", ShadowToast.getTextOfLatestToast());

        playUser();
        // With access granted, a path that names no file is refused next.
        send("start_script", path + ".missing");
        assertEquals("Script file not found", ShadowToast.getTextOfLatestToast());

        // Only another app's service is enabled, so the accessibility check fails even with access
        // and an existing file.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other.app/.AutomationService");
        send("start_script", path);
        assertEquals("The accessibility service is not enabled", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may leave a script running.
        assertTrue(ScriptRuntime.getInstance().getScriptEngineService().getScriptExecutions().isEmpty());
    }
}
