/*
 * Shows a paged list of products for a tag or type given in the intent extras. init sets up the
 * list with pages of 20, pull-to-refresh and lazy loading; both paths call
 * MarketAPI.getProductList at the current position and then move the position forward by one page
 * before any reply arrives. The isRefreshSuccess flag tells onSuccess whether to replace the
 * adapter's data or append to it, and the total_size from each reply stops lazy loading. The
 * adapter's observer is added in onStart and removed in onStop.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.AbsAppCommonAdapter;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {
    /**
     * Set to null in onDestroy; onError checks for this before using it.
     */
    CommonListView list;

    private CommonListAdapter mAdapter;

    /**
     * True while the pending request is a refresh and false for a lazy-load page; it is set just
     * before each request.
     */
    private boolean isRefreshSuccess = true;
    private String tagsId;
    private String mType;
    /**
     * Item count from the last successful reply; stays 0 until the first reply arrives.
     */
    private int totalSize;

    private AbsAppCommonAdapter getAdapter() {
        return (AbsAppCommonAdapter) list.getAdapter();
    }

    private void init() {
        // A missing extras bundle throws here, and onCreate's catch then finishes the screen.
        tagsId = getIntent().getExtras().getString("tagsId");
        String bundleType = getIntent().getExtras().getString("type");
        // An absent or empty type falls back to "tag".
        mType = TextUtils.isEmpty(bundleType) ? "tag" : bundleType;

        list = (CommonListView) findViewById(R.id.category_list_view);
        list.initDefault();
        list.setSize(20);
        list.setPosition(0);
        list.setRefreshable(true);
        list.setListSelector(R.color.transparent);
        list.setOnRefreshAndLoadListener(new CommonListViewUnit.OnRefreshAndLoadListener() {
            @Override
            public void onLazyLoad() {
                // Position already points past the last requested page. With a total of 45:
                // refresh asks for 0–19 and sets position to 20, loads ask for 20–39 and then
                // 40–59, position reaches 60, and the next lazy load shows no data.
                if(list.getPosition() >= totalSize){
                    list.onLoadCompleteShowNoData();
                }else{
                    load();
                }
            }

            @Override
            public void onRefresh() {
                CategoryActivity.this.onRefresh();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions are shifted down by one before reading the adapter, so row 1 maps to
                // item 0.
                ProductInfo pt = mAdapter.getItem(position - 1);
                if (pt != null) {
                    Intent intent = new Intent(CategoryActivity.this,
                            ProductDetailActivity.class);
                    intent.putExtra("detail_source_ui_id", 4);
                    intent.putExtra("extra.key.pid",pt.getId());
                    intent.putExtra("extra.key.source.type", pt.getSource_type());
                    intent.putExtra("extra.key.name",pt.getName());
                    startActivity(intent);
                }
            }
        });

        ListAdapter listAdapter = initAdapter();
        if (listAdapter == null) {
            throw new IllegalArgumentException(
            "the listAdapter mustbe not null!");
        }
        list.setAdapter(listAdapter);

        findViewById(R.id.category_top_bar);

        // Issues the first request; the list stays empty until onSuccess fills it.
        onRefresh();
    }

    /**
     * The position moves forward as soon as the request is sent, so it marks the next page's
     * offset, not the number of items loaded so far.
     */
    private void load() {
        isRefreshSuccess = false;
        MarketAPI.getProductList(this, this, mType, tagsId, 0, null, list.getPosition(),
                list.getSize());
        list.setPosition(list.getPosition() + list.getSize());
    }

    /**
     * Resets to the first page of 20 and marks the pending reply as a refresh, so onSuccess
     * replaces the data.
     */
    private void onRefresh() {

        list.setPosition(0);
        list.setSize(20);
        isRefreshSuccess = true;
        MarketAPI.getProductList(this, this, mType, tagsId, 0, null, list.getPosition(),
                list.getSize());
        list.setPosition(list.getPosition() + list.getSize());
    }

    /**
     * 继承后获得从服务器返回的数据，为list的适配器提供数据
     */
    protected ArrayList<ProductInfo> getDataFromResult(final int type,
            final Object object) {
        // Expects a HashMap with a product_list entry; any other object type throws, and onSuccess
        // catches that and finishes the screen.
        return (ArrayList<ProductInfo>) ((HashMap<String, Object>) object)
                .get("product_list");
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    protected int getPageCode() {
        return 7003;
    }

    /**
     * mAdapter is the same object that getAdapter() later reads back from the list.
     */
    protected final ListAdapter initAdapter() {
        mAdapter = new CommonListAdapter(this, null);
        mAdapter.setActivity(this);
        mAdapter.setAllPagePath(getAllPagePath());
        mAdapter.setPageCode(getPageCode());
        return mAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);
        // Any failure while setting up the list closes the screen.
        try {
            init();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (list != null) {
            list.clear();
            list = null;
        }

        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
    }

    @Override
    public void onError(int requestType, int messageResId, Object userData) {
        Utils.E("CateGoryActivity error");
        if (list == null) {
            // The screen was destroyed before the response arrived.
            return;
        }
        list.onNoNetWork();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observer registration is tied to the visible lifetime and undone in onStop.
        getAdapter().addObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAdapter().removeObserver();
    }

    @Override
    public void onSuccess(int type, Object object) {
        try {
            if (isRefreshSuccess) {
                getAdapter().setData(getDataFromResult(type, object));
            }

            // total_size is parsed from its string form; a missing or non-numeric value throws and
            // ends in finish().
            totalSize = Integer.valueOf(((HashMap)object).get("total_size").toString());

            ArrayList<ProductInfo> data = getDataFromResult(type, object);

                // A refresh replaces the data and ends the pull-refresh, while a lazy load appends
                // and ends the load-more footer.
                if (isRefreshSuccess) {
                    getAdapter().setData(data);
                    list.onRefreshSuccess();
                } else {
                    getAdapter().addData(data);
                    list.onLoadSuccess();
                }
        } catch (Exception e) {
            // Any failure while handling the reply closes the screen.
            finish();
        }
    }
}
