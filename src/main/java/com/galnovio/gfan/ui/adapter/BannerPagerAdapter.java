/*
 * Runs a banner carousel that seems endless: each page shows one banner or a pair of banners, and
 * a tap opens the item behind it after a short delay and reports click events. The pager is told
 * it has Integer.MAX_VALUE pages, and each pager position is mapped by modulo onto a small fixed
 * pool of inflated views and onto the banner list. The page-change listener keeps currentItem and
 * the indicator in step, and the Handler timer moves the pager forward from currentItem while flag
 * is true. Campaigns are cached by id as their pages are bound, so the broadcast receiver can
 * update their win state before a later tap reads it.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.service.CampaignUpdateReceiver;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.IndicatorView;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.CampaignListActivity;
import com.galnovio.gfan.ui.activity.CampaignWinActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.TopicDetailActivity;
import com.galnovio.gfan.vo.ApkInfo;
import com.galnovio.gfan.vo.Banner;
import com.galnovio.gfan.vo.CampaignInfo;
import com.galnovio.gfan.vo.TopicInfo;
import com.galnovio.gfan.vo.WebViewInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Only page counts of 1 and 2 are handled; any other count leaves mViews null, and every page
 * callback then fails.
 */
public class BannerPagerAdapter extends PagerAdapter {
    /**
     * Holds the caller's list itself, so in pair mode the trimming in initView also shortens the
     * list the caller passed in.
     */
    private List<Banner> mBanners;
    private Context mContext;
    /**
     * Pool of page views, at least six long, handed out again by position modulo its size.
     */
    private List<View> mViews;
    private int mNum;
    /**
     * Last selected pager position, which the timer raises by one on each tick.
     */
    private int currentItem;
    /**
     * Gates the timer's page advance; the Handler messages keep running while it is false.
     */
    private boolean flag;
    private ViewPager mViewPager;
    IndicatorView  mIndicatorView;
    private BroadcastReceiver mUpdateReceiver;
    private boolean isRegisterReceiver = false;
    /**
     * Passed to the event reports in onClickBanner; getPageCode does not use it.
     */
    private int pageCode = -1;
    /**
     * Filled during page binding by getBannerUrl and read by the receiver; it only ever holds
     * campaigns that have been shown.
     */
    private HashMap<String,CampaignInfo> campaignInfoHashMap;

    public BannerPagerAdapter(List<Banner> list , Context context,int num , ViewPager viewpager,IndicatorView indicatorView,int code) {
        mBanners = list;
        mContext = context;
        pageCode = code;
        mNum = num;
        mViewPager = viewpager;
        mViewPager.setOffscreenPageLimit(1);
        mIndicatorView= indicatorView ;
        // initView needs mBanners, mNum and mContext, and setListener needs mViewPager and
        // mIndicatorView, so those fields are assigned first; the map is created before any page
        // can be bound.
        initView(mNum);
        setListener();
        campaignInfoHashMap = new HashMap<String, CampaignInfo>();
        registerReceiver();
    }

	/**
	 * Besides returning the logo URL, caches a campaign payload by id so later status broadcasts
	 * can reach it.
	 */
	private String getBannerUrl(Banner banner) {
		Object obj = banner.getObject() ;
		if(obj instanceof CampaignInfo){
			CampaignInfo campaignInfo = (CampaignInfo) obj;
			campaignInfoHashMap.put(campaignInfo.getId(), campaignInfo);
		}
		return banner.getLogo();
	}

    private void initView(int num){
	    if(num == 2 ){
		    // Pairs need an even count, so one banner is dropped: 7 banners become 6, which gives
		    // 3 pairs.
		    if(mBanners.size()%2 != 0){
			    mBanners.remove(mBanners.size()-1);
		    }
		    int size = mBanners.size()/2 ;
		    // Keeps at least six views so the few pages the pager holds at once, with an offscreen
		    // limit of 1, each map to a distinct view; for example 3 pairs give 6 views and 14
		    // pairs give 14.
		    int realSize = size < 6 ? 6 : size ;
		    mViews = new ArrayList<View>(realSize);
		    for(int i=0 ; i<realSize ; i++){
			    mViews.add(View.inflate(mContext , R.layout.boutique_common_fragment_banner_item_two, null));
		    }
	    }else if(mNum == 1){
		    int realSize = mBanners.size() < 6 ? 6 : mBanners.size() ;
		    mViews = new ArrayList<View>(realSize);
		    for(int i=0 ; i<realSize ; i++){
			    mViews.add(View.inflate(mContext , R.layout.boutique_common_fragment_banner_item_one, null));
		    }
	    }
    }

