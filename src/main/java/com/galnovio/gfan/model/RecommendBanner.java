/*
 * Holds the cover, description and date views of one banner row, looked up once from the row's
 * layout, together with the row's id, title, flag and bound ContentInfo.
 */
package com.galnovio.gfan.model;

import android.view.View;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ContentInfo;

public class RecommendBanner {

    public int id;
    public String title;
    public boolean mFlag = true;
    
    public MyImageView mCover;
    public TextView mDescription;
    public TextView mDate;

    public ContentInfo bannerInfo;

    public RecommendBanner(View v) {
        mCover = (MyImageView) v.findViewById(R.id.cover);
        mDescription = (TextView) v.findViewById(R.id.description);
        mDate = (TextView) v.findViewById(R.id.recommend_date);
    }

}
