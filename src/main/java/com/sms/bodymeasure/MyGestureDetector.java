/*
 * Turns raw touch events into drag, fling, zoom and rotation deltas for a MyGestureListener.
 * One-finger events go to a platform GestureDetector, whose down, scroll and fling callbacks are
 * forwarded. Two-finger moves are measured here from the first two pointers' midpoint, distance
 * and angle, each compared with the values stored on the previous event. mGestureMode switches to
 * two-finger on a second pointer down and back on a pointer up, and it suppresses the one-finger
 * scroll meanwhile so the target is not moved twice.
 */
package com.sms.bodymeasure;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyGestureDetector {
    
    public interface MyGestureListener {
        public void onFling(float vx, float vy);
        public void onScroll(float dx, float dy);
        public void onDown();
        public void onZoom(float percent);
        public void onRotate(float dAngle);
    }
    
    private static final int MODE_SINGLE = 1;
    private static final int MODE_DOUBLE = 1 << 1;
    
    private GestureDetector mDetector;
    
    private int mGestureMode = MODE_SINGLE;
    
    /**
     * Midpoint, finger distance and angle in radians from the last two-finger event; each move is
     * measured against these.
     */
    private PointF mPrevPoint = new PointF();
    private float mPrevDegree;
    private float mPrevSpan;
    
    private MyGestureListener mListener;
    
    public MyGestureDetector(Context context, MyGestureListener listener) {
        mDetector = new GestureDetector(context, mSimpleListener);
        // Long press detection is off, so a finger held still and then dragged still reports
        // scrolls.
        mDetector.setIsLongpressEnabled(false);
        mListener = listener;
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            // Taken from pointers 0 and 1, so a third finger only resets the baseline to the first
            // two.
            mGestureMode = MODE_DOUBLE;
            mPrevPoint.x = (ev.getX(0) + ev.getX(1)) / 2;
            mPrevPoint.y = (ev.getY(0) + ev.getY(1)) / 2;
            {
                float dx = ev.getX(0) - ev.getX(1);
                float dy = ev.getY(0) - ev.getY(1);
                mPrevSpan = (float) Math.sqrt(dx * dx + dy * dy);
                mPrevDegree = (float) Math.atan2(dy, dx);
            }
            break;
        // Lifting any one of several pointers returns to one-finger mode.
        case MotionEvent.ACTION_POINTER_UP:
            mGestureMode = MODE_SINGLE;
            break;
        case MotionEvent.ACTION_MOVE:
            if(mGestureMode == MODE_DOUBLE) {
                PointF point = new PointF();
                point.x = (ev.getX(0) + ev.getX(1)) / 2;
                point.y = (ev.getY(0) + ev.getY(1)) / 2;
                // Previous minus current, the same sign convention as the platform detector's
                // scroll distances.
                mListener.onScroll(mPrevPoint.x - point.x, mPrevPoint.y - point.y);
                
                float dx = ev.getX(0) - ev.getX(1);
                float dy = ev.getY(0) - ev.getY(1);
                float span = (float) Math.sqrt(dx * dx + dy * dy);
                // Ratio to the previous span: fingers spreading from 100 px to 120 px give 1.2.
                mListener.onZoom(span / mPrevSpan);
                
                float degree = (float) Math.atan2(dy, dx);
                // The angle change is converted to degrees, as View.setRotation expects; 0.1 rad
                // gives about 5.73.
                mListener.onRotate((degree - mPrevDegree) * 180 / (float) Math.PI);
                
                mPrevPoint = point;
                mPrevDegree = degree;
                mPrevSpan = span;
            }
            break;
        }
        // Every event also reaches the platform detector so it can track downs and flings;
        // returning true keeps events coming to the caller.
        mDetector.onTouchEvent(ev);
        return true;
    }
    
    
    GestureDetector.OnGestureListener mSimpleListener = new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public boolean onDown(MotionEvent ev) {
            mListener.onDown();
            return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if(mGestureMode != MODE_DOUBLE) {
                mListener.onScroll(distanceX, distanceY);
            }
            return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            mListener.onFling(velocityX, velocityY);
            return false;
        }
};
}