    /**
     * A campaign whose parsed end time has passed only shows a toast; an unparseable end time
     * counts as still open. Win state 0 opens the list screen, 1 opens the win screen, 2 shows a
     * toast, and any other value does nothing.
     */
    private void openCampagin(final CampaignInfo campgin , View view) {
	    Date date = Utils.stringToDate(campgin.getEndTime());
	    if (date != null && System.currentTimeMillis() > date.getTime()) {
		    Utils.makeEventToast(mContext, mContext.getString(R.string.campaign_over), false);
		    return;
	    }
	    switch (campgin.getIswin()) {
		    case 0:
			    // Each screen launch is posted 100 ms later on the tapped view's queue instead of
			    // starting at once.
			    view.postDelayed(new Runnable() {
				    @Override
				    public void run() {
					    Intent intent = new Intent(mContext, CampaignListActivity.class);
					    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					    intent.putExtra("campagin.detail", campgin);
					    Bundle bundle = new Bundle();
					    Utils.copyCampaignToBundle(bundle, campgin);
					    intent.putExtra("campaign_bundle", bundle);
					    intent.putExtra("intent_title", campgin.getName());
					    intent.putExtra("download.page.path", getPageCode());
					    mContext.startActivity(intent);
				    }
			    }, 100);
			    break;
		    case 1:
			    view.postDelayed(new Runnable() {
				    @Override
				    public void run() {
					    Intent intent = new Intent(mContext, CampaignWinActivity.class);
					    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					    intent.putExtra("campagin.detail", campgin);
					    Bundle bundle = new Bundle();
					    Utils.copyCampaignToBundle(bundle, campgin);
					    intent.putExtra("campaign_bundle", bundle);
					    intent.putExtra(
							    "intent_title",
							    mContext.getResources().getString(R.string.campaign_name_default));
					    mContext.startActivity(intent);
				    }
			    }, 100);
			    break;
		    case 2:
			    Utils.makeEventToast(mContext, mContext.getString(R.string.campaign_user_prompts), false);
			    break;
	    }
    }

