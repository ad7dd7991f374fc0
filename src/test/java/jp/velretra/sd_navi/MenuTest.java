package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Menu tabs, help pages, the settings menu and its commands, and the raw dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static int tabColor(ImageView menu) {
        return ((BitmapDrawable) menu.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void aTouchOnABandOpensItsPanelAndASecondClosesIt() {
        MainActivity act = start(null);
        ImageView menu = act.findViewById(R.id.image_Menu);
        int closed = tabColor(menu);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, menu.getHeight() * 0.3f, 0);
        menu.dispatchTouchEvent(down);
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_Parameters).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.layout_Sensors).getVisibility());
        assertEquals(0xFF43A047, tabColor(menu));
        menu.dispatchTouchEvent(down);
        assertEquals(View.INVISIBLE, act.findViewById(R.id.layout_Parameters).getVisibility());
        assertEquals(closed, tabColor(menu));
    }

    @Test
    public void helpButtonsTakeThePageTitlesAndShowThePage() {
        MainActivity act = start(null);
        Button b = act.findViewById(R.id.button_Help1);
        assertEquals("描画と操作", b.getText().toString());
        click(b);
        WebView web = act.findViewById(R.id.webView_Help);
        assertEquals("file:///android_res/raw/help1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void errorDialogHelpOpensItsHelpPage() {
        MainActivity act = start(null);
        AlertDialog dlg = latestDialog();
        assertEquals("地形データがありません", title(dlg));
        click(dlg.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_Help).getVisibility());
        assertEquals("file:///android_res/raw/help4.html", shadowOf((WebView) act.findViewById(R.id.webView_Help)).getLastLoadedUrl());
    }

    @Test
    public void settingsMenuItemRunsItsCommand() {
        MainActivity act = start(null);
        click(act.findViewById(R.id.button_OtherSetting));
        assertEquals("設定メニュー", title(latestDialog()));
        pick(0);   // 効果音の音量
        pick(2);   // 中
        assertEquals(0.5f, G.fSoundVolume, 0);
        idle(200);
        SoundPool pool = ReflectionHelpers.getField(G.thiz, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.es_position_fix));
        G.restoreSoundVolume();
        assertEquals(0.5f, G.fSoundVolume, 0);
    }

    @Test
    public void mySetSavedFromTheMenuIsRestoredByLongPressArea1() {
        MainActivity act = start(null);
        G.gData.setDrawParameter(Data.DataId.LENS, 70, false);
        click(act.findViewById(R.id.button_OtherSetting));
        pick(3);   // マイセットに保存
        pick(0);   // マイセット1
        assertTrue(new File(G.dirSdSet, ".MySet1.sdset").exists());
        G.gData.setDrawParameter(Data.DataId.LENS, 200, false);
        View sanza = act.findViewById(R.id.image_Sanza);
        touch(sanza, 5, 5, 1000);
        pick(0);   // マイセット1
        assertEquals(70, G.gData.getDrawParameter(Data.DataId.LENS), 0.01);
    }

    @Test
    public void captureMenuSavesTheMountainImage() {
        MainActivity act = start(null);
        draw(act);
        click(act.findViewById(R.id.button_OtherSetting));
        pick(6);   // 画像のキャプチャー
        pick(2);   // 山座イメージをPNGで保存
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        assertTrue(lastToastHas("山座イメージを下記に保存しました"));
    }

    @Test
    public void beamWithNfcOffAsksAndYesOpensTheSettings() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity act = start(null);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(false);
        click(act.findViewById(R.id.button_OtherSetting));
        pick(6);   // 画像のキャプチャー
        pick(1);   // Androidビーム
        AlertDialog dlg = latestDialog();
        assertEquals("NFC・Androidビームがオフです", title(dlg));
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void aMenuLineThatIsNotLabelAndTargetIsNotImplemented() {
        start(null);
        ReflectionHelpers.setStaticField(G.class, "saMenu", new String[]{"メニュー", "ラベルだけの行"});
        G.onMenuItemClick(null, 0);
        assertTrue(lastToastHas("まだ未実装です"));
    }
}
