/*
 * Draws a dot inside two 90-degree arcs; the dot pulses between a third and 0.3 of a third of the
 * radius while the arcs turn, and both animations repeat every 1000 ms.
 */
package com.wang.avi.indicators;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import vendor.loading.indicator.BaseIndicator;

import java.util.ArrayList;

/**
 * Stand-in for the loading-indicator library's indicator of this name (the app's default, see
 * LoadingManager): a pulsing dot inside two arcs that turn around it.
 */
public class BallClipRotatePulseIndicator extends BaseIndicator {

    public float dotScale = 1;
    public float degrees;

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ValueAnimator pulse = ValueAnimator.ofFloat(1, 0.3f, 1);
        pulse.setDuration(1000);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        addUpdateListener(pulse, animation -> {
            dotScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        ValueAnimator rotate = ValueAnimator.ofFloat(0, 360);
        rotate.setDuration(1000);
        rotate.setRepeatCount(ValueAnimator.INFINITE);
        addUpdateListener(rotate, animation -> {
            degrees = (float) animation.getAnimatedValue();
            invalidate();
        });
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        animators.add(pulse);
        animators.add(rotate);
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius / 3 * dotScale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        RectF ring = new RectF(cx - radius + 2, cy - radius + 2, cx + radius - 2, cy + radius - 2);
        canvas.drawArc(ring, 225, 90, false, paint);
        canvas.drawArc(ring, 45, 90, false, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }
}
