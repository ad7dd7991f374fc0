/*
 * Serializable record of one rendered image: its size and pixel bytes, the viewpoint and view
 * settings, which mountain categories were shown, a memo and two timestamps.
 */
package jp.velretra.sd_navi;

import java.io.Serializable;

public class SdImgInfo implements Serializable {
	private final static long serialVersionUID = 00001L;
	/*
	---------------
	 Image Data
	---------------*/
	public int nHeight;
	public int nWidth;
	public byte[] ayPixels;

	/*
	---------------
	 Location Info.
	---------------*/
	public double
		  gLatitude, gLongitude
		, gDirection
		, gDistance, gAngle
		, gLens, gAltOffset;

	/*
	---------------
	 Mountain Flags
	---------------*/
	public boolean
		  bMt100, bMt200, bMt300, bMtGsi
		, bMtOther1, bMtOther2;

	
	/*
	---------------
	 MISC
	---------------*/
	public String strMemo;
	public long lTimeTakePicture, lTimeMakeData;

}
