/*
 * Feeds a search suggestion list from a map that can hold a "product" entry (a ProductInfo) and a
 * "hotWords" entry (a list of strings). When a product is present, row 0 shows its icon, name,
 * size, corner mark and download button, and the hot words follow from row 1. Otherwise the rows
 * show hot words only. Each row view contains both a product block and a text line, and getView
 * shows one and hides the other.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchKeyAdapter extends AbsAppCommonAdapter {
	Context mContext;

	HashMap<String, Object> mHashMap;

	public SearchKeyAdapter(Context context, HashMap<String, Object> hashMap) {
		super(context);
		mContext = context;
		// The map is kept by reference, so clear() empties the caller's map too.
		mHashMap = hashMap;
	}

	public void clear() {
		if (mHashMap != null) {
			mHashMap.clear();
		}
	}

	@Override
	public int getCount() {
		// With no map or an empty map, the count is 0. Only hot words gives their count, and only
		// a product gives 1. Both give the hot word count plus 1, so a product and 5 words give 6
		// rows.
		if (null == mHashMap || 0 == mHashMap.size()) {
			return 0;
		} else if (null == mHashMap.get("product")
				&& null != mHashMap.get("hotWords")) {
			return ((ArrayList<String>) mHashMap.get("hotWords")).size();
		} else if (null != mHashMap.get("product")
				&& null == mHashMap.get("hotWords")) {
			return 1;
		} else {
			return ((ArrayList<String>) mHashMap.get("hotWords")).size() + 1;
		}
	}

	public HashMap<String, Object> getDate() {
		return mHashMap;
	}

	@Override
	public Object getItem(int position) {
		// Always treats row 0 as the product slot and shifts hot words by one, matching the row
		// order used when a product is present.
		if (0 == position) {
			return mHashMap.get("product");
		} else {
			return ((ArrayList<String>) mHashMap.get("hotWords"))
					.get(position - 1);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		Utils.I("SearchKeyAdapter getView() position:"+ position+ "   mHashMap:"+mHashMap.toString());
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.search_key_item, null);
			mHolder = new Holder();
			mHolder.rl = (RelativeLayout) convertView
					.findViewById(R.id.first_item_layout);
			mHolder.tv = (TextView) convertView.findViewById(R.id.tv);
			mHolder.mIncoImageView = (MyImageView) convertView
					.findViewById(R.id.common_list_item_icon);
			mHolder.mNameTextView = (TextView) convertView
					.findViewById(R.id.common_list_item_name);
			mHolder.mVersionTextView = (TextView) convertView
					.findViewById(R.id.common_list_item_version);
			mHolder.mSizeTextView = (TextView) convertView
					.findViewById(R.id.common_list_item_size);
			mHolder.mDownloadTextView = (TextView) convertView
					.findViewById(R.id.common_list_item_download);
			mHolder.mCornerMark = (ImageView) convertView
					.findViewById(R.id.corner);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}
		// With a product, row 3 shows hotWords[2]; without one, row 3 shows hotWords[3].
		if (null != mHashMap.get("product")) {
			if (0 == position) {
				mHolder.rl.setVisibility(View.VISIBLE);
				mHolder.tv.setVisibility(View.GONE);
				// 首先是有一个产品的信息
				ProductInfo productInfo = (ProductInfo) mHashMap.get("product");
				mHolder.mIncoImageView.setImageUrl(productInfo.getIcon_url());
				getAsyncBitMap(mHolder.mIncoImageView);
				mHolder.mNameTextView.setText(productInfo.getName());
				mHolder.mSizeTextView.setText(productInfo.getApp_size());
				CornerMark cornerMark = productInfo.getCornermark();
				// A recycled row may still carry an earlier mark, so the mark is hidden explicitly
				// when this product has none.
				if (cornerMark != null && !cornerMark.isEmpty()) {
					mHolder.mCornerMark.setImageResource(cornerMark.getResId());
					mHolder.mCornerMark.setVisibility(View.VISIBLE);
				} else {
					mHolder.mCornerMark.setVisibility(View.GONE);
				}
				setDownloadView(mHolder.mDownloadTextView, productInfo, true);
			} else {
				mHolder.rl.setVisibility(View.GONE);
				mHolder.tv.setVisibility(View.VISIBLE);
				mHolder.tv.setText(((ArrayList<String>) mHashMap
						.get("hotWords")).get(position - 1));
			}
		} else {
			mHolder.rl.setVisibility(View.GONE);
			mHolder.tv.setVisibility(View.VISIBLE);
			mHolder.tv.setText(((ArrayList<String>) mHashMap.get("hotWords"))
					.get(position));
		}
		return convertView;
	}

	public void setData(HashMap<String, Object> hashMap) {
		// Does not call notifyDataSetChanged, so the caller must do that to redraw.
		mHashMap = hashMap;
	}
	
	static class Holder implements MyHolder {
		RelativeLayout rl;

		TextView tv;

		MyImageView mIncoImageView;

		TextView mNameTextView;

		TextView mVersionTextView;

		TextView mSizeTextView;

		TextView mDownloadTextView;

		ImageView mCornerMark;

		@Override
		public MyImageView[] getImageViews() {
			// The icon is the only image view this holder exposes.
			return new MyImageView[] { mIncoImageView };
		}
	}
}
