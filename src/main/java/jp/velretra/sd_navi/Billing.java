/*
 * Decides whether the app runs unrestricted, in trial, time-limited or past end of support, and
 * reacts to in-app purchases. onCreate opens the "Billing" preferences, registers the purchase
 * callback and F-key listener, then starts a background thread that works out the first-use time
 * and trial end and posts the end-of-support check to the main thread. Those checks set bEndTrial
 * and bEndSupport, which isLimited and isUnusable later read along with the purchase records
 * stored in preferences under keys of the form item ID plus a suffix. The cmd methods fill
 * numbered G text slots, then show a dialog.
 */
package jp.velretra.sd_navi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class Billing {
	private final String TAG = "@" + getClass().getSimpleName();
	private static final int TRIAL_DAYS = 7;
	/**
	 * Not a length of time: once the trial has ended, the first TRIAL_MINUTES minutes of every
	 * hour stay free in isLimited.
	 */
	private final int TRIAL_MINUTES = 10;

	// 週額品サブスクリプション アイテムID
	private static final String ITEM_W = "sd_navi.royalty.1week";

	// 年額品サブスクリプション アイテムID
	private static final String ITEM_Y = "sd_navi.royalty.1year";

	// 無期限品 アイテムID
	private static final String ITEM_I = "sd_navi.royalty.infinite";

	// 最終サポート日時
	private static final long END_OF_SUPPORT = G.ymdToMillis(2098,1,1) - 1;

	// 最終ご試用日時
	private static final long END_OF_TRIAL = G.ymdToMillis(2017,7,1) - 1;

	// 初回起動からの評価期間
	private static final long TRIAL_PERIOD = G.ymdToMillisDiff(0,0, TRIAL_DAYS);

	// 期限が近づいたことを通知する期間
	private static final long NOTICE_PERIOD = G.ymdToMillisDiff(0,1,0);

	// サポート終了の通知開始日時、試用終了の通知終了日時
	private static final long BEGIN_EOS_NOTICE = END_OF_SUPPORT - NOTICE_PERIOD;
	/**
	 * Once the current time reaches this point, cmdStartPurchase shows the help dialog instead of
	 * the in-trial dialog to users who have not bought anything.
	 */
	private static final long END_EOT_NOTICE = END_OF_TRIAL - NOTICE_PERIOD;

	// サポート終了・試用終了・制限通知済みフラグ
	private boolean bEndSupport = false;
	/**
	 * Set only by checkUseStart, which runs on the background thread started in onCreate, so it
	 * stays false until that run finishes.
	 */
	private boolean bEndTrial = false;
	private boolean bLimitedNoticed = false;

	// preferences 保存用
	private SharedPreferences shPre;

	// 購入完了コールバック
	public TinyIab.PurchaseCallback purchaseCallback =
			new TinyIab.PurchaseCallback() {
		@Override
		public boolean onPurchaseComplete(String sku) {
			if (sku.equals(ITEM_Y)) {
				// Lets a fresh purchase be told apart from a restored one: if the stored
				// PurchaseTime is, say, 120000 ms old, 120000 > 60000 and the "already purchased"
				// dialog is used instead.
				final long ENOUGH_TIME = 60 * 1000;
				int dlg = R.raw.dlg_purchase_success;
				long tmDiff = System.currentTimeMillis()
						- shPre.getLong(sku + ".PurchaseTime", 0);
				if (tmDiff > ENOUGH_TIME) {
					dlg = R.raw.dlg_purchase_already;
				}
				G.setText(1,  "商品名　 : 山座同定ナビ1年利用権\n");
				G.appendText("購入日時 : %s\n", getPurchaseDate(ITEM_Y));
				G.appendText("注文ID　 : %s\n", getOrderId(ITEM_Y));
				G.showYNDialog(dlg);

				// Slot 1 now holds the product, date and order ID text built above, which is
				// copied to the clipboard.
				G.copyToClipboard(G.getText(1), true);
				return true;
			}
			if (sku.equals(ITEM_I)) {
				G.toast("プロモーションコードが適用されました\n"
						+ "山座同定ナビを無期限・無料でご利用いただけます。");
				return true;
			}
			return false;
		}

		@Override
		public boolean onPurchaseError(String sku) {
			return false;
		}
	};

	// fキー押下
	private final MainActivity.OnFkeyUp onFkeyUp = this::handleFkeyUp;

	public int nNumTest = 0;

	// 利用開始日の確認
	private void checkUseStart() {
		long nowTm = G.getNowAsMillis();
		String makeThumbDir = String.format(Locale.JAPAN,
				"%s/Pictures/.ThumbsCache/",
				Environment.getExternalStorageDirectory());
		File fDir = new File(makeThumbDir);
		// File.lastModified returns 0 when the directory does not exist, so a non-zero value is
		// the time of an earlier first launch.
		long inceptionTm = fDir.lastModified();
		if (inceptionTm == 0) {
			try {
				if (! fDir.mkdir()) {
					throw new IOException();
				}
			} catch (Exception ignored) {
				MyLog.e(TAG, "Fail to create %s", makeThumbDir);
			}
			// The first launch, or a directory that could not be created, counts as starting now.
			inceptionTm = nowTm;
		}
		// Slot 12 keeps this report so that cmdShowStat can append it later.
		G.setText(12, "初回起動\n  %s\n", G.formatTime(inceptionTm));

		final String pkgNames[] = {
			"jp.velretra.sd_navi",
			"jp.velretra.sd_navidata.all",
			"jp.velretra.sd_navidata.north",
			"jp.velretra.sd_navidata.east",
			"jp.velretra.sd_navidata.west",
			"jp.velretra.sd_navidata.test"
		};
		for (String pkg : pkgNames) {
			try {
				PackageManager mgr = G.App.getPackageManager();
				PackageInfo pInfo = mgr.getPackageInfo(pkg, PackageManager.GET_META_DATA);
				G.appendText("%s\n  %sインストール\n",
						pkg, G.formatTime(pInfo.firstInstallTime));
				// The earliest time wins: if a data package was installed three days before the
				// directory appeared, its install time becomes the start of use. Packages that are
				// not installed throw and are skipped.
				inceptionTm = Math.min(inceptionTm, pInfo.firstInstallTime);
			} catch (Exception ignored) {
			}
		}
		G.appendText("利用開始日時 : %s\n", G.formatTime(inceptionTm));

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(inceptionTm + TRIAL_PERIOD);
		// Moves the evaluation end to 23:59:59 of the day TRIAL_PERIOD after first use, so the
		// last day counts in full.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		long evalTm = cal.getTimeInMillis();
		G.appendText("評価期間終了 : %s\n", G.formatTime(evalTm));

		// Cleared first so a repeated run starts from "trial not over". The trial ends at
		// whichever is later, END_OF_TRIAL or evalTm, and slot 13 records which rule applied.
		bEndTrial = false;
		if (END_OF_TRIAL > evalTm) {
			if (nowTm > END_OF_TRIAL) {
				G.setText(13, "%sで無料試用",
						G.formatDate(END_OF_TRIAL));
				bEndTrial = true;
			}
		} else {
			if (nowTm > evalTm) {
				G.setText(13, "%sで%d日間の評価",
						G.formatDate(evalTm), TRIAL_DAYS);
				bEndTrial = true;
			}
		}
	}

	// pref. キーから注文ID取得
	private String getOrderId(String itemId) {
		if (null == shPre) return "GPA.XXXX-XXXX-XXXX-XXXXX";
		return shPre.getString(itemId + ".OrderId", "????");
	}

	// pref. キーから購入日取得
	private String getPurchaseDate(String itemId) {
		if (null == shPre) return "XXXX/XX/XX-XX:XX:XX";
		return G.formatTime(shPre.getLong(itemId + ".PurchaseTime", 0));
	}

	// pref. から自動延長状態を取得
	private boolean isAutoRenewing(String itemId) {
		if (null == shPre) return true;
		return shPre.getBoolean(itemId + ".isAutoRenewing", false);
	}

	// pref. からプロモーションコード購入状態を取得
	private boolean isPromoted() {
		return isPurchased(ITEM_I);
	}

	// pref. から購入済み状態を取得
	private boolean isPurchased(String itemId) {
		// Before onCreate has set shPre, every item reads as purchased; once it is set, an item
		// counts only when its stored PurchaseState is exactly 1, and a missing key gives -1.
		if (null == shPre) return true;
		return (1 == shPre.getInt(itemId + ".PurchaseState", -1) );
	}

	// pref. から購読状態を取得
	private boolean isSubscribed() {
		return isPurchased(ITEM_I) || isPurchased(ITEM_Y);
	}

	// FKeyUp ハンドラ
	private void handleFkeyUp(int keyCode) {
		MyLog.i(TAG, "OnFkeyUp(%d)", keyCode);
		// Passes the raw key code straight to the gTinyIab test hook.
		G.gTinyIab.doTest(keyCode);
	}

	// サポート終了の確認
	private void checkEndOfSupport() {
		Button btn = G.Act.findViewById(R.id.button_Purchase);
		// Touches a view, which is why runUseStartCheck posts this method to the main looper
		// rather than calling it on its worker thread.
		btn.setEnabled(true);

		// 購入処理完了済みならエラー処理しない
		if (isSubscribed()) return;

		long nowTm = G.getNowAsMillis();
		// Subscribed users return early above, so bEndSupport keeps its previous value for them.
		if (nowTm > END_OF_SUPPORT) {
			bEndSupport = true;
			G.setText(10, G.formatDate(END_OF_SUPPORT));
			G.showErrorDialog(R.raw.err_end_support);
		} else {
			bEndSupport = false;
			if (nowTm > BEGIN_EOS_NOTICE) {
				G.setText(10, G.formatDate(END_OF_SUPPORT));
				G.showErrorDialog(R.raw.err_end_support_soon);
			}
		}
	}

	/**
	 * Package-level static entry points that forward to the private instance methods.
	 */
	static void runUseStartCheck(Billing billing) {
		billing.runUseStartCheck();
	}

	static void checkEndOfSupport(Billing billing) {
		billing.checkEndOfSupport();
	}

	static void handleFkeyUp(Billing billing, int keyCode) {
		billing.handleFkeyUp(keyCode);
	}

	// 遅延初期処理
	private void runUseStartCheck() {
		checkUseStart();

		(new Handler(Looper.getMainLooper()))
				.post(this::checkEndOfSupport);
	}

	// 利用条件の確認を依頼するダイアログ
	public void checkReadHelp() {
		G.showYNDialog(R.raw.dlg_check_read_help);
	}

	// [購入]/[購読管理] ボタン押下
	public void cmdStartPurchase() {
		// プロモーション中なら制限解除状態。
		if (isPromoted()) {
			int dlg = R.raw.dlg_promotion;

			// A promotion still shows the yearly date and order ID (slots 2 and 3) when an
			// auto-renewing yearly subscription is also active.
			if (isPurchased(ITEM_Y) && isAutoRenewing(ITEM_Y)) {
				dlg = R.raw.dlg_promotion_and_subs;
				G.setText(2,  getPurchaseDate(ITEM_Y));
				G.setText(3, getOrderId(ITEM_Y));
			}
			G.setText(1,  getPurchaseDate(ITEM_I));

			G.showYNDialog(dlg);
			return;
		}

		// 購読管理
		int yn;
		if (isPurchased(ITEM_Y) && isAutoRenewing(ITEM_Y)) {
			// 年額通常購入で自動延長オン
			yn = R.raw.dlg_subs_auto;
			G.setText(1,  getPurchaseDate(ITEM_Y));
			G.setText(2,  getOrderId(ITEM_Y));
		} else if (isPurchased(ITEM_Y) && !isAutoRenewing(ITEM_Y)) {
			// 年額通常購入で自動延長オフ
			yn = R.raw.dlg_subs_noauto;
			G.setText(1,  getPurchaseDate(ITEM_Y));
			G.setText(2,  getOrderId(ITEM_Y));
		} else {
			// 購入前
			long nowTm = G.getNowAsMillis();
			// Only the "not purchased" branch depends on time.
			if (nowTm >= END_EOT_NOTICE) {
				checkReadHelp();
				return;
			}
			yn = R.raw.dlg_in_trial;
			G.setText(1,  G.formatDate(END_OF_TRIAL));
		}
		G.showYNDialog(yn);
	}

	// 制限操作判定
	//@ return true 制限を適用
	public boolean isLimited() {
		if (isUnusable()) return true;

		// サインアップ済みなら制限解除されてる。
		if (isSubscribed()) return false;

		// まだ終了期限に達していない
		if (! bEndTrial) return false;
		boolean bFirstNotice = ! bLimitedNoticed;
		// The first call after the trial ends shows the error dialog once and skips the toast;
		// later calls show only the toast when limited.
		if (! bLimitedNoticed) {
			// 初回の制限メッセージ
			G.setText(11, "%d", TRIAL_MINUTES);
			G.showErrorDialog(R.raw.err_end_trial);
			bLimitedNoticed = true;
		}

		// 制限時刻かどうかを判定
		Calendar cal = Calendar.getInstance();
		int minute = cal.get(Calendar.MINUTE);
		// Example: at 14:05 minute 5 < 10 and the call returns false; at 14:30 it returns true.
		if (minute < TRIAL_MINUTES)
			return false;

		if (! bFirstNotice) {
			G.toast("利用制限中です");
		}
		return true;
	}

	// 利用不可判定
	public boolean isUnusable() {
		// bEndSupport is set only when the current time is past END_OF_SUPPORT and nothing is
		// subscribed.
		if (! bEndSupport) return false;

		G.toast("サポート期間を終了しています。");
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreate()\n");
		// 購入トランザクションDB の参照
		shPre = G.App.getSharedPreferences("Billing",
				Context.MODE_PRIVATE);

		// 購入完了時の処理
		G.gTinyIab.setPurchaseCallback(purchaseCallback);

		// fキーハンドラ
		G.Act.SetOnFkeyUpListener(onFkeyUp);

		// 各種情報の蓄積と表示
		Thread t = new Thread(this::runUseStartCheck);
		// Runs the start-of-use check off the UI thread; its results (bEndTrial, slots 12 and 13)
		// are not ready as soon as onCreate returns.
		t.start();

	}

	// 秘密コマンド
	public void onSecretCmd(int id) {
	}

	// 年額自動延長の購入
	public void purchaseSubs() {
		G.gTinyIab.purchaseItem(ITEM_Y);
	}

	// 購入開始
	public void startPurchase() {
		if (G.Act.isDevelopperMode()) {
			G.openMenu("menu_dev_billing");
		} else {
			cmdStartPurchase();
		}
	}

	// プロモーションコード廃棄
	public void cmdDisposePromotionCode() {
		// 商品消化
		G.gTinyIab.consumeItem(ITEM_I);
	}

	// 週額ダウングレード
	public void cmdDowngradeSubscription() {
		// 週額切替
		G.gTinyIab.changeSubs(ITEM_Y, ITEM_W);
	}

	// 利用状態を表示
	public void cmdShowStat() {
		G.setText(0, "利用状態");
		// Checked in this order, so a promotion hides a subscription and any purchase hides the
		// trial state.
		G.setText(1,  "<<< %s >>>\n", isPromoted() ? "プロモーションコードで制限解除"
				: isSubscribed() ? "定期購入済み"
				: ! bEndTrial    ? "試用・評価期間中"
				: "▼▼ 利用時間制限中 ▼▼");

		final String itemIds[] = {ITEM_I, ITEM_Y, ITEM_W };

		for (String item : itemIds) {
			G.appendText("[%s] %s\n", item, isPurchased(item) ? "購入済":"未購入");
			if (isPurchased(item)) {
				G.appendText("  購入日時   : %s\n", getPurchaseDate(item));
				G.appendText("  オーダーID : %s\n", getOrderId(item));
				G.appendText("  自動更新 : %s\n",
						isAutoRenewing(item) ? "YES" : "NO");
			}
		}

		// Appends the first-launch report that checkUseStart left in slot 12.
		G.appendText(G.getText(12));

		G.showYNDialog(R.raw.dlg_generic);

		G.copyToClipboard(G.getText(1), true);
	}

	// 試用条件を表示
	public void cmdShowTrialTerm() {
		G.setText(0, "試用条件");
		G.setText(1, "");

		G.appendText("試用期限　　 : %s\n", G.formatTime(END_OF_TRIAL));
		G.appendText("評価期間　　 : %d日間\n", TRIAL_DAYS);
		G.appendText("試用告知終了 : %s\n", G.formatTime(END_EOT_NOTICE));
		G.appendText("制限利用時間 : 毎時00～%d分\n", TRIAL_MINUTES);
		G.appendText("サポート終了 : %s\n", G.formatTime(END_OF_SUPPORT));
		G.appendText("終了告知開始 : %s\n", G.formatTime(BEGIN_EOS_NOTICE));

		G.showYNDialog(R.raw.dlg_generic);
	}
}
