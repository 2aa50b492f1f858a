/*
 * Lists the apps of one campaign and ties their downloads to that campaign. setActivity reads the
 * campaign bundle from the hosting activity's intent. When a request with task tag 12 succeeds,
 * onSuccess enqueues a download stamped with the bundle's campaign id, end time and win status. In
 * update, the first DownloadInfo whose campaign field equals the bundle's id while canStart is
 * true opens the win screen with that download attached; canStart then stays false until the next
 * successful request. Download buttons are shown only when the adapter was built as activated.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.ui.activity.CampaignWinActivity;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.List;
import java.util.Observable;

public class CampaignAppAdapter extends AbsAppCommonAdapter<ProductInfo> {

    private class Holder {
        public ImageView mIncoImageView;
        public TextView mNameTextView;
        public TextView mSizeTextView;
        public TextView mDescriptionTextView;
        public TextView mDownloadTextView;
        public ImageView mCornerMark;
    }

    /**
     * Gate for update: it is re-armed by each successful download request and cleared when the win
     * screen opens, so at most one launch happens between successful requests.
     */
    private boolean canStart = true;
    /**
     * Campaign data taken from the activity's intent in setActivity; onSuccess reads it without a
     * null check, so setActivity must run first.
     */
    private Bundle bundle;
    private boolean isActivate = false;

    /**
     * With this constructor isActivate stays false, so every row hides its download view.
     */
    public CampaignAppAdapter(Context context) {
        super(context);
    }

    /**
     * The Boolean is unboxed on assignment, so it must not be null.
     */
    public CampaignAppAdapter(Context context, List list, Boolean isActivate) {
        super(context, list);
        this.isActivate = isActivate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.common_activity_listview_item, null);
            holder = new Holder();

            holder.mIncoImageView = (ImageView) convertView
                    .findViewById(R.id.common_list_item_icon);
            holder.mNameTextView = (TextView) convertView.findViewById(R.id.common_list_item_name);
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

        getAsyncBitMap(holder.mIncoImageView, info.getIcon_url());
        holder.mNameTextView.setText(info.getName());
        holder.mSizeTextView.setText(info.getApp_size());
        holder.mDescriptionTextView.setText(info.getShort_description());

        CornerMark mark = info.getCornermark();
        if (mark != null && !mark.isEmpty()) {
            holder.mCornerMark.setImageResource(mark.getResId());
            holder.mCornerMark.setVisibility(View.VISIBLE);
        } else {
            holder.mCornerMark.setVisibility(View.GONE);
        }
        // When the campaign is not activated, the download view is hidden instead of bound.
        if (!isActivate) {
            holder.mDownloadTextView.setVisibility(View.GONE);
        } else {
            setDownloadView(holder.mDownloadTextView, info, true);
        }

        return convertView;
    };

    @Override
    public void onSuccess(int taskTag, Object obj) {
        // Results that arrive with no session are ignored.
        if (mSession == null) {
            return;
        }

        switch (taskTag) {
            case 12:
                canStart = true;
                DownloadItem item = (DownloadItem) obj;
                // The product and its icon URL are looked up by the item's product id and package
                // name to fill the request.
                ProductInfo productInfo = mDownloadExtraInfo.get(item.pId);
                final DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(item.url));
                request.setTitle(productInfo.getName());
                request.setPackageName(item.packageName);
                request.setIconUrl(mIconCache.get(item.packageName));
                request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
                request.setMD5(item.fileMD5);
                // The campaign fields come from the bundle so the download carries them; update
                // later compares the download's campaign field with the same id.
                request.setCampaign_id(bundle.getString("id"));
                request.setCampaign_finish_date(bundle.getString("end_time"));
                request.setCampaign_isWin(bundle.getString("iswin"));
                mDownloadManager.enqueue(mContext, request, null);
                Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
        }
    }

    @Override
    public void update(Observable observable, Object variable) {
        if (variable instanceof DownloadInfo) {
            if (mActivity == null) {
                return;
            }
            if (bundle == null) {
                return;
            }
            DownloadInfo downloadInfo = (DownloadInfo) variable;
            // canStart is cleared before the launch, so later updates for the same download do not
            // open the screen again.
            if (canStart && bundle.getString("id").equals(downloadInfo.isCampgian)) {
                canStart = false;
                bundle.putSerializable("campaign_downloadinfo", downloadInfo);
                Intent intent = new Intent(mActivity, CampaignWinActivity.class);
                intent.putExtra("campaign_bundle", bundle);
                intent.putExtra("intent_title", mContext.getResources().getString(
                        R.string.campaign_name_default));
                mActivity.startActivity(intent);
                return;
            }
        }
        // Other notifications, and any DownloadInfo that does not trigger the win screen, go to
        // the base class; a launch returns before reaching this.
        super.update(observable, variable);
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        // The hosting activity's intent supplies the campaign bundle; getBundleExtra gives null
        // when it is absent, a case update checks for.
        Intent i = mActivity.getIntent();
        bundle = i.getBundleExtra("campaign_bundle");
    }

}
