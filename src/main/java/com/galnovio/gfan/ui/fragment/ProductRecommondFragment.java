/*
 * Shows the apps recommended for the product passed in the fragment arguments. When the view is
 * created, it builds the list with a DetailReceommodAdapter and asks MarketAPI for recommendations
 * by the product's pid. The fragment is its own API listener. Tag 32 results fill the adapter, or
 * switch to the no-data view when the list is empty. Tapping a row opens ProductDetailActivity for
 * that app. The adapter's observer is added in onStart and removed in onStop.
 */
package com.galnovio.gfan.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.DetailReceommodAdapter;
import com.galnovio.gfan.ui.adapter.ProductDetailCommentsAdapter;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductRecommondFragment extends Fragment implements View.OnClickListener, ApiAsyncTask.ApiRequestListener,
        AdapterView.OnItemClickListener {

    private CommonListView mListView;
    private ProductDetailActivity mActivity;
    private ProductDetail mProductDetail;
    private View mainView;
    private Session mSession;
    /**
     * Set from the response's "total_size" value by handleComments and passed to the list's
     * onLoadSuccess.
     */
    private Integer totalSize;
    private DetailReceommodAdapter mAdapter;
    
    protected boolean isDown;

    /**
     * In handleComments, true means the adapter data is replaced (or a hint row added) and false
     * means the result is appended.
     */
    private boolean isRefreshSuccess = true;

    private RelativeLayout.LayoutParams lp;

    private RelativeLayout toprl;

    private View mNoDataView;
    
    @Override
    public boolean getCache() {
        return true;
    }

    private ProductDetailCommentsAdapter getAdapter() {
        return (ProductDetailCommentsAdapter) mListView.getAdapter();
    }

    /**
     * Expects a map holding "comment_list" and "total_size"; if "total_size" is missing, toString
     * throws.
     */
    private void handleComments(Object data) {
        ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) data)
                .get("comment_list");
        Utils.E("ProductDetailCommentsAdapter:result " + result);
        totalSize = Integer
                .valueOf(((HashMap<String, Object>) data).get("total_size").toString());
        if (isRefreshSuccess) {
            if (result != null && result.size() > 0) {
                getAdapter().setData(result);
            } else {
                // A null or empty result becomes a single row carrying the no-comments hint, so
                // the list shows a message instead of staying blank.
                HashMap<String, Object> noResMap = new HashMap<String, Object>();
                noResMap.put("comment", getString(R.string.hint_no_comments));
                result = new ArrayList<HashMap<String, Object>>();
                result.add(noResMap);
                getAdapter().addData(result);
            }
            mListView.onRefreshSuccess();
            mListView.onLoadSuccess(totalSize);
        } else {
            getAdapter().addData(result);
            mListView.onLoadSuccess(totalSize);
        }
    }

    private void initLayout() {
    }

    private void initListView() {
        mListView = (CommonListView) mainView.findViewById(R.id.comments_list_view);
        mListView.initDefault();
        mListView.getRealListView().removeFooterView();
        mListView.setOnItemClickListener(this);
        mListView.setRefreshable(false);
        mListView.setListSelector(R.color.transparent);
        // Tapping the no-data area repeats the same recommendation request, giving the user a
        // retry.
        mListView.setOnNoDataListener(new CommonListViewUnit.OnNoDataLoadListener() {

            @Override
            public void onNoDataLoad(View v) {
                MarketAPI.getRecommendByApp(mActivity, ProductRecommondFragment.this,
                        mProductDetail.getPid());
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The host must be a ProductDetailActivity, and the arguments must hold a ProductDetail
    	// under "extra.product.detail"; refresh later reads its pid.
    	mActivity = (ProductDetailActivity) getActivity();
        setRetainInstance(false);
        mSession = Session.get(mActivity);
        mProductDetail = (ProductDetail) getArguments().getSerializable(
                "extra.product.detail");
        initLayout();
    
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_product_recommend, null, false);
        initListView();
        initTopViewLayout(inflater);
        mNoDataView=mainView.findViewById(R.id.fl_no_data);
        mAdapter = new DetailReceommodAdapter(mActivity, null);
        mListView.setAdapter(mAdapter);
        // The same ",9003" suffix is appended in onItemClick, so the adapter and opened detail
        // pages report the same page path.
        mAdapter.setAllPagePath(mActivity.getAllPagePath() + ",9003");
        mAdapter.setPageCode(9003);
        
        mListView.setDetailTopView(toprl);
        // A request is sent each time the view is created; the answer arrives in onSuccess or
        // onError.
        refresh();
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSession = null;
        mActivity = null;
        mProductDetail = null;
        mListView = null;
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
        
        mMoreApps = null;
    }

    @Override
    public void onError(int tag, int errorType, Object data) {
        // Callbacks can arrive after the fragment is detached, when the views and activity may be
        // gone, so they are ignored then.
        if (isAdded()) {
            switch (tag) {
	            case 32:
                mListView.onNoNetWork();
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Utils.E("onItemClick  position:" + position);
            // Click positions are one ahead of the adapter data, so position 1 reads index 0; a
            // bad index or missing data is caught and only logged.
            ProductInfo info = mAdapter.getData().get(position - 1);
            Intent intent = new Intent(mActivity, ProductDetailActivity.class);
            intent.putExtra("detail_source_ui_id", 3);
            intent.putExtra("extra.key.pid", info.getId());
            intent.putExtra("extra.key.source.type", info.getSource_type());
            intent.putExtra("extra.key.name", info.getName());
            intent.putExtra("download.page.path", 
            		mActivity.getAllPagePath() + ",9003");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initTopViewLayout(LayoutInflater inflater) {
        // The inflater's context is cast to ProductDetailActivity; its tab_parent layout becomes
        // the list's detail top view.
        toprl = (RelativeLayout)((ProductDetailActivity)inflater.getContext()).findViewById(R.id.tab_parent);
    }

    private void refresh() {
        MarketAPI.getRecommendByApp(mActivity, this, mProductDetail.getPid());
        
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairing addObserver here with removeObserver in onStop keeps the adapter listening only
        // while the fragment is started.
        if (mAdapter != null) {
            mAdapter.addObserver();
            mAdapter.setActivity(mActivity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.removeObserver();
        }
    }
    /**
     * Holds the first product list received; since it is cleared only in onDestroy, later
     * responses to this instance are not applied.
     */
    private ArrayList<ProductInfo> mMoreApps;
    @Override
    public void onSuccess(int tag, Object data) {
        if (isAdded()) {
            switch (tag) {
            case 32:
                if (mMoreApps == null) {
                    mMoreApps = (ArrayList<ProductInfo>) ((HashMap<String, Object>) data)
                            .get("product_list");
                    // An empty list hides the list and shows fl_no_data; a null list skips this
                    // and is passed to setData as null.
                    if (mMoreApps != null&& mMoreApps.size() == 0) {
                        mListView.setVisibility(View.GONE);
                        mNoDataView.setVisibility(View.VISIBLE);
                    }
                    mAdapter.setData(mMoreApps);
                    mListView.getRealListView().removeFooterView();
                }
                break;
            }
        }
    }

}
