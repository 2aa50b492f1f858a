/*
 * Screen shown when a campaign is won. It reads the campaign id and three share picture values
 * from the launching intent. On the yes button it passes them to CampaignShareActivity with
 * "iswin" set to true, then finishes itself so back does not return here.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

public class CampaignFinishAcitivity extends BaseActivity implements View.OnClickListener{
	
	private String mCampaignId;
	private String mSharePic1;
	private String mSharePic2;
	private String mSharePic3;
	
	@Override
	protected int getPageCode() {
		return 0;
	}
	
	/**
	 * Must run after setContentView, because it looks up the yes button in the inflated layout.
	 */
	private void init() {
		((Button)findViewById(R.id.btn_yes)).setOnClickListener(this);
		mCampaignId = this.getIntent().getStringExtra("id");
		mSharePic1 = this.getIntent().getStringExtra("share_pic1");
		mSharePic2 = this.getIntent().getStringExtra("share_pic2");
		mSharePic3 = this.getIntent().getStringExtra("share_pic3");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_yes:
			Intent intent = new Intent(CampaignFinishAcitivity.this, CampaignShareActivity.class);
			intent.putExtra("id", mCampaignId);
			intent.putExtra("share_pic1", mSharePic1);
			intent.putExtra("share_pic2", mSharePic2);
			intent.putExtra("share_pic3", mSharePic3);
			// Marks the share screen as coming from a win.
			intent.putExtra("iswin", true);
			startActivity(intent);
			// Finishing removes this screen from the back stack once the share screen is opened.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign_finish);
		init();
	}
}
