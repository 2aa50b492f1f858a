/*
 * Binds a list of campaign maps to rows showing a picture, a status mark, a title and an
 * introduction. Each map is read by the keys picurl, iswin, name and introduction, and each value
 * is turned into text with toString, so every key must be present and non-null. getCount and
 * getItem accept a null list, but getView reads mData directly and relies on only being asked for
 * positions below getCount.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;

import java.util.List;
import java.util.Map;

/**
 * 首页活动内容适配器
 */
public class HomeCampaignAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    // 活动列表数据
    private List<Map<String, Object>> mData;

    public HomeCampaignAdapter(Context context, List<Map<String, Object>> dataList) {
        this.mContext = context;
        this.mData = dataList;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return (null == mData) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position past the end instead of throwing; a negative
        // position still reaches mData.get.
        return (null == mData) ? null : (position >= mData.size()) ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the root layout parameters of the item layout are not
            // applied here.
            convertView = mInflater.inflate(R.layout.home_campaign_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> dataMap = mData.get(position);

        // Both drawable arguments are 0, so no placeholder resource is passed.
        ImageUtils.download(mContext, dataMap.get("picurl").toString(), holder.mIv, 0, 0);

        // iswin is parsed from its text, so a non-numeric value throws NumberFormatException. 0
        // and 1 show the mark icon and 2 removes it; for example "2" gives no icon and the text
        // 已领奖品. Any other number leaves the mark as a recycled row last set it.
        switch (Integer.valueOf(dataMap.get("iswin").toString())) {
            // 正在进行中标记
            case 0:
                holder.mMark.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_campaign_list_mark_icon, 0, 0, 0);
                holder.mMark.setText("正在进行");
                break;
            // 领取奖牌标记
            case 1:
                holder.mMark.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_campaign_list_mark_icon, 0, 0, 0);
                holder.mMark.setText("领取奖牌");
                break;
            // 已领奖品标记
            case 2:
                holder.mMark.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.mMark.setText("已领奖品");
                break;
        }
        holder.mTitle.setText(dataMap.get("name").toString());
        holder.mInstruction.setText(dataMap.get("introduction").toString());

        return convertView;
    }

    private class ViewHolder {
        ImageView mIv;
        TextView mMark, mTitle, mInstruction;

        public ViewHolder(View convertView) {
            mIv = (ImageView) convertView.findViewById(R.id.home_campaign_list_item_icon);
            mMark = (TextView) convertView.findViewById(R.id.home_campaign_list_mark);
            mTitle = (TextView) convertView.findViewById(R.id.home_campaign_list_title);
            mInstruction = (TextView) convertView.findViewById(R.id.home_campaign_list_instruction);
        }
    }
}
