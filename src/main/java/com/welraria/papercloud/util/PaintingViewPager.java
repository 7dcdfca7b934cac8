/*
 * One-finger touches go to the pages and to normal paging. While canScale is true, any
 * multi-finger gesture is taken from the pages and fed to a ScaleGestureDetector that scales this
 * whole pager. setCanScale(false) turns that off and snaps back to 1x.
 */
package com.welraria.papercloud.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.viewpager.widget.ViewPager;

/**
 * The pages of PaintingActivity; a pinch zooms the shown page while scaling is allowed.
 */
public class PaintingViewPager extends ViewPager {

    private boolean canScale = true;
    /**
     * Cumulative across pinches: 2.5 followed by a factor of 1.5 gives 3.75, clamped to 3.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleGestureDetector;

    public PaintingViewPager(Context context) {
        this(context, null);
    }

    public PaintingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom between 1x and 3x around the fingers.
                scale = Math.max(1f, Math.min(3f, scale * detector.getScaleFactor()));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void setCanScale(boolean canScale) {
        this.canScale = canScale;
        if (!canScale) {
            resetScale();
        }
    }

    public void resetScale() {
        scale = 1f;
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the gesture as soon as a second finger lands keeps the child page from also
        // reacting to the pinch.
        if (canScale && ev.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canScale) {
            scaleGestureDetector.onTouchEvent(ev);
            // Multi-finger events are consumed so ViewPager does not turn them into a swipe.
            if (ev.getPointerCount() > 1) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
