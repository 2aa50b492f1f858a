/*
 * Shows a product's detail page. It reads the launching intent's data URI and extras to pick a
 * product id or package name, then requests the detail through MarketAPI. When a detail arrives in
 * onSuccess, a message to mHandler reveals the favorite and share buttons and swaps a
 * ProductFragment in place of the loading view. The favorite button toggles the package in the
 * session's store list, and the share button opens a chooser for Sina Weibo through ShareSDK or
 * the WeChat timeline. SDK callbacks, a background icon download and a local broadcast all report
 * back to the handler or dialog, and these handlers read mProduct, so they rely on the detail
 * having arrived first.
 */
package com.galnovio.gfan.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.ApiResponse;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.fragment.ProductFragment;
import com.galnovio.gfan.ui.widget.MyDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class ProductDetailActivity extends FragmentActivity implements ApiAsyncTask.ApiRequestListener,
        LoaderManager.LoaderCallbacks<ApiResponse>, WeiboActionListener {

    /**
     * Action token in a "p" URI parameter that selects lookup by package name.
     */
    private final static String ACTION_PACKAGE_NAME = "pkgName";

    /**
     * Serves both as the query key of download links and as the "p" action token for lookup by id.
     */
    private final static String ACTION_PID = "pid";

    /**
     * Query key holding the product name in download links.
     */
    private final static String PARAM_TITLE = "appName";

    /**
     * Page path handed in by the caller, or the home UI code when none was given; getAllPagePath
     * appends this page's code to it.
     */
    private String prePagePath;

    /**
     * Set from the first successful detail response only; the button and share handlers all
     * dereference it.
     */
    private ProductDetail mProduct;

    private String mProductName;

    private String mProductId;

    private String mProductPackageName;

    /**
     * Source type sent with id lookups; onCreate defaults it to "0" when it sends the id request
     * itself.
     */
    private String mProductSource;

    /**
     * True when the data URI authority is exactly "download"; passed to the fragment in its
     * arguments.
     */
    private boolean mDownloadFlag;

    private ProgressBar mProgressBar;

    private ProductFragment mProductFragment;

    private ImageView mFavorite;

    private ImageView mShares;

    private TextView mTitleView;

    private boolean isFirstIn = true;

    /**
     * WeChat thumbnail, written by the download thread and read in the WEIXIN_BITMAP case.
     */
    private Bitmap mWeiXinBM;

    private RelativeLayout mTopView;

    private BroadcastReceiver mShareReceiver;

    private ImageView mBackImageView;

    /**
     * Progress dialog for the current share; each share creates a new one and a handler case
     * cancels it.
     */
    private ProgressDialog dialog;

    private Session mSession;

    /**
     * Handler message codes; the values only need to differ from each other, since msg.what picks
     * the case.
     */
    private static final int WEIBO_SUCCESS = 1;

    private static final int WEIBO_FAIL = 2;

    private static final int WEIBO_ONCANCEL = 4;

    private static final int WEIXIN_BITMAP = 3;

    private static final int ACTION_LOAD_DETAIL = 0;

    /**
     * Share chooser; closed by its back view, a successful Weibo share or the WeChat success
     * broadcast.
     */
    private MyDialog myDialog;

    private View canvas;

    /**
     * Created on the thread that builds the activity, so every case runs on the main thread and
     * may touch views. msg.obj is set only by the Weibo callbacks; for other codes the cast yields
     * null and is unused.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            AbstractWeibo weibo = (AbstractWeibo) msg.obj;
            switch (msg.what) {
                case ACTION_LOAD_DETAIL:
                    // Reveals both buttons. Without a store list it requests one, and the reply
                    // (code 56) in onSuccess can set the checked icon later.
                    if (mFavorite != null || mSession != null) {
                        mFavorite.setVisibility(View.VISIBLE);
                        mShares.setVisibility(View.VISIBLE);
                        if (!mSession.isGetStore()) {
                            MarketAPI.getStoreAppList(ProductDetailActivity.this, ProductDetailActivity.this);
                        }
                        // Wrapping the dash-joined list and the package in dashes matches whole
                        // entries: list "a.b-c.d" becomes "-a.b-c.d-", which contains "-c.d-" but
                        // not "-b-".
                        if (mSession.isGetStore() && ("-" + mSession.getStoreApps() + "-").contains("-" + mProduct.getPackageName() + "-")) {
                            mFavorite.setImageResource(R.drawable.store_checked);
                        }
                    }
                    // Called in every ACTION_LOAD_DETAIL message, whatever happened in the branch
                    // above.
                    loadProductFragment();
                    break;
                case WEIBO_SUCCESS:
                    // Success closes the chooser and the progress dialog; failure and cancel close
                    // only the progress dialog, so the chooser stays open for another try.
                    myDialog.dismiss();
                    dialog.cancel();
                    showToast(weibo.getName(), true);
                    break;
                case WEIBO_FAIL:
                    dialog.cancel();
                    showToast(weibo.getName(), false);
                    break;
                case WEIBO_ONCANCEL:
                    dialog.cancel();
                    break;

                // Posted once the download thread has tried the icon; when that gave null, the
                // bundled app icon becomes the thumbnail.
                case WEIXIN_BITMAP:
                    if (null != mWeiXinBM) {
                        sendReq(ProductDetailActivity.this,
                                getString(R.string.weixin_product_detail_text, mProduct.getName()), mWeiXinBM);
                        dialog.cancel();
                    } else {
                        mWeiXinBM = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
                        sendReq(ProductDetailActivity.this,
                                getString(R.string.weixin_product_detail_text, mProduct.getName()), mWeiXinBM);
                        dialog.cancel();
                    }
                    break;

            }
        }
    };

    /**
     * Reads the data URI and starts the lookup it names. It returns false when it has started one,
     * so onCreate must not start another, and true when onCreate should use its default. Loader id
     * 11 looks up by id and 23 by package name.
     */
    private boolean checkBarcode(Intent intent) {
        Uri uri = intent.getData();
        boolean isGo = true;
        if (uri != null) {
            // A market URI goes to package lookup, using the package name onCreate already took
            // from its "id" query.
            if (uri.getScheme().equals("market")) {
                getSupportLoaderManager().initLoader(23, null, ProductDetailActivity.this);
                isGo = false;
            } else if ("download".equalsIgnoreCase(uri.getAuthority())) {
                mProductId = uri.getQueryParameter(ACTION_PID);
                String tile = uri.getQueryParameter(PARAM_TITLE);
                mProductName = tile;
                getSupportLoaderManager().initLoader(11, null, ProductDetailActivity.this);
                isGo = false;
            } else {
                // Otherwise the "p" parameter is read as "action:value": "pid:123" loads id 123
                // and "pkgName:com.x" loads package com.x. A value with no colon, or an unknown
                // action, leaves isGo true.
                HashMap<String, String> map = Utils.parserUri(uri);
                if (null != map) {
                    String parentTag = map.get("p");
                    if (!TextUtils.isEmpty(parentTag)) {
                        String[] p = parentTag.split(":");
                        if (null == p || p.length < 2) {
                            isGo = true;
                        } else {
                            String action = p[0];
                            String param = p[1];
                            if (ACTION_PID.equalsIgnoreCase(action)) {
                                mProductId = param;
                                getSupportLoaderManager().initLoader(11, null, ProductDetailActivity.this);
                                isGo = false;
                            } else if (ACTION_PACKAGE_NAME.equalsIgnoreCase(action)) {
                                mProductPackageName = param;
                                getSupportLoaderManager().initLoader(23, null, this);
                                isGo = false;
                            }
                        }
                    }
                }
            }
        }
        return isGo;
    }

    /**
     * Finds the header views and sets the title; it runs again after the detail loads, re-finding
     * the views and setting a new back listener.
     */
    private void initActionBar(String title) {

        mTopView = (RelativeLayout) findViewById(R.id.detail_top);
        mTitleView = (TextView) mTopView.findViewById(R.id.title);
        mTitleView.setText(title);

        mBackImageView = (ImageView) mTopView.findViewById(R.id.back);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Wires the favorite and share buttons; both handlers read mProduct, which is set only by a
     * detail response.
     */
    private void innt() {
        mFavorite = (ImageView) findViewById(R.id.title_collection);
        mShares = (ImageView) findViewById(R.id.title_share);
        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not logged in opens the login screen as a new task; with no store list yet, it
                // refetches the list and tells the user it is not there yet.
                if (!mSession.isLogin()) {
                    Intent intent = new Intent(ProductDetailActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (!mSession.isGetStore()) {
                    MarketAPI.getStoreAppList(ProductDetailActivity.this, ProductDetailActivity.this);
                    Utils.makeEventToast(ProductDetailActivity.this, "还没取到收藏列表", false);
                } else {
                    // Toggles locally: an already stored package reports event 2120, is removed
                    // and gets the disabled icon; otherwise it reports 2119, is added and gets the
                    // checked icon.
                    if (("-" + mSession.getStoreApps() + "-").contains("-" + mProduct.getPackageName() + "-")) {
                        MarketAPI.ClientEventReport(ProductDetailActivity.this,
                                ProductDetailActivity.this.getPageCode(), 2120, null, mProduct.getPackageName());
                        Utils.makeEventToast(ProductDetailActivity.this, "取消收藏成功", false);
                        mSession.removeStoreApps(mProduct.getPackageName());
                        mFavorite.setImageResource(R.drawable.store_disabled);
                    } else {
                        MarketAPI.ClientEventReport(ProductDetailActivity.this,
                                ProductDetailActivity.this.getPageCode(), 2119, null, mProduct.getPackageName());
                        Utils.makeEventToast(ProductDetailActivity.this, "收藏成功", false);
                        mSession.putStoreApps(mProduct.getPackageName());
                        mFavorite.setImageResource(R.drawable.store_checked);
                    }
                }
            }
        });

        mShares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketAPI.ClientEventReport(ProductDetailActivity.this, ProductDetailActivity.this.getPageCode(),
                        2121, null, mProduct.getPackageName());
                // MyDialog passes clicks on its views to this listener, told apart by view id.
                myDialog = new MyDialog(ProductDetailActivity.this, R.style.MyDialog, new MyDialog.MyDialogListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.dialog_back:
                                myDialog.dismiss();
                                break;
                            case R.id.weibo_image:
                                // Weibo sharing needs mImageUrl, the first screenshot URL; without
                                // one the click does nothing.
                                if (mImageUrl != null) {
                                    mShareProgressDialog();
                                    AbstractWeibo weibo = AbstractWeibo.getWeibo(ProductDetailActivity.this,
                                            "SinaWeibo");
                                    SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                                    sp.imageUrl = mImageUrl;
                                    sp.text = getString(R.string.product_detail_text, mProduct.getName(),
                                            mProduct.getPid());
                                    weibo.setWeiboActionListener(ProductDetailActivity.this);
                                    weibo.share(sp);
                                }
                                break;
                            case R.id.weixin_image:
                                // The icon is fetched on a new thread, and the WEIXIN_BITMAP
                                // handler case then sends the request on the main thread. Without
                                // WeChat installed, only a toast is shown.
                                if (api.isWXAppInstalled()) {
                                    mShareProgressDialog();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            mWeiXinBM = Utils.returnBitMap(mProduct.getIconUrl());
                                            // onDestroy nulls mHandler, so this check drops the
                                            // post when the activity is gone.
                                            if (mHandler != null) {
                                                mHandler.sendEmptyMessage(WEIXIN_BITMAP);
                                            }
                                        }
                                    }).start();
                                } else {
                                    Utils.makeEventToast(ProductDetailActivity.this, "请先安装微信，再来分享！", false);
                                }
                            default:
                                break;
                        }
                    }

                    // Neither touch nor back can close it, so it stays until a handler case
                    // cancels it.
                    private void mShareProgressDialog() {
                        dialog = new ProgressDialog(ProductDetailActivity.this);
                        dialog.setTitle("正在分享中");
                        dialog.setMessage("请稍后...");
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
                myDialog.show();
            }
        });
    }

    /**
     * WeChat API handle, created and registered in onCreate and nulled in onDestroy.
     */
    private IWXAPI api;

    /**
     * First screenshot URL of the product, the image shared to Weibo.
     */
    private String mImageUrl;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        Intent intent = getIntent();
        mSession = Session.get(this);
        Uri uri = intent.getData();
        if (uri != null) {
            // A data URI gives the package via "id" and the product via "pid"; the "extra.key.pid"
            // extra is used only when no pid came from the URI.
            mProductPackageName = uri.getQueryParameter("id");
            mProductId = uri.getQueryParameter("pid");

            if ("download".equals(uri.getAuthority())) {
                mDownloadFlag = true;
            }
        } else {
            mProductPackageName = intent.getStringExtra("extra.key.package.name");
        }
        mProductName = intent.getStringExtra("extra.key.name");
        if (TextUtils.isEmpty(mProductId)) {
            mProductId = intent.getStringExtra("extra.key.pid");
        }
        mProductSource = intent.getStringExtra("extra.key.source.type");

        initActionBar(mProductName);
        // The title is set from extras first; checkBarcode may start its own lookup, and only when
        // it returns true does onCreate choose one below.
        boolean isGo = checkBarcode(intent);

        if (isGo) {
            // With no package name, the lookup is by id with source "0" if none was given;
            // otherwise it is by package through loader 23.
            if (TextUtils.isEmpty(mProductPackageName)) {
                if (TextUtils.isEmpty(mProductSource)) {
                    mProductSource = "0";
                }
                MarketAPI.getProductDetailWithId(this.getApplicationContext(), this, -1, mProductId,
                        mProductSource);
            } else {
                getSupportLoaderManager().initLoader(23, null, ProductDetailActivity.this);
            }
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mProgressBar.setIndeterminateDrawable(new LoadingDrawable(this));
        mProgressBar.setVisibility(View.VISIBLE);

        // Callers may pass the page path they came from; without it the home UI code is used.
        prePagePath = getIntent().getStringExtra("download.page.path");

        if (TextUtils.isEmpty(prePagePath)) {
            prePagePath = String.valueOf(HomeUiManager.getInstance().getCode());
        }

        canvas = findViewById(R.id.canvas);
        innt();

        // SDKs are set up last, and the receiver lets a WeChat share success broadcast close the
        // chooser.
        AbstractWeibo.initSDK(this);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        api.registerApp("YOUR_WEIXIN_APP_ID");
        registerWeixinShareOkRecv();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Serves only to start a request: the id picks the MarketAPI call. It returns null, and
     * results come through onSuccess or onError, not onLoadFinished.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle arg1) {
        if (11 == id) {
            MarketAPI
                    .getProductDetailWithId(this.getApplicationContext(), this, -1, mProductId, mProductSource);
        } else if (23 == id) {
            MarketAPI.getProductDetailWithPackageName(this.getApplicationContext(), this, -1, mProductPackageName);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {

    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {
    }

    /**
     * Nulling mHandler stops later thread and SDK callbacks from posting. The receiver is
     * unregistered from the same LocalBroadcastManager it was registered with.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.api = null;
        this.mProductFragment = null;
        this.mProduct = null;
        this.mProductName = null;
        this.mProductId = null;
        this.mProductPackageName = null;
        this.mProductSource = null;
        this.mProgressBar = null;
        this.mDownloadFlag = false;
        this.mHandler = null;

        this.mBackImageView = null;
        this.mTopView = null;
        this.mTitleView = null;
        this.mFavorite = null;
        this.mSession = null;
        if (mShareReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mShareReceiver);
        }
        mShareReceiver = null;
    }

    /**
     * Page code used in every event report this activity sends.
     */
    public int getPageCode() {
        return 9002;
    }

    public String getPrePagePath() {
        return prePagePath;
    }

    /**
     * For example, prePagePath "3" gives "3,9002".
     */
    public String getAllPagePath() {
        return prePagePath + "," + getPageCode();
    }

    /**
     * Codes 55 and 56 fail silently. Any other failure, such as a detail request, shows a toast
     * chosen by error type and closes the activity.
     */
    @Override
    public void onError(int code, int error, Object data) {
        switch (code) {
            case 55:
            case 56:
                break;

            default:
                if (error == ApiAsyncTask.TIMEOUT_ERROR) {
                    Utils.makeEventToast(getApplicationContext(), getString(R.string.no_data), false);
                } else if (error == ApiAsyncTask.BUSINESS_ERROR) {
                    Utils.makeEventToast(getApplicationContext(), getString(R.string.no_available_app), false);
                } else {
                    Utils.makeEventToast(getApplicationContext(), getString(R.string.service_unavailable), false);
                }
                finish();

                break;
        }
    }

    @Override
    public void onSuccess(int code, Object data) {
        switch (code) {

            case 11:
            case 23:
                // Only the first detail is kept; later detail responses neither replace it nor
                // reload the fragment.
                if (null == mProduct) {
                    mProduct = (ProductDetail) data;
                    if (!isFinishing() && null != mHandler) {
                        mHandler.sendEmptyMessage(ACTION_LOAD_DETAIL);
                    }
                    // The first screenshot, when present, becomes the Weibo share image.
                    if (mProduct.getScreenshot()[0] != null) {
                        mImageUrl = mProduct.getScreenshot()[0].toString();
                    }
                }
                break;
            case 56:
                // Code 56 carries the store list as a string and saves it to the session; this
                // path can set the checked icon but never clears it.
                String list = (String) data;
                mSession.setStoreApps(list);
                if (list.contains(mProduct.getPackageName())) {
                    mFavorite.setImageResource(R.drawable.store_checked);
                }
                break;
        }
    }

    /**
     * With neither a detail nor a fragment it shows a not-found toast and goes back. Otherwise it
     * puts the fragment in the loading container; the fragment is built once, with the detail and
     * download flag as arguments.
     */
    private void loadProductFragment() {
        if (null == mProductFragment && null == mProduct) {
            Utils.makeEventToast(getApplicationContext(), getString(R.string.label_not_found), true);
            this.onBackPressed();
        } else {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // The transaction is never put on the back stack, so back leaves the activity instead
            // of returning to the loading view.
            trans.disallowAddToBackStack();

            Bundle bundle = new Bundle();
            bundle.putSerializable("extra.product.detail", mProduct);
            bundle.putBoolean("extr.product.downlad", this.mDownloadFlag);

            if (null == mProductFragment) {
                mProductFragment = (ProductFragment) Fragment.instantiate(this,
                        ProductFragment.class.getName(), bundle);
            }
            trans.replace(R.id.product_detail_layout_loading, mProductFragment);
            // commitAllowingStateLoss lets the commit go through after state was saved. If it
            // still throws, the title and spinner stay as they were.
            if (!isFinishing()) {
                try {
                    trans.commitAllowingStateLoss();
                } catch (Exception e) {
                    Utils.D("fragment commit has meet some problem,this detailactivity has been force closed");
                    return;
                }

                mProductName = mProduct.getName();
                initActionBar(mProductName);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports event 1006 on each start, including returns from other screens.
        MarketAPI.ClientEventReport(this, this.getPageCode(), 1006, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // TCAgent pause and resume are paired with the activity lifecycle.
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }

    public boolean getCache() {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home item behaves like back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // finish follows the default back handling so the activity always closes.
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity before the key is passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 分享微信
    public void sendReq(Context context, String text, Bitmap thumb) {
        // Builds a WeChat webpage message linking to the product's page by pid, titled with text,
        // with thumb as thumbnail. It posts to the timeline scene, using the current time as the
        // transaction id.
        String url = "http://mobile.appstore.example/details/" + mProduct.getPid();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = text;
        msg.thumbData = Utils.getBitmapBytes(thumb, false);
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    @Override
    public void onComplete(AbstractWeibo weibo, int action, HashMap<String, Object> res) {
        // Each ShareSDK callback only packs the weibo and action into a Message, and mHandler
        // deals with the dialogs on the main thread.
        Message msg = new Message();
        msg.what = WEIBO_SUCCESS;
        msg.arg2 = action;
        msg.obj = weibo;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }

    }

    private void showToast(String name, boolean success) {
        // Picks a label by platform name, then appends the success or failure text. An unknown
        // name gives only a space and the status, and an empty name shows nothing.
        String text = "";
        if (!TextUtils.isEmpty(name)) {
            if ("QZone".equals(name))
                text = getResources().getString(R.string.share_qzone);
            else if ("SinaWeibo".equals(name))
                text = getResources().getString(R.string.share_sinaweibo);
            else if ("TencentWeibo".equals(name))
                text = getResources().getString(R.string.share_tencentweibo);
            if (success) {
                text += " " + getResources().getString(R.string.sociality_share_success);
            } else {
                text += " " + getResources().getString(R.string.sociality_share_faile);
            }
            Utils.makeEventToast(ProductDetailActivity.this, text, true);
        }
    }

    @Override
    public void onError(AbstractWeibo weibo, int action, Throwable t) {
        // Failure is handed to the handler, which closes only the progress dialog and shows a
        // failure toast.
        Message msg = new Message();
        msg.what = WEIBO_FAIL;
        msg.arg2 = action;
        msg.obj = weibo;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCancel(AbstractWeibo weibo, int action) {
        // Cancel closes only the progress dialog, with no toast.
        Message msg = new Message();
        msg.what = WEIBO_ONCANCEL;
        msg.arg2 = action;
        msg.obj = weibo;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /** 注册微信分享成功的广播 */
    private void registerWeixinShareOkRecv() {
        // The receiver is created once and registered for the local "weixin_share_ok" action; all
        // it does is close the share chooser.
        if (mShareReceiver == null) {
            mShareReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter("weixin_share_ok");
        LocalBroadcastManager.getInstance(this).registerReceiver(mShareReceiver, filter);
    }
}