	private void openDetail(final String packName , View view){
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(mContext, ProductDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("extra.key.package.name", packName);
				intent.putExtra("download.page.path", getPageCode());
				mContext.startActivity(intent);
			}
		},100);
	}

	private void openTopic(final TopicInfo obj , View view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(mContext, TopicDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("topic", obj);
				intent.putExtra("intent_title", obj.getTitle());
				intent.putExtra("download.page.path", getPageCode());
				mContext.startActivity(intent);
			}
		},100);
	}

	/**
	 * Opens the URL through an implicit ACTION_VIEW intent, which carries no page-path extra,
	 * unlike the other launch methods.
	 */
	private void openWebView(WebViewInfo obj , View view) {
		final String url = obj.getUrl() ;
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(intent);
			}
		},100);
	}

	private void setListener(){
		// Keeps currentItem in line with swipes so the timer advances from the page the user last
		// reached.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position ;
				mIndicatorView.setChecked(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
	        }
			@Override
			public void onPageScrollStateChanged(int arg0) {
	        }
		});
	}

	/**
	 * Drops all references and stops the timer; unregisterReceiver needs mContext, so onStop must
	 * run before this, and no other method may be called afterwards.
	 */
	public void clear(){
		if(mBanners != null ){
        }
		mBanners = null ;
		mContext = null ;
		if(mViews != null){
            for(View view : mViews){

            }
            mViews.clear() ;
        }
		mViews = null ;
        if(mViewPager != null ){
            mViewPager.setOnPageChangeListener(null);
        }
		mViewPager = null ;
		if(mIndicatorView != null){
            mIndicatorView.clear();
        }
		mIndicatorView = null ;
		if(mHander != null){
			mHander.removeMessages(0);
		}
		mHander = null ;
	}


    @Override
    public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
	    // Clears the drawable callbacks on the page's image views before removing the pooled view
	    // from the container.
	    View view =  mViews.get(arg1%mViews.size()) ;
	    if(mNum == 1){
		    ImageView iv1 = (ImageView) view.findViewById(R.id.banner_item_imageview);
		    Drawable drawable = iv1.getDrawable() ;
		    if(drawable != null){
			    drawable.setCallback(null);
		    }
	    }else if(mNum == 2){
		    ImageView iv1 = (ImageView) view.findViewById(R.id.banner_item_imageview_left);
		    ImageView iv2 = (ImageView) view.findViewById(R.id.banner_item_imageview_right);
		    Drawable drawable1 = iv1.getDrawable() ;
		    if(drawable1 != null ){
			    drawable1.setCallback(null);
		    }
		    Drawable drawable2 = iv2.getDrawable() ;
		    if(drawable2 != null ){
			    drawable2.setCallback(null);
		    }
	    }
        arg0.removeView(mViews.get(arg1 % mViews.size()));
    }

    protected void getAsyncBitMap(ImageView imageView , String imageUrl){
    	 if(!TextUtils.isEmpty(imageUrl)){
    		 ImageUtils.download(mContext, imageUrl, imageView, R.drawable.common_image_bg_middle_gray, R.drawable.common_image_bg_middle_gray);
    	 }
    }

    @Override
    public int getCount() {
 		// Lets the user and the timer keep paging forward; real content repeats through the modulo
 		// mapping in instantiateItem.
 		return Integer.MAX_VALUE;
    }

	/**
	 * Returns the same constant for every instance, whatever code was passed to the constructor.
	 */
	public String getPageCode(){
		return String.valueOf(7001);
	}

    @Override
    public Object instantiateItem(ViewGroup arg0, int arg1) {
	    System.out.println("position = " + arg1);
        View  view = mViews.get(arg1%mViews.size()) ;
        // With no banners the page is skipped; the pool lookup above still works because the pool
        // has at least six views.
        if(mBanners.size() == 0 ) return null;
        // For example, with 8 banners pager position 13 becomes list position 5.
        int position = arg1 % mBanners.size();
        ImageView iv1 = null ;
        ImageView iv2 = null ;
	    ImageView iv3 = null ;
        if(mNum == 1){
         	iv3 = (ImageView) view.findViewById(R.id.banner_item_imageview);
        }else if(mNum == 2){
        	iv1 = (ImageView) view.findViewById(R.id.banner_item_imageview_left);
        	iv2 = (ImageView) view.findViewById(R.id.banner_item_imageview_right);
        }
        if(mNum == 1){
	        final Banner banner ;
	        if(mBanners.size() < 6 ){
		        banner = mBanners.get(position % mBanners.size());
	        }else {
		        banner = mBanners.get(position);
	        }
	        getAsyncBitMap(iv3, getBannerUrl(banner));
	        iv3.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        onClickBanner(banner, v);
		        }
	        });
        }else if(mNum == 2){
            final Banner banner1  ;
            final Banner banner2 ;
            if(mBanners.size() == 0 ) return null;
	        int size = mBanners.size()/2 ;
	        if(size==0) return null ;
            // Position is taken modulo the banner count first, then modulo the number of pairs and
            // doubled; with 12 banners, position 20 becomes 8, then pair 2, so banners 4 and 5 are
            // shown.
            if( mBanners.size()/2 < 6){
                banner1 = mBanners.get(position % (mBanners.size()/2)*2);
                banner2 = mBanners.get(position % (mBanners.size()/2)*2 + 1);
            }else{
                // each page shows a pair, so wrap over the number of pairs
                banner1 = mBanners.get(position % size * 2);
                banner2 = mBanners.get(position % size * 2 + 1);
            }
            getAsyncBitMap(iv1, getBannerUrl(banner1));
            getAsyncBitMap(iv2, getBannerUrl(banner2));

            iv1.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            onClickBanner(banner1, v);
	            }
            });
            iv2.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            onClickBanner(banner2, v);
	            }
            });
        }
        // A pooled view can still be attached under an earlier position, and addView throws if the
        // child already has a parent, so it is detached first.
        ViewGroup viewGroup = (ViewGroup) view.getParent(); 
        if(viewGroup != null ){
            viewGroup.removeView(view);
        }
        arg0.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

	//item  点击事件
	public void onClickBanner(Banner banner,View view) {
		// Dispatches on the payload type, sends a type-specific report (none for web pages), then
		// always sends a generic banner report whose last value is empty for unknown payloads, and
		// finally logs a tracking path.
		Object obj = banner.getObject();
		String idStr = "" ;
		if (obj instanceof ApkInfo) {
			idStr = ((ApkInfo)obj).getId() ;
			openDetail(((ApkInfo)obj).getPkgname(), view);
			MarketAPI.ClientEventReport(mContext, pageCode, 2101, null, ((ApkInfo)obj).getId());
		} else if (obj instanceof TopicInfo) {
			idStr = ((TopicInfo)obj).getId() ;
			openTopic((TopicInfo)obj, view);
			MarketAPI.ClientEventReport(mContext, pageCode, 2301, null, ((TopicInfo)obj).getId());
		} else if (obj instanceof CampaignInfo) {
			idStr = ((CampaignInfo)obj).getId() ;
			openCampagin((CampaignInfo)obj,view);
			MarketAPI.ClientEventReport(mContext, pageCode, 2302, null, ((CampaignInfo)obj).getId());
		} else if (obj instanceof WebViewInfo) {
			idStr = ((WebViewInfo)obj).getId() ;
			openWebView((WebViewInfo)obj,view);
		}

		MarketAPI.ClientEventReport(mContext, pageCode, 2202, null,
				banner.getId(), banner.getmBannertype(), banner.getPosition(), idStr);

		Utils.trackEvent(mContext, Utils.getFirstPageInfo(HomeUiManager
				.getInstance().getCode())
				+ ">"
				+ Utils.getSecondPageInfo(HomeUiManager.getInstance()
						.getCode())
				+ ">" + "BANNER>应用详情>" + ">" + banner.getPosition());
	}

    /*timer*/
    private Handler mHander ;
    //发送消息定时ms
    public void startTimer(final long ms) {
	    // Calling this again only sets flag; the Handler, and with it the message chain, is
	    // created once until stopTimer clears it.
	    flag = true;
	    if (mHander == null) {
		    // The Handler is bound to the looper of the thread that calls startTimer; each message
		    // posts one page step and sends the next message ms later, so the loop runs until
		    // stopTimer removes what is pending.
		    mHander = new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
				    // The check lets a message that was already being handled end the loop once
				    // stopTimer has set mHander to null.
				    if (mHander != null) {
					    mHander.post(new Runnable() {
						    @Override
						    public void run() {
							    if (flag) {
								    // setCurrentItem fires onPageSelected, which writes the same
								    // value back into currentItem and updates the indicator.
								    currentItem += 1;
								    if (mNum == 1) {
									    mViewPager.setCurrentItem(currentItem);
								    } else{
									    mViewPager.setCurrentItem(currentItem);
								    }
							    }

						    }
					    });
					    Message nextMsg = mHander.obtainMessage(0);
					    mHander.sendMessageDelayed(nextMsg, ms);
				    }
			    }
		    };
		    Message sMsg = mHander.obtainMessage(0);
		    mHander.sendMessageDelayed(sMsg, ms);
	    }
    }
    //取消msg,killed Timer
    public void stopTimer(){
	    if(mHander != null){
		    mHander.removeMessages(0);
	    }
	    mHander = null ;
    }

    /**
     * Pauses advancing and stops campaign updates, but leaves the timer messages running.
     */
    public void onStop() {
		flag = false;
		unregisterReceiver() ;
	}

	public void onStart() {
		flag = true;
		registerReceiver() ;
	}

	public void setEnabled(boolean enable) {
		flag = enable;
	}

	/**
	 * The receiver object is built once and reused; isRegisterReceiver stops a double registration
	 * when onStart follows the constructor's call.
	 */
	public void registerReceiver() {
		if (mUpdateReceiver == null) {
			mUpdateReceiver = new CampaignUpdateReceiver(
					new CampaignUpdateReceiver.CampaignUpdateReceiverListener() {
						@Override
						public void Update(Context context , Intent intent) {
							String id = intent
									.getStringExtra("campaign_intent_id");
							int win = intent.getIntExtra(
									"campaign_intent_win", 0);
							// Broadcasts without a campaign id are ignored; a missing win extra
							// sets the state to 0.
							if (id == null || TextUtils.isEmpty(id))
								return;
							CampaignInfo info = campaignInfoHashMap.get(id);
							// Only campaigns that have already been bound are updated, and the
							// object is changed in place, so the next tap on that banner sees the
							// new state.
							if (info != null) {
								info.setIswin(win);
							}
						}
					});
		}
		final IntentFilter flushFilter = new IntentFilter();
		flushFilter.addAction("campagin.status.changed");

		if (!isRegisterReceiver) {
			mContext.registerReceiver(mUpdateReceiver, flushFilter);
			isRegisterReceiver = true;
		}
	}

	public void unregisterReceiver() {
		if (isRegisterReceiver) {
			mContext.unregisterReceiver(mUpdateReceiver);
			isRegisterReceiver = false;
		}
	}
}
