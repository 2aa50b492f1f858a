/*
 * Shows the result of a campaign draw and sends the user on to the next step. onCreate reads the
 * campaign id and a win flag from the campaign_bundle extra, binds the views and calls load(),
 * which asks MarketAPI.getCampaignWin for the campaign data. The ApiRequestListener callbacks
 * store that data, write it back into the launch bundle and post one of three codes to mHandler,
 * which switches the views on the main thread. If the screen opened already marked as won, the
 * handler goes straight to the receiver form; otherwise onClick lets the user claim the prize,
 * share or leave.
 */
package com.galnovio.gfan.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

import java.util.HashMap;

public class CampaignWinActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener,
        View.OnClickListener {

    private static final String TAG = CampaignWinActivity.class.getName();

    /**
     * Handler message codes posted from the API callbacks: ONSEUCESS shows the result, ONERROR
     * shows the retry panel and GOWINER moves on to the receiver form.
     */
    private static final int ONSEUCESS = 1;

    private static final int ONERROR = 2;

    private static final int GOWINER = 3;

    /**
     * Keys under which onSuccess records the win flag and a completed load in the launch bundle.
     */
    private static final String IS_WIN = "is_win";

    private static final String IS_LOAD = "is_load";

    private String mCampaignId;

    private String mCampaignName;

    private String mPrizeName;

    private String mSharePic1;

    private String mSharePic2;

    private String mSharePic3;

    /**
     * Starts as the bundle's iswin == 1, and when false can be turned true by the server response
     * in onSuccess; it chooses the request argument, the screen text and what btn_yes does.
     */
    private boolean isWin;

    private Session mSession;

    private Context mContext;

    /**
     * Launch bundle from the campaign_bundle extra; when it is null, the id and win flag keep
     * their defaults. onSuccess writes the loaded campaign fields back into it.
     */
    private Bundle bundle;

    private Button btn_yes;

    private Button btn_no;

    private ImageView iv;

    private TextView tv;

    private ProgressBar progressBar;

    private RelativeLayout no_network;

    private Button btn_no_network;

    private RelativeLayout rl;

    private View loading;

    /**
     * Cleared in dealloc so that API callbacks arriving after onDestroy post nothing to views that
     * have already been released.
     */
    private boolean isAdded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getIntent().getBundleExtra("campaign_bundle");
        mContext = this;
        mSession = Session.get(this);
        if (bundle != null) {
            mCampaignId = bundle.getString("id");
            // Only the exact value 1 counts as a win here; a missing key reads as 0.
            isWin = bundle.getInt("iswin") == 1;
        }
        setContentView(R.layout.activity_campaign_win);
        // Views must be bound before load(), which sets their visibility right away.
        findViewById();
        setListener();
        load();
        if (bundle != null) {
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            DownloadInfo campaignDownloadInfo = (DownloadInfo) bundle
                    .getSerializable("campaign_downloadinfo");
            if (campaignDownloadInfo != null) {
                // The campaign download notification id is the download id times five, worked out
                // as a long and cast to int; a download id of 7 cancels notification 35.
                notificationManager.cancel((int) (campaignDownloadInfo.id * 5L));
            }
        }
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    /**
     * Built while the activity is being constructed on the main thread, so dispatchMessage runs
     * there and the callbacks reach the views only through these messages.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Sent when the screen opened as not won; isWin may now be true after the
                // response, and refreshView picks the text to match.
                case ONSEUCESS:
                    loading.setVisibility(View.GONE);
                    no_network.setVisibility(View.GONE);
                    rl.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    refreshView();
                    break;
                // The content is hidden and the no-network panel is shown; its button calls load()
                // again.
                case ONERROR:
                    loading.setVisibility(View.VISIBLE);
                    rl.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    no_network.setVisibility(View.VISIBLE);
                    break;
                // Sent only when the screen opened already marked as won, so the draw result is
                // never shown and a logged-in user goes straight to the receiver form.
                case GOWINER:
                    loading.setVisibility(View.GONE);
                    no_network.setVisibility(View.GONE);
                    rl.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    if (mSession.isLogin()) {
                        Intent intent = new Intent(CampaignWinActivity.this,
                                CampaignWinerActivity.class);

                        intent.putExtra("id", mCampaignId);
                        intent.putExtra("name", mCampaignName);
                        intent.putExtra("prize_name", mPrizeName);
                        intent.putExtra("share_pic1", mSharePic1);
                        intent.putExtra("share_pic2", mSharePic2);
                        intent.putExtra("share_pic3", mSharePic3);
                        intent.putExtra("intent_title", mContext.getResources().getString(
                                R.string.campaign_name_default));
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Fills the screen from the current flag before any response arrives; refreshView repeats
        // this once the name and prize have loaded.
        if (isWin) {
            iv.setImageResource(R.drawable.campaign_iswin);
            btn_yes.setText(getResources().getString(R.string.campaign_go_winer));
            tv.setText(String.format(
                    getResources().getString(R.string.campaign_win), mCampaignName, mPrizeName));
            btn_no.setText(getResources().getString(R.string.campaign_no_join));
        } else {
            iv.setImageResource(R.drawable.campaign_nowin);
            btn_yes.setText(getResources().getString(R.string.campaign_share));
            tv.setText(getResources().getString(R.string.campaign_nowin));
            btn_no.setText(getResources().getString(R.string.campaign_no_join));
        }
    }

    private void findViewById() {
        loading = findViewById(R.id.loading);
        rl = (RelativeLayout) findViewById(R.id.rl);
        btn_yes = (Button) findViewById(R.id.btn_yes);
        btn_no = (Button) findViewById(R.id.btn_no);
        iv = (ImageView) findViewById(R.id.iv);
        tv = (TextView) findViewById(R.id.tv);
        btn_no_network = (Button) findViewById(R.id.btn_no_network);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
    }

    /**
     * Uses the same text choice as onStart, now with the loaded name and prize, and hides the
     * loading, no-network and progress views; the handler shows rl itself.
     */
    private void refreshView() {
        if (isWin) {
            iv.setImageResource(R.drawable.campaign_iswin);
            btn_yes.setText(getResources().getString(R.string.campaign_go_winer));
            tv.setText(String.format(
                    getResources().getString(R.string.campaign_win), mCampaignName, mPrizeName));
            btn_no.setText(getResources().getString(R.string.campaign_no_join));
        } else {
            iv.setImageResource(R.drawable.campaign_nowin);
            btn_yes.setText(getResources().getString(R.string.campaign_share));
            tv.setText(getResources().getString(R.string.campaign_nowin));
            btn_no.setText(getResources().getString(R.string.campaign_no_join));
        }
        loading.setVisibility(View.GONE);
        no_network.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the loading state and sends the request; the last argument is 0 when already marked
     * won and 1 otherwise, and the answer comes back through onSuccess or onError.
     */
    public void load() {
        loading.setVisibility(View.VISIBLE);
        no_network.setVisibility(View.GONE);
        rl.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (isWin) {
            MarketAPI.getCampaignWin(getApplicationContext(), this, mCampaignId, 0);
        } else {
            MarketAPI.getCampaignWin(getApplicationContext(), this, mCampaignId, 1);
        }
    }

    private void setListener() {
        btn_yes.setOnClickListener(this);
        btn_no.setOnClickListener(this);
        btn_no_network.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dealloc();
    }

    /**
     * Releases field and view references and removes every pending handler message, so no queued
     * code runs against the released views.
     */
    protected void dealloc() {
        mCampaignId = null;
        mCampaignName = null;
        mPrizeName = null;
        mSharePic1 = null;
        mSharePic2 = null;
        mSharePic3 = null;
        mSession = null;
        mContext = null;
        bundle = null;
        btn_yes = null;
        btn_no = null;
        iv = null;
        tv = null;
        progressBar = null;
        no_network = null;
        btn_no_network = null;
        rl = null;
        isAdded = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {

        // Every click first clears the campaign download notification, using the same id rule as
        // onCreate.
        if (bundle != null) {
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            DownloadInfo campaignDownloadInfo = (DownloadInfo) bundle
                    .getSerializable("campaign_downloadinfo");
            if (campaignDownloadInfo != null) {
                notificationManager.cancel((int) (campaignDownloadInfo.id * 5L));
            }
        }

        switch (v.getId()) {
            case R.id.btn_yes:
                if (isWin) {
                    // A win needs a logged-in session before the receiver form can open; the
                    // extras carry the data that onSuccess loaded.
                    if (mSession.isLogin()) {
                        Intent intent = new Intent(this, CampaignWinerActivity.class);
                        intent.putExtra("id", mCampaignId);
                        intent.putExtra("name", mCampaignName);
                        intent.putExtra("prize_name", mPrizeName);
                        intent.putExtra("share_pic1", mSharePic1);
                        intent.putExtra("share_pic2", mSharePic2);
                        intent.putExtra("share_pic3", mSharePic3);
                        intent.putExtra("iswin", true);
                        intent.putExtra("intent_title", mContext.getResources().getString(
                                R.string.campaign_name_default));
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                } else {
                    // Not won: btn_yes opens the share screen with the loaded campaign data and
                    // closes this one.
                    Intent intent = new Intent(this, CampaignShareActivity.class);
                    intent.putExtra("id", mCampaignId);
                    intent.putExtra("name", mCampaignName);
                    intent.putExtra("prize_name", mPrizeName);
                    intent.putExtra("share_pic1", mSharePic1);
                    intent.putExtra("share_pic2", mSharePic2);
                    intent.putExtra("share_pic3", mSharePic3);
                    intent.putExtra("iswin", false);
                    intent.putExtra("intent_title", mContext.getResources().getString(
                            R.string.campaign_name_default));
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btn_no:
                if (isWin) {
                    // The tracking event is sent only when a winner declines; a non-winner just
                    // closes the screen.
                    Utils.gfanTrackEvent(this, 8, mCampaignId);
                }
                finish();
                break;
            case R.id.btn_no_network:
                load();
                break;
        }
    }

    @Override
    public void onSuccess(int id, Object obj) {
        Utils.E(TAG + "  onSuccess:    obj:" + obj);
        // Ignore responses that arrive after dealloc.
        if (isAdded) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
            // Opened as not won: take the campaign data and the server's own win result, then
            // broadcast campagin.status.changed with the campaign id and the raw iswin value.
            if (!isWin) {
                mCampaignName = (String) hashMap.get("name");
                mPrizeName = (String) hashMap.get("prize_name");
                mSharePic1 = (String) hashMap.get("share_pic1");
                mSharePic2 = (String) hashMap.get("share_pic2");
                mSharePic3 = (String) hashMap.get("share_pic3");
                int iswin = (Integer) hashMap.get("iswin");
                // Any non-zero iswin counts as a win, so a response of 2 also sets isWin to true.
                isWin = iswin == 0 ? false : true;
                Intent intent = new Intent();
                intent.putExtra("campaign_intent_id", mCampaignId);
                intent.putExtra("campaign_intent_win", iswin);
                intent.setAction("campagin.status.changed");
                sendBroadcast(intent);
                bundle.putString("name", mCampaignName);
                bundle.putString("prize_name", mPrizeName);
                bundle.putString("share_pic1", mSharePic1);
                bundle.putString("share_pic2", mSharePic2);
                bundle.putString("share_pic3", mSharePic3);
                bundle.putBoolean(IS_WIN, isWin);
                bundle.putBoolean(IS_LOAD, true);
                mHandler.sendEmptyMessage(ONSEUCESS);
            } else {
                // Opened as won: the iswin field is not read and no broadcast is sent; the data is
                // stored and GOWINER hands over to the receiver form.
                mCampaignName = (String) hashMap.get("name");
                mPrizeName = (String) hashMap.get("prize_name");
                mSharePic1 = (String) hashMap.get("share_pic1");
                mSharePic2 = (String) hashMap.get("share_pic2");
                mSharePic3 = (String) hashMap.get("share_pic3");
                bundle.putString("name", mCampaignName);
                bundle.putString("prize_name", mPrizeName);
                bundle.putString("share_pic1", mSharePic1);
                bundle.putString("share_pic2", mSharePic2);
                bundle.putString("share_pic3", mSharePic3);
                bundle.putBoolean(IS_WIN, true);
                bundle.putBoolean(IS_LOAD, true);
                mHandler.sendEmptyMessage(GOWINER);
            }
        }
    }

    @Override
    public void onError(int id, int stateCode, Object errorMessage) {
        if (isAdded) {
            // On failure the handler shows the retry panel; btn_no_network then calls load().
            mHandler.sendEmptyMessage(ONERROR);
        }
    }

    @Override
    public boolean getCache() {
        return true;
    }

}
