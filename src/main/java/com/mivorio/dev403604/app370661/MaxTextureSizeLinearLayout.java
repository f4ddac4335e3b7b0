/*
 * On its first draw, records the largest bitmap size a hardware-accelerated canvas accepts into
 * TextureLimits, then turns its own drawing back off.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// LinearLayout skips onDraw by default; this turns it on so the measurement can run.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setWillNotDraw(false);
	}

	@Override
	public void onDraw (Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Find max texture size and record it...
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		
		// Turns drawing off again, so onDraw stops running after this call even when the canvas
		// was not accelerated.
		setWillNotDraw(true);
	}
}
