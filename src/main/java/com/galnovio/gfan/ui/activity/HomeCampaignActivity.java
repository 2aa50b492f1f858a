/*
 * Lists campaigns in a pull-to-refresh list filled by one MarketAPI request of up to 100 items,
 * with the reply returned to onSuccess or onError under place 45. A refresh resets paging and
 * requests again. A reply replaces the adapter's data on the first load or a refresh and appends
 * it otherwise. While the screen is started, a broadcast receiver for "campagin.status.changed"
 * passes each campaign id and win value to the adapter.
 */
package com.galnovio.gfan.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.service.CampaignUpdateReceiver;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.CampaignAdapter;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.CampaignInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeCampaignActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {

    private ArrayList<CampaignInfo> mList;
    private CampaignAdapter mAdapter;
    private CommonListView mListView;
    private int mSize;
    private int mStartPosition;
    private int mTotalSize;
    /**
     * Page size used for every request: 100 campaigns.
     */
    private static int PRODUCT_LIST_DEFAULT_SIZE = 100;
    private boolean isRefresh;
    private BroadcastReceiver mUpdateReceiver;

    /**
     * Resets to offset 0 with the default size. mTotalSize is set to 0, and no code in this class
     * assigns it afterwards.
     */
    private void initSize() {
        mStartPosition = 0;
        mSize = PRODUCT_LIST_DEFAULT_SIZE;
        mTotalSize = 0;
    }

    @Override
    public boolean getCache() {
        return false;
    }

    @Override
    protected int getPageCode() {
        return 5001;
    }

    /**
     * Cards are separated by transparent 10-pixel dividers with 10 pixels of padding on each side.
     */
    private void initView() {
        mListView = (CommonListView) findViewById(R.id.home_campaign_list_view);
        mListView.initDefault();
        mListView.setRefreshable(true);
        mListView.getRealListView()
                .setDivider(getResources().getDrawable(android.R.color.transparent));
        mListView.getRealListView().setDividerHeight(10);
        mListView.setPadding(10, 0, 10, 0);
        mListView.setOnRefreshAndLoadListener(new CommonListViewUnit.OnRefreshAndLoadListener() {

            @Override
            public void onRefresh() {
                // The request is sent before mList is dropped. The reply assigns a new list, so
                // the old reference is not needed.
                initSize();
                isRefresh = true;
                load();
                if (mList != null) {
                    mList = null;
                }
            }

            @Override
            public void onLazyLoad() {
                // Issues no request. mStartPosition and mTotalSize are only set by initSize, both
                // to 0, so 0 >= 0 holds and the no-data footer is shown.
                if (mStartPosition >= mTotalSize) {
                    mListView.onLoadCompleteShowNoData();
                }
            }
        });
    }

    protected void load() {
        MarketAPI.getCapmaignList(this, this, mSize, mStartPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_campaign_activity);
        initView();
        initSize();
        load();
        // The request is asynchronous, so clearing the flag here is done before the reply arrives.
        // The first reply therefore takes the non-refresh path.
        isRefresh = false;
    }

    @Override
    protected void onDestroy() {
        // Clears and nulls the list view, adapter and data. Reply handlers check mListView for
        // null for this reason.
        super.onDestroy();
        if (mListView != null) {
            mListView.clear();
        }
        mListView = null;
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mAdapter = null;
        if (mList != null) {
            mList.clear();
        }
        mList = null;
    }

    @Override
    public void onError(int placeId, int statusCode, Object data) {
        // Ends the refresh or load-more spinner that is active, then shows the no-network state.
        switch (placeId) {
            case 45:
                if (mListView == null) {
                    // The screen was destroyed before the response arrived.
                    break;
                }
                if (isRefresh) {
                    mListView.onRefreshSuccess();
                }else{
                    mListView.onLoadSuccess();
                }
                mListView.onNoNetWork();
                break;
        }
    }

    @Override
    public void onSuccess(int placeId, Object data) {
        switch (placeId) {
            case 45:
                if (mListView == null) {
                    // The screen was destroyed before the response arrived.
                    break;
                }
                HashMap<String, Object> map = (HashMap<String, Object>) data;
                try {
                    // A wrongly typed value throws a ClassCastException here, which shows the
                    // no-network state and leaves the list untouched.
                    mList = (ArrayList<CampaignInfo>) map.get("campagin_list");
                } catch (Exception e) {
                    mListView.onNoNetWork();
                    break;
                }
                // The adapter is created on the first usable reply. Later first-page or refresh
                // replies reuse it through setData.
                if (mAdapter == null || mAdapter.getData() == null
                        || mAdapter.getData().size() < 1 || isRefresh) {
                    if (isRefresh) {
                        mListView.onRefreshSuccess();
                    }
                    if (mListView.getAdapter() == null) {
                        mAdapter = new CampaignAdapter(this,mList);
                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.setData(mList);
                    }
                } else {
                    // Appends only when getSate() returns 4. In any other state the reply's list
                    // is not added.
                    if (4 == mListView
                            .getSate()) {
                        mListView.onLoadSuccess();
                        mAdapter.addData(mList);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is created and registered on each start and unregistered in onStop, so
        // every registration is matched by one removal. The win value defaults to 0 when the extra
        // is absent, and updates are skipped until the adapter exists.
        mUpdateReceiver = new CampaignUpdateReceiver(
                new CampaignUpdateReceiver.CampaignUpdateReceiverListener() {

                    @Override
                    public void Update(Context context, Intent intent) {
                        String cid = intent.getStringExtra("campaign_intent_id");
                        int win = intent.getIntExtra("campaign_intent_win", 0);
                        if (mAdapter !=null) {
                            mAdapter.updateStatus(cid, win);
                        }
                    }
                });
        IntentFilter intentFiler = new IntentFilter();
        intentFiler.addAction("campagin.status.changed");
        registerReceiver(mUpdateReceiver, intentFiler);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mUpdateReceiver);
    }
}
