/*
 * Central static hub for the app: it holds the one G instance, the main activity, its application
 * context and resources, and one public instance per helper class. onCreate must run first because
 * almost every static helper reads thiz, Act, App or Res. onCreate builds each helper by
 * reflection and lists it in classList, and the lifecycle methods then forward onPause, onResume
 * and similar calls to each listed helper. Error, yes/no and menu dialogs are built from Shift-JIS
 * raw text resources whose %N placeholders are filled from the saVar text slots. Their buttons run
 * text commands such as "Class#method(arg)", which callMethod resolves by reflection to a helper
 * field.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance is created by the activity and published as thiz in onCreate; the instance-side
 * state (error queue, sound pool, classList) is reached by the static helpers through thiz.
 */
class G {
    private final static String TAG = "@G";
    /**
     * Singleton
     */
    @SuppressLint("StaticFieldLeak")
    public static G thiz;
    /**
     * クラスのリスト
     */
    public ArrayList<Object> classList = new ArrayList<>();
    /**
     * Every public field named "g" plus its type's simple name is created by onCreate with the
     * type's no-arg constructor, and callMethod finds targets by that same name, so renaming such
     * a field or its type silently drops it from both.
     */
    @SuppressLint("StaticFieldLeak")
    public static HelpView gHelpView;
    @SuppressLint("StaticFieldLeak")
    public static SanzaView gSanzaView;
    @SuppressLint("StaticFieldLeak")
    public static SdCoreIf gSdCoreIf;
    @SuppressLint("StaticFieldLeak")
    public static MenuTab gMenuTab;
    @SuppressLint("StaticFieldLeak")
    public static ValueSetter gValueSetter;
    public static TinyIab gTinyIab;
    public static Billing gBilling;
    public static MyLog gMyLog;
    public static Data gData;
    public static Capture gCapture;
    public static OtherCommand gOtherCommand;
    /**
     * アプリのルートとなるアクティビティクラスの参照。注意＝null になる事がある
     */
    @SuppressLint("StaticFieldLeak")
    public static MainActivity Act;
    /**
     * アプリのルートとなるコンテキストクラスの参照。注意＝null になる事がある
     */
    @SuppressLint("StaticFieldLeak")
    public static Context App;
    /**
     * このアプリのリソース
     */
    public static Resources Res;
    /**
     * Set true by onCreate, onStart, onRestart and onResume and false by onPause, onStop and
     * onDestroy; effectSound plays nothing while it is false.
     */
    public static boolean bActive = false;
    /**
     * When true, onCreate still publishes Act, App, Res and prepares sound, but creates no helper
     * objects, so classList stays empty and lifecycle forwarding reaches nothing.
     */
    public static boolean bInPM = false;              // このフラグを true にすると、自動初期化を止める
    /**
     * isDisbaled looks for hidden marker files here; while it is null, java.io.File treats the
     * marker name as a path relative to the working directory.
     */
    public static File dirSdSet=null;
    public static File dirWork=null;

    @SuppressLint("StaticFieldLeak")
    public static MyToast myToast = new MyToast();

    /**
     * Pairs of {original, replacement} used by toFileName; the first pair whose original matches
     * wins, so each character is replaced at most once.
     */
    private static final char[][] ccTbl = {
            {'\u00a5', '\u00a5',},  // ¥
            {'\\', '\uFF3C'},  // ＼
            {'/', '\uFF0F'},  // ／
            {':', '\uFF1A'},  // ：
            {'*', '\uFF0A'},  // ＊
            {'?', '\uFF1F'},  // ？
            {'"', '\u201D'},  // ”
            {'<', '\uFF1C'},  // ＜
            {'>', '\uFF1E'},  // ＞
            {'|', '\uFF5C'},  // ｜
            {',', '\uFF0C'},  // ，
            {';', '\uFF1B'},  // ；
            {'&', '\uFF06'}}; // ＆

    /**
     * Lines of the menu last opened by openMenu: element 0 is the title, each later line is
     * "label/target", and onMenuSelected reads it with the clicked index plus one.
     */
    private static String[] saMenu;
    /**
     * Written by effectSound just before posting playback and read by the posted lambda as both
     * left and right volume.
     */
    private static float volumeRate;         // ボリューム倍率
    /**
     * Persisted under "sound_volume" by setSoundVolume and read back by restoreSoundVolume.
     */
    public static float fSoundVolume = -1f;  // 負の値ならシステムの音量を使う

    /**
     * Error resource IDs waiting to be shown; the head is the one on screen, and it is removed
     * only when the user closes that dialog.
     */
    private final Queue<Integer> fifo = new LinkedList<>();
    public AlertDialog alertDialog = null;
    /**
     * Static so the delayed playback lambda in effectSound can read it when it runs.
     */
    private static int nErrSndId;
    private String strHelpForErr;
    private static AlertDialog ynDialog;
    private SoundPool soundPool;

