/*
 * Shows products two per row and drives each product's download button through an action chosen by
 * its download state. getCount halves the data size, and getView binds items 2*position and
 * 2*position+1 into the two cells of one reused row. Each cell is tagged with its ProductInfo, so
 * the shared onClick opens that product's detail screen and reports the event. download pauses or
 * resumes a tracked task, starts a new download (after a signature check for one state), installs
 * a downloaded file, or opens the installed app. Starting or resuming can first ask for
 * confirmation on a mobile network when the session enables that alert.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.ui.FloatWindowManager;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ProductInfo;

import java.io.File;
import java.util.List;

public class BoutiqueRecommendGridAdapter extends AbsAppCommonAdapter<ProductInfo> implements View.OnClickListener,CommonListViewUnit.MyOnScrollListener,AbsListView.RecyclerListener,AbsListView.OnScrollListener{
    
    public BoutiqueRecommendGridAdapter(Context mContext,
            List<ProductInfo> mList) {
        super(mContext, mList);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void download(final ProductInfo info) {
        // The state code selects the action; states 1 to 8 all share the pause/resume branch, and
        // a state that matches none of the branches does nothing.
        int state = info.getProduct_download();
        if (state > 0 && state < 9) {
            String packageName = info.getPackagename();
            
            // Tasks are looked up by package name; without a tracked task there is nothing to
            // pause or resume, so the click only logs and returns.
            final DownloadInfo downloadingInfo = mDownloadingTask.get(packageName);
            if(downloadingInfo == null){
                Utils.E("can not get packgetName");
                return;
            }
            boolean isManualPaused = DownloadManager.Impl.isStatusPaused(downloadingInfo.mStatus);
            boolean isWaitingForNetwork =  DownloadManager.Impl.isStatusPending(downloadingInfo.mStatus);
            // The condition is true exactly when the status is pending, whatever the paused flag,
            // so a pending task is resumed and any other tracked task in this state range is
            // paused.
            if (isManualPaused && isWaitingForNetwork || !isManualPaused && isWaitingForNetwork) {
                // On a mobile network with the alert enabled, resuming waits for the user: the
                // confirm button resumes the task and cancel only closes the dialog.
                if (Utils.isMobileNetwork(mContext) && mSession.isAlert2g3g()) {
                    new AlertDialogS.Builder(mContext)
                    .setMessage(mContext.getString(R.string.dialog_mobile_network))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mDownloadManager.resumeDownload(downloadingInfo.id);
                            arg0.dismiss();
                        }
                    }).create().show();
                } else {
                    mDownloadManager.resumeDownload(downloadingInfo.id);
                }
            } else {
                mDownloadManager.pauseDownload(downloadingInfo.id);
            }
        } else if (12 == state) {
            final DownloadInfo downloadingInfo = mDownloadingTask.get(info.getPackagename());
            if (downloadingInfo != null) {
                mDownloadManager.resumeDownload(downloadingInfo.id);
            }
        } else if (state == 0 || 10 == state) {
            // For state 10 the installed package's signature is compared with the product's value
            // first; state 0 goes straight to the network check.
            if (10 == state) {
                String sign = info.getRsa_md5();
                final String packageName = info.getPackagename();
                if (!Utils.isSameSign(mContext, packageName, sign)) {
                    // On a signature mismatch the warning dialog replaces the normal flow: OK
                    // starts the download, cancel does nothing, and the return keeps the
                    // mobile-network dialog from also appearing.
                    DialogUtil.createComfirmDownloadDialog(mActivity, true,
                            new DialogUtil.WarningDialogListener() {
                                
                                @Override
                                public void onWarningDialogOK(int id) {
                                    startDownload(info);
                                }
                                
                                @Override
                                public void onWarningDialogCancel(int id) {
                                    
                                }
                            }).show();
                    
                    return;
                }
            }

            // Same mobile-network confirmation as for resuming, except that the confirm button
            // calls startDownload.
            if (Utils.isMobileNetwork(mContext) && mSession.isAlert2g3g()) {
                new AlertDialogS.Builder(mContext)
                    .setMessage(mContext.getString(R.string.dialog_mobile_network))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startDownload(info);
                            arg0.dismiss();
                        }
                    }).create().show();
            } else {
                startDownload(info);
            }
        } else if (9 == state) { // install
            final String packageName = info.getPackagename();
            // The path stays empty when no task is tracked, and an empty path ends the click
            // without any message.
            String filePath = "";
            DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
            if (downloadInfo != null) {
                filePath = downloadInfo.mFilePath;
            }
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            // If the file matches the package it is installed; otherwise the user is warned, and
            // OK records the file path under the package name in the session before uninstalling
            // the installed package.
            if (Utils.compareFileWithPathAndPkg(mContext, filePath, packageName)) {
                Utils.installApk(mContext, new File(filePath));
            } else {
                final String path = filePath;
                DialogUtil.createComfirmDownloadDialog(mActivity, false,
                        new DialogUtil.WarningDialogListener() {

                            @Override
                            public void onWarningDialogOK(int id) {
                                mSession.mNotSameApps.put(packageName, path);
                                Utils.uninstallApk(mContext, packageName);
                            }

                            @Override
                            public void onWarningDialogCancel(int id) {
                            }
                        }).show();
            }
        } else if (11 == state) { // start
            FloatWindowManager.removeRecommandWindow(mContext);
            String packageName = info.getPackagename();
            Utils.openApk(mContext, packageName); 
            // When pageCode is -1 the report uses the current code from HomeUiManager instead;
            // both branches report the same event for the product id.
            if(pageCode==-1){
               MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(), 2106, null, info.getId());
            }else {
               MarketAPI.ClientEventReport(mContext, pageCode, 2106, null, info.getId());
            }
            Utils.trackEvent(mContext, Utils.getFirstPageInfo(HomeUiManager.getInstance().getCode()), Utils.getSecondPageInfo(HomeUiManager.getInstance().getCode())+">"+"推荐位"+">"+info.getName() );
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so the list itself treats no row as clickable or selectable; taps are
        // handled by the per-cell listeners set in getView.
        return false;
    }
    
    @Override
    public int getCount() {
        // Each row holds two products and the division is integer: 5 products give 2 rows, showing
        // indexes 0 to 3; null data gives 0 rows.
        return getData() == null ? 0 : getData().size() / 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A fresh row is inflated only when there is no view to recycle; both cells' views are
        // found once and kept in the Holder stored as the row's tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.boutique_recommend_fragment_gridview_item, null);
            holder = new Holder();
            holder.mLinearLayout = (RelativeLayout)convertView.findViewById(R.id.recommend_grid_item);
            holder.mIncoImageView = (MyImageView) convertView
                    .findViewById(R.id.recommend_grid_item_imageview);
            holder.mNameTextView = (TextView) convertView.findViewById(R.id.recommend_grid_item_name);
            holder.mSizeTextView = (TextView) convertView.findViewById(R.id.recommend_grid_item_size);
            holder.mDownloadImageView = (ImageView) convertView.findViewById(R.id.recommend_grid_item_download);
            holder.mCornerMark = (ImageView) convertView.findViewById(R.id.corner);
            
            holder.mLinearLayout2 = (RelativeLayout)convertView.findViewById(R.id.recommend_grid_item2);
            holder.mIncoImageView2 = (MyImageView) convertView
                    .findViewById(R.id.recommend_grid_item_imageview2);
            holder.mNameTextView2 = (TextView) convertView.findViewById(R.id.recommend_grid_item_name2);
            holder.mSizeTextView2 = (TextView) convertView.findViewById(R.id.recommend_grid_item_size2);
            holder.mDownloadImageView2 = (ImageView) convertView.findViewById(R.id.recommend_grid_item_download2);
            holder.mCornerMark2 = (ImageView) convertView.findViewById(R.id.corner2);
            
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        
        // A row position maps to two data indexes: row 2 shows items 4 and 5.
        ProductInfo info = getItem(position*2);
        ProductInfo info2 = getItem(position*2+1);
        
        // The icon URL is set on the view before getAsyncBitMap, which is passed only the view.
        holder.mIncoImageView.setImageUrl(info.getIcon_url());
        getAsyncBitMap(holder.mIncoImageView);
        holder.mNameTextView.setText(info.getName());
        holder.mSizeTextView.setText(info.getApp_size());
        
        CornerMark mark = info.getCornermark();
        // The corner mark is explicitly hidden when absent or empty, because a recycled row may
        // still show the previous product's mark.
        if(mark != null && !mark.isEmpty()){
            holder.mCornerMark.setImageResource(mark.getResId());
            holder.mCornerMark.setVisibility(View.VISIBLE);
        }else{
            holder.mCornerMark.setVisibility(View.GONE);
        }
        setDownloadView(holder.mDownloadImageView, info, false);
        
        
        holder.mIncoImageView2.setImageUrl(info2.getIcon_url());
        getAsyncBitMap(holder.mIncoImageView2);
        holder.mNameTextView2.setText(info2.getName());
        holder.mSizeTextView2.setText(info2.getApp_size());
        
        CornerMark mark2 = info2.getCornermark();
        if(mark2 != null && !mark2.isEmpty()){
            holder.mCornerMark2.setImageResource(mark2.getResId());
            holder.mCornerMark2.setVisibility(View.VISIBLE);
        }else{
            holder.mCornerMark2.setVisibility(View.GONE);
        }
        setDownloadView(holder.mDownloadImageView2, info2, false);
        
        // Each cell's tag is reset on every bind, so onClick reads the product now shown rather
        // than the one the recycled view was first built for.
        holder.mLinearLayout.setTag(info);
        holder.mLinearLayout.setOnClickListener(this);
        holder.mLinearLayout2.setTag(info2);
        holder.mLinearLayout2.setOnClickListener(this);
        
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The clicked cell's tag holds its ProductInfo; the detail screen receives its id, source
        // type and name, and the click is reported with the fixed page code 1002 rather than
        // pageCode.
        ProductInfo info = (ProductInfo) v.getTag();
        Intent intent = new Intent(mContext, ProductDetailActivity.class);
        intent.putExtra("extra.key.pid", info.getId());
        intent.putExtra("extra.key.source.type", info.getSource_type());
        intent.putExtra("extra.key.name", info.getName());
        mContext.startActivity(intent);
        
        MarketAPI.ClientEventReport(mContext, 1002, 2101, null, info.getId());
        Utils.trackEvent(mContext, Utils.getFirstPageInfo(1002), Utils.getSecondPageInfo(1002)+">"+"应用详情"+">" );
    }
    
    /**
     * Holds the views of both cells of one row; getImageViews returns the two icon views in cell
     * order for the MyHolder interface.
     */
    static class Holder implements AbsAppCommonAdapter.MyHolder{
        RelativeLayout mLinearLayout;
        RelativeLayout mLinearLayout2;
        
        MyImageView mIncoImageView;
        TextView mNameTextView;
        TextView mSizeTextView;
        ImageView mDownloadImageView;
        ImageView mCornerMark;
        
        MyImageView mIncoImageView2;
        TextView mNameTextView2;
        TextView mSizeTextView2;
        ImageView mDownloadImageView2;
        ImageView mCornerMark2;
        
        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[]{mIncoImageView,mIncoImageView2};
        }
        
    }

}
