/*
 * Shows a pull-to-refresh, paged list of topics, fetching twenty at a time from the server.
 * mStartPosition, mSize and mTotalSize hold the paging state: initSize resets them, and each
 * response of type 41 moves mStartPosition to the server's end_position and updates the total.
 * Lazy loading stops once the start reaches the total. isRefresh records whether the pending
 * request came from a refresh, and onSuccess uses it to decide whether data replaces or extends
 * the adapter.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.adapter.TopicAdapter;
import com.galnovio.gfan.ui.view.base.AbsSimpleHomeView;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.TopicInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeSubjectView extends AbsSimpleHomeView {

	ArrayList<TopicInfo> mList;

	TopicAdapter mAdapter;

	int mStartPosition;

	int mSize;

	CommonListView baseListView;

	boolean isRefresh;

	int mTotalSize;

	private void initSize() {
		mStartPosition = 0;
		mSize = 20;
		mTotalSize = 0;
	}

	@Override
	public int getCode() {
		return 4001;
	}

	@Override
	public int getType() {
		return R.string.home_subject;
	}

	@Override
	public View getView() {
		return super.getView();
	}

	@Override
	public void handlerViewGoBack() {

		finish();

		HomeUiManager.getInstance().changeView(HomeGfanlView.class);

	}

	@Override
	public boolean isHandlerViewGoBack() {
		return true;
	}

	@Override
	protected void load() {

	}

	@Override
	protected void onCreate() {
		// initViews must come first because it creates baseListView, which the listener and
		// setContentView both use.
		initViews();
		initSize();
		baseListView
				.setOnRefreshAndLoadListener(new CommonListViewUnit.OnRefreshAndLoadListener() {

					@Override
					public void onLazyLoad() {

						// Example: with 45 topics and a last end_position of 45, no request is
						// sent and the list shows its no-data state; at 20, the next page starts
						// at 20.
						if (mStartPosition >= mTotalSize) {

							baseListView.onLoadCompleteShowNoData();

						} else {

							isRefresh = false;
							MarketAPI.getTopicList(getActivity(),
									HomeSubjectView.this, mStartPosition, mSize);

						}

					}

					@Override
					public void onRefresh() {
						// A refresh restarts paging at zero, so the first page is fetched again
						// and replaces the current data.
						initSize();
						isRefresh = true;
						MarketAPI.getTopicList(getActivity(),
								HomeSubjectView.this, mStartPosition, mSize);
					}

				});
		MarketAPI.getTopicList(getActivity(), this, mStartPosition, mSize);
		setContentView(baseListView);
	}

	public HomeSubjectView(Context context) {
		super(context);
	}

	private void initViews() {
		baseListView = new CommonListView(getActivity());

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		baseListView.setLayoutParams(layoutParams);

		baseListView.initDefault();
		baseListView.setRefreshable(true);

		baseListView
				.getRealListView()
				.setDivider(
						this.getActivity().getResources()
								.getDrawable(android.R.color.transparent));
		baseListView.getRealListView().setDividerHeight(10);

		// Zero colors keep the list transparent so the host background shows through, including
		// while scrolling.
		baseListView.getRealListView().setCacheColorHint(0);
		baseListView.getRealListView().setBackgroundColor(0);
		baseListView.getRealListView().setDrawingCacheBackgroundColor(0);

		baseListView.setPadding(10, 0, 10, 0);

		isRefresh = false;

	}

	@Override
	public void onDestory() {

		if (baseListView != null) {
			baseListView.clear();
		}
		baseListView = null;

		if (mList != null) {
			mList.clear();
		}
		mList = null;

		if (mAdapter != null) {
			mAdapter.clear();
		}
		mAdapter = null;
		super.onDestory();
	}

	@Override
	public void onError(int type, int code, Object obj) {

		if (isAdd()) {
			switch (type) {
			case 41:

				// The pending refresh or load indicator is ended before the no-network state is
				// shown.
				if (isRefresh) {

					baseListView.onRefreshSuccess();

				} else {

					baseListView.onLoadSuccess();

				}
				baseListView.onNoNetWork();
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		// Requires the host activity to be a SlidingFragmentActivity; turning off touch above the
		// content stops swipes here from opening the sliding menu.
		SlidingFragmentActivity mActivity = (SlidingFragmentActivity) this
				.getActivity();
		SlidingMenu mySlidingMenu = mActivity.getSlidingMenu();
		mySlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int type, Object obj) {
		if (isAdd()) {
			switch (type) {

			case 41:

				HashMap<String, Object> map = (HashMap<String, Object>) obj;

				try {

					mList = (ArrayList<TopicInfo>) map.get("topic_list");
					// end_position becomes the next request's start. A missing or mistyped key
					// throws, and the catch then shows an empty-content toast and the no-network
					// state instead.
					mTotalSize = (Integer) map.get("total_size");
					mStartPosition = (Integer) map.get("end_position");

				} catch (Exception e) {

					Utils.makeEventToast(mContext, "暂无内容", true);

					baseListView.onNoNetWork();
					return;

				}

				// Appends only for a lazy load onto an adapter that already holds data, and only
				// while the list's state value is 4; otherwise the response is dropped.
				if (mAdapter != null && mAdapter.getData() != null
						&& mAdapter.getData().size() >= 1 && !isRefresh) {

					if (4 == baseListView.getSate()) {

						baseListView.onLoadSuccess();
						// 设置 并执行更新
						mAdapter.addData(mList);

					}

				} else {

					if (isRefresh) {
						baseListView.onRefreshSuccess();
					}

					// A refresh or the first page lands here: the adapter is created once, and
					// later responses replace its data.
					if (baseListView.getAdapter() == null) {

						mAdapter = new TopicAdapter(getActivity(), mList);
						baseListView.setAdapter(mAdapter);

					} else {

						mAdapter.setData(mList);
					}

				}

				break;

			}
		}

	}

}
