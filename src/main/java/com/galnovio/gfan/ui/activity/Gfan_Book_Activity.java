/*
 * Shows an e-book screen: a banner header above a pull-to-refresh product list that loads more
 * pages as the user scrolls. onCreate requests the banners and the first page of products from
 * MarketAPI, and both replies come back through onSuccess or onError, keyed by place id. Paging
 * state lives in mStartPosition, mSize and mTotalSize. Each product reply moves mStartPosition to
 * the server's end_position, and a refresh resets it through initSize. isRefresh is set before
 * each request and tells the reply handler whether to replace the adapter's data or append to it.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.IndicatorView;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.BannerPagerAdapter;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.ui.widget.BannerView;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.ApkInfo;
import com.galnovio.gfan.vo.Banner;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Gfan_Book_Activity extends BaseActivity implements
        ApiAsyncTask.ApiRequestListener, AdapterView.OnItemClickListener {

    private LinearLayout mLinearLaout;
    private BannerView mViewFlow;
    private IndicatorView mIndicator;
    private View mFragmentView;
    /**
     * Auto-advance period for the banner pager, passed to startTimer: 8000 ms, so 8 seconds per
     * page.
     */
    private static final long BANNER_DELAY_MILLIS = 8000;
    private CommonListAdapter mAdapter;
    private CommonListView mlv_products;
    private ArrayList<ProductInfo> productsList;
    /**
     * Number of items asked for per request. mStartPosition is the offset of the next request, and
     * mTotalSize is the total reported by the last product reply.
     */
    private int mSize;
    private int mStartPosition;
    private int mTotalSize;
    private BannerPagerAdapter mBannerAdapter;
    private List<Banner> mBanners;
    private ArrayList<ApkInfo> bannerList;
    private TextView mTitle;
    /**
     * True while the outstanding product request came from pull-to-refresh rather than a lazy load
     * or the first load.
     */
    private boolean isRefresh;

    /**
     * Builds the banner header, which stays hidden until setBanners finds banners to show. It must
     * run before initViews, because initViews attaches mFragmentView as the list header.
     */
    private void initHeadView() {
        mFragmentView = View.inflate(this, R.layout.common_fragment_banner,
                null);
        mViewFlow = (BannerView) mFragmentView
                .findViewById(R.id.common_banner_viewflow);
        mIndicator = (IndicatorView) mFragmentView
                .findViewById(R.id.common_banner_indicator);
        mLinearLaout = (LinearLayout) mFragmentView
                .findViewById(R.id.common_banner_ll);
        mFragmentView.setVisibility(View.GONE);
    }

    /**
     * Resets paging to the first page of 20 items. mTotalSize drops to 0, so onLazyLoad asks for
     * no further pages until a reply sets a new total.
     */
    private void initSize() {
        mStartPosition = 0;
        mSize = 20;
        mTotalSize = 0;
    }

    private void initViews() {
        mlv_products = (CommonListView) findViewById(R.id.lv_products);
        mlv_products.initDefault();
        mlv_products.setHeadView(mFragmentView);
        mlv_products.setOnItemClickListener(this);
        mlv_products.setRefreshable(true);
        // A refresh restarts from offset 0. A lazy load only requests while the offset is below
        // the total: after a reply with end_position 40 and total_size 40, the next scroll shows
        // the no-data footer instead.
        mlv_products.setOnRefreshAndLoadListener(new CommonListViewUnit.OnRefreshAndLoadListener() {

            @Override
            public void onRefresh() {
                initSize();
                isRefresh = true;
                MarketAPI.getHomeProductList(Gfan_Book_Activity.this, Gfan_Book_Activity.this,
                        "all", "book", 2, "", mStartPosition, mSize);
            }

            @Override
            public void onLazyLoad() {
                if (mStartPosition >= mTotalSize) {
                    mlv_products.onLoadCompleteShowNoData();
                } else {
                    isRefresh = false;
                    MarketAPI.getHomeProductList(Gfan_Book_Activity.this, Gfan_Book_Activity.this,
                            "all", "book", 2, "", mStartPosition, mSize);
                }
            }
        });
        isRefresh = false;
    }

    @Override
    public boolean getCache() {
        return false;
    }

    @Override
    protected int getPageCode() {
        return 14001;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gfan_book_activity_layout);
        mTitle = (TextView) findViewById(R.id.title);

        mTitle.setText("电子书");
        initSize();
        // Both requests go out before the views and adapter are built. Their results arrive later
        // through onSuccess.
        MarketAPI.getBanner(this, this, "book.home");
        MarketAPI.getHomeProductList(this, this, "all", "book", 2, "", mStartPosition, mSize);
        initHeadView();
        initViews();
        // The adapter starts with null data. The first product reply hands it a list and attaches
        // it to the list view.
        mAdapter = new CommonListAdapter(this,null);
        mAdapter.setAllPagePath(getAllPagePath());  
        mAdapter.setPageCode(getPageCode());
    }

    @Override
    protected void onDestroy() {
        // Releases the adapters, banner widgets and lists, and nulls the references so late
        // callbacks and views don't keep them.
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.clear();
        }
        if (mViewFlow != null) {
            mViewFlow.clear();
        }
        mViewFlow = null;
        if (mIndicator != null) {
            mIndicator.clear();
        }
        mIndicator = null;
        if (mBannerAdapter != null) {
            mBannerAdapter.clear();
        }
        mLinearLaout = null;
        mBannerAdapter = null;
        if (mBanners != null) {
            mBanners.clear();
        }
        mBanners = null;
        if (bannerList != null) {
            bannerList.clear();
        }
        bannerList = null;
    }

    @Override
    public void onError(int placeId, int statusCode, Object data) {
        // A banner failure is only logged. A product failure ends whichever spinner is active,
        // refresh or load-more, and then shows the no-network state.
        switch (placeId) {
        case 35:
            System.out.println("没有banner");
            break;
        case 49:
            if (isRefresh) {
                mlv_products.onRefreshSuccess();
            } else {
                mlv_products.onLoadSuccess();
            }
            mlv_products.onNoNetWork();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Any failure in the lookup or the launch is caught and printed, so a tap never ends the
        // screen. The detail screen receives the product id, source type and name, and the click
        // is reported before it starts.
        try {
            // position 0 is the banner header view
            ProductInfo pro = mAdapter.getData().get(position-1);
            Intent intent = new Intent(this, ProductDetailActivity.class);
            intent.putExtra("detail_source_ui_id", 3);
            intent.putExtra("extra.key.pid", pro.getId());
            intent.putExtra("extra.key.source.type", pro.getSource_type());
            intent.putExtra("extra.key.name", pro.getName());
            MarketAPI.ClientEventReport(this, getPageCode(), 2101, null, pro.getId());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter observes changes only while the screen is started. onStop removes the
        // observer again.
        if(mAdapter!=null){
            mAdapter.addObserver();
            mAdapter.setActivity(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mAdapter!=null){
            mAdapter.removeObserver();
        }
    }

    @Override
    public void onSuccess(int placeId, final Object data) {
        // Place 35 carries the banner list. Place 49 carries a map holding the product page and
        // its paging numbers.
        switch (placeId) {
        case 35:// 获取banner
            bannerList = (ArrayList<ApkInfo>) data;
            setBanners(bannerList, 1);
            break;
        case 49:
            HashMap<String, Object> map = (HashMap<String, Object>) data;
            try {
                // A missing key or a wrongly typed value throws inside this block. The toast and
                // no-network state are shown, and the list and its data stay as they were.
                productsList = (ArrayList<ProductInfo>) map
                        .get("product_list");
                mTotalSize = (Integer) map.get("total_size");
                // The next offset comes from the server: a request at offset 0 with size 20 that
                // returns end_position 20 makes the next lazy load start at 20.
                mStartPosition = (Integer) map.get("end_position");
            } catch (Exception e) {
                Utils.makeEventToast(this, "暂无内容", true);
                mlv_products.onNoNetWork();
                break;
            }
            // The first page, or any refresh, replaces the data. The adapter is attached to the
            // list view only the first time.
            if (mAdapter == null || mAdapter.getData() == null || mAdapter.getData().size() < 1
                    || isRefresh) {
                if (isRefresh) {
                    mlv_products.onRefreshSuccess();
                }
                if (mlv_products.getAdapter() == null) {
                    mAdapter.setData(productsList);
                    mlv_products.setAdapter(mAdapter);
                } else {
                    mAdapter.setData(productsList);
                }
            } else {
                // Later pages are appended only when getSate() returns 4. In any other state the
                // page is not added.
                if (4 == mlv_products
                        .getSate()) {
                    mlv_products.onLoadSuccess();
                    mAdapter.addData(productsList);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * bannerType divides the banner count into pager pages, so type 2 with six banners gives 3
     * pages. Returns the list that was shown, the input itself when banners are already set up, or
     * null when object is null.
     */
    @SuppressWarnings("rawtypes")
    public List setBanners(Object object, int bannerType) {
        List mBannerList = null;
        // Once an adapter exists with more than one banner, later calls return the input without
        // rebuilding the pager.
        if (mBannerAdapter != null && mBanners.size() > 1) {
            // 如果adapter已经存在，直接返回传入的列表
            mBannerList = (List) object;
            return mBannerList;
        }

        if (object == null) {
            return mBannerList;
        }
        mBanners = (List) object;
        if (mBanners.isEmpty()) {
            mLinearLaout.setVisibility(View.GONE);
        } else if (bannerType == 2
                && mBanners.size() < 2) {
            // 如果列表里只有一张广告图 或 没有广告图
            mLinearLaout.setVisibility(View.GONE);
        } else {
            // 显示头部广告图控件，并装载广告图片
            mFragmentView.setVisibility(View.VISIBLE);
            mBannerAdapter = new BannerPagerAdapter(mBanners, this, bannerType,
                    mViewFlow, mIndicator, getPageCode());
            mViewFlow.setAdapter(mBannerAdapter);
            // The pager receives the real list view and the page count, e.g. 4 banners of type 1
            // gives 4 pages.
            mViewFlow.setParentView(mlv_products.getRealListView(),
                    mBanners.size() / bannerType);

            // With a single type-1 banner, the indicator row is hidden and no timer starts.
            if (bannerType == 1
                    && mBanners.size() == 1) {
                // 如果列表里只有一张广告图
                mLinearLaout.setVisibility(View.GONE);
                mBannerList = mBanners;
            } else if (bannerType == 2
                    && mBanners.size() < 4) {
                mLinearLaout.setVisibility(View.GONE);
                mBannerList = mBanners;
            } else {
                // One indicator dot is created per page, the first is marked, and auto-scrolling
                // starts every BANNER_DELAY_MILLIS.
                mIndicator.init(mBanners.size() / bannerType);
                mIndicator.setChecked(0);
                mBannerAdapter.startTimer(BANNER_DELAY_MILLIS);

                mBannerList = mBanners;
            }
        }
        return mBannerList;
    }
}
