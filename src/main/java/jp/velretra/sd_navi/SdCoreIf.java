/*
 * Locates an external terrain data set, streams it into the native core through SdcStub, and then
 * drives asynchronous image rendering into one Bitmap shown on an ImageView. onCreate must run
 * first, because it resolves the removable-storage OBB directory, the public Downloads directory
 * and the saved reduction ratio that SetupSdCore uses to size the bitmap. SetupSdCore probes the
 * data packages, loads one on a background task, falls back to a bundled asset on failure, and
 * then sets bSdcReady so drawImage can start. drawImage keeps at most one render task running, and
 * a main-looper Runnable copies the growing image into the view and starts any pending request
 * once that task ends. onDestroy sets a flag that every callback checks, cancels native work and
 * waits briefly for workers before resetting the core.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Locale;

public class SdCoreIf {
	public SdcParam latestParam;
	private final String TAG = "@" + getClass().getSimpleName();
	/**
	 * Set only by onDestroy and never cleared; task callbacks, drawImage and the view updater all
	 * return early once it is true.
	 */
	private boolean bOnDestroy = false;
	// 外部データの読み込み
	private MyAsyncTask setupSdCoreTask = null;
	/**
	 * Set even after an error dialog, because the bundled fallback data is loaded in that case;
	 * drawImage ignores every call until it is true.
	 */
	private boolean bSdcReady = false;
	// 描画タスク
	private MyAsyncTask makeImageTask = null;
	private SdcParam currParam = null;
	/**
	 * Holds only the newest request made while a render is running; each busy-time drawImage call
	 * overwrites it, so intermediate requests are dropped.
	 */
	private SdcParam nextParam = null;	// null=予約無し
	// 縮小倍率
	private float fMagRatio = 1f;
	// SDカード上のOBBディレクトリ
	private String strObbInSd = null;
	// Location downloads
	private String strDownloadDir = null;
	// package table
	private final PkgInfo[] pkgTbl = {
			new PkgInfo("全国版", "jp.velretra.sd_navidata.all", true),
			new PkgInfo("北日本版", "jp.velretra.sd_navidata.north", false),
			new PkgInfo("東日本版", "jp.velretra.sd_navidata.east", false),
			new PkgInfo("西日本版", "jp.velretra.sd_navidata.west", false),
			new PkgInfo("テスト版", "jp.velretra.sd_navidata.test", false),
			new PkgInfo("ベース版",	"jp.velretra.sd_navidata", false)
	};


	/**
	 * bWide only selects which out-of-memory message onPostExecute shows, wide-area or regional;
	 * strPackageId is both probed with PackageManager and used to build file names and provider
	 * URIs.
	 */
	public static class PkgInfo {
		public String strTitle;
		public String strPackageId;
		public boolean bWide;

		public PkgInfo(String title, String package_id, boolean wide) {
			strTitle = title; strPackageId = package_id; bWide = wide;
		}
	}


	/**
	 * 外部データアクセス種別
	 */
	public enum Method {
		/**
		 * NOWAY means no source was found, OBB reads a file in the data package's own OBB
		 * directory, PROVIDER reads through that package's content provider, and SDCARD reads a
		 * file found by getSdDataPath.
		 */
		NOWAY, OBB, PROVIDER, SDCARD
	}


	/**
	 * 外部データロード(doInBackground)とロード結果(onPostExecute)
	 */
	@SuppressLint("StaticFieldLeak")
	public void SetupSdCore(final int iWidth, final int iHeight) {
		// View size divided by the ratio, rounded to nearest: with ratio 1.5, width 1080 gives
		// (int)(720 + 0.5) = 720 and 1081 gives (int)(720.67 + 0.5) = 721.
		final int nImgWidth = (int) (iWidth / fMagRatio + 0.5);
		final int nImgHeight = (int) (iHeight / fMagRatio + 0.5);
		// This one bitmap is reused for every frame by the view updater, and its size is also
		// passed to the native core, so it must exist before any drawImage call.
		bitmap = Bitmap.createBitmap(nImgWidth, nImgHeight, Bitmap.Config.ARGB_8888);

		final SharedPreferences iPref =	G.App.getSharedPreferences("SD_NaviData", Activity.MODE_PRIVATE);
		String currPackageId;
		try {
			// The stored id decides which entry round 1 tries; the default value matches no table
			// entry, so round 1 then tries nothing.
			currPackageId = iPref.getString("package_id", "No Data");
		} catch (Exception e) {
			currPackageId = "No data";
		}
		MyLog.i(TAG, "package_id in Preference : %s", currPackageId);

		Method iMethod = Method.NOWAY; PkgInfo iPkgInfo = null; String strObbName = null; String strSdcFullname = null;
// Round 1 considers only the stored package, round 2 walks the whole table in order; the first
// usable source in either round leaves both loops through this label, and iMethod stays NOWAY if
// none is found.
loopPackageId:
		// 地形データへのアクセス方法を調べる
		// 1st round: 現在選択中データ
		for (int round = 1; round <= 2; round++) {
			for (PkgInfo p : pkgTbl) {
				if (round == 1 && !currPackageId.equals(p.strPackageId)) { continue; }	// 1st round :
				MyLog.d(TAG, "地形データチェック%d/%s", round, p.strPackageId);
				PackageInfo pi;
				try {
					PackageManager iPM = G.App.getPackageManager();
					pi = iPM.getPackageInfo(p.strPackageId, PackageManager.GET_META_DATA);
				} catch (Exception e) {
					pi = null;
				}
				if (pi != null) {
					try {
						strObbName = String.format(Locale.JAPAN, "main.%d.%s.obb", pi.versionCode, p.strPackageId);
						MyLog.d(TAG, "  →%s is installed", strObbName);
						// Packages with a versionCode below 20200825 expose their data as an OBB
						// file; later ones go through their content provider.
						if (pi.versionCode < 20200825) {
							// A context of the data package is needed to resolve that package's
							// own OBB directory rather than this app's.
							Context c = G.App.createPackageContext(p.strPackageId, Context.CONTEXT_IGNORE_SECURITY);
							strSdcFullname = c.getObbDir().getAbsolutePath() + "/" + strObbName;
							G.setText(14, strSdcFullname);
							iMethod = Method.OBB;
						} else {
							G.setText(14, p.strTitle + "FileProvider");
							iMethod = Method.PROVIDER;
						}
						iPkgInfo = p;
						break loopPackageId;
					} catch (Exception e) {
						iPkgInfo = p;
					}
				}
				// Reached when the package is not installed or its OBB path failed; a readable
				// copy in Downloads or removable storage is accepted instead.
				strSdcFullname = getSdDataPath(p.strPackageId);
				if (strSdcFullname == null) { continue; }
				MyLog.d(TAG, "  →%s in SDCARD", strSdcFullname);
				G.setText(14, strSdcFullname);
				iMethod = Method.SDCARD;
				iPkgInfo = p;
				// 端末のファイルを読み込む
				break loopPackageId;
			}
		}
		final Method fMethod = iMethod;
		final String finalStrSdcFullname = strSdcFullname;

		final PkgInfo iSelPack = iPkgInfo;
		final String finalStrObbName = strObbName;
		setupSdCoreTask = new MyAsyncTask() {
			@Override
			public boolean[] doInBackground() {
				// [0] lack of memory(内蔵地形)
				// [1] 外部データファイルが無いまたは読めない
				// [2] 外部データファイル不正
				// [3] SetupSdCore : lack of memory / InitializeSdCore : lack of memory
				// [4] 外部地形データが現行バージョン非対応
				boolean rv[] = { false, false, false, false, false };
				int nSdcBytes = 0;
				InputStream iIn;
				try {
					switch (fMethod) {
					case OBB:
						{
							// The file length, cast to int, becomes the number of bytes the copy
							// loop expects.
							final Context C = G.App.createPackageContext(iSelPack.strPackageId, Context.CONTEXT_IGNORE_SECURITY);
							File fOBB = C.getObbDir();
							if (fOBB == null) {	// not installed
								MyLog.e(TAG, "%s is not installed", iSelPack.strPackageId);
								rv[2] = true;
								throw (new Exception());
							}
							final File f1 = new File(fOBB, "/" + finalStrObbName);
							nSdcBytes = (int) f1.length();
							iIn = new FileInputStream(f1);
						}
						break;
					case PROVIDER:
					{
						// The provider is read twice: the size URI yields one serialized Integer,
						// then the data URI yields the raw bytes.
						String strSize = "content://" + iSelPack.strPackageId + ".SdDataProvider/size";
						Uri ui = Uri.parse(strSize);
						iIn = G.Act.getContentResolver().openInputStream(ui);
						ObjectInputStream ois = new ObjectInputStream(iIn);
						nSdcBytes = (Integer) ois.readObject();
						ois.close();
						String strData = "content://" + iSelPack.strPackageId + ".SdDataProvider/data";
						ui = Uri.parse(strData);
						iIn = G.Act.getContentResolver().openInputStream(ui);
						}
						break;
					case SDCARD:
						final File F = new File(finalStrSdcFullname);
						nSdcBytes = (int) F.length();
						iIn = new FileInputStream(F);
						break;
					default:
						MyLog.e(TAG, "外部データ無し");
						rv[1] = true;
						throw (new Exception());
					}
					// Reset clears any earlier load; the native core must accept the full size
					// before any byte is sent.
					SdcStub.Reset();
					if (! SdcStub.SetupSdCore(nImgWidth, nImgHeight, nSdcBytes)) {
						MyLog.e(TAG, "SetupSdCore()でエラー");
						rv[3] = true;
						throw (new Exception());
					}
					// get data from input stream
					int nTotalSize = 0;
					final byte[] buff = new byte[4 * 1024 * 1024];
					// Chunks of up to 4 MiB go to SetSdData at the running offset, so a 10 MiB
					// file is sent as 4, 4 and 2 MiB at offsets 0, 4 MiB and 8 MiB; a false return
					// stops early and leaves nTotalSize short.
					while (nTotalSize < nSdcBytes) {
						final int nReadSize = iIn.read(buff);
						if (! SdcStub.SetSdData(buff, nTotalSize, nReadSize)) { break; }
						nTotalSize += nReadSize;
						// Returns with no flag set and skips the fallback; onPostExecute ignores
						// the result because the flag is checked there first.
						if (bOnDestroy) { return rv; }
					}
					iIn.close();
					// The native error code picks the flag; code 1 returns at once with no flag
					// and no fallback load, every other code throws into the fallback below.
					if (nTotalSize != nSdcBytes) {	// SdcStub.CancelInit(true)
						final int nErr = SdcStub.GetLastError();
						switch (nErr) {
						case 1:
							MyLog.e(TAG, "転送中ERR_CANCELED");
							return rv;
						case 901:
							MyLog.e(TAG, "転送中ERR_INSUFFIENT_RAM");
							rv[3] = true;
							break;
						case 902:
							MyLog.e(TAG, "転送中ERR_INVALID_SD_DATA");
							rv[2] = true;
							break;
						case 903:
							MyLog.e(TAG, "転送中ERR_UNSUPPORT_SD_VER");
							rv[4] = true;
							break;
						default:
							MyLog.e(TAG, "転送中不明なエラー");
							rv[2] = true;
							break;
						}
						throw (new Exception());
					}

					// 最終処置
					if (! SdcStub.InitializeSdCore(G.App)) {
						final int nErr = SdcStub.GetLastError();
						switch (nErr) {
						case 1:
							MyLog.e(TAG, "初期化中ERR_CANCELED");
							return rv;
						case 901:
							MyLog.e(TAG, "初期化中ERR_INSUFFIENT_RAM");
							rv[3] = true;
							break;
						case 902:
							MyLog.e(TAG, "初期化中ERR_INVALID_SD_DATA");
							rv[2] = true;
							break;
						case 903:
							MyLog.e(TAG, "初期化中ERR_UNSUPPORT_SD_VER");
							rv[4] = true;
							break;
						default:
							MyLog.e(TAG, "初期化中不明なエラー");
							rv[2] = true;
							break;
						}
						throw (new Exception());
					}
				} catch (final Exception e) {
					rv[2] = true;
					try {
						// SanzaDoutei.binを代わりに使用する
						iIn = G.App.getAssets().open("SanzaDoutei.bin");
						// available() is taken as the whole asset size, and a single read must
						// return exactly that many bytes or the fallback counts as failed.
						nSdcBytes = iIn.available();
						final byte[] buff = new byte[nSdcBytes];
						final int nRead = iIn.read(buff);
						iIn.close();
						if (nRead != nSdcBytes) { throw (new IOException()); }
						SdcStub.Reset();
						if (! SdcStub.SetupSdCore(nImgWidth, nImgHeight, nSdcBytes)) { rv[0] = true; return rv; }
						SdcStub.SetSdData(buff, 0, nSdcBytes);
						if (! SdcStub.InitializeSdCore(G.App)) { rv[0] = true; return rv; }
					} catch (final Exception e1) {
						rv[0] = true; return rv;
					}
				}
				return rv;
			}

			@Override
			public void onPostExecute(final boolean[] result) {
				// Cleared before anything else so that onDestroy's wait sees the task as finished.
				setupSdCoreTask = null;
				if (bOnDestroy) {
					MyLog.d(TAG, "bOnDestroy=true on onPostExecute()");
					return;
				}
				int nErrRID = 0;
				boolean isError = false;
				// Nothing at all was loaded, so bSdcReady stays false and drawImage remains
				// disabled.
				if (result[0]) {	// 内蔵地形無し
					nErrRID = R.raw.err_lack_ram;
					G.showErrorDialog(nErrRID);
					return;
				}
				// Only one message is shown, in this priority: missing data, out of memory,
				// unsupported version, bad data. For example, code 903 sets rv[4] and then rv[2]
				// in the catch, and the version message wins.
				if (result[1]) {
					nErrRID = R.raw.err_sd_not_installed;
					isError = true;
				} else if (result[3]) {
					// iSelPack is non-null here because NOWAY always sets result[1] and takes the
					// branch above.
					nErrRID = (iSelPack.bWide) ? R.raw.err_lack_ram_for_wide : R.raw.err_lack_ram_for_regional;
					isError = true;
				} else if (result[4]) {
					nErrRID = R.raw.err_bad_sd_version;
					isError = true;
				} else if (result[2]) {
					nErrRID = R.raw.err_bad_sd_data;
					isError = true;
				}

				if (isError) {
					// エラーダイアログを表示する
					G.showErrorDialog(nErrRID);
				}

				bSdcReady = true;

				// SdCoreIfから通知 外部地形データのロード結果通知
				String strText;
				// The fallback label is used for errors too; an OBB source is bracketed even when
				// its load failed.
				if (fMethod == Method.NOWAY || isError) {
					strText = "テスト用内蔵地形データ";
				} else {
					strText = iSelPack.strTitle;
				}
				if (fMethod == Method.OBB) {
					strText = "[" + strText + "]";
				}
				G.gData.notifySdcInitComp(strText);
			}

			@Override
			public void onPreExecute() {
				// setupSdCore実行中に破棄された場合の対策
				SdcStub.CancelInit(false);
			}
		};
		setupSdCoreTask.execute();

	}	// SetupSdCore()


	/**
	 * 説明情報と地形データを非同期で取得
	 */
	@SuppressLint("StaticFieldLeak")
	public void drawImage(final SdcParam iParam) {
		if (G.gBilling.isUnusable()) { return; }	// *! 課金必要

		if (bOnDestroy) { return; }
		if (! bSdcReady) { return; }
		// A busy call only records the request and asks the native render to stop; the view
		// updater starts it once the task is cleared.
		if (makeImageTask != null) {
			nextParam = iParam.clone();
			SdcStub.SdcStopImage();	// SdcMakeImage停止
			return;
		}

		// SdCoreIfから通知 描画開始指示->ロード処理開始
		currParam = iParam.clone();
		latestParam = iParam.clone();
		lTimeTakePicture = System.currentTimeMillis();

		makeImageTask = new MyAsyncTask() {
			@Override
			public boolean[] doInBackground() {
				return new boolean[] { SdcStub.SdcMakeImage(currParam) };
			}

			@Override
			public void onPostExecute(final boolean[] result) {
				makeImageTask = null;
				if (bOnDestroy) { return; }

				if (! result[0]) {	// Error on MakeImage()
					// SdCoreIfから通知 画像データ無効
					G.gData.notifyImageValid(false);

					final int nErrCode = SdcStub.GetLastError();
					final String strMsg = SdcStub.ErrorExp(nErrCode);
					MyLog.d(TAG, "ERROR: Fail to MakeImage() EC=%d %s", nErrCode, strMsg);
				} else {
					// SdCoreIfから通知 画像データ有効、位置情報通知(位置情報タスクへの通知)
					G.gData.notifyImageValid(true);

					final double lat = SdcStub.GetLastLat(), lon = SdcStub.GetLastLon();
					// A position is forwarded only when both values are positive, so zero or
					// negative results count as no position.
					if (lat > 0.0 && lon > 0.0) {
						G.gData.updateLocation(lat, lon);
					}
				}
			}
		};
		makeImageTask.execute();

		G.Act.anyOperation();
		// Starts polling after 100 ms; viewUpdater then reposts itself each pass until the task is
		// cleared.
		hViewUpdater.postDelayed(viewUpdater, 100);
	}


	public SdcParam getLatestParam() { return latestParam; }


	public String getSdDataPath(final String strPackageId) {
		// Only the last dot-separated segment of the id is used, so a.b.north gives
		// /SanzaDoutei.north.bin; Downloads is checked before the removable OBB directory, and
		// null means neither copy is readable.
		String strSdDataName = "/SanzaDoutei." + strPackageId.replaceAll("^.*\\.", "") + ".bin";
		if (strDownloadDir != null) {
			String path = strDownloadDir + strSdDataName;
			File f = new File(path);
			if (f.canRead()) { return path; }
		}
		if (strObbInSd != null) {
			String path = strObbInSd + strSdDataName;
			File f = new File(path);
			if (f.canRead()) { return path; }
		}
		return null;
	}	// getSdDataPath()


	public long getTimeTakePicture() {
		return lTimeTakePicture;
	}


	public boolean isBusy() {
		return (makeImageTask != null);
	}


	/**
	 * OnCreate後に呼んでもらう
	 */
	@SuppressLint("ObsoleteSdkInt")
	public void onCreate(Bundle b) {
		// Index 0 is primary storage; a second entry is taken as the removable-storage OBB
		// directory, and it is null when that volume is unavailable.
		File[] dirs = G.App.getObbDirs();
		// strObbInSd=/storage/XXXX-XXXX/Android/obb/jp.velretra.sd_navi
		if (dirs.length >= 2) {
			if (dirs[1] == null) {
				MyLog.e(TAG, "dirs.length=%d but dirs[1]=null", dirs.length);
			} else {
				try {
					strObbInSd = dirs[1].getAbsolutePath();
					MyLog.d(TAG, "OBB in SD : %s", strObbInSd);
				} catch (Exception e) {
					strObbInSd = null;
					MyLog.e(TAG, "Exception at getting OBB directory in SD");
				}
			}
		} else { strObbInSd = null; }

		// Location downloads
		try {
			// On any exception strDownloadDir stays null, and getSdDataPath then skips Downloads.
			final File F = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
			strDownloadDir = F.getAbsolutePath();
		} catch (Exception e) { ; }

		final SharedPreferences iPref =	G.App.getSharedPreferences(getClass().getName(), Activity.MODE_PRIVATE);

		// MagRatio
		try {
			fMagRatio = iPref.getFloat("mag_ratio", 1f);
		} catch (Exception e) { fMagRatio = 1f; }
		// Keeps the ratio in (1, 8], otherwise 1; the native core receives the same value that
		// SetupSdCore later uses to size the bitmap.
		if (fMagRatio <= 1f || fMagRatio > 8f) { fMagRatio = 1f; }
		MyLog.i(TAG, "MagRatio=" + fMagRatio);
		SdcStub.SetMagRatio(fMagRatio);

		// bitmap
		sanzaView = G.Act.findViewById(R.id.image_Sanza);
	}


	public void onDestroy() {
		// Set before cancelling so that any callback running afterwards returns early.
		bOnDestroy = true;
		SdcStub.CancelInit(true);	// 実行中かどうかに関わらず呼ぶ
		SdcStub.SdcStopImage();
		hViewUpdater.removeCallbacks(viewUpdater);
		// wait for the worker threads (onPostExecute, which clears the tasks, can't run while this waits)
		for (int i = 0; i < 300; i++) {
			// Waits up to 300 × 100 ms = 30 s for the loader and 30 × 100 ms = 3 s for the
			// renderer; an interrupt ends only the render wait.
			if (setupSdCoreTask == null || setupSdCoreTask.isBackgroundDone()) { break; }
			try { Thread.sleep(100L); }
			catch (InterruptedException e) { MyLog.w(TAG, "setupSdCoreTask cancelled"); }
		}
		for (int i = 0; i < 30; i++) {
			if (makeImageTask == null || makeImageTask.isBackgroundDone()) { break; }
			try { Thread.sleep(100); }
			catch (InterruptedException e) { MyLog.w(TAG, "makeImageTask cancelled"); break; }
		}

		// Runs after the waits so workers that finished in time no longer use the core.
		SdcStub.Reset();
	}


	/**
	 * Ratios at or below 1 remove the key, so onCreate reads the default 1; a new ratio takes
	 * effect only at the next onCreate, which rejects stored values above 8.
	 */
	public void setMagRation(final float fRatio) {
		final SharedPreferences iPref =
				G.App.getSharedPreferences(getClass().getName(), Activity.MODE_PRIVATE);
		final SharedPreferences.Editor iEditor = iPref.edit();
		if (fRatio <= 1f) {
			iEditor.remove("mag_ratio");
		} else {
			iEditor.putFloat("mag_ratio", fRatio);
		}
		iEditor.apply();
	}


	private Bitmap bitmap;
	private ImageView sanzaView;
	private long lTimeTakePicture;


	/**
	 * ViewUpdater。Bitmapを表示する。
	 */
	private final Handler hViewUpdater = new Handler(Looper.getMainLooper());
	/**
	 * Runs on the main looper; bFin is read before copying, so a pass that finds the task done
	 * still copies the final frame once before checking the reservation.
	 */
	private final Runnable viewUpdater = new Runnable() {
		@Override
		public void run() {
			if (bOnDestroy) { return; }

			final boolean bFin = (makeImageTask == null);
			// bitmapの内容で最新を取得する
			if (SdcStub.SdcGetBitmap(bitmap)) { sanzaView.setImageBitmap(bitmap); }
			if (! bFin) {
				hViewUpdater.post(viewUpdater);
			} else {
				// check reservation
				if (nextParam != null) {
					MyLog.d(TAG, "Restart drawing");
					// makeImageTask is null here, so drawImage starts a new task rather than
					// re-reserving; the reservation is cleared only after that call returns.
					drawImage(nextParam);
					nextParam = null;
				}
			}
		}
	};

}
