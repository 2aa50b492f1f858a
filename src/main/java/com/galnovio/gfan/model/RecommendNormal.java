/*
 * Holds the child views of one regular recommendation row, looked up once from the row's layout,
 * together with the row's id, flag and bound ContentInfo.
 */
package com.galnovio.gfan.model;

import android.view.View;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.ContentInfo;

public class RecommendNormal {

    public int id;
    public boolean flag = true;

    public MyImageView mCover;
    public TextView mName;
    public TextView mDescription;
    public TextView mDownload;
    public MyRatingBar mRatingBar;
    public TextView mItemSize;
    public View mDivider;

    public ContentInfo normalInfo;

    /**
     * The view passed in must contain every listed id, and the cover and rating views must be of
     * the custom widget types, or the casts fail.
     */
    public RecommendNormal(View v) {
        mCover = (MyImageView) v.findViewById(R.id.cover);
        mName = (TextView) v.findViewById(R.id.name);
        mDescription = (TextView) v.findViewById(R.id.description);
        mDownload = (TextView) v.findViewById(R.id.download);
        mRatingBar = (MyRatingBar) v.findViewById(R.id.rating);
        mItemSize = (TextView) v.findViewById(R.id.item_size);
        // The divider stays a plain View, so any view type with that id works.
        mDivider = v.findViewById(R.id.divider);
    }

}
