/*
 * Horizontal scroller meant to sit inside a ViewPager, keeping the pager from taking its drags. It
 * asks the pager not to intercept on every gesture and handles touches itself, except when its
 * content is scrolled to the right end and the finger has moved left, where it leaves the event
 * unhandled. setmPager must be called, and a first child must exist, before touches arrive.
 */
package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class CustomGallery extends HorizontalScrollView implements
        GestureDetector.OnGestureListener {
    /**
     * Finger direction since the last ACTION_DOWN: LEFT toward smaller x, RIGHT toward larger x,
     * NO when unchanged or before any move.
     */
    private static int DIRACTION_LEFT = 0;

    private static int DIRACTION_RIGHT = 1;

    private static int DIRACTION_NO = -1;

    /**
     * X of the last ACTION_DOWN; every move is compared with it, not with the previous move.
     */
    private float x;

    private int diraction;

    private boolean isMove;

    /**
     * Content width, scroll offset and visible width, refreshed on each dispatched event.
     */
    private int mw;

    private int sx;

    private int w;

    private ViewPager mPager;

    private ArrayList<CustomGallery> mTagList;

    public CustomGallery(Context context) {
        super(context);

    }

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Content 500 wide in a view 300 wide at scroll 198 gives 500 > 500 false, so a leftward drag
     * returns false; at scroll 197, 500 > 499 lets the scroller handle it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        mw = getChildAt(0).getMeasuredWidth();
        sx = getScrollX();
        w = getWidth();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            x = ev.getX();
            isMove = false;
            diraction = DIRACTION_NO;
            break;
        case MotionEvent.ACTION_MOVE:
            isMove = true;
            if (x - ev.getX() > 0) {
                diraction = DIRACTION_LEFT;
            } else if (x == ev.getX()) {
                diraction = DIRACTION_NO;
            } else if (x - ev.getX() < 0) {
                diraction = DIRACTION_RIGHT;
            }
            break;

        }
        // at the right end and moving left: leave the event unhandled
        if (mw > sx + w + 2 || diraction != DIRACTION_LEFT) {
            mPager.requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    public ViewPager getmPager() {
        return mPager;
    }

    /**
     * The gesture callbacks all return false and consume nothing.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        mPager.requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Registers this gallery as the pager's tag when it has none; if the tag is already a
     * CustomGallery, that gallery's own tag is set to this one. It reads the first child's width,
     * so a child must exist.
     */
    public void setmPager(ViewPager mPager) {
        this.mPager = mPager;
        if (mPager.getTag() == null) {
            mPager.setTag(this);
        } else {
            if (mPager.getTag() instanceof CustomGallery) {
                ((CustomGallery) mPager.getTag()).setTag(this);
            }
        }
        mw = getChildAt(0).getMeasuredWidth();
        sx = getScrollX();
        w = getWidth();
    }
}
