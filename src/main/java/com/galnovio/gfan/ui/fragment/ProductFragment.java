/*
 * Shows one product's detail page: a header, an action bar that downloads, installs or opens the
 * app, and three tabbed child pages for details, comments and recommendations. onCreate reads the
 * product from the arguments and registers with the shared Session as an observer. onCreateView
 * wires the tab host to a ViewPager through TabsAdapter. onActivityCreated binds the action bar
 * views and works out the starting status. A click goes through onClick to handleAction, which
 * asks the server for a download URL; onSuccess turns the reply into a DownloadManager request,
 * and Session notifications reach update and refreshDownloadingStatus, which keep mCurrentStatus
 * and the visible bar in step until onDestroyView unregisters.
 */
package com.galnovio.gfan.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.HttpClientFactory;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.common.vo.TagsInfo;
import com.galnovio.gfan.common.widget.FragmentTabHostImpl;
import com.galnovio.gfan.common.widget.NestedScrollView;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.DownloadPopView;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.ProductInfo;

import org.apache.http.HttpStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Product detail fragment.
 */
public class ProductFragment extends Fragment implements View.OnClickListener, ApiAsyncTask.ApiRequestListener, Observer, Animation.AnimationListener {
    private static final String TAG = ProductFragment.class.getSimpleName();
    private static final int APP_DETAIL_CTAGS_NORMALICON = 0;
    private static final int APP_DETAIL_CTAGS_SPACIALICON = 1;

    private Session mSession;
    private DownloadInfo mDownloadInfo;

    private RadioGroup mFakeTabHost;
    private FragmentTabHostImpl mTabHost;
    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    public static RelativeLayout toprl;
    public static RelativeLayout.LayoutParams lp;

    private ProductDetailActivity mActivity;

    /**
     * Package names the Session reports as being installed at the moment; read in onCreate and
     * checked in initAppStatus and refreshDownloadingStatus, where a match overrides the other
     * states with STATUS_INGINSTALL.
     */
    private HashSet ingInstallPackageName;
    public static int SCROLL_LIMIT;
    /**
     * The resource of the product's detailed information
     */
    private ProductDetail mProductDetail;
    /**
     * Recommended apps for the pop-up shown after a download is started; set from outside through
     * setmMoreApps, and initPopRecommendApp reads its size without a null check, so it is expected
     * to be set before the action button is used in the normal or update state.
     */
    private ArrayList<ProductInfo> mMoreApps;
    private View mDownloadBar;
    /**
     * Refers to the same info_action_1 view as mActionButton; switchAppStatus hides it while a
     * download is running, paused or failed and shows it in every other state.
     */
    private View mControlDownload;
    private ProgressBar mProgressBar;
    private ImageView mStatusIcon;
    private TextView mStatusInfo;

    private TextView mActionButtonTextView;
    private ImageView mActionButtonImageView;
    private RelativeLayout mActionButton;

    /**
     * Read from the fragment arguments; when true, initProductInfo starts the download as soon as
     * the views are bound, and onStop closes the shared HTTP client.
     */
    private boolean mDownloadFlag;
    /**
     * True only in the radio-group tab mode; in that mode the running-download text leaves out the
     * remaining size.
     */
    private boolean mIsMultiPanel;

    // Current and initial status of the product
    private int mCurrentStatus;
    /**
     * mInitStatus is derived by initAppStatus from the Session's update, installed and installing
     * lists, while mCurrentStatus follows the download and falls back to mInitStatus when the
     * download manager reports nothing more specific.
     */
    private int mInitStatus;

    /**
     * Fragment-local states held in mCurrentStatus and mInitStatus; they are separate from the
     * DownloadManager.Impl status codes, which refreshDownloadingStatus maps onto them.
     */
    private static final int STATUS_NORMAL = 0;
    private static final int STATUS_INSTALLED = 1;
    private static final int STATUS_UPDATE = 2;
    private static final int STATUS_DOWNLOADED = 3;
    private static final int STATUS_UPDATE_DOWNLOADED = 4;
    private static final int STATUS_DOWNLOADING = 5;
    private static final int STATUS_ERROR = 6;
    private static final int STATUS_PAUSED = 7;
    private static final int STATUS_INGINSTALL = 8;

    private final int ANIMATION_PROGRESSBAR_TIMES = 300;
    private final int ANIMATION_PROGRESSBAR_COUNT = 2;

    /**
     * Comment-area view that onPageSelected shows only while page 1, the comments tab, is
     * selected.
     */
    public View subView;
    private DownloadPopView popView;
    private TextView detailTab;
    private TextView commentTab;
    private TextView recommendTab;

    /**
     * Adapter for the recommended-apps pop-up; created empty in onCreate, attached as an observer
     * from onStart to onStop, filled by initPopRecommendApp and cleared in onDestroy.
     */
    private CommonListAdapter adapter;
    
    private ImageView mShowTagButton;
    private HashMap<String, ArrayList<TagsInfo>>  tagsMap;
    
