/*
 * Shows groups of recommended apps as one flat list in which each group's name is followed by its
 * ProductInfo entries. setData builds that list from GroupInfo objects, getView draws a header row
 * for each name string and an app row for each product, and downloadAll walks the same list to
 * start a download for each product. The views, helpers and download calls come from the inherited
 * base adapter.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.GroupInfo;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class BoutiqueNecessaryAdapter extends AbsAppCommonAdapter{

    /**
     * Mixed list of group-name Strings and ProductInfo items, in display order.
     */
    private List necessaryList = new ArrayList<ProductInfo>();

    public BoutiqueNecessaryAdapter(Context context , List<GroupInfo> mGroupInfos){
        super(context,mGroupInfos);
    }
    
    @Override
	public void clear() {
		super.clear();
		if(necessaryList != null){
            necessaryList.clear();
        }
		// Afterwards getCount reports 0, but setData and downloadAll would fail on the null list,
		// so the adapter cannot be refilled.
		necessaryList = null;
	}
    
    /**
     * Holds the row's views; getImageViews exposes only the icon.
     */
    private class Holder implements MyHolder{
        public MyImageView mIncoImageView ;
        public TextView mNameTextView;
        public MyRatingBar mHotRatingBar;
        public TextView mSizeTextView;
        public TextView mDescriptionTextView;
        public TextView mDownloadTextView;
        public ImageView mCornerMark;

        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[]{mIncoImageView};
        }
    }

    /**
     * Header strings are skipped, so only the products are passed on.
     */
    public void downloadAll(){
        for (int i=0; i<necessaryList.size(); i++){
            Object obj = necessaryList.get(i);
            if (obj instanceof ProductInfo){
                final ProductInfo prod = (ProductInfo) obj;
                downloadNecessary(prod);
            }
        }
    }

    /**
     * Download type 0 starts at once, type 10 first compares signatures, and any other type does
     * nothing.
     */
    protected void downloadNecessary(final ProductInfo prod) {
    	setProductInfo(prod);
        final int type = prod.getProduct_download();
        if( type == 0 || 10 == type ){
        	if(10 == type ){
        		String  remoteSign = prod.getRsa_md5();
        		String packageName = prod.getPackagename() ;
        		if(!Utils.isSameSign(mContext, packageName, remoteSign)){//不是同证书  提示
        			// On a signature mismatch the download waits for the user to press OK in the
        			// dialog; cancel drops it.
        			DialogUtil
        					.createComfirmDownloadDialog(mActivity, true,new DialogUtil.WarningDialogListener(){
										@Override
										public void onWarningDialogOK(int whichButton) {
										startDownload(prod);
										}
										@Override
										public void onWarningDialogCancel(int whichButton) {
										}
				}).show();
        			return ;
        		}
        	}
            startDownload(prod);
        }
    }

    @Override
	public int getCount() {
		return necessaryList == null ? 0 : necessaryList.size() ;
	}
	@Override
	public List getData() {
		return necessaryList;
	}

	@Override
	public Object getItem(int arg0) {
		// An index out of range yields an empty string, which getView shows as a hidden header
		// row.
		Object obj = "";
		try{
		    obj = necessaryList.get(arg0) ;
		}catch(Exception e){
			
		}
		return obj;
	}

	@Override
	public View getView(int arg0, View convertView, ViewGroup arg2) {
		// convertView is ignored, so every call inflates a fresh row and a new holder.
		Holder mHolder = new Holder();
		Object obj = getItem(arg0);
		
		View contentView;
		
		if (obj instanceof ProductInfo) {
			contentView = View.inflate(mContext, R.layout.common_fragment_listview_item, null);
			
			mHolder.mIncoImageView = (MyImageView)contentView.findViewById(R.id.common_list_item_icon);
			mHolder.mNameTextView = (TextView)contentView.findViewById(R.id.common_list_item_name);
			mHolder.mHotRatingBar = (MyRatingBar)contentView.findViewById(R.id.common_list_item_hot);
			mHolder.mSizeTextView = (TextView)contentView.findViewById(R.id.common_list_item_size);
			mHolder. mDescriptionTextView = (TextView)contentView.findViewById(R.id.common_list_item_description);
			mHolder. mDownloadTextView = (TextView)contentView.findViewById(R.id.common_list_item_download);
			mHolder.mCornerMark = (ImageView)contentView.findViewById(R.id.corner);
			
			ProductInfo prod = (ProductInfo)obj;
			mHolder.mIncoImageView.setImageUrl(prod.getIcon_url());
			getAsyncBitMap(mHolder.mIncoImageView);
			
			mHolder.mNameTextView.setText(prod.getName());
			
			mHolder.mHotRatingBar.setRating(prod.getHot_rating());
			
			mHolder.mSizeTextView.setText(prod.getApp_size());
			
			mHolder.mDescriptionTextView.setText(prod.getShort_description());
			
			CornerMark mark = prod.getCornermark();
			if(mark != null && !mark.isEmpty()){
				mHolder.mCornerMark.setImageResource(mark.getResId());
			    mHolder.mCornerMark.setVisibility(View.VISIBLE);
			}else{
				mHolder.mCornerMark.setVisibility(View.GONE);
			}
			
			setDownloadView(mHolder.mDownloadTextView, prod ,true);
		}else{
			contentView = View.inflate(mContext, R.layout.boutique_necessary_fragment_item_group, null);
			TextView tv = (TextView) contentView.findViewById(R.id.necessary_group_name);
			// Anything that is not a ProductInfo is taken to be a group name; an item of another
			// type would fail this cast.
			String msg = (String)obj;
			if (TextUtils.isEmpty(msg)){
				tv.setVisibility(View.GONE);
			}else{
				tv.setText(msg);
			}
		}
		return contentView;
	}

	@Override
	public List setData(List arg0) {
		List listData = null ;
		// Null or empty input leaves the current list as it is and returns null; otherwise the
		// input is returned.
		if(arg0 != null && !arg0.isEmpty()){
			listData =  arg0 ;
            necessaryList.clear();
            for (int i=0; i<arg0.size(); i++){
            	// For example, groups A with [p1, p2] and B with [p3] give the list ["A", p1, p2,
            	// "B", p3].
            	GroupInfo info = (GroupInfo)arg0.get(i);
            	necessaryList.add(info.getName());
            	necessaryList.addAll(info.getProductList());
            }
            notifyDataSetChanged();
		}
		return listData ;
	}

}
