package jp.velretra.sd_navi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host: runs MainActivity under Robolectric as a phone would, freshly installed, with the
 * accelerometer, the magnetic sensor and GPS present, and records the toasts that MyToast shows.
 */
final class AppHost {
    static final List<String> toasts = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh install on a phone with its sensors; both runtime permissions granted or not. */
    static void prepare(boolean bGrant) {
        Application app = app();
        toasts.clear();
        G.bInPM = false;   // static: a new process starts with it cleared
        G.myToast = new MyToast() {
            @Override
            public void makeText(Context context, String message, int durationMs) {
                toasts.add(message);
                super.makeText(context, message, durationMs);
            }
        };
        // Robolectric reports firstInstallTime 0; a phone reports the install, here the start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        if (bGrant) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        if (intent == null) intent = new Intent(app(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the app and runs it until the core's init toast has shown. */
    static MainActivity start(Intent intent) {
        prepare(true);
        return run(intent);
    }

    /** Runs the prepared app until the core's init toast has shown. */
    static MainActivity run(Intent intent) {
        MainActivity act = launch(intent).get();
        runUntil(() -> toasts.stream().anyMatch(t -> t != null && t.contains("初期化完了")), 30000);
        return act;
    }

    /** Runs the main looper (and the app's worker threads) until done or the timeout. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        return true;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean lastToastHas(String text) {
        return !toasts.isEmpty() && toasts.get(toasts.size() - 1) != null
                && toasts.get(toasts.size() - 1).contains(text);
    }

    /** Presses button_Draw and waits until the image is drawn. */
    static void draw(MainActivity act) {
        act.findViewById(R.id.button_Draw).performClick();
        runUntil(() -> G.gData.isImageValid() && !G.gSdCoreIf.isBusy(), 10000);
        idle(300);
    }

    static void click(View v) {
        v.performClick();
        idle(100);
    }

    /** A touch on a view: down, held for holdMs, up. */
    static void touch(View v, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    static void doubleTap(View v, float x, float y) {
        touch(v, x, y, 30);
        idle(60);
        touch(v, x, y, 30);
    }

    static File sdsetDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "山座同定ナビ");
    }

    static void tap(View v, float x, float y) {
        touch(v, x, y, 50);
        idle(500);
    }

    /** Picks item n of the menu or list dialog on top. */
    static void pick(int n) {
        shadowOf(latestDialog()).clickOnItem(n);
        idle(100);
    }

    static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static boolean dialogShown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (title(d).equals(title)) return true;
        }
        return false;
    }

    static String title(Dialog d) {
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "";
    }

    static String message(Dialog d) {
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }
}
