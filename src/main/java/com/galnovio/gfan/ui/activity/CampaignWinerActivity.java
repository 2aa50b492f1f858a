/*
 * Collects the prize receiver's name, phone, address and postcode for a campaign and posts them
 * with MarketAPI.postCampaignReceiverInfo. The campaign id, name, prize and share pictures come in
 * as intent extras, and the name and prize fill the notice text. On success it opens
 * CampaignFinishAcitivity, broadcasts the new campaign status and closes; on error it hides the
 * overlay and shows a toast.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

public class CampaignWinerActivity extends BaseActivity implements View.OnClickListener,
        ApiAsyncTask.ApiRequestListener {

    private EditText mName;

    private EditText mPhone;

    private EditText mAddress;

    private EditText mPostCode;

    private TextView mNameTv;

    private TextView mPhoneTv;

    private TextView mAddressTv;

    private TextView mPostCodeTv;

    private TextView mWinNofity;

    private String mCampaignId;

    private String mCampaignName;

    private String mCampaignPrizeName;

    private String mSharePic1;

    private String mSharePic2;

    private String mSharePic3;

    private ProgressBar mLoading;

    private LinearLayout mLoadingLinerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_winer);
        init();
    }

    @Override
    protected int getPageCode() {
        return 0;
    }
    /**
     * Releases the input and label references after the base teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mName = null;
        mPhone = null;
        mAddress = null;
        mPostCode = null;
        mNameTv = null;
        mPhoneTv = null;
        mAddressTv = null;
        mPostCodeTv = null;
        mWinNofity = null;
    }

    private void init() {
        ((Button) findViewById(R.id.btn_yes)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_no)).setOnClickListener(this);
        mName = (EditText) findViewById(R.id.edittext_name);
        mPhone = (EditText) findViewById(R.id.edittext_phone);
        mAddress = (EditText) findViewById(R.id.edittext_address);
        mPostCode = (EditText) findViewById(R.id.edittext_postcode);
        mNameTv = (TextView) findViewById(R.id.textview_name);
        mPhoneTv = (TextView) findViewById(R.id.textview_phone);
        mAddressTv = (TextView) findViewById(R.id.textview_address);
        mPostCodeTv = (TextView) findViewById(R.id.textview_postcode);
        mWinNofity = (TextView) findViewById(R.id.textview_notify);

        // Extras as set by CampaignWinActivity; any of them may be null.
        mCampaignId = getIntent().getStringExtra("id");
        mCampaignName = getIntent().getStringExtra("name");
        mCampaignPrizeName = getIntent().getStringExtra("prize_name");
        mSharePic1 = getIntent().getStringExtra("share_pic1");
        mSharePic2 = getIntent().getStringExtra("share_pic2");
        mSharePic3 = getIntent().getStringExtra("share_pic3");

        // A missing or empty name or prize falls back to the default strings.
        mWinNofity.setText(String.format(getResources().getString(
                R.string.campaign_win_notify),
                TextUtils.isEmpty(mCampaignName) ? getResources().getString(
                        R.string.campaign_name_default) : mCampaignName,
                TextUtils.isEmpty(mCampaignPrizeName) ? getResources().getString(
                        R.string.campaign_prizename_default) : mCampaignPrizeName)
                        );

        mLoadingLinerLayout = (LinearLayout) findViewById(R.id.linearlayout_loading);
        mLoading = (ProgressBar) findViewById(R.id.progressbar_loading);
        // The overlay stays hidden until a submission starts.
        mLoadingLinerLayout.setVisibility(View.GONE);
    }

    private void loading() {
        mLoadingLinerLayout.setVisibility(View.VISIBLE);
        // A new LoadingDrawable is set on every submission.
        mLoading.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext(),
                0, R.color.hot3, R.color.color_e, 200));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // Nothing is sent unless all four fields pass; the values are trimmed as they were
                // when validated.
                if (validate()) {
                    loading();
                    MarketAPI.postCampaignReceiverInfo(getApplicationContext(), this,
                            mCampaignId, mName.getText().toString().trim(), mPhone.getText()
                                    .toString().trim(),
                            mAddress.getText().toString().trim(), mPostCode.getText().toString()
                                    .trim());
                }
                break;
            case R.id.btn_no:
                Utils.gfanTrackEvent(this, 9, mCampaignId);
                finish();
                break;
        }
    }

    /**
     * Checks every field even after one fails, so all error labels update at once; returns true
     * only when all four pass. The name must be 2 to 15 characters from the CJK range, letters,
     * underscore or space; the postcode is six digits not followed by another digit; the address
     * is 5 to 60 characters.
     */
    private boolean validate() {
        boolean flag = true;
        if (!Utils.regexCheck(mName.getText().toString().trim(), "^[\\u4e00-\\u9fa5_ _a-zA-Z]{2,15}$")) {
            mNameTv.setVisibility(View.VISIBLE);
            flag = false;
        } else {
            mNameTv.setVisibility(View.GONE);
        }

        if (!Utils.regexCheck(mPhone.getText().toString().trim(), "^\\d{3}-?\\d{8}|\\d{4}-?\\d{8}$")) {
            mPhoneTv.setVisibility(View.VISIBLE);
            flag = false;
        } else {
            mPhoneTv.setVisibility(View.GONE);
        }

        if (!Utils.regexCheck(mPostCode.getText().toString().trim(), "[0-9]\\d{5}(?!\\d)")) {
            mPostCodeTv.setVisibility(View.VISIBLE);
            flag = false;
        } else {
            mPostCodeTv.setVisibility(View.GONE);
        }

        if (!Utils.regexCheck(mAddress.getText().toString().trim(), "^.{5,60}$")) {
            mAddressTv.setVisibility(View.VISIBLE);
            flag = false;
        } else {
            mAddressTv.setVisibility(View.GONE);
        }
        return flag;
    }

    @Override
    public void onSuccess(int method, Object result) {
        // Only method id 53 leads on to the finish screen; the progress bar is hidden for any id.
        if (method == 53) {
            Intent intent = new Intent(this, CampaignFinishAcitivity.class);
            intent.putExtra("id", mCampaignId);
            intent.putExtra("share_pic1", mSharePic1);
            intent.putExtra("share_pic2", mSharePic2);
            intent.putExtra("share_pic3", mSharePic3);
            intent.putExtra("intent_title", getResources().getString(
                    R.string.campaign_name_default));
            startActivity(intent);
            Intent _intent = new Intent();
            _intent.putExtra("campaign_intent_id", mCampaignId);
            // Status 2 is broadcast on the same action that CampaignWinActivity uses for the
            // server's iswin value.
            _intent.putExtra("campaign_intent_win", 2);
            _intent.setAction("campagin.status.changed");
            sendBroadcast(_intent);
            finish();
        }
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void onError(int method, int statusCode, Object error) {
        // Hiding the overlay leaves the form open so the user can correct it and send again.
        mLoadingLinerLayout.setVisibility(View.GONE);
        // Status code 408 gets its own toast message; every other failure shares one message.
        if (408 == statusCode) {
            Utils.makeEventToast(this, "对不起！您已经领取过奖品！！！", true);
        } else {
            Utils.makeEventToast(this, "收货人信息发送失败！！！", true);
        }
    }
    @Override
    public boolean getCache() {
        return true;
    }

}
