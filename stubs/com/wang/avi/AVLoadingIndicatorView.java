// Stand-in for the AVLoadingIndicatorView library, which can't be had here (see README): a plain
// turning arc that shows while something is awaited.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Draws a 270-degree arc turning once a second, redrawn every 50 ms while visible; smoothToShow
 * fades it in.
 */
public class AVLoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xFFCD5C5C);
    }

    public void smoothToShow() {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        startAnimation(fadeIn);
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float angle = (SystemClock.uptimeMillis() % 1000) * 360 / 1000f;
        float inset = paint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, angle, 270, false, paint);
        if (getVisibility() == VISIBLE) postInvalidateDelayed(50);
    }
}
