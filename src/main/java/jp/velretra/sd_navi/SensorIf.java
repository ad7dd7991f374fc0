/*
 * Combines the accelerometer, the magnetometer and GPS into one source of heading, pitch,
 * position, fix state and per-satellite data, all reported through a CallBacks implementation. The
 * constructor picks coordinate-remap axes from the display rotation and builds the
 * satellite-status handler that suits the SDK level. Start registers whichever subsystem is not
 * yet running, and Stop removes it. onLocationChanged stores the receive time and a new magnetic
 * declination. onSensorChanged subtracts that declination from the azimuth, and the status
 * handlers use the receive time to declare the fix lost.
 */
package jp.velretra.sd_navi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SensorIf implements SensorEventListener, LocationListener  {

	private final String TAG = "@" + this.getClass().getSimpleName();

	/**
	 * Each value is reported from Start. The NO_ values mean the sensor or provider is absent,
	 * INIT_FAIL means registration failed, and NOPERMIT means fine-location permission is not
	 * granted.
	 */
	public enum SensorErr{
		ERR_NO_ACC,
		ERR_ACC_INIT_FAIL,
		ERR_NO_MAG,
		ERR_MAG_INIT_FAIL,
		ERR_NO_GPS,
		ERR_GPS_NOPERMIT,
		ERR_GPS_INIT_FAIL,
	}

	public interface CallBacks{
		void onSensorNotifyError(SensorErr errno);
		/**
		 * satInfo rows hold: [0] 1 if used in the fix and 0 if not, [1] PRN or SVID, [2] azimuth
		 * in degrees, [3] elevation in degrees, [4] SNR or C/N0, each truncated to int. The same
		 * array is overwritten and passed on every call, so rows beyond the current count keep
		 * values from earlier calls.
		 */
		void onSensorGpsStatChanged(
			boolean bPositionFixed,double accuracy, int nOfSats, int nOfFixSats, int[][] satInfo);
		/**
		 * The azimuth is in degrees within [-180, 180] and already corrected by declination. The
		 * pitch is forced to 0 once the tilt passes ±45°.
		 */
		void onSensorDirChanged(double modAzimuth, double modPitch);
		void onSensorLocChanged(double lat, double lon, long time);	
		void onSensorLocFixed(boolean bLocFixed);
	}

	private final SensorManager sensorManager;
	private final LocationManager locationManager;
	private final CallBacks callBacks;
	private boolean
				  bDirSensorRunning = false
				  ; 

	/**
	 * These are replaced by copies of each event's values. Each stays all zeros until the first
	 * event of its sensor type arrives.
	 */
	private float[] 
					accValues = new float[3]
				  , magValues = new float[3]
				  ;

	/**
	 * Both 4x4 matrices and the orientation buffer are reused on every sensor event.
	 */
	private final float[]
				matrix0 = new float[16]
			  , matrix1 = new float[16]
			  , orientationValues = new float[3]
			  ;

	/**
	 * Declination in degrees; it keeps this default until the first location fix recomputes it.
	 */
	private double gDeclin = 7.6; // 磁北線偏角[度]

	private final int minApiForGnss = Build.VERSION_CODES.N;
	/**
	 * Axis pairs for remapCoordinateSystem, fixed in the constructor; a later screen rotation is
	 * not picked up by this instance.
	 */
	private final int
		nAxis_1, nAxis_2, // 通常のAzimuth算出
		nAxisU1, nAxisU2, // 上向きAzimuth算出
		nAxisD1, nAxisD2  // 下向きAzimuth算出
		;
	private boolean bGpsSensorRunning =false
					, bPositionFixed=false;
	/**
	 * Wall-clock milliseconds of the last location receipt, -1 before any; gAccuracy is in meters,
	 * also -1 before any.
	 */
	private long lLastReceive = -1;
	private double gAccuracy = -1;
	/**
	 * There are 256 rows; a status listing more satellites throws inside the loop, and the catch
	 * logs it before the callback still fires.
	 */
	private final int[][] satInfo = new int[256][5]; 

	private GnssStatus.Callback gsCallback;
	private GpsStatus.Listener gsListener;

	/**
	 * Only one of gsListener and gsCallback is created. Start and Stop repeat the same SDK test
	 * against minApiForGnss, so they register and remove the same handler.
	 */
	private void SetupGpsStatusHandler(){
		// =====================================
		// GPS衛星の電波情報取得
		// =====================================
		if(Build.VERSION.SDK_INT < minApiForGnss) {
			gsListener = event -> {
				int satNo = 0, fixedSats=0;
				boolean bGotExceptionOnStatus = false;
				try {
					Iterator<GpsSatellite> iSatInfo = locationManager.getGpsStatus(null).getSatellites().iterator();
					while (iSatInfo.hasNext()) {
						GpsSatellite sat = iSatInfo.next();
						if(sat.usedInFix()) {
							satInfo[satNo][0] = 1;
							fixedSats ++;
						}
						else
							satInfo[satNo][0] = 0;
						satInfo[satNo][1] = sat.getPrn();
						satInfo[satNo][2] = (int)sat.getAzimuth(); // 衛星の方向
						satInfo[satNo][3] = (int)sat.getElevation();// 仰角
						satInfo[satNo][4] = (int)sat.getSnr(); // 信号強度[Db]
						satNo++;
					}
				} catch (Exception e) {
					bGotExceptionOnStatus = true;
				}
				if (bGotExceptionOnStatus)
					MyLog.e(TAG, "Exception in onGpsStatusChanged()");
				// Fix loss is detected here because onLocationChanged only ever sets the fix. For
				// example, a last receipt at 10000 ms and a status at 16000 ms gives a difference
				// of 6000, so the fix is declared lost.
				if (bPositionFixed) {
					// 座標保持時間が規定を超えたら座標ロスト判定
					if ((new Date().getTime()) - lLastReceive >= 6000) {
						bPositionFixed = false;
						callBacks.onSensorLocFixed(bPositionFixed);
						MyLog.i(TAG, "GPS座標ロスト");
					}
				}
				// satNo counts only the rows written before any exception.
				callBacks.onSensorGpsStatChanged(
						bPositionFixed,
						gAccuracy,
						satNo,
						fixedSats,
						satInfo);
			};
		}
		else{
			gsCallback = new GnssStatus.Callback(){
				@Override
				public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
					super.onSatelliteStatusChanged(status);
					// numSatellites is reported even if the loop stopped early on an exception.
					int numSatellites = status.getSatelliteCount(), fixedSats=0, satIdx;
					boolean bGotExceptionOnStatus = false;
					try {
						for(satIdx=0; satIdx<numSatellites; satIdx++){
							if(status.usedInFix(satIdx)) {
								satInfo[satIdx][0] = 1;
								fixedSats ++;
							}
							else
								satInfo[satIdx][0] = 0;
							satInfo[satIdx][1] = status.getSvid(satIdx);
							satInfo[satIdx][2] = (int)status.getAzimuthDegrees(satIdx); // 衛星の方向
							satInfo[satIdx][3] = (int)status.getElevationDegrees(satIdx);// 仰角
							satInfo[satIdx][4] = (int)status.getCn0DbHz(satIdx); // 信号強度[Db]
						}
					} catch (Exception e) {
						bGotExceptionOnStatus = true;
					}
					if (bGotExceptionOnStatus)
						MyLog.e(TAG, "Exception in onSatelliteStatusChanged()");
					if (bPositionFixed) {
						// 座標保持時間が規定を超えたら座標ロスト判定
						if ((new Date().getTime()) - lLastReceive >= 6000) {
							bPositionFixed = false;
							callBacks.onSensorLocFixed(bPositionFixed);
							MyLog.i(TAG, "GPS座標ロスト");
						}
					}
					callBacks.onSensorGpsStatChanged(
							bPositionFixed,
							gAccuracy,
							numSatellites,
							fixedSats,
							satInfo);
				}
			};
		}
	}

	/**
	 * The rotation is read through G.Act. Each case sets a normal pair, an upward pair and a
	 * downward pair, and any unlisted rotation falls to the ROTATION_90 case.
	 */
	public SensorIf(Context context, CallBacks lisnr) {
		// =====================================
		// 画面の向きに合わせた座標軸の選択
		// =====================================
	    int rotation = G.Act.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				nAxis_1 =
				nAxisU1 =
				nAxisD1 = SensorManager.AXIS_X;
				nAxis_2 = SensorManager.AXIS_Z;
				nAxisU2 = SensorManager.AXIS_MINUS_Y;
				nAxisD2 = SensorManager.AXIS_Y;
				break;
			case Surface.ROTATION_180:
				nAxis_1 =
				nAxisU1 =
				nAxisD1 = SensorManager.AXIS_MINUS_X;
				nAxis_2 = SensorManager.AXIS_MINUS_Z;
				nAxisU2 = SensorManager.AXIS_Y;
				nAxisD2 = SensorManager.AXIS_MINUS_Y;
				break;
			case Surface.ROTATION_270:
				nAxis_1 = SensorManager.AXIS_MINUS_Z;
				nAxis_2 =
				nAxisU2 =
				nAxisD2 = SensorManager.AXIS_X;
				nAxisU1 = SensorManager.AXIS_Y;
				nAxisD1 = SensorManager.AXIS_MINUS_Y;
				break;
			case Surface.ROTATION_90:
			default:
				nAxis_1 = SensorManager.AXIS_Z;
				nAxis_2 =
				nAxisU2 =
				nAxisD2 = SensorManager.AXIS_MINUS_X;
				nAxisU1 = SensorManager.AXIS_MINUS_Y;
				nAxisD1 = SensorManager.AXIS_Y;
				break;
		}
		callBacks = lisnr;
		// =====================================
		// センサマネージャの取得
		// =====================================
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The status handler must exist before Start can register it.
		SetupGpsStatusHandler();
	}
    /**
     * A subsystem that fails is reported through onSensorNotifyError and keeps its running flag
     * false, so a later Start retries it.
     */
    public void Start(Context context) {
		boolean bError = false;
		// この呼び出しで新たに起動できたものがあるか
		boolean bNewlyStarted = false;
		if(!bDirSensorRunning){
			// =====================================
			// 方向センサ系の初期化
			// =====================================
			List<Sensor> sensors;
			// 加速度センサーのリスナー登録
			sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() <= 0) {
				MyLog.e(TAG, "No Acc-sensor in list");
				callBacks.onSensorNotifyError(SensorErr.ERR_NO_ACC);
				bError = true;
			} else {
				if (sensorManager.registerListener(
						this,
						sensors.get(0),
						SensorManager.SENSOR_DELAY_NORMAL
				)==false) {
					MyLog.e(TAG, "Fail to registerListener for Acc-sensor");
					callBacks.onSensorNotifyError(SensorErr.ERR_ACC_INIT_FAIL);
					bError = true;
				} else {
					// 地磁気センサーのリスナー登録
					sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
					if (sensors.size() <= 0) {
						MyLog.e(TAG, "No Mag-sensor in list");
						callBacks.onSensorNotifyError(SensorErr.ERR_NO_MAG);
						// unregisterListener(this) drops the accelerometer registration made just
						// above, so a partial failure leaves no sensor registered.
						sensorManager.unregisterListener(this);
						bError = true;
					} else {
						if (sensorManager.registerListener(
								this,
								sensors.get(0),
								SensorManager.SENSOR_DELAY_NORMAL
						)==false) {
							MyLog.e(TAG, "Fail to registerListener for Mag-sensor");
							callBacks.onSensorNotifyError(SensorErr.ERR_MAG_INIT_FAIL);
							sensorManager.unregisterListener(this);
							bError = true;
						} else {
							bNewlyStarted = true;
						}
					}
				}
			}
			// This line is reached on every path through the direction setup, and it sets the flag
			// only if both sensors registered.
			bDirSensorRunning = !bError;
		}
		if(!bGpsSensorRunning){
			// =====================================
			// GPS系の初期化
			// =====================================
			do{
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					try {
						// Updates arrive at most every 2000 ms, with no minimum distance.
						locationManager
								.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
					} catch(IllegalArgumentException  e) {
						MyLog.e(TAG, "No GPS_PROVIDER");
						callBacks.onSensorNotifyError(SensorErr.ERR_NO_GPS);
						break;
					}
					if (Build.VERSION.SDK_INT < minApiForGnss) {
						if (!locationManager.addGpsStatusListener(gsListener)) {
							MyLog.e(TAG, "Fail to addGpsStatusListener");
							callBacks.onSensorNotifyError(SensorErr.ERR_GPS_INIT_FAIL);
							// The location request is undone so that a failed status registration
							// leaves nothing registered.
							locationManager.removeUpdates(this);
							break;
						}
						else
							MyLog.i(TAG, "Use GpsStatusListener");
					} else {
						if (!locationManager.registerGnssStatusCallback(gsCallback)) {
							MyLog.e(TAG, "Fail to addGpsStatusListener");
							callBacks.onSensorNotifyError(SensorErr.ERR_GPS_INIT_FAIL);
							locationManager.removeUpdates(this);
							break;
						}
						else
							MyLog.i(TAG, "Use GnssStatusCallback");
					}
				}
				else{
					MyLog.e(TAG, "No permission og GPS");
					callBacks.onSensorNotifyError(SensorErr.ERR_GPS_NOPERMIT);
					break;
				}
				bGpsSensorRunning = true;
				bNewlyStarted = true;
			}while(false);
		}
		// This logs only when something started in this call; success requires both subsystems to
		// be running.
		if(bNewlyStarted) {
			if(bDirSensorRunning && bGpsSensorRunning)
				MyLog.i(TAG, "センサー・GPS初期化完了");
			else
				MyLog.e(TAG, "センサー・GPS初期化失敗");
		}
    }

    /**
     * A SecurityException skips clearing bGpsSensorRunning, so the GPS stays marked as running.
     */
    public void Stop() {
    	if(bDirSensorRunning) {
			sensorManager.unregisterListener(this);
			bDirSensorRunning = false;
		}
    	if(bGpsSensorRunning) {
			try {
				locationManager.removeUpdates(this);
				if (Build.VERSION.SDK_INT < minApiForGnss) {
					locationManager.removeGpsStatusListener(gsListener);
				} else {
					locationManager.unregisterGnssStatusCallback(gsCallback);
				}
				bGpsSensorRunning = false;
			}catch(java.lang.SecurityException e){
				MyLog.e(TAG, "Exception in Stop()");
			}
        }
    }

	// SensorEventListener
	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		boolean 
			  bAccUpdate = false
			, bMagUpdate = false
			;
		int sensorType = sensor.getType();

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			accValues = event.values.clone();
			bAccUpdate = true;
		}

		if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
			magValues = event.values.clone();
			bMagUpdate = true;
		}

		// The single | evaluates both flags, giving the same result as ||; other sensor types
		// return early.
		if(!(bAccUpdate | bMagUpdate))
			return;

		// The rotation is rebuilt from the latest pair of readings whenever either sensor updates.
		SensorManager.getRotationMatrix(matrix0, null, accValues, magValues);
		double rapAzimuth = 0, modAzimuth, modPitch = 0;

		SensorManager.remapCoordinateSystem(matrix0, nAxis_1, nAxis_2, matrix1);
		SensorManager.getOrientation(matrix1, orientationValues);
		rapAzimuth = Math.toDegrees(orientationValues[0]);
		// The pitch from getOrientation is negated before the ±45° tests.
		modPitch =  -Math.toDegrees(orientationValues[1]);
		// ピッチが±45°を超えたら別の座標軸で方位を求め直す
		if(modPitch < -45.0){
			SensorManager.remapCoordinateSystem(matrix0, nAxisD1, nAxisD2, matrix1);
			SensorManager.getOrientation(matrix1, orientationValues);
			rapAzimuth = Math.toDegrees(orientationValues[0]);
			modPitch = 0.0;
		}
		else if(modPitch > 45.0){
			SensorManager.remapCoordinateSystem(matrix0, nAxisU1, nAxisU2, matrix1);
			SensorManager.getOrientation(matrix1, orientationValues);
			rapAzimuth = Math.toDegrees(orientationValues[0]);
			modPitch = 0.0;
		}

		// The result is wrapped into [-180, 180]. For example, a raw azimuth of -176 with a
		// declination of 7.6 gives -183.6, and adding 360 gives 176.4.
		modAzimuth = rapAzimuth - gDeclin;
		while(modAzimuth>180.0)
			modAzimuth-=360.0;
		while(modAzimuth<-180.0)
			modAzimuth+=360.0;

		callBacks.onSensorDirChanged(modAzimuth, modPitch);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
		// none
	}

	// LocationListener
	@Override
	public void onLocationChanged(Location location) {
		// The device clock time of receipt, not location.getTime(), feeds the 6000 ms loss check.
		lLastReceive = (new Date()).getTime(); 
		if( !bPositionFixed ) {
			bPositionFixed = true;
			callBacks.onSensorLocFixed(bPositionFixed);
			MyLog.i(TAG, "GPS座標確定");
		}
		double lat = location.getLatitude()
			 , lon = location.getLongitude();
		long time = location.getTime();
		// The accuracy is stored for the next satellite status callback rather than sent with the
		// location.
		gAccuracy = location.getAccuracy();

		// 座標の送信
		callBacks.onSensorLocChanged(lat, lon, time);

		// 磁北線偏角(後の計算で利用する)求める
		// 北緯37°・東経138°からの差分による2次式で近似
		double y = lat - 37.0;
		double x = lon - 138.0;
		// At lat 37 and lon 138 this gives about 7.676. At lat 35 and lon 139 (y=-2, x=1) it gives
		// about 7.676 - 0.633 - 0.104 + 0.0006 - 0.0008 - 0.00985 ≈ 6.93, which is used from the
		// next sensor event on.
		gDeclin = -0.00985 * x * x + (y * 0.0004 * x
				+ (0.00015 * y * y + (-0.10441666666666666 * x + (0.31671666666666665 * y + 7.676416666666666))));
    }

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		// none
	}

	@Override
	public void onProviderEnabled(String s) {
		// none
	}

	/**
	 * A disabled provider does not clear the fix; only the 6000 ms timeout in the status handlers
	 * does.
	 */
	@Override
	public void onProviderDisabled(String s) {
		// none
	}
}
