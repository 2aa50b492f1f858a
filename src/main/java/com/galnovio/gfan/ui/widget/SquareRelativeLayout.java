/*
 * A RelativeLayout that is always measured as a square, with its height following its width.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 *
 * Description: 正方形相对布局
 */
public class SquareRelativeLayout extends RelativeLayout {
  public SquareRelativeLayout(Context context) {
    super(context);
  }


  public SquareRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Passing the width spec for both dimensions makes the height measure exactly like the width;
    // for example, an exact width of 300 px yields a height of 300 px.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
