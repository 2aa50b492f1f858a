/*
 * FrameLayout whose height is forced to its resolved width times a scale factor, so it keeps a
 * fixed aspect ratio.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galnovio.gfan.R;

public class AutoSizeView extends FrameLayout {

    private float scale = 1;

    public AutoSizeView(Context context) {
        super(context);
    }

    public AutoSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.auto_size);
        // The first auto_size attribute is read with getDimension, so unit suffixes are converted
        // to pixels; with no attribute the scale stays 1.
        scale = array.getDimension(0, 1);
        array.recycle();
    }

    public AutoSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.auto_size);
        scale = array.getDimension(0, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is measured EXACTLY as width times scale; for example, a 720 px width with scale
        // 0.5 gives a 360 px height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec) * scale),
                MeasureSpec.EXACTLY));
    }

    /**
     * A new scale takes effect at the next measure pass.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
