/*
 * Single-list screen for campaign entries. onCreate builds a refreshable CommonListView, resets
 * paging and calls load, which asks MarketAPI.getCapmaignList for mSize entries from
 * mStartPosition with this view as the listener. A successful response with method 45 reads
 * "campagin_list" from the result map and then appends a page, replaces the data, or creates the
 * CampaignAdapter on first use. While started, a broadcast receiver for "campagin.status.changed"
 * updates one entry's status in the adapter; onStop unregisters it. Going back finishes this view
 * and switches to HomeGfanlView.
 */
package com.galnovio.gfan.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.service.CampaignUpdateReceiver;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.adapter.CampaignAdapter;
import com.galnovio.gfan.ui.view.base.AbsSimpleHomeView;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.CampaignInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeCampaignView extends AbsSimpleHomeView {

    /**
     * Used as the request size, so each request asks for up to 100 entries.
     */
    private static int PRODUCT_LIST_DEFAULT_SIZE = 100;

    private int mStartPosition;
    private int mSize;
    private int mTotalSize;
    private CommonListView baseListView;
    private boolean isRefresh;
    private CampaignAdapter mAdapter;

    private BroadcastReceiver mUpdateReceiver;
    
    private ArrayList<CampaignInfo> mList;
    
    public HomeCampaignView(Context context) {
        super(context);
    }

    @Override
    public int getCode() {
        return 5001;
    }

    @Override
    public int getType() {
        return R.string.home_campaign;
    }
    
    /**
     * Rewinds to the first page. mSize is set back to the default and the total is reset to 0.
     */
    private void initSize() {
        mStartPosition = 0;
        mSize = PRODUCT_LIST_DEFAULT_SIZE;
        mTotalSize = 0;
    }

    private void initView() {
        baseListView = new CommonListView(getActivity());
        baseListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        baseListView.initDefault();
        baseListView.setRefreshable(true);
        CommonListViewUnit listViewUnit = baseListView.getRealListView();
        // The divider is transparent with a height of 10 pixels, so rows are separated by empty
        // space rather than a line.
        Drawable drawable = getActivity().getResources().getDrawable(
                android.R.color.transparent);
        listViewUnit.setDivider(drawable);
        listViewUnit.setDividerHeight(10);

        baseListView.setPadding(10, 0, 10, 0);

        baseListView
                .setOnRefreshAndLoadListener(new CommonListViewUnit.OnRefreshAndLoadListener() {

                    @Override
                    public void onLazyLoad() {
                        // mStartPosition and mTotalSize are only ever set to 0 in this class, so
                        // the check always passes. Reaching the end of the list therefore calls
                        // onLoadCompleteShowNoData instead of requesting another page.
                        if (mStartPosition >= mTotalSize) {
                            baseListView.onLoadCompleteShowNoData();
                        }
                    }

                    @Override
                    public void onRefresh() {
                        // Paging is reset and isRefresh set before load, so the response takes the
                        // replace path and ends the refresh indicator.
                        initSize();

                        isRefresh = true;

                        load();

                        if (mList != null) {
                            mList = null;
                        }
                    }
                });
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
        MarketAPI.getCapmaignList(mContext, this, mSize, mStartPosition);
    }

    @Override
    protected void onCreate() {
        // The list must exist before load is issued, because both response handlers call into
        // baseListView.
        initView();

        initSize();

        load();

        setContentView(baseListView);

        // isRefresh is cleared after the first request is sent, so the initial response is handled
        // as a plain load.
        isRefresh = false;
    }

    @Override
    public void onDestory() {
        // Clears the list, the adapter and the held data and drops the references before the
        // superclass teardown runs.
        if (baseListView != null) {
            baseListView.clear();
        }
        baseListView = null;
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mAdapter = null;
        if (mList != null) {
            mList.clear();
        }
        mList = null;
        super.onDestory();
    }

    @Override
    public void onError(int method, int statusCode, Object obj) {

        // Responses that arrive when the view is no longer added are ignored.
        if (isAdd()) {
        
            switch (method) {
                // campaign list request
                case 45:
                    
                    // The matching indicator is closed first, depending on whether a refresh or a
                    // page load was running, and then the no-network state is shown.
                    if (isRefresh) {
                        baseListView.onRefreshSuccess();
                    } else {
                        baseListView.onLoadSuccess();
                    }

                    baseListView.onNoNetWork();
                    
                    break;
                    
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        ((SlidingFragmentActivity)getActivity()).getSlidingMenu().setTouchModeAbove(2);
        super.onStart();
        
        mUpdateReceiver = new CampaignUpdateReceiver(
                new CampaignUpdateReceiver.CampaignUpdateReceiverListener() {

                    @Override
                    public void Update(Context context, Intent intent) {
                        
                        // Reads the entry id and its new status from the broadcast; the status is
                        // 0 when the extra is absent. Updates are skipped until the first response
                        // has created the adapter.
                        String gfanNo = intent
                                .getStringExtra("campaign_intent_id");
                        int status = intent.getIntExtra("campaign_intent_win", 0);
                        if (mAdapter != null) {
                            mAdapter.updateStatus(gfanNo, status);
                        }
                    }
                });

        IntentFilter filter = new IntentFilter();
        filter.addAction("campagin.status.changed");
        // Registered on every start and paired with the unregister in onStop.
        getActivity().registerReceiver(mUpdateReceiver, filter);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mUpdateReceiver);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int method, Object obj) {
        
        if (isAdd()) {
        
            switch (method) {
                // campaign list request
                case 45:
                    
                    HashMap mHashMap = (HashMap) obj;
    
                    // A value that is not an ArrayList throws here and shows the no-network state.
                    // A missing key yields null without an exception.
                    try {
                        mList = (ArrayList<CampaignInfo>) mHashMap.get("campagin_list");
                    } catch (Exception e) {
                        baseListView.onNoNetWork();
                        break;
                    }
                    
                    // Appending needs an existing, non-empty adapter and no refresh in progress.
                    // For example, the first response of 100 entries goes to the else branch.
                    boolean isTrue = (mAdapter != null) && (mAdapter.getData() != null)
                            && (mAdapter.getData().size() >= 1) && !isRefresh;
                    
                    if (isTrue) {
                        // In any state other than 4, the appended page is dropped.
                        switch (baseListView.getSate()) {
                            // list is in the loading state
                            case 4:
                                baseListView.onLoadSuccess();
                                mAdapter.addData(mList);
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (isRefresh) {
                            baseListView.onRefreshSuccess();
                        }
                        
                        // The first successful response creates the adapter and attaches it; later
                        // replace-path responses only call setData on the existing adapter.
                        if ((baseListView.getAdapter() == null)) {
                            mAdapter = new CampaignAdapter(getActivity(), mList);
                            baseListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.setData(mList);
                        }
                    }
                    break;
                    
                default:
                    break;
            }
        }
    }
}
