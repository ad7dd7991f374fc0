/*
 * Drives the app's startup under Robolectric with the AppHost helpers: built-in terrain data, the
 * runtime permission flow, restarts through RestartActivity, the screen-on timeout and hidden
 * bars, the log folder, and a documents folder that cannot be used. Permission answers are
 * delivered by calling onRequestPermissionsResult directly. Started activities are read in order
 * from the shadow application's queue, and each getNextStartedActivity call consumes one entry.
 * Tests that use prepare(false) begin without permissions, as the request dialog that follows
 * shows.
 */
package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

/** Start, runtime permissions, restart, screen and bars, and the log files. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The order matters: the result arrays below are matched by position, so the first entry
     * answers fine location. The request is also compared with this list as an ordered list.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Short aliases that keep the grant-result arrays readable.
     */
    private static final int G_ = PackageManager.PERMISSION_GRANTED, D_ = PackageManager.PERMISSION_DENIED;

    @Test
    public void startReachesInitCompleteWithTheBuiltInData() {
        MainActivity act = start(null);
        assertTrue(lastToastHas("テスト用内蔵地形データ\n初期化完了"));
        assertTrue(act.findViewById(R.id.button_Draw).isEnabled());
        assertEquals("地形データがありません", title(latestDialog()));
    }

    @Test
    public void closingWhileTheTerrainDataLoadsEndsAtOnce() {
        prepare(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        // While this lock is held the loader is stuck, so the window becomes visible before any
        // terrain data is loaded.
        synchronized (G.gMyLog) {   // the loader thread waits at its first log line while the window shows
            c.visible();
        }
        // After the lock is released the loader has logged its package line, so loading is under
        // way when the activity is torn down.
        assertTrue(ShadowLog.getLogsForTag("@SdCoreIf").stream().anyMatch(l -> l.msg.startsWith("package_id")));
        long t = System.currentTimeMillis();
        c.pause().stop().destroy();
        // The teardown must return within 5000 ms instead of waiting for the load to finish, and
        // no init-complete toast may appear afterwards. The null check skips empty toast entries.
        assertTrue(System.currentTimeMillis() - t < 5000);
        assertFalse(toasts.stream().anyMatch(s -> s != null && s.contains("初期化完了")));
    }

    @Test
    public void permissionsAskedAtFirstStartAndAllGrantedRestartsTheApp() {
        prepare(false);
        MainActivity act = launch(null).get();
        idle(4000);
        AlertDialog dlg = latestDialog();
        assertEquals("アクセスの許可のお願い", title(dlg));
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Arrays.asList(PERMS), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));

        // A full grant leads to a restart through RestartActivity rather than to continuing in the
        // running instance.
        act.onRequestPermissionsResult(1, PERMS, new int[]{G_, G_});
        assertEquals(RestartActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionDenialsEndTheApp() {
        prepare(false);
        MainActivity act = launch(null).get();
        // A denial for fine location while the rationale flag is false shows a dialog that only
        // offers to end the app, and the activity keeps running.
        act.onRequestPermissionsResult(1, PERMS, new int[]{D_, G_});
        idle(200);
        AlertDialog dlg = latestDialog();
        assertEquals("アクセスが許可されていません", title(dlg));
        assertEquals(View.GONE, dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());   // no ヘルプ
        assertEquals("終了", dlg.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(act.isFinishing());

        // With the rationale flag true, the same denial ends the app at once with a toast instead
        // of the dialog.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        act.onRequestPermissionsResult(1, PERMS, new int[]{D_, G_});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("終了します"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void newMagnificationIsStoredAndTheAppRestarts() {
        MainActivity act = start(null);
        click(act.findViewById(R.id.button_OtherSetting));
        pick(1);   // 表示倍率
        pick(1);   // 2倍
        // The value is read from the preferences named after SdCoreIf. The zero default and the
        // zero delta mean the assertion passes only if exactly 2 was stored.
        assertEquals(2f, app().getSharedPreferences(SdCoreIf.class.getName(), Context.MODE_PRIVATE)
                .getFloat("mag_ratio", 0), 0);
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // Creating RestartActivity from the recorded intent must in turn start MainActivity again,
        // which completes the restart.
        Robolectric.buildActivity(RestartActivity.class, restart).create();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenStaysOnFiveMinutesAfterTheLastOperationAndBarsAreHidden() {
        MainActivity act = start(null);
        int flags = act.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, act.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // 300 × 1000 ms is five minutes; the extra 100 ms runs past the timeout so the
        // keep-screen-on flag has been cleared.
        idle(300 * 1000 + 100);
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void deviceInfoIsWrittenAndOldLogsAreTrimmedToTheFiveNewest() throws Exception {
        File dir = sdsetDir();
        assertTrue(dir.mkdirs());
        // Seven dated LOG_ and seven dated ERR_ files, each with a name that sorts by date.
        for (int i = 1; i <= 7; i++) {
            assertTrue(new File(dir, "LOG_2020-01-0" + i + "_00-00-00.txt").createNewFile());
            assertTrue(new File(dir, "ERR_2020-01-0" + i + "_00-00-00.txt").createNewFile());
        }
        // Logging is switched on before start so the app writes DeviceInfo.txt and trims the old
        // logs at startup.
        app().getSharedPreferences(G.class.getName(), Context.MODE_PRIVATE).edit().putBoolean("enable_log", true).commit();
        start(null);
        File info = new File(dir, "DeviceInfo.txt");
        // The info file is written after start returns, so the test waits up to 5000 ms for more
        // than 100 bytes. It is then decoded as MS932.
        runUntil(() -> info.length() > 100, 5000);
        assertTrue(new String(Files.readAllBytes(info.toPath()), Charset.forName("MS932")).contains("パッケージ名：jp.velretra.sd_navi"));
        String[] logs = dir.list((d, n) -> n.startsWith("LOG_"));
        Arrays.sort(logs);
        assertEquals(5, logs.length);
        // Seven old logs plus the new one make eight, and keeping five drops the three oldest
        // (days 01 to 03), so day 04 sorts first.
        assertEquals("LOG_2020-01-04_00-00-00.txt", logs[0]);
        // The newest file carries the current time, so it sorts last and does not carry the 2020
        // prefix.
        assertFalse(logs[4].startsWith("LOG_2020"));
        assertEquals(5, dir.list((d, n) -> n.startsWith("ERR_")).length);
    }

    @Test
    public void noDocumentsFolderShowsFilesUnavailable() throws Exception {
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // The parent folder is created so that a plain file can take the place of the documents
        // folder.
        docs.getParentFile().mkdirs();
        docs.delete();
        assertTrue(docs.createNewFile());
        start(null);
        // When the folder cannot be used, dirSdSet stays null and the app reports it in a dialog
        // instead of failing.
        assertNull(G.dirSdSet);
        assertTrue(dialogShown("保存用フォルダが使えません"));
    }
}
