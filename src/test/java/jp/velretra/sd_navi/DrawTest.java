package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Drawing from the default position and direction, and the touches on the drawn image. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    private static final int ASHITAKA = 8;   // index of 愛鷹山 in the built-in data
    private static final int AMAGI = 2;      // 天城山
    private MainActivity act;
    private ImageView sanza;

    @Before
    public void setUp() {
        act = start(null);
        sanza = act.findViewById(R.id.image_Sanza);
        draw(act);
    }

    /** View coordinates of a mountain's mark, or null when it is not in the image. */
    private static float[] markOf(int idx) {
        int[] wh = SdcStub.GetMtDimension();
        byte[] px = SdcStub.GetMtPixels();
        for (int i = 0; i < px.length; i++) {
            if (px[i] == idx) return new float[]{i % wh[0] + 3, i / wh[0] + 3};
        }
        return null;
    }

    @Test
    public void drawShowsMountainsInViewAndATapNamesOne() {
        assertTrue(sanza.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) sanza.getDrawable()).getBitmap();
        float[] p = markOf(ASHITAKA);
        assertNotNull(p);
        assertNotNull(markOf(AMAGI));
        assertEquals(0xFFFF1744, bmp.getPixel((int) p[0] - 3, (int) p[1] - 3));
        assertTrue(act.findViewById(R.id.button_SaveParameter).isEnabled());

        tap(sanza, p[0], p[1]);
        assertTrue(lastToastHas("愛鷹山"));
        assertTrue(lastToastHas("標高 1504m"));
    }

    @Test
    public void uncheckingACategoryRemovesItsMountains() {
        act.findViewById(R.id.check_Mt200).performClick();
        runUntil(() -> !G.gSdCoreIf.isBusy() && markOf(ASHITAKA) == null, 5000);
        assertNull(markOf(ASHITAKA));
        assertNotNull(markOf(AMAGI));
    }

    @Test
    public void doubleTapLeftOfCentreTurnsTheViewLeft() {
        double before = G.gSdCoreIf.getLatestParam().gDir;
        float x = sanza.getWidth() / 4f, y = sanza.getHeight() / 2f;
        doubleTap(sanza, x, y);
        runUntil(() -> G.gSdCoreIf.getLatestParam().gDir < before, 5000);
        assertTrue(G.gSdCoreIf.getLatestParam().gDir < before - 10);
    }

    @Test
    public void longPressBottomRightSavesAndRestoreListsNewestFirst() {
        touch(sanza, sanza.getWidth() - 5, sanza.getHeight() - 5, 1000);
        AlertDialog dlg = latestDialog();
        assertNotNull(dlg);
        assertEquals("描画条件の保存", title(dlg));
        ((EditText) dlg.findViewById(R.id.edit_SaveName)).setText("b_far");
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(new File(sdsetDir(), "b_far.sdset").exists());

        G.gData.setDrawParameter(Data.DataId.DIST, 20000, false);
        act.findViewById(R.id.button_SaveParameter).performClick();
        dlg = latestDialog();
        ((EditText) dlg.findViewById(R.id.edit_SaveName)).setText("a_near");
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));

        act.findViewById(R.id.button_RestoreParameter).performClick();
        dlg = latestDialog();
        assertArrayEquals(new CharSequence[]{"b_far", "a_near"}, shadowOf(dlg).getItems());
        shadowOf(dlg).clickOnItem(0);
        assertEquals(100000, G.gData.getDrawParameter(Data.DataId.DIST), 1);
    }

    @Test
    public void longPressOnGpsStatPinsTheViewpointToTheTouchedMountain() {
        float[] p = markOf(ASHITAKA);
        tap(sanza, p[0], p[1]);
        TextView stat = act.findViewById(R.id.text_GpsStat);
        touch(stat, 5, 5, 1000);
        assertEquals("定点", stat.getText().toString());
        assertTrue(lastToastHas("愛鷹山に視点を移動"));

        draw(act);
        assertEquals(35.241389, G.gSdCoreIf.getLatestParam().gLat, 1e-4);
        tap(stat, 5, 5);
        assertEquals("GPS", stat.getText().toString());
        assertTrue(lastToastHas("撮影位置の固定を解除しました"));
    }

    @Test
    public void secretTapsTurnDeveloperModeAndTheLogFileOn() {
        int w = sanza.getWidth(), h = sanza.getHeight();
        float[][] area = {{w / 6f, h / 6f}, {w / 2f, h / 6f}, {w * 5 / 6f, h / 6f}, {w / 6f, h / 2f}};
        for (int a : new int[]{1, 2, 2, 4, 3, 1}) tap(sanza, area[a - 1][0], area[a - 1][1]);
        assertTrue(act.isDevelopperMode());
        assertTrue(toasts.contains("開発者モード・オン"));

        act.findViewById(R.id.button_OtherSetting).performClick();
        CharSequence[] items = shadowOf(latestDialog()).getItems();
        assertEquals("開発者用：課金テスト", items[items.length - 1].toString());

        idle(3000);   // a new number
        for (int i = 0; i < 5; i++) tap(sanza, area[1][0], area[1][1]);
        assertTrue(G.getSpFlag("enable_log"));
    }

    @Test
    public void scaleDoubleTapTakesTheNearestTickAndTapInterpolates() {
        act.findViewById(R.id.text_Distance).performClick();
        FrameLayout frame = act.findViewById(R.id.frame_ValueSetter);
        assertEquals(View.VISIBLE, frame.getVisibility());
        View scale = frame.getChildAt(0);
        scale.layout(0, 0, 400, 100);
        scale.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        // ticks 2..300 km over 9 equal segments of 361 px from x=20: 10 km is the 4th tick, x=140
        doubleTap(scale, 142, 50);
        idle(500);
        assertEquals(10000, G.gData.getDrawParameter(Data.DataId.DIST), 0.1);
        assertEquals("視程　  10.0Km", ((TextView) act.findViewById(R.id.text_Distance)).getText().toString());

        tap(scale, 160, 50);   // half way from 10 km to 20 km
        assertEquals(15000, G.gData.getDrawParameter(Data.DataId.DIST), 1);
    }
}
