/*
 * Shows the detail page body for one product: screenshot gallery, version and size, a collapsible
 * description, gift cards, feature tags, a collapsible panel of scan results and related tags.
 * onCreate reads the product from the arguments, onCreateView inflates the layout, and
 * onActivityCreated fills the views once and starts the data requests. The recommendation and tag
 * requests are made through MarketAPI from onCreateLoader, and their results come back through
 * onSuccess under the same codes, 32 and 43. Arrow bitmaps from initAnim are shared by both
 * toggles, so initViews must run before either toggle is clicked.
 */
package com.galnovio.gfan.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.ApiResponse;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.StringUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.common.vo.TagsInfo;
import com.galnovio.gfan.common.widget.CategoryTagView;
import com.galnovio.gfan.common.widget.CustomGallery;
import com.galnovio.gfan.common.widget.NoScrollListView;
import com.galnovio.gfan.ui.activity.CardDetailActivity;
import com.galnovio.gfan.ui.activity.CategoryActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.ScreenshotActivity;
import com.galnovio.gfan.ui.adapter.ProductDetailFragmentAdapter;
import com.galnovio.gfan.vo.GiftInfo;
import com.galnovio.gfan.vo.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductDetailFragment extends Fragment implements View.OnClickListener,
        CategoryTagView.TagViewListener, LoaderManager.LoaderCallbacks<ApiResponse>, ApiAsyncTask.ApiRequestListener {

    /**
     * Static, so a value cleared by toggleMoreButton stays false for every instance of this
     * fragment and for any other code that reads it.
     */
    public static boolean IS_CHANGE_SCROLL = true;
    /**
     * View id checked in onClick for recommended-app views; such a view must carry its ProductInfo
     * as its tag.
     */
    private static final int MORE_PRODUCT_ID = 100;
    private ProductDetailActivity mActivity;
    private LinearLayout mGalleryBackground;
    private TextView mLongDescription;
    private TextView mShortDescription;
    private TextView mShowDescriptionButtonHotArea;
    private TextView mShowTagButtonHotArea;
    /**
     * True while the short description is the one shown; toggleMoreButton flips it on each call.
     */
    private boolean mIsShortDescription = true;
    private ImageView mMoreButton;
    private ImageView mShowTagButton;
    private View mSafeTags;
    private View mCharacteristicView;
    private RatingBar mMyRating;
    private TextView mRanking;
    private RotateAnimation animToUp;
    private RotateAnimation animToDown;
    private Bitmap mDownArrow;
    private Bitmap mUpArrow;
    private Session mSession;
    private boolean mIsLoaded;
    /**
     * Tag lists keyed by "c_list", "s_list" and "r_list", kept from the first tags response only.
     */
    private HashMap<String, ArrayList<TagsInfo>> tagsMap;
    private NoScrollListView mListView;
    private ProductDetailFragmentAdapter mProductDetailFragmentAdapter;
    private ImageView mIv;
    private RelativeLayout rl;
    private View thisView;
    private boolean isInit;
    private static final int APP_DETAIL_CTAGS_NORMALICON = 0;
    private static final int APP_DETAIL_CTAGS_SPACIALICON = 1;
    /**
     * Twelve feature tag slots, filled in order by addCList; this length caps how many feature
     * tags are shown.
     */
    private int[] mTv = new int[] {R.id.characteristic_1,R.id.characteristic_2,R.id.characteristic_3,R.id.characteristic_4,
            R.id.characteristic_5,R.id.characteristic_6,R.id.characteristic_7,R.id.characteristic_8,
            R.id.characteristic_9,R.id.characteristic_10,R.id.characteristic_11,R.id.characteristic_12};

    /**
     * Recommended apps; it stays null until the first response for request 32, which later
     * responses then leave alone.
     */
    private ArrayList<ProductInfo> mMoreApps;

    /**
     * The view's integer tag is its index among the non-empty screenshots, as set in initGallery,
     * and ScreenshotActivity receives it with the whole product.
     */
    private View.OnClickListener mScreenShotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackEvent(mActivity, "详情", "点击截图");
            Integer id = (Integer) view.getTag();
            Intent i = new Intent(mActivity, ScreenshotActivity.class);
            i.putExtra("extra.product.detail", mProductDetail);
            i.putExtra("extra.screenshot.id", id);
            startActivity(i);
        }
    };

    private ProductDetail mProductDetail;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mIsLoaded is set at the end of initViews, so the views are filled only once for this
        // instance.
        if (!mIsLoaded) {
            initViews(mProductDetail);
        }

        // The three requests are started only when the arguments held a product, since the request
        // codes need its pid.
        if (mProductDetail != null) {
            LoaderManager lm = getLoaderManager();
            lm.initLoader(32, null, this);
            lm.initLoader(43, null, this);
            lm.initLoader(7, null, this);
        }

    }

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more:
            case R.id.app_description1:
            case R.id.app_description2:
                toggleMoreButton();
                break;
            case R.id.detail_show_safe_tags_button:
                showSafeTags();
                break;
            case R.id.product_description_arrow_hot_area:
                toggleMoreButton();
                break;
            case R.id.product_safe_arrow_hot_area:
                showSafeTags();
                break;
            // Opens the detail page of the recommended app and passes on the source UI id from
            // this activity's intent, or 0 when the intent has none.
            case MORE_PRODUCT_ID:
                Utils.E(this.getClass().getSimpleName() + "more app onClick :" + v.getTag());

                ProductInfo info = (ProductInfo) v.getTag();
                String pid = info.getId();
                String name = info.getName();
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra("detail_source_ui_id", getActivity().getIntent().getIntExtra(
                        "detail_source_ui_id", 0));
                intent.putExtra("extra.key.pid", pid);
                intent.putExtra("extra.key.name", name);
                intent.putExtra("extra.key.source.type", info.getSource_type());
                intent.putExtra("download.page.path", mActivity.getAllPagePath());
                getActivity().startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so the fragment is rebuilt with its activity and runs the whole setup
        // again.
        setRetainInstance(false);
        // The host must be a ProductDetailActivity, or this cast throws.
        mActivity = (ProductDetailActivity) getActivity();

        mSession = Session.get(mActivity);
        // The arguments must hold the product under this key; onActivityCreated uses null here to
        // skip the requests.
        mProductDetail = (ProductDetail) getArguments().getSerializable(
                "extra.product.detail");
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle arg1) {
        // Each call passes this fragment as listener, so the reply reaches onSuccess under the
        // same code, 32 or 43; no Loader object is returned.
        if (32 == id) {
            MarketAPI.getRecommendByApp(mActivity, this, mProductDetail.getPid());
        } else if (43 == id) {
            MarketAPI.getTagsByApp(mActivity, this, mProductDetail.getPid());
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before initProductListView because that method finds its views in thisView.
        thisView = inflater.inflate(R.layout.fragment_product_detail, container, false);
        initProductListView(mProductDetail);

        return thisView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references to the product, activity and views, then clears the gallery.
        mProductDetail = null;
        mActivity = null;
        mShortDescription = null;
        mLongDescription = null;
        mMoreButton = null;
        mShowTagButton = null;
        mMoreApps = null;
        recycleImage();
    }

    @Override
    public void onError(int what, int arg1, Object obj) {

    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> arg0, ApiResponse arg1) {

    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> arg0) {

    }

    @Override
    public void onSuccess(int what, Object data) {
        // Results that arrive after the fragment has been detached or hidden are dropped.
        if (!isAdded() || !isVisible()) return;
        switch (what) {
            case 32:
                if (mMoreApps == null) {
                    // The response must be a map whose "product_list" entry is a list of
                    // ProductInfo.
                    mMoreApps = (ArrayList<ProductInfo>)((HashMap<Object,Object>)data).get("product_list");
                    initMoreAppView(mMoreApps);
                    Object[] objs = mMoreApps.toArray();
                    // For example, five recommendations pass the first three to the parent, and
                    // two pass both; the parent must be a ProductFragment.
                    ArrayList<ProductInfo> beanlist = new ArrayList<ProductInfo>();
                    // pass on at most the first three recommendations
                    for (int i = 0; i < objs.length && i < 3; i++) {
                        beanlist.add((ProductInfo) objs[i]);
                    }

                    ((ProductFragment) getParentFragment()).setmMoreApps(beanlist);
                }
                break;
            case 43:
                showTagsViewIfNeed(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTagsViewClick(View v, TagsInfo bean) {
        if (bean != null) {
            Intent intent = new Intent(mActivity, CategoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("tagsId", bean.getTagId());
            bundle.putString("intent_title", bean.getTagName());
            intent.putExtras(bundle);
            intent.putExtra("download.page.path", mActivity.getAllPagePath());
            startActivity(intent);
        }
    }

    private void addCList(HashMap<String,ArrayList<TagsInfo>> tags, Activity activity) {
        LinearLayout mList = (LinearLayout)activity.findViewById(R.id.detail_characteristic_tags);

        ArrayList<TagsInfo> infos = tags.get("c_list");
        if(infos != null && infos.size()>0){
            // Tags beyond the twelve slots are dropped: with 15 tags, slots 1 to 12 show the first
            // twelve.
            int count=infos.size()>mTv.length?mTv.length:infos.size();
            for (int i = 0; i <count; i++) {
                TagsInfo info = infos.get(i);

                TextView mTagView = (TextView) activity.findViewById(mTv[i]);
                mTagView.setText(info.getTagName());

                // Two specific tag names get the orange background; every other tag gets green.
                if("有广告".equals(info.getTagName())||"道具收费".equals(info.getTagName())){
                    mTagView.setBackgroundColor(mActivity.getResources().getColor(R.color.product_text_orange));

                }else {
                    mTagView.setBackgroundColor(mActivity.getResources().getColor(R.color.product_text_green));
                }

                // Only the filled slots become visible; any unused slots keep the visibility set
                // by the layout.
                mTagView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initAnim() {
        // Both rotations pivot on the centre of the tag button's measured size, so before the
        // button is measured the pivot is 0,0.
        animToUp = new RotateAnimation(0.0f, -180.0f, mShowTagButton.getMeasuredWidth() / 2,
                mShowTagButton.getMeasuredHeight() / 2);

        // setFillAfter keeps the turned end position after the 200 ms run.
        animToUp.setFillAfter(true);
        animToUp.setDuration(200);

        animToDown = new RotateAnimation(-180.0f, 0f, mShowTagButton.getMeasuredWidth() / 2,
                mShowTagButton.getMeasuredHeight() / 2);
        animToDown.setFillAfter(true);
        animToDown.setDuration(200);

        // Decoded here and shared by showSafeTags and toggleMoreButton, which set these bitmaps on
        // the arrow buttons.
        mDownArrow = BitmapFactory.decodeResource(getResources(), R.drawable.detail_down_arrow);
        mUpArrow = BitmapFactory.decodeResource(getResources(), R.drawable.detail_up_arrow);
    }

    private void initDescriptionView(final ProductDetail product) {
        FrameLayout mDescriptionLayout = (FrameLayout) mActivity.findViewById(R.id.app_description);
        ViewTreeObserver vto = mDescriptionLayout.getViewTreeObserver();

        // Both views get the full text; the short view starts INVISIBLE, so it still takes up
        // layout space and has a height to measure.
        mShortDescription = (TextView) mActivity.findViewById(R.id.app_description1);
        mShortDescription.setText(product.getLongDescription());
        mShortDescription.setOnClickListener(this);
        mShortDescription.setVisibility(View.INVISIBLE);

        mLongDescription = (TextView) mActivity.findViewById(R.id.app_description2);
        mLongDescription.setText(product.getLongDescription());
        mLongDescription.setVisibility(View.VISIBLE);
        mLongDescription.setOnClickListener(this);

        mMoreButton = (ImageView) mActivity.findViewById(R.id.btn_more);
        mMoreButton.setOnClickListener(this);

        mShowTagButton = (ImageView) mActivity.findViewById(R.id.detail_show_safe_tags_button);
        // The hot areas widen the tap target for each arrow; the safe-tags hot area gets its
        // listener only in addSList, when there are scan results.
        mShowTagButtonHotArea = (TextView) mActivity.findViewById(R.id.product_safe_arrow_hot_area);
        mShowDescriptionButtonHotArea = (TextView) mActivity.findViewById(R.id.product_description_arrow_hot_area);
        mShowDescriptionButtonHotArea.setOnClickListener(this);

        mSafeTags = mActivity.findViewById(R.id.detail_safe_tags);

        mCharacteristicView = mActivity.findViewById(R.id.detail_characteristic_tags);

        // once laid out, show the "more" button if the full text is taller than the short view
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!isInit) {
                    if (measureDescription(mShortDescription, mLongDescription)) {
                        mMoreButton.setVisibility(View.VISIBLE);
                    }
                    isInit = true;
                }
                return true;
            }
        });
    }

    private void initGallery(ProductDetail product) {
        ArrayList<String> sslist = new ArrayList<String>();
        // Empty screenshot URLs are skipped, so indexes count only the usable ones.
        for (String ss : product.getScreenshotLdpi()) {
            if (!TextUtils.isEmpty(ss)) {
                sslist.add(ss);
            }
        }
        if (sslist.size() > 0) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            mGalleryBackground = (LinearLayout) mActivity.findViewById(R.id.galley_layout);
            // walk up to the enclosing ViewPager
            ViewGroup tmp = (ViewGroup) mGalleryBackground.getParent();
            while (!(tmp instanceof ViewPager)) {
                tmp = (ViewGroup) tmp.getParent();
            }
            ViewPager pager = (ViewPager) tmp;

            // A CustomGallery parent gets the pager, for use by CustomGallery.
            if (mGalleryBackground.getParent() instanceof CustomGallery) {
                ((CustomGallery) mGalleryBackground.getParent()).setmPager(pager);
            }

            final int num = sslist.size();
            // The stub and failure images are the same background, and images are cached in memory
            // and on disc.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.gallery_item_background)
                    .showImageOnFail(R.drawable.gallery_item_background).cacheInMemory(true).cacheOnDisc(true)
                    .build();
            for (int i = 0; i < num; i++) {
                String ss = sslist.get(i);
                ImageView tmp2 = (ImageView) inflater.inflate(R.layout.gallery_item, mGalleryBackground,
                        false);

                tmp2.setTag(i);
                tmp2.setOnClickListener(mScreenShotClickListener);

                ImageUtils.download(mActivity, ss, tmp2, options);
                mGalleryBackground.addView(tmp2);
            }

            if (mGalleryBackground.getParent() instanceof HorizontalScrollView) {
                HorizontalScrollView mChildView = (HorizontalScrollView) mGalleryBackground.getParent();
            }
        }
    }

    private void initMoreAppView(ArrayList<ProductInfo> moreApps) {
        if (moreApps == null || moreApps.size() == 0) return;
    }

    private void initProductInfo(ProductDetail product) {
        TextView mVersion = (TextView) mActivity.findViewById(R.id.app_version);
        // Names over 18 characters are cut to 13 plus "...": a 20-character name becomes 16
        // characters, and the change is written back into the product.
        if (product.getVersionName().length() > 18) {
            product.setVersionName(product.getVersionName().substring(0, 13) + "...");
        }
        mVersion.setText(getString(R.string.label_version, product.getVersionName()));
        TextView mSize = (TextView) mActivity.findViewById(R.id.app_size);
        mSize.setText(getString(R.string.label_size, StringUtils.formatSize(product.getAppSize())));
        TextView mSubCate = (TextView) mActivity.findViewById(R.id.app_sub_category);
        mSubCate.setText(mProductDetail.getSubCategory());
    }

    public void initViews(ProductDetail product) {
        // The same object as mProductDetail, which initProductInfo reads for the subcategory.
        mProductDetail = product;
        initGallery(product);
        initProductInfo(product);
        initDescriptionView(product);
        // This also runs from onCreateView; running it again sets the adapter and item listener
        // anew.
        initProductListView(product);

        mIsLoaded = true;

        // Runs last, after initDescriptionView has found mShowTagButton, whose size it reads.
        initAnim();
    }
    private void initProductListView(final ProductDetail product) {
        // thisView must already be inflated, so this needs onCreateView to have run.
        mListView = (NoScrollListView) thisView.findViewById(android.R.id.list);
        mIv =(ImageView)thisView.findViewById(R.id.gallery_split_line_list);
        List<GiftInfo> giftInfos = product.getGiftInfos();
        // The adapter, list and split line are shown only when the product has gifts; otherwise
        // they keep their visibility from the layout.
        if (product != null && giftInfos != null && giftInfos.size() != 0){
            mProductDetailFragmentAdapter = new ProductDetailFragmentAdapter(
                    getActivity(),product.getGiftInfos());
            mListView.setAdapter(mProductDetailFragmentAdapter);
            mListView.setVisibility(View.VISIBLE);
            mIv.setVisibility(View.VISIBLE);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mListView = (NoScrollListView) parent;
                GiftInfo item = (GiftInfo) mListView.getItemAtPosition(position);
                Intent intent2 = new Intent(getActivity(), CardDetailActivity.class);
                // REORDER_TO_FRONT brings a running card detail screen to the front instead of
                // starting another.
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent2.putExtra("intent_url", "http://cards.appstore.example/details/" + item.getId());
                intent2.putExtra("intent_title", item.getName());
                intent2.putExtra("intent_pid", product.getPid());
                intent2.putExtra("intent_packagename", item.getPackageName());
                intent2.putExtra("intent_apk_name", item.getApkName());
                intent2.putExtra("intent_icon_url", item.getIconUrl());
                startActivity(intent2);
                // Reports the gift click with codes 9002 and 2122 and the product pid.
                MarketAPI.ClientEventReport(mActivity, 9002, 2122, null, mProductDetail.getPid());


            }
        });
    }
    private void initRatingView() {
        mMyRating = (RatingBar) mActivity.findViewById(R.id.rb_myrating);
        mRanking = (TextView) mActivity.findViewById(R.id.tv_ranking);
        mMyRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
                // A user who is not logged in is sent to the login screen, and the rating is not
                // sent.
                if (!mSession.isLogin()) {
                    Utils.gotoLogin(mActivity);

                } else {
                    // The float rating is cut to an int; values outside 1 to 5 leave the ranking
                    // text as it is.
                    switch ((int) rating) {
                        case 1:
                            mRanking.setText(R.string.label_ranking_1);
                            break;
                        case 2:
                            mRanking.setText(R.string.label_ranking_2);
                            break;
                        case 3:
                            mRanking.setText(R.string.label_ranking_3);
                            break;
                        case 4:
                            mRanking.setText(R.string.label_ranking_4);
                            break;
                        case 5:
                            mRanking.setText(R.string.label_ranking_5);
                            break;
                        default:
                            break;
                    }
                    long now = System.currentTimeMillis();
                    // mLastRatingTime stays 0 until refreshRatingView sets it to 1, so nothing is
                    // sent before then; after a send, changes within 2000 ms of it are ignored.
                    if (mLastRatingTime != 0 && (now - mLastRatingTime) > 2000) {
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mProductDetail != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("rating", (int) rating);
                                    // Request 4 goes through initLoader with the rating after a
                                    // 2000 ms delay, only if the product is still held.
                                    getLoaderManager().initLoader(4, bundle,
                                            ProductDetailFragment.this);
                                }
                            }
                        }, 2000);
                        mLastRatingTime = now;
                    }
                }
            }
        });
    }

    private void loadTags(HashMap<String, ArrayList<TagsInfo>> tagsMap, Activity activity) {

        // Feature tags are filled first, then the scan results.
        addCList(tagsMap, activity);

        addSList(tagsMap, activity);
    }

    private void addSList(HashMap<String, ArrayList<TagsInfo>> tags, Activity activity) {
        LinearLayout mList = (LinearLayout)activity.findViewById(R.id.detail_safe_tags);
        ArrayList<TagsInfo> infos = tags.get("s_list");
        // The "s_list" entry must be present; when it is empty the arrow is made INVISIBLE, so its
        // space stays.
        if (infos.size() == 0) {
            mShowTagButton.setVisibility(View.INVISIBLE);

        } else {
            for (int i = 0; i < infos.size(); i++) {
                final TagsInfo info = infos.get(i);
                // Each known tag id maps to its own row; showSafeTags(layout, status) reveals the
                // row and its status marker, and ids not listed are ignored.
                if (info.getTagId().equals("360")) {
                    showSafeTags((LinearLayout)activity.findViewById(R.id.ll360), info.getStatus());
                    // For this model string the label is rewritten without spaces to fit the row.
                    if (mSession.getModel()!=null&&mSession.getModel().equals("MI+2")) {
                        TextView tv = (TextView) activity.findViewById(R.id.tv360safe);
                        String str = (String) tv.getText();
                        tv.setText(str.replaceAll(" ", ""));
                    }

                } else if (info.getTagId().equals("tencent")) {
                    showSafeTags((LinearLayout)activity.findViewById(R.id.lltx), info.getStatus());
                } else if (info.getTagId().equals("netqin")) {
                    showSafeTags((LinearLayout)activity.findViewById(R.id.llwq), info.getStatus());
                } else if (info.getTagId().equals("rising")) {
                    showSafeTags((LinearLayout)activity.findViewById(R.id.llrx), info.getStatus());
                } else if (info.getTagId().equals("lbe")) {
                    showSafeTags((LinearLayout)activity.findViewById(R.id.llleb), info.getStatus());
                    if (mSession.getModel()!=null&&mSession.getModel().equals("MI+2")) {
                        TextView tv = (TextView) activity.findViewById(R.id.tvleb);
                        String str = (String) tv.getText();
                        tv.setText(str.replaceAll(" ", "").replaceAll("：", " :"));
                    }

                }
            }
            // The arrow and hot area become clickable only when there is at least one scan result.
            mShowTagButton.setVisibility(View.VISIBLE);
            mShowTagButton.setOnClickListener(this);
            mShowTagButtonHotArea.setOnClickListener(this);
        }
    }

    /**
     * Delays the rating request posted from the rating listener.
     */
    private Handler mHandler = new Handler();
    /**
     * 0 blocks rating requests; refreshRatingView sets 1 to allow them, and each send stores its
     * time.
     */
    private long mLastRatingTime = 0;

    /**
     * Returns true when the full text is taller than the short view, showing the short one;
     * otherwise the full text shows and the button stays hidden.
     */
    private boolean measureDescription(TextView shortDescription, TextView longDescription) {
        boolean flag = false;
        int height = shortDescription.getHeight();
        if (longDescription.getHeight() > height) {
            shortDescription.setVisibility(View.VISIBLE);
            longDescription.setVisibility(View.GONE);
            flag = true;
        } else {
            shortDescription.setVisibility(View.GONE);
            longDescription.setVisibility(View.VISIBLE);
        }

        return flag;
    }

    private void recycleImage() {
        if (mGalleryBackground != null) {
            // Removes the screenshot views without asking for a new layout pass.
            mGalleryBackground.removeAllViewsInLayout();
            mGalleryBackground = null;
        }
    }

    private void refreshRatingView(int rating) {
        if (rating > 0) {
            mMyRating.setRating(rating);
        }
        // Any non-zero value, such as 1, lets the next rating change through, since the current
        // time minus 1 is far above 2000.
        mLastRatingTime = 1;
    }

    private void showSafeTags() {
        // Only GONE counts as closed; a panel that is VISIBLE or INVISIBLE gets closed by this
        // call.
        if (mSafeTags.getVisibility() == View.GONE) {
            mSafeTags.setVisibility(View.VISIBLE);
            mShowTagButton.setImageBitmap(mUpArrow);
        } else {
            mSafeTags.setVisibility(View.GONE);
            mShowTagButton.setImageBitmap(mDownArrow);
        }
    }

    private void showSafeTags(LinearLayout layout, int status) {
        layout.setVisibility(View.VISIBLE);
        // Children 2, 3 and 4 of the row are the markers for status 1, 0 and -1; other statuses
        // show the row with no marker.
        switch (status) {
            case 1:
                layout.getChildAt(2).setVisibility(View.VISIBLE);
                break;
            case 0:
                layout.getChildAt(3).setVisibility(View.VISIBLE);
                break;
            case -1:
                layout.getChildAt(4).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showTagsViewIfNeed(Object data) {

        // Only the first tags response is stored and loaded into views; later calls reuse it and
        // re-read only "r_list".
        if (tagsMap == null) {
            tagsMap = (HashMap<String, ArrayList<TagsInfo>>) data;
            loadTags(tagsMap, mActivity);

        }
        View mTagLayout = mActivity.findViewById(R.id.tag_layout);
        Object infos = ((HashMap<?, ?>) tagsMap).get("r_list");
        // A missing, non-list or empty "r_list" hides the whole related-tags layout.
        if (infos instanceof List<?>) {
            if (((List<?>) infos).size() != 0) {
                CategoryTagView mTagsView = (CategoryTagView)mActivity.findViewById(R.id.tv_tagview);
                mTagsView.setTags((List<TagsInfo>) infos);
                mTagsView.setTagsViewOnClickListener(this);
                mTagLayout.setVisibility(View.VISIBLE);
            } else {
                CategoryTagView mTagsView = (CategoryTagView)mActivity.findViewById(R.id.tv_tagview);
                mTagsView.setClickable(false);
                mTagLayout.setVisibility(View.GONE);
            }
        } else {
            mTagLayout.setVisibility(View.GONE);
        }
    }

    private void toggleMoreButton() {
        // Cleared on every toggle, and nothing in this class sets it back to true.
        IS_CHANGE_SCROLL = false;
        // Starts from the short view, as measureDescription leaves it when the text overflows; the
        // arrow points up while the full text is shown.
        if (mIsShortDescription) {
            mShortDescription.setVisibility(View.GONE);
            mLongDescription.setVisibility(View.VISIBLE);
            mMoreButton.setImageBitmap(mUpArrow);
        } else {
            mShortDescription.setVisibility(View.VISIBLE);
            mLongDescription.setVisibility(View.GONE);
            mMoreButton.setImageBitmap(mDownArrow);
        }
        mIsShortDescription = !mIsShortDescription;
    }

}
