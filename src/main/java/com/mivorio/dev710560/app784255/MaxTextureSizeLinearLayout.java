/*
 * LinearLayout that records the canvas's largest bitmap size into TextureLimits during a
 * hardware-accelerated draw.
 */
package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default, so drawing is turned on to get one call.
		setWillNotDraw(false);
	}

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setWillNotDraw(false);
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is turned off after one pass so later frames skip this method.
		setWillNotDraw(true);
	}
}
