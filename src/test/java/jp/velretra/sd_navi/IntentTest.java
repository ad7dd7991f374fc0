package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** Intents: geo: URI, .sdset file, an extra bundle, a parameter query and the copy mode. */
@RunWith(RobolectricTestRunner.class)
public class IntentTest {
    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri, app(), MainActivity.class);
    }

    private static Uri sdset(String name, String text) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void geoUriPinsThePositionAndAnUnknownOneIsRefused() {
        MainActivity act = start(view(Uri.parse("geo:35.5,138.8")));
        idle(200);
        TextView stat = act.findViewById(R.id.text_GpsStat);
        assertEquals("定点", stat.getText().toString());
        assertTrue(stat.isShown());   // at the top right, outside every panel
        assertEquals(act.findViewById(R.id.base_layout).getWidth(), stat.getRight());
        assertEquals(0, stat.getTop());
        assertTrue(lastToastHas("撮影位置を固定しました"));
        act.onNewIntent(view(Uri.parse("geo:10.0,10.0")));
        assertTrue(lastToastHas("不明なURI"));
    }

    @Test
    public void sdsetFileSetsTheDrawParametersAndABadOneIsRefused() throws Exception {
        MainActivity act = start(view(sdset("a.sdset",
                "[SanzaDoutei_Navi]\r\nSdSetVersion=1000\r\nDistance=50000.000000\r\nLens=50.000000\r\nMt100=0\r\n")));
        assertEquals(50000, G.gData.getDrawParameter(Data.DataId.DIST), 0.1);
        assertEquals(50, G.gData.getDrawParameter(Data.DataId.LENS), 0.1);
        assertFalse(((CheckBox) act.findViewById(R.id.check_Mt100)).isChecked());
        act.onNewIntent(view(sdset("b.sdset", "SdSetVersion=1000\nDistance=2000\n")));
        assertTrue(lastToastHas("フォーマットが正しくありません"));
        assertEquals(50000, G.gData.getDrawParameter(Data.DataId.DIST), 0.1);
    }

    @Test
    public void extraBundleSetsParametersAndAQueryHandsThemBack() {
        Bundle b = new Bundle();
        b.putDouble("Distance", 30000.0);
        b.putInt("Mt200", 0);
        Intent in = new Intent(app(), MainActivity.class).putExtra("sdset", b);
        MainActivity act = start(in);
        assertEquals(30000, G.gData.getDrawParameter(Data.DataId.DIST), 0.1);
        assertFalse(((CheckBox) act.findViewById(R.id.check_Mt200)).isChecked());

        act.onNewIntent(new Intent().putExtra("request", "QueryParameters").putExtra("requester", app().getPackageName()));
        Bundle back = shadowOf(app()).getNextStartedActivity().getBundleExtra("parameters");
        assertEquals(30000, back.getDouble("Distance"), 0.1);
        assertFalse(back.getBoolean("Mt200"));
    }

    @Test
    public void copyModeCopiesAnSdsetFileIntoTheSettingsFolder() throws Exception {
        app().getSharedPreferences("SD_NaviDebug", Context.MODE_PRIVATE).edit().putBoolean("copyintent_mode", true).commit();
        start(view(sdset("c.sdset", "[SanzaDoutei_Navi]\nSdSetVersion=1000\nLens=35\n")));
        assertTrue(new File(G.dirSdSet, "c.sdset").exists());
        assertEquals(25, G.gData.getDrawParameter(Data.DataId.LENS), 0.1);
    }
}
