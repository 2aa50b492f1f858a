/*
 * Lists topics, each row showing a logo, an app count, a title and a description. The adapter
 * itself is the touch and click listener of every row. onTouch starts the category animation. 100
 * ms after a click, onClick opens TopicDetailActivity with the topic, or shows a toast when the
 * topic has no apps. The row's ViewHolder carries the bound TopicInfo, so a click sees the topic
 * last bound to that view.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.TopicDetailActivity;
import com.galnovio.gfan.ui.animation.CategoryAnimation;
import com.galnovio.gfan.vo.TopicInfo;

import java.util.List;

public class TopicAdapter extends AbsAppCommonAdapter<TopicInfo> implements View.OnTouchListener, View.OnClickListener {

    private LayoutInflater mInflater;

    public TopicAdapter(Context context, List<TopicInfo> list) {
        super(context, list);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.topic_item, null);
            holder = new ViewHolder();
            holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
            holder.tv_app_count = (TextView) convertView.findViewById(R.id.tv_app_count);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            convertView.setTag(holder);
            // Listeners are set once per inflated row. Recycled rows keep them, and only their
            // holder data changes.
            convertView.setOnTouchListener(this);
            convertView.setOnClickListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TopicInfo info = mList.get(position);
        // Set on every bind, so a recycled row opens its current topic rather than the one it was
        // created for.
        holder.mInfo = info;
        String logoUrl = info.getLogo();
        // A null or empty logo URL shows the gray background directly, and no download is started.
        if (TextUtils.isEmpty(logoUrl)) {
            holder.iv_logo.setImageResource(R.drawable.common_image_bg_middle_gray);
        } else {
            ImageUtils.download(mContext, logoUrl, holder.iv_logo, R.drawable.common_image_bg_middle_gray,
                    R.drawable.common_image_bg_middle_gray);
        }

        // The app count is inserted into the label_topic_count format string.
        String countText = String.format(mContext.getString(R.string.label_topic_count), info.getApp_count());
        String title = info.getTitle();
        String description = info.getDescription();

        holder.tv_app_count.setText(countText);
        holder.tv_title.setText(title);
        holder.tv_description.setText(description);

        return convertView;
    }

    class ViewHolder {
        ImageView iv_logo;
        TextView tv_app_count;
        TextView tv_title;
        TextView tv_description;
        TopicInfo mInfo;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Captured as final, so the delayed runnable uses the topic bound at click time even if
        // the row is rebound during the delay.
        final TopicInfo info = holder.mInfo;
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (info.getApp_count() > 0) {
                    Intent intent = new Intent(mContext, TopicDetailActivity.class);
                    // REORDER_TO_FRONT brings an existing TopicDetailActivity forward instead of
                    // stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("topic", info);
                    intent.putExtra("intent_title", info.getTitle());
                    mContext.startActivity(intent);
                    MarketAPI.ClientEventReport(mContext, 4001, 2301,
                            null, info.getId());
                    Utils.trackEvent(mContext, "机锋乐", "专题列表");
                } else {
                    Utils.makeEventToast(mContext, "很抱歉，此专题下暂无应用", false);
                }
            }
        }, 100L);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CategoryAnimation.startAnimation(v, event);
        // Returning false leaves the event unconsumed, so the click listener still fires after the
        // animation starts.
        return false;
    }
}
