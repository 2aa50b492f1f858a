/*
 * Hosts three child activities (downloads, installed apps, install manager) as pages of a
 * ViewPager through a LocalActivityManager, each child's window decor view becoming one page.
 * Three tab buttons jump to pages, and a page-change listener restyles the tabs to mark the
 * selected one. The first page comes from the "manager.key" extra. The back button and the back
 * key both finish the three children and then this activity. onCreate must create the manager and
 * dispatch its create before any child is started.
 */
package com.galnovio.gfan.ui.activity;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = AppManagerActivity.class.getSimpleName();
	Context context = null;
	/**
	 * Owns the child activities under the ids "one", "two" and "three".
	 */
	LocalActivityManager manager = null;
	ViewPager pager = null;
	Button mDownloadsTab, mInstalledTab, mUpdatesTab ;

	private Bundle bd;
	private ArrayList<View> mList;
	private Session mSession;
	
	/**
	 * Looks the children up by the same ids used in initPagerViewer, so all three must have been
	 * started.
	 */
	private void exit() {
		manager.getActivity("one").finish();
		manager.getActivity("two").finish();
		manager.getActivity("three").finish();
		finish();
	}

	/**
	 * Starts the child activity, or reuses the one already under this id, and returns its decor
	 * view as page content.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}

	private void initPagerViewer() {
		pager = (ViewPager) findViewById(R.id.viewpage);
		mList = new ArrayList<View>();
		// The order of adds fixes the page indexes: 0 downloads, 1 installed, 2 install manager.
		// These match the tab indexes in innt and the cases in onPageSelected.
		Intent intent0 =  new Intent(context, DownloadManagerActivity.class); 
		mList.add(getView("one", intent0));
		Intent intent =  new Intent(context, InstalledActivity.class); 
		mList.add(getView("two", intent));
		Intent intent2 =  new Intent(context, InstalledManagerActivity.class); 
		mList.add(getView("three", intent2));

		MyPagerAdapter mPagerAdapter = new MyPagerAdapter(mList);

		pager.setAdapter(mPagerAdapter);
		
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
		

		// The launching intent must carry extras; if "manager.key" is missing, getInt returns 0
		// and the downloads page is shown.
		bd = getIntent().getExtras();
		int t = bd.getInt("manager.key");
		pager.setCurrentItem(t);
	}
	
	/**
	 * Binds each tab to a listener that holds that tab's fixed page index.
	 */
	private void innt(){
		mDownloadsTab = (Button) findViewById(R.id.btn1);
		mInstalledTab = (Button) findViewById(R.id.btn2);
		mUpdatesTab = (Button) findViewById(R.id.btn3);
		
		 mDownloadsTab.setOnClickListener(new MyOnClickListener(0));
         mInstalledTab.setOnClickListener(new MyOnClickListener(1));
         mUpdatesTab.setOnClickListener(new MyOnClickListener(2));
	}

	@Override
	protected int getPageCode() {
		// Also used as the page code in the onStart event report.
		return 8001;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				exit();
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manager_activity_layout);
		context = this;
		// The true flag puts the manager in single mode, so only one child is resumed at a time.
		manager = new LocalActivityManager(this, true);
		// Restores the children's saved state before initPagerViewer starts them.
		manager.dispatchCreate(savedInstanceState);

		mSession = Session.get(this);
		((ImageView)findViewById(R.id.back)).setOnClickListener(this);
		// The buttons must exist before initPagerViewer, because setCurrentItem can fire
		// onPageSelected, which restyles mDownloadsTab to mUpdatesTab.
		innt();
		initPagerViewer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the view and manager references; the children are finished only through exit.
		context = null;
		manager = null;
		pager = null;
		mDownloadsTab = null;
		mInstalledTab = null;
		mUpdatesTab = null;
		mList.clear();
		mList = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utils.E(TAG + "event:" + event);

		// After exit finishes everything, the key event still goes to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The analytics agent's pause call pairs with the resume call in onResume.
		TCAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		TCAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports event 1005 for this page each time the activity becomes visible.
		MarketAPI.ClientEventReport(this, getPageCode(), 1005, null);
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		
		public MyOnClickListener(int i) {
			index = i;
		}
		
		@Override
		public void onClick(View v) {
			pager.setCurrentItem(index);
		}
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1,
				int arg2) {
		}

		/**
		 * The selected tab gets the top_tab_on background and orange text; the other two get a
		 * white background and gray text.
		 */
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				mDownloadsTab.setBackgroundResource(R.drawable.top_tab_on);
				mInstalledTab.setBackgroundColor(AppManagerActivity.this.getResources().getColor(R.color.white));
				mUpdatesTab.setBackgroundColor(AppManagerActivity.this.getResources().getColor(R.color.white));
				
				mDownloadsTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.orange));
				mInstalledTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.gray));
				mUpdatesTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.gray));
				break;
			case 1:
				mInstalledTab.setBackgroundResource(R.drawable.top_tab_on);
				mDownloadsTab.setBackgroundColor(AppManagerActivity.this.getResources().getColor(R.color.white));
				mUpdatesTab.setBackgroundColor(AppManagerActivity.this.getResources().getColor(R.color.white));
				
				mDownloadsTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.gray));
				mInstalledTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.orange));
				mUpdatesTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.gray));
				break;
			case 2:
				mUpdatesTab.setBackgroundResource(R.drawable.top_tab_on);
				mDownloadsTab.setBackgroundColor(AppManagerActivity.this.getResources().getColor(R.color.white));
				mInstalledTab.setBackgroundColor(AppManagerActivity.this.getResources().getColor(R.color.white));
				
				mDownloadsTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.gray));
				mInstalledTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.gray));
				mUpdatesTab.setTextColor(AppManagerActivity.this.getResources().getColor(R.color.orange));
				break;
			}
		}	
	}

	/**
	 * Pages are the prebuilt decor views. instantiateItem adds the view and returns that same
	 * view, which is why isViewFromObject compares by identity. destroyItem removes the view from
	 * the pager but keeps it in the list for reuse. saveState returns null, so the adapter saves
	 * no pager state.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		List<View> list = new ArrayList<View>();
		
		public MyPagerAdapter(ArrayList<View> mList) {
			this.list = mList;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
