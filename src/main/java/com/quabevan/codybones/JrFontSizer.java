/*
 * Finds, by binary search, the largest whole font size at which a test string fits a container
 * width, and optionally its height, then caches it. A setter that changes its input flags
 * needsRecalc. calcFontsizeForTextView recomputes only while that flag is set, otherwise returning
 * the cached size, which is -1 before the first calculation. The search measures by setting sizes
 * on the given TextView, which keeps the last size tried.
 */
package com.quabevan.codybones;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

public class JrFontSizer {
	/**
	 * -1 means unconstrained; both size checks skip a bound that is -1.
	 */
	int containerWidth = -1;
	int containerHeight = -1;
	String testString = "";
	float min_fontsize = 6f;
	float max_fontsize = 999;
	boolean flag_fitHeight = false; // optional, off by default
	boolean needsRecalc = true;
	float fontsize = -1;
	public void set_containerWidth(int new_containerwidth) {
		if (containerWidth==new_containerwidth) { return; }
		containerWidth = new_containerwidth;
		set_needsRecalc(true);
	}
	public void set_containerHeight(int new_containerheight) {
		if (containerHeight==new_containerheight) { return; }
		containerHeight = new_containerheight;
		set_needsRecalc(true);
	}
	public void set_testString(String new_teststring) {
		if (testString.equals(new_teststring)) { return; }
		testString = new_teststring;
		set_needsRecalc(true);
	}
	public void set_min_fontsize(float new_min_fontsize) {
		if (min_fontsize==new_min_fontsize) { return; }
		min_fontsize = new_min_fontsize;
		set_needsRecalc(true);
	}
	public void set_max_fontsize(float new_max_fontsize) {
		if (max_fontsize==new_max_fontsize) { return; }
		max_fontsize = new_max_fontsize;
		set_needsRecalc(true);
	}
	/**
	 * Does not mark a recalc, so a new value only takes effect at a recalc triggered some other
	 * way.
	 */
	public void set_flag_fitHeight(boolean new_flag) { flag_fitHeight = new_flag; }
	public boolean get_needsRecalc() { return needsRecalc; }
	public void set_needsRecalc(boolean new_flag) { needsRecalc = new_flag; }
	
	// sets the dimensions directly, without flagging a recalc
	public void set_containerDimensionsFromView(View containerview, boolean fitHeight_flag) {
		containerWidth = containerview.getMeasuredWidth();
		if (fitHeight_flag) {
			containerHeight = containerview.getMeasuredHeight();
		}
	}
	
	public float calcFontsizeForTextView(TextView tv) {
		if (needsRecalc==true) {
			// The search starts from the view's current text size and moves between the min and
			// max sizes.
			float testfontsize = tv.getTextSize();

			float minimum_size = min_fontsize;
			float maximum_size = max_fontsize;
			
			// binary search for the largest size at which testString fits the container
			while (true) {
				tv.setTextSize(testfontsize);
				Paint testPaint = tv.getPaint();
				Rect bounds = new Rect();
				testPaint.getTextBounds(testString, 0, testString.length(), bounds);
				tv.measure(0,0);
				float width = bounds.right - bounds.left;
				float height = bounds.bottom - bounds.top;
				
				float nextfontsize;
				// Example: starting at 40 with min 6, a string wider than the container sets the
				// upper bound to 40 and tries 23. If 23 fits, the lower bound becomes 23 and the
				// next try is 31.5.
				if ((containerWidth>-1&&width>containerWidth) || (flag_fitHeight&&containerHeight>-1&&height>containerHeight)) {
					// too big, search smaller
					maximum_size = testfontsize;
					nextfontsize = (testfontsize+minimum_size)/2;
				} else if ((containerWidth>-1&&!(width<containerWidth)) || (flag_fitHeight&&containerHeight>-1&&!(height<containerHeight))) {
					// exact fit
					nextfontsize = testfontsize;
  				} else {
					// fits, search bigger
					nextfontsize = (maximum_size+testfontsize)/2;
					minimum_size = testfontsize;
  				}
				
				// Stops once a step is under one unit or the size drops below 1. The smaller of
				// the two sizes is floored, so an exact fit at 17.6 yields 17.
				if (nextfontsize < 1 || Math.abs(testfontsize - nextfontsize) < 1f) {
					// converged
					fontsize=Math.min(nextfontsize,testfontsize);
					fontsize=(float)Math.floor(fontsize);
					break;
				}
				testfontsize = nextfontsize;
			}
		}
		set_needsRecalc(false);
		return fontsize;
	}
}
