/*
 * Lays out a two-column row of three image-and-title units, where one tall unit fills one column
 * and the other two stack in the opposite column. onFinishInflate binds each unit to its child
 * views. The first onMeasure derives the column width, the row height and the small-unit height
 * from image paddings and fixed ratios. onLayout or setType then places the columns, with the type
 * choosing which side the tall unit takes.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;

/**
 * Description:
 * category页面的listview的一行
 */

public class CategoryListRow extends ViewGroup {
    /**
     * Width of one column; the row is two columns plus the horizontal divider.
     */
    private int mWidth;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Set by the first onMeasure; later measure passes reuse the cached sizes even if the spec
     * width changes.
     */
    private boolean measureDone;
    private int unitHeight;
    private int unitGap;
    private int mTextViewHeight = 50; // 默认为50

    public CategoryUnit aCategoryUnit;
    public CategoryUnit bCategoryUnit;
    public CategoryUnit cCategoryUnit;

    private int mHorizontalDivider; //横向item之间的间隙

    /**
     * Row type from setType: 0 puts unit a left, 1 puts it right, and -1 means unset, which places
     * nothing; lastFlag keeps the type last acted on.
     */
    private int flag = -1;
    private int lastFlag = flag;
    /**
     * Height-to-width ratios of the image content area for the tall unit and for each small unit.
     */
    private float firstRatio = 0.7894737F, secondRatio = 0.381579F;

    public CategoryListRow(Context context) {
        super(context);
        initItem();
    }

    public CategoryListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItem();
    }

    public CategoryListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initItem();
    }

    /**
     * Vertical bounds come from values stored by resizeRect, so this must run after the first
     * onMeasure.
     */
    private void layoutUnits(int aLeft, int defaultLeft) {
        int aRight = aLeft + mWidth;

        aCategoryUnit.setRect(aLeft, aRight);

        aLeft = defaultLeft;
        aRight = defaultLeft + mWidth;
        bCategoryUnit.setRect(aLeft, aRight);
        cCategoryUnit.setRect(aLeft, aRight);
    }

    /**
     * Example with mWidth 355 and divider 11: type 0 puts a at 0..355 and b, c at 366..721; type 1
     * swaps the columns.
     */
    private void changePosition() {
        switch (flag) {
            case 0:
                layoutUnits(0, mWidth + mHorizontalDivider);
                break;
            case 1:
                layoutUnits(mWidth + mHorizontalDivider, 0);
                break;
        }
    }

    private void initItem() {
        aCategoryUnit = new CategoryUnit();
        bCategoryUnit = new CategoryUnit();
        cCategoryUnit = new CategoryUnit();

        Resources res = getContext().getResources();

        mHorizontalDivider = res.getDimensionPixelSize(R.dimen.category_list_item_horizontal_divider);
        mTextViewHeight = res.getDimensionPixelSize(R.dimen.category_title_textView_height);
    }

    /**
     * True only when the type differs from the last one acted on, so repeated setType calls with
     * the same value skip re-placing.
     */
    private boolean flagChanged() {
        boolean flag = false;
        if (this.flag != lastFlag) {
            flag = true;
            lastFlag = this.flag;
        }

        return flag;
    }

    /**
     * a spans the full row height, b the top unitHeight, and c the last unitHeight after the gap,
     * ending at measuredHeight.
     */
    private void resizeRect(int width) {
        aCategoryUnit.setRect(width, 0, measuredHeight, mTextViewHeight);
        bCategoryUnit.setRect(width, 0, unitHeight, mTextViewHeight);
        cCategoryUnit.setRect(width, unitHeight + unitGap, unitHeight + unitHeight + unitGap, mTextViewHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        aCategoryUnit.mImage = (ImageView) findViewById(R.id.image_a);
        aCategoryUnit.mTextView = (TextView) findViewById(R.id.title_a);

        bCategoryUnit.mImage = (ImageView) findViewById(R.id.image_b);
        bCategoryUnit.mTextView = (TextView) findViewById(R.id.title_b);

        cCategoryUnit.mImage = (ImageView) findViewById(R.id.image_c);
        cCategoryUnit.mTextView = (TextView) findViewById(R.id.title_c);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores the given bounds and places children from the cached column width.
        changePosition();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!measureDone) {
            measuredWidth = resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
            // Example: width 721 with divider 10 gives mWidth 355, and the divider becomes 11 so
            // the columns fill exactly 721.
            mWidth = (measuredWidth - mHorizontalDivider) / 2;

            //重新调整divider，让其能平分
            mHorizontalDivider = measuredWidth - mWidth * 2;

            //根据第一个Unit图片的内边距计算整行高度
            Rect aRect = aCategoryUnit.getRect();
            // Content width is the column width minus the image's horizontal padding; scaling it
            // by the ratio and adding the vertical padding gives the row height.
            measuredHeight = aRect.top + (int) ((mWidth - aRect.left - aRect.right) * firstRatio) + aRect.bottom;

            //根据第二个Unit图片的内边距计算小Unit高度
            Rect bRect = bCategoryUnit.getRect();
            unitHeight = bRect.top + (int) ((mWidth - bRect.left - bRect.right) * secondRatio) + bRect.bottom;

            // The height left between the two small units, so the pair spans the tall unit's
            // height.
            unitGap = measuredHeight - unitHeight - unitHeight;

            resizeRect(mWidth);

            measureDone = true;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the row itself.
        return true;
    }

    /**
     * Re-places the children at once when the type changes.
     */
    public void setType(int type) {
        flag = type;
        boolean flagChanged = flagChanged();
        if (flagChanged) {
            changePosition();
        }
    }
}
