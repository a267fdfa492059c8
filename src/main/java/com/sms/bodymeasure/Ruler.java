/*
 * Specializes the drag layout with a single ImageSwitcher that shows the ruler drawable and can
 * flip to an inverse version with a card-flip animation. The drawable's native aspect ratio is
 * measured once from its bounds. The getters combine that ratio with the inherited drag offset,
 * rotation and scale to report where the ruler is drawn and how large it appears in this view's
 * coordinates, which PhotoActivity uses when saving.
 */
package com.sms.bodymeasure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class Ruler extends DragFrameLayout {
    private int mBmpWidth;
    private int mBmpHeight;
    private float mBmpRatio;

    private ImageSwitcher mRuler;
    private boolean mRulerInverse = false;
    
    public Ruler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Ruler, defStyle, 0);
        initRuler(context, a);
        a.recycle();
    }
    public Ruler(Context context) {
        this(context, null, 0);
    }
    public Ruler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private void initRuler(final Context context, TypedArray a) {
        // If the ruler height is unset, MATCH_PARENT is used as the layout height.
        int rulerHeight = a.getDimensionPixelSize(R.styleable.Ruler_rulerHeight, LayoutParams.MATCH_PARENT);
        
        mRuler = new ImageSwitcher(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, rulerHeight);
        // Centered, so with no drag the ruler's center is the layout center, which getRulerCenter
        // relies on.
        params.gravity = Gravity.CENTER;
        mRuler.setLayoutParams(params);
        mRuler.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                ImageView myView = new ImageView(context);
                // CENTER_INSIDE keeps the drawable's aspect ratio, which getRulerWidth and
                // getRulerHeight recompute from mBmpRatio.
                myView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                myView.setLayoutParams(new ImageSwitcher.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                myView.setAdjustViewBounds(true);
                return myView;
            }
        });
        mRuler.setInAnimation(context, R.anim.card_flip_left_in);
        mRuler.setOutAnimation(context,  R.anim.card_flip_right_out);
        mRuler.setImageResource(R.drawable.measure);
        // Goes through DragFrameLayout.addView, which makes the switcher the child that gestures
        // move.
        addView(mRuler);
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Bounds only: the size is read without allocating pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.measure, opt);
        mBmpWidth = opt.outWidth;
        mBmpHeight = opt.outHeight;
        mBmpRatio = (float) mBmpWidth / mBmpHeight;
    }
    
    public void inverse() {
        if(mRulerInverse) {
            mRuler.setImageDrawable(getResources().getDrawable(R.drawable.measure));
        } else {
            mRuler.setImageDrawable(getResources().getDrawable(R.drawable.measure_inverse));
        }
        // Toggled after the swap, so the flag names the drawable now shown.
        mRulerInverse = !mRulerInverse;
    }
    
    public boolean isInverse() {
        return mRulerInverse;
    }
    
    public Point getRulerCenter() {
        Point p = getChildOffset();
        // Child offset plus half this layout's size; a 1080x1500 layout dragged by (40, -20) gives
        // (580, 730). Zoom and rotation pivot on the view's center, so they do not move it.
        p.x += getWidth() / 2;
        p.y += getHeight() / 2;
        return p;
    }
    
    public float getRulerRotation() {
        return getChildRotation();
    }
    
    public float getRulerWidth() {
        // Scaled box of the switcher; when the box is relatively wider than the drawable, height
        // limits the drawn ruler. A 200x800 drawable (ratio 0.25) in a 1080x600 box at scale 1
        // gives a width of 600 x 0.25 = 150.
        int viewWidth = (int) (mRuler.getWidth() * getChildScale());
        int viewHeight = (int) (mRuler.getHeight() * getChildScale());
        float viewRatio = (float) viewWidth / viewHeight;
        if(viewRatio > mBmpRatio) {
            return (int) (viewHeight * mBmpRatio);
        } else {
            return viewWidth;
        }
    }
    public float getRulerHeight() {
        // Same fit as getRulerWidth on the other axis; the example there gives a height of 600.
        int viewWidth = (int) (mRuler.getWidth() * getChildScale());
        int viewHeight = (int) (mRuler.getHeight() * getChildScale());
        float viewRatio = (float) viewWidth / viewHeight;
        if(viewRatio > mBmpRatio) {
            return viewHeight;
        } else {
            return (int) (viewWidth / mBmpRatio);
        }
    }
}
