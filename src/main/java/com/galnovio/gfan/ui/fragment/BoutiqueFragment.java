/*
 * Drives one tab of a home boutique screen, picked by the inherited type: recommend, hot, new or
 * necessary. The base list fragment calls the overrides here to build the adapter and an optional
 * banner header, to send requests in load, and to turn results into list rows through
 * getDataFromResult or into banner pages through setBanner. The paged tabs move forward through
 * mStartPosition, which parseResult sets from each response's end_position, and onLazyLoad stops
 * paging at 100. The necessary tab has no banner and no pull-to-refresh. Instead it shows a bottom
 * download-all bar, which stays hidden until onResumeData gets a what of 40 and is hidden again on
 * error.
 */
package com.galnovio.gfan.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.IndicatorView;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.AbsAppCommonAdapter;
import com.galnovio.gfan.ui.adapter.BannerPagerAdapter;
import com.galnovio.gfan.ui.adapter.BoutiqueNecessaryAdapter;
import com.galnovio.gfan.ui.adapter.BoutiqueRecommendGridAdapter;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.fragment.base.AbsSimpleListAppFragment;
import com.galnovio.gfan.ui.view.HomeBoutiqueView;
import com.galnovio.gfan.ui.view.base.BaseView;
import com.galnovio.gfan.ui.widget.BannerView;
import com.galnovio.gfan.vo.Banner;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoutiqueFragment extends AbsSimpleListAppFragment {
    private static final long SIX_SECONDS = 6000;

    /**
     * Banner header views, looked up in createHeadView; they stay null on the necessary tab, which
     * has no header.
     */
    private BannerView mViewFlow;
    private IndicatorView mIndicator;
    private LinearLayout mLinearLaout;
    /**
     * Created lazily by setBanners from the first usable banner result and reused afterwards;
     * onStart, onStop and onDestroy forward to it only once it exists.
     */
    private BannerPagerAdapter mBannerAdapter;
    private List<Banner> mBanners;
    /**
     * Bottom download-all bar, inflated by doOther for the necessary tab only, so it is null on
     * every other tab.
     */
    private View mView;

    private long downAllTime = 0;
    /**
     * Interval in milliseconds handed to the banner adapter's timer, started only when there are
     * at least two banner pages.
     */
    private static final long BANNER_DELAY_MILLIS = 8000;

    public BoutiqueFragment(BaseView view) {
        super(view);
    }

    public BoutiqueFragment(BaseView view, Bundle bundle) {
        super(view, bundle);
    }

    @Override
    protected AbsAppCommonAdapter createCommonAdapter() {
        // Necessary gets its own adapter without openOptimiz, hot and new share the plain list
        // adapter, and a type outside the four tabs returns null.
        AbsAppCommonAdapter adapter = null;
        switch (type) {
            case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
                adapter = new BoutiqueRecommendGridAdapter(mContext, null);
                adapter.openOptimiz();
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_HOT:
                adapter = new CommonListAdapter(mContext, null);
                adapter.openOptimiz();
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NEW:
                adapter = new CommonListAdapter(mContext, null);
                adapter.openOptimiz();
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY:
                adapter = new BoutiqueNecessaryAdapter(mContext, null);
                break;
        }

        return adapter;
    }

    @Override
    protected View createHeadView() {
        // The necessary tab gets no header and its banner fields stay null; setBanners
        // dereferences them, but it is reached only for the other tabs through setBanner.
        View view = null;
        if (type != HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY) {
            view = View.inflate(getActivity(), R.layout.common_fragment_banner, null);
            mViewFlow = (BannerView) view.findViewById(R.id.common_banner_viewflow);
            mIndicator = (IndicatorView) view.findViewById(R.id.common_banner_indicator);
            mLinearLaout = (LinearLayout) view.findViewById(R.id.common_banner_ll);
        }
        return view;
    }

    @Override
    protected void doOther(ViewGroup contentView) {
        switch (type) {
        case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
            getListView().getRealListView().setDividerHeight(0);
            break;
        case HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY:
            // The bar is anchored to the bottom of the content view over the list, and it starts
            // GONE so that it appears only after data has arrived.
            mView = View.inflate(mContext, R.layout.boutique_necessary_fragment_layout, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contentView.addView(mView, layoutParams);
            Button btn = (Button) mView.findViewById(R.id.necessary_frgament__button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // On a mobile network with the session's alert flag set, the user must confirm
                    // in a dialog first (cancel just closes it); otherwise the download starts at
                    // once.
                    if (Utils.isMobileNetwork(mContext)
                            && Session.get(mContext).isAlert2g3g()) {
                        AlertDialogS.Builder builder = new AlertDialogS.Builder(mContext)
                                .setMessage(mContext
                                        .getString(R.string.dialog_mobile_network))
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();

                                            }
                                        }).setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                // The cast holds because createCommonAdapter builds
                                                // a BoutiqueNecessaryAdapter for this tab, the only
                                                // tab with this button; as in the branch without a
                                                // dialog, the event is reported before downloadAll
                                                // runs.
                                                BoutiqueNecessaryAdapter adapter = (BoutiqueNecessaryAdapter) getAdapter();
                                                MarketAPI.ClientEventReport(mContext, 1005,2401, null);
                                                adapter.downloadAll();
                                            }
                                        });
                        builder.create().show();
                    } else {
                        BoutiqueNecessaryAdapter adapter = (BoutiqueNecessaryAdapter) getAdapter();
                        MarketAPI.ClientEventReport(mContext, 1005,2401, null);
                        adapter.downloadAll();
                    }
                }
            });
            // The footer is hidden because onLazyLoad never loads more rows for this tab.
            getListView().getRealListView().invisibleFooterView();
            mView.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public int getCode() {
        // Maps each tab to its report code; an unrecognised type keeps the default of 1.
        int code = 1;
        switch (type) {
            case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
                code = 1002;
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_HOT:
                code = 1003;
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NEW:
                code = 1004;
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY:
                code = 1005;
                break;
        }

        return code;
    }

    @Override
    protected List getDataFromResult(int what, Object obj) {
        // Paged tabs unpack a response map through parseResult, which also moves the paging state
        // forward; the necessary tab's result is already the row list, and unknown types give
        // null.
        List list = null;
        switch (type) {
            case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
                list = parseResult((HashMap) obj);
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_HOT:
                list = parseResult((HashMap) obj);
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NEW:
                list = parseResult((HashMap) obj);
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY:
                list = (List) obj;
                break;
        }

        return list;
    }

    @Override
    protected String getTypeKey() {
        return "home_boutique_type";
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected boolean haveBanner() {

        // A type outside the four known tabs falls back to the base class.
        switch (type) {
        case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
        case HomeBoutiqueView.HOME_BOUTIQUE_HOT:
        case HomeBoutiqueView.HOME_BOUTIQUE_NEW:
            return true;
        case HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY:
            return false;
        }

        return super.haveBanner();
    }

    @Override
    protected void load() {

        // Each paged request asks for up to 20 products starting at mStartPosition; the necessary
        // request takes no paging arguments.
        mSize = 20;
        switch (type) {
            case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
                // banners are not requested again while the list is refreshing
                if (4 != getListView()
                        .getSate()) {
                    MarketAPI.getBanner(mContext, this, "home.boutique");
                }

                // The product request is sent in every state, so only the banner request depends
                // on the list state.
                MarketAPI.getHomeProductList(mContext, this, "all", "", 0, "", mStartPosition, mSize);

                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_HOT:
                if (4 != getListView()
                        .getSate()) {
                    MarketAPI.getBanner(mContext, this, "home.dailyhot");
                }
                MarketAPI.getProductList(mContext, this, "all", "", 2, "", mStartPosition, mSize);

                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NEW:
                if (4 != getListView()
                        .getSate()) {
                    MarketAPI.getBanner(mContext, this, "home.newpublish");
                }

                MarketAPI.getProductList(mContext, this, "all", "", 1, "", mStartPosition, mSize);

                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY:
                MarketAPI.getNessesaryInstall(mContext, this, "");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views, adapter and banner list are cleared before their references are dropped; the null
        // checks cover the necessary tab, which never creates them, and setBanners that never ran.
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
        mView = null;
    }

    @Override
    public void onError(int what, int arg1, Object obj) {
        super.onError(what, arg1, obj);
        // mView exists only on the necessary tab, so a failed request keeps the download bar
        // hidden until a later successful result shows it.
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLazyLoad() {
        super.onLazyLoad();

        // Paging stops at position 100: if each response moves end_position on by 20, the fifth
        // sets it to 100 and the next scroll shows no-data instead of loading. The recommend tab
        // also needs at least 100 loaded rows before it stops, and the necessary tab never loads
        // more here.
        if (type == HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND) {
            if (mStartPosition >= 100 && getAdapter().getData() != null
                    && getAdapter().getData().size() >= 100) {
                getListView().onLoadCompleteShowNoData();
            } else {
                load();
            }

        } else if (type == HomeBoutiqueView.HOME_BOUTIQUE_HOT) {
            if (mStartPosition >= 100) {
                getListView().onLoadCompleteShowNoData();
            } else {
                load();
            }

        } else if (type == HomeBoutiqueView.HOME_BOUTIQUE_NEW) {
            if (mStartPosition >= 100) {
                getListView().onLoadCompleteShowNoData();
            } else {
                load();
            }
        }

    }

    @Override
    protected void onMyItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is tested through getItem but read from getData at the same position, so both
        // must index the same list.
        if (getAdapter().getItem(position) instanceof ProductInfo) {
            ProductInfo productInfo = (ProductInfo) getAdapter().getData().get(position);
            Intent intent = new Intent(mContext, ProductDetailActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("extra.key.pid", productInfo.getId());
            intent.putExtra("extra.key.source.type", productInfo.getSource_type());
            intent.putExtra("extra.key.name", productInfo.getName());
            getActivity().startActivity(intent);

            // The report and the tracking use the home manager's current code, not this tab's
            // getCode, and the tracking path ends with the clicked position.
            MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().
                    getCode(), 2101, null, productInfo.getId());

            Utils.trackEvent(mContext, Utils.getFirstPageInfo(HomeUiManager.getInstance().getCode()), Utils.getSecondPageInfo(HomeUiManager
                    .getInstance().getCode()) + ">应用详情>" + position);
        }
    }

    @Override
    protected void onResumeData(int what, List list) {
        // Only a result whose what is 40 shows the download bar; mView is non-null only on the
        // necessary tab.
        if (40 == what) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner adapter exists only after setBanners has built it, so before the first banner
        // result these calls do nothing.
        if (mBannerAdapter != null) {
            mBannerAdapter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBannerAdapter != null) {
            mBannerAdapter.onStop();
        }
    }

    @Override
    public void onSuccess(int what, Object obj) {
        super.onSuccess(what, obj);

    }

    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    public List parseResult(HashMap map) {
        // The Integer values are unboxed, so a response without total_size or end_position throws
        // NullPointerException here. Storing end_position in mStartPosition is what makes the next
        // load start at the following page.
        mTotalSize = (Integer) map.get("total_size");
        mStartPosition = (Integer) map.get("end_position");
        return (ArrayList<ProductInfo>) map.get("product_list");
    }

    @Override
    protected boolean pullToReFresh() {
        if (type != HomeBoutiqueView.HOME_BOUTIQUE_NECESSARY) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected List setBanner(int what, Object obj) {

        // Recommend shows one banner per page and hot and new show two; the necessary tab returns
        // null.
        List list = null;
        switch (type) {
            case HomeBoutiqueView.HOME_BOUTIQUE_RECOMMOEND:
                list = setBanners(obj, 1);
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_HOT:
                list = setBanners(obj, 2);
                break;
            case HomeBoutiqueView.HOME_BOUTIQUE_NEW:
                list = setBanners(obj, 2);
                break;
        }

        return list;
    }

    /**
     * @param obj
     * @param type 1 表示为精品为单页广告，2表示新品和每日热门为两列
     */
    @SuppressWarnings({
            "unused", "unchecked", "rawtypes"
    })
    public List setBanners(Object obj, int type) {
        List list = null;
        // The adapter is built when none exists yet, or rebuilt while the current list holds at
        // most one banner. Otherwise the new list is returned as it is, and the adapter keeps its
        // earlier banners. Short-circuit evaluation stops mBanners from being read while it is
        // still null.
        if (mBannerAdapter == null || mBanners.size() <= 1) {
            if (obj == null) {
                return null;
            }
            mBanners = (List<Banner>) obj;
            if (mBanners.isEmpty()) {
                mLinearLaout.setVisibility(View.GONE);
                return null;
            } else {
                // Two-per-page mode needs at least two banners to fill one page; with fewer, the
                // row is hidden and null is returned before any adapter is made.
                if (type == 2 && mBanners.size() < 2) {
                    mLinearLaout.setVisibility(View.GONE);
                    return null;
                }
            }
            mBannerAdapter = new BannerPagerAdapter(mBanners, getActivity(),
                    type, mViewFlow, mIndicator, HomeUiManager.getInstance()
                            .getCode());
            mViewFlow.setAdapter(mBannerAdapter);
            // The page count uses integer division, so 5 banners in mode 2 give 2 pages and 1
            // banner in mode 1 gives 1.
            mViewFlow.setParentView(getListView().getRealListView(), mBanners
                    .size()
                    / type);

            // With a single page's worth (1 banner in mode 1, or 2 or 3 in mode 2), the adapter
            // stays but mLinearLaout is hidden and no timer starts.
            if (type == 1 && mBanners.size() == 1) {
                mLinearLaout.setVisibility(View.GONE);
                return mBanners;
            } else if (type == 2 && mBanners.size() < 4) {
                mLinearLaout.setVisibility(View.GONE);
                return mBanners;
            }
            // Past this point there are at least two pages: 4 banners in mode 2 give an indicator
            // of 2 with the first checked, and the timer moves on every 8000 ms.
            mIndicator.init(mBanners.size() / type);
            mIndicator.setChecked(0);
            mBannerAdapter.startTimer(BANNER_DELAY_MILLIS);
            list = mBanners;
        } else {
            list = (List) obj;
        }

        return list;
    }
}
