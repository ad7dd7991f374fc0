/*
 * Captures the on-screen drawing into a bitmap and then does one of three things with it: saves it
 * as a timestamped PNG under the public Pictures/Screenshots folder, draws a caption onto the
 * mountain image in place, or writes it to a work file and offers it through Android Beam.
 * captureImage picks the path by mode and calls capture, startAndroidBeam or drawCaption. Each of
 * these copies the view's drawing cache into a new bitmap before turning the cache off again.
 * setupAndroidBeam checks NFC support and state, and when NFC or Beam is off it stores in
 * strAction which settings screen to open. openAbSetting later reads strAction, so onCreate runs
 * the check once beforehand.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

//---------------------------------------------------------------------------------
//  スクリーンショット・Android ビーム
//---------------------------------------------------------------------------------
//  captureImage(mode) の設定に応じて描画画像をスクリーンショットしてファイルに保存する。
//
//  また、
//  （１）山座画像を Android ビームを利用して送れる状態にする。
//  （２）描画自身に注釈テキストを書き込む。
//  その場合は元図は上書きされてしまう。
//---------------------------------------------------------------------------------
public class Capture {
    private final String TAG = "@" + getClass().getSimpleName();
    /**
     * Written only by setupAndroidBeam, when NFC or Beam is switched off, and read by
     * openAbSetting to choose which settings screen to open.
     */
    private String strAction;                   // 設定画面へ飛ぶインテント名

    //----------------------------------------------------------------------------------------
    //	▼▼▼ スクリーンショット（ビューの画像をPNGファイル保存するだけの手続き） ▼▼▼
    //----------------------------------------------------------------------------------------
    private void capture(View view, String strNote) {
        MyLog.d(TAG, "captureImage(%s)", strNote);

        // ＜０＞スクリーンショットする
        view.setDrawingCacheEnabled(true);
        // When the view yields no cached bitmap, the method returns silently, with no toast and no
        // sound.
        Bitmap bmp0 = view.getDrawingCache();
        if (bmp0 == null)
            return;
        // The copy is taken while the cache is enabled, because disabling the cache on the next
        // line releases the cached bitmap.
        Bitmap bmp1 = Bitmap.createBitmap(bmp0);
        view.setDrawingCacheEnabled(false);

        // ＜１＞ファイル名の設定(使用可能かのチェックはしていない)
        File dirCapture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots");
        // The pattern gives eight date digits, a dash and six time digits, so two captures within
        // the same second share a name and the second overwrites the first (append is false).
        String yyyyMMdd = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.JAPAN).format(G.getNowAsMillis());
        File fileOut = new File(dirCapture + "/Screenshot_" + yyyyMMdd + ".png");

        // ＜２＞画面キャプチャー
        FileOutputStream fos = null;
        boolean success = false;
        // mkdir creates only the last folder level and its result is ignored; if the folder still
        // cannot be used, FileOutputStream throws and the save is treated as a failure.
        try {
            //noinspection ResultOfMethodCallIgnored
            fileOut.getParentFile().mkdir();
            fos = new FileOutputStream(fileOut, false); //上書き
            bmp1.compress(Bitmap.CompressFormat.PNG, 100/*0-100*/, fos);
            fos.flush();
            success = true;
        } catch (Exception e) {
            // 失敗として扱う
        } finally {
            // Even after a complete write, a failed close flips success back to false, so the user
            // sees the failure toast.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ie) {
                // クローズに失敗した場合も失敗扱い
                success = false;
            }
        }

        //＜３＞結果の通知とメディアスキャン
        if (!success) {
            // On failure the error sound plays and the method returns before the media scan, so no
            // broken file is registered.
            G.toast("%sイメージの作成に失敗しました。\n%s", strNote, fileOut.getAbsolutePath());
            G.effectSound(R.raw.es_error);
            return;
        }

        G.toast("%sイメージを下記に保存しました。\n%s", strNote, fileOut.getAbsolutePath());
        G.ClickSound();                    //クリック音

        //----------------------------------------------
        // メディアスキャンの実行
        //----------------------------------------------
        String filePath = fileOut.getAbsolutePath();
        String[] paths = new String[]{filePath};    //複数のファイルをスキャンするなら複数の要素を格納
        String[] mimeTypes = new String[]{"image/png"};
        // Registers the new PNG with the media store so gallery apps can list it; the scan runs
        // asynchronously and the callback only logs the path and the resulting uri.
        MediaScannerConnection.scanFile(G.App, paths, mimeTypes,
                (path, uri) -> {
                    MyLog.d(TAG, "Media-Scanned " + path + ":");
                    MyLog.d(TAG, "    -> uri=" + uri);
                });
    }

    //---------------------------------------------------------------------------------
    // （２）描画自身に注釈テキストを書き込む。その場合は元図は上書きされてしまう
    //---------------------------------------------------------------------------------
    private void drawCaption() {
        MyLog.d(TAG, "drawCaption()");

        final int MAX_TEXT_SIZE = 1000;
        final String TEXT_CAPTION = "山座イメージの作成には国土地理院の測量成果を使用しています";

        //-----------------------------------------------------------------------------------
        // メインの ImageView オブジェクトを取得
        //-----------------------------------------------------------------------------------
        ImageView iv = G.Act.findViewById(R.id.image_Sanza);
        View baseLayout = G.Act.findViewById(R.id.base_layout);
        int baseWidth = baseLayout.getWidth();
        View button = G.Act.findViewById(R.id.button_Draw);
        int buttonWidth = button.getWidth();
        int ivWidth = iv.getWidth();
        // Worked example: base layout 1080 wide, button 200, ImageView 960 gives hMargin 960 -
        // (1080 - 200) = 80, and maxWidth on the next line is (960 - 160) * 0.9 = 720.
        int hMargin = ivWidth - (baseWidth - buttonWidth);
        float maxWidth = (ivWidth - hMargin * 2) * 0.9f;

        //-----------------------------------------------------
        // 画面描画を静止画として View にキャプチャー
        //-----------------------------------------------------
        iv.setDrawingCacheEnabled(true);
        Bitmap bmp0 = iv.getDrawingCache();
        if (bmp0 == null)
            return;
        Bitmap bmp1 = Bitmap.createBitmap(bmp0);
        iv.setDrawingCacheEnabled(false);

        //-----------------------------------------------------------------------------------
        // 解像度に合わせてフォントサイズを決定
        //-----------------------------------------------------------------------------------
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 0, 100));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int fs0 = MAX_TEXT_SIZE; //大き過ぎる数値
        Rect bounds = new Rect();
        int fontSize;
        // Starts far too large and shrinks the size by 5% per step in integer arithmetic (1000,
        // 950, 902, 856, ...) until the measured caption width fits in maxWidth; bounds keeps that
        // last measurement for the positioning below.
        while (true) {
            fs0 = fs0 * 95 / 100;
            paint.setTextSize(fs0);
            paint.getTextBounds(TEXT_CAPTION, 0, TEXT_CAPTION.length(), bounds);
            if ((bounds.right - bounds.left) > maxWidth)
                continue;
            fontSize = fs0;
            break;
        }
        MyLog.d(TAG, "TextSize=%d", fontSize);

        //-----------------------------------------------------------------------------------
        // フォントサイズに合わせてキャプチャー画像に注釈テキストを追記
        //-----------------------------------------------------------------------------------
        // The baseline sits 1.2 text heights above the bottom of the view, so the descenders stay
        // inside the image.
        float bottomMargin = (bounds.bottom - bounds.top) * 1.2f;
        // Centres the caption in the width left after hMargin on each side; with ivWidth 960,
        // hMargin 80 and a text width of 700 this gives 80 + (960 - 700 - 160) / 2 = 130.
        float posX = hMargin + (ivWidth - (bounds.right - bounds.left) - hMargin * 2) / 2f;
        float posY = iv.getHeight() - bottomMargin;
        // The text is drawn on the copied bitmap, which setImageBitmap then installs as the
        // ImageView's picture, so the original drawing is replaced.
        Canvas canvas = new Canvas(bmp1);
        canvas.drawText(TEXT_CAPTION, posX, posY, paint);

        //-------------------------------------------------------------------------------------
        // 書き込みの終わったキャプチャー画像を ImageVew にアタッチ
        //-------------------------------------------------------------------------------------
        iv.setImageBitmap(bmp1);
    }

    //----------------------------------------------------------------------------------------
    // uris のセットを行う。使用できなければその理由を返す。
    //----------------------------------------------------------------------------------------
    @SuppressLint("ObsoleteSdkInt")
    private String setupAndroidBeam(Uri[] uris) {
        // A null result means Beam is usable and, when the feature is on, uris has been passed to
        // the adapter. The value "OFF" is a marker that the caller compares against. Any other
        // string is a message to show the user.
        String reason = null;

        //-----------------------------------------------------------------------------------------
        // 端末にNFC機能が無いようなので無駄な努力をしないように
        //-----------------------------------------------------------------------------------------
        if (!G.App.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            MyLog.w(TAG, "setupAndroidBeam : NO NFC");
            reason = "この端末にはNFC機能が無いためこの機能は使用できません。";
        }

        //-----------------------------------------------------------------------------------------
        // NFC & AndroidBeam on/off チェック
        //-----------------------------------------------------------------------------------------
        if (reason == null) {
            // The NFC check comes before the Beam check, so strAction points to the NFC screen
            // first and to the Beam sharing screen only when NFC itself is on.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(G.App);
            if ((nfcAdapter == null) || (!nfcAdapter.isEnabled())) {
                MyLog.w(TAG, "setupAndroidBeam : NFC=off");
                reason = "OFF";
                strAction = Settings.ACTION_NFC_SETTINGS;
            } else if (!nfcAdapter.isNdefPushEnabled()) {
                MyLog.w(TAG, "setupAndroidBeam : AndroidBeam=off");
                reason = "OFF";
                strAction = Settings.ACTION_NFCSHARING_SETTINGS;
            } else {
                // 機能 on の場合のみ uris を設定
                nfcAdapter.setBeamPushUris(uris, G.Act);
            }
        }

        return reason;
    }

    //------------------------------------------------------------------------------------------
    // 「山座ビーム」ボタンがクリックされた時の処理
    // キャプチャー画像をAndroidビームで送れるよう準備をする。
    //------------------------------------------------------------------------------------------
    @SuppressLint("SetWorldReadable")
    private void startAndroidBeam() {
        //-----------------------------------------------------------------------------------------
        // AndroidBeam の状態チェック。未設定 or このの端末が使用できない場合はエラーダイアログ
        //-----------------------------------------------------------------------------------------
        String reason = setupAndroidBeam(null);
        // The first call passes null and serves only as a state check; the real URI is set after
        // the file has been written.
        if (reason != null) {
            G.effectSound(R.raw.es_error);
            // "OFF" means the device has NFC but it or Beam is switched off, so a dialog is shown;
            // any other reason is shown as toast text.
            if (reason.equals("OFF")) {
                G.showYNDialog(R.raw.dlg_nfc_off);
            } else {
                G.toast(reason);
            }
            return;
        }

        //-----------------------------------------------------------------------------------------
        // AndroidBeam 可能ならば Android ビームで送受信する png ファイルを作成して uri を設定
        //-----------------------------------------------------------------------------------------
        File filePng = new File(G.dirWork, "SD_Navi-Image.png");
        // The file name is fixed, so each Beam preparation overwrites the previous image in
        // G.dirWork.
        MyLog.d(TAG, "startAndroidBeam : filePng=%s", filePng);

        //-----------------------------------------------------
        // 山座イメージファイル作成
        //-----------------------------------------------------
        try {
            //-----------------------------------------------------
            // 画面キャプチャー
            //-----------------------------------------------------
            View iv = G.Act.findViewById(R.id.image_Sanza);
            iv.setDrawingCacheEnabled(true);
            Bitmap bmp0 = iv.getDrawingCache();
            // A missing cache is thrown as an exception so that it takes the same failure path as
            // a write error.
            if (bmp0 == null)
                throw new Exception();
            Bitmap bmp1 = Bitmap.createBitmap(bmp0);
            iv.setDrawingCacheEnabled(false);

            //-----------------------------------------------------
            // ImageView の内容を Png ファイル生成
            //-----------------------------------------------------
            FileOutputStream fos = new FileOutputStream(filePng, false);   //上書き
            bmp1.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            MyLog.e(TAG, "startAndroidBeam : Fail to create %s", filePng);
            G.toast("山座イメージの作成に失敗しました。");
            G.effectSound(R.raw.es_error);
            return;
        }
        // Makes the file readable by other processes, so it can be opened through the file URI; if
        // this fails the error is ignored and preparation continues.
        try {
            //noinspection ResultOfMethodCallIgnored
            filePng.setReadable(true, false);
        } catch (Exception e) {
            // 読み取り権限の設定失敗は無視する
        }

        //-----------------------------------------------------------------------------------------
        // AndroidBeam に png ファイル uri を設定
        //-----------------------------------------------------------------------------------------
        reason = setupAndroidBeam(new Uri[]{Uri.fromFile(filePng)});
        // Runs after the second setupAndroidBeam call has handed the file URI to the adapter.
        G.effectSound(R.raw.es_position_fix);
        G.toast("山座イメージをAndroidビームで送る準備ができました。\n端末を背中合わせに近づけてください。");
    }

    //----------------------------------------------------------------------------------------
    // mode に応じてスクリーンショット・Android ビーム・注釈の書き込みを行う
    //----------------------------------------------------------------------------------------
    public void captureImage(int mode) {
        View view;
        // Any mode other than 0 to 3 does nothing.
        switch (mode) {
            case 0: //  0=全体
                view = G.Act.findViewById(android.R.id.content);
                capture(view, "画面");
                break;
            case 1: //  1=山座ビーム
                startAndroidBeam();
                break;
            case 2: //  2=山座
                view = G.Act.findViewById(R.id.image_Sanza);
                capture(view, "山座");
                break;
            case 3: //  3=注釈のみ(山座限定)
                drawCaption();
                break;
        }
    }

    //----------------------------------------------------------------------------------------
    // 初期化(Android ビームの状態確認)
    //----------------------------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState) {
        // The returned reason is discarded; the call is made only so that strAction is set before
        // openAbSetting can be used.
        setupAndroidBeam(null);
    }

    //----------------------------------------------------------------------------------------
    // Android ビーム「設定」ボタンがクリックされた時
    //----------------------------------------------------------------------------------------
    @SuppressLint("ObsoleteSdkInt")
    public void openAbSetting() {
        // strAction の設定画面に飛ぶ。無ければ設定画面全体
        Intent intent = new Intent(strAction);
        // The activity is started from the application context rather than an activity, which is
        // why it needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            G.App.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When the device has no screen for the stored action, the general settings screen is
            // opened instead.
            intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.App.startActivity(intent);
        }
    }
}
