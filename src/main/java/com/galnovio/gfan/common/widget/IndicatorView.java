/*
 * Draws a centred row of equal circles, one per page, and fills the current one with a different
 * colour. init and clear change the count, so they request a new layout as well as a redraw.
 * setChecked only redraws, because the size depends on the count alone. onMeasure and onDraw use
 * the same width formula, so the measured width fits the dots exactly.
 */
package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轮播图下方的页码圆点。init 设定页数，setChecked 标出当前页，clear 清空。
 * setChecked 接受任意页码并按页数取模，所以无限循环的 ViewPager 可以直接传入它的位置。
 */
public class IndicatorView extends View {

    private static final int CHECKED_COLOR = 0xffff8a31;

    private static final int NORMAL_COLOR = 0xffcccccc;

    private static final int RADIUS_DIP = 3;

    private static final int SPACING_DIP = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mRadius;

    private int mSpacing;

    private int mCount;

    private int mChecked;

    public IndicatorView(Context context) {
        super(context);
        initSize(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSize(context);
    }

    private void initSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Dip sizes are rounded to whole pixels: at density 2 the radius becomes (int)(3 * 2 +
        // 0.5) = 6 px and the spacing 12 px.
        mRadius = (int) (RADIUS_DIP * density + 0.5f);
        mSpacing = (int) (SPACING_DIP * density + 0.5f);
    }

    /**
     * Shows count dots with the first one checked. A count of 0 or less shows nothing.
     */
    public void init(int count) {
        // A negative count is stored as 0, so the modulo in setChecked and the loop in onDraw
        // never see it.
        mCount = count < 0 ? 0 : count;
        mChecked = 0;
        requestLayout();
        invalidate();
    }

    /**
     * The position is wrapped by the page count, so position 7 of 3 pages checks dot 1.
     */
    public void setChecked(int position) {
        if (mCount <= 0) {
            return;
        }
        // Adding mCount before the second modulo keeps negative positions in range: position -1 of
        // 3 pages gives ((-1 % 3) + 3) % 3 = 2.
        mChecked = ((position % mCount) + mCount) % mCount;
        invalidate();
    }

    public void clear() {
        mCount = 0;
        mChecked = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        if (mCount > 0) {
            // Dots plus the gaps between them: 4 dots of radius 6 with spacing 12 take 4 * 12 + 3
            // * 12 = 84 px before padding.
            width += mCount * mRadius * 2 + (mCount - 1) * mSpacing;
        }
        int height = getPaddingTop() + getPaddingBottom() + mRadius * 2;
        // resolveSize keeps this size only as far as the parent's measure spec allows.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        // The row of dots is centred in the space left by the padding.
        int dotsWidth = mCount * mRadius * 2 + (mCount - 1) * mSpacing;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // x starts at the first dot's centre, one radius in from the row's left edge. If the view
        // is narrower than the row, the row overflows both sides equally.
        float x = getPaddingLeft() + (contentWidth - dotsWidth) / 2f + mRadius;
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mChecked ? CHECKED_COLOR : NORMAL_COLOR);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += mRadius * 2 + mSpacing;
        }
    }
}
