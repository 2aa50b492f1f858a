/*
 * Shows a horizontal row of five image views, added with 2 px side margins, whose drawables
 * setRating picks by position; in the layout editor it shows a full rating.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.gfan.R;

import java.util.ArrayList;
import java.util.List;

public class MyRatingBar extends LinearLayout {
    private Context mContext;
    private List<ImageView> mRatings;
    /**
     * The first five drawables belong to positions 0 to 4; the sixth is shared by every unfilled
     * position.
     */
    private int[] mImages = { R.drawable.ratingbar1, R.drawable.ratingbar2,
            R.drawable.ratingbar3, R.drawable.ratingbar4, R.drawable.ratingbar5,
            R.drawable.ratingbar6 };

    private int number = 5;

    public MyRatingBar(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        setOrientation(HORIZONTAL);
        mRatings = new ArrayList<ImageView>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = 2;
        params.rightMargin = 2;
        for (int i = 0; i < number; i++) {
            ImageView view = new ImageView(mContext);
            mRatings.add(view);
            addView(view, params);
        }
        if (isInEditMode()) {
            setRating(5);
        }
    }

    /**
     * Position i gets its own drawable mImages[i] when i < rating, otherwise the last drawable.
     * For example, a rating of 3.5 fills positions 0 to 3 and leaves position 4 with the last
     * image, so fractions round up. A rating of 0 or below fills none.
     */
    public void setRating(float rating) {
        for (int i = 0; i < number; i++) {
            ImageView view = mRatings.get(i);
            if (i < rating) {
                view.setImageResource(mImages[i]);
            } else {
                view.setImageResource(mImages[mImages.length - 1]);
            }
        }
    }
}
