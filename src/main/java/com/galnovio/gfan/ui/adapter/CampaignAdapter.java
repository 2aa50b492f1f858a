/*
 * Binds campaign entries to list rows and opens a campaign screen when a row is tapped. getView
 * reuses rows through a ViewHolder, and setViewText fills the image, win-status label, finish
 * badge, title and description from the entity at that position, storing the entity in the holder.
 * Each row's click and touch listeners are attached once, at inflation. onClick reads the current
 * entity from the holder and, depending on its win status, posts a delayed launch of the list or
 * win screen. updateStatus changes the win status of matching entries in the data and triggers a
 * rebind.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.CampaignListActivity;
import com.galnovio.gfan.ui.activity.CampaignWinActivity;
import com.galnovio.gfan.ui.animation.CategoryAnimation;
import com.galnovio.gfan.ui.widget.AutoSizeView;
import com.galnovio.gfan.vo.CampaignInfo;

import java.util.ArrayList;
import java.util.List;

public class CampaignAdapter extends AbsAppCommonAdapter<CampaignInfo> implements View.OnClickListener,View.OnTouchListener{
    private LayoutInflater mInflater;

    public CampaignAdapter(Context context, ArrayList<CampaignInfo> list) {
        super(context, list);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A campaign that is not activated shows the finished badge; an activated one hides it with
     * INVISIBLE, which keeps its layout space.
     */
    private void setActivate(CampaignInfo entity, ImageView iv_activate) {
        if (!entity.isActivate()) {
            iv_activate.setVisibility(View.VISIBLE);
            iv_activate.setBackgroundResource(R.drawable.campaign_finish);
        } else {
            iv_activate.setVisibility(View.INVISIBLE);
        }
    }
    
    class ViewHolder {
        AutoSizeView auto_size_view;
        ImageView iv_logo;
        TextView tv_app_count;
        ImageView iv_activate;
        TextView tv_title;
        TextView tv_description;
        CampaignInfo mInfo;
    }

    private void setViewText(int pos, ViewHolder holder) {
            
        // The entity is read from mList directly by position.
        CampaignInfo entity = mList.get(pos);
        String imageStr = entity.getPicurl();
        // An empty picture URL shows the gray placeholder at once; otherwise the image is
        // downloaded with that same placeholder passed for both drawable arguments.
        if (TextUtils.isEmpty(imageStr)) {
            holder.iv_logo.setImageResource(R.drawable.common_image_bg_middle_gray);
        } else {
            ImageUtils.download(mContext, imageStr, holder.iv_logo,
                    R.drawable.common_image_bg_middle_gray, R.drawable.common_image_bg_middle_gray);
        }
        setStatus(entity, holder.tv_app_count);
        holder.iv_activate.getTag(pos);
        setActivate(entity, holder.iv_activate);
        String title = entity.getName();
        String description = entity.getIntroduction();
        holder.tv_title.setText(title);
        holder.tv_description.setText(description);
        // Storing the entity here is what lets onClick know which campaign a recycled row now
        // shows.
        holder.mInfo=entity;
    }

    private void setStatus(CampaignInfo entity, TextView textView) {
        // Only win status 1 and 2 show a label, each with its own text and left icon; any other
        // value hides the view but keeps its space.
        switch(entity.getIswin()){
        case 1:
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.campaign_status_geting);
            textSetting(textView);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_campaign_list_mark_icon, 0, 0, 0);
            break;
        case 2:
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.campaign_status_geted);
            textSetting(textView);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_campaign_list_geted_icon, 0, 0, 0);
            break;
        default:
            textView.setVisibility(View.INVISIBLE);
            break;
        }
    }
    
    private void textSetting(TextView textView) {
        // The single-argument setTextSize is in scaled pixels, so the label is 10sp, right-aligned
        // and vertically centered.
        textView.setTextSize(10);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.campaign_item, null);
                holder = new ViewHolder();
                holder.auto_size_view = (AutoSizeView) convertView.findViewById(R.id.asv);
                holder.auto_size_view.setScale(0.52083f);
                holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
                holder.iv_activate = (ImageView) convertView.findViewById(R.id.iv_activate);
                holder.tv_app_count = (TextView) convertView.findViewById(R.id.tv_app_count);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
                // Listeners are attached only to newly inflated rows; recycled rows keep them, and
                // the holder's entity is refreshed on each bind.
                convertView.setOnClickListener(this);
                convertView.setOnTouchListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        setViewText(pos, holder);
        return convertView;
    }

    /**
     * Sets the win status of every campaign with the given id and refreshes the list.
     */
    public void updateStatus(String id,int status) {
        // A null or empty id, or empty data, changes nothing and skips the refresh.
        if(id == null|| TextUtils.isEmpty(id)){
            return;
        }
        List<CampaignInfo>  list = getData();
        if(list == null||list.isEmpty()){
            return;
        }
        // Every entry with a matching id is updated, not just the first.
        for(CampaignInfo info: list){
            if(id.equals(info.getId())){
                info.setIswin(status);
            }
        }
        // notifyDataSetChanged makes the list call getView again, so setStatus shows the new
        // label.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        final CampaignInfo cInfo = ((ViewHolder)v.getTag()).mInfo;
        // Status 0 and 2 open the campaign list screen titled with the campaign's name, status 1
        // opens the win screen with the default campaign title, and any other value does nothing.
        // Each launch is posted 100 ms later on the view and carries the campaign both as an extra
        // and as a bundle copy made by Utils.copyCampaignToBundle.
        switch (cInfo.getIswin()) {
        case 0:
            v.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(mContext, CampaignListActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of that activity to the front
                    // instead of starting another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("campagin.detail", cInfo);
                    Bundle b=new Bundle();
                    Utils.copyCampaignToBundle(b, cInfo);
                    intent.putExtra("campaign_bundle", b);
                    intent.putExtra("intent_title", cInfo.getName());
                    mContext.startActivity(intent);
                }
            }, 100);
            break;
        case 1:
            v.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(mContext, CampaignWinActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("campagin.detail", cInfo);
                    Bundle b=new Bundle();
                    Utils.copyCampaignToBundle(b, cInfo);
                    intent.putExtra("campaign_bundle", b);
                    intent.putExtra("intent_title", mContext.getResources().getString(R.string.campaign_name_default));
                    mContext.startActivity(intent);
                }
            }, 100);
            break;
        case 2:
            v.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(mContext, CampaignListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("campagin.detail", cInfo);
                    Bundle b=new Bundle();
                    Utils.copyCampaignToBundle(b, cInfo);
                    intent.putExtra("campaign_bundle", b);
                    intent.putExtra("intent_title", cInfo.getName());
                    mContext.startActivity(intent);
                }
            }, 100);
            break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the click listener still fires after the
        // animation is started.
        CategoryAnimation.startAnimation(v, event);
        return false;
    }

}
