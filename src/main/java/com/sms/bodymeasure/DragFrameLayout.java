/*
 * Hosts at most one child view and lets touch gestures drag, rotate and scale it. Touches go to a
 * MyGestureDetector, whose listener callbacks apply each delta straight to the child's view
 * properties while summing the totals in mOffset, mDegree and mScale. onLayout applies the summed
 * offset again after every layout pass, and resets all transforms when the layout bounds change.
 * The getters expose the totals so callers can map the child's placement onto other coordinates.
 */
package com.sms.bodymeasure;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragFrameLayout extends FrameLayout {
    
    private MyGestureDetector mDetector;
    /**
     * Total drag in pixels since the last reset, kept because a layout pass puts the child back at
     * its gravity position.
     */
    private Point mOffset;
    private float mDegree = 0f;
    private float mScale = 1f;
    
    public DragFrameLayout(Context context) {
        this(context, null);
    }
    
    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public DragFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(getChildCount() > 1) {
            throw new IllegalArgumentException();
        }
        mDetector = new MyGestureDetector(context, mListener);
        mOffset = new Point(0, 0);
        mDegree = 0f;
        mScale = 1f;
    }
    
    @Override
    public void addView(View child) {
        if(getChildCount() == 1) {
            throw new IllegalArgumentException();
        }
        super.addView(child);
        mOffset.x = 0;
        mOffset.y = 0;
        mDegree = 0f;
        mScale = 1f;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a child there is nothing to move, so the gesture stream is declined.
        if(getChildCount() == 0) {
            return false;
        }
        return mDetector.onTouchEvent(event);
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout positions the child afresh and drops earlier offsetLeftAndRight calls, so
        // the drag is applied again below; after a 30 px drag to the right, mOffset.x is 30 and
        // the child is shifted 30 px once more.
        super.onLayout(changed, left, top, right, bottom);
        // New bounds make the old placement meaningless, so drag, zoom and rotation return to
        // identity before the offset is applied.
        if(changed) {
            mOffset.x = 0;
            mOffset.y = 0;
            mScale = 1f;
            mDegree = 0f;
            if(getChildCount() > 0) {
                View view = getChildAt(0);
                view.setScaleY(mScale);
                view.setScaleX(mScale);
                view.setRotation(mDegree);
            }
        }
        if(getChildCount() > 0) {
            View view = getChildAt(0);
            view.offsetLeftAndRight(mOffset.x);
            view.offsetTopAndBottom(mOffset.y);
        }
    }
    
    private MyGestureDetector.MyGestureListener mListener = new MyGestureDetector.MyGestureListener() {
        // dx and dy are previous minus current position, so they are subtracted: a finger moving
        // 10 px right gives dx = -10 and shifts the child +10. The stored total and the view get
        // the same truncated int, which keeps them in step.
        public void onScroll(float dx, float dy) {
            if(getChildCount() != 0) {
                mOffset.x -= (int) dx;
                mOffset.y -= (int) dy;
                View view = getChildAt(0);
                view.offsetLeftAndRight((int)-dx);
                view.offsetTopAndBottom((int)-dy);
            }
        }
        public void onDown() {

        }
        public void onFling(float vx, float vy) {

        }
        public void onRotate(float dAngle) {
            if(getChildCount() != 0) {
                mDegree += dAngle;
                View view = getChildAt(0);
                view.setRotation(mDegree);
            }
        }
        public void onZoom(float percent) {
            if(getChildCount() != 0) {
                // Zoom is multiplicative: ratios of 1.2 and then 0.5 leave mScale at 0.6.
                mScale *= percent;
                View view = getChildAt(0);
                view.setScaleX(mScale);
                view.setScaleY(mScale);
            }
        }
    };
    
    public Point getChildOffset() {
        // A copy, so callers cannot alter the stored offset.
        return new Point(mOffset);
    }
    
    public float getChildRotation() {
        return mDegree;
    }
    
    public float getChildScale() {
        return mScale;
    }
}