    /**
     * Recorded by setText even when the index is out of range, in which case appendText does
     * nothing.
     */
    private static int nIdxForAppendText;   // appendText() の対象となるインデックス
    /**
     * Twenty text slots referenced as %0 to %19 inside resource texts; each entry holds only its
     * label until setText overwrites it, and slots 0 and 1 serve as the generic dialog's title and
     * body.
     */
    private static final String[] saVar = {
            "汎用ダイアログのタイトル",
            "汎用ダイアログの本文",
            "テンポラリ２",
            "テンポラリ３",
            "テンポラリ４",
            "テンポラリ５",
            "テンポラリ６",
            "テンポラリ７",
            "テンポラリ８",
            "テンポラリ９",
            "サポート終了年月日",
            "試用可能時間",
            "利用開始情報",
            "試用期間終了条件",
            "obbファイルのパス",
            "特定用途１５",
            "特定用途１６",
            "特定用途１７",
            "特定用途１８",
            "特定用途１９"
    };

    /**
     * EsItem は
     * R.raw.xxx のリソースIDと SoundPool のサウンドIDを対応づけるためのクラス
     */
    public static class EsItem {
        /**
         * Raw resource ID that effectSound callers pass in to choose the sound.
         */
        public int nResId;   // Resource ID of the sound
        /**
         * Handle returned by SoundPool.load in setupSound; zero until then.
         */
        public int nSndId;   // Sound# to be played

        /**
         * Only the resource ID is known at construction; the sound ID is filled in once the
         * SoundPool exists.
         */
        public EsItem(int r) {
            nResId = r;
        }
    }

    // 効果音のテーブル
    private final EsItem[] tblEs = {
            new EsItem(R.raw.es_error),
            new EsItem(R.raw.es_position_fix),
            new EsItem(R.raw.es_position_lost),
            new EsItem(R.raw.es_ready)};

