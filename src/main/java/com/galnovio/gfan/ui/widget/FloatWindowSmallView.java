/*
 * Implements the small draggable floating icon and stores its declared size in static fields.
 * Touches drive everything from the WindowManager layout params handed in through setParams, which
 * must be called before the first touch. A press that moves under 10 px and does not trigger the
 * 800 ms long press counts as a tap: it reports the click, opens the recommend window and removes
 * this one. A larger move or a long press switches to the moving image, which follows the finger.
 * Release snaps the window to the left or right edge, depending on which half of the screen the
 * finger lifted in.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.FloatWindowManager;

import java.lang.reflect.Field;

public class FloatWindowSmallView extends LinearLayout {

    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    private ImageView mImgView;

    private TextView mUpgradeNumTV;

    private View mView;

    private int sHeight;

    private int bWidth;

    private int bHeight;

    private WindowManager windowManager;

    /**
     * Static cache shared by all instances, where 0 means not yet read, so the reflective lookup
     * runs once per process unless it fails.
     */
    private static int statusBarHeight;

    private float xDownInScreen;

    private float yDownInScreen;

    private float xInScreen;

    private float yInScreen;

    private float xInView;

    private float yInView;

    /**
     * Vertical gap between the press point and the window's y at ACTION_DOWN; on a drag release y
     * is set to yInScreen minus this gap.
     */
    private int distance;

    private WindowManager.LayoutParams mParams;

    private Session mSession;

    private Handler mHandler = new Handler();

    private boolean isLongClick = false;

    private Context mContext;

    // 长按后切换为拖动状态
    Runnable longClickRunnable = new Runnable() {

        @Override
        public void run() {
            // Posted 800 ms after ACTION_DOWN and cancelled by a move beyond 10 px or by release.
            // Setting isLongClick keeps the following ACTION_UP from counting as a tap even with
            // no movement.
            if (windowManager != null) {
                mImgView.setImageResource(R.drawable.window_move_panda);
                mUpgradeNumTV.setVisibility(View.GONE);
                isLongClick = true;
                updateViewPosition();
            }
        }

    };

    public FloatWindowSmallView(Context context) {
        super(context);
        mContext = context;
        mSession = Session.get(mContext);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        mView = findViewById(R.id.small_window_layout);
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;
        sHeight = getResources().getDrawable(R.drawable.window_display_panda)
                .getIntrinsicHeight();
        try {
            Drawable d = getResources().getDrawable(
                    R.drawable.window_move_panda);
            // The moving image's size centres the window on the finger horizontally and places its
            // bottom at the finger; if decoding runs out of memory both stay 0.
            bWidth = d.getIntrinsicWidth();
            bHeight = d.getIntrinsicHeight();
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        mImgView = (ImageView) findViewById(R.id.img_pandan);
        mUpgradeNumTV = (TextView) findViewById(R.id.logo_num);
        setUpdateNum();
    }

    private void closeCircle() {// 当然也关闭大圆环
        FloatWindowManager.removeBigWindow(getContext());
    }

    /**
     * 用于获取状态栏的高度。
     * 
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // Reads the platform's internal status_bar_height dimension by reflection; on any failure
        // the value stays 0 and the lookup is retried on the next call.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    private void isGfanLogPosition(final float flag1, final float flag2,
            final int flag) {

        FloatWindowManager.isInGfanLogo(mContext, flag1, flag2, flag);

    }

    private void openBigWindow() {
        // 统计浮窗点击事件
        MarketAPI.ClientEventReport(mContext, 11001, 2915, null);
        FloatWindowManager.createRecommandWindow(mContext);
        FloatWindowManager.removeSmallWindow(mContext);
    }

    private void openCircle(final float mX, final float tempY) {// 框架打开大环
        FloatWindowManager.createBigWindow(getContext(), mX, tempY);
    }

    /**
     * 设置未升级的条数
     */
    private void setUpdateNum() {
        if (mSession != null) {
            int upgradeNum = mSession.getUpgradeNumber();
            if (upgradeNum <= 0) {
                mUpgradeNumTV.setVisibility(View.INVISIBLE);
            } else {
                mUpgradeNumTV.setText("" + upgradeNum);
                mUpgradeNumTV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Example: finger at (300, 500) with an 80 by 100 image gives x 260 and y 400. Layout
        // update errors are swallowed.
        mParams.x = (int) (xInScreen - bWidth / 2);
        mParams.y = (int) (yInScreen - bHeight);

        if (windowManager != null) {
            try {
                windowManager.updateViewLayout(this, mParams);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (windowManager != null) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw y is screen-based, and the status bar height is subtracted to match the
                // window's y coordinate.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                distance = (int) (yDownInScreen - mParams.y);
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                mHandler.postDelayed(longClickRunnable, 800);
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                if (Math.abs(xDownInScreen - xInScreen) > 10
                        || Math.abs(yDownInScreen - yInScreen) > 10) {
                    mImgView.setImageResource(R.drawable.window_move_panda);
                    mUpgradeNumTV.setVisibility(View.GONE);
                    mHandler.removeCallbacks(longClickRunnable);
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                mHandler.removeCallbacks(longClickRunnable);
                // Tap test: a press at x 100 released at x 105, with y within 10 px and no long
                // press, opens the recommend window. Anything else keeps the dragged y and snaps
                // to an edge.
                if (Math.abs(xDownInScreen - xInScreen) < 10
                        && Math.abs(yDownInScreen - yInScreen) < 10
                        && !isLongClick) {
                    openBigWindow();
                } else {
                    // Example: distance 20 and a release at yInScreen 520 put the window at y 500.
                    mParams.y = (int) (yInScreen - distance);
                    updateIcon(event.getRawX());
                }
                isLongClick = false;
                break;
            default:
                break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清空小悬浮窗占用着的对象资源
     */
    public void recyle() {
        // With windowManager null, onTouchEvent returns false and a pending long-press runnable
        // does nothing.
        mSession = null;
        windowManager = null;
        mImgView = null;
        mUpgradeNumTV = null;
        mView = null;
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     * 
     * @param params
     *            小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    public void updateIcon(float mX) {
        // Example with a 720 px wide display: a release at raw x 400 (above 360) sets x to 720,
        // and at 300 sets x to 0. Both branches restore the resting image and badge.
        if (mX > windowManager.getDefaultDisplay().getWidth() / 2) {
            mImgView.setImageResource(R.drawable.window_display_panda);
            setUpdateNum();
            mParams.x = windowManager.getDefaultDisplay().getWidth();

        } else {
            mImgView.setImageResource(R.drawable.window_display_panda);
            setUpdateNum();
            mParams.x = 0;

        }
        windowManager.updateViewLayout(this, mParams);
    }

}
