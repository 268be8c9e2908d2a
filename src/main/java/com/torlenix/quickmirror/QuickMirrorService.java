/*
 * Bound and started Android service that acts on an "action" string carried by start intents: it
 * draws text as the lock-screen wallpaper, launches or force-stops JavaScript files through the
 * ScriptRuntime engine service, or stops every script. Bound clients receive the instance through
 * LocalBinder and switch foreground mode, which DeviceUtils performs and foregroundActive mirrors.
 * Starting a script needs the file-management permission, an existing file and an enabled
 * accessibility service, checked in that order. onDestroy always leaves foreground mode.
 */
package com.torlenix.quickmirror;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.stardust.autojs.engine.ScriptEngine;
import com.stardust.autojs.execution.ExecutionConfig;
import com.stardust.autojs.execution.ScriptExecution;
import com.stardust.autojs.script.JavaScriptFileSource;
import com.stardust.autojs.script.ScriptSource;

import core.ScriptRuntime;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class QuickMirrorService extends Service {
    private static final String TAG = "QuickMirrorService";

    /**
     * Returns the outer service object directly, so it can be used only by clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public QuickMirrorService getService() {
            // Return this instance of QuickMirrorService so clients can call public methods
            return QuickMirrorService.this;
        }
    }

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    // Flag that indicates whether this service is running in the foreground.
    private boolean foregroundActive = false;

    /**
     * Reflects only calls made through startForegroundMode and stopForegroundMode, not whether the
     * system still treats the service as foreground.
     */
    public boolean isRunning() {
        return foregroundActive;
    }

    public void startForegroundMode() {
        // Display a notification about us starting.
        DeviceUtils.startForegroundNotification(
                this,
                getString(R.string.app_name),
                getString(R.string.notify_show_notify_long_run));

        foregroundActive = true;
    }

    public void stopAllScripts(){
        Toast.makeText(this, R.string.toast_stop_all_task, Toast.LENGTH_SHORT).show();
        ScriptRuntime.getInstance().getScriptEngineService().stopAll();
    }

    public void stopForegroundMode() {
        DeviceUtils.stopForegroundNotification(this);
        foregroundActive = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForegroundMode();
    }

    /**
     * Draws the text in white, centered on a black bitmap the size of the display, and sets the
     * bitmap as wallpaper; null text or a missing window manager returns without changing
     * anything.
     */
    private void setWallpaperText(String text) {
        if (text == null) {
            Log.w(TAG, "Wallpaper value was null, no data to retrieve.");
            return;
        }

        Log.i(TAG, "Setting wallpaper to: " + text);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (wm == null) {
            Log.e(TAG, "Error getting window manager.");
            return;
        }

        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Integer division gives the starting size, for example width 1080 gives 270.
        float textSize = screenWidth / 4;
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Paint the background black.
        Paint bgrPaint = new Paint();
        bgrPaint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, screenWidth, screenHeight, bgrPaint);

        // Paint the text to be drawn.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setTextSize(textSize);

        // Scale down the text if it is too large.
        if (paint.measureText(text) > screenWidth / 3) {
            while (paint.measureText(text) > screenWidth / 3) {
                textSize--;
                paint.setTextSize(textSize);
            }
        }

        // With CENTER alignment x is the text's midpoint, while y is the baseline, so the glyphs
        // sit just above the vertical middle.
        canvas.drawText(text, screenWidth / 2, screenHeight / 2, paint);

        WallpaperManager manager = WallpaperManager.getInstance(this);

        try {
            // Use the API level 24 overload where available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
            } else {
                manager.setBitmap(bitmap);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error setting wallpaper: " + e.getMessage());
        }
    }

    private void startScript(String scriptPath) {
        if (scriptPath == null) {
            Log.w(TAG, "Script path was null, no data to retrieve.");
            return;
        }

        if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            Toast.makeText(
                    this,
                    R.string.toast_no_access_file_permission,
                    Toast.LENGTH_SHORT ).show();
            return;
        }

        File scriptFile = new File(scriptPath);

        if ( ! scriptFile.exists()) {
            Toast.makeText(
                    this,
                    R.string.toast_script_file_not_found,
                    Toast.LENGTH_SHORT ).show();
            return;
        }

        boolean accessibilityEnabled = DeviceUtils.isAccessibilityServiceEnabled(this);

        if (!accessibilityEnabled) {
            Toast.makeText(
                    this,
                    R.string.toast_no_accessibility_permission,
                    Toast.LENGTH_SHORT ).show();
            return;
        }

        // No delay, one loop and zero interval make the script run once, right away.
        ExecutionConfig runConfig = new ExecutionConfig();
        runConfig.setDelay(0);
        runConfig.setLoopTimes(1);
        runConfig.setInterval(0);

        ScriptSource scriptSource = new JavaScriptFileSource(scriptPath);

        ScriptRuntime.getInstance()
                .getScriptEngineService()
                .execute(scriptSource, runConfig);
    }

    /**
     * Matches by exact string equality against each execution's file path, so a path written
     * differently for the same file is not found. Only the first matching execution is stopped
     * because of the break.
     */
    private void stopScript(String scriptPath) {
        Log.i(TAG, "stop autox script: "+scriptPath);

        if (scriptPath == null) {
            return;
        }

        Collection<ScriptExecution> scriptExecutions = ScriptRuntime.getInstance()
                .getScriptEngineService()
                .getScriptExecutions();

        for (ScriptExecution scriptExecution : scriptExecutions) {
            // Executions that do not come from a file cannot be compared by path, so they are
            // skipped.
            if (!(scriptExecution.getSource() instanceof JavaScriptFileSource)) {
                Log.w(TAG, "ScriptExecution source is not an instance of JavaScriptFileSource.");
                continue;
            }
            // scriptExecution.getSource() is instanceof JavaScriptFileSource
            JavaScriptFileSource source = (JavaScriptFileSource) scriptExecution.getSource();
            Log.i(TAG, "source file path: "+ source.getFile().getPath());
            if (scriptPath.equals(source.getFile().getPath())){
                // get the script engine
                Log.i(TAG, "stop autox script: "+scriptPath);
                ScriptEngine engine = scriptExecution.getEngine();
                engine.forceStop();
                break;
            }
        }
    }

    private void runTest() {
        Toast.makeText(this, "test service", Toast.LENGTH_SHORT).show();

        ExecutionConfig runConfig = new ExecutionConfig();
        runConfig.setDelay(0);
        runConfig.setLoopTimes(1);
        runConfig.setInterval(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service after killing it, and
        // such a restart returns without doing anything.
        if (intent == null) {
            Log.w(TAG, "Intent was null, no data to retrieve.");
            return Service.START_NOT_STICKY;
        }

        String action = intent.getStringExtra("action");

        if (action == null) {
            Log.w(TAG, "Action was null, no data to retrieve.");
            return Service.START_NOT_STICKY;
        }

        if (action.equals("test")) {
            runTest();
        } else if (action.equals("set_wallpaper")) {
            setWallpaperText(intent.getStringExtra("data"));
        } else if (action.equals("start_script")) {
            startScript(intent.getStringExtra("data"));
        } else if (action.equals("stop_script")) {
            stopScript(intent.getStringExtra("data"));
        } else if (action.equals("stop_all_script")) {
            stopAllScripts();
        } else {
            Log.w(TAG, "Unknown action: " + action);
        }

        // Every intent that carries an action, known or not, makes the service sticky, so the
        // system may recreate it after killing it.
        return Service.START_STICKY;
    }
}
