/*
 * Binds ProductInfo items into rows of common_fragment_listview_item, showing icon, name, hot
 * rating, size, short description, an optional corner badge and a download control. Rows are
 * reused through a Holder kept in the view's tag. The icon URL is set on the MyImageView before
 * getAsyncBitMap is called on it.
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

public class CommonListAdapter extends AbsAppCommonAdapter<ProductInfo> {

    public CommonListAdapter(Context context, List<ProductInfo> list) {
        super(context, list);
    }

    @Override
    public ProductInfo getItem(int position) {
        // Adds nothing to the superclass lookup; getView uses the result directly, so each bound
        // position must map to an item.
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Views are looked up only when a row is first inflated; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.common_fragment_listview_item,
                    null);
            holder = new Holder();
            holder.mIncoImageView = (MyImageView) convertView
                    .findViewById(R.id.common_list_item_icon);
            holder.mNameTextView = (TextView) convertView.findViewById(R.id.common_list_item_name);
            holder.mHotRatingBar = (MyRatingBar) convertView.findViewById(R.id.common_list_item_hot);
            holder.mSizeTextView = (TextView) convertView.findViewById(R.id.common_list_item_size);
            holder.mDescriptionTextView = (TextView) convertView
                    .findViewById(R.id.common_list_item_description);
            holder.mDownloadTextView = (TextView) convertView
                    .findViewById(R.id.common_list_item_download);
            holder.mCornerMark = (ImageView) convertView.findViewById(R.id.corner);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ProductInfo info = getItem(position);

        holder.mIncoImageView.setImageUrl(info.getIcon_url());
        getAsyncBitMap(holder.mIncoImageView);

        holder.mNameTextView.setText(info.getName());

        holder.mHotRatingBar.setRating(info.getHot_rating());

        holder.mSizeTextView.setText(info.getApp_size());
        holder.mDescriptionTextView.setText(info.getShort_description());
        CornerMark cornerMark = info.getCornermark();
        // Both branches set visibility, so a recycled row never keeps a badge from the item it
        // showed before.
        if (cornerMark != null && !cornerMark.isEmpty()) {
            holder.mCornerMark.setImageResource(cornerMark.getResId());
            holder.mCornerMark.setVisibility(View.VISIBLE);
        } else {
            holder.mCornerMark.setVisibility(View.GONE);
        }

        setDownloadView(holder.mDownloadTextView, info, true);

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    static class Holder implements MyHolder {

        MyImageView mIncoImageView;

        TextView mNameTextView;

        MyRatingBar mHotRatingBar;

        TextView mSizeTextView;

        TextView mDescriptionTextView;

        TextView mDownloadTextView;
        
        ImageView mCornerMark;

        /**
         * Exposes the single icon through MyHolder, so code that works with any holder type can
         * reach its images.
         */
        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[] { mIncoImageView };
        }

    }

}
