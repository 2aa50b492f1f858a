/*
 * Inflates the big floating-window layout and stores its declared width and height in static
 * fields that every instance shares. dealMotion is driven from outside with an inside/outside flag
 * and a mode. On first entry in mode 2 it vibrates and sets mIsIn, so the vibration does not
 * repeat until an outside call clears it. Mode 1 while inside swaps the big and small windows for
 * the recommend window through FloatWindowManager. setFloatPosition picks the left or right
 * background for the image.
 */
package com.galnovio.gfan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.FloatWindowManager;

public class FloatWindowBigView extends LinearLayout {

    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    private View mView;

    public boolean isLeft = false;

    private Context mContext;

    public boolean mIsIn = false;
    private ImageView mImageView;

    public FloatWindowBigView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_big, this);
        mView = findViewById(R.id.big_window_layout);
        // The size comes from the layout's declared params, not from measurement, and is static,
        // so the most recently constructed instance sets it for everyone.
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;
        mImageView = (ImageView) findViewById(R.id.img_pandan);
        mContext = context;
    }

    @SuppressLint("ResourceAsColor")
    public void dealMotion(boolean in, int flag) {
        if (in) {
            // mIsIn latches after the first vibration, so repeated mode-2 calls while still inside
            // do nothing until an outside call resets it.
            if (flag == 2 && !mIsIn) {
                Vibrator vibrator = (Vibrator) mContext
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                long[] pattern = { 0, 1000 };
                vibrator.vibrate(pattern, -1);
                mIsIn = true;

            } else if (flag == 1) {
                FloatWindowManager.removeBigWindow(mContext);
                FloatWindowManager.removeSmallWindow(mContext);
                FloatWindowManager.createRecommandWindow(mContext);
            }
        } else {
            mIsIn = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Stores the side and swaps only the image background; the image resource itself stays the
     * same.
     */
    @SuppressLint("NewApi")
    public void setFloatPosition(boolean isLeft) {
        this.isLeft = isLeft;
        if (isLeft) {
            mImageView.setBackgroundResource(R.drawable.assist_background_left);
        } else {
            mImageView.setBackgroundResource(R.drawable.assist_background_right);
        }
    }
}
