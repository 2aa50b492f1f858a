/*
 * Shows one of five game lists on the home screen, chosen by the inherited `type` field, which
 * decides the adapter, the request made in `load` and how `getDataFromResult` unpacks the reply.
 * Paged lists read `end_position` and `total_size` from each reply into `mStartPosition` and
 * `mTotalSize`, and `onLazyLoad` compares them to decide whether to fetch more. The category list
 * is fetched whole and regrouped into rows of three. Taps on recommend views and on list rows open
 * `ProductDetailActivity` and report a client event.
 */
package com.galnovio.gfan.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.model.RecommendBanner;
import com.galnovio.gfan.model.RecommendNormal;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.AbsAppCommonAdapter;
import com.galnovio.gfan.ui.adapter.CategoryExAdapter;
import com.galnovio.gfan.ui.adapter.HotAdapter;
import com.galnovio.gfan.ui.adapter.LocalizationAdapter;
import com.galnovio.gfan.ui.adapter.RecommendAdapter;
import com.galnovio.gfan.ui.fragment.base.AbsSimpleListAppFragment;
import com.galnovio.gfan.ui.view.HomeGameView;
import com.galnovio.gfan.ui.view.base.BaseView;
import com.galnovio.gfan.vo.CategoryInfo;
import com.galnovio.gfan.vo.CategoryItemInfo;
import com.galnovio.gfan.vo.ContentInfo;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CommonGameFragment extends AbsSimpleListAppFragment implements View.OnClickListener {

	public CommonGameFragment(BaseView view) {
		super(view);
	}

	public CommonGameFragment(BaseView view, Bundle savedInstanceState) {
		super(view, savedInstanceState);
	}

	/**
	 * Groups categories three per row, ordering each triple by the length of its `pos` string;
	 * `Collections.sort` is stable, so equal lengths keep input order. With 7 categories,
	 * `tmpSize` is 2, rows hold items 0–2 and 3–5, and item 6 is dropped; fewer than three items
	 * yield an empty list.
	 */
	private List<CategoryItemInfo> getCaterotyItemList(List<CategoryInfo> list) {

		List<CategoryItemInfo> categroyItemList = new ArrayList<CategoryItemInfo>();
		List<CategoryInfo> tmpList = new ArrayList<CategoryInfo>();

		int size = list.size();
		int tmpSize = size / 3;

		for (int i = 0; i < tmpSize; i++) {

			// `tmpList` is reused for each triple, but each `CategoryItemInfo` keeps the element
			// references it was given, not the list itself, so clearing it does not disturb
			// earlier rows.
			tmpList.clear();

			CategoryItemInfo item = new CategoryItemInfo();
			tmpList.add(list.get(i * 3));
			tmpList.add(list.get(i * 3 + 1));
			tmpList.add(list.get(i * 3 + 2));

			Comparator<CategoryInfo> comparable = new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo i0, CategoryInfo i1) {
					if (i0.getPos().length() == i1.getPos().length()) {
						return 0;
					} else if (i0.getPos().length() < i1.getPos().length()) {
						return -1;
					} else {
						return 1;
					}
				}
			};

			Collections.sort(tmpList, comparable);

			// Sorted example: pos values "10", "2", "3" have lengths 2, 1, 1 and become "2", "3",
			// "10" in slots a, b, c.
			item.setInfo_a(tmpList.get(0));
			item.setInfo_b(tmpList.get(1));
			item.setInfo_c(tmpList.get(2));

			categroyItemList.add(item);

		}

		return categroyItemList;
	}

	@Override
	protected AbsAppCommonAdapter createCommonAdapter() {
		// Stays null for a `type` outside the five cases.
		AbsAppCommonAdapter adapter = null;
		switch (type) {
		case HomeGameView.HOME_GAME_RECOMMEND:
			RecommendAdapter recommenAdapter = new RecommendAdapter(mContext);
			// Only the recommend adapter gets this fragment as click listener; its views carry
			// `RecommendBanner` or `RecommendNormal` tags that `onClick` reads.
			recommenAdapter.setOnclickListener(this);
			adapter = recommenAdapter;
			recommenAdapter.openOptimiz();
			break;
		case HomeGameView.HOME_GAME_HOT:
			adapter = new HotAdapter(mContext, null);
			adapter.openOptimiz();
			break;
		case HomeGameView.HOME_GAME_CATEGORY:
			// Unlike the other adapters, the category adapter is not switched to `openOptimiz`.
			adapter = new CategoryExAdapter(mContext, null,
					R.layout.list_item_category);
			break;
		case HomeGameView.HOME_GAME_LOCALIZATION:
			adapter = new LocalizationAdapter(mContext, null);
			adapter.openOptimiz();
			break;
		// The large-game list reuses the localization adapter because both load `ContentInfo`
		// lists.
		case HomeGameView.HOME_GAME_BIG:
			adapter = new LocalizationAdapter(mContext, null);
			adapter.openOptimiz();
			break;
		}
		return adapter;
	}

	@Override
	protected View createHeadView() {
		return null;
	}

	@Override
	protected boolean createTabDivider() {
		return (type == HomeGameView.HOME_GAME_CATEGORY) ? true : super.createTabDivider();
	}

	@Override
	protected void doOther(ViewGroup contentView) {
		super.doOther(contentView);
		if (HomeGameView.HOME_GAME_CATEGORY == type) {
			// The category grid draws its rows flush and, being loaded in one request, has no
			// load-more footer.
			getListView().getRealListView().setDividerHeight(0);
			getListView().getRealListView().removeFooterView();
		}
	}

	@Override
	public int getCode() {
		switch (type) {
		case HomeGameView.HOME_GAME_RECOMMEND:
			return 3002;
		case HomeGameView.HOME_GAME_HOT:
			return 3005;
		case HomeGameView.HOME_GAME_CATEGORY:
			return 3004;
		case HomeGameView.HOME_GAME_LOCALIZATION:
			return 3003;
		case HomeGameView.HOME_GAME_BIG:
			return 3006;
		}
		return 1;
	}

	/**
	 * `fromWhat` is a map for every type except category, where it is the raw
	 * `List<CategoryInfo>`.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List getDataFromResult(int record, Object fromWhat) {
		List list = null;
		HashMap<String, Object> _map;
		switch (type) {
		case HomeGameView.HOME_GAME_RECOMMEND:
			HashMap<String, Object> recommendMap = (HashMap<String, Object>) fromWhat;
			// The next request starts at `end_position`, and `onLazyLoad` stops once that reaches
			// `total_size`.
			mStartPosition = (Integer) recommendMap.get("end_position");
			mTotalSize = (Integer) recommendMap.get("total_size");
			list = (ArrayList) recommendMap
					.get("recommend_list");
			break;
		case HomeGameView.HOME_GAME_HOT:
			_map = (HashMap<String, Object>) fromWhat;
			mStartPosition = (Integer) _map.get("end_position");
			mTotalSize = (Integer) _map.get("total_size");
			list = (ArrayList<ProductInfo>) _map.get("product_list");
			break;
		case HomeGameView.HOME_GAME_CATEGORY:
			List<CategoryInfo> cateoryList = (List<CategoryInfo>) fromWhat;
			// Category results never set `mStartPosition` or `mTotalSize`; they keep whatever
			// values they already held.
			list = getCaterotyItemList(cateoryList);
			break;
		case HomeGameView.HOME_GAME_LOCALIZATION:
			_map = (HashMap<String, Object>) fromWhat;
			mStartPosition = (Integer) _map.get("end_position");
			mTotalSize = (Integer) _map.get("total_size");
			list = (ArrayList<ContentInfo>) _map.get("content_list");
			break;
		case HomeGameView.HOME_GAME_BIG:
			_map = (HashMap<String, Object>) fromWhat;
			// An empty or null reply returns null and leaves the paging fields unchanged.
			if (_map == null || _map.size() == 0) {
				return list;
			}
			mStartPosition = (Integer) _map.get("end_position");
			mTotalSize = (Integer) _map.get("total_size");
			list = (ArrayList<ContentInfo>) _map.get("content_list");

			break;
		}
		return list;
	}

	@Override
	protected String getTypeKey() {
		return "home_game_type";
	}

	@Override
	protected void load() {
		// Reset on every load; the recommend request ignores it and asks for 7 items.
		mSize = 20;
		switch (type) {
		case HomeGameView.HOME_GAME_RECOMMEND:
			MarketAPI.getRecommendList(mContext, this,
					"game_recommend", 1, mStartPosition, 7);
			break;
		case HomeGameView.HOME_GAME_HOT:
			MarketAPI.getProductList(getActivity(), this, "all", "game", 2,
					null, mStartPosition, mSize);
			break;
		case HomeGameView.HOME_GAME_CATEGORY:
			MarketAPI.getCategoryEx(mContext, this, "game.manual");
			break;
		case HomeGameView.HOME_GAME_LOCALIZATION:
			MarketAPI.getContentList(getActivity(), this, "game_cn",
					mStartPosition, mSize);
			break;
		case HomeGameView.HOME_GAME_BIG:
			MarketAPI.getContentList(getActivity(), this, "game_large",
					mStartPosition, mSize);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Views without a tag, or with a tag of another type, are ignored.
		Object obj = v.getTag();
		if (obj != null) {
			if (obj instanceof RecommendBanner) {
				openDetail(((RecommendBanner) obj).bannerInfo
						.getProductinfo());

			} else if (obj instanceof RecommendNormal) {
				openDetail(((RecommendNormal) obj).normalInfo
						.getProductinfo());
			}
		}
	}

	/**
	 * Skips a null product; events are reported with this fragment's own `getCode()`.
	 */
	private void openDetail (ProductInfo p){
		if(p != null) {
			Intent intent = new Intent(mContext, ProductDetailActivity.class);
			// With `FLAG_ACTIVITY_REORDER_TO_FRONT`, an already running detail activity is brought
			// forward instead of being stacked again.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("extra.key.pid", p.getId());
			intent.putExtra("extra.key.source.type", p.getSource_type());
			intent.putExtra("extra.key.name", p.getName());
			getActivity().startActivity(intent);
			MarketAPI.ClientEventReport(mContext, getCode(),
					2101, null, p.getId());
			Utils.trackEvent(mContext, Utils.getFirstPageInfo(getCode()),
					Utils.getSecondPageInfo(getCode()) + ">应用详情>");
		}
	}

	@Override
	public void onLazyLoad() {
		super.onLazyLoad();
		// Example: after a reply with `end_position` 40 and `total_size` 40, the footer shows no
		// data and no request is sent.
		if (mStartPosition >= mTotalSize) {
			getListView().onLoadCompleteShowNoData();
		} else {
			load();
		}
	}

	@Override
	protected void onMyItemClick(AdapterView<?> parent, View view, int _Postion,
			long id) {
		// Only hot, localization and large lists act on row clicks; localization and large rows
		// carry a `ContentInfo` whose product is opened.
		Object data = getAdapter().getItem(_Postion);
		if (data != null) {
			switch (type) {
				case HomeGameView.HOME_GAME_HOT:
					openDetail((ProductInfo) data, _Postion);
					break;
				case HomeGameView.HOME_GAME_LOCALIZATION:
					ContentInfo contentLoc = (ContentInfo) data;
					openDetail(
							contentLoc.getProductinfo(),
							_Postion);
					break;
				case HomeGameView.HOME_GAME_BIG:
					ContentInfo contentCal = (ContentInfo) data;
					openDetail(
							contentCal.getProductinfo(),
							_Postion);
					break;
			}
		}
	}

	/**
	 * Unlike the one-argument form, this reports with `HomeUiManager`'s current code and appends
	 * the row position to the tracked page path.
	 */
	private void openDetail(ProductInfo info,int Position){
		Intent it = new Intent(mContext, ProductDetailActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		it.putExtra("extra.key.pid", info.getId());
		it.putExtra("extra.key.source.type", info.getSource_type());
		it.putExtra("extra.key.name", info.getName());
		getActivity().startActivity(it);
		MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(),
				2101, null, info.getId());
		Utils.trackEvent(mContext, Utils.getFirstPageInfo(HomeUiManager.getInstance().getCode()),
				Utils.getSecondPageInfo(HomeUiManager.getInstance().getCode()) + ">应用详情>" + Position);
	}

	@Override
	protected boolean pullToReFresh() {
		// Pull-to-refresh is turned off only for the category grid.
		return HomeGameView.HOME_GAME_CATEGORY != type;
	}
}
