/*
 * Static JNI bridge to one native core shared by all callers, so its state lives on the native
 * side. Loading follows Reset, SetupSdCore with the total size, SetSdData with increasing offsets,
 * then InitializeSdCore; rendering uses SdcMakeImage while SdcGetBitmap copies frames out. A
 * failed call leaves a code for GetLastError, which ErrorExp turns into text.
 */
package jp.velretra.sd_navi;

import android.content.Context;
import android.graphics.Bitmap;

@SuppressWarnings({"SameParameterValue", "JavaJniMissingFunction", "unused"})
public class SdcStub {
	static {	// Load the native library
		// Runs at the first use of the class; if the library cannot be loaded, that first use
		// throws an UnsatisfiedLinkError.
		System.loadLibrary("sdcore");
	}
	
	public static native void CancelInit(final boolean bForce);
	public static native String ErrorExp(final int nError);
	public static native int GetLastError();		// 描画中にエラーが発生した場合に取得
	public static native long GetSdDataCode();
	public static native boolean SetSdData(
			  final byte []buff, final int nStart, final int nSize);
	public static native void SetMagRatio(final float fRatio);
	public static native boolean SetupSdCore(
			  final int iWidth, final int iHeight, final int iDataSize);
	public static native boolean InitializeSdCore(final Context c);
	public static native void Reset();
	public static native boolean SdcMakeImage(final SdcParam param);
	public static native double GetAngleX();
    public static native double GetAngleY();
	public static native boolean GetAngle(final int iX, final int iY);
	public static native int[] GetMtDimension();
	public static native int GetMtIdx(final int nX, final int nY);
	public static native int GetNextMtIdx(final int iCurrIndex, final boolean bReverse);
	public static native String GetMtInfoText(final int iIndex);
	public static native byte[] GetMtPixels();
	public static native boolean SdcGetBitmap(final Bitmap iBitmap);
	public static native void SdcStopImage();
	public static native String GetMtName(final int iIndex);
	public static native double GetMtLat(final int iIndex);
	public static native double GetMtLon(final int iIndex);
	public static native double GetLastLat();	// 現在の位置
	public static native double GetLastLon();
}	// end class SdcStub