    // 布局
    public View mSafeTags;
    private LinearLayout ln;
    private RelativeLayout topbar;

    /**
     * Create new download request with product's detailed information. It will
     * do the steps: 1. Warn if the downloaded file already exists.
     *
     * 2. Prompt users sign is different.
     *
     * 3. Get download information and start download.
     *
     */
    private void executeDownload() {
        // An existing Session download entry whose file is still on disk stops the whole request
        // with a toast, so no second URL request is made for the same package.
        boolean exist = false;
        DownloadInfo info = mSession.getDownloadingList().get(mProductDetail.getPackageName());
        if (info != null) {
            exist = Utils.isFileExist(info.mFilePath);
        }
        if (exist) {
            Utils.makeEventToast(mActivity, getString(R.string.warning_comment_later), false);
        } else {
            // For a package already installed, the signature of the installed copy is compared
            // with the product's RSA MD5; a mismatch needs the user's confirmation before anything
            // is requested.
            if (mSession.getInstalledApps().contains(mProductDetail.getPackageName())) {
                if (!Utils.isSameSign(mActivity, mProductDetail.getPackageName(), mProductDetail.getRsaMd5())) {
                    // The download request is made only from the OK callback; cancelling the
                    // dialog leaves the Session and the fragment state unchanged.
                    Dialog mVersionCheckDialog = DialogUtil.createComfirmDownloadDialog(mActivity, true,
                            new DialogUtil.WarningDialogListener() {
                                @Override
                                public void onWarningDialogOK(int position) {
                                    // When addDownload returns false, no event is reported and no
                                    // URL is requested; the same guard is used in all three
                                    // branches of this method.
                                    if (mSession.addDownload(mProductDetail.getPackageName())) {
                                        MarketAPI.ClientEventReport(getActivity(), 9002, 2102, null, mProductDetail.getPid(),
                                                mActivity.getAllPagePath());

                                        Utils.trackEvent(mActivity, "详情", "点击下载或更新");

                                        // The reply is delivered to onSuccess or onError with
                                        // request code 12, where startDownload enqueues the file
                                        // or the started mark is cleared.
                                        MarketAPI.getDownloadUrl(mProductDetail.getPackageName(), mActivity, ProductFragment.this,
                                                mProductDetail.getPid(), mProductDetail.getSourceType());
                                    }
                                }

                                @Override
                                public void onWarningDialogCancel(int position) {

                                }
                            });
                    mVersionCheckDialog.show();
                } else {
                    if (mSession.addDownload(mProductDetail.getPackageName())) {
                        MarketAPI.ClientEventReport(getActivity(), 9002, 2102, null, mProductDetail.getPid(),
                                mActivity.getAllPagePath());
                        MarketAPI.getDownloadUrl(mProductDetail.getPackageName(), mActivity, ProductFragment.this,
                                mProductDetail.getPid(), mProductDetail.getSourceType());

                        Utils.trackEvent(mActivity, "详情", "点击下载或更新");

                    }
                }
            } else {
                // A package that is not installed needs no signature check, so the request goes
                // straight out through the same addDownload guard.
                if (mSession.addDownload(mProductDetail.getPackageName())) {
                    MarketAPI.ClientEventReport(getActivity(), 9002, 2102, null, mProductDetail.getPid(),
                            mActivity.getAllPagePath());
                    MarketAPI.getDownloadUrl(mProductDetail.getPackageName(), mActivity, ProductFragment.this,
                            mProductDetail.getPid(), mProductDetail.getSourceType());

                    Utils.trackEvent(mActivity, "详情", "点击下载或更新");
                }
            }
        }
    }

    /**
     * Installs the APK at the product's file path when compareFileWithPathAndPkg accepts it for
     * the package; otherwise a confirmation dialog offers to uninstall the installed copy, and on
     * OK the package name and file path are stored in the Session's mNotSameApps map before the
     * uninstall is started. The file path is only set once refreshDownloadingStatus has seen a
     * finished download.
     */
    private void executeInstallation() {
        if (Utils.compareFileWithPathAndPkg(mActivity, mProductDetail.getFilePath(), mProductDetail.getPackageName())) {
            Utils.installApk(mActivity, new File(mProductDetail.getFilePath()));
        } else {
            Dialog mSignatureCheckDialog = DialogUtil.createComfirmDownloadDialog(mActivity, false,
                    new DialogUtil.WarningDialogListener() {
                        @Override
                        public void onWarningDialogOK(int position) {
                            mSession.mNotSameApps.put(mProductDetail.getPackageName(), mProductDetail.getFilePath());
                            Utils.uninstallApk(mActivity, mProductDetail.getPackageName());
                        }

                        @Override
                        public void onWarningDialogCancel(int position) {

                        }
                    });
            mSignatureCheckDialog.show();
        }
    }

