package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Purchase, status, the trial and the billing test keys; the store answers unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void purchaseAsksToReadTheTermsAndTheStoreIsUnavailable() {
        MainActivity act = start(null);
        assertTrue(act.findViewById(R.id.button_Purchase).isEnabled());
        click(act.findViewById(R.id.button_Purchase));
        AlertDialog dlg = latestDialog();
        assertEquals("利用条件の確認", title(dlg));
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(lastToastHas("E100"));
    }

    @Test
    public void statusShowsTheTrialAndNothingPurchased() {
        MainActivity act = start(null);
        click(act.findViewById(R.id.button_OtherSetting));
        pick(7);   // 利用状態
        AlertDialog dlg = latestDialog();
        assertEquals("利用状態", title(dlg));
        assertTrue(message(dlg).contains("試用・評価期間中"));
        assertTrue(message(dlg).contains("[sd_navi.royalty.1year] 未購入"));
    }

    @Test
    public void drawAfterTheTrialShowsTheEndOfTrial() {
        prepare(true);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        MainActivity act = run(null);
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));   // the terrain data notice
        click(act.findViewById(R.id.button_Draw));
        assertEquals("試用期間が終了しました", title(latestDialog()));
        assertTrue(message(latestDialog()).contains("毎時00分～10分"));
    }

    @Test
    public void numberKeysReachTheBillingTestsAndOtherKeysTheDefaultHandler() {
        MainActivity act = start(null);
        ShadowLog.clear();
        assertTrue(act.onKeyUp(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7)));
        assertTrue(ShadowLog.getLogsForTag("@TinyIab").stream().anyMatch(l -> l.msg.contains("PurchaseState=-1")));
        assertFalse(act.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }
}
