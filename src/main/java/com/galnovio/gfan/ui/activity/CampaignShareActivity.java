/*
 * Lets the user edit a share message and send it, with an optional picture, to any of QZone, Sina
 * Weibo and Tencent Weibo through the ShareSDK. onCreate binds the views and fills the text from
 * the intent's win flag. It caps the text at mNum characters and loads up to three candidate
 * pictures. Clicks on the checkboxes and images keep at most one picture chosen in mSharePicUrl.
 * The confirm button calls shareCampaign, which starts one share per checked platform; SDK results
 * are turned into Messages for mHandler, whose handleMessage shows a toast per platform.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

import java.util.HashMap;

public class CampaignShareActivity extends BaseActivity implements
		View.OnClickListener, WeiboActionListener, Handler.Callback {

	private EditText mShareContent;// 分享内容
	private TextView mShareContentNum;// 可分享字数
	private CheckBox mShareTencentWeibo;// 分享到腾讯微博
	private CheckBox mShareSina;// 分享到sina微博
	private CheckBox mShareQzone;// 分享到qq空间
	private CheckBox mPic1;
	private CheckBox mPic2;
	private CheckBox mPic3;
	private ImageView mImageView1;
	private ImageView mImageView2;
	private ImageView mImageView3;
	/**
	 * URL of the chosen picture, or null when none is chosen; reset by initSharePic, set by the
	 * picture clicks in onClick and read by shareCampaign.
	 */
	private String mSharePicUrl;
	private String mSharePic1Url;
	private String mSharePic2Url;
	private String mSharePic3Url;
	private String mCampaignId;
	/**
	 * SDK callbacks post their results here so that the toasts are shown from handleMessage on the
	 * thread that created it.
	 */
	Handler mHandler;
	/**
	 * Character limit for the share text, set to 140 in onCreate before the text watcher is added.
	 */
	int mNum;

	/**
	 * Shows how many characters are left, never below zero: with mNum 140, an input of 100 shows
	 * 40 and an input of 150 shows 0.
	 */
	private void displayRemainderNum(int inputLength) {
		int remainder = 0;
		if (mNum > inputLength) {
			remainder = mNum - inputLength;
		}
		mShareContentNum.setText(getResources().getString(
				R.string.sociality_share_content_num, remainder));
	}

	/**
	 * Loads each non-empty picture URL from the intent into its image view, with the gray drawable
	 * as both placeholder and error image; an absent extra leaves that view untouched.
	 */
	private void initSharePic() {
		Intent intent = getIntent();
		mSharePic1Url = intent.getStringExtra("share_pic1");
		mSharePic2Url = intent.getStringExtra("share_pic2");
		mSharePic3Url = intent.getStringExtra("share_pic3");
		Utils.E("mSharePic1Url=" + mSharePic1Url + " mSharePic2Url="
				+ mSharePic2Url + " mSharePic3Url=" + mSharePic3Url);

		if (!TextUtils.isEmpty(mSharePic1Url)) {
			ImageUtils.download(this, mSharePic1Url, mImageView1,
					R.drawable.common_image_bg_middle_gray,
					R.drawable.common_image_bg_middle_gray);
		}
		if (!TextUtils.isEmpty(mSharePic2Url)) {
			ImageUtils.download(this, mSharePic2Url, mImageView2,
					R.drawable.common_image_bg_middle_gray,
					R.drawable.common_image_bg_middle_gray);
		}
		if (!TextUtils.isEmpty(mSharePic3Url)) {
			ImageUtils.download(this, mSharePic3Url, mImageView3,
					R.drawable.common_image_bg_middle_gray,
					R.drawable.common_image_bg_middle_gray);
		}
		// 默认不选择分享图片
		mSharePicUrl = null;
	}

	/**
	 * If no platform is checked, it only shows a toast. Otherwise each checked platform gets its
	 * own share call with the same text and chosen picture, so one click can start up to three
	 * shares, each reporting to this activity's listener methods.
	 */
	private void shareCampaign() {
		if (!mShareQzone.isChecked() && !mShareSina.isChecked()
				&& !mShareTencentWeibo.isChecked()) {
			Utils.makeEventToast(this, "请选择分享方式！", true);
			return;
		}
		if (mShareQzone.isChecked()) {
			AbstractWeibo weibo = AbstractWeibo.getWeibo(this, "QZone");
			QZone.ShareParams sp = new QZone.ShareParams();
			// Only the QZone request carries a title, link and site fields; the other two send
			// just text and picture.
			sp.title = getResources().getString(R.string.campaign_name_default);
			sp.titleUrl = "http://apk.example";
			sp.imageUrl = mSharePicUrl;
			sp.text = mShareContent.getText().toString();
			sp.site = getResources().getString(R.string.campaign_site_from);
			sp.siteUrl = getResources().getString(R.string.campaign_site_url);

			weibo.setWeiboActionListener(this);
			weibo.share(sp);
		}

		if (mShareSina.isChecked()) {
			AbstractWeibo weibo = AbstractWeibo.getWeibo(this, "SinaWeibo");
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
			sp.imageUrl = mSharePicUrl;
			sp.text = mShareContent.getText().toString();

			weibo.setWeiboActionListener(this);
			weibo.share(sp);
		}

		if (mShareTencentWeibo.isChecked()) {
			AbstractWeibo weibo = AbstractWeibo.getWeibo(this,
					"TencentWeibo");
			TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
			sp.imagePath = mSharePicUrl;
			sp.text = mShareContent.getText().toString();

			weibo.setWeiboActionListener(this);
			weibo.share(sp);
		}
	}

	@Override
	protected int getPageCode() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			shareCampaign();
			break;
		case R.id.btn_no:
			finish();
			break;
		// A CheckBox has already flipped its state when onClick runs, so isChecked is the new
		// state; checking one clears the other two so at most one picture stays chosen.
		case R.id.checkbox_share_pic1:
			if (mPic1.isChecked()) {
				mPic2.setChecked(false);
				mPic3.setChecked(false);
				mSharePicUrl = mSharePic1Url;
			} else {
				mSharePicUrl = null;
			}
			break;
		// Image views do not toggle themselves, so the matching checkbox is flipped here by hand
		// under the same one-of-three rule.
		case R.id.imageview_1:
			if (mPic1.isChecked()) {
				mPic1.setChecked(false);
				mSharePicUrl = null;
			} else {
				mPic1.setChecked(true);
				mPic2.setChecked(false);
				mPic3.setChecked(false);
				mSharePicUrl = mSharePic1Url;
			}
			break;
		case R.id.checkbox_share_pic2:
			if (mPic2.isChecked()) {
				mPic1.setChecked(false);
				mPic3.setChecked(false);
				mSharePicUrl = mSharePic2Url;
			} else {
				mSharePicUrl = null;
			}
			break;
		case R.id.imageview_2:
			if (mPic2.isChecked()) {
				mPic2.setChecked(false);
				mSharePicUrl = null;
			} else {
				mPic1.setChecked(false);
				mPic2.setChecked(true);
				mPic3.setChecked(false);
				mSharePicUrl = mSharePic2Url;
			}
			break;
		case R.id.checkbox_share_pic3:
			if (mPic3.isChecked()) {
				mPic1.setChecked(false);
				mPic2.setChecked(false);
				mSharePicUrl = mSharePic3Url;
			} else {
				mSharePicUrl = null;
			}
			break;
		case R.id.imageview_3:
			if (mPic3.isChecked()) {
				mPic3.setChecked(false);
				mSharePicUrl = null;
			} else {
				mPic1.setChecked(false);
				mPic2.setChecked(false);
				mPic3.setChecked(true);
				mSharePicUrl = mSharePic3Url;
			}
			break;
		// Checking a platform starts authorization at once if the SDK holds no valid session for
		// it; unchecking needs no action.
		case R.id.checkbox_share_qzone:
			if (mShareQzone.isChecked()) {
				AbstractWeibo weibo = AbstractWeibo.getWeibo(this, "QZone");
				if (!weibo.isValid()) {
					weibo.authorize();
				}
			}
			break;
		case R.id.checkbox_share_tencentweibo:
			if (mShareTencentWeibo.isChecked()) {
				AbstractWeibo weibo = AbstractWeibo.getWeibo(this,
						"TencentWeibo");
				if (!weibo.isValid()) {
					weibo.authorize();
				}
			}
			break;
		case R.id.checkbox_share_sina:
			if (mShareSina.isChecked()) {

				AbstractWeibo weibo = AbstractWeibo.getWeibo(this,
						"SinaWeibo");
				if (!weibo.isValid()) {
					weibo.authorize();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign_share);

		Button yes = (Button) findViewById(R.id.btn_yes);
		Button no = (Button) findViewById(R.id.btn_no);

		yes.setOnClickListener(this);
		no.setOnClickListener(this);
		mPic1 = (CheckBox) findViewById(R.id.checkbox_share_pic1);
		mPic2 = (CheckBox) findViewById(R.id.checkbox_share_pic2);
		mPic3 = (CheckBox) findViewById(R.id.checkbox_share_pic3);
		mShareQzone = (CheckBox) findViewById(R.id.checkbox_share_qzone);
		mShareTencentWeibo = (CheckBox) findViewById(R.id.checkbox_share_tencentweibo);
		mShareSina = (CheckBox) findViewById(R.id.checkbox_share_sina);

		mShareContent = (EditText) findViewById(R.id.content_tv);
		mShareContentNum = (TextView) findViewById(R.id.content_num_tv);

		mImageView1 = (ImageView) findViewById(R.id.imageview_1);
		mImageView2 = (ImageView) findViewById(R.id.imageview_2);
		mImageView3 = (ImageView) findViewById(R.id.imageview_3);
		mPic1.setOnClickListener(this);
		mPic2.setOnClickListener(this);
		mPic3.setOnClickListener(this);
		mImageView1.setOnClickListener(this);
		mImageView2.setOnClickListener(this);
		mImageView3.setOnClickListener(this);
		mShareQzone.setOnClickListener(this);
		mShareTencentWeibo.setOnClickListener(this);
		mShareSina.setOnClickListener(this);
		// Set before the text is filled and the watcher added, since displayRemainderNum and the
		// watcher both read it.
		mNum = 140;
		Intent intent = getIntent();
		mCampaignId = intent.getStringExtra("id");
		// The win flag defaults to true, so an intent without it shows the win text.
		boolean isWin = intent.getBooleanExtra("iswin", true);
		if (isWin) {
			mShareContent.setText(R.string.sociality_share_content_win);
		} else {
			mShareContent.setText(R.string.sociality_share_content_fail);
		}

		mShareContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// If text grows past mNum, the part from mNum up to the text end is cut. For
				// example, with 145 chars and the cursor at the end, chars 140 to 145 are removed.
				// setText calls this watcher again, but the text is then within the limit.
				if (s.length() > mNum) {
					int selEndIndex = mShareContent.getSelectionEnd();
					s.delete(mNum, s.length());
					mShareContent.setText(s);
				}
				displayRemainderNum(s.length());
			}
		});
		// Shows the count for the preset text, which was set before the watcher was added.
		displayRemainderNum(mShareContent.length());
		initSharePic();

		// Paired with stopSDK in onDestroy.
		AbstractWeibo.initSDK(this);
		
		// A Handler built without a Looper binds to the current thread, here the one running
		// onCreate.
		mHandler = new Handler(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the SDK started in onCreate and drops the view references.
		AbstractWeibo.stopSDK(this);
		mPic1 = null;
		mPic2 = null;
		mPic3 = null;
		mShareQzone = null;
		mShareTencentWeibo = null;
		mShareSina = null;
		mShareContent  = null;
		mShareContentNum = null;
		mImageView1 = null;
		mImageView2 = null;
		mImageView3 = null;
	}
	
	/**
	 * Builds the toast from the platform's label and a success or failure word; an empty name
	 * shows nothing, and an unknown name gives only a space and the result word.
	 */
	private void showToast(String weiboName, boolean success) {
		String toast = "";
		if (!TextUtils.isEmpty(weiboName)) {
			if ("QZone".equals(weiboName)) {
				toast = getResources().getString(R.string.share_qzone);
			} else if ("SinaWeibo".equals(weiboName)) {
				toast = getResources().getString(R.string.share_sinaweibo);
			} else if ("TencentWeibo".equals(weiboName)) {
				toast = getResources().getString(R.string.share_tencentweibo);
			}
			
			toast = success ? toast + " " + getResources().getString(R.string.sociality_share_success) : 
									 toast + " " + getResources().getString(R.string.sociality_share_faile);
			Utils.makeEventToast(this, toast, true);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		AbstractWeibo weibo = (AbstractWeibo) msg.obj;
		// 分享 (arg2 为动作类型, arg1: 1 成功, 2 失败)
		if (msg.arg2 == 9) {
			switch(msg.arg1) {
				case 1:
					showToast(weibo.getName(), true);
					break;
				case 2:
					showToast(weibo.getName(), false);
					break;
			}
		}
		// Returning false lets the Handler then call its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	};

	@Override
	public void onComplete(AbstractWeibo weibo, int action,
			HashMap<String, Object> t) {
		// The result is wrapped in a Message with arg1 1 and the action in arg2, so handleMessage
		// can tell it from an error.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = weibo;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onError(AbstractWeibo weibo, int action, Throwable t) {
		// Logs the error, then posts the same kind of message as onComplete but with arg1 2 for
		// failure.
		Utils.E("t.message==" + t.getMessage());
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = weibo;
		mHandler.sendMessage(msg);
	}

	/**
	 * A cancelled share posts nothing, so no toast appears.
	 */
	@Override
	public void onCancel(AbstractWeibo weibo, int action) {
		
	}

}