    /**
     * Runs the action for the given fragment status: NORMAL and UPDATE start a download and show
     * the recommendation pop-up, DOWNLOADED and UPDATE_DOWNLOADED install, INSTALLED opens the
     * app. DOWNLOADING, PAUSED, ERROR and INGINSTALL fall to the default branch and do nothing.
     */
    private void handleAction(int status) {
        switch (status) {
            case STATUS_NORMAL:
            case STATUS_UPDATE:
                download();
                initPopRecommendApp();
                break;
            case STATUS_DOWNLOADED:
            case STATUS_UPDATE_DOWNLOADED:
                executeInstallation();
                MarketAPI.ClientEventReport(getActivity(), 9002, 2108, null, mProductDetail.getPid());
                Utils.trackEvent(mActivity, "详情", "安装应用");
                break;
            case STATUS_INSTALLED:
                Utils.openApk(mActivity, mProductDetail.getPackageName());
                MarketAPI.ClientEventReport(mActivity, 9002, 2106, null, mProductDetail.getPid());
                // A second open event is reported only when the activity was started from a push
                // intent carrying extra.push.ispush set to true.
                if (mActivity.getIntent().getBooleanExtra("extra.push.ispush", false)) {
                    MarketAPI.ClientEventReport(mActivity, 9002, 2117, null, mProductDetail.getPid());
                    Log.i(TAG, "推送应用下载完成后打开上报.");
                }
                Utils.trackEvent(mActivity, "详情", "打开应用");
                break;
            default:
                break;
        }
    }

    /**
     * Maps a DownloadManager.Impl failure status to a user message, grouped by cause: server,
     * storage write, network, missing storage, no space and MD5 mismatch. Most messages are format
     * strings that embed the numeric status; bad request, not acceptable and canceled use a fixed
     * string. A status that none of the branches names is formatted into
     * download_error_text_no_other.
     */
    private String handleErrorMessage(int status) {
        if (DownloadManager.Impl.STATUS_BAD_REQUEST == status)
            return mActivity.getString(R.string.download_alert_url);
        else if (DownloadManager.Impl.STATUS_NOT_ACCEPTABLE == status)
            return mActivity.getString(R.string.download_error_file_type);
        else if (DownloadManager.Impl.STATUS_LENGTH_REQUIRED == status
                || DownloadManager.Impl.STATUS_PRECONDITION_FAILED == status
                || DownloadManager.Impl.STATUS_UNKNOWN_ERROR == status)
            return String.format(mActivity.getString(R.string.download_error_text_server), status);
        else if (DownloadManager.Impl.STATUS_FILE_ALREADY_EXISTS_ERROR == status
                || DownloadManager.Impl.STATUS_FILE_ERROR == status)
            return String.format(mActivity.getString(R.string.download_error_text_sd_write), status);
        else if (DownloadManager.Impl.STATUS_CANCELED == status)
            return mActivity.getString(R.string.download_alert_cancel);
        else if (DownloadManager.Impl.STATUS_UNHANDLED_REDIRECT == status
                || DownloadManager.Impl.STATUS_UNHANDLED_HTTP_CODE == status
                || DownloadManager.Impl.STATUS_HTTP_EXCEPTION == status
                || DownloadManager.Impl.STATUS_HTTP_DATA_ERROR == status
                || DownloadManager.Impl.STATUS_TOO_MANY_REDIRECTS == status)
            return String.format(mActivity.getString(R.string.download_error_text_network), status);
        else if (DownloadManager.Impl.STATUS_DEVICE_NOT_FOUND_ERROR == status)
            return String.format(mActivity.getString(R.string.download_error_text_no_sd), status);
        else if (DownloadManager.Impl.STATUS_INSUFFICIENT_SPACE_ERROR == status)
            return String.format(mActivity.getString(R.string.download_error_text_no_space), status);
        else if (DownloadManager.Impl.STATUS_FILE_MD5_ERROR == status)
            return String.format(mActivity.getString(R.string.download_error_text_fileMd5), status);
        else
            return String.format(mActivity.getString(R.string.download_error_text_no_other), status);
    }