    /**
     * classList の全てのクラスから onXXX()メソッドを呼び出す
     *
     * @param strMethod 呼び出すメソッド名
     */
    private void CallOnXxxx(String strMethod) {
        // Iterates over an array copy so a called method may change classList without disturbing
        // the loop; classes without a public no-arg method of that name are skipped.
        for (Object obj : classList.toArray()) {
            Class<?> cls = obj.getClass();
            try {
                Method met = cls.getMethod(strMethod);
                met.invoke(obj);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException e) {
                MyLog.e(TAG, e.getClass().getSimpleName());
            } catch (InvocationTargetException e) {
                // Rethrows the helper's own exception instead of the reflection wrapper, so a
                // failure in one helper stops the calls to the helpers after it.
                Throwable t = e.getCause();  //　InvocationTargetException
                if (t instanceof Error) throw (Error) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * クリック音を鳴らす
     */
    public static void ClickSound() {
        // Silently does nothing before onCreate has published the application context.
        if (G.App == null) return;
        AudioManager am = (AudioManager) G.App.getSystemService(Context.AUDIO_SERVICE);
        am.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * メインスレッドで動作しているか調べる
     * @param strLabel ログに出すラベル
     */
    public static void IsMainThread(String strLabel){
        String msg;
        // The main thread is the one owning the main Looper, so comparing against it works from
        // any thread.
        if(Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            msg = strLabel + " is main-Thread";
        } else {
            msg = strLabel + " is NOT main-Thread";
        }
        MyLog.i("IsMainThread", msg);
    }
     /**
     * アクティビティを終了してアプリを終える
     */
    public static void TerminateApp() {
        // Before onCreate or after onDestroy there is no activity to finish, so the call is
        // ignored.
        if(Act == null) return;
        Act.finish();
    }

    /**
     * setText() で指定したインデックスの文字列に文字を追加する
     *
     * @param strText 追加する文字列
     */
    public static void appendText(String strText) {
        // Appends to the slot chosen by the last setText; e.g. setText(1, "A") then
        // appendText("B") leaves slot 1 as "AB".
        if (nIdxForAppendText < 0 || saVar.length <= nIdxForAppendText) return;
        saVar[nIdxForAppendText] = saVar[nIdxForAppendText] + strText;
    }

    public static void appendText(String fmt, Object... args) {
        // Formats with the default locale before appending.
        appendText(String.format(fmt, args));
    }

    /**
     * 指定されたクラス＋メソッドを同期呼び出しする
     * 「クラス#メソッド(引数)」の形式、または OtherCommand のメソッドを「メソッド(引数)」の形式で指定する
     *
     * @param str  例  MainActivity#listenDialog2()
     *             cMethod#xxx(123)
     *             dMethod()
     */
    private static void callMethod(String str) {
        // Greedy groups mean "cMethod#xxx(123)" gives class "cMethod", method "xxx" and argument
        // "123"; a string with no '#' falls to the second pattern and is sent to OtherCommand.
        final String PATTERN_COMMAND = "(.*)#(.*)\\((.*)\\)";
        final String PATTERN_METHOD = "(.*)\\((.*)\\)";
        try {
            Pattern p = Pattern.compile(PATTERN_COMMAND);
            String strClass = null;
            String strMethod = null;
            String strPrm = null;
            Matcher m = p.matcher(str);
            // クラス#メソッド(引数) の形式が見つかった場合
            if (m.find()) {
                strClass = m.group(1);
                strMethod = m.group(2);
                strPrm = m.group(3);
            } else {
                p = Pattern.compile(PATTERN_METHOD);
                m = p.matcher(str);   // メソッド(引数) の形式
                if (m.find()) {
                    strClass = "OtherCommand";
                    strMethod = m.group(1);
                    strPrm = m.group(2);
                } else {
                    //例外を発生させる
                    throw new Exception(str);
                }
            }
            if (strClass == null) strClass = "UnknownClass";
            if (strMethod == null) strMethod = "UnknownMethod";
            if (strPrm == null) strPrm = "UnknownPrm";
            Object obj = null;
            // Helpers are found through their G field, e.g. class "MyLog" looks for field
            // "gMyLog".
            String strField = "g" + strClass;
            switch (strClass) {
                case "MainActivity":
                    obj = Act;
                    break;
                case "G":
                    obj = thiz;
                    break;
                default:   // gXxxx フィールドから探す
                    // getFields also returns public static fields; for those f.get ignores the
                    // receiver, so passing thiz still reads the static value.
                    for (Field f : thiz.getClass().getFields()) {
                        if (f.getName().equals(strField)) {
                            obj = f.get(thiz);
                            break;
                        }
                    }
            }
            if (obj == null) {
                throw new Exception(strField + " NOT found in G");
            }
            Class<?> cls = obj.getClass();
            // Empty parentheses select a public no-arg method; anything else selects a public
            // method taking one String and passes the raw text between the parentheses.
            if (strPrm.isEmpty()) {
                cls.getMethod(strMethod).invoke(obj);
            } else {
                cls.getMethod(strMethod, String.class).invoke(obj, strPrm);
            }
            return;
        } catch (InvocationTargetException ite) {
            Throwable t = ite.getCause();
            t.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        toast(resStr(R.string.text_NotImplemented));  // まだ未実装です
    }

    /**
     * 文字列をクリップボードにコピーする
     * API 31 以上の場合は　Toast で情報提供しない
     *
     * @param str コピーする文字列
     * @param bToast トーストで知らせるか
     */
    public static void copyToClipboard(String str, boolean bToast) {
        // A readable ".clipboard" file in dirSdSet blocks copying; this notice is shown even when
        // bToast is false.
        if (isDisbaled("clipboard")) {
            toast("クリップボードの使用が禁止されています");   // この情報のみトーストする
            return;
        }
        try {
            ClipData.Item item = new ClipData.Item(str);
            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData clipData = new ClipData(
                    "text_data",
                    clipDescription,
                    item);
            //システムでCLIPBOARD_SERVICEの取得
            ClipboardManager cm = (ClipboardManager) App.getSystemService(Context.CLIPBOARD_SERVICE);
            //文字列をクリップボードにコピー
            cm.setPrimaryClip(clipData);
        } catch (Exception e) {
            if (bToast) toast("クリップボードへのコピーに失敗しました");
            return;
        }
        // VERSION_CODES.R is API 30, so the confirmation toast appears only up to that level and
        // only after the copy succeeded.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && bToast) {
            toast("この情報をクリップボードにもコピーしました");
        }
    }

    /**
     * String を指定文字で分割して配列にする
     * @param accumText 分割する文字列
     * @param paramChar 区切り文字
     * @return ret
     */
    public static String[] divideByChar(String accumText, char paramChar) {
        // Empty pieces before or between separators are kept but a trailing empty piece is
        // dropped; e.g. "a//b/" with '/' gives ["a", "", "b"], and "" gives an empty array.
        ArrayList<String> paramList = new ArrayList<>();
        while (true) {
            int p = accumText.indexOf(paramChar);
            if (p < 0) {
                if (accumText.isEmpty() == false) {
                    paramList.add(accumText);
                }
                break;
            }
            paramList.add(accumText.substring(0, p));
            accumText = accumText.substring(p + 1);
        }
        String[] ret = new String[paramList.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = paramList.get(i);
        }
        return ret;
    }

    /**
     * Plays the SoundPool sound whose table entry matches resId; an ID not in tblEs plays nothing,
     * and nothing plays without an activity or while inactive.
     */
    public static void effectSound(int resId) {
        if (Act == null|| bActive ==false) return;
        for (EsItem es : thiz.tblEs) {
            if (es.nResId == resId) {
                if (fSoundVolume < 0f) {
                    AudioManager audioManager = (AudioManager) G.Act.getSystemService(Context.AUDIO_SERVICE);
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    // Scales by the ring stream setting; e.g. ring volume 5 of max 7 gives 5/7,
                    // about 0.71.
                    volumeRate = (float) current / max;    // 倍率は１を越えない
                } else {
                    volumeRate = fSoundVolume;
                }
                nErrSndId = es.nSndId;
                // Playback is posted 100 ms later on the main thread, so callers on any thread
                // return at once.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    thiz.soundPool.play(nErrSndId, volumeRate, volumeRate, 1, 0, 1.0f);
                }, 100);
            }
        }
    }

    /**
     * YMD形式で年月日の時刻を簡易表示する
     *
     * @param msec 演算対象となるミリ秒
     * @return xxxx年mm月dd日
     */
    public static String formatDate(long msec) {
        // DateFormat.format accepts the Long as a Number, and the result uses the device's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN);
        return sdf.format(msec);
    }

    /**
     * YMDHMS形式で年月日の時刻を詳しく表示する
     *
     * @param msec 演算対象となるミリ秒
     * @return xxxx年mm月dd日hh時mm分ss秒
     */
    public static String formatTime(long msec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH時mm分ss秒", Locale.JAPAN);
        return sdf.format(msec);
    }

    /**
     * 北緯、東経を通常の文字列に
     * 度・分・秒の形式にする（秒で四捨五入し、60秒・60分は繰り上げる）
     *
     * @param bLatitude 北緯の場合 true）
     * @param value     経緯度
     * @return 文字列
     */
    public static String getDegText(boolean bLatitude, double value) {
        // The sign is dropped, so any hemisphere text must come from the chosen format string.
        int fmt = bLatitude ? R.string.form_GpsLatitude : R.string.form_GpsLongitude;
        if (value < 0) value = -value;
        // Rounding on total seconds lets seconds and minutes carry naturally; e.g. 35.6895 gives
        // 128482 s, i.e. 35 degrees, 41 minutes, 22 seconds, and 60 never appears in a field.
        int nSeconds = (int) (value * 3600 + 0.5d);
        int n = nSeconds / 3600;
        int nMinutes = nSeconds / 60 % 60;
        nSeconds %= 60;
        return String.format(resStr(fmt), n, nMinutes, nSeconds);
    }

    /**
     * 現在の時刻をミリ秒で得る
     *
     * @return ミリ秒
     */
    public static long getNowAsMillis() {
        // A new GregorianCalendar starts at the current time in the default zone, so this is the
        // current epoch milliseconds.
        GregorianCalendar cal = new GregorianCalendar();
        return cal.getTimeInMillis();
    }

    /**
     * SPから bool値を取り出す
     *
     * @param key キー
     * @return true/false
     */
    public static boolean getSpFlag(String key) {
        // All flags and the sound volume share one preferences file named after G's class; false
        // is returned without an activity or when the key holds another type.
        if (Act == null) return false;
        SharedPreferences sp = Act.getSharedPreferences(
                thiz.getClass().getName(), Context.MODE_PRIVATE);
        try {
            return sp.getBoolean(key, false);
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * 番号で指定された文章領域にあるテキストを取り出す
     *
     * @param idx 0..saVar.length-1
     * @return 文字列
     */
    public static String getText(int idx) {
        // Out-of-range indexes return an empty string instead of throwing.
        if (idx < 0 || saVar.length <= idx) return "";
        return saVar[idx];
    }

    /**
     * 指定された機能が例外的に無効になっているか調べる
     *
     * @param tag タグ
     * @return true）無効
     */
    public static boolean isDisbaled(String tag) {
        // A feature counts as disabled when a readable hidden file named "." plus the tag exists
        // in dirSdSet; e.g. tag "clipboard" checks ".clipboard".
        boolean bDisabled = new File(dirSdSet, "." + tag).canRead();
        if (bDisabled == true) MyLog.d(TAG, "%s is disabled\n", tag);
        return bDisabled;
    }

    /**
     * エラーダイアログで「ヘルプ」を選んだ時の処理
     *
     * @param dialog ダミー
     * @param which  ダミー
     */
    private void handleErrorHelpClick(DialogInterface dialog, int which) {
        // Help text comes from the <H> section parsed by showError for the dialog now closing.
        if (strHelpForErr != null) gHelpView.showHelp(strHelpForErr);
        alertDialog = null;
        // Removing the head and calling showError shows the next queued error, if any.
        fifo.poll();
        showError();   // 次のエラーを表示
    }

    /**
     * エラーダイアログを「閉じる」ボタンで終了する
     *
     * @param dialog ダミー
     * @param which ダミー
     */
    private void handleErrorCloseClick(DialogInterface dialog, int which) {
        alertDialog = null;
        fifo.poll();
        showError();   // 次のエラーを表示
    }

    /**
     * Static bridges that route a button click to the instance handlers of the given G.
     */
    static void onErrorHelpButtonClick(G owner, DialogInterface dialog, int which) {
        owner.handleErrorHelpClick(dialog, which);
    }

    static void onErrorCloseButtonClick(G owner, DialogInterface dialog, int which) {
        owner.handleErrorCloseClick(dialog, which);
    }

    /**
     * 汎用ダイアログ（はい・いいえ）で「はい」を選んだ時の処理
     *
     * @param dialog ダミー
     * @param which  ダミー
     */
    static void onYesButtonClick(DialogInterface dialog, int which) {
        // Clearing ynDialog first keeps onDestroyError from dismissing a dialog that has already
        // closed.
        ynDialog = null;
        callMethod(strCmdYes);
    }

    /**
     * 汎用ダイアログ（はい・いいえ）で「いいえ」を選んだ時の処理
     *
     * @param dialog ダミー
     * @param which  ダミー
     */
    static void onNoButtonClick(DialogInterface dialog, int which) {
        ynDialog = null;
        callMethod(strCmdNo);
    }

    /**
     * 汎用ダイアログ（はい・いいえ）で「ヘルプ」を選んだ時の処理
     *
     * @param dialog ダミー
     * @param which  ダミー
     */
    static void onYnHelpButtonClick(DialogInterface dialog, int which) {
        ynDialog = null;
        // Help text comes from the <H> section parsed by the last showYNDialog.
        if (strHelpYn != null) gHelpView.showHelp(strHelpYn);
    }

    /**
     * which is the 0-based position among the item labels, which exclude the title line.
     */
    static void onMenuItemClick(DialogInterface dialog, int which) {
        onMenuSelected(which);
    }

    /**
     * アイテムが選択された時の処理
     *
     * @param nIndex 0..
     */
    private static void onMenuSelected(int nIndex) {
        // A line must split into exactly "label/target"; e.g. "Save/MainActivity#save()" runs a
        // command, while a target without "(" is taken as another raw menu resource and opened as
        // a submenu.
        String[] sa = divideByChar(saMenu[nIndex + 1], '/');
        if (sa.length != 2) {
            toast(resStr(R.string.text_NotImplemented));  // まだ未実装です
            return;
        }
        if (sa[1].contains("(") == false) {
            openMenu(sa[1]);
        } else {
            callMethod(sa[1]);
        }
    }

    /**
     * Commands and help parsed by the last showYNDialog; each call resets them, so only one yes/no
     * dialog's commands are held at a time.
     */
    private static String strCmdYes = null;
    private static String strCmdNo = null;
    private static String strHelpYn = null;
    /**
     * Dismisses any open error or yes/no dialog and drops pending errors so none are shown after
     * the activity ends.
     */
    private void onDestroyError() {
        if (alertDialog != null) alertDialog.dismiss();
        if (ynDialog != null) ynDialog.dismiss();
        fifo.clear();
    }

    /**
     * メニューファイルを開く
     *
     * @param strName メニューのファイル名
     */
    public static void openMenu(String strName) {
        MyLog.d(TAG, "openMenu(%s)", strName);
        // getIdentifier returns 0 for an unknown raw name, which leads to the not-implemented
        // toast.
        int id = Res.getIdentifier(strName, "raw", App.getPackageName());
        if (id != 0) {
            // The resource text is split into lines and %N placeholders are filled before labels
            // are taken.
            saMenu = replaceParcent(divideByChar(resSjisText(id), '\n'));
            // A title plus at least one item is needed; a title-only file counts as not
            // implemented.
            if (saMenu.length >= 2) {
                CharSequence[] options = new CharSequence[saMenu.length - 1];
                for (int i = 1; i < saMenu.length; i++) {     // 要素 0 はタイトル
                    // The label shown is the text before the first '/'.
                    options[i - 1] = divideByChar(saMenu[i], '/')[0];
                }
                AlertDialog dlg = new AlertDialog.Builder(Act, AlertDialog.THEME_TRADITIONAL)
                        .setTitle(saMenu[0])
                        .setItems(options, G::onMenuItemClick)
                        .create();
                dlg.show();
                return;
            }
        }
        toast(resStr(R.string.text_NotImplemented));  // まだ未実装です
    }

    /**
     * エラーコードをキューに追加する
     *
     * @param resId R.raw.xxxxxx
     */
    private void queueError(int resId) {
        // Errors raised without an activity are dropped rather than queued.
        if (Act == null) return;

        fifo.offer(resId);
        // Only the first error in an empty queue is shown here; later ones wait until the close
        // handlers advance the queue.
        if (fifo.size() == 1) showError();
    }

    /**
     * Android から見えるように写真をリフレッシュする
     *
     * @param strFile ファイル名
     */
    public static void refreshContentDB(String strFile) {
        // Sends a media-scanner broadcast for the file so the gallery sees it; any failure is
        // ignored.
        try {
            //fileパスを元にした画像URIの作成
            Uri contentUri = Uri.fromFile(new File(strFile));
            //メディアのコンテントリゾルバにブロードキャストするインタント
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            //ブロードキャスト実行
            App.sendBroadcast(mediaScanIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * "%n" is turned into a newline first; other replacement runs only when a '%' remains.
     */
    private static String replaceParcent(String s) {
        final String PARCENT = "%";
        String ret = s.replace("%n", "\n");
        if (ret.contains(PARCENT) == false) return ret;
        // "%"を含んでいる場合、置換が必要だと推測される
        int nIndex = saVar.length;
        while (--nIndex >= 0) {
            ret = ret.replace(PARCENT + nIndex, saVar[nIndex]);
        }
        return ret;
    }

    /**
     * Returns a new array; the input is left unchanged.
     */
    private static String[] replaceParcent(String[] sa) {
        String[] saRet = new String[sa.length];
        for (int i = 0; i < sa.length; i++) {
            saRet[i] = replaceParcent(sa[i]);
        }
        return saRet;
    }

    /**
     * リソースから色（INT）を取り出す
     *
     * @param nColorId 色の場所
     * @return 色値の整数値
     */
    public static int resCol(int nColorId) {
        // Returns 0 before onCreate has set Res.
        if (Res == null) return 0;
        return Res.getColor(nColorId);
    }

    public static int resDim(int nDimenId) {
        if (Res == null) return 0;
        return Res.getDimensionPixelSize(nDimenId);
    }

    /**
     * Rawファイルをバイト配列として取り出す
     *
     * @param r ResId
     * @return バイト配列
     */
    public static byte[] resRaw(int r) {
        // The size comes from available() and is read in one call; a short read or any exception
        // yields an empty array, and finally closes the stream.
        InputStream is = null;
        byte[] binData = {};
        try {
            is = Res.openRawResource(r);
            int dataSize = is.available();    // バイナリデータの取り出し
            binData = new byte[dataSize];
            if (is.read(binData, 0, dataSize) != dataSize) {
                binData = new byte[0];
                return binData;
            }
            is.close();
            is = null;
        } catch (Exception e) {
            MyLog.e(TAG, e.getClass().getSimpleName() + " in resRaw");
            binData = new byte[0];
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ignore) {
            }
        }
        return binData;
    }

    /**
     * Rawファイルの文字列版
     *
     * @param r ResId
     * @return 文字列
     */
    public static String resSjisText(int r) {
        String strData = "";
        try {
            byte[] binData = resRaw(r);
            // MS932 is the Windows variant of Shift-JIS; a decoding failure leaves the empty
            // string.
            strData = new String(binData, "MS932");   // Shift-jis データ
        } catch (Exception e) {
            MyLog.e(TAG, e.getClass().getSimpleName() + " in resRaw");
        }
        // Normalising CRLF lets the dialog regexes and the line split on '\n' work on files saved
        // with Windows line endings.
        return strData.replaceAll("\r\n", "\n");   // 改行を \n に揃える
    }

    /**
     * リソースから任意の文字列を取り出す
     *
     * @param s 文字列の場所
     * @return 文字列
     */
    public static String resStr(int s) {
        // Returns an empty string before onCreate has set Res.
        if (Res == null) return "";
        return Res.getString(s);
    }

    /**
     * SP から復帰する
     */
    public static void restoreSoundVolume() {
        // Falls back to -1 (system volume) when nothing is stored or the stored value is not a
        // float.
        fSoundVolume = -1;
        SharedPreferences sp = Act.getSharedPreferences(
                thiz.getClass().getName(), Context.MODE_PRIVATE);
        try {
            fSoundVolume = sp.getFloat("sound_volume", -1);
        } catch (Exception ignore) {
        }
    }

    /**
     * サウンド音声を変更する　ＳＰに出力される
     */
    public static void setSoundVolume(float f) {
        // Takes effect at once for effectSound and is written asynchronously by apply(); a
        // negative value switches back to the ring volume.
        MyLog.d(TAG, "setSoundVolume(%4.2f)", f);
        fSoundVolume = f;
        SharedPreferences sp = App.getSharedPreferences(
                thiz.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("sound_volume", f);
        editor.apply();
    }

    /**
     * SPへbool値を格納する
     *
     * @param key   キー
     * @param value true/false
     */
    public static void setSpFlag(String key, boolean value) {
        // Without an activity the flag is not stored.
        if (Act == null) return;
        SharedPreferences sp = Act.getSharedPreferences(
                thiz.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 汎用ダイアログなどに表示する文字列をインデックス番号で設定する
     *
     * @param idx  設定する文字列の指定(0..saVar.length-1)
     * @param strv 文字列
     */
    public static void setText(int idx, String strv) {
        // The index is recorded before the range check so appendText follows this call even when
        // nothing is written.
        nIdxForAppendText = idx;   // appendText が動作するインデックス
        if (idx < 0 || saVar.length <= idx) return;
        saVar[idx] = strv;
    }

    public static void setText(int idx, String fmt, Object... args) {
        setText(idx, String.format(fmt, args));
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setupSound() {
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attr)
                .setMaxStreams(3)
                .build();

        for (EsItem es : tblEs) {
            // Stores each handle next to its resource ID so effectSound can translate IDs.
            es.nSndId = soundPool.load(App, es.nResId, 1); //第3引数は優先度で現状は無意味
        }
        restoreSoundVolume();  // SPに保存されている音の大きさを復元する
    }

    /**
     * 現在のエラーを表示する
     */
    private void showError() {
        // Shows the queue head without removing it; the close handlers remove it.
        if (fifo.size() <= 0) return;
        int resId = fifo.peek();
        // (?s) lets '.' match newlines; title and message are taken lazily from <T> and <M>, with
        // surrounding newlines trimmed; e.g. "<T>\nOops\n</T><M>\nBad\n</M>" gives "Oops" and
        // "Bad".
        final String PATTERN_TITLE = "(?s)<T>\n*(.*?)\n*</T>.*<M>\n*(.*?)\n*</M>";
        strHelpForErr = null;
        String strTag = resSjisText(resId);
        String strTitle;
        String strMessage;

        Pattern p = Pattern.compile(PATTERN_TITLE);
        Matcher m = p.matcher(strTag);
        if (m.find()) {
            strTitle = m.group(1);
            strMessage = m.group(2);
        } else {  // パターンマッチが失敗
            MyLog.e(TAG, "showError() invalid format:");
            strTitle = "エラー";
            strMessage = "不明なエラー";
        }

        // Greedy, so the help text runs from the first <H> to the last </H>.
        final String PATTERN_HELP = "(?s)<H>(.*)</H>";
        p = Pattern.compile(PATTERN_HELP);
        m = p.matcher(strTag);
        if (m.find()) {
            strHelpForErr = m.group(1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(G.Act, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(replaceParcent(strTitle));
        builder.setMessage(replaceParcent(strMessage));
        // ヘルプボタンを追加
        if (strHelpForErr != null) {
            // A Help button appears only when the resource has an <H> section.
            builder.setNegativeButton("ヘルプ", this::handleErrorHelpClick);
        }
        builder.setPositiveButton("閉じる", this::handleErrorCloseClick);
        // Kept so onDestroyError can dismiss it.
        alertDialog = builder.show();
        // Each shown error plays the error effect sound.
        effectSound(R.raw.es_error);
    }

    /**
     * エラー情報ダイアログを表示よう、指定されたＩＤのダイアログを表示してキューに積む
     * ＩＤは res/raw/xxxxxx.txt   R.raw.xxxxxx の数字
     *
     * @param resId R.raw.xxxxxx の数字
     */
    public static void showErrorDialog(int resId) {
        // Requires onCreate to have set thiz.
        thiz.queueError(resId);
    }

    /**
     * 任意のTXTリソースからダイアログを表示する
     *
     * @param resId R.raw.xxxxxx
     */
    public static void showYNDialog(int resId) {
        // Each button section is "<Y>label/command</Y>" or "<N>label/command</N>"; the greedy
        // first group splits at the last '/', e.g. "<Y>OK/MainActivity#go()</Y>" gives label "OK"
        // and command "MainActivity#go()".
        final String PATTERN_TITLE = "(?s)<T>\n*(.*?)\n*</T>.*<M>\n*(.*?)\n*</M>";
        final String PATTERN_YES = "(?s)<Y>(.*)/(.*)</Y>";
        final String PATTERN_NO = "(?s)<N>(.*)/(.*)</N>";
        final String PATTERN_HELP = "(?s)<H>(.*)</H>";
        // Cleared first so values from an earlier dialog cannot leak into this one.
        strCmdYes = null;
        strCmdNo = null;
        strHelpYn = null;
        String strTag = resSjisText(resId);
        String strTitle;
        String strMessage;
        String strBtnYes = null;
        String strBtnNo = null;

        Pattern p = Pattern.compile(PATTERN_TITLE);
        Matcher m = p.matcher(strTag);
        if (m.find()) {
            strTitle = m.group(1);
            strMessage = m.group(2);
        } else {  // パターンマッチが失敗
            MyLog.e(TAG, "showError() invalid format:");
            strTitle = "エラー";
            strMessage = "ダイアログの表示で予期せぬエラーが起きました。";
        }

        p = Pattern.compile(PATTERN_YES);   // [1)ボタン表示文字列 [2)実行するコマンド
        m = p.matcher(strTag);
        if (m.find()) {
            strBtnYes = m.group(1);
            strCmdYes = m.group(2);
        }

        p = Pattern.compile(PATTERN_NO);   // [1)ボタン表示文字列 [2)実行するコマンド
        m = p.matcher(strTag);
        if (m.find()) {
            strBtnNo = m.group(1);
            strCmdNo = m.group(2);
        }

        p = Pattern.compile(PATTERN_HELP);
        m = p.matcher(strTag);
        if (m.find()) {
            strHelpYn = m.group(1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Act, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(replaceParcent(strTitle));
        builder.setMessage(replaceParcent(strMessage));
        // 正のボタンを追加
        if (strBtnYes != null) {
            // Without a <Y> section the dialog has no Yes button.
            builder.setPositiveButton(strBtnYes, G::onYesButtonClick);
        }
        if (strBtnNo != null) {
            // The No command goes on the neutral button, and cancelling by back or an outside
            // touch runs the same command; with no <N> section, cancelling runs nothing.
            builder.setNeutralButton(strBtnNo, G::onNoButtonClick);   // いいえボタン
            builder.setOnCancelListener(dialog -> {
                ynDialog = null;
                callMethod(strCmdNo);
            });
        }
        if (strHelpYn != null) {
            // Help uses the negative slot, so it appears apart from Yes and No.
            builder.setNegativeButton("ヘルプ", G::onYnHelpButtonClick);
        }
        // Kept so the button handlers can clear it and onDestroyError can dismiss it.
        ynDialog = builder.show();
    }

    /**
     * Blocks the calling thread; an interrupt is only logged.
     */
    public static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {
            MyLog.e(TAG, e.getClass().getSimpleName());
        }
    }

    /**
     * 指定された文字列をファイル名に使っても良い形にする
     * ／：＊？”＜＞｜等の特殊文字を全角に変換する
     *
     * @param s 元ファイル名
     * @return ファイル名として使える部分のみ保存される
     */
    public static String toFileName(String s) {
        // Length is kept: control characters below 0x20 become '_' and table entries are swapped,
        // e.g. "a/b:c" becomes "a／b：c".
        char[] caData = s.toCharArray();
        for (int i = 0; i < caData.length; i++) {
            char ch = caData[i];
            if (ch < 0x20) ch = '_'; // 制御文字は UnderScore
            for (char[] cc : ccTbl) {
                if (cc[0] == ch) {
                    ch = cc[1];
                    break;
                }
            }
            caData[i] = ch;
        }
        return String.valueOf(caData);
    }

    public static void toast(String s) {
        // Shows text for 4000 ms over the current activity.
        myToast.makeText(Act, s, 4000);
    }

    public static void toast(String fmt, Object... args) {
        toast(String.format(fmt, args));
    }

    /**
     * 指定された年月日を ミリ秒で得る
     *
     * @param nYear  年（19xx .. 20xx)
     * @param nMonth 月（1..12)
     * @param nDay   日（1..31)
     * @return ミリ秒値
     */
    public static long ymdToMillis(int nYear, int nMonth, int nDay) {
        // Month is 1-based here and converted to Calendar's 0-based month; the result is local
        // midnight, and the lenient calendar rolls month 13 into the next year.
        GregorianCalendar cal = new GregorianCalendar(nYear, nMonth - 1, nDay);
        return cal.getTimeInMillis();
    }

    /**
     * 基準点（2000年1月1日）からの時間を得る
     *
     * @param nYear  年
     * @param nMonth 月
     * @param nDay   日
     * @return ミリ秒
     */
    public static long ymdToMillisDiff(int nYear, int nMonth, int nDay) {
        // Adds the given years, months and days to 2000-01-01 and subtracts the start; e.g. (0, 1,
        // 0) gives the 31 days of January 2000, 2678400000 ms.
        GregorianCalendar calRef = new GregorianCalendar(2000, 0, 1);
        long lRef = calRef.getTimeInMillis();    // 基準点の値
        calRef.add(Calendar.YEAR, nYear);
        calRef.add(Calendar.MONTH, nMonth);
        calRef.add(Calendar.DATE, nDay);
        return calRef.getTimeInMillis() - lRef;
    }

    /**
     * MainActivityと他クラスから onSecretCmd を呼び出す
     *
     * @param n コマンド番号
     */
    public void callOnSecretCmd(int n) {
        // The activity gets the command first, then each helper that has a public
        // onSecretCmd(int).
        Act.onSecretCmd(n);
        for (Object obj : classList.toArray()) {
            Class<?> cls = obj.getClass();
            try {
                Method met = cls.getMethod("onSecretCmd", int.class);
                met.invoke(obj, n);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException e) {
                MyLog.e(TAG, e.getClass().toString());
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();  //　InvocationTargetException
                if (t instanceof Error) throw (Error) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * gXxxx クラスを作成する
     *
     * @param activity   アクティビティ
     * @param bundle 各クラスの onCreate に渡す Bundle
     */
    public void onCreate(MainActivity activity, Bundle bundle) {
        // Globals are published before any helper is built, so helper constructors and onCreate
        // methods can use G.Act, G.App and G.Res.
        thiz = this;
        // 引数のアクティビティとそのコンテキストを保持する
        Act = activity;
        App = Act.getApplicationContext();
        // このアプリのリソースを保持する
        Res = App.getResources();
        bActive = true;
        setupSound();  // サウンド設備の準備
        // Clearing drops helpers of an earlier activity instance so lifecycle calls reach only the
        // new ones.
        classList.clear();
        if (bInPM == true) return;
        // Matches names such as gMyLog of type MyLog; getFields returns fields in no particular
        // order, so helpers must not rely on each other's creation order.
        for (Field f : getClass().getFields()) {
            try {
                String strName = f.getName();
                Class<?> clz = f.getType();
                String strNameOfClz = clz.getSimpleName();  // gClass名のうちの Class名の部分
                if (strName.equals("g" + strNameOfClz)) {
                    // Nulled first so a failing constructor leaves the field null rather than
                    // holding the old instance.
                    f.set(this, null);  // いったんリセットする
                    // Needs an accessible no-arg constructor; a failure is logged and only that
                    // helper is skipped.
                    Object classInstance = clz.newInstance();
                    f.set(this, classInstance);
                    classList.add(classInstance);
                }
            } catch (Exception ex) {
                MyLog.e(TAG, "例外発生");
            }
        }

        // 各クラスで onCreate を呼び出す
        for (Object obj : classList.toArray()) {
            Class<?> cls = obj.getClass();
            try {
                Method met = cls.getMethod("onCreate", Bundle.class);
                met.invoke(obj, bundle);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException e) {
                MyLog.e(TAG, e.getClass().getSimpleName());
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();  //　InvocationTargetException
                if (t instanceof Error) throw (Error) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * bActive is cleared first so no new effect sound starts, and Act is cleared last so helpers
     * can still use it in their onDestroy.
     */
    public void onDestroy() {
        bActive = false;
        CallOnXxxx("onDestroy");
        onDestroyError();
        toast(null);
        soundPool.release();
        Act = null;   // アプリとの紐づきを解除する
    }

    /**
     * Marks the app inactive before helpers pause, which mutes effectSound.
     */
    public void onPause() {
        bActive = false;
        CallOnXxxx("onPause");
    }

    /**
     * Restart, resume and start all reactivate sound before forwarding.
     */
    public void onRestart() {
        bActive = true;
        CallOnXxxx("onRestart");
    }

    public void onResume() {
        bActive = true;
        CallOnXxxx("onResume");
    }

    public void onStart() {
        bActive = true;
        CallOnXxxx("onStart");
    }

    /**
     * Stop marks the app inactive like pause.
     */
    public void onStop() {
        bActive = false;
        CallOnXxxx("onStop");
    }
}
