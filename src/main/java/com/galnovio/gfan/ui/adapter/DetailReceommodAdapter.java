/*
 * Renders recommended ProductInfo entries with the same row layout and binding as the common
 * product list: icon, name, hot rating, size, short description, an optional corner badge and a
 * download control. A Holder stored as the row's tag lets reused rows skip view lookups. The icon
 * is loaded by setting its URL and then calling getAsyncBitMap.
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

public class DetailReceommodAdapter extends AbsAppCommonAdapter<ProductInfo> {

    public DetailReceommodAdapter(Context context, List<ProductInfo> list) {
        super(context, list);
    }

    @Override
    public ProductInfo getItem(int position) {
        // Plain delegation to the superclass; getView dereferences the result directly, so each
        // bound position must map to an item.
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Inflation with a null parent happens only for a new row; the lookups are stored in a
        // Holder and attached with setTag.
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
        // A null or empty corner mark hides the badge with GONE, so the row gives up that space
        // and no stale image from a reused row shows.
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
     * Per-row cache of child views; getImageViews returns the icon alone as a one-element array.
     */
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
            return new MyImageView[] { mIncoImageView };
        }

    }

}