    /**
     * Determines the initial status of the product and updates the action button.
     *
     * @param detail the product whose download state is looked up
     */
    private void initAppStatus(ProductDetail detail) {
        // The update list is checked first, so a package that is both installed and listed for
        // update starts as STATUS_UPDATE without the version comparison below.
        if (mSession.getUpdateList().containsKey(mProductDetail.getPackageName())) {
            mInitStatus = STATUS_UPDATE;
        } else if (mSession.getInstalledApps().contains(mProductDetail.getPackageName())) {
            // For an installed package, mPreloadInstalled may hold a version_code; only when it is
            // present and lower than the product's version code does the status become UPDATE.
            // Example: stored 5 with product 6 gives UPDATE, stored 6 with product 6 gives
            // INSTALLED, no stored value gives INSTALLED.
            HashMap<String, Object> map = mSession.mPreloadInstalled.get(mProductDetail.getPackageName());
            if (map == null || (map != null && map.get("version_code") == null)) {
                mInitStatus = STATUS_INSTALLED;
            } else {
                int version = (Integer) map.get("version_code");
                if (mProductDetail.getVersionCode() > version) {
                    mInitStatus = STATUS_UPDATE;
                } else {
                    mInitStatus = STATUS_INSTALLED;
                }
            }
        } else {
            mInitStatus = STATUS_NORMAL;
        }

        // The installing set overrides whatever status was found above.
        if (ingInstallPackageName.contains(mProductDetail.getPackageName())) {
            mInitStatus = STATUS_INGINSTALL;
        }

        // Picks the action button label and icon from mInitStatus; UPDATE clears the icon, and
        // only the INGINSTALL branch also sets mCurrentStatus here.
        if (mInitStatus == STATUS_UPDATE) {
            mActionButtonTextView.setText(R.string.label_update);
            mActionButtonImageView.setImageBitmap(null);
        } else if (mInitStatus == STATUS_DOWNLOADED) {
            mActionButtonTextView.setText(R.string.label_install);
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.download_progress_app_install);
            mActionButtonImageView.setImageBitmap(bm);
        } else if (mInitStatus == STATUS_INSTALLED) {
            mActionButtonTextView.setText(R.string.label_open);
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.download_progress_app_open);
            mActionButtonImageView.setImageBitmap(bm);
        } else if (mInitStatus == STATUS_INGINSTALL) {
            mCurrentStatus = mInitStatus;
            mActionButtonTextView.setText(R.string.download_status_installing);
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.download_progress_app_open);
            mActionButtonImageView.setImageBitmap(bm);
        } else {
            mActionButtonTextView.setText(R.string.label_download);
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.action_resume);
            mActionButtonImageView.setImageBitmap(bm);
        }

        // When the Session tracks a download for this package, its state takes over through
        // refreshDownloadingStatus; otherwise mCurrentStatus starts at mInitStatus and the action
        // button visibility is set to match. A null list skips both steps.
        ConcurrentHashMap<String, DownloadInfo> tmp = mSession.getDownloadingList();
        if (tmp != null) {
            DownloadInfo info = tmp.get(detail.getPackageName());
            if (info == null) {
                mCurrentStatus = mInitStatus;
                switchAppStatus(mCurrentStatus);
            } else {
                mDownloadInfo = info;
                refreshDownloadingStatus(mDownloadInfo);
            }
        }
    }

    /**
     * Shows the recommendation pop-up only when mMoreApps is non-empty. The canvas view is made
     * visible while the pop-up shows, and the dismiss listener reports a close event and hides it
     * again, so closing by the cancel button or any other dismiss takes the same path. Page code
     * 16001 is appended to the activity's page path for both the adapter and the pop-up.
     */
    private void initPopRecommendApp() {
        int mAppCount = mMoreApps.size();
        if (mAppCount != 0) {
            getActivity().findViewById(R.id.canvas).setVisibility(View.VISIBLE);
            adapter.setData(mMoreApps);
            adapter.addObserver();
            adapter.setPageCode(16001);
            adapter.setAllPagePath(mActivity.getAllPagePath() + "," + 16001);
            popView = new DownloadPopView(mActivity, adapter, mActivity.getAllPagePath() + "," + 16001);
            // The pop-up is anchored to the tab host, bottom-centred and raised 11dp, converted to
            // pixels with dip2px.
            popView.showAtLocation(mTabHost, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, Utils.dip2px(getActivity(), 11));
            popView.getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popView.dismiss();
                }
            });
            popView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    MarketAPI.ClientEventReport(getActivity(), 16001, 6001, null);
                    getActivity().findViewById(R.id.canvas).setVisibility(View.GONE);
                }
            });
        }
    }

    public void initTags() {
    }

    /**
     * Binds the header and action bar views from the activity's layout rather than this fragment's
     * root, and sets this fragment as their click listener. It must run before initAppStatus,
     * which writes to mActionButtonTextView, mActionButtonImageView and mControlDownload.
     */
    private void initProductInfo(ProductDetail detail) {

        // Set icon
        ImageView iv = (ImageView) mActivity.findViewById(R.id.icon);
        ImageUtils.download(mActivity, detail.getIconUrl(), iv, R.drawable.icon_loading, R.drawable.icon_loading);

        MyRatingBar rating = (MyRatingBar) mActivity.findViewById(R.id.rating);
        rating.setRating(detail.getRating());

        mActionButton = (RelativeLayout) mActivity.findViewById(R.id.info_action_1);
        mActionButton.setOnClickListener(this);
        mActionButtonTextView = (TextView) mActionButton.findViewById(R.id.info_action_1_tv);
        mActionButtonImageView = (ImageView) mActionButton.findViewById(R.id.info_action_1_iv);

        // mDownloadBar holds the cancel and pause buttons; both route to onClick by their ids.
        mControlDownload = mActivity.findViewById(R.id.info_action_1);
        mDownloadBar = mActivity.findViewById(R.id.info_action_2);
        ImageButton mCancelBtn = (ImageButton) mDownloadBar.findViewById(R.id.cancel);
        ImageButton mPauseBtn = (ImageButton) mDownloadBar.findViewById(R.id.pause);
        mCancelBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);

        mProgressBar = (ProgressBar) mActivity.findViewById(R.id.progress);
        mStatusInfo = (TextView) mActivity.findViewById(R.id.status_info);
        mStatusIcon = (ImageView) mActivity.findViewById(R.id.action);
        mStatusInfo.setOnClickListener(this);
        mProgressBar.setOnClickListener(this);

        // With the download flag set, a check-upgrade broadcast is sent and the download starts at
        // once, without the mobile-network prompt that onClick shows.
        if (mDownloadFlag) {
            mActivity.sendBroadcast(new Intent("com.galnovio.market.broadcast.splash.CHECK_UPGRADE"));
            download();
        }
    }

    /**
     * Maps one DownloadManager.Impl status onto mCurrentStatus, the progress bar, the status text
     * and the action button, then applies switchAppStatus. Called from initAppStatus and from
     * update whenever the Session publishes its downloading map.
     */
    private void refreshDownloadingStatus(DownloadInfo info) {
        // The stored info supplies the id that onClick uses for cancel and pause.
        synchronized (this) {
            mDownloadInfo = info;
        }
        // A null info clears mDownloadInfo and leaves every view as it was.
        if (mDownloadInfo == null) {
            return;
        }
        int status = info.mStatus;
        // Errors are checked first; a canceled status is not counted as an error by
        // isStatusNotCancelError.
        if (DownloadManager.Impl.isStatusNotCancelError(status)) {
            mCurrentStatus = STATUS_ERROR;
            mStatusIcon.setImageResource(R.drawable.action_resume);
            mStatusInfo.setText(handleErrorMessage(status));
        } else if (DownloadManager.Impl.isStatusPaused(status)) {
            mCurrentStatus = STATUS_PAUSED;
            mProgressBar.setIndeterminate(true);
            // The bar ends in determinate mode, so the saved progress set just below is what is
            // drawn.
            mProgressBar.setIndeterminate(false);
            mStatusIcon.setImageResource(R.drawable.action_resume);
            mStatusInfo.setText(R.string.download_paused);
            mProgressBar.setProgress(info.mProgressNumber);

        } else if (DownloadManager.Impl.isStatusPending(status)) {
            mCurrentStatus = STATUS_DOWNLOADING;
            mStatusIcon.setImageResource(R.drawable.action_pause);
            mStatusInfo.setText(R.string.download_try);
            // A pending download shows an indeterminate bar with no percentage, but counts as
            // DOWNLOADING, so the pause button pauses it.
            mProgressBar.setIndeterminate(true);

        } else if (DownloadManager.Impl.isStatusRunning(status)) {
            mCurrentStatus = STATUS_DOWNLOADING;
            mStatusIcon.setImageResource(R.drawable.action_pause);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(info.mProgressNumber);
            // The remaining-size text is appended only in single-panel mode and only when
            // calculateRemainBytes returns non-empty text; the two parts are joined with a
            // full-width comma.
            String remaining = Utils.calculateRemainBytes(mActivity, info.mCurrentSize, info.mTotalSize);

            if (mIsMultiPanel) {
                mStatusInfo.setText(mActivity.getString(R.string.download_status_downloading, info.mProgress));
            } else {
                if (TextUtils.isEmpty(remaining)) {
                    mStatusInfo.setText(mActivity.getString(R.string.download_status_downloading, info.mProgress));
                } else {
                    mStatusInfo.setText(mActivity.getString(R.string.download_status_downloading, info.mProgress) + "，" + remaining);
                }
            }
        } else if (DownloadManager.Impl.isStatusSuccess(status)) {
            // Download has been finished.
            if (mInitStatus == STATUS_UPDATE) {
                // A finished update becomes UPDATE_DOWNLOADED and any other finished download
                // becomes DOWNLOADED; handleAction installs in both cases.
                mCurrentStatus = STATUS_UPDATE_DOWNLOADED;
            } else {
                mCurrentStatus = STATUS_DOWNLOADED;
            }
            // Copies the downloaded file path into the product so executeInstallation can find the
            // APK.
            mProductDetail.setFilePath(mDownloadInfo.mFilePath);
            mStatusInfo.setText(R.string.notification_download_complete);
            mActionButtonTextView.setText(R.string.label_install);
            // If the package is in the installing set, INGINSTALL replaces the downloaded state
            // and the label shows installing, though the install icon is still set below.
            if (ingInstallPackageName.contains(info.mPackageName)) {
                mCurrentStatus = STATUS_INGINSTALL;
                mActionButtonTextView.setText(R.string.download_status_installing);
            }
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.download_progress_app_install);
            mActionButtonImageView.setImageBitmap(bm);

            // 推送
            if (getActivity().getIntent().getBooleanExtra("extra.push.ispush", false)) {
                MarketAPI.ClientEventReport(getActivity(), 9002, 2116, null, mProductDetail.getPid());
                Log.i(TAG, "推送应用下载完成上报.");
            }
        } else if (status == DownloadManager.Impl.STATUS_INSTALLED) {
            // The app has been installed
            mCurrentStatus = STATUS_INSTALLED;
            mActionButtonTextView.setText(R.string.label_open);
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.download_progress_app_open);
            mActionButtonImageView.setImageBitmap(bm);

        } else {
            // Any other status drops back to mInitStatus with the progress reset to zero.
            mCurrentStatus = mInitStatus;
            mProgressBar.setProgress(0);
        }

        switchAppStatus(mCurrentStatus);
    }

    /**
     * Builds a DownloadManager.Request from the URL and MD5 in the server reply plus the product's
     * package name, title and icon, marks it as a market download, enqueues it through the
     * Session's download manager and shows a start toast.
     */
    private void startDownload(DownloadItem di) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(di.url));
        request.setPackageName(mProductDetail.getPackageName());
        request.setTitle(mProductDetail.getName());
        request.setIconUrl(mProductDetail.getIconUrl());
        request.setMD5(di.fileMD5);
        request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
        mSession.getDownloadManager().enqueue(mActivity, request, null);
        Utils.makeEventToast(mActivity, getString(R.string.alert_start_download), false);
    }

    /**
     * Switch the download status bar and after-download status bar.
     *
     * @param status
     */
    private void switchAppStatus(int status) {
        // Hides the action button while a download is running, paused or failed; every other
        // status, including NORMAL, UPDATE and INGINSTALL, makes it visible.
        switch (status) {
            case STATUS_DOWNLOADING:
            case STATUS_PAUSED:
            case STATUS_ERROR:
                mControlDownload.setVisibility(View.INVISIBLE);
                break;
            case STATUS_DOWNLOADED:
            case STATUS_INSTALLED:
            case STATUS_UPDATE_DOWNLOADED:
            default:
                mControlDownload.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Public entry point used by initProductInfo and handleAction; every call goes through
     * executeDownload's existing-file and signature checks.
     */
    public void download() {
        executeDownload();
    }

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initProductInfo(mProductDetail);
        initAppStatus(mProductDetail);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // Cancel stops the download by the stored id, clears the Session's started mark
                // and the product's pending flag, then reports the event.
                case R.id.cancel:
                    mSession.getDownloadManager().cancelDownload(mDownloadInfo.id);
                    mSession.removeStarted(mDownloadInfo.mPackageName);
                    mProductDetail.isPendingDownload = false;
                    MarketAPI.ClientEventReport(getActivity(), 9002, 2104, null, mProductDetail.getPid());
                    break;
                case R.id.pause:
                    // Pause works as a toggle: in PAUSED or ERROR it resumes, using the id from
                    // the Session's current downloading list; otherwise it pauses the stored
                    // download, clears the started mark and marks the product as pending.
                    if (mCurrentStatus == STATUS_PAUSED || mCurrentStatus == STATUS_ERROR) {
                        DownloadInfo info = mSession.getDownloadingList().get(mProductDetail.getPackageName());
                        if (info != null) {
                            mSession.getDownloadManager().resumeDownload(info.id);
                        }
                    } else {
                        mSession.getDownloadManager().pauseDownload(mDownloadInfo.id);
                        mSession.removeStarted(mDownloadInfo.mPackageName);
                        mProductDetail.isPendingDownload = true;
                    }
                    break;
                // A tap on the progress bar or the status text does the same as the pause button.
                case R.id.progress:
                case R.id.status_info:
                    if (mCurrentStatus == STATUS_PAUSED || mCurrentStatus == STATUS_ERROR) {
                        DownloadInfo info = mSession.getDownloadingList().get(mProductDetail.getPackageName());
                        if (info != null) {
                            mSession.getDownloadManager().resumeDownload(info.id);
                        }
                    } else {
                        mSession.getDownloadManager().pauseDownload(mDownloadInfo.id);
                        mSession.removeStarted(mDownloadInfo.mPackageName);
                        mProductDetail.isPendingDownload = true;
                    }
                    break;
                case R.id.info_action_1:
                    // On a mobile network with the 2G/3G alert enabled, an update or a new
                    // download first asks for confirmation; OK runs the action with the value
                    // mCurrentStatus has when it is pressed.
                    if (Utils.isMobileNetwork(mActivity) &&
                            (STATUS_UPDATE == mCurrentStatus) && mSession.isAlert2g3g()) {
                        new AlertDialogS.Builder(mActivity).setMessage(getString(R.string.dialog_mobile_network))
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleAction(mCurrentStatus);
                                        switchAppStatus(mCurrentStatus);
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else if (Utils.isMobileNetwork(mActivity) &&
                            STATUS_NORMAL == mCurrentStatus &&
                            mSession.isAlert2g3g()) {
                        new AlertDialogS.Builder(mActivity).setMessage(getString(R.string.dialog_mobile_network))
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleAction(mCurrentStatus);
                                        switchAppStatus(mCurrentStatus);
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else {
                        // Any other state, a non-mobile network or the alert turned off runs the
                        // action at once.
                        handleAction(mCurrentStatus);
                        switchAppStatus(mCurrentStatus);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers as a Session observer before any view exists; the matching deleteObserver call
        // is in onDestroyView, not in onDestroy.
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        mActivity = (ProductDetailActivity) getActivity();
        mSession = Session.get(mActivity);
        mSession.addObserver(this);
        ingInstallPackageName = mSession.getIngInstallPackageNames();

        // Both values come from the fragment arguments, so the keys, including the spelling
        // extr.product.downlad, have to match the ones used where the fragment is built.
        mProductDetail = (ProductDetail) getArguments().getSerializable("extra.product.detail");
        mDownloadFlag = getArguments().getBoolean("extr.product.downlad");

        // Created once per fragment with no data; initPopRecommendApp fills it and sets its page
        // path.
        adapter = new CommonListAdapter(mActivity, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout decides the tab mode: the radio-group path is taken only when the
        // layout has no tab host and mFakeTabHost is set, otherwise the real tab host is used. An
        // off-screen limit of 3 keeps all three tab pages alive.
        View root = inflater.inflate(R.layout.fragment_product, container, false);
        subView = root.findViewById(R.id.view_stub_product_comment);
        mTabHost = (FragmentTabHostImpl) root.findViewById(android.R.id.tabhost);
        mViewPager = (ViewPager) root.findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(3);

        if (mTabHost == null && mFakeTabHost != null) {
            mIsMultiPanel = true;
            mTabsAdapter = new TabsAdapter(this, mViewPager, mFakeTabHost);
            mTabsAdapter.addTab("detail", ProductDetailFragment.class, getArguments());
            mTabsAdapter.addTab("comments", ProductCommentsFragment.class, getArguments());
            mTabsAdapter.addTab("recommond", ProductRecommondFragment.class, getArguments());
        } else {
            mIsMultiPanel = false;
            // Binds the tab host to the fragment manager with real_content as its container.
            mTabHost.setup(mActivity, getFragmentManager(), R.id.real_content);
            mTabHost.getTabWidget();
            LayoutInflater layoutInflater = mActivity.getLayoutInflater();
            detailTab = (TextView) layoutInflater.inflate(R.layout.tab_indicator, null);
            detailTab.setText(R.string.label_details);
            // The detail tab starts in the highlight colour to match the first page;
            // onPageSelected swaps the colours on each page change.
            detailTab.setTextColor(0xffff8a31);
            commentTab = (TextView) layoutInflater.inflate(R.layout.tab_indicator, null);
            commentTab.setText(R.string.comment_lab);
            recommendTab = (TextView) layoutInflater.inflate(R.layout.tab_indicator, null);
            recommendTab.setText(R.string.recommond_lab);

            mTabsAdapter = new TabsAdapter(this, mViewPager, mTabHost);
            // The tags detail, comments and recommond are what onTabChanged matches to find the
            // page, and the order of these calls fixes the page order 0, 1 and 2.
            mTabsAdapter.addTab(mTabHost.newTabSpec("detail").setIndicator(detailTab), ProductDetailFragment.class, getArguments());
            mTabsAdapter.addTab(mTabHost.newTabSpec("comments").setIndicator(commentTab), ProductCommentsFragment.class, getArguments());
            mTabsAdapter.addTab(mTabHost.newTabSpec("recommond").setIndicator(recommendTab), ProductRecommondFragment.class, getArguments());
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null)
            adapter.clear();
    }

    /**
     * Unregisters from the Session and drops the view, activity and product references; onSuccess
     * checks mActivity and mProductDetail for null after this point to discard a late reply.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSession.deleteObserver(this);
        mTabHost = null;
        mFakeTabHost = null;
        mTabsAdapter = null;
        mViewPager = null;
        mProductDetail = null;
        mActivity = null;
        mDownloadInfo = null;
        mControlDownload = null;
        mDownloadBar = null;
    }

    @Override
    public void onError(int requestCode, int errorCode, Object errorResponse) {
        // 12: request for the download item info
        if (requestCode == 12) {
            // A 403 reply shows a permission toast while the page is shown. Every error for
            // request 12 still clears the started mark.
            if (errorCode == HttpStatus.SC_FORBIDDEN && mActivity != null) {
                Utils.makeEventToast(mActivity.getApplicationContext(), "无下载文件的权限", true);
            }
            Utils.removeStarted(requestCode, errorResponse, mSession);
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The adapter observer is attached on every start and removed in onStop, and the adapter is
     * given the current activity each time.
     */
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.addObserver();
            adapter.setActivity(mActivity);
        }
    }

    public void onStop() {
        // A fragment opened with the download flag closes the shared client from HttpClientFactory
        // when it stops.
        if (mDownloadFlag) {
            HttpClientFactory.get().close();
        }
        if (adapter != null) {
            adapter.removeObserver();
        }
        super.onStop();
    }

    @Override
    public void onSuccess(int requestCode, Object responseObject) {
        // Only request 12 is handled, and its reply is cast to DownloadItem; other request codes
        // are ignored.
        if (requestCode == 12) {
            DownloadItem detail = (DownloadItem) responseObject;
            if (mActivity == null || mProductDetail == null) {
                // The page's view is gone: the reply is dropped and the package can be started
                // again.
                mSession.removeStarted(detail.packageName);
                return;
            }
            Utils.E("detail packageName=" + detail.packageName);
            startDownload(detail);
        }
    }

    public void setmMoreApps(ArrayList<ProductInfo> mMoreApps) {
        this.mMoreApps = mMoreApps;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Session notifications arrive in two forms: the downloading map, from which only this
        // product's entry is used, and a package name, which marks this product as downloaded when
        // it matches.
        if (data instanceof ConcurrentHashMap<?, ?>) {
            ConcurrentHashMap<String, DownloadInfo> tmp = (ConcurrentHashMap<String, DownloadInfo>) data;
            DownloadInfo info = tmp.get(mProductDetail.getPackageName());
            if (info != null) {
                refreshDownloadingStatus(info);
            }

        } else if (data instanceof String) {
            Utils.E("ProductFragment:" + (String) data);
            String packageName = (String) data;
            // isAdded keeps the view updates from running after the fragment has been detached.
            if (!TextUtils.isEmpty(packageName) && packageName.equals(mProductDetail.getPackageName()) && isAdded()) {
                mCurrentStatus = STATUS_DOWNLOADED;
                mActionButtonTextView.setText(R.string.download_status_downloaded);
                Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.download_progress_app_open);
                mActionButtonImageView.setImageBitmap(bm);
            }
        }
    }

    /**
     * Feeds the pager from a list of TabInfo entries and keeps it in step with the tabs: a tab
     * change moves the pager in onTabChanged, and a page change selects the tab and recolours the
     * indicators in onPageSelected. Pages are created through the child fragment manager of the
     * fragment passed in.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener,
            RadioGroup.OnCheckedChangeListener {

        private final Context mContext;
        private FragmentTabHostImpl mTabHost;
        private RadioGroup mFakeTabHost;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final ViewPager mViewPager;
        private boolean mIsMultiPanel;

        /**
         * One page: its fragment class, arguments and tag, plus the fragment created for it the
         * first time getItem asks.
         */
        class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(Class<?> _class, Bundle _args, String _tag) {
                clss = _class;
                args = _args;
                tag = _tag;
            }
        }

        /**
         * The view type decides the mode: a FragmentTabHostImpl gives single-panel mode, and
         * anything else is cast to RadioGroup. The adapter sets itself on the pager as both
         * adapter and page listener.
         */
        public TabsAdapter(Fragment context, ViewPager pager, View tabhost) {
            super(context.getChildFragmentManager());
            mContext = context.getActivity();
            if (tabhost instanceof FragmentTabHostImpl) {
                mTabHost = (FragmentTabHostImpl) tabhost;
                mIsMultiPanel = false;
            } else {
                mFakeTabHost = (RadioGroup) tabhost;
                mIsMultiPanel = true;
            }
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Adds the tab to the tab host and to mTabs, so the position in mTabs becomes the page
         * index that onTabChanged looks up.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> _class, Bundle args) {
            TabInfo tab = new TabInfo(_class, args, tabSpec.getTag());
            mTabHost.setOnTabChangedListener(this);
            mTabHost.addTab(tabSpec, _class, args);
            mTabs.add(tab);
            notifyDataSetChanged();
        }

        /**
         * Radio-group variant: records the tab in mTabs and sets this adapter as the group's
         * checked-change listener without touching a tab host.
         */
        public void addTab(String tabSpec, Class<?> _class, Bundle args) {
            TabInfo tab = new TabInfo(_class, args, tabSpec);
            mFakeTabHost.setOnCheckedChangeListener(this);
            mTabs.add(tab);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        /**
         * Returns the cached fragment when one exists, otherwise instantiates the class with the
         * tab's arguments and caches it. Example: the first request for position 1 creates the
         * comments fragment and later requests reuse it.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            if (info.fragment == null) {
                info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            }
            return info.fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            mTabHost.setCurrentTab(position);
            NestedScrollView.IS_RENEW_TOP_LAYOUT = true;
            if (position == 0) {
                detailTab.setTextColor(0xffff8a31);
                commentTab.setTextColor(0xff333333);
                recommendTab.setTextColor(0xff333333);
                subView.setVisibility(View.GONE);
            } else if (position == 1) {
                detailTab.setTextColor(0xff333333);
                commentTab.setTextColor(0xffff8a31);
                recommendTab.setTextColor(0xff333333);
                subView.setVisibility(View.VISIBLE);
            } else {
                detailTab.setTextColor(0xff333333);
                commentTab.setTextColor(0xff333333);
                recommendTab.setTextColor(0xffff8a31);
                subView.setVisibility(View.GONE);
            }
        }

        /**
         * Moves the pager to the page of the selected tab.
         */
        @Override
        public void onTabChanged(String tabId) {
            // Searches the tags in order and keeps looping after a match, so if two tabs shared a
            // tag the later one would decide the page.
            int size = mTabs.size();
            for (int i = 0; i < size; i++) {
                if (tabId.equals(mTabs.get(i).tag)) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }
    }

}
