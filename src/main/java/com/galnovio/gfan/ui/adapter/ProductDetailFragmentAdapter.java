/*
 * Binds a list of GiftInfo rows to recycled row views for the product detail page. getView
 * inflates the row layout only when no recycled view is passed in, keeps its four child views in a
 * ViewHolder stored as the view's tag, and then refills them on every call from the GiftInfo at
 * that position. The picture goes through ImageUtils, the title and description are set directly,
 * and a validity line appears only when the gift has a positive end time.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.vo.GiftInfo;

import java.util.List;

/**
 * 详情页的礼包列表：图片、礼包名称、描述和有效期。getItem 返回该行的 GiftInfo。
 */
public class ProductDetailFragmentAdapter extends BaseAdapter {

    /**
     * Used both as the context for image loading and to format the validity string resource.
     */
    private Activity mActivity;
    private LayoutInflater mInflater;
    private List<GiftInfo> mData;

    /**
     * giftInfos may be null, and getCount then reports 0.
     */
    public ProductDetailFragmentAdapter(Activity activity, List<GiftInfo> giftInfos) {
        mActivity = activity;
        mData = giftInfos;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return (null == mData) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing; for example, position 3 in a
        // three-item list returns null.
        return (null == mData || position >= mData.size()) ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view always carries the holder set just below, so findViewById runs once per
        // row view and not once per bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.product_detail_gift_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GiftInfo info = mData.get(position);
        ImageUtils.download(mActivity, info.getPic(), holder.mPic, R.drawable.icon_loading,
                R.drawable.icon_loading);
        // The goods name wins, and the plain name is used only when the goods name is null or
        // empty.
        holder.mName.setText(TextUtils.isEmpty(info.getGoods_name()) ? info.getName() : info.getGoods_name());
        holder.mDesc.setText(info.getDesc());
        // The times are epoch seconds; a gift without an end time shows no period.
        if (info.getEnd_time() > 0) {
            // The long literal keeps the seconds-to-milliseconds product in long arithmetic; for
            // example, 1700000000 becomes 1700000000000.
            holder.mTime.setText(mActivity.getString(R.string.gift_valid_time,
                    Utils.formatTime(info.getStart_time() * 1000L, "yyyy-MM-dd"),
                    Utils.formatTime(info.getEnd_time() * 1000L, "yyyy-MM-dd")));
            // Both branches set visibility because a recycled row may still hold the previous
            // gift's state.
            holder.mTime.setVisibility(View.VISIBLE);
        } else {
            holder.mTime.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    private class ViewHolder {
        ImageView mPic;
        TextView mName, mDesc, mTime;

        public ViewHolder(View convertView) {
            mPic = (ImageView) convertView.findViewById(R.id.gift_item_pic);
            mName = (TextView) convertView.findViewById(R.id.gift_item_name);
            mDesc = (TextView) convertView.findViewById(R.id.gift_item_desc);
            mTime = (TextView) convertView.findViewById(R.id.gift_item_time);
        }
    }
}
