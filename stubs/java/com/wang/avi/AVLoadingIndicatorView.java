package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import d.e.a.spinner.BounceIndicator;

import vendor.loading.indicator.BaseIndicator;

/**
 * Stand-in for the loading-indicator library's view (no registry serves it): draws an indicator
 * (three bouncing dots unless another is set) in its padded area; show() shows it and starts the
 * animation, hide() stops it and hides the view.
 */
public class AVLoadingIndicatorView extends View {

    public BaseIndicator indicator;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndicator(new BounceIndicator());
    }

    public void setIndicator(BaseIndicator newIndicator) {
        if (indicator != null) {
            indicator.stop();
            indicator.setCallback(null);
        }
        indicator = newIndicator;
        if (newIndicator != null) {
            newIndicator.setCallback(this);
            updateBounds(getWidth(), getHeight());
        }
        invalidate();
    }

    /** Shows the view and starts the animation. */
    public void show() {
        setVisibility(VISIBLE);
        if (indicator != null) {
            indicator.start();
        }
    }

    /** Stops the animation and hides the view. */
    public void hide() {
        if (indicator != null) {
            indicator.stop();
        }
        setVisibility(GONE);
    }

    public final void updateBounds(int w, int h) {
        if (indicator != null) {
            indicator.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds(w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator != null) {
            indicator.draw(canvas);
        }
    }
}
