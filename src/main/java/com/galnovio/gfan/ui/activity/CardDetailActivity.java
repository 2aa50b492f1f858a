/*
 * Shows one app's web detail page together with a download/install/open control for the package
 * named in the intent extras. onCreate reads the extras, registers with the Session as an
 * observer, binds the views in initProductInfo and then sets the first state in initAppStatus. A
 * tap on the action button runs handleAction, which may ask MarketAPI for a download URL;
 * onSuccess treats a type 12 response as a DownloadItem and enqueues it through startDownload.
 * Session notifications reach update(), which passes this package's DownloadInfo to
 * refreshDownloadingStatus. That method turns DownloadManager.Impl codes into the local STATUS_*
 * value held in mCurrentStatus, and switchAppStatus uses it to show or hide the action button.
 */
package com.galnovio.gfan.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

import java.io.File;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class CardDetailActivity
extends AbsWebActivity
implements Observer, View.OnClickListener, ApiAsyncTask.ApiRequestListener {

    /**
     * Local screen states stored in mCurrentStatus and mInitStatus; these are separate from the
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
    /**
     * Used when the package appears in the Session's set of packages being installed; handleAction
     * has no case for it, so a tap in this state does nothing.
     */
    private static final int STATUS_INGINSTALL = 8;

    private TextView mStatusInfo;
    private ImageView mStatusIcon;
    /**
     * Latest download record for this package, set by initAppStatus or refreshDownloadingStatus;
     * cancel, pause and installation read its id and file path.
     */
    private DownloadInfo mDownloadInfo;
    private ProgressBar mProgressBar;
    private RelativeLayout mActionButton;
    private ImageView mActionButtonImageView;
    private TextView mActionButtonTextView;
    private Session mSession;
    private View mControlDownload;
    private View mDownloadBar;
    /**
     * mCurrentStatus picks the branch in handleAction and switchAppStatus; mInitStatus keeps the
     * state worked out at open time, so a finished download can be told apart as an update and the
     * fallback branch of refreshDownloadingStatus has a value to return to.
     */
    private int mCurrentStatus;
    private int mInitStatus;
    private String mPackageName = "";
    private String mPid = "";
    private View download_bar;
    /**
     * Set of package names being installed, taken from the Session in onCreate and checked in
     * initAppStatus and refreshDownloadingStatus.
     */
    private HashSet ingInstallPackageName;

    private int mVersionCode = 6;

    /**
     * apk_name and icon_url are filled from intent extras in onCreate and become the download
     * request's title and icon; an empty icon_url makes download() refuse to start.
     */
    private String apk_name = "";
    private String icon_url = "";

    /**
     * If the Session already lists a download for this package and its file exists on disk, shows
     * a warning toast and stops. Otherwise the package is registered with the Session, and only
     * when that succeeds is the event reported and the download URL requested; the reply arrives
     * in onSuccess.
     */
    private void executeDownload() {
        boolean toast_flg = false;
        DownloadInfo di = mSession.getDownloadingList().get(mPackageName);
        if (di != null && Utils.isFileExist(di.mFilePath)) {
            Utils.makeEventToast(this, getString(R.string.warning_comment_later), false);
            toast_flg = true;
        }

        if (!toast_flg) {
            // A false return from addDownload skips both the event report and the URL request, so
            // nothing further happens.
            if (mSession.addDownload(mPackageName)) {
                MarketAPI.ClientEventReport(this, 17001, 2102, null, mPid);
                MarketAPI.getDownloadUrl(mPackageName, this, this, mPid, "");
            }
        }
    }

    /**
     * Installs from the file path of the last DownloadInfo seen, so mDownloadInfo must already
     * hold a record.
     */
    private void executeInstallation() {
        Utils.installApk(this, new File(mDownloadInfo.mFilePath));
    }

    /**
     * NORMAL and UPDATE start a download, DOWNLOADED and UPDATE_DOWNLOADED install, and INSTALLED
     * opens the app; downloading, paused, error and installing states match no case and do
     * nothing. Each handled case reports a client event under page code 17001.
     */
    private void handleAction(int status) {
        switch(status) {
        case STATUS_NORMAL:
        case STATUS_UPDATE:
            // 需要将app标记为下载中
            download();
            break;
        case STATUS_DOWNLOADED:
        case STATUS_UPDATE_DOWNLOADED:
            executeInstallation();
            MarketAPI.ClientEventReport(this, 17001, 2108, null, mPid);
            break;
        case STATUS_INSTALLED:
            Utils.openApk(this, mPackageName);
            MarketAPI.ClientEventReport(this, 17001, 2106, null, this, mPid);
            break;
        }
    }

    /**
     * Turns a DownloadManager failure code into the message shown in the status line. Bad request,
     * not acceptable and canceled use fixed strings; every other group, including the final
     * catch-all, formats the numeric code into its message.
     */
    private String handleErrorMessage(int downloadError) {
        String message;
        if (DownloadManager.Impl.STATUS_BAD_REQUEST == downloadError) {
            message = getString(R.string.download_alert_url);
        } else if (DownloadManager.Impl.STATUS_NOT_ACCEPTABLE == downloadError) {
            message = getString(R.string.download_error_file_type);
        } else if (DownloadManager.Impl.STATUS_LENGTH_REQUIRED == downloadError
                || DownloadManager.Impl.STATUS_PRECONDITION_FAILED == downloadError
                || DownloadManager.Impl.STATUS_UNKNOWN_ERROR == downloadError) {
            message = String.format(
                    getString(R.string.download_error_text_server), downloadError);
        } else if (DownloadManager.Impl.STATUS_FILE_ALREADY_EXISTS_ERROR == downloadError
                || DownloadManager.Impl.STATUS_FILE_ERROR == downloadError) {
            message = String.format(getString(R.string.download_error_text_sd_write), downloadError);
        } else if (DownloadManager.Impl.STATUS_CANCELED == downloadError) {
            message = getString(R.string.download_alert_cancel);
        } else if (DownloadManager.Impl.STATUS_UNHANDLED_REDIRECT == downloadError
                ||  DownloadManager.Impl.STATUS_UNHANDLED_HTTP_CODE == downloadError
                ||  DownloadManager.Impl.STATUS_HTTP_EXCEPTION == downloadError
                ||  DownloadManager.Impl.STATUS_HTTP_DATA_ERROR == downloadError
                ||  DownloadManager.Impl.STATUS_TOO_MANY_REDIRECTS == downloadError) {
            message = String.format(getString(R.string.download_error_text_network), downloadError);
        } else if (DownloadManager.Impl.STATUS_DEVICE_NOT_FOUND_ERROR == downloadError) {
            message = String.format(getString(R.string.download_error_text_no_sd), downloadError);
        } else if (DownloadManager.Impl.STATUS_INSUFFICIENT_SPACE_ERROR == downloadError) {
            message = String.format(getString(R.string.download_error_text_no_space), downloadError);
        } else if (DownloadManager.Impl.STATUS_FILE_MD5_ERROR == downloadError) {
            message = String.format(getString(R.string.download_error_text_fileMd5), downloadError);
        } else {
            message = String.format(getString(R.string.download_error_text_no_other), downloadError);
        }
        return message;
    }

    /**
     * The checks run in this order: update list, then installed set, then normal; the installing
     * set overrides all three. For example, a package found in both the update list and the
     * installed set becomes STATUS_UPDATE. If the downloading map is null, neither branch at the
     * end runs, so mCurrentStatus keeps its earlier value and visibility is not switched.
     */
    private void initAppStatus() {
        if (mSession.getUpdateList().containsKey(mPackageName)) {
            mInitStatus = STATUS_UPDATE;
        } else if (mSession.getInstalledApps().contains(mPackageName)) {
            mInitStatus = STATUS_INSTALLED;
        } else {
            mInitStatus = STATUS_NORMAL;
        }

        // Set after the other checks so that an install in progress wins over update or installed.
        if (ingInstallPackageName.contains(mPackageName)) {
            mInitStatus = STATUS_INGINSTALL;
        }
        if (mInitStatus == STATUS_UPDATE) {
            mActionButtonTextView.setText(R.string.label_update);
            mActionButtonImageView.setImageBitmap(null);
        } else if (mInitStatus == STATUS_DOWNLOADED){
            mActionButtonTextView.setText(R.string.label_install);
            mActionButtonImageView
                .setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.download_progress_app_install));
        } else if (mInitStatus == STATUS_INSTALLED) {
            mActionButtonTextView.setText(R.string.label_open);
            mActionButtonImageView
                .setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.download_progress_app_open));
        } else if (mInitStatus == STATUS_INGINSTALL) {
            // Only this branch assigns mCurrentStatus right away; the others wait for the
            // downloading-list check below.
            mCurrentStatus = mInitStatus;
            mActionButtonTextView.setText(R.string.download_status_installing);
            mActionButtonImageView
                .setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.download_progress_app_open));

        } else {
            mActionButtonTextView.setText("游戏下载");
            mActionButtonImageView
                .setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.action_resume));
        }
        // An existing download record takes priority over the initial status, because
        // refreshDownloadingStatus recomputes mCurrentStatus from it.
        ConcurrentHashMap<String, DownloadInfo> dl = mSession.getDownloadingList();
        if (dl != null) {
            DownloadInfo downloadInfo = dl.get(mPackageName);
            if (downloadInfo == null) {
                mCurrentStatus = mInitStatus;
                switchAppStatus(mCurrentStatus);
            } else {
                mDownloadInfo = downloadInfo;
                refreshDownloadingStatus(mDownloadInfo);
            }

        }
    }

    /**
     * Binds the control views and makes this activity the click listener for the action button,
     * cancel, pause, status text and progress bar, all routed by id in onClick. It must run before
     * initAppStatus, which writes into these views.
     */
    private void initProductInfo() {
        mActionButton = (RelativeLayout) findViewById(R.id.info_action_1);
        mActionButton.setOnClickListener(this);
        mActionButtonTextView = (TextView) mActionButton.findViewById(R.id.info_action_1_tv);
        mActionButtonImageView = (ImageView) mActionButton.findViewById(R.id.info_action_1_iv);
        // This is the same view as mActionButton; switchAppStatus hides it while a download is
        // active, paused or failed.
        mControlDownload = findViewById(R.id.info_action_1);
        mDownloadBar = findViewById(R.id.info_action_2);
        ImageButton cancel = (ImageButton) mDownloadBar.findViewById(R.id.cancel);
        ImageButton pause = (ImageButton) mDownloadBar.findViewById(R.id.pause);
        cancel.setOnClickListener(this);
        pause.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mStatusInfo = (TextView) findViewById(R.id.status_info);
        mStatusIcon = (ImageView) findViewById(R.id.action);

        mStatusInfo.setOnClickListener(this);
        mProgressBar.setOnClickListener(this);
    }

    /**
     * Checks the download code in this order: a non-cancel error, paused, pending, running,
     * success, installed, then a fallback to mInitStatus with progress reset to 0. The chosen
     * state then updates the status icon, status text, progress bar and action button, and
     * switchAppStatus applies visibility.
     */
    private void refreshDownloadingStatus(DownloadInfo downloadInfo) {
        // The lock covers only this assignment; later reads use the field without it.
        synchronized(this){
            mDownloadInfo = downloadInfo;
        }
        if (mDownloadInfo != null) {
            int status = mDownloadInfo.mStatus;
            if (DownloadManager.Impl.isStatusNotCancelError(status)) {
                mCurrentStatus = STATUS_ERROR;
                mStatusIcon.setImageResource(R.drawable.action_resume);
                mStatusInfo.setText(handleErrorMessage(status));
            } else if (DownloadManager.Impl.isStatusPaused(status)) {
                mCurrentStatus = STATUS_PAUSED;
                // The bar ends in determinate mode, so the saved progress set below is what
                // appears.
                mProgressBar.setIndeterminate(true);
                mProgressBar.setIndeterminate(false);
                mStatusIcon.setImageResource(R.drawable.action_resume);
                mStatusInfo.setText(R.string.download_paused);
                mProgressBar.setProgress(mDownloadInfo.mProgressNumber);
            } else if (DownloadManager.Impl.isStatusPending(status)) {
                mCurrentStatus = STATUS_DOWNLOADING;
                mStatusIcon.setImageResource(R.drawable.action_pause);
                mStatusInfo.setText(R.string.download_try);
                mProgressBar.setIndeterminate(true);
            } else if (DownloadManager.Impl.isStatusRunning(status)) {
                mCurrentStatus = STATUS_DOWNLOADING;
                mStatusIcon.setImageResource(R.drawable.action_pause);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(mDownloadInfo.mProgressNumber);
                // When the remaining-size text is empty, only the percentage is shown; otherwise
                // both are shown, joined by a comma.
                String leftsize = Utils.calculateRemainBytes(this, mDownloadInfo.mCurrentSize, mDownloadInfo.mTotalSize);
                if (TextUtils.isEmpty(leftsize)) {
                    mStatusInfo.setText(getString(R.string.download_status_downloading, mDownloadInfo.mProgress));
                } else {
                    mStatusInfo.setText(getString(R.string.download_status_downloading, mDownloadInfo.mProgress) + "，" + leftsize);
                }
            } else if (DownloadManager.Impl.isStatusSuccess(status)) {
                // A finished download counts as an update only if the screen opened in the update
                // state.
                if (mInitStatus == STATUS_UPDATE) {
                    mCurrentStatus = STATUS_UPDATE_DOWNLOADED;
                } else {
                    mCurrentStatus = STATUS_DOWNLOADED;
                }
                mStatusInfo.setText(R.string.notification_download_complete);
                mActionButtonTextView.setText(R.string.label_install);
                // An install already in progress overrides the downloaded state and its label.
                if (ingInstallPackageName.contains(mDownloadInfo.mPackageName)) {
                    mCurrentStatus = STATUS_INGINSTALL;
                    mActionButtonTextView.setText(R.string.download_status_installing);
                }
                mActionButtonImageView
                .setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.download_progress_app_install));
                // If the recorded file has been deleted, the screen goes back to NORMAL and the
                // Session record is dropped, so the next tap downloads again; an empty path skips
                // this check.
                if (!TextUtils.isEmpty(mDownloadInfo.mFilePath)) {
                    File file = new File(mDownloadInfo.mFilePath);
                    if (!file.exists()) {
                        mCurrentStatus = STATUS_NORMAL;
                        mActionButtonTextView.setText("游戏下载");
                        mActionButtonImageView.setImageBitmap(BitmapFactory.decodeResource(
                                getResources(),
                                R.drawable.action_resume));
                        mSession.removeDownloadInfo(mDownloadInfo.mPackageName);
                    }
                }

            } else if (status == DownloadManager.Impl.STATUS_INSTALLED) {
                mCurrentStatus = STATUS_INSTALLED;
                mActionButtonTextView.setText(R.string.label_open);
                mActionButtonImageView
                .setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.download_progress_app_open));
            } else {
                mCurrentStatus =mInitStatus;
                mProgressBar.setProgress(0);
            }
            switchAppStatus(mCurrentStatus);

        }
    }

    /**
     * Builds a request from the server's URL and MD5 plus this screen's package, title and icon,
     * and puts it on the Session's download manager; later progress comes back through update().
     */
    private void startDownload(DownloadItem downloadItem) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadItem.url));
        request.setPackageName(mPackageName);
        request.setTitle(apk_name);
        request.setIconUrl(icon_url);
        request.setMD5(downloadItem.fileMD5);
        request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
        mSession.getDownloadManager().enqueue(this, request, null);
        Utils.makeEventToast(this, getString(R.string.alert_start_download), false);
    }

    /**
     * INVISIBLE keeps the action button's layout space while it is hidden; mDownloadBar is never
     * touched here.
     */
    private void switchAppStatus(int status) {
        switch (status) {
            case STATUS_DOWNLOADING:
            case STATUS_ERROR:
            case STATUS_PAUSED:
                mControlDownload.setVisibility(View.INVISIBLE);
                break;

            default:
                mControlDownload.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * All three values come from intent extras; TextUtils.isEmpty treats a missing (null) extra as
     * empty, so the toast appears and no download is attempted.
     */
    public void download(){
        if(TextUtils.isEmpty(icon_url) || TextUtils.isEmpty(mPackageName)
                || TextUtils.isEmpty(mPid)){
            Toast.makeText(this, "无法下载", Toast.LENGTH_SHORT).show();
        }else{
            executeDownload();
        }
    }
    @Override
    public boolean getCache() {
        return false;
    }

    @Override
    protected int getPageCode() {
        return 17001;
    }

    /**
     * Any exception thrown in a branch is caught and dropped without feedback.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
            case R.id.cancel:
                // Cancels by the stored download id and also removes the package from the
                // Session's started set.
                mSession.getDownloadManager().cancelDownload(mDownloadInfo.id);
                mSession.removeStarted(mDownloadInfo.mPackageName);
                MarketAPI.ClientEventReport(this, 17001, 2104, null, mPid);
                break;
            case R.id.progress:
            case R.id.pause:
            case R.id.status_info:
                // Paused or failed downloads are resumed by looking up the Session's current
                // record, and skipped if it is gone; any other state is paused using
                // mDownloadInfo.
                if (mCurrentStatus == STATUS_PAUSED || mCurrentStatus == STATUS_ERROR) {
                    DownloadInfo origin = mSession.getDownloadingList().get(mPackageName);
                    if (origin != null) {
                        mSession.getDownloadManager().resumeDownload(origin.id);
                    }
                } else {
                    mSession.getDownloadManager().pauseDownload(mDownloadInfo.id);
                    mSession.removeStarted(mDownloadInfo.mPackageName);
                }
                break;

            case R.id.info_action_1:
            	// The mobile-network prompt appears only in the UPDATE or NORMAL state and only
            	// while the Session's alert setting is on. Confirm runs the same steps as the
            	// direct path below; cancel only closes the dialog. Other states act at once.
            	if (Utils.isMobileNetwork(this)
                        && STATUS_UPDATE == mCurrentStatus
                        && mSession.isAlert2g3g()
                        ) {
                    new AlertDialogS.Builder(this)
                    .setMessage(getString(R.string.dialog_mobile_network))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // mCurrentStatus is read when confirm is pressed, not when the dialog
                            // opened.
                            handleAction(mCurrentStatus);
                            switchAppStatus(mCurrentStatus);
                            dialog.dismiss();
                        }
                    }).create().show();
                } else if (Utils.isMobileNetwork(this)
                        && mCurrentStatus == STATUS_NORMAL
                        && mSession.isAlert2g3g()) {
                    new AlertDialogS.Builder(this)
                    .setMessage(getString(R.string.dialog_mobile_network))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            handleAction(mCurrentStatus);
                            switchAppStatus(mCurrentStatus);
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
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
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);

        // The top-right button opens CardActivity with the card box URL and reports event 2616.
        getIv2().setVisibility(View.VISIBLE);
        getIv2().setImageResource(R.drawable.top_rt_box_selector);
        getIv2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CardDetailActivity.this, CardActivity.class);
                intent.putExtra("intent_url", VALUE_URL_CARD_BOX);
                startActivity(intent);
                MarketAPI.ClientEventReport(CardDetailActivity.this, getPageCode(),2616, null);
            }
        });

        // Extras may be missing and then come back null; download() checks for this before use.
        mPid = getIntent().getStringExtra("intent_pid");
        mPackageName = getIntent().getStringExtra("intent_packagename");
        apk_name = getIntent().getStringExtra("intent_apk_name");
        icon_url = getIntent().getStringExtra("intent_icon_url");
        mSession = Session.get(this);
        // Paired with deleteObserver in onDestroy, so Session updates stop once the screen is
        // gone.
        mSession.addObserver(this);
        ingInstallPackageName = mSession.getIngInstallPackageNames();
        download_bar = findViewById(R.id.download_bar);
        initProductInfo();
        initAppStatus();
    }

    @Override
    protected void onDestroy() {
        mSession.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * A failed request hands its type and object to Utils.removeStarted to clear the Session's
     * started marker.
     */
    @Override
    public void onError(int type,int statusCode,Object object) {
        Utils.removeStarted(type, object, mSession);
    }

    @Override
    protected void onPageFinished(){
        super.onPageFinished();
    }

    @Override
    protected void onReceivedError() {
        super.onReceivedError();
    }

    /**
     * Only type 12 is handled, with its object cast to a DownloadItem; other response types are
     * ignored.
     */
    @Override
    public void onSuccess(int type, Object object) {
        if (type == 12) {
            DownloadItem downloadItem = (DownloadItem) object;
            Utils.E("detail packageName=" + downloadItem.packageName);
            startDownload(downloadItem);
        }
    }

    /**
     * A map payload is searched for this package, and entries for other packages are ignored. A
     * String payload equal to this package marks it as downloaded and changes the button, but does
     * not call switchAppStatus or set mDownloadInfo.
     */
    @Override
    public void update(Observable observable, Object data) {
        // by default observable is Session
        if (data instanceof ConcurrentHashMap<?, ?>) {
            DownloadInfo dl = ((ConcurrentHashMap<String, DownloadInfo>) data)
                    .get(mPackageName);
            if (dl != null) {
                refreshDownloadingStatus(dl);
            }
        } else if (data instanceof String) {
            Utils.E("ProductFragment:" + data);
            String packageName = (String) data;
            if (!TextUtils.isEmpty(packageName)) {
                if (packageName.equals(mPackageName)) {
                    mCurrentStatus = STATUS_DOWNLOADED;
                    mActionButtonTextView
                            .setText(R.string.download_status_downloaded);
                    mActionButtonImageView
                            .setImageBitmap(BitmapFactory.decodeResource(
                                    getResources(),
                                    R.drawable.download_progress_app_open));
                }
            }
        }
    }
}
