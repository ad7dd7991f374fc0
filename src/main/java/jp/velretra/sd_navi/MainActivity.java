/*
 * Hosts the app's full-screen main screen and forwards each lifecycle callback to the G instance
 * held in globals. onCreate checks runtime permissions, loads the layout and passes the launch
 * Intent to onNewIntent. onNewIntent imports a .sdset file, a geo position, a bundle or a
 * parameter query, but not while a permission request is pending. While the activity is resumed, a
 * 200 ms polling Runnable keeps the system bars hidden. Once the layout reaches the real display
 * size, that Runnable starts the core with the image view's size. A second timer drops the
 * keep-screen-on flag five minutes after the last anyOperation call, and two debug switches are
 * cached from the "SD_NaviDebug" preferences and toggled by onSecretCmd.
 */
package jp.velretra.sd_navi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class MainActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private final String TAG = "@" + this.getClass().getSimpleName();
    private final G globals = new G();

    private boolean bByIntent = false; // Activity生成時にIntent指定がある場合true
    /**
     * Receives number keys from onKeyUp once set through SetOnFkeyUpListener; while it is null,
     * every key goes to the default handler.
     */
    private OnFkeyUp onFkeyListener = null;
	
	//Android6用パーミッション要求関係
    private String strRequests = "";

    private ImageView sanzaView = null;
	private RelativeLayout baseLayout;

    // ナビゲーションバーを定期的に非表示にする
    private final Handler hCheckNavBar = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 200 ms from onResume until onPause removes it. Its two fields
     * live as long as this Runnable, so the size check and core setup happen once per activity
     * instance, not once per resume.
     */
    @SuppressLint("ObsoleteSdkInt")
    private final Runnable navBarChecker = new Runnable() {
        private boolean bSanzaViewSizeFixed = false;
        private int nSizeCheckTryTime = 0;

        @Override
        public void run() {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // Masks out the six immersive flags and compares the result with all six, so
                // visibility is rewritten only when at least one has been cleared, for example
                // after the user swipes the bars back in.
                if ((decorView.getSystemUiVisibility() & (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE))
                        != (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE)) {
                    MyLog.d(TAG, "Hide Navigation Bar");
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
            // bSanzaViewSizeFixed が false の場合は一定間隔でDefaultDisplayのWidth/Heightと
            // RelativeLayout(R.id.base_layout)のWidth/Heightを取得し、一致しているかどうかを確認する
            // 一致が確認できたか、3(s)経過しても一致が確認できない場合は
            // ImageView(R.id.image_Sanza)のWidth/Heightを取得し、SdCoreIf.SetupSdCore() をコールする
            // 一致が確認できない間は nSizeCheckTryTime に200(ms)ずつ加算し、SetupSdCore()の
            // コール時に bSanzaViewSizeFixed を false -> true に変更する
            if (!bSanzaViewSizeFixed) {
                int iLytWidth = baseLayout.getWidth();
                int iLytHeight = baseLayout.getHeight();
                Display DefDisp = getWindowManager().getDefaultDisplay();
                Point dispSize = new Point(0, 0);
                DefDisp.getRealSize(dispSize);
                int iDispHeight = dispSize.y;
                int iDispWidth = dispSize.x;
                // nSizeCheckTryTime grows by 200 on each mismatching run, so after 15 mismatches
                // it reaches 3000 and the 16th run goes ahead with whatever sizes the views have
                // then.
                if ((nSizeCheckTryTime >= 3000) || ((iDispWidth == iLytWidth) && (iDispHeight == iLytHeight))) {
                    int iWidth = sanzaView.getWidth();
                    int iHeight = sanzaView.getHeight();
                    // Set before the branch so that neither SetupSdCore nor the dialog-and-sound
                    // path is repeated on later runs.
                    bSanzaViewSizeFixed = true;
                    MyLog.i(TAG, "D:%dx%d L:%dx%d V:%dx%d", iDispWidth, iDispHeight, iLytWidth, iLytHeight, iWidth, iHeight);
                    // G.bInPM is set by checkRuntimePermissions when a permission is missing; in
                    // that case the core is not set up, and a dialog and a sound are played
                    // instead.
                    if (!G.bInPM) {
                        G.gSdCoreIf.SetupSdCore(iWidth, iHeight);
                    } else {
                        G.showYNDialog(R.raw.dlg_req_parmission);
                        G.effectSound(R.raw.es_position_lost);
                    }
                } else {
                    nSizeCheckTryTime += 200;
                }
            }
            // Reposts unconditionally; only the removeCallbacks in onPause stops the loop.
            hCheckNavBar.postDelayed(navBarChecker, 200);
        }
    };

    private final Handler hScreenOff = new Handler(Looper.getMainLooper());
    /**
     * Fired by the delay that anyOperation schedules, letting the screen turn off again.
     */
    private final Runnable ScreenOff = new Runnable() {
        @Override
        public void run() {
            clearScreenOnFlag();
        }
    };

    private boolean bDevelopperMode;
    private boolean bDevModeValid = false;
    private boolean bCopyIntent;
    private boolean bCopyModeValid = false;

    /**
     * Static entry point, so code holding the activity can drop the keep-screen-on flag without
     * waiting for the timer.
     */
    public static void clearKeepScreenOn(MainActivity inst) {
        inst.clearScreenOnFlag();
    }

    /**
     * Runs in onCreate before onNewIntent, so a missing permission already blocks intent handling
     * on first launch. Each missing permission is appended with a trailing backquote; with both
     * missing, the result is
     * "android.permission.ACCESS_FINE_LOCATION`android.permission.WRITE_EXTERNAL_STORAGE`".
     */
    @SuppressLint("ObsoleteSdkInt")
    private void checkRuntimePermissions() {
        //Android6用パーミッションへの対応
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String perm : perms) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                strRequests = strRequests.concat(perm + "`");
                // Nothing in this class clears the flag once it is set.
                G.bInPM = true;
            }
        }
    }

    private void clearScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void SetOnFkeyUpListener(OnFkeyUp listener) {
        onFkeyListener = listener;
    }

    /**
     * Keeps the screen on and restarts the 300 000 ms countdown. Removing the pending ScreenOff
     * first means only the latest call's timer fires, so repeated calls extend the five minutes
     * instead of stacking.
     */
    public void anyOperation() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hScreenOff.removeCallbacks(ScreenOff);
        hScreenOff.postDelayed(ScreenOff, 300 * 1000);
    }

    /**
     * Hands strRequests and its backquote separator to G.divideByChar and requests the resulting
     * array with request code 1; the answer arrives in onRequestPermissionsResult.
     */
    public void askPermission() {
        String[] alPermission = G.divideByChar(strRequests, '`');
        ActivityCompat.requestPermissions(this, alPermission, 1);
    }

    /**
     * True once onNewIntent has accepted an Intent's content; onPause resets it, so it covers only
     * the current resume.
     */
    public boolean isByIntent() {
        return bByIntent;
    }

    /**
     * Reads the preference once and caches it. If the read throws, the cache stays invalid and
     * false is returned, so the next call reads the preference again.
     */
    public boolean isCopyIntentMode() {
        if (!bCopyModeValid) {
            SharedPreferences pref = getSharedPreferences("SD_NaviDebug", Context.MODE_PRIVATE);
            try {
                bCopyIntent = pref.getBoolean("copyintent_mode", false);
                bCopyModeValid = true;
            } catch (Exception ignored) {
                bCopyIntent = false;
            }
        }
        return bCopyIntent;
    }
    /**
     * Same lazy cache as isCopyIntentMode, on the "developper_mode" key.
     */
    public boolean isDevelopperMode() {
        if (!bDevModeValid) {
            SharedPreferences pref = getSharedPreferences("SD_NaviDebug", Context.MODE_PRIVATE);
            try {
                bDevelopperMode = pref.getBoolean("developper_mode", false);
                bDevModeValid = true;
            } catch (Exception ignored) {
                bDevelopperMode = false;
            }
        }
        return bDevelopperMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkRuntimePermissions();
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);
        //フルスクリーン表示
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Both views are found here, before onResume posts navBarChecker, which reads their sizes.
        baseLayout = findViewById(R.id.base_layout);
        sanzaView = findViewById(R.id.image_Sanza);
        globals.onCreate(this, savedInstanceState);
        // The launch Intent goes through the same routing as Intents delivered later.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        globals.onDestroy();
        super.onDestroy();
        MyLog.i(TAG, "正常終了");
        // After the GC hint and a 500 ms pause, the process is killed, so the next launch starts
        // with fresh static state.
        System.gc();
        try {
            Thread.sleep(500);
        } catch (Exception ignored) {
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // KEYCODE_0 to KEYCODE_9 map to positions 0 to 9 and KEYCODE_PERIOD maps to 10. With no
        // listener, iPos stays -1 and every key goes to the default handler.
        int iPos = -1;
        if (onFkeyListener != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0: iPos = 0; break;
                case KeyEvent.KEYCODE_1: iPos = 1; break;
                case KeyEvent.KEYCODE_2: iPos = 2; break;
                case KeyEvent.KEYCODE_3: iPos = 3; break;
                case KeyEvent.KEYCODE_4: iPos = 4; break;
                case KeyEvent.KEYCODE_5: iPos = 5; break;
                case KeyEvent.KEYCODE_6: iPos = 6; break;
                case KeyEvent.KEYCODE_7: iPos = 7; break;
                case KeyEvent.KEYCODE_8: iPos = 8; break;
                case KeyEvent.KEYCODE_9: iPos = 9; break;
                case KeyEvent.KEYCODE_PERIOD: iPos = 10; break;
            }
        }
        if (iPos < 0)
            return super.onKeyUp(keyCode, event);
        else {
            onFkeyListener.onFkeyUp(iPos);
            return true;
        }
    }

    /**
     * Acts on the first match, in this order: copy mode, pending permissions, data URI, "sdset"
     * bundle extra, then a "request" extra. Each accepted case sets bByIntent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Copy mode is checked first, so Intents are captured even while permissions are still
        // pending.
        if (isCopyIntentMode() && G.gOtherCommand.copyIntent(intent)) {
            // Intentコピーモードが有効で、Intentがコピーされた場合は
            // bByIntentをtrueにして終了する
            bByIntent = true;
            return;
        }
        // Android6用パーミッション処理用
        if (G.bInPM) return;
        if (intent == null)
            return;

        Uri uri = intent.getData();
        // The ".sdset" path test and the geo VIEW test are independent, so both could act on one
        // Intent. Any Intent that carries data returns here without looking at extras.
        if (uri != null) {
            String filename = uri.getPath();
            if (filename != null && filename.endsWith(".sdset")) {
                // ".sdset"の設定ファイルの読み込み
                MyLog.i(TAG, "Intent is passed : " + filename);
                bByIntent = true;
                G.gData.readFileByIntent(uri);
            }
            // geoスキームによる位置の取り込み
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && "geo".equals(uri.getScheme())) {
                String spec = uri.getSchemeSpecificPart();
                if(spec == null)return;
                bByIntent = true;
                G.gData.setPosByGeo(spec);
            }
            return;
        }
        Bundle bundle = intent.getBundleExtra("sdset");
        if (bundle != null) {
            MyLog.i(TAG, "Bundle is passed by Intent");
            bByIntent = true;
            G.gData.setParamByIntent(bundle);
            return;
        }
        String request = intent.getStringExtra("request");
        if (request == null)
            return;
        if (request.equals("QueryParameters")) {
            // If the "requester" extra is absent, null is passed on.
            String requestor = intent.getStringExtra("requester");
            bByIntent = true;
            G.gData.getParameterByIntent(requestor);
        }
    }

    @Override
    public void onPause() {
        // Cleared so that an Intent handled earlier no longer counts after the user leaves and
        // returns.
        bByIntent = false;
        globals.onPause();

        // Stops both timers and the keep-screen-on flag while the activity is not in front;
        // onResume restarts them.
        hCheckNavBar.removeCallbacks(navBarChecker);
        hScreenOff.removeCallbacks(ScreenOff);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean bDenied = false, bError = false;
        // Any denial sets bDenied. A denial for which the system no longer offers a rationale, for
        // example after "don't ask again", also sets bError. An empty grantResults leaves both
        // flags false and so restarts.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                bDenied = true;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) bError = true;
            }
        }
        if (!bDenied)
            restartApp();
        else if (bError) {
            G.showYNDialog(R.raw.dlg_den_parmission);
            G.effectSound(R.raw.es_error);
        } else {
            // Denied but still askable: a message is shown and the app terminates.
            Toast.makeText(this, "許可されなかったため山座同定ナビを終了します", Toast.LENGTH_LONG).show();
            G.TerminateApp();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        globals.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the screen-off countdown; the checker is posted at once, not after 200 ms.
        anyOperation();
        hCheckNavBar.post(navBarChecker);
        globals.onResume();
    }

    /**
     * Unknown codes return with no effect. For a known code, the toast is shown even when the
     * value does not change. For example, with developer mode already on, 122431 shows the toast,
     * but there is no click sound and nothing is written.
     */
    public void onSecretCmd(int iType) {
        boolean bDevMode = isDevelopperMode();
        boolean bCopyMode = isCopyIntentMode();

        switch (iType) {
            case 122431: // 開発者モード活性化
                bDevMode = true;
                G.toast("開発者モード・オン");
                break;
            case 122433: // 開発者モード非活性化
                bDevMode = false;
                G.toast("開発者モード・オフ");
                break;
            case 22221: // intentコピーモード活性化
                bCopyMode = true;
                G.toast("Intentコピーモード : ON");
                break;
            case 22223: // intentコピーモード非活性化
                bCopyMode = false;
                G.toast("Intentコピーモード : OFF");
                break;
            default:
                return;
        }
        // The calls at the top left both caches valid, so these are cached reads. Both keys are
        // written together, and the caches are updated so that later reads match what was stored.
        if (bDevMode != isDevelopperMode() || bCopyMode != isCopyIntentMode()) {
            G.ClickSound();
            SharedPreferences pref = getSharedPreferences("SD_NaviDebug", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("developper_mode", bDevMode);
            editor.putBoolean("copyintent_mode", bCopyMode);
            editor.apply();
            bDevelopperMode = bDevMode;
            bCopyIntent = bCopyMode;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        globals.onStart();
    }

    @Override
    public void onStop() {
        globals.onStop();
        super.onStop();
    }


    //アプリ再起動のメソッド
    public void restartApp() {
        // Used by onRequestPermissionsResult when every requested permission was granted.
        RestartActivity.Restart(getApplicationContext(), "山座同定ナビ");
    }

    /**
     * Receives positions 0 to 10 from onKeyUp.
     */
    public interface OnFkeyUp {
        void onFkeyUp(int iPos);
    }
}
