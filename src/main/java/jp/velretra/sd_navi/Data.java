/*
 * Holds the viewing parameters for a scene draw: position, direction, tilt angle, visible
 * distance, lens, altitude offset, which mountain sets to include, and a memo. It keeps these in
 * step with the on-screen views and with sensor callbacks, and passes them to a draw call. Fields
 * whose names start with "m_" are persisted by reflection into SharedPreferences, and tblItem maps
 * external names to those fields for text settings files and Intent bundles. Requests that arrive
 * before notifySdcInitComp sets bReady (a file URI, a geo spec, a parameter bundle or a requester
 * package) are parked in fields and replayed there. Parameter-changing paths run CheckParameters
 * to clamp values before display or drawing.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives direction, GPS status, location and error callbacks from the SensorIf created in
 * onCreate.
 */
public class Data implements SensorIf.CallBacks {
	private final String TAG = "@" + getClass().getSimpleName();

	/**
	 * Selects which of three draw parameters getDrawParameter and setDrawParameter read or write.
	 */
	public static enum DataId {
		DIST,
		LENS,
		ALTOFFS
	}



	private TextView textGpsStat;
	private TextView textGpsAccuracy;
	private TextView textGpsSatellits;
	private TextView textGpsLatitude;
	private TextView textGpsLongitude;
	private TextView textGpsLocTime;
	private TextView textDirDirection;
	private TextView textDirAngle;
	private TextView textLatitude;
	private TextView textLongitude;
	private TextView textDirection;
	private TextView textAngle;
	private TextView textAltOffs;
	private TextView textDist;
	private TextView textLens;
	private CheckBox cbMt100;
	private CheckBox cbMt200;
	private CheckBox cbMt300;
	private CheckBox cbMtGsi;
	private CheckBox cbMtOther1;
	private CheckBox cbMtOther2;

	private Button buttonDraw;
	private Button buttonSaveSds;
	private Button buttonRestoreSds;

	private GestureDetector gestureDetector;
	private String formGpsAccuracy;
	private String formGpsSattelites;
	private String formDirDirection;
	private String formDirAngle;

	private SensorIf sensorIf;

	/**
	 * Stays false until notifySdcInitComp runs; while false, readFileByIntent, setPosByGeo,
	 * setParamByIntent and getParameterByIntent store their argument instead of acting on it.
	 */
	public boolean bReady = false;

	// データ一覧 (m_で始まるフィールドはSharedPreferenceに保存される)

	private double m_gLat = 35.360556;		// 緯度
	private double m_gLon = 138.727333;		// 経度
	private double m_gDir = 157;			// 方位角
	private double m_gDist = 100000;		// 視程距離
	private double m_gAngle = 0;			// 俯角
	private double m_gLens = 25;			// 焦点距離
	private double m_gAltOffs = 10;			// 対地高度
	private boolean m_bMt100 = true;
	private boolean m_bMt200 = true;
	private boolean m_bMt300 = true;
	private boolean m_bMtGsi = true;
	private boolean m_bMtOther1 = true;		// その他データ1
	private boolean m_bMtOther2 = false;	// その他データ2
	/**
	 * Sensor readings are kept apart from m_gLat, m_gLon, m_gDir and m_gAngle; the draw button
	 * copies them across, and leaves the position alone when bFixedPosition is set.
	 */
	private double m_gSenLat = 35.360556;	// 現在緯度(センサー)
	private double m_gSenLon = 138.727333;	// 現在経度(センサー)
	private double m_gSenDir = 157;			// 現在方向(センサー)
	private double m_gSenAng = 0;			// 現在俯角(センサー)
	/**
	 * Epoch milliseconds of the last fix reported with accuracy under 30; onCreate shows the
	 * stored position only when this is above zero, and GPS status uses it for a 180-second grace
	 * window.
	 */
	private long m_lLocFineTime = 0;		// 現在位置が正確と確信できた時刻
	private String m_strMemo = "";			// 地点名など

	// 処理用
	private boolean bFirstTime = true;
	/**
	 * True after a fix with accuracy of 30 or better, so the fix and lost sounds play only on a
	 * change of state.
	 */
	private boolean bGpsGood = false;
	/**
	 * Time of the last resume; the lost sound is muted for the first 3000 ms after it and the fix
	 * sound for the first 10000 ms.
	 */
	private long lStartTime = 0;
	/**
	 * When set, the draw button keeps m_gLat and m_gLon instead of copying the sensor position; a
	 * single tap on the GPS status text clears it.
	 */
	private boolean bFixedPosition = false;
	/**
	 * Set by any accelerometer or magnetometer error; setDirection then copies manual directions
	 * into m_gSenDir.
	 */
	private boolean bNoDirSensor = false;

