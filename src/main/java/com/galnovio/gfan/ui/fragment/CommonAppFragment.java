/*
 * Drives one tab of a home app screen, picked by the inherited type: recommend, hot, category,
 * localization or billboard. The base list fragment calls these overrides to build a type-specific
 * adapter, to send the request in load and to unpack each response in getDataFromResult. That
 * method also stores end_position and total_size, so onLazyLoad can stop once mStartPosition
 * reaches mTotalSize. Category results are regrouped into rows of three, and that tab has no
 * footer and no pull-to-refresh. Taps open the product detail screen, either from list rows in
 * onMyItemClick or, on the recommend tab, from tagged views through onClick.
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
import com.galnovio.gfan.ui.view.HomeAppView;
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

public class CommonAppFragment extends AbsSimpleListAppFragment implements
        View.OnClickListener {

    public CommonAppFragment(BaseView parent) {
        super(parent);
    }

    public CommonAppFragment(BaseView parent, Bundle bundle) {
        super(parent, bundle);
    }

    private List<CategoryItemInfo> getCaterotyItemList(List<CategoryInfo> list) {
        // Builds one row for each full group of three categories, in order. For example, 8
        // categories give 2 rows and the last two are left out. Reusing temp works because each
        // item is copied into itemInfo before the next clear.
        List<CategoryItemInfo> categoryItemList = new ArrayList<CategoryItemInfo>();
        List<CategoryInfo> temp = new ArrayList<CategoryInfo>();
        int count = list.size() / 3;
        for (int i = 0; i < count; i++) {
            temp.clear();
            CategoryItemInfo itemInfo = new CategoryItemInfo();

            temp.add(list.get(i*3));
            temp.add(list.get(i*3 + 1));
            temp.add(list.get(i*3 + 2));

            // Orders the three by the length of getPos() only, shortest first; equal lengths keep
            // their arrival order because Collections.sort is stable. For example, lengths 2, 1, 3
            // fill a, b and c with the second, the first and the third.
            Collections.sort(temp, new Comparator<CategoryInfo>() {

                @Override
                public int compare(CategoryInfo first, CategoryInfo second) {
                    return first.getPos().length() == second.getPos().length() ? 0
                            : first.getPos().length() < second.getPos().length() ? -1
                                    : 1;
                }
            });
            itemInfo.setInfo_a(temp.get(0));
            itemInfo.setInfo_b(temp.get(1));
            itemInfo.setInfo_c(temp.get(2));
            categoryItemList.add(itemInfo);

        }

        return categoryItemList;
    }

    private void openDetail(ProductInfo productInfo) {
        // Used by onClick: this variant accepts a null product, brings an existing detail screen
        // to the front and reports with this tab's getCode, and its tracking path has no position.
        if (productInfo != null) {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("extra.key.pid", productInfo.getId());
            intent.putExtra("extra.key.source.type", productInfo.getSource_type());
            intent.putExtra("extra.key.name", productInfo.getName());
            getActivity().startActivity(intent);

            MarketAPI.ClientEventReport(mContext, getCode(), 2101, null, productInfo.getId());

            Utils.trackEvent(mContext, Utils.getFirstPageInfo(getCode()), Utils.getSecondPageInfo(getCode()) + ">应用详情>");
        }
    }

    private void openDetail(ProductInfo productInfo, int position) {
        // Used by onMyItemClick: the product must not be null, no reorder flag is set, the report
        // uses the home manager's current code, and the row position is added to the tracking
        // path.
        Intent intent = new Intent(mContext, ProductDetailActivity.class);
        intent.putExtra("extra.key.pid", productInfo.getId());
        intent.putExtra("extra.key.source.type", productInfo.getSource_type());
        intent.putExtra("extra.key.name", productInfo.getName());
        getActivity().startActivity(intent);
        MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(), 2101, null, productInfo.getId());

        Utils.trackEvent(mContext, Utils.getFirstPageInfo(HomeUiManager.getInstance().getCode()), Utils.getSecondPageInfo(HomeUiManager.getInstance().getCode()) + ">应用详情>" + position);
    }

    @Override
    protected AbsAppCommonAdapter createCommonAdapter() {
        AbsAppCommonAdapter adapter = null;
        switch (type) {
        case HomeAppView.HOME_APP_RECOMMEND:
            // Registering this fragment as the click listener sends taps on recommend items to
            // onClick; onMyItemClick ignores this tab.
            RecommendAdapter recommendAdapter = new RecommendAdapter(mContext);
            recommendAdapter.setOnclickListener(this);
            recommendAdapter.openOptimiz();
            adapter = recommendAdapter;
            break;
        case HomeAppView.HOME_APP_HOT:
            adapter = new HotAdapter(mContext, null);
            adapter.openOptimiz();
            break;
        case HomeAppView.HOME_APP_CATEGORY:
            adapter = new CategoryExAdapter(mContext, null, R.layout.list_item_category);
            break;
        case HomeAppView.HOME_APP_LOCALIZATION:
            adapter = new LocalizationAdapter(mContext, null);
            adapter.openOptimiz();
            break;
        // Billboard reuses the localization adapter, which fits the ContentInfo rows that
        // getDataFromResult returns for both tabs.
        case HomeAppView.HOME_APP_BILLBOARD:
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
        if (type == HomeAppView.HOME_APP_CATEGORY) {
            return true;
        }
        return super.createTabDivider();
    }

    @Override
    protected void doOther(ViewGroup contentView) {
        super.doOther(contentView);
        // Category rows are laid out with no divider and no footer.
        if (HomeAppView.HOME_APP_CATEGORY == type) {
            getListView().getRealListView().setDividerHeight(0);
            getListView().getRealListView().removeFooterView();
        }
    }

    @Override
    public int getCode() {
        // An unrecognised type keeps the default of 1.
        int code = 1;
        switch (type) {
        case HomeAppView.HOME_APP_RECOMMEND:
            code = 2002;
            break;
        case HomeAppView.HOME_APP_HOT:
            code = 2005;
            break;
        case HomeAppView.HOME_APP_CATEGORY:
            code = 2004;
            break;
        case HomeAppView.HOME_APP_LOCALIZATION:
            code = 2003;
            break;
        case HomeAppView.HOME_APP_BILLBOARD:
            code = 2006;
        }
        return code;
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    @Override
    protected List getDataFromResult(int what, Object obj) {
        List list = null;
        // Paged types store end_position in mStartPosition and total_size in mTotalSize for
        // onLazyLoad, and unboxing throws if either key is missing. Category results come as a
        // plain list and are regrouped into rows of three.
        switch (type) {
        case HomeAppView.HOME_APP_RECOMMEND:
            HashMap hashMap = (HashMap) obj;
            mStartPosition = (Integer) hashMap.get("end_position");
            mTotalSize = (Integer) hashMap.get("total_size");
            list = (ArrayList) hashMap.get("recommend_list");

            break;
        case HomeAppView.HOME_APP_HOT:
            HashMap temp = (HashMap) obj;
            mStartPosition = (Integer) temp.get("end_position");
            mTotalSize = (Integer) temp.get("total_size");
            list = (ArrayList<ProductInfo>) temp.get("product_list");
            break;
        case HomeAppView.HOME_APP_CATEGORY:
            list = getCaterotyItemList((List<CategoryInfo>) obj);
            break;

        case HomeAppView.HOME_APP_LOCALIZATION:
            HashMap result = (HashMap) obj;
            mStartPosition = (Integer) result.get("end_position");
            mTotalSize = (Integer) result.get("total_size");
            list = (ArrayList<ContentInfo>) result.get("content_list");
            break;
        case HomeAppView.HOME_APP_BILLBOARD:
            HashMap result1 = (HashMap) obj;
            mStartPosition = (Integer) result1.get("end_position");
            mTotalSize = (Integer) result1.get("total_size");
            list = (ArrayList<ContentInfo>) result1.get("content_list");
            break;

        }
        return list;
    }

    @Override
    protected String getTypeKey() {
        return "home_app_type";
    }

    @Override
    protected void load() {
        // Hot, localization and billboard ask for 20 items from mStartPosition, recommend asks for
        // 7 from that position, and category takes no position.
        mSize = 20;
        switch (type) {
        case HomeAppView.HOME_APP_RECOMMEND:
            MarketAPI.getRecommendList(mContext, this, "app_recommend", 1, mStartPosition, 7);
            break;
        case HomeAppView.HOME_APP_HOT:
            MarketAPI.getProductList(getActivity(), this, "all", "app", 2, null, mStartPosition, mSize);
            break;
        case HomeAppView.HOME_APP_CATEGORY:
            MarketAPI.getCategoryEx(mContext, this, "app.manual");
            break;
        case HomeAppView.HOME_APP_LOCALIZATION:
            MarketAPI.getContentList(getActivity(), this, "app_cn", mStartPosition, mSize);
            break;
        case HomeAppView.HOME_APP_BILLBOARD:
            MarketAPI.getContentList(getActivity(), this, "app_gfanBillboard", mStartPosition, mSize);
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        // Only RecommendBanner and RecommendNormal tags open a product, and a null or other tag is
        // ignored; a null product is then skipped inside openDetail.
        boolean needReport = false;

        if (null != obj) {

            ProductInfo productInfo = null;
            if (obj instanceof RecommendBanner) {
                productInfo = ((RecommendBanner) obj).bannerInfo.getProductinfo();
                needReport = true;

            } else if (obj instanceof RecommendNormal) {
                productInfo = ((RecommendNormal) obj).normalInfo.getProductinfo();
                needReport = true;
            }
            if (needReport) {
                openDetail(productInfo);
            }

        }

    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // For example, with a total of 45 and pages of 20, end positions 20 and 40 lead to further
        // loads, and after 45 the list shows no more data.
        if (mStartPosition >= mTotalSize) {
            getListView().onLoadCompleteShowNoData();
        } else {
            load();
        }
    }

    @Override
    protected void onMyItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Object obj = getAdapter().getItem(position);
        if (obj != null) {
            ProductInfo productInfo = null;

            // Recommend and category rows do nothing here, since recommend taps go through
            // onClick. Hot rows are products themselves, while localization and billboard rows
            // wrap one.
            switch (type) {
            case HomeAppView.HOME_APP_RECOMMEND:
                break;
            case HomeAppView.HOME_APP_HOT:// 最新最热
                openDetail(((ProductInfo) obj), position);
                break;
            case HomeAppView.HOME_APP_CATEGORY:
                break;
            case HomeAppView.HOME_APP_LOCALIZATION:// 本土精品
                ContentInfo contentInfo = (ContentInfo) obj;
                productInfo = contentInfo.getProductinfo();
                openDetail(productInfo, position);
                break;
            case HomeAppView.HOME_APP_BILLBOARD:// 排行榜
                ContentInfo contentInfo1 = (ContentInfo) obj;
                productInfo = contentInfo1.getProductinfo();
                openDetail(productInfo, position);
                break;
            }
        }
    }

    @Override
    protected boolean pullToReFresh() {
        if (HomeAppView.HOME_APP_CATEGORY != type) {
            return true;
        }
        return false;
    }
}
