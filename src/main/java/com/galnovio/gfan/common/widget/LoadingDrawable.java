/*
 * Draws a full ring in one paint and a quarter arc on top of it in another, both as strokes sized
 * from the current bounds at each draw. The drawable drives its own rotation. start posts this
 * Runnable through scheduleSelf, and each run advances mAngle and schedules the next frame. stop
 * clears the flag and removes the pending frame. Nothing turns or redraws unless a callback,
 * normally the hosting view, is set, since scheduleSelf and invalidateSelf go through it.
 */
package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 加载中的旋转图标，作为 ProgressBar 的 indeterminate drawable 使用。一段弧线绕着一个圆环转动；
 * 它是 Animatable，所以 ProgressBar 显示时会调用 start，隐藏时调用 stop。
 */
public class LoadingDrawable extends Drawable implements Animatable, Runnable {

    /**
     * Milliseconds between frames, about 62 frames a second.
     */
    private static final int FRAME_DELAY = 16;

    private static final int SWEEP_ANGLE = 90;

    private static final int DEFAULT_SIZE_DIP = 30;

    private static final int DEFAULT_ARC_COLOR = 0xffff8a31;

    private static final int DEFAULT_RING_COLOR = 0xffe5e5e5;

    private static final int DEFAULT_SPEED = 360;

    private Paint mArcPaint;

    private Paint mRingPaint;

    private final RectF mBounds = new RectF();

    private int mSize;

    /**
     * Degrees turned per second.
     */
    private int mSpeed;

    private float mAngle;

    private boolean mRunning;

    public LoadingDrawable(Context context) {
        init(context, 0, DEFAULT_ARC_COLOR, DEFAULT_RING_COLOR, DEFAULT_SPEED);
    }

    /**
     * @param startAngle the angle the arc starts from, in degrees
     * @param arcColorRes colour resource of the turning arc
     * @param ringColorRes colour resource of the ring behind it
     * @param speed degrees turned per second
     */
    public LoadingDrawable(Context context, int startAngle, int arcColorRes, int ringColorRes, int speed) {
        // This constructor takes colour resource ids and resolves them here, while the default
        // constructor passes colour values straight to init.
        init(context, startAngle, context.getResources().getColor(arcColorRes),
                context.getResources().getColor(ringColorRes), speed);
    }

    private void init(Context context, int startAngle, int arcColor, int ringColor, int speed) {
        mAngle = startAngle;
        mSpeed = speed;
        // The intrinsic size is 30 dip rounded to pixels, for example 45 px at density 1.5. It is
        // only the default, since draw uses the actual bounds.
        mSize = (int) (DEFAULT_SIZE_DIP * context.getResources().getDisplayMetrics().density + 0.5f);

        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(arcColor);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(ringColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        // The stroke scales with the smaller side: a 60 px square gives a 7.5 px stroke and a 52.5
        // px box for the circle.
        float stroke = size / 8f;
        mArcPaint.setStrokeWidth(stroke);
        mRingPaint.setStrokeWidth(stroke);
        // The circle is centred in the bounds, inset by half the stroke so it is not clipped.
        float left = bounds.left + (bounds.width() - size) / 2f + stroke / 2;
        float top = bounds.top + (bounds.height() - size) / 2f + stroke / 2;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);
        // The ring is drawn first so that the arc covers it.
        canvas.drawArc(mBounds, 0, 360, false, mRingPaint);
        canvas.drawArc(mBounds, mAngle, SWEEP_ANGLE, false, mArcPaint);
    }

    @Override
    public void run() {
        // Ends the chain once stop has run, even for a frame that was already posted.
        if (!mRunning) {
            return;
        }
        // At the default 360 degrees a second, each frame adds 360 * 16 / 1000 = 5.76 degrees. For
        // a positive speed the modulo keeps the angle below 360.
        mAngle = (mAngle + mSpeed * FRAME_DELAY / 1000f) % 360;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    @Override
    public void start() {
        // The flag keeps a second start from posting a second chain of frames, which would make
        // the arc turn twice as fast.
        if (!mRunning) {
            mRunning = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        // Removing the pending frame stops the rotation at once instead of after one more tick.
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mArcPaint.setAlpha(alpha);
        mRingPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mArcPaint.setColorFilter(cf);
        mRingPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because everything outside the ring and arc is left untouched,
        // so whatever lies behind must still be drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