	// 設定テーブルの項目
	public static class SdSetItem {
		/**
		 * Stored with a trailing "=" so it doubles as the line prefix in settings files; bundle
		 * code strips the "=" to get the key, e.g. "Latitude".
		 */
		public String strName;
		/**
		 * Must equal a declared field name exactly, because it is looked up with getDeclaredField;
		 * a mismatch only produces a logged exception.
		 */
		public String strVar;
		/**
		 * Type code: "g" for double, "b" for boolean, "s" for String.
		 */
		public String strType;
		/**
		 * Marks values normally supplied by sensors; loaders use it to choose between drawing and
		 * fixing the position, and saveToFile skips these items when asked.
		 */
		public boolean bSensor;
		public SdSetItem(String nam, String var, String typ, boolean sns) {
			strName = String.format("%s=", nam);
			strVar = var;
			strType = typ;
			bSensor = sns;
		}
	}
	// 設定テーブル
	public SdSetItem tblItem[] = new SdSetItem[] {
		// 表示名, 変数名, タイプ, センサ値?
		new SdSetItem("Latitude", "m_gLat", "g", true),
		new SdSetItem("Longitude", "m_gLon", "g", true),
		new SdSetItem("Direction", "m_gDir", "g", true),
		new SdSetItem("Distance", "m_gDist", "g", false),
		new SdSetItem("Angle", "m_gAngle", "g", true),
		new SdSetItem("Lens", "m_gLens", "g", false),
		new SdSetItem("AltOffset", "m_gAltOffs", "g", false),
		new SdSetItem("Mt100", "m_bMt100", "b", false),
		new SdSetItem("Mt200", "m_bMt200", "b", false),
		new SdSetItem("Mt300", "m_bMt300", "b", false),
		new SdSetItem("MtGsi", "m_bMtGsi", "b", false),
		new SdSetItem("MtOther1", "m_bMtOther1", "b", false),
		new SdSetItem("MtOther2", "m_bMtOther2", "b", false),
		new SdSetItem("Memo", "m_strMemo", "s", false),
	};


	//------------------------------------------
	// 表示パラメータを変更したときなどにシステムで
	// 制約があれば補正する
	private void CheckParameters() {
		while(m_gDir > 180.0) m_gDir -= 360.0;
		while(m_gDir < -180.0) m_gDir += 360.0;
		// Direction has already been wrapped by whole turns into -180..180 (400 becomes 40, -200
		// becomes 160); the rest are clamped, e.g. a distance of 500 becomes 2000 and a lens of
		// 300 becomes 200.
		if(m_gDist > 300000.0) m_gDist = 300000.0;
		if(m_gDist < 2000.0) m_gDist = 2000.0;
		if(m_gAngle > 30.0) m_gAngle = 30.0;
		if(m_gAngle < -30.0) m_gAngle = -30.0;
		if(m_gLens > 200.0) m_gLens = 200;
		if(m_gLens < 25.0) m_gLens = 25;
		if(m_gAltOffs > 5000.0) m_gAltOffs = 5000.0;
		if(m_gAltOffs < 5.0) m_gAltOffs = 5.0;
	}

	// SharedPreferenceから読み込み
	//------------------------------------------
	private void restoreFromPreference() {
		// The preference file is named after the class's full name, the same file saveToPreference
		// writes.
		SharedPreferences pref = G.App.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		for(Field f : getClass().getDeclaredFields()) {
			try {
				String nam = f.getName();
				// Only fields named "m_" plus at least one more character are persisted.
				if(nam.length() < 3 || !nam.startsWith("m_")) continue;
				Class<?> t = f.getType();
				if(t == boolean.class) {
					// The field's current value is the default, so a missing key leaves the
					// initializer value in place.
					f.setBoolean(this, pref.getBoolean(nam, f.getBoolean(this)));
				} else if(t == float.class) {
					f.setFloat(this, pref.getFloat(nam, f.getFloat(this)));
				} else if(t == double.class) {
					// SharedPreferences has no double type, so doubles go through float both here
					// and in saveToPreference.
					f.setDouble(this, pref.getFloat(nam, (float)f.getDouble(this)));
				} else if(t == String.class) {
					f.set(this, pref.getString(nam, (String)f.get(this)));
				} else if(t == int.class) {
					f.setInt(this, pref.getInt(nam, f.getInt(this)));
				} else if(t == long.class) {
					f.setLong(this, pref.getLong(nam, f.getLong(this)));
				} else {
					// An unsupported field type is logged and skipped; the loop carries on with
					// the other fields.
					throw new Exception("Unsupported:" + t.getSimpleName());
				}
			} catch(Exception e) {
				MyLog.e(TAG, e.getClass().getSimpleName() + " in saveToPreference()");
			}
		}
		// Stored values are clamped before any view shows them.
		CheckParameters();
	}

	// SharedPreferenceへ保存
	//------------------------------------------
	@SuppressLint("ApplySharedPref")
	private void saveToPreference(boolean bWaitWrite) {
		// Walks the same "m_" fields as restoreFromPreference, with the same type mapping.
		SharedPreferences pref = G.App.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		for(Field f : getClass().getDeclaredFields()) {
			try {
				String nam = f.getName();
				if(nam.length() < 3 || !nam.startsWith("m_")) continue;
				Class<?> t = f.getType();
				if(t == boolean.class) {
					edit.putBoolean(nam, f.getBoolean(this));
				} else if(t == float.class) {
					edit.putFloat(nam, f.getFloat(this));
				} else if(t == double.class) {
					edit.putFloat(nam, (float)f.getDouble(this));
				} else if(t == String.class) {
					edit.putString(nam, (String)f.get(this));
				} else if(t == int.class) {
					edit.putInt(nam, f.getInt(this));
				} else if(t == long.class) {
					edit.putLong(nam, f.getLong(this));
				} else {
					throw new Exception();
				}
			} catch(Exception e) {
				MyLog.e(TAG, e.getClass().getSimpleName() + " in saveToPreference()");
			}
		}
		// commit writes synchronously and is used from onDestroy; apply writes asynchronously and
		// is used before each draw.
		if(bWaitWrite) {
			edit.commit();
		} else {
			edit.apply();
		}
	}

