/*
 * Shows one campaign and its apps. The campaign arrives serialized under the "campagin.detail"
 * extra, and initViews requests its app list. On success with id 47, the response is parsed into
 * products, a header with name, intro, date range, hot rating and logo is built, and the adapter
 * is attached. Item clicks open product details only when the campaign is active. The no-data
 * retry re-sends the request, and the adapter observer is added in onStart and removed in onStop.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.CampaignAppAdapter;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.CampaignInfo;
import com.galnovio.gfan.vo.ProductInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 顶部显示活动的相关信息：名称，图标，描述，起止时间，热度 列表显示该活动id对应的应用
 * 
 */
public class CampaignListActivity extends BaseActivity implements
		ApiAsyncTask.ApiRequestListener, AdapterView.OnItemClickListener {

	private TextView mDescription;
	/** 活动的起止时间 */
	private TextView mAllTime;

	private ImageView mLogo;

	/**
	 * Must be present in the launching intent; onCreate reads isActivate from it straight away.
	 */
	private CampaignInfo mInfo;

	CommonListView mProducts;

	private ArrayList<ProductInfo> mProductsList;

	CampaignAppAdapter mAdapter;

	RelativeLayout rl;

	private MyRatingBar mHotRatingBar;

	private TextView mTv_title;

	/**
	 * Decides whether list items can be clicked and is passed on to the adapter.
	 */
	private boolean isActivate;

	@Override
	protected int getPageCode() {
		return 5002;
	}

	@Override
	public boolean getCache() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_list_layout);
		mInfo = (CampaignInfo) getIntent().getSerializableExtra(
				"campagin.detail");
		isActivate = mInfo.isActivate();
		initViews();

		// showList needs mAdapter, so it is set up here in onCreate.
		mAdapter = new CampaignAppAdapter(this, null, isActivate);
		mAdapter.setAllPagePath(getAllPagePath());
		mAdapter.setPageCode(getPageCode());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mDescription != null)
			mDescription = null;
		if (mAllTime != null)
			mAllTime = null;
		if (mLogo != null) {
			if (mLogo.getDrawable() != null)
				mLogo.getDrawable().setCallback(null);
			mLogo = null;
		}
		if (mInfo != null)
			mInfo = null;
		if (mProducts != null) {
			mProducts.clear();
			mProducts = null;
		}
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}
		if (mProductsList != null) {
			mProductsList.clear();
			mProductsList = null;
		}
	}

	/**
	 * Turns a 14-digit "yyyyMMddHHmmss" stamp into "yyyy.MM.dd", dropping the time of day. Text
	 * that does not match throws ParseException to the caller.
	 */
	private String allTime(String time) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		Date date = simpleDateFormat.parse(time);
		simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
		return simpleDateFormat.format(date);
	}

	private void initHeadView() {
		rl = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.campaign_list_header_layout, null);
		mDescription = (TextView) rl.findViewById(R.id.tv_description);
		mAllTime = (TextView) rl.findViewById(R.id.tv_all_time);
		mHotRatingBar = (MyRatingBar) rl
				.findViewById(R.id.common_list_item_hot);
		mTv_title = (TextView) rl.findViewById(R.id.tv_title);

		mTv_title.setText(mInfo.getName());
		String allInfo = "小编 : " + mInfo.getIntroduction();
		SpannableString spannableString = new SpannableString(allInfo);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
		// The prefix "小编 : " is five characters; the span from 0 to 4 colors "小编 :" red and leaves
		// the trailing space uncolored.
		spannableString.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mDescription.setText(spannableString);

		// If either stamp fails to parse, the whole range is skipped and the view keeps its layout
		// text.
		try {
			String allText = allTime(mInfo.getStartTime()) + "—"
					+ allTime(mInfo.getEndTime());
			mAllTime.setText(allText);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The long hot value is cut to an int and used directly as the star rating.
		int number = new Long(mInfo.getHot()).intValue();
		mHotRatingBar.setRating(number);

		mLogo = (ImageView) rl.findViewById(R.id.iv_logo);
		String imgUrl = mInfo.getPicurl();
		// An empty or null URL shows the gray placeholder; otherwise the same placeholder is shown
		// while loading and on failure.
		if (TextUtils.isEmpty(imgUrl)) {
			mLogo.setImageResource(R.drawable.common_image_bg_middle_gray);
		} else {
			ImageUtils.download(this, imgUrl, mLogo,
					R.drawable.common_image_bg_middle_gray,
					R.drawable.common_image_bg_middle_gray);
		}
	}

	private void initViews() {
		mProducts = (CommonListView) findViewById(R.id.lv_products);
		mProducts.initDefault();
		mProducts.getRealListView().removeFooterView();
		// When the list shows its no-data view, this reloads the same campaign.
		mProducts.setOnNoDataListener(new CommonListViewUnit.OnNoDataLoadListener() {
			@Override
			public void onNoDataLoad(View text) {
				load();
			}
		});

		// 如果活动没激活，点击列表无效
		if (isActivate) {
			mProducts.setOnItemClickListener(this);
		}

		// Pull-to-refresh is turned off, so the list loads only on start and on a no-data retry.
		mProducts.setRefreshable(false);// 设置不可刷新
		load();
	}

	/**
	 * Results come back through this activity's onSuccess and onError, which handle only id 47.
	 */
	private void load() {
		MarketAPI.getAppsOfCampaign(this, this, mInfo.getId());
	}

	/**
	 * The response must hold a "product_list" list of maps; a missing list throws
	 * NullPointerException. Each field cast expects String, Integer, Float or CornerMark, and a
	 * wrong type throws ClassCastException. An empty list gives an empty result.
	 */
	private ArrayList<ProductInfo> parse(HashMap<String, Object> map) {
		// 活动对应的应用列表
		ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> localCategoryList = (ArrayList<HashMap<String, Object>>) map
				.get("product_list");
		for (HashMap<String, Object> productItem : localCategoryList) {
			ProductInfo product = new ProductInfo();
			product.setId((String) productItem
					.get("p_id"));
			product.setPackagename((String) productItem
					.get("packagename"));
			product.setVersion_name((String) productItem
					.get("version_name"));
			product.setVersion_code((Integer) productItem
					.get("version_code"));
			product.setRsa_md5((String) productItem
					.get("rsa_md5"));
			product.setProduct_download((Integer) productItem
					.get("product_download"));

			product.setName((String) productItem
					.get("name"));
			product.setAuthor_name((String) productItem
					.get("author_name"));
			product.setSub_category((String) productItem
					.get("sub_category"));
			product.setRating((Float) productItem
					.get("rating"));
			product.setApp_size((String) productItem
					.get("app_size"));
			product.setIcon_url((String) productItem
					.get("icon_url"));
			product.setShort_description((String) productItem
					.get("short_description"));
			product.setSource_type((String) productItem
					.get("source_type"));
			product.setCornermark((CornerMark) productItem
					.get("corner.product.key"));
			productList.add(product);
		}
		return productList;
	}

	/**
	 * The header is added before setAdapter, which older ListView versions require. The footer is
	 * removed again once the adapter is set.
	 */
	private void showList() {
		// 设置列表
		mAdapter.setData(mProductsList);
		mAdapter.addObserver();
		mProducts.getRealListView().addHeaderView(rl);
		mProducts.setAdapter(mAdapter);
		mProducts.getRealListView().removeFooterView();
	}

	@Override
	public void onError(int id, int step, Object info) {
		// If the views are still alive, a failed request shows the list's no-network state.
		switch (id) {
		case 47:
			if (mProducts != null)
				mProducts.onNoNetWork();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// 减去列表头部占用的位置
			ProductInfo product = mAdapter.getData().get(position - 2);
			Intent intent = new Intent(CampaignListActivity.this,
					ProductDetailActivity.class);
			intent.putExtra("extra.key.pid", product.getId());
			intent.putExtra("extra.key.source.type",
					product.getSource_type());
			intent.putExtra("detail_source_ui_id",
					2);
			intent.putExtra("extra.key.name", product.getName());
			startActivity(intent);
			// Tracks event 4 with the campaign id after the detail page has been opened.
			Utils.gfanTrackEvent(this, 4, mInfo.getId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The adapter exists only after onCreate; on each return to the screen it registers its
		// observer again and is rebound to this activity.
		if (mAdapter != null) {
			mAdapter.addObserver();
			mAdapter.setActivity(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAdapter != null) {
			mAdapter.removeObserver();
		}
	}

	@Override
	public void onSuccess(int id, Object info) {
		switch (id) {
		case 47:
			// A response that arrives after onDestroy is ignored.
			if (mProducts == null)
				break;
			mProductsList = parse((HashMap<String, Object>) info);

			initHeadView();
			showList();
			break;
		}
	}
}
