/*
 * Holds one image-and-title cell of a row. The row first gives it vertical bounds through the
 * four-argument setRect while measuring, then horizontal bounds through the two-argument setRect
 * during layout. setContent fills the views and makes them visible.
 */
package com.galnovio.gfan.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Description:
 * category相当于一个gridview，一个行有三个组件，CategoryListRow是一行，CategoryUnit是一个组件参数
 */
public class CategoryUnit {
    /**
     * Vertical bounds stored by the four-argument setRect and applied by the two-argument one.
     */
    public int mImageTop;
    public int mImageBottom;
    public int mTextTop;
    public int mTextBottom;

    public ImageView mImage;
    public TextView mTextView;

    /**
     * Packs the image's four paddings into a Rect, so its fields are padding sizes, not
     * coordinates.
     */
    public Rect getRect() {
        Rect rect = new Rect();
        rect.left = mImage.getPaddingLeft();
        rect.right = mImage.getPaddingRight();
        rect.top = mImage.getPaddingTop();
        rect.bottom = mImage.getPaddingBottom();

        return rect;
    }

    public void setContent(Bitmap bmp, int resId, CharSequence title) {
        setImage(bmp, resId);
        setText(title);
        setVisibility();
    }

    /**
     * A non-null bitmap takes precedence; otherwise resId is shown.
     */
    public void setImage(Bitmap bmp, int resId) {
        if (bmp != null) {
            mImage.setImageBitmap(bmp);
        } else {
            mImage.setImageResource(resId);
        }
    }

    /**
     * GONE hides both views; setVisibility or setContent shows them again.
     */
    public void setInVisibility() {
        mImage.setVisibility(View.GONE);
        mTextView.setVisibility(View.GONE);
    }

    /**
     * Image and title share the same top, so the title overlays the upper part of the image.
     */
    public void setRect(int left, int right) {
        mImage.layout(left, mImageTop, right, mImageBottom);
        mTextView.layout(left, mTextTop, right, mTextBottom);
    }

    public void setRect(int aWidth, int aTop, int aBottom, int mTextViewHeight) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(aWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mTextViewHeight, View.MeasureSpec.EXACTLY);
        // The title is measured at exactly aWidth by mTextViewHeight; the image is not measured
        // here.
        mTextView.measure(widthMeasureSpec, heightMeasureSpec);

        mImageTop = aTop;
        mImageBottom = aBottom;
        mTextTop = aTop;
        mTextBottom = aTop + mTextViewHeight;
    }

    public void setText(CharSequence text) {
        CharSequence orign = mTextView.getText();
        // Skips setText when the new text equals the current text.
        if (!orign.equals(text)) {
            mTextView.setText(text);
        }
    }

    public void setVisibility() {
        mImage.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.VISIBLE);
    }

}