	// region == 表示系 ==
	//------------------------------------------
	// 再描画処理 (画像が有効な場合のみ)
	private void startRedraw() {
		// Redraws only after an image has been produced, as reported through notifyImageValid.
		if(!bImageValid) return;
		startDraw();
	}

	// センサー以外のパラメータ表示を更新
	private void updateDrawParameterView() {
		textAltOffs.setText(String.format(Locale.JAPAN, "対地高度 %4.0fm", m_gAltOffs));
		// Distance is kept in metres and shown in km, e.g. 100000 is shown as "100.0Km".
		textDist.setText(String.format(Locale.JAPAN, "視程　 %5.1fKm", m_gDist / 1000.0));
		textLens.setText(String.format(Locale.JAPAN, "焦点距離 %3.0fmm", m_gLens));
	}

	// 緯度／経度／方向／俯角 を更新
	private void updateLocAndDir() {
		textLatitude.setText(G.getDegText(true, m_gLat));
		textLongitude.setText(G.getDegText(false, m_gLon));
		// Reads the format resource on each call, while the sensor callbacks use copies cached in
		// onCreate.
		textDirection.setText(String.format(G.resStr(R.string.form_DirDirection), m_gDir));
		textAngle.setText(String.format(G.resStr(R.string.form_DirAngle), m_gAngle));
	}

	// メニューのチェックボックス表示を更新
	private void updateMtSelectCheckBox() {
		cbMt100.setChecked(m_bMt100);
		cbMt200.setChecked(m_bMt200);
		cbMt300.setChecked(m_bMt300);
		cbMtGsi.setChecked(m_bMtGsi);
		cbMtOther1.setChecked(m_bMtOther1);
		cbMtOther2.setChecked(m_bMtOther2);
	}


	public double getDrawParameter(DataId eDat) {
		switch (eDat) {
			case DIST: return m_gDist;
			case LENS: return m_gLens;
			case ALTOFFS: return m_gAltOffs;
		}
		return 0.0;
	}

	public String getMemo() { return m_strMemo; }

	// intent連携
	// 呼び出し元パッケージを起動して設定値を渡す
	// ※ SdSetItemも参照
	public void getParameterByIntent(String strFrom) {
		// Before initialisation the package name is kept and notifySdcInitComp calls back here
		// with it.
		if(!bReady) {
			strRequester = strFrom;
			return;
		}
		try {
			Bundle bundle = new Bundle();
			// Extra情報を作ってみる
			for(SdSetItem set : tblItem) {
				String nam = set.strName.replace("=", "");
				try {
					Field f = getClass().getDeclaredField(set.strVar);
					f.setAccessible(true);
					// Each value goes into the bundle as its own Java type: putBoolean, putDouble
					// or putString.
					switch (set.strType) {
						case "b":
							bundle.putBoolean(nam, f.getBoolean(this));
							break;
						case "g":
							bundle.putDouble(nam, f.getDouble(this));
							break;
						case "s":
							bundle.putString(nam, (String)f.get(this));
							break;
					}
				} catch(Exception e) {
					// A failure on one item is logged and the remaining items are still added.
					MyLog.d(TAG, e.toString());
				}
			}
			// intent作成して送信
			PackageManager pm = G.App.getPackageManager();
			// Starts the requesting package's launch intent, with every table value inside one
			// Bundle extra named "parameters".
			Intent intent = pm.getLaunchIntentForPackage(strFrom);
			intent.putExtra("parameters", bundle);
			G.App.startActivity(intent);
		} catch(Exception e) {
			MyLog.d(TAG, e.toString());
		}
	}

	// イメージ有効フラグ
	private boolean bImageValid = false;
	public boolean isImageValid() { return bImageValid; }

	/**
	 * The save button follows bValid only when dirSdSet is set; the flag itself is always updated.
	 */
	public void notifyImageValid(boolean bValid) {
		if(G.dirSdSet != null) {
			buttonSaveSds.setEnabled(bValid);
		}
		bImageValid = bValid;
	}

	// 定数
	private final String strAppName = "[SanzaDoutei_Navi]";
	/**
	 * Gives strFormat the value "SdSetVersion=1000", which saveToFile writes as the second line
	 * and restoreFromUri needs as an exact line after the header.
	 */
	private final int nSdsetFormatVersion = 1000;
	private final String strFormat = "SdSetVersion=" + nSdsetFormatVersion;


	// イベントリスナー系

	// SDコア初期化完了通知
	public void notifySdcInitComp(String strMsg) {
		buttonDraw.setEnabled(true);
		if(G.dirSdSet != null) buttonRestoreSds.setEnabled(true);
		G.toast(strMsg + "\n初期化完了");
		G.effectSound(R.raw.es_ready);
		// bReady must be true before the replay below, because each replayed method would
		// otherwise just store its argument again.
		bReady = true;

		// 初期化完了前に受けた要求を処理
		if(uriToRead != null) {
			// Only the first pending request, checked in the order URI, geo, bundle, requester, is
			// replayed; any others stay in their fields.
			restoreFromUri(uriToRead);
			uriToRead = null;
		} else if(strGeo != null) {
			setPosByGeo(strGeo);
			strGeo = null;
		} else if(bundleToSet != null) {
			setParamByIntent(bundleToSet);
			bundleToSet = null;
		} else if(strRequester != null) {
			getParameterByIntent(strRequester);
			strRequester = null;
		}
	}

