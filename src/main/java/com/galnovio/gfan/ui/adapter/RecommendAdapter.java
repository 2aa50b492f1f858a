/*
 * Builds recommendation rows, each holding one banner and a variable number of normal app entries,
 * and reuses nested child views across binds. getView inflates or recycles the row, refreshes
 * download status through setStatus, then calls bindView. bindView fills the banner container,
 * which holds one child, and grows, reuses or hides children in the normal container to match the
 * item's entries. Per-child holders (RecommendBanner, RecommendNormal) are cached in view tags.
 * The listener from setOnclickListener is attached only when a child is first inflated, so it must
 * be set before rows are built.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.gfan.R;
import com.galnovio.gfan.model.RecommendBanner;
import com.galnovio.gfan.model.RecommendNormal;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ContentInfo;
import com.galnovio.gfan.vo.ProductInfo;
import com.galnovio.gfan.vo.RecommendInfo;

public class RecommendAdapter extends AbsAppCommonAdapter<RecommendInfo> {

	private View.OnClickListener mListener;
	/**
	 * Field initializers run after the superclass constructor returns, so the inherited mContext
	 * has already been assigned by then.
	 */
	private LayoutInflater mInflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public RecommendAdapter(Context context) {
		super(context);
	}
	
	private void setStatus(int position){
		// Only when a download task is present does this pass the banner's product and each normal
		// entry's product to setProductInfo before binding.
		if(mDownloadingTask != null){
			RecommendInfo recommendInfo = mList.get(position);
			ProductInfo productInfo = recommendInfo.getBannerContent().getProductinfo();
			setProductInfo(productInfo);
			for(ContentInfo contentInfo : recommendInfo.getNormalContentinfos()){
				setProductInfo(contentInfo.getProductinfo());
			}
		}
	}
	
	
	public void bindView(ViewHolder holder, RecommendInfo info) {
    	View v = null;
    	
    	// The banner child is inflated on the first bind and reused on later binds.
    	if (holder.mBanner.getChildCount() == 0) {
    		v = mInflater.inflate(R.layout.list_item_recommend_banner_item, holder.mBanner, false);
    		holder.mBanner.addView(v);
    		v.setOnClickListener(mListener);
    	} else {
    		v = holder.mBanner.getChildAt(0);
    	}
    	
    	RecommendBanner rb = (RecommendBanner) v.getTag();
    	if (rb == null) {
    		rb = new RecommendBanner(v);
    		v.setTag(rb);
    	}
    	rb.id = info.getId();
    	rb.title = info.getTitle();
    	setBannerView(rb, info.getBannerContent());
    
    	if (info.getNormalContentinfos() != null && !info.getNormalContentinfos().isEmpty()) {
    		holder.mNormal.setVisibility(View.VISIBLE);
    		
    		// Loops over whichever is larger, the existing children or the entries. Example: 3
    		// children and 2 entries give 3 passes, and child 2 is hidden. 0 children and 2
    		// entries give 2 passes, and both children are inflated.
    		int maxCount = Math.max(holder.mNormal.getChildCount(), info.getNormalContentinfos().size());
    		for (int i = 0; i < maxCount; i++) {
    			View child = holder.mNormal.getChildAt(i);
    			// Surplus children are hidden rather than removed, so a later item with more
    			// entries can reuse them.
    			if (i >= info.getNormalContentinfos().size()) {
    				child.setVisibility(View.GONE);
    				continue;
    			}
    			if (child != null) {
    				child.setVisibility(View.VISIBLE);
    			}
    			if (child == null) {
    				child = mInflater.inflate(R.layout.list_item_recommend_normal_item, holder.mNormal, false);
    				holder.mNormal.addView(child);
    				child.setOnClickListener(mListener);
    				child.findViewById(R.id.download).setOnClickListener(mDownloadButtonListener);
    			}
    			
    			RecommendNormal rn = (RecommendNormal)child.getTag();
    			if (rn == null) {
    				rn = new RecommendNormal(child);
    				child.setTag(rn);
    				// The divider is hidden only on the last child, and only when its holder is
    				// first created. Reused holders keep whatever divider state they got then.
    				if (i == maxCount - 1) {
    				    rn.mDivider.setVisibility(View.GONE);
    				}
    			}
    			setNormalView(rn, info.getNormalContentinfos().get(i));
    		}
    	} else {
    		holder.mNormal.setVisibility(View.GONE);
    	}
    }
	
	@Override
	public void clear() {
		super.clear();
		// getView and bindView inflate through mInflater, so no new rows can be built after this.
		mInflater = null;
		mListener = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_recommends, parent, false);
			holder = new ViewHolder(convertView, position);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		setStatus(position);
		bindView(holder, mList.get(position));
		return convertView;
	}
	
	public void setBannerView(RecommendBanner holder, ContentInfo info) {
		holder.bannerInfo = info;
		holder.mDescription.setText(info.getDescription());
		// The date field shows the parent RecommendInfo title, which bindView copies into
		// holder.title just before this call.
		holder.mDate.setText(holder.title);
		holder.mCover.setImageUrl(info.getLogo());
		getAsyncBitMap(holder.mCover);
	}
	
	public void setNormalView(RecommendNormal holder, ContentInfo info) {
		holder.normalInfo = info;
		// A null entry is stored on the holder but leaves the views showing their previous
		// content.
		if (info != null) {
    		holder.mName.setText(info.getName());
    		holder.mDescription.setText(info.getDescription());
    		holder.mCover.setImageUrl(info.getProductinfo().getIcon_url());
    		holder.mItemSize.setText(info.getProductinfo().getApp_size());
    		getAsyncBitMap(holder.mCover);
    		holder.mRatingBar.setRating(info.getProductinfo().getHot_rating());
    		setDownloadView(holder.mDownload, holder.normalInfo.getProductinfo(), true);
    	}
	}
	
	public void setOnclickListener(View.OnClickListener listener) {
		mListener = listener;
	}
    
    static class ViewHolder implements MyHolder {
    	ViewGroup mBanner;
        ViewGroup mNormal;
        
        public ViewHolder(View view, int position) {
        	mBanner = (ViewGroup) view.findViewById(R.id.recommend_banner_item_container);
        	mNormal = (ViewGroup) view.findViewById(R.id.recommend_normal_item_container);
        }
        
        @Override
        public MyImageView[] getImageViews() {
            MyImageView[] imageViews = new MyImageView[3];
            RecommendBanner rb = (RecommendBanner) mBanner.getChildAt(0).getTag();
            RecommendNormal rn0 = (RecommendNormal) mNormal.getChildAt(0).getTag();
            RecommendNormal rn1 = (RecommendNormal) mNormal.getChildAt(1).getTag();
            
            imageViews[0] = rb.mCover;
            imageViews[1] = rn0.mCover;
            imageViews[2] = rn1.mCover;
            
            return imageViews;
        }
    }

}
