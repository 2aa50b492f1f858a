/*
 * Renders a topic's app list, one ProductInfo per row, showing icon, name, hot rating, size, short
 * description, an optional corner mark and a download button. getView recycles rows through a
 * Holder cached in the view tag and fills that Holder from getItem. The icon is loaded through the
 * base class's getAsyncBitMap, and the download button is set up through setDownloadView.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.List;

public class TopicListAdapter extends AbsAppCommonAdapter<ProductInfo> {

    public TopicListAdapter(Context context, List<ProductInfo> list) {
        super(context, list);
    }

    @Override
    public ProductInfo getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder;

        // A new row looks up its views once and stores them in its tag, and recycled rows reuse
        // them.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.common_topic_listview_item, null);
            mHolder = new Holder();
            mHolder.mIncoImageView = (MyImageView) convertView
                    .findViewById(R.id.common_list_item_icon);
            mHolder.mNameTextView = (TextView) convertView
                    .findViewById(R.id.common_list_item_name);
            mHolder.mHotRatingBar = (MyRatingBar) convertView
                    .findViewById(R.id.common_list_item_hot);
            mHolder.mSizeTextView = (TextView) convertView
                    .findViewById(R.id.common_list_item_size);
            mHolder.mDescriptionTextView = (TextView) convertView
                    .findViewById(R.id.common_list_item_description);
            mHolder.mDownloadTextView = (TextView) convertView
                    .findViewById(R.id.common_list_item_download);
            mHolder.mCornerMark = (ImageView) convertView
                    .findViewById(R.id.corner);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }

        ProductInfo info = getItem(position);
        // Every field is rebound on each call, because a recycled row still holds the previous
        // product's values.
        mHolder.mIncoImageView.setImageUrl(info.getIcon_url());
        getAsyncBitMap(mHolder.mIncoImageView);
        mHolder.mNameTextView.setText(info.getName());
        mHolder.mHotRatingBar.setRating(info.getHot_rating());
        mHolder.mSizeTextView.setText(info.getApp_size());
        mHolder.mDescriptionTextView.setText(info.getShort_description());

        CornerMark cornerMark = info.getCornermark();
        // The mark is hidden explicitly when there is none, since a recycled row may still show
        // the previous product's mark.
        if (cornerMark != null && !cornerMark.isEmpty()) {
            mHolder.mCornerMark.setImageResource(cornerMark.getResId());
            mHolder.mCornerMark.setVisibility(View.VISIBLE);
        } else {
            mHolder.mCornerMark.setVisibility(View.GONE);
        }

        setDownloadView(mHolder.mDownloadTextView, info, true);

        return convertView;
    }

    static class Holder implements MyHolder {
        MyImageView mIncoImageView;
        TextView mNameTextView;
        MyRatingBar mHotRatingBar;
        TextView mSizeTextView;
        TextView mDescriptionTextView;
        TextView mDownloadTextView;
        ImageView mCornerMark;

        @Override
        public MyImageView[] getImageViews() {
            // The icon is the only image view this row exposes.
            MyImageView[] result = {
                mIncoImageView
            };
            return result;
        }
    }
}