	// 画像描画ボタン
	//------------------------------------------
	public View.OnClickListener onClickDrawBtn = (view -> {
		// Drawing is refused while the billing check reports a limit.
		if(G.gBilling.isLimited()) return;
		if(!bFixedPosition) {
			m_gLat = m_gSenLat;
			m_gLon = m_gSenLon;
		}
		// Direction and angle always come from the sensors here; only the position can be held by
		// bFixedPosition.
		m_gDir = m_gSenDir;
		m_gAngle = m_gSenAng;
		// Sensor values are clamped too, e.g. a sensor angle of -45 is drawn at -30.
		CheckParameters();
		G.gMenuTab.hidePanel();
		startDraw();
	});

	// 表示対象選択 チェックボックス
	//------------------------------------------
	private View.OnClickListener onClickMtCB = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Every click re-reads all six boxes, so one listener serves all of them.
			m_bMt100 = cbMt100.isChecked();
			m_bMt200 = cbMt200.isChecked();
			m_bMt300 = cbMt300.isChecked();
			m_bMtGsi = cbMtGsi.isChecked();
			m_bMtOther1 = cbMtOther1.isChecked();
			m_bMtOther2 = cbMtOther2.isChecked();
			startRedraw();
		}
	};

	// タッチ処理用
	//------------------------------------------
	private View.OnTouchListener onTouchGpsStat = new View.OnTouchListener(){
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every event on the status text so the detector receives the
			// whole touch sequence.
			gestureDetector.onTouchEvent(event);
			return true;
		}
	};


	public GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener(){
		@Override
		public boolean onDown(MotionEvent event) { return false; }

		// シングルタップ時の処理
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// A tap does nothing unless the position is fixed; otherwise it releases the fix and
			// restores the status label.
			if(!bFixedPosition) return true;		// 固定していない場合なにもしない
			bFixedPosition = false;
			textGpsStat.setText(R.string.text_GpsStat);
			G.ClickSound();
			G.toast("撮影位置の固定を解除しました");
			return true;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {}
		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) { return false; }
		// 長押し時の処理
		@Override
		public void onLongPress(MotionEvent event) {
			// 最後に触れたMTを特定
			int nMt = G.gSanzaView.getLastMtIdx();
			// An index of zero or less, or a latitude or longitude of zero or less, means no
			// usable mountain, and the press is ignored.
			if (nMt <= 0) return;
			double dLat = SdcStub.GetMtLat(nMt);
			if (dLat <= 0) return;
			double dLon = SdcStub.GetMtLon(nMt);
			if (dLon <= 0) return;
			String str = SdcStub.GetMtName(nMt);
			if (str == null || str.isEmpty()) {
				// Falls back to the coordinates as text when the mountain has no name.
				str = G.getDegText(true, dLat) + "/" + G.getDegText(false, dLon);
			}
			m_gLat = dLat;
			m_gLon = dLon;
			// Moves and fixes the viewpoint but does not redraw; the next draw uses these
			// coordinates.
			bFixedPosition = true;
			textGpsStat.setText(R.string.text_GpsStatF);
			G.ClickSound();
			G.toast("%sに視点を移動", str);
		}
		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) { return false; }
	};
	//------------------------------------------


	// init/pause

	// 表示項目のID取得
	//------------------------------------------
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle bundle) {
		// All view lookups must finish before the listener setup and the restore and update calls
		// below use them.
		textGpsStat = G.Act.findViewById(R.id.text_GpsStat);
		buttonDraw = G.Act.findViewById(R.id.button_Draw);
		textGpsAccuracy = G.Act.findViewById(R.id.text_GpsAccuracy);
		textGpsSatellits = G.Act.findViewById(R.id.text_GpsSattelites);
		textGpsLatitude = G.Act.findViewById(R.id.text_GpsLatitude);
		textGpsLongitude = G.Act.findViewById(R.id.text_GpsLongitude);
		textGpsLocTime = G.Act.findViewById(R.id.text_GpsLocTime);
		textDirDirection = G.Act.findViewById(R.id.text_DirDirection);
		textDirAngle = G.Act.findViewById(R.id.text_DirAngle);
		textLatitude = G.Act.findViewById(R.id.text_Latitude);
		textLongitude = G.Act.findViewById(R.id.text_Longitude);
		textDirection = G.Act.findViewById(R.id.text_Direction);
		textAngle = G.Act.findViewById(R.id.text_Angle);
		textAltOffs = G.Act.findViewById(R.id.text_AltOffs);
		textDist = G.Act.findViewById(R.id.text_Distance);
		textLens = G.Act.findViewById(R.id.text_Lens);
		cbMt100 = G.Act.findViewById(R.id.check_Mt100);
		cbMt200 = G.Act.findViewById(R.id.check_Mt200);
		cbMt300 = G.Act.findViewById(R.id.check_Mt300);
		cbMtGsi = G.Act.findViewById(R.id.check_MtGsi);
		cbMtOther1 = G.Act.findViewById(R.id.check_MtOther1);
		cbMtOther2 = G.Act.findViewById(R.id.check_MtOther2);
		buttonSaveSds = G.Act.findViewById(R.id.button_SaveParameter);
		buttonRestoreSds = G.Act.findViewById(R.id.button_RestoreParameter);

		// イベントリスナ登録
		buttonDraw.setEnabled(false);	// SDコア初期化完了まで無効
		// Drawing stays disabled until notifySdcInitComp enables it.
		buttonDraw.setOnClickListener(onClickDrawBtn);
		cbMt100.setOnClickListener(onClickMtCB);
		cbMt200.setOnClickListener(onClickMtCB);
		cbMt300.setOnClickListener(onClickMtCB);
		cbMtGsi.setOnClickListener(onClickMtCB);
		cbMtOther1.setOnClickListener(onClickMtCB);
		cbMtOther2.setOnClickListener(onClickMtCB);
		textGpsStat.setOnTouchListener(onTouchGpsStat);

		gestureDetector = new GestureDetector(G.App, onGestureListener);
		// Format strings are cached for the sensor callbacks, which call String.format with them
		// on each update.
		formGpsAccuracy = G.Res.getString(R.string.form_GpsAccuracy);
		formGpsSattelites = G.Res.getString(R.string.form_GpsSattelits);
		formDirDirection = G.Res.getString(R.string.form_DirDirection);
		formDirAngle = G.Res.getString(R.string.form_DirAngle);

		// Restored values, including the last sensor position and m_lLocFineTime, feed the
		// displays set up below.
		restoreFromPreference();

		sensorIf = new SensorIf(G.App, this);

		updateDrawParameterView();
		updateMtSelectCheckBox();

		// Shows the last known good position and its time, formatted as day and hh:mm:ss.
		if(m_lLocFineTime > 0) {
			textGpsLatitude.setText(G.getDegText(true, m_gSenLat));
			textGpsLongitude.setText(G.getDegText(false, m_gSenLon));
			SimpleDateFormat sdf = new SimpleDateFormat("dd日HH:mm:ss", Locale.JAPAN);
			textGpsLocTime.setText(sdf.format(m_lLocFineTime));
		}
	}

	// アプリ終了処理
	//------------------------------------------
	public void onDestroy() {
		// Synchronous commit so the values are on disk before the process goes away.
		saveToPreference(true);
	}

	// アプリpause処理
	//------------------------------------------
	public void onPause() {
		// Clearing bGpsGood makes the first good fix after resume count as a change of state.
		bGpsGood = false;
		sensorIf.Stop();
	}

	// アプリresume処理
	//------------------------------------------
	public void onResume() {
		sensorIf.Start(G.Act);
		// Cleared after the first Start, so onSensorNotifyError shows dialogs only for errors
		// reported before or during that call.
		bFirstTime = false;
		lStartTime = System.currentTimeMillis();
	}


	// センサー通知系の独自イベント
	//------------------------------------------
	// 視線方向が変化
	@Override
	public void onSensorDirChanged(double dDir, double dAngle) {
		// Sensor direction is stored unclamped; clamping happens when the draw button copies it
		// into m_gDir.
		m_gSenDir = dDir;
		m_gSenAng = dAngle;
		textDirDirection.setText(String.format(formDirDirection, dDir));
		textDirAngle.setText(String.format(formDirAngle, m_gSenAng));
	}

	// GPSステータス変化
	@Override
	public void onSensorGpsStatChanged(boolean bFix, double eAcc, int nSat, int nSFix, int tblSat[][]) {
		long lCur = System.currentTimeMillis();
		// Only an accuracy strictly under 30 refreshes the good-fix time; exactly 30 counts as
		// good for bGpsGood and the colour, but not for this time.
		if(bFix && eAcc < 30.0) m_lLocFineTime = lCur;

		if(!bFix) {
			textGpsAccuracy.setText(G.resStr(R.string.form_GpsAccuracyNotFix));
			// Without a fix, more than 180000 ms since the last good fix shows the no-fix colour;
			// within that window the colour is the inaccurate one, and the last good position and
			// its time stay displayed.
			if(lCur > m_lLocFineTime + 180000) {
				textGpsStat.setBackgroundColor(G.resCol(R.color.color_GpsNotFix));
			} else {
				textGpsStat.setBackgroundColor(G.resCol(R.color.color_GpsNotAcure));
				textGpsLatitude.setText(G.getDegText(true, m_gSenLat));
				textGpsLongitude.setText(G.getDegText(false, m_gSenLon));
				SimpleDateFormat sdf = new SimpleDateFormat("dd日HH:mm:ss", Locale.JAPAN);
				textGpsLocTime.setText(sdf.format(m_lLocFineTime));
			}
			// 初回から紛失ならなにもしない
			if(bGpsGood) {
				// The lost sound plays only if the previous state was good and more than 3000 ms
				// have passed since resume.
				bGpsGood = false;
				if(System.currentTimeMillis() - lStartTime > 3000) {
					G.effectSound(R.raw.es_position_lost);
				}
			}
		} else {
			textGpsAccuracy.setText(String.format(formGpsAccuracy, (int)eAcc));
			// With a fix, accuracy above 30 shows the inaccurate colour; 30 or better shows the
			// accurate one.
			if(eAcc > 30.0) {
				textGpsStat.setBackgroundColor(G.resCol(R.color.color_GpsNotAcure));
			} else {
				textGpsStat.setBackgroundColor(G.resCol(R.color.color_GpsAcure));
			}
			// The fix sound plays only on a change to good and only after 10000 ms since resume,
			// e.g. not for the first fix straight after resuming.
			if(!bGpsGood && eAcc <= 30.0) {
				bGpsGood = true;
				if(System.currentTimeMillis() - lStartTime > 10000) {
					G.effectSound(R.raw.es_position_fix);
				}
			}
		}
		// Shows the satellites used in the fix, then the total.
		textGpsSatellits.setText(String.format(formGpsSattelites, nSFix, nSat));
		if(!bFix && nSFix >= 1) {
			G.Act.anyOperation();
		}
	}

	// センサー起動失敗や障害検出通知
	@Override
	public void onSensorNotifyError(SensorIf.SensorErr eRes) {
		// 最初のresumeまでだけ通知する
		if(bFirstTime) {
			int nId = 0;
			boolean bGps = false;

			// GPS errors mark the accuracy text red; direction-sensor errors set bNoDirSensor; any
			// other value returns without a dialog.
			switch(eRes) {
				case ERR_NO_GPS:
					bGps = true;
					nId = R.raw.err_no_gps;
					break;
				case ERR_GPS_NOPERMIT:
					bGps = true;
					nId = R.raw.err_gps_not_permited;
					break;
				case ERR_GPS_INIT_FAIL:
					bGps = true;
					nId = R.raw.err_init_fail_gps;
					break;
				case ERR_NO_ACC:
					bNoDirSensor = true;
					nId = R.raw.err_no_acc;
					break;
				case ERR_ACC_INIT_FAIL:
					bNoDirSensor = true;
					nId = R.raw.err_init_fail_acc;
					break;
				case ERR_NO_MAG:
					bNoDirSensor = true;
					nId = R.raw.err_no_mag;
					break;
				case ERR_MAG_INIT_FAIL:
					bNoDirSensor = true;
					nId = R.raw.err_init_fail_mag;
					break;
				default:
					return;
			}

			G.showErrorDialog(nId);
			if(bGps) {
				textGpsAccuracy.setText(G.resStr(R.string.form_GpsAccuracyNotUsable));
				textGpsAccuracy.setTextColor(Color.RED);
			}
		}
	}

	@Override
	public void onSensorLocFixed(boolean bFix) { }
	// 位置情報更新
	@Override
	public void onSensorLocChanged(double dLat, double dLon, long lTime) {
		// Only the sensor position changes; the draw position follows it when the draw button is
		// pressed.
		m_gSenLat = dLat;
		m_gSenLon = dLon;
		long lCur = System.currentTimeMillis();

		textGpsLatitude.setText(G.getDegText(true, m_gSenLat));
		textGpsLongitude.setText(G.getDegText(false, m_gSenLon));
		SimpleDateFormat sdf = new SimpleDateFormat("dd日HH:mm:ss", Locale.JAPAN);
		// The displayed time is the moment of this callback, formatted like the other GPS times.
		textGpsLocTime.setText(sdf.format(lCur));
	}
	// ファイルアクセスと位置情報まわりの処理
	//------------------------------------------
	// 初期化完了前に受けた読み込み要求
	private Uri uriToRead = null;
	/**
	 * Before initialisation the URI is held and replayed by notifySdcInitComp.
	 */
	public void readFileByIntent(Uri uri) {
		if(bReady) {
			restoreFromUri(uri);
		} else {
			uriToRead = uri;
		}
	}

	// 初期化完了前に設定用geoを設定
	private String strGeo = null;
	public void setPosByGeo(String strSpec) {
		if(!bReady) {
			strGeo = strSpec;
			return;
		}
		MyLog.i(TAG, "geoインテント:%s", strSpec);
		double dLat = 0.0, dLon = 0.0;
		String geoFormat[] = {
				"^0,0\\?q=([0-9\\.]+),([0-9\\.]+)",
				"^([0-9\\.]+),([0-9\\.]+)",
		};
		boolean bValidData = false;
		// Patterns are tried in order; for "0,0?q=35.36,138.72" the first gives 35.36 and 138.72,
		// while the second alone would give 0 and 0, which the range check rejects.
		for(String frm : geoFormat) {
			Pattern pat = Pattern.compile(frm);
			Matcher mat = pat.matcher(strSpec);
			if(mat.find()) {
				// A number that fails to parse, e.g. "1.2.3", is caught and the next pattern is
				// tried.
				try {
					dLat = Double.parseDouble(mat.group(1));
					dLon = Double.parseDouble(mat.group(2));
					// Accepts only latitude 23 to 48 and longitude 123 to 150; signs can never
					// match the patterns.
					if(dLat < 23.0 || dLat > 48.0 || dLon < 123.0 || dLon > 150.0) continue;
					bValidData = true;
					break;
				} catch(Exception e) { }
			}
		}
		if(!bValidData) {
			G.toast("不明なURI\ngeo:%s", strSpec);
			return;
		}
		// A valid geo spec fixes the position and updates the views but does not start a draw.
		m_gLat = dLat;
		m_gLon = dLon;
		CheckParameters();
		updateDrawParameterView();
		updateLocAndDir();
		G.toast("撮影位置を固定しました\n(解除は画面右上の[定点]をタップ)");
		bFixedPosition = true;
		textGpsStat.setText(R.string.text_GpsStatF);
	}

	/**
	 * Sets the position and refreshes its text without clamping, fixing the position or drawing.
	 */
	public void updateLocation(double dLat, double dLon) {
		m_gLat = dLat;
		m_gLon = dLon;
		updateLocAndDir();
	}

	// 設定ファイル処理
	//------------------------------------------
	private final int nRestoreErr = 0;
	private final int nRestoreVer = 1;
	private final int nRestoreHdr = 2;
	private final int nRestoreOk = 3;

	// intent経由
	private Bundle bundleToSet = null;
	/**
	 * Before initialisation the bundle is held and replayed by notifySdcInitComp.
	 */
	public void setParamByIntent(Bundle bundle) {
		if(!bReady) {
			bundleToSet = bundle;
			return;
		}
		boolean bSensor = false;
		boolean bParam = false;
		for(SdSetItem set : tblItem) {
			boolean bValid = false;
			String nam = set.strName.replace("=", "");
			try {
				Field f = getClass().getDeclaredField(set.strVar);
				f.setAccessible(true);
				switch (set.strType) {
					case "b":
						// Booleans are read as ints, with -1 meaning absent and any other nonzero
						// value meaning true.
						if (bundle.getInt(nam, -1) != -1) {
							f.setBoolean(this, bundle.getInt(nam) != 0);
							bValid = true;
						}
						break;
					case "g":
						// -999999.0 is the absent marker for doubles, so exactly that value can't
						// be set through a bundle.
						double d = bundle.getDouble(nam, -999999.0);
						if (d != -999999.0) {
							f.setDouble(this, bundle.getDouble(nam));
							bValid = true;
						}
						break;
					case "s":
						bValid = bundle.getString(nam, null) != null;
						if (bValid) f.set(this, bundle.getString(nam));
						break;
				}
			} catch(Exception e) {
				MyLog.d(TAG, e.toString());
			}
			// Only keys actually present count toward the sensor and parameter flags.
			if(!bValid) continue;
			if(set.bSensor) bSensor = true;
			else bParam = true;
		}
		CheckParameters();
		updateDrawParameterView();
		updateMtSelectCheckBox();
		updateLocAndDir();

		// Sensor and display keys together start a draw; display keys alone redraw only an
		// existing image; otherwise, e.g. only Latitude and Longitude, or an empty bundle, the
		// position is fixed.
		if(bSensor && bParam) {
			startDraw();
		} else if(bParam) {
			if(bImageValid) startDraw();
		} else {
			G.toast("撮影位置を固定しました\n(解除は画面右上の[定点]をタップ)");
			bFixedPosition = true;
			textGpsStat.setText(R.string.text_GpsStatF);
		}
	}

	// intent連携時の要求元パッケージが呼び出し中の場合
	// 呼び出し要求を保持
	//------------------------------------------
	private String strRequester = null;
	/**
	 * Resets display parameters to their initializer values; position, direction, angle and memo
	 * are left unchanged.
	 */
	public void restoreDefaultSetting() {
		// sensorリスナーはそのまま
		// 表示パラメータ系だけをリセット
		m_gDist = 100000;
		m_gLens = 25;
		m_gAltOffs = 10;
		m_bMt100 = true;
		m_bMt200 = true;
		m_bMt300 = true;
		m_bMtGsi = true;
		m_bMtOther1 = true;
		m_bMtOther2 = false;
		CheckParameters();
		updateDrawParameterView();
		updateMtSelectCheckBox();
		updateLocAndDir();
		if(bImageValid) startDraw();
	}

	// 表示条件 ファイルから復元
	//------------------------------------------
	public void restoreFromFile(String fnam) {
		// Wraps a plain path as a file URI so one reader serves both paths and content URIs.
		File fi = new File(fnam);
		Uri uri = Uri.fromFile(fi);
		restoreFromUri(uri);
	}

	// 表示条件 URI参照して復元
	//------------------------------------------
	public void restoreFromUri(Uri uri) {
		// 状態
		//  0:アプリ名ヘッダ未検出
		//  1:バージョン行未検出
		//  2:ヘッダ確認済み
		//  3:正常に設定を更新

		// 設定ファイルから読み込み
		ArrayList<String> tblLines = new ArrayList<>();
		// The whole file is read into memory first; a read error aborts before anything changes.
		// readLine strips both "\n" and "\r\n", so CRLF files from saveToFile compare exactly.
		try (InputStream istream = G.App.getContentResolver().openInputStream(uri)) {
			InputStreamReader iRead = new InputStreamReader(istream);
			BufferedReader oRead = new BufferedReader(iRead);
			String str;
			while((str = oRead.readLine()) != null) {
				tblLines.add(str);
			}
		} catch(Exception e) {
			G.toast("描画設定ファイルを読み込めませんでした");
			G.effectSound(R.raw.es_error);
			return;
		}

		// ヘッダ＆更新行探索
		int nStat = nRestoreErr;
		boolean bSensor = false;
		boolean bParam = false;
		for(int i = 0; i < tblLines.size(); ++i) {
			String str = tblLines.get(i);

			// Lines before the exact header line are ignored, and lines between the header and the
			// exact version line are ignored too.
			if(nStat == nRestoreErr && str.compareTo(strAppName) == 0) {
				nStat = nRestoreVer;
			}
			if(nStat < nRestoreVer) continue;

			if(nStat == nRestoreVer && str.compareTo(strFormat) == 0) {
				nStat = nRestoreHdr;
			}
			if(nStat < nRestoreHdr) continue;

			SdSetItem item = null;
			for(SdSetItem set : tblItem) {
				// A line is matched by its "Name=" prefix in table order; the version line matches
				// no entry and is skipped.
				if(str.startsWith(set.strName)) {
					item = set;
					break;
				}
			}
			if(item == null) continue;
			// The sensor and parameter flags are set even if the value on that line later fails to
			// parse.
			if(item.bSensor) bSensor = true;
			else bParam = true;

			// The value is the text after the prefix, e.g. "Distance=50000.000000" gives
			// "50000.000000".
			String strVal = str.substring(item.strName.length());
			try {
				Field f = getClass().getDeclaredField(item.strVar);
				f.setAccessible(true);
				switch (item.strType) {
					case "b":
						// Booleans are written as "0" or "1"; any nonzero integer reads as true.
						f.setBoolean(this, Integer.parseInt(strVal) != 0);
						break;
					case "g":
						f.setDouble(this, Double.parseDouble(strVal));
						break;
					case "s":
						f.set(this, strVal);
						break;
				}
				// One successfully parsed item is enough to mark the file as valid.
				nStat = nRestoreOk;
			} catch(Exception e) {
				MyLog.e(TAG, e.toString());
			}
		}
		// If no item parsed, no field was changed, so returning here leaves the state as it was.
		if(nStat != nRestoreOk) {
			G.toast("描画設定ファイルのフォーマットが正しくありません");
			return;
		}

		CheckParameters();
		updateDrawParameterView();
		updateMtSelectCheckBox();
		updateLocAndDir();
		// Same choice between drawing and fixing the position as in setParamByIntent.
		if(bSensor && bParam) {
			startDraw();
		} else if(bParam) {
			if(bImageValid) startDraw();
		} else {
			G.toast("撮影位置を固定しました\n(解除は画面右上の[定点]をタップ)");
			bFixedPosition = true;
			textGpsStat.setText(R.string.text_GpsStatF);
		}
	}


	// ファイルへの保存
	//------------------------------------------
	public void saveToFile(String fnam, boolean bSkipSensors) {
		MyLog.i(TAG, "描画条件保存:" + fnam);

		StringBuilder strScr = new StringBuilder();
		// The header and version lines come first, as restoreFromUri requires.
		strScr.append(strAppName).append("\n").append(strFormat).append("\n");
		try {
			for(SdSetItem set : tblItem) {
				// With bSkipSensors, Latitude, Longitude, Direction and Angle are left out, so
				// loading the file changes only display settings.
				if(bSkipSensors && set.bSensor) continue;
				Field f = getClass().getDeclaredField(set.strVar);
				f.setAccessible(true);
				String strVal = "";
				switch (set.strType) {
					case "b":
						strVal = f.getBoolean(this) ? "1" : "0";
						break;
					case "g": {
						double d = f.getDouble(this);
						// "%f" gives six decimals with a "." separator, e.g. 100000 is written as
						// "100000.000000", which Double.parseDouble reads back.
						strVal = String.format(Locale.JAPAN, "%f", d);
						break;
					}
					case "s":
						strVal = (String)f.get(this);
						break;
				}
				strScr.append(set.strName).append(strVal).append("\n");
			}
		} catch(Exception e) {
			// A reflection failure ends the loop; the lines built so far are still written below.
			MyLog.e(TAG, e.toString());
		}
		// All line ends become CRLF in the saved file.
		strScr = new StringBuilder(strScr.toString().replace("\n", "\r\n"));

		try {
			File file = new File(fnam);
			try (FileWriter w = new FileWriter(file)) {
				w.write(strScr.toString());
			}
			G.refreshContentDB(file.getAbsolutePath());
		} catch(Exception e) {
			MyLog.e(TAG, "In saveToFile():" + e);
			G.toast("設定の保存に失敗しました");
		}
	}

	public void setDirection(double dHor, double dVer, boolean bDraw) {
		// NaN leaves that axis unchanged, e.g. setDirection(NaN, 10, true) changes only the angle.
		if(!Double.isNaN(dHor)) this.m_gDir = dHor;
		if(!Double.isNaN(dVer)) this.m_gAngle = dVer;
		CheckParameters();
		// Without a direction sensor, the manual direction is copied into m_gSenDir so the draw
		// button, which copies m_gSenDir into m_gDir, keeps it.
		if(bNoDirSensor) {
			m_gSenDir = m_gDir;
			textDirDirection.setText(String.format(formDirDirection, m_gDir));
		}
		if(bDraw) startRedraw();
	}

	// 表示条件の設定
	//------------------------------------------
	public void setDrawParameter(DataId eDat, double dDat, boolean bDraw) {
		// The value is clamped before display, e.g. LENS 300 is stored as 200.
		switch (eDat) {
			case DIST:
				m_gDist = dDat;
				break;
			case LENS:
				m_gLens = dDat;
				break;
			case ALTOFFS:
				m_gAltOffs = dDat;
				break;
		}
		CheckParameters();
		updateDrawParameterView();
		if(bDraw) startRedraw();
	}

	/**
	 * Not clamped or shown; it is persisted the next time preferences are saved.
	 */
	public void setMemo(String strMemo) {
		this.m_strMemo = strMemo;
	}

	// 描画の起動
	//------------------------------------------
	public void startDraw() {
		// 設定
		saveToPreference(false);
		// Preferences were just saved asynchronously, so each draw also stores its parameters.
		updateLocAndDir();

		// Builds a fresh parameter object from the current fields on every draw.
		SdcParam prm = new SdcParam();
		prm.gLat = m_gLat;				// 緯度
		prm.gLon = m_gLon;				// 経度
		prm.gDir = m_gDir;				// 方位角
		prm.gDist = m_gDist;			// 視程距離
		prm.gAngle = m_gAngle;			// 俯角
		prm.gLens = m_gLens;			// 焦点距離
		prm.gAltOffs = m_gAltOffs;		// 対地高度
		prm.bMt100 = m_bMt100;
		prm.bMt200 = m_bMt200;
		prm.bMt300 = m_bMt300;
		prm.bMtGsi = m_bMtGsi;
		prm.bMtOther1 = m_bMtOther1;	// その他１
		prm.bMtOther2 = m_bMtOther2;	// その他２
		// The ridge-only option is always off when drawing from here.
		prm.bRidgeOnly = false;
		G.gSdCoreIf.drawImage(prm);
	}
}
