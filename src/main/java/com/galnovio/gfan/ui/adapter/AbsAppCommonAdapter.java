/*
 * Base list adapter that binds product rows to their download state and turns clicks on the
 * download control into download, pause, resume, install, update or open actions. It reads the
 * installed, upgradable, downloading and installing package sets from Session. setProductInfo
 * folds these sets into each ProductInfo's status code, which setDownloadStatus and the two
 * setDownloadView methods map to drawables, text and enabled state. Clicks go through
 * mDownloadButtonListener to download, which may call startDownload; that requests a download URL
 * with this adapter as listener, and onSuccess enqueues the download using the product and icon
 * saved beforehand in two maps. As a Session observer the adapter refreshes when download or
 * install data changes, and after setListViewOptimize it holds back image loading while the list
 * scrolls.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.ui.FloatWindowManager;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ProductInfo;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generic adapter for downloadStatus,listener and observer
 * 
 */
@SuppressWarnings("rawtypes")
public abstract class AbsAppCommonAdapter<T> extends BaseAdapter implements Observer,
                                                      ApiAsyncTask.ApiRequestListener, CommonListViewUnit.MyOnScrollListener,
                                                      AbsListView.RecyclerListener,AbsListView.OnScrollListener{
	private static final String TAG = AbsAppCommonAdapter.class.getSimpleName();
	
	/**
	 * Page code sent with event reports; -1 means the current HomeUiManager code is used instead.
	 */
	protected int pageCode=-1;
	/**
	 * When non-empty, startDownload sends this path as the last report argument in place of the
	 * home page code.
	 */
	private String allPagePath;
	
	protected List<T> mList;

	protected HashSet<String> mInstalledList;// the list of apps installed
	protected ConcurrentHashMap<String, UpgradeInfo> mUpdateList;// the list of apps can be upgrade
	/**
	 * Keyed by package name; update replaces this reference when Session sends a new map.
	 */
	protected ConcurrentHashMap<String, DownloadInfo> mDownloadingTask;// the list of apps downloading
	/**
	 * Package name to icon URL, filled in startDownload and read in onSuccess to set the download
	 * request's icon.
	 */
	protected HashMap<String, String> mIconCache;// cache the icon of apps
	// download information associated keys with product ID
	protected HashMap<String, ProductInfo> mDownloadExtraInfo;
	

	protected Context mContext;
	protected Activity mActivity;
	
	protected DownloadManager mDownloadManager;
	protected Session mSession;
	protected boolean mIsNeedSort;

	/**
	 * Takes the installed, update, downloading and installing collections from Session; mList
	 * stays null, so getCount returns 0 and addData returns null until setData is called.
	 */
	public AbsAppCommonAdapter(Context context) {
		mContext = context;
		mSession = Session.get(mContext);
		mInstalledList = mSession.getInstalledApps();
		mUpdateList =  mSession.getUpdateList();
		mDownloadingTask = mSession.getDownloadingList();
		mIconCache = new HashMap<String, String>();
		mDownloadExtraInfo = new HashMap<String, ProductInfo>();
		
		mDownloadManager = mSession.getDownloadManager();
		ingInstallPackageNames = mSession.getIngInstallPackageNames();
	}

	/**
	 * Same setup as the other constructor, but the given list becomes the adapter's data.
	 */
	public AbsAppCommonAdapter(Context context, List<T> list) {
		mContext = context;
		mSession = Session.get(mContext);
		mInstalledList = mSession.getInstalledApps();
		mUpdateList =  mSession.getUpdateList();
		mDownloadingTask = mSession.getDownloadingList();
		mIconCache = new HashMap<String, String>();
		mDownloadExtraInfo = new HashMap<String, ProductInfo>();
		
		mDownloadManager = mSession.getDownloadManager();
		ingInstallPackageNames = mSession.getIngInstallPackageNames();
		
		mList = list;
	}
	
	
	/*------------------------------begin optimize for ListView Scroll*/
	
	public void setListViewOptimize(ListView l){
		// Runs only once per adapter: a later call, even with another ListView, changes nothing. A
		// CommonListViewUnit gets its own scroll listener hook instead of the standard one.
		if(!isOptimize){
			isOptimize=true;
			if(l instanceof CommonListViewUnit){
				((CommonListViewUnit)l).setMyOnScrollListener(this);
			}else{
				l.setOnScrollListener(this);
			}
			l.setRecyclerListener(this);
		}
	}
	
	/**
	 * Image views bound while optimizing, newest first; loadImage walks them after scrolling stops
	 * and onMovedToScrapHeap removes recycled ones.
	 */
	private LinkedList<MyImageView> imageViews;
	/**
	 * True between a touch scroll starting and the list going idle; while true, new image loads
	 * are held back.
	 */
	private boolean mScroll = false;
	private boolean isOptimize=false;
	/**
	 * Created with no Looper argument, so it runs on the thread that built the adapter; any
	 * message leads to loadImage.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The message is turned into a posted Runnable, so loadImage runs on a later pass of
			// the same queue.
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadImage();
				}
			});
			
		}
	};
	
	/**
	 * Loads every tracked view whose state is not 2, front to back, and stops at once if scrolling
	 * starts again part way through.
	 */
	private void loadImage(){
		if(!isOptimize)
			return;
		if(null==imageViews)
			return;
		for (int i=0;i<imageViews.size();i++) {
			if (mScroll == false) {
				if (imageViews.get(i).state != 2) {
					ImageUtils.download(mContext, imageViews.get(i)
							.getImageUrl(), imageViews.get(i), imageViews.get(i)
							.getDefaultIcon(), 0);
				}
			} else {
				break;
			}
		}
		
	}
	/**
	 * Row tag type that onMovedToScrapHeap needs once optimization is on; it must return at least
	 * one image view.
	 */
	interface MyHolder{
		MyImageView[] getImageViews();
	}

	/**
	 * load an image from the given url into the view
	 */
 	protected void getAsyncBitMap(ImageView imageView, String urlPath) {
		// Loads straight away with no default icon, whether or not optimization is on or the list
		// is scrolling.
		ImageUtils.download(mContext, urlPath, imageView, 0, 0);
	}
	
	/**
	 * load the image of the view; when optimized, the view is tracked and
	 * loading is delayed while the list scrolls
	 *  @param imageView
	 */
	protected void getAsyncBitMap(MyImageView imageView) {
		// When optimizing, the view is tracked with state 1 at the front of the list; it is loaded
		// now only if the list is not scrolling and it has a URL, and otherwise later by
		// loadImage.
		if(isOptimize){
			if(null==imageViews)
				imageViews=new LinkedList<MyImageView>();
			imageView.state = 1;
			imageViews.addFirst(imageView);
			if (mScroll == false) {
				if(!TextUtils.isEmpty(imageView.getImageUrl()))
					ImageUtils.download(mContext, imageView.getImageUrl(), imageView,
						imageView.getDefaultIcon(), 0);
			}
		}else
			ImageUtils.download(mContext, imageView.getImageUrl(), imageView,
				imageView.getDefaultIcon(), 0);
	}
	
	/**
	 * Only the touch-scroll state (1) and idle matter: touch scroll sets mScroll, and going idle
	 * after it clears mScroll and sends the handler message; a fling leaves mScroll as it was.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Utils.E(TAG+scrollState);
		if(!isOptimize)
			return;
		
		switch (scrollState) {
		case 1:
			mScroll = true;
			break;
		case SCROLL_STATE_IDLE:
			if (mScroll == true) {
				mScroll = false;
				handler.sendEmptyMessage(0);
			}
			break;

		case SCROLL_STATE_FLING:
			break;
		}
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		if(!isOptimize){
			return;
		}
		//get Tag
		MyHolder holder;
		// A null tag casts without error and leads to the early return below; a tag that is not a
		// MyHolder becomes a RuntimeException.
		try{
			holder=(MyHolder) view.getTag();
		}catch(NullPointerException e){
			throw new RuntimeException("view can be set Tag"+e);
		}catch(ClassCastException e){
			throw new RuntimeException("view can be set Tag(MyHolder)"+e);
		}
		
		if(null==holder){
			return;
		}
			
		// A holder with no image views is treated as an error rather than skipped.
		MyImageView[] recyclerViews=holder.getImageViews();
		if(null==recyclerViews||recyclerViews.length<1){
			throw new RuntimeException("MyHolder Recycler image ==null");
		}
		
		// Each recycled image is cleared, shows its default icon if it has one, goes back to state
		// 0 and leaves the tracking list, so loadImage will not load it into a reused row.
		for(MyImageView image : recyclerViews){
			image.clear();
			int id=image.getDefaultIcon();
			if(id>0&&null!=mContext)
				image.setImageDrawable(mContext.getResources().getDrawable(id));
			image.state=0;
			imageViews.remove(image);
		}
	}
	
	
	/*
	------------------------------end optimize for ListView Scroll*/
	
	/**
	 * add a list of data
	 * 
	 * @param lList
	 *            new list of data
	 * @return the combined list of data,if have no return null
	 */
	public List addData(List<T> lList) {
		// A null adapter list or a null or empty input changes nothing and skips
		// notifyDataSetChanged; otherwise the items are appended in place.
		if (mList == null || lList == null || lList.size() == 0) {
			return null;
		}
		mList.addAll(lList);
		this.notifyDataSetChanged();
		return mList;
	}


	/**
	 * Re-reads the installed set, since it may have changed while the adapter was not observing,
	 * and clears mScroll so pending images are allowed to load.
	 */
	public void addObserver(){
		Session.get(mContext).addObserver(this);
		mInstalledList = Session.get(mContext).getInstalledApps();
		mScroll=false;
		notifyDataSetChanged();
	}
	/**
	 * clear all data and quit observer
	 */
	public void clear() {
		// removeObserver must come first because it needs mContext. After this the adapter holds
		// no session, context or lists, and the mSession checks in onError and onSuccess turn
		// later callbacks into no-ops.
		removeObserver();
		mSession = null;
		mContext = null;
		mActivity = null;
		mDownloadingTask = null;
		mInstalledList = null;
		mUpdateList = null;
		if(mIconCache!=null)
			mIconCache.clear();
		mIconCache = null;
		mDownloadExtraInfo = null;
		mDownloadManager = null;
		if (mList != null)
			mList.clear();
		mList = null;
	}

	@Override
	public boolean getCache() {
		return true;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mList == null ? 0 : mList.size();
	}

	/**
	 * get data list
	 * 
	 * @return list
	 */
	public List<T> getData() {
		return mList;
	}

	@Override
	public T getItem(int position) {
		// Past-the-end positions give null instead of throwing.
		if (position >= mList.size())
			return null;
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onError(int requestCode, int responseCode, Object obj) {
		// Ignored after clear; otherwise the request is dropped from the session's started set and
		// an error toast is shown.
		if (mSession != null) {
			Utils.removeStarted(requestCode, obj, mSession);
			Utils.makeEventToast(mContext, mContext.getString(R.string.alert_dialog_error), false);
		}
	}

	@Override
	public void onSuccess(int type, Object obj) {
		if (mSession != null) {
			switch (type) {
			// Type 12 carries a DownloadItem. Its pId finds the ProductInfo stored by
			// startDownload and its package name finds the cached icon URL, and together they fill
			// the request passed to the DownloadManager.
			case 12:
				DownloadItem info = (DownloadItem) obj;
				ProductInfo product = mDownloadExtraInfo.get(info.pId);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
				request.setTitle(product.getName());
				request.setPackageName(product.getPackagename());
				Utils.E(TAG+" download onSuccess: uri :"+info.url+"  info:"+info.toString()+"  name:"+product.getName()+"    packageName:"+product.getPackagename());
				request.setIconUrl(this.mIconCache.get(info.packageName));
				request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
				request.setMD5(info.fileMD5);
				mDownloadManager.enqueue(mContext, request, null);
				Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * method overwrite to control Optimize
	 */
	public void openOptimiz(){
	}
	
	public void removeObserver(){
		Session.get(mContext).deleteObserver(this);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * reset data
	 * 
	 * @param lList
	 *            new list
	 * @return the new list
	 */
	public List setData(List<T> lList) {
		// Replaces the list by reference rather than copying it, so later changes to the caller's
		// list show up here.
		mList = lList;
		this.notifyDataSetChanged();
		return mList;
	}

	/**
	 * @param view
	 *            some view need set button
	 * @param bt
	 *            button must be set
	 * @param statusText
	 *            if bt can't show text must set text
	 * @param info
	 *            object of ProduceInfo
	 * 
	 */
	protected void setDownloadStatus(View view, ImageView bt, TextView statusText, ProductInfo info) {
		// A null view selects the banner drawables and toggles the button itself. A non-null view
		// toggles the row and writes statusText.
		setProductInfo(info);

		// if downloaded, the product_download not 0, or set default value 0
		int status = info.getProduct_download();

		// The old drawable's callback is dropped so it stops invalidating this button once
		// replaced. The new level drawable takes the status code as its level and stays visible
		// only in branches that do not set another image, such as an active download.
		Drawable d = bt.getDrawable();
		if (d != null)
			d.setCallback(null);
		// A non-null view selects the row drawable set; null selects the banner set.
		if (null != view) {
			bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ics_btn_downloading));
			bt.getDrawable().setLevel(status);
		} else {
			bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ics_btn_downloading_banner));
			bt.getDrawable().setLevel(status);
		}

		// if product is downloading or pausing and so on
		if (status > 0 && status < 9) {
			// Status 1 to 8 means a download stage, but the live task decides what is shown; with
			// no task for the package, the plain download button is shown.
			DownloadInfo dinfo = mDownloadingTask.get(info.getPackagename());
			if (dinfo == null) {
				// statusText is written even for banners here, so it must be non-null whenever a status
				// from 1 to 8 has no task.
				statusText.setText("下载");
				if (null != view) {
					view.setEnabled(true);
					bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.downloading_0));
					statusText.setText(R.string.tab_download);
				} else {
					bt.setEnabled(true);
					bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_banner_download));
				}
			} else {
				// Paused is checked before pending, so a status that counts as both shows the
				// continue state.
				boolean isPause = DownloadManager.Impl.isStatusPaused(dinfo.mStatus);
				boolean isPedding = DownloadManager.Impl.isStatusPending(dinfo.mStatus);
				if (isPause) {
					bt.setEnabled(true);
					if (null != view) {
						view.setEnabled(true);
						statusText.setText("继续");
						bt.setImageDrawable(mContext.getResources().getDrawable(
								R.drawable.downloading_0));
					} else {
						bt.setImageDrawable(mContext.getResources().getDrawable(
								R.drawable.down_banner_download));
					}
				} else if (isPedding) {
					bt.setEnabled(true);
					if (null != view) {
						view.setEnabled(true);
						statusText.setText("等待中");
						bt.setImageDrawable(mContext.getResources().getDrawable(
								R.drawable.down_normal_wait));
					} else {
						bt.setImageDrawable(mContext.getResources().getDrawable(
								R.drawable.down_banner_wait));
					}
				} else if (null != view) {
						// Active download on a row: the text shows dinfo.mProgress, and the level
						// drawable set above stays.
						view.setEnabled(true);
						statusText.setText(mContext.getString(R.string.download_status_downloading, dinfo.mProgress));
				} else {
					bt.setEnabled(true);
				}
			}
		// download complete
		} else if (9 == status) {
			// Status codes after this point: 9 ready to install, 11 installed, 10 update
			// available, 12 waiting, 14 started, 16 installing; any other value, 0 included, shows
			// the plain download button.
			if (null != view) {
				view.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.down_normal_install));
				statusText.setText(R.string.download_status_downloaded);
			} else {
				bt.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.down_banner_install));
			}
		// installed
		} else if (11 == status) {
			if (null != view) {
				view.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_normal_open));
				statusText.setText(R.string.download_status_installed);
			} else {
				bt.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_banner_open));
			}
			
		// ApplicationManageMent has update
		} else if (10 == status) {
			bt.setEnabled(true);
			if (null != view) {
				view.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.down_normal_update));
			} else {
				bt.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.down_banner_update));
			}
		} else if (12 == status) {
			bt.setEnabled(true);
			if (null != view) {
				view.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_normal_wait));
			} else {
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_banner_wait));
			}
		// open start download
		} else if (14 == status) {
			bt.setEnabled(true);
			if (null != view) {
				view.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.down_normal_downing));
			} else {
				bt.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.down_banner_downing));
			}
		} else if (16 == status) {
			// Status 16 is the only case that disables the control, so no click reaches download
			// while installing.
			if (null != view) {
				view.setEnabled(false);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_ing_install_b));
				statusText.setText(R.string.download_status_installing);
			} else {
				bt.setEnabled(false);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_ing_install));
			}
		} else {
			// Covers 0 and every code not handled above, such as 13 or 15.
			if (null != view) {
				view.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.downloading_0));
				statusText.setText(R.string.tab_download);
			} else {
				bt.setEnabled(true);
				bt.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_banner_download));
			}
		}
	}
	

	/**
	 * Text-view variant: open puts the icon above the text and shows labels; otherwise the icon
	 * goes below and the text is emptied. Status mapping follows setDownloadStatus.
	 */
	public void setDownloadView(TextView tv, ProductInfo info, boolean open) {
		setProductInfo(info);

		// if downloaded, the product_download not 0, or set default value 0
		int status = info.getProduct_download();

		Drawable d;
		// Index 1 is the top compound drawable; only its callback is cleared, even when the bottom
		// slot was used before.
		Drawable[] ds = tv.getCompoundDrawables();
		d = ds[1];
		if (d != null)
			d.setCallback(null);
		// The level drawable is read back after it is set because
		// setCompoundDrawablesWithIntrinsicBounds inflates a new drawable from the resource ID.
		if (open) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ics_btn_downloading, 0, 0);
			d = tv.getCompoundDrawables()[1];
			d.setLevel(status);
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					R.drawable.ics_btn_downloading_small);
			d = tv.getCompoundDrawables()[3];
			d.setLevel(status);
		}
		// if product is downloading or pausing and so on
		if (status > 0 && status < 9) {
			DownloadInfo dinfo = mDownloadingTask.get(info.getPackagename());
			if (dinfo == null) {
				// no download task: show download button without binding click
				tv.setEnabled(true);
				if (open) {
					tv.setText("下载");
					tv.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.selector_downloading_0, 0, 0);
					return;
				}
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.selector_downloading_0s);
				return;
			} else {
				boolean isPause = DownloadManager.Impl
						.isStatusPaused(dinfo.mStatus);
				boolean isPedding = DownloadManager.Impl
						.isStatusPending(dinfo.mStatus);
				if (isPause) {
					tv.setEnabled(true);
					if (open) {
						tv.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.selector_downloading_0, 0, 0);
						tv.setText("继续");
					} else {
						tv.setText("");
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
								R.drawable.selector_downloading_0s);
					}
				} else if (isPedding) {
					tv.setEnabled(true);
					if (open) {
						tv.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.down_normal_wait, 0, 0);
						tv.setText("等待");
					} else {
						tv.setText("");
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
								R.drawable.down_s_wait);
					}
				} else {
					// Active download: the level drawable stays; only the open layout shows the
					// progress text.
					tv.setEnabled(true);
					if (open) {
						tv.setText(mContext.getString(R.string.download_status_downloading, dinfo.mProgress));
					} else {
						tv.setText("");
					}
				}
			}
			// download complete
		} else if (9 == status) {
			tv.setEnabled(true);
			if (open) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.down_normal_install, 0, 0);
				tv.setText(R.string.download_status_downloaded);
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.down_s_install);
			}
			// installed
		} else if (11 == status) {
			tv.setEnabled(true);
			if (open) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_open_10, 0, 0);
				tv.setText(R.string.download_status_installed);
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.selector_open_10s);
			}
		} else if (10 == status) {
			tv.setEnabled(true);
			if (open) {
				tv.setText("更新");
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_update_11, 0, 0);
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.selector_update_11s);
			}
		} else if (12 == status) {
			tv.setEnabled(true);
			if (open) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.down_normal_wait, 0, 0);
				tv.setText("等待");
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.down_s_wait);
			}
			// open start download
		} else if (14 == status) {
			tv.setEnabled(true);
			if (open) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.down_normal_wait, 0, 0);
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.down_s_wait);
			}
		} else if (16 == status) {
			tv.setEnabled(false);
			if (open) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.status_ing_install, 0, 0);
				tv.setText(R.string.download_status_installing);
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.status_ing_install_s);
			}
		} else {
			tv.setEnabled(true);
			if (open) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_downloading_0, 0, 0);
				tv.setText(R.string.tab_download);
			} else {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.selector_downloading_0s);
			}

		}

		// mDownloadButtonListener reads this tag as the ProductInfo to act on.
		tv.setTag(info);
		tv.setOnClickListener(mDownloadButtonListener);
	}

	/**
	 * Packages Session reports as being installed; membership overrides every other state with 16
	 * in setProductInfo.
	 */
	private HashSet<String> ingInstallPackageNames;
	/**
	 * Attach product information and downloading information together
	 * 
	 * @param info
	 *            new product information
	 */
	protected void setProductInfo(ProductInfo info) {
		// Writes the product_download status in a fixed order. A task for the package wins: level
		// 11 gives 11; level 13 gives 10 if an update exists, else 0; a waiting control flag gives
		// 12; a missing downloaded file drops the task and gives 10 or 0; any other level is
		// copied. With no task, installed apps get 11 or 10, others 0, and installing packages
		// then get 16.
		if (null != info) {
			String packagename = info.getPackagename();
			if (mDownloadingTask != null && !TextUtils.isEmpty(packagename)
					&& mDownloadingTask.containsKey(packagename)) {
				DownloadInfo downloadInfo = mDownloadingTask.get(packagename);
				if (downloadInfo.mProgressLevel == 11) {
					Utils.E(TAG + "  安装完成：packageName:" + packagename);
					info.setProduct_download(11);
				} else if (downloadInfo.mProgressLevel == 13) {
					// On an update, the signature from the upgrade info is copied so download can
					// compare it with the installed app before updating.
					if (mUpdateList.containsKey(packagename)) {
						info.setRsa_md5(mUpdateList.get(packagename).signature);
						info.setProduct_download(10);
					} else {
						info.setProduct_download(0);
					}
				} else if (DownloadManager.Impl
						.isStatusWaiting(downloadInfo.mControl)) {
					// Example: a task whose mControl counts as waiting gives status 12, which
					// download answers with resumeDownload.
					info.setProduct_download(12);

				} else if ((!TextUtils.isEmpty(downloadInfo.mFilePath))
						&& (!new File(downloadInfo.mFilePath).exists())) {
					// downloaded file is gone: drop the record
					mSession.removeDownloadInfo(packagename);
					
					// The stale task record is removed from Session before the status is chosen,
					// so the next bind takes the no-task path.
					if (mUpdateList.containsKey(packagename)) { // can update now
						info.setRsa_md5(mUpdateList.get(packagename).signature);
						info.setProduct_download(10);
					} else {
						info.setProduct_download(0);
					}
					
				} else {
					// Otherwise the task's progress level becomes the status directly, which is
					// how codes 1 to 8 and 9 reach the views.
					info.setProduct_download(downloadInfo.mProgressLevel);
				}
			} else if (mInstalledList.contains(packagename)) {
				// installed; preloaded apps may still have a newer version
				if(null==mSession.mPreloadInstalled){
					// With no preload data, an installed app is always shown as installed.
					info.setProduct_download(11);
					return;
				}
				// Preloaded apps may be older than the listed product. Example: stored
				// version_code 5 and product version 6 gives 10; 6 against 6 gives 11. An app
				// missing from the preload map, or with no stored version, gives 11.
				HashMap<String, Object> mp=mSession.mPreloadInstalled.get(packagename);
				if(null!=mp){
					Object obj=mp.get("version_code");
					if(null!=obj){
						int version=(Integer) obj;
						if(info.getVersion_code()>version){
							info.setProduct_download(10);
						}else{
							info.setProduct_download(11);
						}
					}else{
						info.setProduct_download(11);
					}
				}else{
					info.setProduct_download(11);
				}
			} else {
				info.setProduct_download(0);
			}
			
			// Runs after all branches, so an installing package shows 16 even when a task or
			// installed entry said otherwise.
			if(ingInstallPackageNames.contains(packagename)){
				info.setProduct_download(16);
			}
			
		}

	}

	/**
	 * Session sends three kinds of data: a map replaces the downloading-task reference, an Integer
	 * refreshes the view and re-reads installed apps only when it is 2, and a String only
	 * refreshes. Other data is ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ConcurrentHashMap<?, ?>) {
			mDownloadingTask = (ConcurrentHashMap<String, DownloadInfo>) data;
			notifyDataSetChanged();
		} else if (data instanceof Integer) {
			if (((Integer) data).intValue() == 2)
				mInstalledList = mSession.getInstalledApps();
			notifyDataSetChanged();
		} else if (data instanceof String) {
			notifyDataSetChanged();
		}

	}

	/**
	 * Expects the ProductInfo tag set by setDownloadView; a view without that tag does nothing.
	 */
	protected View.OnClickListener mDownloadButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof ProductInfo) {
				// The view is disabled while download runs and re-enabled after only if it was
				// enabled before, so a disabled control stays disabled.
				boolean isEnable = v.isEnabled();
				if (isEnable) {
					v.setEnabled(false);
				}
				download((ProductInfo) tag);
				if (isEnable) {
					v.setEnabled(true);
				}
			}
		}
	};

	/**
	 * act on a click of the download button according to the product's status
	 * 
	 * @param info
	 *            ProductInfo of the clicked product
	 */
	protected void download(final ProductInfo info) {
		// Acts on the status last written by setProductInfo; codes 11 and up other than those
		// handled here, and 9 without a file path, do nothing.
		int status = info.getProduct_download();
		if (status > 0 && status < 9) {
			String packagename = info.getPackagename();
			DownloadInfo downloadInfo = mDownloadingTask.get(packagename);
			if (downloadInfo == null) {
				Utils.E("can not get packgetName");
			} else {
				boolean isPause = DownloadManager.Impl
						.isStatusPaused(downloadInfo.mStatus);
				boolean isPedding = DownloadManager.Impl
						.isStatusPending(downloadInfo.mStatus);
				// For codes 1 to 8, resume is chosen only when the task status counts as pending,
				// whatever the paused flag; every other status goes to pauseDownload.
				if (isPause && isPedding) {
					mDownloadManager.resumeDownload(downloadInfo.id);
				} else if ((!isPause) && isPedding) {
					mDownloadManager.resumeDownload(downloadInfo.id);
				} else {
					mDownloadManager.pauseDownload(downloadInfo.id);
				}
			}
		} else if (12 == status) {
			// Waiting tasks are resumed; no task means nothing happens.
			DownloadInfo downloadInfo = mDownloadingTask.get(info.getPackagename());
			if (downloadInfo != null) {
				mDownloadManager.resumeDownload(downloadInfo.id);
			}
		} else if (status == 0
				|| 10 == status) {
			// For an update, a signature that does not match the installed app needs confirmation
			// first, and startDownload then runs only from the dialog's OK button, without the
			// mobile-network check below.
			if (10 == status) {
				String rsa = info.getRsa_md5();
				String packageName = info.getPackagename();
				if (!Utils.isSameSign(mContext, packageName, rsa)) {
					DialogUtil
							.createComfirmDownloadDialog(mActivity, true,
									new DialogUtil.WarningDialogListener() {
										@Override
										public void onWarningDialogOK(int type) {
											startDownload(info);
										}

										@Override
										public void onWarningDialogCancel(
												int type) {
										}
									}).show();
					return;
				}
			}
			// On a mobile network with the session's alert enabled, the download starts only after
			// the user confirms.
			if (Utils.isMobileNetwork(mContext)
					&& mSession.isAlert2g3g()) {
				new AlertDialogS.Builder(mContext)
						.setMessage(mContext.getString(R.string.dialog_mobile_network))
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startDownload(info);
								dialog.dismiss();
							}
						}).create().show();
			}else{
				startDownload(info);
			}
		} else if (9 == status) {
			// Ready to install: the task's file path is needed; with no task or an empty path the
			// click does nothing.
			final String packageName = info.getPackagename();
			DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
			String path = "";
			if(null!=downloadInfo){
				path = downloadInfo.mFilePath;
			}
			if (!TextUtils.isEmpty(path)) {
				//检查下载文件
				if (Utils.compareFileWithPathAndPkg(mContext, path, packageName)) {
					// The file is installed only when Utils confirms it matches the package;
					// otherwise the user is asked before the installed app is removed.
					Utils.installApk(mContext, new File(path));
				} else {
					final String tmpPath = path;
					DialogUtil.createComfirmDownloadDialog(mActivity, false,
							new DialogUtil.WarningDialogListener() {
								@Override
								public void onWarningDialogOK(int type) {
									// The path is saved under the package name in mNotSameApps
									// before uninstalling, so the file can be found once the old
									// app is gone.
									mSession.mNotSameApps.put(packageName,
											tmpPath);
									Utils.uninstallApk(mContext, packageName);
								}

								@Override
								public void onWarningDialogCancel(int type) {
								}
							}).show();
				}
			}
		}else if (11 == status) {
			// Opening an installed app also reports event 2106 under pageCode, or under the home
			// code when pageCode is -1, and tracks the click with the product name.
			FloatWindowManager.removeRecommandWindow(mContext);
			String packagename = info.getPackagename();
			Utils.openApk(mContext, packagename);
			if (pageCode == -1) {
				MarketAPI
						.ClientEventReport(mContext,
								HomeUiManager.getInstance().getCode(), 2106,
								null, info.getId());
			} else {
				MarketAPI.ClientEventReport(mContext, pageCode, 2106, null,
						info.getId());
			}
			
			Utils.trackEvent(mContext,
					Utils.getFirstPageInfo(HomeUiManager.getInstance()
							.getCode()), Utils
							.getSecondPageInfo(HomeUiManager.getInstance()
									.getCode()) + ">推荐位>" + info.getName());
		}
	}
	
	public void setPageCode(int pageCode) {
		this.pageCode = pageCode;
	}
	/**
	 * Report the click and request the download url, call back in
	 * onSuccess
	 * 
	 * @param info
	 *            ProductInfo of the product to download
	 */
	protected void startDownload(ProductInfo info) {
		// Does nothing after clear, and only shows a toast when there is no network.
		if (mContext != null) {
			if (!Utils.isNetworkAvailable(mContext)) {
				Utils.makeEventToast(mContext, mContext.getString(R.string.no_data), false);
			} else {
				// Four report variants: the page code is pageCode, or the home code when pageCode
				// is -1, and the last argument is allPagePath, or the home code when the path is
				// empty.
				if(TextUtils.isEmpty(allPagePath)){
				if (pageCode == -1) {
					MarketAPI.ClientEventReport(mContext, HomeUiManager
							.getInstance().getCode(), 2102, null,
							info.getId(), HomeUiManager.getInstance()
									.getCode());
				} else {
					MarketAPI.ClientEventReport(mContext, pageCode, 2102,
							null, info.getId(), HomeUiManager.getInstance()
									.getCode());
				}
				} else {
					if (pageCode == -1) {
						MarketAPI.ClientEventReport(mContext, HomeUiManager
								.getInstance().getCode(), 2102, null,
								info.getId(), allPagePath);
					} else {
						MarketAPI.ClientEventReport(mContext, pageCode, 2102,
								null, info.getId(), allPagePath);
					}
				}
				Utils.trackEvent(
						mContext,
						Utils.getFirstPageInfo(1005),
						Utils.getFirstPageInfo(1005)
								+ ">点击下载或更新");
				// The URL request goes out only when Session accepts the package in addDownload,
				// so a package it refuses is not requested twice.
				if (mSession.addDownload(info.getPackagename())) {
					String packagename = info.getPackagename();
					String id = info.getId();
					String iconUrl = info.getIcon_url();
					// The icon URL and product are stored under the package name and product ID,
					// which onSuccess uses to build the download request when the URL response
					// arrives.
					info.setState(14);
					String sourceType = info.getSource_type();
					mIconCache.put(packagename, iconUrl);
					Utils.E(TAG+"download: pid:"+id);
					MarketAPI.getDownloadUrl(info.getPackagename(), mContext, this, id, sourceType);
					mDownloadExtraInfo.put(id, info);
					this.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Image-view variant with small icons only and no text; the status mapping matches the
	 * text-view version.
	 */
	public void setDownloadView(ImageView tv, ProductInfo info, boolean open) {
		setProductInfo(info);
		// if downloaded, the product_download not 0, or set default value 0
		int status = info.getProduct_download();
		Drawable d;
		d = tv.getDrawable();
		if (d != null)
			d.setCallback(null);
		// The level drawable comes from the resource again, so the status is set as its level on
		// the fresh instance.
		tv.setImageResource(R.drawable.ics_btn_downloading_small);
		tv.getDrawable().setLevel(status);
		// if product is downloading or pausing and so on
		if (status > 0 && status < 9) {
			DownloadInfo dinfo = mDownloadingTask.get(info.getPackagename());
			if (dinfo == null) {
				// no download task: show download button without binding click
				tv.setEnabled(true);
				tv.setImageResource(R.drawable.selector_downloading_0s);
				return;
			} else {
				boolean isPause = DownloadManager.Impl
						.isStatusPaused(dinfo.mStatus);
				boolean isPedding = DownloadManager.Impl
						.isStatusPending(dinfo.mStatus);
				if (isPause) {
					tv.setEnabled(true);
					tv.setImageResource(R.drawable.selector_downloading_0s);
				} else if (isPedding) {
					tv.setEnabled(true);
					tv.setImageResource(R.drawable.down_s_wait);
				} else {
					tv.setEnabled(true);
				}
			}
			// download complete
		} else if (9 == status) {
			tv.setEnabled(true);
			tv.setImageResource(R.drawable.down_s_install);
			// installed
		} else if(11==status){
			tv.setEnabled(true);
			tv.setImageResource(R.drawable.selector_open_10s);
		} else if (10 == status) {
			tv.setEnabled(true);
			tv.setImageResource(R.drawable.selector_update_11s);
		} else if (12 == status) {
			tv.setEnabled(true);
			tv.setImageResource(R.drawable.down_s_wait);
			// open start download
		}else if (14 == status) {
			tv.setEnabled(true);
				tv.setImageResource(R.drawable.down_s_wait);
		}else if (16 == status) {
			tv.setEnabled(false);
				tv.setImageResource(R.drawable.status_ing_install_s);
		} else  {
			tv.setEnabled(true);
			tv.setImageResource(R.drawable.selector_downloading_0s);

		}
		// Tag and listener are bound only when no early return happened above.
		tv.setTag(info);
		tv.setOnClickListener(mDownloadButtonListener);

	}

	/**
	 * Used by startDownload in place of the home code when non-empty.
	 */
	public void setAllPagePath(String allPagePath) {
		this.allPagePath = allPagePath;
	}
}
