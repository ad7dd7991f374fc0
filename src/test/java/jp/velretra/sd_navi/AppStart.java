package jp.velretra.sd_navi;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): MainActivity under Robolectric, with an optional intent data URI
 * from -Dstart.uri (a geo: URI or the path of a .sdset file). Prints the toasts and dialogs that
 * showed and writes target/screen.png. The default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String uri = System.getProperty("start.uri", "");
        Intent intent = new Intent(AppHost.app(), MainActivity.class);
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri.startsWith("geo:") ? Uri.parse(uri) : Uri.fromFile(new File(uri)));
        }
        MainActivity act = AppHost.start(intent);
        AppHost.idle(2000);

        for (String s : AppHost.toasts) System.out.println("[toast] " + s.replace("\n", " / "));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("[dialog] " + AppHost.title(d) + ": " + AppHost.message(d).replace("\n", " / "));
        }
        System.out.println("[button_Draw] " + (act.findViewById(R.id.button_Draw).isEnabled() ? "enabled" : "disabled"));

        View decor = act.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] " + png.getAbsolutePath());
    }
}
