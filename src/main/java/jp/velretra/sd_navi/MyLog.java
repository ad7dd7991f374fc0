/*
 * Centralizes Android logging and sets up the app's storage folders. The constructor stores itself
 * in the static thiz, probes a private work folder and a public Documents folder, then on a
 * background thread writes a device report and, when the public folder was just created, moves
 * .sdset files from the work folder into it. The static d/i/w/e methods always write to Logcat,
 * and i/w/e also append to a timestamped LOG_ file while logStream is open. Uncaught exceptions
 * are saved to ERR_ files before being passed to the previous default handler, and old LOG_/ERR_
 * files are pruned at startup.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * ログ出力の共通化、デバイス情報取得など
 */
public class MyLog {
    // このクラス専用
    private static MyLog thiz = null;
    final private String TAG = "@" + this.getClass().getSimpleName();

    /**
     * /Documents/に公開フォルダを新規作成した場合true（dirWorkのsdsetファイルを移動する）
     */
    private boolean bDirMoved = false;

    /**
     * Read once in the constructor; onSecretCmd changes only the stored flag, so a new value takes
     * effect the next time a MyLog is constructed.
     */
    private boolean bLogEnable = false;   // trueならログ出力する。設定enable_logの値
    /**
     * Stays null unless logging is enabled and openLogFile succeeded; writeLogFile drops text
     * while it is null.
     */
    private FileOutputStream logStream = null;
    /**
     * Bound to the main looper so onDestroy can close the log file on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    // ---------------------------------------------------
    public MyLog() {
        // Set first so that e() calls made during the folder checks below reach writeLogFile;
        // logStream is still null at that point, so those messages only go to Logcat.
        thiz = this;

        // Must run before anything that reads G.dirWork or G.dirSdSet.
        checkMyDirUsable();   // 利用出来るフォルダがない場合 G.dirSdSet==null

        // Without a usable public folder nothing else is set up: no device report, no log file, no
        // crash handler and no pruning; onCreate later shows the error dialog for this case.
        if (G.dirSdSet == null) return;

        // デバイス情報の書き出しとsdsetファイルの移動をスレッドで行う
        new Thread(this::writeDeviceInfo).start();

        // This flag decides both whether a LOG_ file is opened and how many old files deleteOldLog
        // keeps.
        bLogEnable = G.getSpFlag("enable_log");
        Log.i(TAG, bLogEnable ? "ログ機能ON" : "ログ機能OFF");

        // 未処理例外をファイルに記録する
        if (G.dirSdSet != null) {
            // The handler's field captures the current default handler while it is being
            // constructed, before this call replaces it, so crashes are still forwarded to that
            // earlier handler.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExcHandler(G.App));
            if (bLogEnable) openLogFile();
        }
    
        // Runs after bLogEnable is known because the limit depends on it: 5 files per prefix when
        // logging is on, none when off.
        deleteOldLog();
    }

    /**
     * 作業フォルダdirWork（Android/data/）と公開フォルダdirSdSetが利用可能か調べる
     */
    @SuppressLint("ObsoleteSdkInt")
    private void checkMyDirUsable() {
        // Reset so that failing on every attempt leaves dirWork null.
        G.dirWork = null;
        // Each attempt resolves the app-specific external folder and proves it writable with a
        // marker file; only a completed write sets G.dirWork and ends the loop.
        for (int cnt = 0; cnt < 5; cnt++) {    // 最大5回試す
            try {
                // 自分のアプリだけが扱うファイルの置き場
                File dir = G.App.getExternalFilesDir(null);
                // getExternalFilesDir can return null when shared storage is unavailable; throwing
                // sends this attempt to the catch so the next one is tried.
                if (dir == null) throw new IOException();

                // このフォルダに書き込めるか試す
                File tmpFile = new File(dir, "sdsetは／Documents／山座同定ナビに移動しました");
                FileOutputStream fos = new FileOutputStream(tmpFile);
                // The marker's content is its own name, encoded as MS932, the Windows Japanese
                // code page.
                fos.write("sdsetは／Documents／山座同定ナビに移動しました".getBytes("MS932"));
                fos.close();

                G.dirWork = dir;
                break;    // 確認成功だった時のみ抜ける
            } catch (Exception e) {
                // Logged through e(), which also tries the log file; the loop then moves on to the
                // next attempt.
                e(TAG, "Fail to checkMyDirUsable() Cnt=%d", cnt);
            }
        }

        // Cleared before probing so that any failure below leaves the app without a public folder.
        G.dirSdSet = null;    // 無効化しとく
        bDirMoved = false;

        // 書き込み可能な公開フォルダを選択
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File dirSdSet = new File(dir, "山座同定ナビ");

            // A plain file with the folder's name would block mkdirs, so it is deleted first; if
            // deletion fails the folder is treated as unusable.
            if (dirSdSet.isFile()) {
                if (dirSdSet.delete() == false) {
                    throw new IOException();
                }
            }

            // フォルダを見つけたor作成 >>> 公開フォルダ
            boolean bCreateDir = false;
            // bCreateDir records whether the folder is new in this run; only then are .sdset files
            // moved from dirWork.
            if (dirSdSet.isDirectory() == false) {
                if (dirSdSet.mkdirs() == false) {
                    throw new IOException();
                }
                bCreateDir = true;
            }

            // ファイルを作成してみてそのフォルダが使用できることを確認   >>> 公開フォルダ
            File writableFile = new File(dirSdSet, "DeviceInfo.txt");
            // The test write creates or truncates DeviceInfo.txt; writeDeviceInfo later overwrites
            // it with the real device report.
            FileOutputStream fos = new FileOutputStream(writableFile);
            fos.write("書き込みテスト".getBytes("MS932"));
            fos.close();

            // アプリ中利用フォルダを確保
            G.dirSdSet = dirSdSet;
            G.setText(15, dirSdSet.getAbsolutePath());
            // Set only after the write test succeeds, so a failed probe never triggers the move.
            bDirMoved = bCreateDir;
        } catch (Exception e) {
            e(TAG, "checkMyDirUsable()\n,%s", e.toString());
        }

    }


    /**
     * Flushes and closes logStream if one was opened; failures are only reported to Logcat.
     */
    private void closeLogFile() {
        if (this.logStream != null) {
            try {
                this.logStream.flush();
                this.logStream.close();
            } catch (Exception e) {
                Log.e(TAG, "closeLogFile():" + e.getClass().getSimpleName());
            }
        }
    }


    // ------------------------------------------------------------
    // Logcatへの出力共通処理
    //
    public static void d(String tag, String message) {
        // Debug output goes to Logcat only, never to the log file.
        Log.d(tag, message);
    }


    // ------------------------------------------------------------
    // Logcatへの出力共通処理
    //
    public static void d(String tag, String format, Object... args) {
        d(tag, String.format(format, args));
    }


    // --------------------------------------------------------------------------
    // LOG_/ERR_ファイルを新しい順に上限数だけ残し、古いものを削除する（ログ無効時は全て削除）
    private void deleteOldLog() {
        // Logファイルの最大数
        int nLOG_FILES = bLogEnable ? 5 : 0;

        String[] headers = new String[]{"LOG_", "ERR_"};

        // LOG_ and ERR_ files are pruned separately, each keeping up to nLOG_FILES of its own
        // kind; a failure for one prefix does not stop the other.
        for (String header : headers) {   // ファイルの先頭を指定する LOG_ERR_
            try {
                // With no public folder this prefix is skipped through the catch below.
                if (G.dirSdSet == null) throw new IOException();
                // 先頭が一致するファイルのリスト 取得失敗時はnullになる
                File[] files = G.dirSdSet.listFiles((dir, name) -> acceptWithPrefix(header, dir, name));

                //====================
                // ファイル配列をpath文字列の降順でソート
                //===============================================
                int lengthDest = (files != null) ? files.length : 0;
                // listFiles returns null on failure, which is handled as an empty list.
                String[] dest = new String[lengthDest];
                for (int i = 0; i < lengthDest; i++) {
                    dest[i] = files[i].getPath();
                }
                // Swap sort into descending order; since every path shares the folder and the
                // names carry a fixed-width yyyy-MM-dd_HH-mm-ss stamp, a later stamp compares
                // greater, so the newest files come first.
                for (int cnt = 0; cnt < lengthDest - 1; cnt++) {
                    for (int i = cnt + 1; i < lengthDest; i++) {
                        if ((dest[cnt].compareTo(dest[i])) <= 0) {
                            String strTmp = dest[cnt];
                            dest[cnt] = dest[i];
                            dest[i] = strTmp;
                        }
                    }
                }

                //====================
                // 上限を超えた古いファイルを削除する
                //===============================================
                for (int i = nLOG_FILES; i < lengthDest; i++) {
                    try {
                        File deleteFile = new File(dest[i]);
                        if (deleteFile.delete() == false) {
                            throw new IOException();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "deleteLogFile():" + e.getClass().getSimpleName());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "deleteLogFile():" + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Filename filter for deleteOldLog; dir is ignored and only the name prefix counts.
     */
    static boolean acceptWithPrefix(String header, File dir, String name) {
        return name.startsWith(header);
    }


    // ------------------------------------------------------------
    // Logcatへの出力共通処理  ログファイルにも記載
    //
    public static void e(String tag, String message) {
        Log.e(tag, message);

        // Before the constructor has run, thiz is null and the message reaches Logcat only.
        if (thiz != null) {
            // Example: e("@MyLog", "x") appends "E/@MyLog: x\n", which writeLogFile stores with a
            // CRLF line end.
            thiz.writeLogFile("E/" + tag + ": " + message + "\n");
        }
    }


    // ------------------------------------------------------------
    // Logcatへの出力共通処理
    //
    public static void e(String tag, String format, Object... args) {
        e(tag, String.format(format, args));
    }


    // ------------------------------------------------------------
    // Logcatへの出力共通処理  重要なのでログファイルにも記載
    //
    public static void i(String tag, String message) {
        Log.i(tag, message);

        // Same path as e() with an "I/" prefix in the file.
        if (thiz != null) {
            thiz.writeLogFile("I/" + tag + ": " + message + "\n");
        }
    }

    // ------------------------------------------------------------
    // Logcatへの出力共通処理
    //
    public static void i(String tag, String format, Object... args) {
        i(tag, String.format(format, args));
    }


    // ------------------------------------------------------------
    // Logcatへの出力共通処理  ログファイルにも記載
    //
    public static void w(String tag, String message) {
        Log.w(tag, message);

        // Same path as e() with a "W/" prefix in the file.
        if (thiz != null) {
            thiz.writeLogFile("W/" + tag + ": " + message + "\n");
        }
    }

    // ------------------------------------------------------------
    // Logcatへの出力共通処理
    //
    public static void w(String tag, String format, Object... args) {
        w(tag, String.format(format, args));
    }


    /**
     * Static wrappers that let other code in the package reach private instance methods;
     * acceptLogFile runs the .sdset move filter, flush closes the log file, and trimLogs reruns
     * pruning with the current bLogEnable.
     */
    static boolean acceptLogFile(MyLog log, File dir, String name) {
        return log.acceptSdsetFile(dir, name);
    }

    static void flush(MyLog log) {
        log.closeLogFile();
    }

    static void trimLogs(MyLog log) {
        log.deleteOldLog();
    }

    // ---------------------------------------------------
    // dirWork領域からdirSdSetへsdsetファイルを移動する
    private boolean acceptSdsetFile(File dir, String name) {
        // Used as a FilenameFilter over dirWork: each .sdset name is moved into dirSdSet as a side
        // effect, and returning false keeps the list that listFiles returns empty.
        if (name.endsWith(".sdset")) {
            try {
                // ファイルコピーの実処理
                File srcFile = new File(G.dirWork, name);
                // A file with the same name already in dirSdSet is overwritten.
                File dstFile = new File(G.dirSdSet, name);
                Log.d(TAG, String.format("Copy:%s->%s", srcFile.getAbsolutePath(), dstFile.getAbsolutePath()));

                FileChannel inChannel, outChannel;
                FileInputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos = new FileOutputStream(dstFile);

                inChannel = fis.getChannel();
                outChannel = fos.getChannel();

                // ファイルサイズ取得        inChannelからoutChannelにコピーする
                final long fileSize = inChannel.size();
                // transferTo may copy fewer bytes than requested; a short copy removes the partial
                // destination and keeps the source.
                if (fileSize != inChannel.transferTo(0, fileSize, outChannel)) {
                    // 転送バイト数がファイルサイズと一致しない場合はコピー先を削除
                    dstFile.delete();
                } else {
                    // The source is deleted only after the full size was transferred, which turns
                    // the copy into a move.
                    srcFile.delete();
                }
                fis.close();
                fos.close();
            } catch (Exception e) {
                Log.e(TAG, "acceptSdsetFile():" + e.getClass().getSimpleName());
            }
        }
        return false;
    }


    // ---------------------------------------------------
    // デバイス情報をDeviceInfo.txtに書き出し、フォルダ新規作成時はsdsetファイルを移動する
    private void writeDeviceInfo() {
        try {
            // Runs on the thread started by the constructor, so it does not block construction.
            if (G.dirSdSet == null) throw new IOException();

            File file = new File(G.dirSdSet, "DeviceInfo.txt");
            FileOutputStream fos = new FileOutputStream(file);
            // machineInfo uses \n line ends; they are converted to CRLF and encoded as MS932, the
            // same as the log files.
            fos.write(machineInfo().replace("\n", "\r\n").getBytes("MS932"));
            fos.close();
            G.refreshContentDB(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "onCreate():" + e.getClass().getSimpleName());
        }

        // Moves happen only in a run where checkMyDirUsable created the public folder.
        if (bDirMoved) {
            try {
                // フィルタ内で移動を行う（戻り値は使わない）
                G.dirWork.listFiles(this::acceptSdsetFile);
            } catch (Exception e) {
                Log.e(TAG, "writeDeviceInfo():" + e.getClass().getSimpleName());
            }
        }
    }


    // ---------------------------------------------------
    // ログのテキストをファイルへ書き出し
    private synchronized void writeLogFile(String logText) {
        // synchronized so that writes from different threads do not interleave; returns quietly
        // when logging is off or the file failed to open.
        if (logStream == null) return;

        try {
            String strMsg = logText.replace("\n", "\r\n");
            logStream.write(strMsg.getBytes("MS932"));
        } catch (Exception e) {
            Log.e(TAG, "writeLogFile():" + e.getClass().getSimpleName());
        }
    }


    // ---------------------------------------------------
    public void onCreate(Bundle savedInstanceState) {
        // Only reports the missing folder; the constructor has already skipped all setup in this
        // case.
        if (G.dirSdSet == null) {
            G.showErrorDialog(R.raw.err_files_unavailable);
        }
    }

    // ---------------------------------------------------
    // メインスレッドでログファイルを閉じる
    public void onDestroy() {
        // Posted rather than called directly, so the close runs on the main thread whichever
        // thread calls onDestroy.
        handler.post(this::closeLogFile);
    }

    // -----------------------------------------------------------------
    // 隠しコマンドの実行     ログ機能のオン／オフ
    // -----------------------------------------------------------------
    public void onSecretCmd(int cmdId) {
        // 22222 sets the stored enable_log flag and 44444 clears it; any other id does nothing.
        if (cmdId == 22222) {
            G.ClickSound();
            G.toast("ログ機能オン");
            G.setSpFlag("enable_log", true);
        } else if (cmdId == 44444) {
            G.ClickSound();
            G.toast("ログ機能オフ");
            G.setSpFlag("enable_log", false);
        }
    }

    /**
     * 日時付きのログファイルをdirSdSetに作成して開く
     */
    private void openLogFile() {
        try {
            if (G.dirSdSet == null) throw new IOException();

            GregorianCalendar cur = new GregorianCalendar();
            // The name is LOG_ plus the current time to the second; this fixed-width pattern is
            // what makes deleteOldLog's string sort chronological.
            String fileName = "LOG_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.JAPAN).format(cur.getTimeInMillis()) + ".txt";
            File fileLog = new File(G.dirSdSet, fileName);

            // Creates or truncates the file; on any failure logStream stays null and nothing is
            // written to a file.
            logStream = new FileOutputStream(fileLog);
        } catch (Exception e) {
            Log.e(TAG, "openLogFile():" + e.getClass().getSimpleName());
        }
    }

    /**
     * 機器の情報をまとめてテキストで表示
     * 1行ごとに区切って文字列になる
     *
     * @return 改行区切りのテキスト
     */
    @SuppressLint("ObsoleteSdkInt")
    private String machineInfo() {
        String text = "";
        text += "このファイルはトラブル解析時に参照するための\n";
        text += "アプリやデバイスに関する情報を記録した物です。\n";
        text += "山座同定ナビ掲示板等でトラブルを報告いただく\n";
        text += "場合には、このテキストを張り付けて頂けると助\n";
        text += "助かります。\n\n";

        // Each section has its own try, so a failure in one still leaves the header and the other
        // sections in the text.
        try {
            PackageManager pm = G.App.getPackageManager();
            String packageName = G.App.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            text += "＜＜＜ アプリ情報 ＞＞＞\n";
            text += "パッケージ名：" + packageName + "\n";
            text += "バージョン番号：" + packageInfo.versionName + "\n";
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName());
        }


        try {
            text += "＜＜＜ デバイス情報 ＞＞＞\n";
            text += "ブランド名：" + Build.BRAND + "\n";
            // First entry of SUPPORTED_ABIS, the device's preferred ABI.
            text += "ネイティブコードの命令セット：" + Build.SUPPORTED_ABIS[0] + "\n";
            text += "デバイス名：" + Build.DEVICE + "\n";
            text += "変更番号：" + Build.ID + "\n";
            text += "製造者名：" + Build.MANUFACTURER + "\n";
            text += "モデル名：" + Build.MODEL + "\n";
            text += "製品名：" + Build.PRODUCT + "\n";
            text += "OSバージョン番号：" + Build.VERSION.RELEASE + "\n";
            text += "APIバージョン情報：" + Build.VERSION.SDK_INT + "\n";
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName());
        }

        try {
            ActivityManager am = (ActivityManager) G.App.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            long memory = mi.totalMem;
            // Converts bytes to whole megabytes, truncating: 3,900,000,000 bytes gives 3719 MB.
            memory = memory / (1024 * 1024);
            text += "RAM容量：" + memory + "MB\n";
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName());
        }
        return text;
    }

    /**
     * 未処理例外をキャッチしてERR_ファイルに記録し、本来の例外処理へ渡す
     */
    public class UncaughtExcHandler implements Thread.UncaughtExceptionHandler {
        // 本来の例外処理
        public final Thread.UncaughtExceptionHandler savedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        public Context appContext;

        public UncaughtExcHandler(Context context) {
            appContext = context;
        }

        @Override
        public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
            Log.e(TAG, "UncaughtExcHandler()");
            // Writes the full stack trace to a new ERR_ file in dirSdSet, named like the LOG_
            // files, with CRLF line ends and MS932 bytes.
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));

                String strErrMsg = sw.toString().replace("\n", "\r\n");

                // Without a public folder nothing is written, but the exception is still forwarded
                // below.
                if (G.dirSdSet == null) throw new IOException();

                GregorianCalendar cur = new GregorianCalendar();
                String fileName = "ERR_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.JAPAN).format(cur.getTimeInMillis()) + ".txt";
                File file = new File(G.dirSdSet, fileName);

                FileOutputStream out = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(out);
                // The bytes go straight to out; closing the writer also closes out.
                out.write(strErrMsg.getBytes("MS932"));
                writer.flush();
                writer.close();
            } catch (Exception e2) {
                Log.e(TAG, "onCreate():" + e2.getClass().getSimpleName());
            }

            // Forwards to whichever handler was the default when this object was built, if there
            // was one.
            if (savedUncaughtExceptionHandler != null) {
                savedUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }
}
