/*
 * Rendering request passed to SdcStub.SdcMakeImage, holding viewpoint, view geometry and
 * mountain-category switches with fixed defaults.
 */
package jp.velretra.sd_navi;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public class SdcParam implements Cloneable {
	public double
		  gLat = 35.360654, gLon = 138.727353
		, gDir = 0.0
		, gDist = 150000, gAngle = 0.0
		, gLens = 25.0, gAltOffs = 100.0;
	public boolean
		  bRidgeOnly = false
		, bMt100 = true, bMt200 = true, bMt300 = true, bMtGsi = true
		, bMtOther1 = true, bMtOther2 = false;


	/**
	 * All fields are primitives, so the copy is fully independent; if cloning throws, defaults are
	 * returned instead.
	 */
	@Override
	public @NonNull SdcParam clone() {
		try {
			return (SdcParam) super.clone();
		} catch (Exception e) {
			return new SdcParam();
		}
	}	// clone()

}
