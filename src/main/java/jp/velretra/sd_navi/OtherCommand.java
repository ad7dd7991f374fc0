/*
 * OtherCommand dispatches clicks from the five buttons registered in onCreate to saving and
 * restoring .sdset parameter files, opening menus, purchasing and quitting. It also offers cmd*
 * methods that take string arguments, a long-press dispatcher and copyIntent, which imports a
 * .sdset file from an incoming intent URI. The static strMyDir and strBaseName are set while a
 * save dialog is built and read later by its callbacks, so getMyDir must succeed before
 * saveSdsConfirmed runs.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class OtherCommand implements View.OnClickListener {
	private final String TAG = "@" + this.getClass().getSimpleName();

	@Override
	public void onClick(View view) {
		MyLog.d(TAG, "onClisk()");
		// Any view id not matched below, including views not registered in onCreate, falls through
		// to the not-implemented toast.
		switch (view.getId()) {

			case R.id.button_RestoreParameter:
				cmdRestoreSds();
				break;

			case R.id.button_SaveParameter:
				cmdSaveSds();
				break;

			case R.id.button_OtherSetting:
				if (G.Act.isDevelopperMode()) {
					G.openMenu("menu_root_dbg");
				}
				else {
					G.openMenu("menu_root");
				}
				break;

			case R.id.button_Purchase:
				G.gBilling.startPurchase();
				break;

			case R.id.button_Quit:
				G.TerminateApp();
				break;

			default:
				G.toast(G.resStr(R.string.text_NotImplemented));
				break;
		}
	}

	/**
	 * Static so the static dialog callback saveSdsConfirmed can read it; it holds the path last
	 * resolved by getMyDir.
	 */
	private static String strMyDir;
	/**
	 * Timestamp prefix shared by the initial save name and the memo TextWatcher.
	 */
	private static String strBaseName;

	/**
	 * Resolves the folder, stamps a base name, shows a dialog with memo and file-name fields, and
	 * leaves the actual write to saveSdsConfirmed on the positive button.
	 */
	private void cmdSaveSds() {

		if ( !getMyDir() ) {
			return;
		}

		GregorianCalendar gcal = new GregorianCalendar();
		// The pattern gives 15 characters: an 8-digit date, an underscore and a 6-digit time, in
		// the device's default time zone.
		strBaseName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(gcal.getTimeInMillis());

		LayoutInflater inflater = (LayoutInflater)G.App.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.sds_save_layout,
				G.Act.findViewById(R.id.layout_SdsSave));

		AlertDialog dialog = new AlertDialog.Builder(G.Act, AlertDialog.THEME_TRADITIONAL)
				.setTitle("描画条件の保存")
				.setView(layout)
				.setPositiveButton("保存", (dialogInterface, which) -> saveSdsConfirmed(layout, dialogInterface, which))
				.setNegativeButton("Cancel", null)
				.create();

		// The window attributes are changed after show(); the width becomes 80% of base_layout,
		// e.g. 1000 px gives 800, truncated by the int cast.
		dialog.show();
		// ダイアログインスタンスでウィンドウのLayoutParams を変更
		int x = (int)(G.Act.findViewById(R.id.base_layout).getWidth() * 0.8);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width  = x;
		dialog.getWindow().setAttributes(lp);

		EditText editMemo = layout.findViewById(R.id.edit_Memo);
		String strMemo      = G.gData.getMemo();
		editMemo.setText(strMemo);
		// An empty memo leaves the stamp alone; memo "abc" gives the stamp + "_" +
		// G.toFileName("abc").
		String strBase = ( strMemo.compareTo("") != 0 )
				? strBaseName + "_" + G.toFileName(strMemo) : strBaseName;
		EditText editSaveName = layout.findViewById(R.id.edit_SaveName);
		editSaveName.setText(strBase);

		// Each memo edit rebuilds the save name from the stamp, overwriting any manual change to
		// the name field.
		editMemo.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				String strMemo      = s.toString();
				String strBase      = ( strMemo.compareTo("") != 0 )
						? strBaseName + "_" + G.toFileName(strMemo) : strBaseName;
				EditText editSaveName = layout.findViewById(R.id.edit_SaveName);
				editSaveName.setText(strBase);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}

	/**
	 * A null G.dirSdSet is turned into an IOException so it takes the same log-and-toast path as
	 * other failures; callers return early on false.
	 */
	private boolean getMyDir() {
		try {
			if ( G.dirSdSet == null ) {
				throw new IOException();
			}
			strMyDir = G.dirSdSet.getPath();
		}
		catch ( Exception err ) {
			MyLog.e(TAG, "cmdSaveSdc():" + err);
			G.toast("描画条件保存用フォルダが使用できません");
			return false;
		}
		return true;
	}

	public void cmdNop() {
	}

	public void cmdRestoreDefaultSetting() {
		G.gData.restoreDefaultSetting();
	}
	/**
	 * Looks for the hidden file "." + key + ".sdset"; when it cannot be read, the user is told and
	 * the default settings are restored instead.
	 */
	public void cmdRestoreMySet(String key) {
		if ( !getMyDir() ) {
			return;
		}
		File file = new File(strMyDir + "/." + key + ".sdset");
		if ( file.canRead() ) {
			G.gData.restoreFromFile(file.getAbsolutePath());
		}
		else {
			G.toast("%sは登録されていません。\n設定を規定値に戻します。", key);
			G.gData.restoreDefaultSetting();
		}
		return;
	}

	public void cmdSaveMySet(String key) {
		if ( !getMyDir() ) {
			return;
		}
		// Passes the key without an extension and flag true, unlike saveSdsConfirmed, which
		// appends ".sdset" and passes false.
		G.gData.saveToFile(strMyDir + "/" + key, true);
		return;
	}

	@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
	public void cmdSelSdData(String arg) {
		String parts[] = G.divideByChar(arg, ',');
		if ( parts.length != 2 ) {
			return;
		}
		boolean bInstalled = false;
		try {
			// getPackageInfo throws when the package is absent, so reaching the next line means
			// installed; otherwise a data path known to G.gSdCoreIf also counts.
			G.App.getPackageManager().getPackageInfo(parts[1], PackageManager.GET_META_DATA);
			bInstalled = true;
		}
		catch ( Exception err ) {
		}
		if ( !bInstalled ) {
			if ( G.gSdCoreIf.getSdDataPath(parts[1]) != null ) {
				bInstalled = true;
			}
		}
		if ( !bInstalled ) {
	    	G.toast("山座同定ナビ用地形データ(%s)はインストールされていません", parts[0]);
	    	return;
		}
		SharedPreferences sp = G.App.getSharedPreferences("SD_NaviData", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("package_id", parts[1]);
		// commit() writes synchronously, so the value is on disk before restartApp runs.
		edit.commit();
		if ( bInstalled ) {
			G.Act.restartApp();
		}
	}

	public void cmdSetMagRatio(String arg) {
		MyLog.d(TAG, "cmdSetMagRatio(%s)", arg);
		// A non-numeric arg throws NumberFormatException out of this method before anything
		// changes.
		float ratio = Float.parseFloat(arg);
		G.gSdCoreIf.setMagRation(ratio);
		G.Act.restartApp();
	}

	public void cmdCaptureImage(String arg) {
		G.gCapture.captureImage(Integer.parseInt(arg));
	}

	public void cmdSetVolume(String arg) {
		float ratio = Float.parseFloat(arg);
		G.setSoundVolume(ratio);
		// The sound plays after the volume change so it is heard at the new level.
		G.effectSound(R.raw.es_position_fix);
	}

	public static void saveSdsConfirmed(View layout, DialogInterface dialog, int id) {
		EditText editMemo = layout.findViewById(R.id.edit_Memo);
		String strMemo      = editMemo.getText().toString();
		G.gData.setMemo(strMemo);

		EditText editSaveName = layout.findViewById(R.id.edit_SaveName);
		String strFName     = editSaveName.getText().toString();

		// Memo "x"-independent: a name field "abc" writes strMyDir + "/abc.sdset"; the memo is
		// stored in G.gData before the write.
		G.gData.saveToFile(strMyDir + "/" + strFName + ".sdset", false);
	}

	private void cmdRestoreSds() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fName) {
				// Hidden files such as the "." + key + ".sdset" my-sets are excluded, so only
				// user-saved files are listed.
				return ( !fName.startsWith(".") && fName.endsWith(".sdset") );
			}
		};
		File flist[] = null;
		try {
			if ( G.dirSdSet == null ) {
				throw new IOException();
			}
			flist = G.dirSdSet.listFiles(filter);
		}
		catch ( Exception err ) {
			MyLog.e(TAG, "cmdRestoreSdc():" + err);
			G.toast("描画条件ファイルが見つかりません");
			return;
		}
		// listFiles returns null on an I/O error, treated here as no files.
		int nCount = ( flist != null ) ? flist.length : 0;
		if ( nCount == 0 ) {
			G.toast("描画条件ファイルが見つかりません");
			return;
		}
		String fullname[] = new String[nCount];
		CharSequence fnames[] = new CharSequence[nCount];
		for ( int jj=0; jj<nCount; jj++ ) {
			fullname[jj] = flist[jj].getAbsolutePath();
			String strName = flist[jj].getName();
			// Removes the 6-character ".sdset", e.g. "a.sdset" shows as "a".
			fnames[jj] = strName.subSequence(0, strName.length() - 6);
		}
		// sort by File name (descend)
		for ( int jj=0; jj<nCount; jj++ ) {
			for ( int kk=jj+1; kk<nCount; kk++ ) {
				// Swapping whenever the later path is greater or equal moves the largest to slot
				// jj, so ["a","b"] becomes ["b","a"]; both arrays swap together to keep indices
				// aligned, and names starting with the timestamp list newest first.
				if ( fullname[jj].compareTo(fullname[kk]) <= 0 ) {
					String strWork = fullname[jj];
					fullname[jj]   = fullname[kk];
					fullname[kk]   = strWork;
					CharSequence cWork = fnames[jj];
					fnames[jj]   = fnames[kk];
					fnames[kk]   = cWork;
				}
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(G.Act, AlertDialog.THEME_TRADITIONAL)
				.setTitle("復元する描画条件ファイルの選択")
				.setItems(fnames, (dialogInterface, which) -> restoreSdsSelected(fullname, dialogInterface, which))
				.create();
		dialog.show();
		// ダイアログインスタンスでウィンドウのLayoutParams を変更
		int x = (int)(G.Act.findViewById(R.id.base_layout).getWidth() * 0.8);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width  = x;
		dialog.getWindow().setAttributes(lp);
	}

	public static void restoreSdsSelected(String whichlist[], DialogInterface dialog, int which) {
		// which indexes the sorted fullname array, matching the displayed order.
		G.gData.restoreFromFile(whichlist[which]);
	}

	/**
	 * Checks that the target package is installed, serializes the current drawing parameters and
	 * image into .SdImgInfo.ser in G.dirWork, and only then launches that package.
	 */
	private void cmdLaunchSdNaviAR() {

		if ( G.gSdCoreIf.isBusy() ) {
			return;
		}
		MyLog.d(TAG, "Launch SDNaviAR");

		// Default package id, replaced below by the contents of .SDNAVIAR when that file can be
		// read; any read failure keeps the default.
		String packageID = "jp.velretra.sd_naviar";
		if ( G.dirWork == null ) {
			G.toast("山座同定ナビARを起動の起動で予期せぬエラーが発生しました。");
			G.effectSound(R.raw.es_error);
			return;
		}
		try {
			File f = new File(G.dirWork, ".SDNAVIAR");
			FileInputStream fis = new FileInputStream(f);
			byte[] read = new byte[fis.available()];
			fis.read(read);
			fis.close();
			packageID = new String(read);
		}
		catch ( Exception err ) {
		}
		try {
			MyLog.i(TAG, "SDNaviAR-packageID=%s", packageID);

			boolean bInstalled = false;
			try {
				G.App.getPackageManager().getPackageInfo(packageID, PackageManager.GET_META_DATA);
				bInstalled = true;
			}
			catch ( Exception err ) {
			}
			if ( !bInstalled ) {
				G.toast("山座同定ナビARがインストールされていません。");
				G.effectSound(R.raw.es_error);
				return;
			}
		}
		catch ( Exception err ) {
			G.toast("山座同定ナビARを起動の起動で予期せぬエラーが発生しました。");
			G.effectSound(R.raw.es_error);
			return;
		}

		SdImgInfo odi = new SdImgInfo();
		SdcParam sdc = G.gSdCoreIf.getLatestParam();
		odi.gLatitude  = sdc.gLat;
		odi.gLongitude = sdc.gLon;
		odi.gDirection = sdc.gDir;
		odi.gDistance  = sdc.gDist;
		odi.gAngle     = sdc.gAngle;
		odi.gLens      = sdc.gLens;
		odi.gAltOffset = sdc.gAltOffs;
		odi.bMt100     = sdc.bMt100;
		odi.bMt200     = sdc.bMt200;
		odi.bMt300     = sdc.bMt300;
		odi.bMtGsi     = sdc.bMtGsi;
		odi.bMtOther1  = sdc.bMtOther1;
		odi.bMtOther2  = sdc.bMtOther2;
		odi.strMemo    = G.gData.getMemo();
		odi.lTimeTakePicture = G.gSdCoreIf.getTimeTakePicture();
		odi.lTimeMakeData    = System.currentTimeMillis();

		int nWH[] = SdcStub.GetMtDimension();
		byte ayPixels[] = SdcStub.GetMtPixels();
		// Both the dimensions and the pixels are required; nWH[0] is the width and nWH[1] the
		// height.
		if ( nWH == null || ayPixels == null ) {
			G.toast("山座同定ナビARを起動の起動で予期せぬエラーが発生しました。");
			G.effectSound(R.raw.es_error);
			return;
		}
		odi.nWidth   = nWH[0];
		odi.nHeight  = nWH[1];
		odi.ayPixels = ayPixels;

		File file = new File(G.dirWork, ".SdImgInfo.ser");
		// try-with-resources closes both streams even when writeObject fails.
		try (FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(odi);
			oos.flush();
		}
		catch (Exception err) {
			MyLog.e(TAG, "cmdLaunchSdNaviAR : Fail to create %s", file);
			G.toast("山座同定ナビARを起動の起動で予期せぬエラーが発生しました。");
			G.effectSound(R.raw.es_error);
			return;
		}
		try {
			// Any exception from getting the launch intent or starting it is reported by the toast
			// below.
			Intent intent = G.App.getPackageManager().getLaunchIntentForPackage(packageID);
			G.App.startActivity(intent);
		}
		catch ( Exception err ) {
			G.toast("山座同定ナビARを起動できませんでした。");
			G.effectSound(R.raw.es_error);
			return;
		}
		return;
	}

	public void onCreate(Bundle savedInstanceState) {
		// These buttons must already be in G.Act's view tree; otherwise findViewById returns null
		// and setOnClickListener throws.
		G.Act.findViewById(R.id.button_Purchase).setOnClickListener(this);
		G.Act.findViewById(R.id.button_SaveParameter).setOnClickListener(this);
		G.Act.findViewById(R.id.button_RestoreParameter).setOnClickListener(this);
		G.Act.findViewById(R.id.button_OtherSetting).setOnClickListener(this);
		G.Act.findViewById(R.id.button_Quit).setOnClickListener(this);
	}

	// Dispatch by the long-pressed screen area
	public void onLongPress(int area) {
		// Areas 9 and 6 act only when G.gData holds a valid image; area 2 only when the activity
		// was started by an intent, and any other area does nothing.
		switch ( area ) {
			case 1:
				G.openMenu("menu_restore_myset");
				break;
			case 9:
				if ( G.gData.isImageValid() ) {
					G.ClickSound();
					cmdSaveSds();
				}
				break;
			case 6:
				if ( G.gData.isImageValid() ) {
					G.ClickSound();
					cmdLaunchSdNaviAR();
				}
				break;
			case 2:
				if ( G.Act.isByIntent() ) {
					G.ClickSound();
					// moveTaskToBack(true) sends the whole task to the background without
					// finishing the activity.
					G.Act.moveTaskToBack(true);
				}
				break;
		}
	}

	/**
	 * Returns false only when the intent carries no path ending in ".sdset"; once a copy is
	 * attempted it returns true even if the copy failed.
	 */
	public boolean copyIntent(Intent intent) {
		if ( intent == null ) {
			return false;
		}
		Uri uri = intent.getData();
		if ( uri == null ) {
			return false;
		}
		String spath = uri.getPath();
		if ( spath == null || !spath.endsWith(".sdset") ) {
			return false;
		}
		String subname;
		try {
			// The path, already decoded by getPath(), gives its last segment as the file name,
			// e.g. "/x/my%20set.sdset" gives "my set.sdset".
			subname = spath.substring(spath.lastIndexOf('/') + 1);
		}
		catch (Exception err) {
			return false;
		}
		String saveName = G.dirSdSet + "/" + subname;
		try (InputStream  in  = G.App.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(saveName)) {
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at end of stream, and the last chunk may be shorter than 4096 bytes,
			// so only len bytes are written.
			while (-1 != (len = in.read(buf))) {
				out.write(buf, 0, len);
			}
		}
		catch (Exception err) {
			G.toast("%sのコピーに失敗しました", subname);
			return true;
		}
		G.toast("%sにコピーしました", saveName);
		return true;
	}
}
