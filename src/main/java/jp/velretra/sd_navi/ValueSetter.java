/*
 * Shows an overlay scale for editing one of three draw parameters, which are read and written
 * through G.gData. Clicking a label view in onClick picks the parameter and its GradTable, takes
 * the minimum and maximum from the table's end entries, and shows the overlay. onHackedDraw then
 * lays out the tick positions in anGradPos and draws the labels, the line and a cursor circle.
 * Touches on the SetterView act in three ways: a swipe changes the value quadratically from its
 * touch-down value, a single tap interpolates between neighbouring ticks, and a double tap snaps
 * to the nearest tick. onCreate must run first to build the view and register the listeners.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ValueSetter implements MenuTab.OnPanelVisibilityChanged, View.OnTouchListener, View.OnClickListener,
                                    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * One tick on a scale. gWidth is the span from this tick to the next, so the last entry of
	 * every table has a gWidth of 0. Values must rise through a table for the interpolation and
	 * clamping to work.
	 */
	public static class GradTable {
		public double gVal;
		public String strText;
		public double gWidth;	// View 上のグラデーションの相対的な幅

		public GradTable(double val, String text, double width) {
			gVal = val;
			strText = text;
			gWidth = width;
		}
	}

	/**
	 * onDraw hands off to the outer ValueSetter, so drawing uses and updates the outer instance's
	 * state.
	 */
	public class SetterView extends View {
		public SetterView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			onHackedDraw(canvas);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			gOrgVal = G.gData.getDrawParameter(dataId);
			gNewVal = gOrgVal;
			bSwiped = false;
			gStartPos = event.getX();
			// Makes a swipe of half the track change the value by gOrgVal. For example, with
			// nGradWidth 1000 and a value of 100 the rate is 0.0004, and a 500 px swipe adds
			// 250000 × 0.0004 = 100.
			gRateBySwipe = gOrgVal * 4.0 / nGradWidth / nGradWidth;
			break;

		case MotionEvent.ACTION_UP:
			if(bSwiped)	{
				// Only the final value is saved with the true flag; onScroll passes false for the
				// updates in between.
				G.gData.setDrawParameter(dataId, gNewVal, true);
				setterView.invalidate();
				G.ClickSound();
			}
			break;
		}

		gestureDetector.onTouchEvent(event);

		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		bSwiped = true;
		// Squaring the offset while keeping its sign gives fine control near the start: +10 px
		// gives 100, and -20 px gives -400.
		float upVal = e2.getX() - gStartPos;
		float pow2Val = Math.abs(upVal) * upVal;
		gNewVal = gOrgVal + pow2Val * gRateBySwipe;
		// Clamped to the first and last table values chosen in onClick.
		gNewVal = Math.max(gMinVal, gNewVal);
		gNewVal = Math.min(gMaxVal, gNewVal);
		G.gData.setDrawParameter(dataId, gNewVal, false);
		setterView.invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Clamping to the track keeps the search below inside anGradPos.
		float posX = e.getX();
		posX = Math.max(nGradBeg, posX);
		posX = Math.min(nGradEnd, posX);
		int idx = 0;
		// The last tick lies at nGradBeg + nGradWidth, one pixel past nGradEnd, so the clamped
		// posX stops this loop before idx + 1 runs past the array.
		for (; posX > anGradPos[idx + 1]; idx++) {
		}
		double widthLeft  = posX - anGradPos[idx];
		double widthRight = anGradPos[idx + 1] - posX;
		// Each end value is weighted by the distance to the other end. For example, ticks 5 and 10
		// at x = 100 and 200 with a tap at 125 give (5×75 + 10×25)/100 = 6.25.
		double newVal = (gradTable[idx].gVal * widthRight + gradTable[idx + 1].gVal * widthLeft)
			         / (widthLeft + widthRight);
		G.ClickSound();
		G.gData.setDrawParameter(dataId, newVal, true);
		setterView.invalidate();
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		float posX = e.getX();
		float newPosX;
		// The value captured at touch-down is kept only if no tick lies within the 99999 px
		// starting distance.
		double val = gOrgVal;
		float  posDiff = 99999;

		// 最も近い目盛りの値を選ぶ
		for(int idx = 0; idx < nNumGrad; idx++) {
			newPosX = Math.abs(posX - anGradPos[idx]);
			if(posDiff > newPosX) {
				posDiff = newPosX;
				val = gradTable[idx].gVal;
			}
		}
		G.ClickSound();
		G.gData.setDrawParameter(dataId, val, true);
		setterView.invalidate();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onPanelVisibilityChanged() {
		// Hides the overlay whenever the parameter panel is no longer visible, so the overlay does
		// not outlive it.
		if(viewParent.getVisibility() != View.VISIBLE) {
			layout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.text_AltOffs) {
			dataId = Data.DataId.ALTOFFS;
			gradTable = tblAltOffs;
		} else if (id == R.id.text_Distance) {
			dataId = Data.DataId.DIST;
			gradTable = tblDist;
		} else if (id == R.id.text_Lens) {
			dataId = Data.DataId.LENS;
			gradTable = tblLens;
		} else {
			layout.setVisibility(View.INVISIBLE);
		}

		// The minimum and maximum come from the end ticks, which assumes the values are in
		// ascending order.
		nNumGrad = gradTable.length;
		gMinVal = gradTable[0].gVal;
		gMaxVal = gradTable[nNumGrad - 1].gVal;
		layout.setVisibility(View.VISIBLE);
		setterView.invalidate();
	}


	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		// Needs the activity layout in place, because the views are looked up on G.Act.
		setterView = new SetterView(G.Act);

		layout = G.Act.findViewById(R.id.frame_ValueSetter);
		layout.setVisibility(View.INVISIBLE);
		// The SetterView fills frame_ValueSetter, which stays hidden until a label is clicked.
		layout.addView(setterView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		viewParent = G.Act.findViewById(R.id.layout_Parameters);

		// Registering here lets onPanelVisibilityChanged hide the overlay together with the panel.
		G.gMenuTab.addVisibilityListener(this);

		G.Act.findViewById(R.id.text_AltOffs).setOnClickListener(this);
		G.Act.findViewById(R.id.text_Distance).setOnClickListener(this);
		G.Act.findViewById(R.id.text_Lens).setOnClickListener(this);

		setterView.setOnTouchListener(this);
	}

	/**
	 * Recomputes the track geometry on every draw. The touch handlers read nGradBeg, nGradEnd,
	 * nGradWidth and anGradPos from the most recent draw.
	 */
	public void onHackedDraw(Canvas canvas) {
		Paint paint = new Paint();

		int viewWidth  = setterView.getWidth();
		int viewHeight = setterView.getHeight();

		// The bands are twentieths of the height: ticks run from top1 (19/20) up to top3 (17/20),
		// labels rise from top3, and the label length is sized to top2 (16/20).
		int top2 = viewHeight * 16 / 20;
		int top3 = viewHeight * 17 / 20;
		int top1 = viewHeight * 19 / 20;

		// The track runs from 1/20 to 19/20 of the width. A width of 1000 gives a start of 50, an
		// end of 950 and an nGradWidth of 901.
		nGradBeg   = viewWidth / 20;
		nGradEnd   = viewWidth * (20 - 1) / 20;
		nGradWidth = nGradEnd - nGradBeg + 1;

		anGradPos = new int[nNumGrad];
		double width = 0;
		for (GradTable aGradTable : gradTable) {
			width += aGradTable.gWidth;
		}

		double widthStart = 0;
		for (int idx = 0; idx < nNumGrad; idx++) {
			if (idx == 0) {
				anGradPos[idx] = nGradBeg;
			} else {
				// Each tick sits at the cumulative gWidth before it, as a fraction of the total.
				// With 13 altitude ticks (total 12) and nGradWidth 901, tick 6 sits at 50 +
				// (int)(6×901/12) = 500.
				anGradPos[idx] = nGradBeg + (int) (widthStart * nGradWidth / width);
			}
			widthStart += gradTable[idx].gWidth;
		}

		paint.reset();
		// Measures every label at a reference size of 100 to find the widest one.
		paint.setTextSize(100);   //適当な大きさ
		float textWidth;
		float maxWidth = 0;
		for (GradTable aGradTable : gradTable) {
			textWidth = paint.measureText(aGradTable.strText);
			if (maxWidth < textWidth) {
				maxWidth = textWidth;
			}
		}

		paint.reset();
		paint.setAntiAlias(true);
		// Because text width grows in proportion to size, this size makes the widest rotated label
		// about top2 pixels long.
		paint.setTextSize(top2 * 100 / maxWidth);
		// A third of the negative ascent, used as an offset to roughly centre each rotated label
		// on its tick.
		float ascender = paint.ascent() / 3;
		paint.setColor(nColorText);
		for (int idx = 0; idx < nNumGrad; idx++) {
			int csrX = anGradPos[idx];
			canvas.save();
			canvas.translate(csrX, top3);
			// Rotating by -90 degrees around the tick's top makes each label read upward from
			// top3.
			canvas.rotate(-90);
			canvas.drawText(gradTable[idx].strText, 0, -ascender, paint);
			canvas.restore();
		}
		paint.reset();
		paint.setStrokeWidth(nPixelLineWith);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(nColorLine);
		canvas.drawLine(nGradBeg, top1, nGradEnd, top1, paint);
		for (int nGradPos : anGradPos) {
			// Each tick starts half a stroke below the line's centre, so it covers the line's full
			// thickness.
			canvas.drawLine(nGradPos, (top1 + nPixelLineWith / 2.0f), nGradPos, top3, paint);
		}

		double	val = G.gData.getDrawParameter(dataId);
		double	csrPos;
		// The cursor stops at the end ticks and otherwise reverses the tap mapping. For example,
		// 7.5 between ticks 5 and 10 at x = 100 and 200 lands at 150.
		if(val <= gradTable[0].gVal) {
			csrPos = anGradPos[0];
		} else if (val >= gradTable[nNumGrad - 1].gVal) {
			csrPos = anGradPos[nNumGrad - 1];
		} else {
			int idx = 0;
			while (val > gradTable[idx + 1].gVal) {
				idx++;
			}
			double wl = val - gradTable[idx].gVal;
			csrPos = wl * (anGradPos[idx + 1] - anGradPos[idx]) / (gradTable[idx + 1].gVal - gradTable[idx].gVal)
			         + anGradPos[idx];
		}

		paint.setColor(nColorCircle);
		canvas.drawCircle((float) csrPos, top1, nPixelLineWith, paint);
	}


	private final String TAG = "@" + getClass().getSimpleName();

	/**
	 * Every entry except the last has the same gWidth, so the ticks are evenly spaced even though
	 * their values are not.
	 */
	private final GradTable[]  tblAltOffs = {
			new GradTable(5.0, "5m", 1.0),
			new GradTable(10.0, "10m", 1.0),
			new GradTable(20.0, "20m", 1.0),
			new GradTable(30.0, "30m", 1.0),
			new GradTable(50.0, "50m", 1.0),
			new GradTable(100.0, "100m", 1.0),
			new GradTable(200.0, "200m", 1.0),
			new GradTable(300.0, "300m", 1.0),
			new GradTable(500.0, "500m", 1.0),
			new GradTable(1000.0, "1000m", 1.0),
			new GradTable(2000.0, "2000m", 1.0),
			new GradTable(3000.0, "3000m", 1.0),
			new GradTable(5000.0, "5000m", 0.0),
	};
	private final GradTable[]  tblDist   = {
			new GradTable(2000, "2Km", 1.0),
			new GradTable(3000, "3Km", 1.0),
			new GradTable(5000, "5Km", 1.0),
			new GradTable(10000, "10Km", 1.0),
			new GradTable(20000, "20Km", 1.0),
			new GradTable(30000, "30Km", 1.0),
			new GradTable(50000, "50Km", 1.0),
			new GradTable(100000, "100Km", 1.0),
			new GradTable(200000, "200Km", 1.0),
			new GradTable(300000, "300Km", 0.0),
	};
	private final GradTable[]  tblLens   = {
			new GradTable(25.0 , "25mm", 1.0),
			new GradTable(28.0 , "28mm", 1.0),
			new GradTable(35.0 , "35mm", 1.0),
			new GradTable(50.0 , "50mm", 1.0),
			new GradTable(70.0 , "70mm", 1.0),
			new GradTable(100.0, "100mm", 1.0),
			new GradTable(140.0, "140mm", 1.0),
			new GradTable(200.0, "200mm", 0.0),
	};

	private GradTable[] gradTable;

	/**
	 * Read once when the object is constructed.
	 */
	private final int nPixelLineWith =	G.resDim(R.dimen.lineWidth_Grad);
	private final int nColorText =		G.resCol(R.color.color_ValueSetterGradText);
	private final int nColorLine =		G.resCol(R.color.color_ValueSetterGradLine);
	private final int nColorCircle =	G.resCol(R.color.color_ValueSetterGradCircle);

	private Data.DataId dataId;
	private View viewParent;
	private FrameLayout layout;
	private SetterView setterView;
	/**
	 * gOrgVal and gRateBySwipe are captured on touch-down. gNewVal follows the swipe and is
	 * committed on touch-up only if bSwiped is set.
	 */
	private double gOrgVal, gNewVal, gMinVal, gMaxVal, gRateBySwipe;
	private float gStartPos;
	private boolean bSwiped;
	private int[] anGradPos;
	/**
	 * The geometry fields are written by onHackedDraw, and nNumGrad by onClick.
	 */
	private int nGradBeg, nGradEnd, nNumGrad, nGradWidth;
	/**
	 * Because this class also implements OnDoubleTapListener, the detector delivers double taps to
	 * it as well.
	 */
	@SuppressWarnings("deprecation")
	private final GestureDetector gestureDetector = new GestureDetector(G.App, this);

}
