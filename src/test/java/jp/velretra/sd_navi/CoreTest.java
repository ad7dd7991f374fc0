package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Terrain data: SD-card files, their errors and the choice from the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static void sdData(String name, String text) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "SanzaDoutei." + name + ".bin"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void badSdDataFallsBackToTheBuiltInData() throws Exception {
        sdData("all", "NOT TERRAIN DATA\n");
        start(null);
        assertTrue(dialogShown("地形データが正しくありません"));
        assertTrue(lastToastHas("テスト用内蔵地形データ\n初期化完了"));

        sdData("all", "SDCORE-STUB-DATA 2\n1 35.0 138.0 1000 山\n");
        start(null);
        assertTrue(dialogShown("地形データのバージョンが違います"));
        assertTrue(lastToastHas("テスト用内蔵地形データ\n初期化完了"));
    }

    @Test
    public void sdDataIsUsedAndAnotherOneIsChosenFromTheMenu() throws Exception {
        sdData("all", "SDCORE-STUB-DATA 1\n1 35.241389 138.810556 1504 テスト山\n");
        MainActivity act = start(null);
        assertTrue(lastToastHas("全国版\n初期化完了"));
        draw(act);
        assertEquals("テスト山", SdcStub.GetMtName(1));

        click(act.findViewById(R.id.button_OtherSetting));
        pick(2);   // 地形データの選択
        pick(1);   // 北日本版: not there
        assertTrue(lastToastHas("北日本版"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        sdData("north", "SDCORE-STUB-DATA 1\n1 40.0 140.0 1000 北の山\n");
        click(act.findViewById(R.id.button_OtherSetting));
        pick(2);
        pick(1);
        assertEquals("jp.velretra.sd_navidata.north",
                app().getSharedPreferences("SD_NaviData", Context.MODE_PRIVATE).getString("package_id", ""));
        assertEquals(RestartActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        start(null);
        assertTrue(lastToastHas("北日本版\n初期化完了"));
    }
}
