/*
 * Shows one topic passed in the intent extra "topic": a header with its title, description, hot
 * rating, app count and logo, above a list of its products. onCreate sets up the list view and
 * requests the products, and the answer arrives in onSuccess or onError with request type 36. Only
 * a success builds the header and attaches the adapter. Tapping an item opens
 * ProductDetailActivity, and the adapter's observer is added in onStart and removed in onStop.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.TopicListAdapter;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.ProductInfo;
import com.galnovio.gfan.vo.TopicInfo;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicDetailActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener, AdapterView.OnItemClickListener {

    CommonListView lv_products;

    RelativeLayout rl;
    TextView tv_title;
    TextView tv_description;
    ImageView iv_logo;
    TopicInfo mInfo;
    TextView tv_app_count;

    TopicListAdapter adapter;
    private MyRatingBar mHotRatingBar;
    private ArrayList<ProductInfo> productsList;

    @Override
    public boolean getCache() {

        return false;
    }

    @Override
    protected int getPageCode() {

        return 4002;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_detail_activity_layout);
        // Every later step needs this object: its id drives the product request and the rest fills
        // the header.
        mInfo = (TopicInfo) this.getIntent().getSerializableExtra("topic");

        initViews();
        // The request is asynchronous; the adapter created below is filled only when onSuccess
        // delivers the list.
        MarketAPI.getProductList(this, this, "topic", mInfo.getId(), 0, null, 0, 100);
        adapter = new TopicListAdapter(this, null);
        adapter.setAllPagePath(this.getAllPagePath());
        adapter.setPageCode(this.getPageCode());
    }

    private void initViews() {

        lv_products = (CommonListView) findViewById(R.id.lv_products);
        lv_products.initDefault();
        // The footer is removed here and again in showList, after the adapter is set.
        lv_products.getRealListView().removeFooterView();
        lv_products.setOnItemClickListener(this);
        // 去掉下拉刷新
        lv_products.setRefreshable(false);
        // Tapping the empty state repeats the same product request.
        lv_products.setOnNoDataListener(new CommonListViewUnit.OnNoDataLoadListener() {

            @Override
            public void onNoDataLoad(View v) {

                MarketAPI.getProductList(TopicDetailActivity.this, TopicDetailActivity.this, "topic", mInfo.getId(), 0,
                        null, 0, 100);
            }
        });
    }

    @Override
    public void onError(int reqType, int error, Object msg) {

        switch (reqType) {
        // On a failed product request the list shows its no-network state, from which the no-data
        // listener can retry.
        case 36:
            lv_products.onNoNetWork();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            Utils.E("onItemClick  position:" + position);
            // List positions include two rows ahead of the products, so position 2 opens the first
            // product; this local mInfo shadows the topic field. Any exception, such as a negative
            // index from tapping a header, is printed and nothing opens.
            ProductInfo mInfo = adapter.getData().get(position - 2);
            Intent intent = new Intent(this, ProductDetailActivity.class);
            intent.putExtra("detail_source_ui_id", 3);
            intent.putExtra("extra.key.pid", mInfo.getId());
            intent.putExtra("extra.key.source.type", mInfo.getSource_type());
            intent.putExtra("extra.key.name", mInfo.getName());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        TCAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {

        TCAgent.onResume(this);
        super.onResume();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int reqType, Object obj) {

        switch (reqType) {
        case 36:
            HashMap<String, ArrayList<ProductInfo>> map = (HashMap<String, ArrayList<ProductInfo>>) obj;
            // The response map holds the products under "product_list"; the header is built first
            // so that showList can add it.
            productsList = map.get("product_list");
            initHeadView();
            showList();
        }
    }

    private void initHeadView() {

        rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.topic_detail_header_layout, null);
        tv_title = (TextView) rl.findViewById(R.id.tv_title);
        tv_title.setText(mInfo.getTitle());
        tv_description = (TextView) rl.findViewById(R.id.tv_description);
        String s = "小编 : " + mInfo.getDescription();
        SpannableString mSpannableString = new SpannableString(s);
        // Colours the first four characters, the label prefix, red.
        mSpannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_description.setText(mSpannableString);
        mHotRatingBar = (MyRatingBar) rl.findViewById(R.id.common_list_item_hot);
        // The hot value is a long narrowed to int for the rating bar.
        mHotRatingBar.setRating(new Long(mInfo.getHot()).intValue());
        tv_app_count = (TextView) rl.findViewById(R.id.tv_app_count);
        tv_app_count.setText(String.format(getString(R.string.label_topic_count), mInfo.getApp_count()));
        iv_logo = (ImageView) rl.findViewById(R.id.iv_logo);
        String url = mInfo.getLogo();
        if (TextUtils.isEmpty(url)) {
            iv_logo.setImageResource(R.drawable.common_image_bg_middle_gray);
        } else {
            ImageUtils.download(this, url, iv_logo, R.drawable.common_image_bg_middle_gray, R.drawable.common_image_bg_middle_gray);
        }

    }

    private void showList() {

        adapter.setData(productsList);
        adapter.addObserver();
        // The header is added before setAdapter.
        lv_products.getRealListView().addHeaderView(rl);
        lv_products.setAdapter(adapter);
        lv_products.getRealListView().removeFooterView();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Re-adds the observer dropped in onStop and rebinds the activity; the null check covers
        // the case where the adapter was never created.
        if (adapter != null) {
            adapter.addObserver();
            adapter.setActivity(this);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        if (adapter != null) {
            adapter.removeObserver();
        }
    }
}
