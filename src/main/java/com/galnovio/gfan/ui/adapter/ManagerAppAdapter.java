/*
 * Backs a list of app rows, each a map from string keys to values, for an app-management screen.
 * Rows are inflated, and each value found under a key in the from array is copied into the child
 * view whose id sits at the same index in the to array. An integer state stored under
 * "product_download" picks the label and icon level of each row's action button. getView
 * recomputes that state from the session's downloading, installed and update collections, which
 * setProductList loads and the session keeps current by calling update as an observer. Button taps
 * start, pause, resume, install or open apps; a download starts in startDownload, which requests a
 * URL, and onSuccess enqueues it.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.ui.Listener.PopWindowItemClickListener;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.MyPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves as the session observer, the market API listener, the click listener for
 * each row's menu toggle, the popup button callback and the list's long-click listener.
 */
public class ManagerAppAdapter extends BaseAdapter implements Observer, ApiAsyncTask.ApiRequestListener,
        View.OnClickListener, PopWindowItemClickListener.PopupwindowClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Caches the five text views of a row's expandable option layout; it is stored as that
     * layout's tag so the lookups by id run only the first time a given inflated row is bound.
     */
    class MenuHolder {
        TextView tv_option_content;

        TextView tv_option_deatil;

        TextView tv_option_uninstall;

        TextView tv_option_ignore;

        TextView tv_option_open;
    }

    /**
     * setViewValue is called with the whole row map as data and the single bound value as
     * textRepresentation; returning true skips the adapter's own type-based binding for that view.
     */
    public interface ViewBinder {
        boolean setViewValue(View view, Object data, int position, Object textRepresentation);
    }

    /**
     * This key and the next two name entries in the tag map that bindView attaches to the menu
     * toggle and that onClick reads back.
     */
    private static final String KEY_POSITION = "key_position";

    private static final String KEY_VIEW = "key_view";

    /**
     * Stored in the row map itself, not in a view, so a row's open or closed menu survives view
     * recycling.
     */
    private static final String KEY_EXTANDEDMENU = "key_expandedmenu";

    private static final String IMAGE_VIEW = "miv_view";

    /**
     * Used by every sort in this class; set only by setNeedSort.
     */
    private Comparator mComparator;

    /**
     * Holds the caller's own list when one was passed in, so adding, removing and clearing here
     * also change the caller's list.
     */
    protected ArrayList<HashMap<String, Object>> mDataSource;

    protected Context mContext;

    protected Session mSession;

    private LayoutInflater mInflater;

    /**
     * Layout for normal rows; placeholder rows use mDividerResource instead.
     */
    protected int mResource;

    /**
     * Parallel to mTo: the value under mFrom[i] is bound into the view with id mTo[i], so both
     * arrays must have the same length.
     */
    private String[] mFrom;

    private int[] mTo;

    /**
     * When true, rows whose map holds place_holder = true get the divider layout, view type 1 and
     * are disabled.
     */
    private boolean mHasGroup;

    private int mDividerResource;

    /**
     * Keyed by package name; stays null until setProductList, and while it is null getView sets
     * every row to state 0.
     */
    private ConcurrentHashMap<String, DownloadInfo> mDownloadingTask;

    /**
     * Keyed by package name; supplies signature and size for upgradable apps.
     */
    private ConcurrentHashMap<String, UpgradeInfo> mUpdateList;

    private HashSet<String> mInstalledList;

    protected DownloadManager mDownloadManager;

    /**
     * Keyed by product id; keeps the row map from startDownload until onSuccess needs its name for
     * the download title.
     */
    protected HashMap<String, HashMap<String, Object>> mDownloadExtraInfo;

    /**
     * Package name to icon URL, written in startDownload and read in onSuccess.
     */
    protected HashMap<String, String> mIconCache;

    /**
     * Once set, isEnabled returns false for every row; nothing in this class clears it.
     */
    private boolean mIsAllDisabled;

    private boolean mIsProductList;

    /**
     * When set, tv_name text gets a one-based rank prefix, so the row at position 0 named "Mail"
     * shows "1. Mail".
     */
    private boolean mIsRankList;

    private boolean mIsNeedSort;

    /**
     * Created empty and handed out by getCheckedList; nothing in this class adds to it.
     */
    private HashMap<String, HashMap<String, Object>> mCheckedList;

    private ViewBinder mViewBinder;

    /**
     * Needed by the popup listeners, the confirm dialogs and the open action, so setActivity must
     * be called before users tap rows.
     */
    private Activity mActivity;

	/**
	 * The popup most recently opened by dealClick; onButtonClick dismisses it.
	 */
	private MyPopupWindow mPopwindow;

   /**
    * Package names the session reports as being installed; the same set instance is kept, and rows
    * whose package is in it get state 16.
    */
   private HashSet ingInstallPackageNames; 

    /**
     * The sort guarded here depends on mIsNeedSort, which setNeedSort sets; call sort() after
     * setNeedSort to order data passed in at construction.
     */
    public ManagerAppAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
            String[] from, int[] to) {
        if (data == null) {
            mDataSource = new ArrayList<HashMap<String, Object>>();
        } else {
            mDataSource = data;
            if (mIsNeedSort) {
                Collections.sort(mDataSource, mComparator);
            }
        }
        mContext = context;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckedList = new HashMap<String, HashMap<String, Object>>();
        mIconCache = new HashMap<String, String>();
        // mSession is nulled by recycle, and the API callbacks check it to ignore replies that
        // arrive afterwards.
        mSession = Session.get(mContext);
        ingInstallPackageNames = mSession.getIngInstallPackageNames();
    }
    
    /**
     * With sorting on, an existing row with the same package name (compared case-insensitively) is
     * removed before the new one is appended, then the list is re-sorted. repeatPosition counts
     * rows passed before the match, so a match in the third row gives 2. Without sorting,
     * duplicates are kept and the row goes to the end.
     */
    public void addData(HashMap<String, Object> data) {
        if (data != null) {
            if (mIsNeedSort) {
                boolean hasRepeat = false;
                int repeatPosition = 0;
                for (HashMap<String, Object> item : mDataSource) {
                    String dataPackageName = (String) item.get("packagename");
                    String newDataPackageName = (String) data.get("packagename");
                    if (!TextUtils.isEmpty(dataPackageName)) {
                        if (dataPackageName.equalsIgnoreCase(newDataPackageName)) {
                            hasRepeat = true;
                            break;
                        }
                    }
                    repeatPosition++;
                }
                if (hasRepeat) {
                    mDataSource.remove(repeatPosition);
                }
                mDataSource.add(mDataSource.size(), data);
                notifyDataSetChanged();
                Collections.sort(mDataSource, mComparator);
            } else {
                mDataSource.add(mDataSource.size(), data);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A null or empty list is ignored, so no refresh happens for it.
     */
    public void addDataList(ArrayList<HashMap<String, Object>> data) {
        if (data != null && data.size() > 0) {
            mDataSource.addAll(mDataSource.size(), data);
            if (mIsNeedSort) {
                Collections.sort(mDataSource, mComparator);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which lets placeholders and
     * setAllDisabled take effect.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void clearData() {
        if (mDataSource != null) {
            mDataSource.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean getCache() {
        return true;
    }

    public HashMap<String, HashMap<String, Object>> getCheckedList() {
        return mCheckedList;
    }

    @Override
    public int getCount() {
        return mDataSource == null ? 0 : mDataSource.size();
    }

    /**
     * Positions at or past the end give null instead of throwing.
     */
    @Override
    public Object getItem(int position) {
        return mDataSource != null && position < mDataSource.size() ? mDataSource.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 1 marks placeholder rows; it must stay within getViewTypeCount so recycled divider
     * views are never handed back for normal rows.
     */
    @Override
    public int getItemViewType(int position) {
        return mHasGroup && isPlaceHolder(position) ? 1 : 0;
    }

    /**
     * Writes "product_download" (and for some states "info", "rsa_md5", "app_size" or
     * "app_delate_size") into the row map before binding, so the map always carries the state the
     * button is drawn from.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            v = newView(position, parent);
        } else {
            v = convertView;
        }
        // Only lists set up by setProductList track download state; setProductList also loads
        // mInstalledList and mUpdateList, which the branches below read without null checks.
        if (mDownloadingTask != null) {
            HashMap<String, Object> dataMap = mDataSource.get(position);
            String packageName = (String) dataMap.get("packagename");
            if (mDownloadingTask.containsKey(packageName)) {
                DownloadInfo tempInfo = mDownloadingTask.get(packageName);
                dataMap.put("info", tempInfo.mProgress);
                // A recorded level of 11 is copied as is and later shows the open label.
                if (tempInfo.mProgressLevel == 11) {
                    dataMap.put("product_download", 11);
                } else if (tempInfo.mProgressLevel == 13) {
                    if (mUpdateList.containsKey(packageName)) {
                        dataMap.put("rsa_md5", mUpdateList.get(packageName).signature);
                        dataMap.put("product_download", 10);
                    } else {
                        dataMap.put("product_download", 0);
                    }
                } else if (DownloadManager.Impl.isStatusWaiting(tempInfo.mControl)) {
                    dataMap.put("product_download", 12);
                } else if (!TextUtils.isEmpty(tempInfo.mFilePath) && !new File(tempInfo.mFilePath).exists()) {
                    // 下载文件已被删除：移除下载记录，按需要更新或未下载处理
                    mSession.removeDownloadInfo(packageName);
                    if (mUpdateList.containsKey(packageName)) {
                        dataMap.put("rsa_md5", mUpdateList.get(packageName).signature);
                        dataMap.put("product_download", 10);
                    } else {
                        dataMap.put("product_download", 0);
                    }
                } else {
                    // For a download_type 1 record at level 9 with an update, the update size is
                    // shown under app_delate_size and app_size is set to "0M".
                    if (tempInfo.download_type == 1
                            && tempInfo.mProgressLevel == 9
                            && mUpdateList.containsKey(packageName)) {
                        dataMap.put("app_delate_size", mUpdateList.get(packageName).size);
                        dataMap.put("app_size", "0M");
                    }
                    // Any other record copies its level, so levels 1 to 8 become the progress
                    // states that setViewText draws.
                    dataMap.put("product_download", tempInfo.mProgressLevel);
                }
            } else {
                // No download record: installed with an update gives 10, installed without one
                // gives 11, not installed gives 0.
                if (mInstalledList.contains(packageName)) {
                    if (mUpdateList.containsKey(packageName)) {
                        dataMap.put("product_download", 10);
                        dataMap.put("rsa_md5", mUpdateList.get(packageName).signature);
                        dataMap.put("app_size", mUpdateList.get(packageName).size);
                        // A null value hides its view, because bindView sets views to GONE when
                        // their value is null.
                        dataMap.put("app_delate_size", null);
                    } else {
                        dataMap.put("product_download", 11);
                    }

                } else {
                    dataMap.put("product_download", 0);
                }
            }
            // Checked last so the installing state 16 overrides whatever the branches above chose.
            if(ingInstallPackageNames.contains(packageName)){
            	dataMap.put("product_download", 16);
            }
        } else {
            // Lists without download tracking always show state 0.
            HashMap<String, Object> dataMap = mDataSource.get(position);
            dataMap.put("product_download", 0);
        }
        bindView(position, v);
        return v;
    }

    @Override
    public int getViewTypeCount() {
        return mHasGroup ? 2 : 1;
    }

    /**
     * 插入一个数据到首位并更新adapter，同时在需要排序的时候排序
     * 
     * @param data 需要插入的数据
     */
    public void insertData(HashMap<String, Object> data) {
        // When sorting is on, the comparator decides the final position, so the new row may not
        // stay first.
        if (data != null) {
            mDataSource.add(0, data);
            if (mIsNeedSort) {
                Collections.sort(mDataSource, mComparator);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEmpty() {
        // The super call only runs for a non-empty list, where it compares getCount with zero
        // again.
        return mDataSource == null || mDataSource.size() == 0 ? true : super.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        if (mIsAllDisabled) {
            return false;
        }
        // Placeholder rows are never selectable, even when not all rows are disabled.
        if (mHasGroup && isPlaceHolder(position)) {
            return false;
        }
        return true;
    }

    /**
     * Called by the uninstall popup item, which receives this adapter as its callback; dealClick
     * must have run first so mPopwindow is set.
     */
    @Override
    public void onButtonClick(Object data) {
    	mPopwindow.dismiss();
       
    }

    /**
     * Consumes every touch that reaches a row's root view, so the root itself never runs its own
     * touch handling.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * The tag is the map bindView attached to the toggle view, holding the option layout, the
     * arrow image and the row position. The new state is written to the row map so a later rebind
     * restores it. Visibilities other than GONE and VISIBLE leave everything unchanged.
     */
    @Override
    public void onClick(View v) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> tag = (HashMap<String, Object>) v.getTag();
        View expandableLayout = (View) tag.get(KEY_VIEW);
        View imageView = (View) tag.get(IMAGE_VIEW);
        int position = (Integer) tag.get(KEY_POSITION);
        switch (expandableLayout.getVisibility()) {
            case View.GONE:
                ((ImageView) imageView).setImageResource(R.drawable.up_arrow);
                expandableLayout.setVisibility(View.VISIBLE);
                mDataSource.get(position).put(KEY_EXTANDEDMENU, true);
                break;
            case View.VISIBLE:
                expandableLayout.setVisibility(View.GONE);
                ((ImageView) imageView).setImageResource(R.drawable.down_arrow);
                mDataSource.get(position).put(KEY_EXTANDEDMENU, false);
                break;
        }
    }

    @Override
    public void onError(int requestType, int errorType, Object exception) {
        // After recycle mSession is null, so late errors are ignored; otherwise the request is
        // removed from the started set and an error toast is shown.
        if (mSession != null) {
            Utils.removeStarted(requestType, exception, mSession);
            Utils.makeEventToast(mContext, mContext.getString(R.string.alert_dialog_error), false);
        }
    }

    /**
     * Opens the popup menu for the row, then reports the long press as not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        dealClick(v,position);
        return false;
    }

    @Override
    public void onSuccess(int requestType, Object response) {
        if (mSession != null) {
            switch (requestType) {
                // Only request type 12 is handled; the response's pId must match a p_id that
                // startDownload stored in mDownloadExtraInfo, otherwise dataMap is null and
                // reading the title fails.
                case 12:
                    DownloadItem item = (DownloadItem) response;
                    HashMap<String, Object> dataMap = mDownloadExtraInfo.get(item.pId);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));
                    request.setTitle((String) dataMap.get("name"));
                    request.setPackageName(item.packageName);
                    request.setIconUrl(mIconCache.get(item.packageName));
                    request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
                    request.setMD5(item.fileMD5);
                    // The request carries the title from the row map, the cached icon URL and the
                    // file MD5 from the response.
                    mDownloadManager.enqueue(mContext, request, null);

                    Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
                    break;
            }
        }
    }

    /**
     * Leaves the adapter unusable: clearData empties the list, which also empties the caller's
     * list if one was passed in, before the references are dropped. Removing the observer stops
     * session updates from refreshing a list that no longer has data.
     */
    public void recycle() {
        clearData();
        mSession.deleteObserver(this);
        mDataSource = null;
        mActivity = null;
        mDownloadingTask = null;
        mUpdateList = null;
        mInstalledList = null;
        mDownloadManager = null;
        mDownloadExtraInfo = null;
        mIconCache = null;
        mCheckedList = null;
        mViewBinder = null;
        mInflater = null;
        mContext = null;
        mSession = null;
    }

    /**
     * Removes by index; removeData(HashMap) below removes the first row equal to the given map.
     */
    public void removeData(int data) {
        if (mDataSource != null) {
            mDataSource.remove(data);
            notifyDataSetChanged();
        }
    }

    public void removeData(HashMap<String, Object> data) {
        if (mDataSource != null) {
            mDataSource.remove(data);
            notifyDataSetChanged();
        }
    }

    /**
     * 删除包含特殊包名的项目并更新adapter
     * 
     * @param packageName 需要删除的数据对象包名
     */
    public void removeDataWithPackageName(String packageName) {
        if (mDataSource != null) {
            boolean hasRepeat = false;
            int repeatPosition = 0;
            for (HashMap<String, Object> item : mDataSource) {
                String dataPackageName = (String) item.get("packagename");
                repeatPosition++;
                if (!TextUtils.isEmpty(dataPackageName)) {
                    if (dataPackageName.equalsIgnoreCase(packageName)) {
                        hasRepeat = true;
                        break;
                    }
                }
            }
            if (hasRepeat) {
                mDataSource.remove(--repeatPosition);
            }
            notifyDataSetChanged();
        }
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setAllDisabled() {
        mIsAllDisabled = true;
    }

    public void setContainsPlaceHolder(boolean containsPlaceHolder) {
        mHasGroup = containsPlaceHolder;
    }

    /**
     * Only stores the comparator and enables sorting for later adds and inserts; existing rows
     * stay unsorted until sort() is called.
     */
    public void setNeedSort(Comparator comparator) {
        mIsNeedSort = true;
        mComparator = comparator;
    }

    public void setPlaceHolderResource(int pId) {
        mDividerResource = pId;
    }

    /**
     * Must be called before rows are shown for the button states to appear. It registers this
     * adapter with the session, which recycle undoes. It also creates mDownloadExtraInfo, which
     * startDownload writes to.
     */
    public void setProductList() {
        mIsProductList = true;
        Session session = Session.get(mContext);
        session.addObserver(this);
        mDownloadManager = session.getDownloadManager();
        mInstalledList = session.getInstalledApps();
        mDownloadingTask = session.getDownloadingList();
        mUpdateList = session.getUpdateList();
        mDownloadExtraInfo = new HashMap<String, HashMap<String, Object>>();
    }

    public void setRankList() {
        mIsRankList = true;
    }

    public void setViewBinder(ViewBinder binder) {
        mViewBinder = binder;
    }

    /**
     * With a null comparator Collections.sort falls back to natural ordering, which HashMap rows
     * do not have, so call this only after setNeedSort.
     */
    public void sort() {
        Collections.sort(mDataSource, mComparator);
        notifyDataSetChanged();
    }

    /**
     * A ConcurrentHashMap payload replaces the downloading map; an Integer payload reloads the
     * installed and update lists from the session. Any payload, including others, triggers a
     * refresh.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ConcurrentHashMap<?, ?>) {
            mDownloadingTask = (ConcurrentHashMap<String, DownloadInfo>) data;
        } else if (data instanceof Integer) {
            mInstalledList = mSession.getInstalledApps();
            mUpdateList = mSession.getUpdateList();
        }
        notifyDataSetChanged();
    }

    /**
     * Starts a download for every row whose package has an update. A row is skipped when the
     * update's file already exists on disk or a download for that package is running. This relies
     * on setProductList having run, because startDownload writes to mDownloadExtraInfo.
     */
    public void updateAll() {
        if (mDataSource != null) {
            if (mUpdateList == null) {
                mUpdateList = mSession.getUpdateList();
            }
            for (HashMap<String, Object> item : mDataSource) {
                Object temp = item.get("packagename");
                if (temp != null && temp instanceof String) {
                    String packageName = (String) temp;
                    if (mUpdateList.containsKey(packageName)) {
                        UpgradeInfo upgradeInfo = mUpdateList.get(packageName);
                        if (!TextUtils.isEmpty(upgradeInfo.filePath) && new File(upgradeInfo.filePath).exists()) {
                            continue;
                        }
                        if (mDownloadingTask != null && mDownloadingTask.containsKey(packageName)) {
                            DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
                            if (DownloadManager.Impl.isStatusRunning(downloadInfo.mStatus)) {
                                continue;
                            }
                        }
                        startDownload(item);
                    }
                }
            }
        }
    }

    /**
     * 绑定View视图
     * 
     * @param position 视图位置
     * @param view 需要绑定的视图
     */
    private void bindView(int position, View view) {
        // The holder array has one slot per id in mTo plus a final slot for the item_detail
        // toggle, as built in newView.
        final HashMap<String, Object> dataSet = mDataSource.get(position);
        if (dataSet == null) {
            return;
        }
        final View[] holder = (View[]) view.getTag();
        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // Views whose key is missing or null are hidden, so each rebind can hide a view
                // that was shown for another row.
                if (data == null) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    if (binder == null || !binder.setViewValue(v, dataSet, position, data)) {
                        // Button and ImageButton are tested before TextView and ImageView because
                        // they are subclasses of them; a Button only receives its position as a
                        // tag.
                        if (v instanceof Button) {
                            v.setTag(Integer.valueOf(position));
                        } else if (v instanceof ImageButton) {
                            // ImageButton 不做绑定
                        } else if (v instanceof ImageView) {
                            setViewImage(position, (ImageView) v, data);
                        } else if (v instanceof RatingBar) {
                            setViewRating((RatingBar) v, data);
                        } else if (v instanceof TextView) {
                            setViewText(position, (TextView) v, data);
                        } else {
                            // Any view type outside this chain fails fast instead of being left
                            // unbound.
                            throw new IllegalStateException(v.getClass().getName()
                                    + " is not a  view that can be bounds by this SimpleAdapter");
                        }
                    }
                }
            }
        }
        // The last holder slot is the menu toggle handled by onClick.
        holder[count].setOnClickListener(this);
        View optionLayoutinclude = view.findViewById(R.id.ll_option);
        View itemDetailView = view.findViewById(R.id.iv_item_detail);

        // Reading the saved flag keeps a recycled view from showing another row's open menu; a
        // missing flag means closed.
        Object value = dataSet.get(KEY_EXTANDEDMENU);
        Boolean expaned = value == null ? false : (Boolean) value;
        optionLayoutinclude.setVisibility(expaned ? View.VISIBLE : View.GONE);
        ((ImageView) itemDetailView).setImageResource(expaned ? R.drawable.up_arrow : R.drawable.down_arrow);
        // The MenuHolder is built once per inflated layout; setOptionClicks needs that tag, so it
        // must run after this block.
        if (optionLayoutinclude.getTag() != null) {
            MenuHolder tag = (MenuHolder) optionLayoutinclude.getTag();
        } else {
            TextView tv_option_content = (TextView) optionLayoutinclude.findViewById(R.id.tv_option_content);
            TextView tv_option_deatil = (TextView) optionLayoutinclude.findViewById(R.id.tv_option_deatil);
            TextView tv_option_uninstall = (TextView) optionLayoutinclude.findViewById(R.id.tv_option_uninstall);
            TextView tv_option_ignore = (TextView) optionLayoutinclude.findViewById(R.id.tv_option_ignore);
            TextView tv_option_open = (TextView) optionLayoutinclude.findViewById(R.id.tv_option_open);
            MenuHolder tag = new MenuHolder();
            tag.tv_option_content = tv_option_content;
            tag.tv_option_deatil = tv_option_deatil;
            tag.tv_option_uninstall = tv_option_uninstall;
            tag.tv_option_ignore = tv_option_ignore;
            tag.tv_option_open = tv_option_open;
            optionLayoutinclude.setTag(tag);
        }
        setOptionClicks(optionLayoutinclude, position);

        // A new tag map is made on every bind so the toggle always refers to the row position it
        // is currently showing.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(IMAGE_VIEW, itemDetailView);
        map.put(KEY_VIEW, optionLayoutinclude);
        map.put(KEY_POSITION, position);
        holder[count].setTag(map);
    }

    /**
     * The popup is anchored to the row's rectangle in window coordinates. A row at (0, 300) that
     * is 720 wide and 120 high gives Rect(0, 300, 720, 420). The three items pass action codes 1,
     * 2 and 3 with the row map; only the first gets this adapter as its button callback.
     */
    private void dealClick(View v, int position) {
        HashMap<String, Object> dataMap = mDataSource.get(position);
        if (dataMap != null) {
            int[] arr = new int[2];
            v.getLocationInWindow(arr);//得到条目在窗口中的位置
            Rect r = new Rect(arr[0], arr[1], arr[0] + v.getWidth(), arr[1] + v.getHeight());
            mPopwindow = new MyPopupWindow(mContext, v, r);
            mPopwindow.addItem(mContext.getResources().getDrawable(R.drawable.manager_pop_delete), R.string.operation_uninstall,
                    new PopWindowItemClickListener(mActivity, 1, dataMap, this));
            mPopwindow.addItem(mContext.getResources().getDrawable(R.drawable.manager_pop_detail), R.string.operation_detail,
                    new PopWindowItemClickListener(mActivity, 2, dataMap, null));
            mPopwindow.addItem(mContext.getResources().getDrawable(R.drawable.manager_pop_open), R.string.operation_open,
                    new PopWindowItemClickListener(mActivity, 3, dataMap, null));
            mPopwindow.setPopwindowWidth();
            mPopwindow.showPopwindow();
        }
    }

    /**
     * A missing place_holder key counts as not a placeholder.
     */
    private boolean isPlaceHolder(int position) {
        Object value = mDataSource.get(position).get("place_holder");
        return value == null ? false : (Boolean) value;
    }

    /**
     * Placeholder rows use the divider layout. Normal rows block focus in their children, so
     * focusable buttons inside a row do not take focus away from the list.
     */
    private View newView(int position, ViewGroup parent) {
        View v;
        if (mHasGroup && isPlaceHolder(position)) {
            v = mInflater.inflate(mDividerResource, parent, false);
        } else {
            v = mInflater.inflate(mResource, parent, false);
                ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        }
        v.setOnTouchListener(mTouchListener);
        final int count = mTo.length;
        // The extra slot at the end holds the item_detail toggle, so bindView can find it at index
        // mTo.length.
        final View[] holder = new View[count + 1];
        final int[] to = mTo;

        for (int i = 0; i < count; i++) {
            holder[i] = v.findViewById(to[i]);
        }
        holder[count] = v.findViewById(R.id.item_detail);
        v.setTag(holder);
        return v;
    }

    /**
     * Every row map must hold an is_upgrade value, since unboxing a missing one throws. Detail,
     * uninstall and open always carry the position and the shared listener. The update text and
     * the ignore item apply only to upgrade rows, and an empty or absent update_desc shows the
     * fallback text.
     */
    private void setOptionClicks(View layout, int position) {
        MenuHolder tagHolder = (MenuHolder) layout.getTag();
        tagHolder.tv_option_deatil.setTag(position);
        tagHolder.tv_option_uninstall.setTag(position);
        tagHolder.tv_option_open.setTag(position);

        tagHolder.tv_option_deatil.setOnClickListener(menuItemOnClickListener);
        tagHolder.tv_option_uninstall.setOnClickListener(menuItemOnClickListener);
        tagHolder.tv_option_open.setOnClickListener(menuItemOnClickListener);
        HashMap<String, Object> map = mDataSource.get(position);
        if((Boolean)map.get("is_upgrade")){
        	tagHolder.tv_option_content.setTag(position);
        	if(map.get("update_desc")!=null && !((String)map.get("update_desc")).equals("")){
        		tagHolder.tv_option_content.setText(map.get("update_desc").toString());
        	}else{
        		System.out.println("更新内容: " + map.get("update_desc")+"\n全部内容： "+map.toString());
        		tagHolder.tv_option_content.setText("暂无更新内容！");
        	}
        	

        	tagHolder.tv_option_ignore.setTag(position);
            tagHolder.tv_option_ignore.setOnClickListener(menuItemOnClickListener);
            tagHolder.tv_option_ignore.setVisibility(View.VISIBLE);
        } else {
            tagHolder.tv_option_ignore.setVisibility(View.GONE);
        }
    }

    /**
     * The old drawable's callback is cleared first so it stops referring to this view. A Drawable
     * becomes the background, a String is left unbound, a Boolean toggles between VISIBLE and
     * INVISIBLE so the layout space stays reserved, and a PackageInfo loads the icon by package
     * name with a loading placeholder.
     */
    private void setViewImage(int pos, ImageView v, Object value) {
        Drawable d = v.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }
        if (value instanceof Drawable) {
            v.setBackgroundDrawable((Drawable) value);
        } else if (value instanceof String) {
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            if (bool) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        } else if (value instanceof PackageInfo) {
            ImageUtils.download(mContext, ((PackageInfo) value).packageName, v, R.drawable.icon_loading);
        }
    }

    /**
     * Values of any other type leave the rating unchanged.
     */
    private void setViewRating(RatingBar v, Object value) {
        if (value instanceof Float) {
            v.setRating((Float) value);
        }
    }

    private void setViewText(int position, TextView v, Object value) {
        // The old-size field is drawn struck through; setFlags replaces the paint's other flags.
        if (v.getId() == R.id.tv_item_delate_size) {
            v.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (value instanceof byte[]) {
            v.setText(Utils.getUTF8String((byte[]) value));
        } else if (value instanceof CharSequence) {
            if (mIsRankList && v.getId() == R.id.tv_name) {
                v.setText((position + 1) + ". " + (CharSequence) value);
            } else {
                v.setText((CharSequence) value);
            }
        } else if (value instanceof Integer) {
            v.setTag(position);
            int progress = (Integer) value;
            Drawable[] drawables = v.getCompoundDrawables();
            if (drawables[1] != null) {
                drawables[1].setCallback(null);
            }
            v.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ics_btn_downloading_pause, 0, 0);
            v.getCompoundDrawables()[1].setLevel(progress);
            v.setOnClickListener(mDownloadListener);
            v.setEnabled(true);
            // States 0 to 8 are download progress. Paused shows retry at the current level,
            // pending shows the retry-download label at level 1, and running shows the progress
            // text from "info". State 0 with neither flag, or with no download record, shows the
            // price.
            if (progress >= 0 && progress < 9) {
                HashMap<String, Object> dataSet = mDataSource.get(position);
                if (dataSet != null) {
                    String packageName = (String) dataSet.get("packagename");
                    if (mDownloadingTask == null) {
                        v.setText((CharSequence) mDataSource.get(position).get("price"));
                    } else {
                        DownloadInfo info = mDownloadingTask.get(packageName);
                        if (info == null) {
                            v.setText((CharSequence) mDataSource.get(position).get("price"));
                        } else {
                            boolean isPaused = DownloadManager.Impl.isStatusPaused(info.mStatus);
                            boolean isPending = DownloadManager.Impl.isStatusPending(info.mStatus);
                            if (!isPaused && !isPending && progress == 0) {
                                v.setText((CharSequence) mDataSource.get(position).get("price"));
                                v.setEnabled(true);
                            } else if (isPaused) {
                                v.getCompoundDrawables()[1].setLevel(progress);
                                v.setText(R.string.retry);
                            } else if (isPending) {
                                v.getCompoundDrawables()[1].setLevel(1);
                                v.setText(R.string.download_try);
                            } else {
                                v.setText((String) mDataSource.get(position).get("info"));
                            }

                        }
                    }
                }
            } else if (9 == progress) {
                v.setText(R.string.download_status_downloaded);
                v.setEnabled(true);
            } else if (11 == progress) {
                HashMap<String, Object> dataSet = mDataSource.get(position);
                if (dataSet != null) {
                    String packageName = (String) dataSet.get("packagename");
                    if (mUpdateList.containsKey(packageName)) {
                        if (mDownloadingTask != null) {
                            DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
                            if (downloadInfo == null) {
                                dataSet.put("product_download", 10);
                                v.setText(R.string.operation_upgrade);
                                v.getCompoundDrawables()[1].setLevel(10);
                            } else {
                                v.setText(R.string.operation_open);
                            }
                        }
                    } else {
                        v.setText(R.string.operation_open);
                    }
                    v.setEnabled(true);
                }
            } else if (10 == progress) {
                v.getCompoundDrawables()[1].setLevel(10);
                v.setText(R.string.operation_upgrade);
                v.setEnabled(true);
            } else if (12 == progress) {
                v.setText(R.string.label_start_short);
                v.setEnabled(true);
            } else if (14 == progress) {
                v.setText("等待中");
                v.getCompoundDrawables()[1].setLevel(progress);
            } else if(16 == progress){
            	v.setEnabled(false);
            	v.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.status_ing_install, 0, 0);
            	v.setText(R.string.download_status_installing);
            }else{
                v.setText((String) mDataSource.get(position).get("info"));
            }
        }
    }

    /**
     * Without a network only a toast is shown. Otherwise an event is reported, with codes that
     * depend on is_upgrade, and a download is requested only when the session accepts the package.
     * The row is then marked 14 (waiting), its icon URL cached and the URL requested with this
     * adapter as listener. The row is also stored under its p_id so onSuccess can find it.
     */
    private void startDownload(HashMap<String, Object> dataMap) {
        if (!Utils.isNetworkAvailable(mContext)) {
        	Utils.makeEventToast(mContext, mContext.getString(R.string.no_data), false);
        } else {
        	if((Boolean)dataMap.get("is_upgrade")){
    			MarketAPI.ClientEventReport(mContext, 8005, 2102, null, dataMap.get("p_id"));
	        }else{
	            MarketAPI.ClientEventReport(mContext, 8002, 2102, null, dataMap.get("p_id"));
	        }
        	Utils.trackEvent(mContext, Utils.getFirstPageInfo(8001), Utils.getSecondPageInfo(8001)+">应用下载>");
            if (mSession.addDownload((String) dataMap.get("packagename"))) {
                String packageName = (String) dataMap.get("packagename");
                String id = (String) dataMap.get("p_id");
                String iconUrl = (String) dataMap.get("icon_url");
                dataMap.put("product_download", 14);
                String sourceType = (String) dataMap.get("source_type");
                mIconCache.put(packageName, iconUrl);
                MarketAPI.getDownloadUrl(packageName, mContext, this, id, sourceType);
                mDownloadExtraInfo.put(id, dataMap);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Position comes from the tag that setOptionClicks set, so it matches the row the menu was
     * last bound to.
     */
    View.OnClickListener menuItemOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            HashMap<String, Object> dataMap = mDataSource.get(position);
            Object id = dataMap.get("p_id");
            Object source = dataMap.get("source_type");
            Object name = dataMap.get("name");
            Object p_name = dataMap.get("packagename");
            switch (v.getId()) {
                case R.id.tv_option_open:
                    if (p_name != null) {
                    	if((Boolean)dataMap.get("is_upgrade")){
	            			MarketAPI.ClientEventReport(mContext, 8005, 2106, null, id);
	            		}else {
	            			MarketAPI.ClientEventReport(mContext, 8002, 2106, null, p_name);
	            		}
                        Utils.openApk(mContext, p_name.toString());
                    }
                    break;
                case R.id.tv_option_uninstall:
                    if (p_name != null) {
                    	if((Boolean)dataMap.get("is_upgrade")){
	            			MarketAPI.ClientEventReport(mContext, 8005, 2109, null, id);
	            		}else {
	            			MarketAPI.ClientEventReport(mContext, 8002, 2109, null, p_name);
	            		}
                        Utils.uninstallApk(mContext, p_name.toString());
                    }
                    break;
                case R.id.tv_option_deatil:
                    // Detail opens by product id when one exists, else by package name. The
                    // is_upgrade branch below then adds the id for upgrade rows or the package
                    // name for others, so upgrade rows need a non-null p_id.
                    Intent intent = new Intent(mContext, ProductDetailActivity.class);
                    if (id != null && !TextUtils.isEmpty(id.toString())) {
                        intent.putExtra("extra.key.pid", id.toString());
                    } else {
                        intent.putExtra("extra.key.package.name", p_name.toString());
                    }
                    if (source != null) {
                        intent.putExtra("extra.key.source.type", source.toString());
                    }
                    if (name != null) {
                        intent.putExtra("extra.key.name", name.toString());
                    }
                    intent.putExtra("detail_source_ui_id", 2);
                    if((Boolean)dataMap.get("is_upgrade")){
                    	MarketAPI.ClientEventReport(mContext, 8005, 2101, null, id);
                    	intent.putExtra("extra.key.pid", id.toString());
                    }else {
                    	MarketAPI.ClientEventReport(mContext, 8002, 2101, null, p_name);
                    	intent.putExtra("extra.key.package.name", p_name.toString());
                    }
                    mContext.startActivity(intent);
                    break;
                case R.id.tv_option_ignore:
                    // Ignoring clears the row's upgrade flags, records the ignore in the database,
                    // reports it and drops the row from the list.
                    if (p_name != null) {
                        dataMap.put("new_version_name", "");
                        dataMap.put("is_upgrade", false);
                        DBUtils.ignoreUpdate(mContext, p_name.toString());
                        MarketAPI.ClientEventReport(mContext, 8005, 2110, null, id);
                        mDataSource.remove(dataMap);
                        notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Acts on the state getView stored in the row map. States 1 to 8 resume a pending download and
     * pause any other, 12 resumes, 0 and 10 start a download, 9 installs and 11 opens. Other
     * states, such as 14, do nothing.
     */
    private View.OnClickListener mDownloadListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            int position = (Integer) v.getTag();
            final HashMap<String, Object> dataMap = mDataSource.get(position);
            // Always present because getView writes the state before bindView gives the button
            // this listener.
            int product_download = (Integer) dataMap.get("product_download");
            if (product_download > 0 && product_download < 9) {
                String packageName = (String) dataMap.get("packagename");
                DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
                if (downloadInfo == null) {
                    Utils.E("can not get packgetName");
                } else {
                    // The button is disabled while the pause or resume call runs and enabled again
                    // right after.
                    v.setEnabled(false);
                    boolean isPaused = DownloadManager.Impl.isStatusPaused(downloadInfo.mStatus);
                    boolean isPending = DownloadManager.Impl.isStatusPending(downloadInfo.mStatus);
                    if (isPaused && isPending) {
                        mDownloadManager.resumeDownload(downloadInfo.id);
                    } else if (!isPaused && isPending) {
                        mDownloadManager.resumeDownload(downloadInfo.id);
                    } else {
                        mDownloadManager.pauseDownload(downloadInfo.id);
                    }
                    v.setEnabled(true);
                }
            } else if (12 == product_download) {
                v.setEnabled(false);
                String packageName = (String) dataMap.get("packagename");
                DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
                if (downloadInfo != null) {
                    mDownloadManager.resumeDownload(downloadInfo.id);
                }
                v.setEnabled(true);
            } else if (0 == product_download
                    || 10 == product_download) {
                if (mIsNeedSort) {
                    Utils.trackEvent(mContext, "应用管理", "点击更新");
                }
                v.setEnabled(false);
                // For an upgrade, a signature in rsa_md5 that differs from the installed app's
                // triggers a confirm dialog first. Accepting it leads to the same mobile-network
                // prompt and download as below, and the method returns so the plain path does not
                // also start a download.
                if (10 == product_download) {
                    String sign = (String) dataMap.get("rsa_md5");
                    String pkname = (String) dataMap.get("packagename");
                    if(!Utils.isSameSign(mContext, pkname, sign)){
                    	if(!mActivity.isFinishing()){
                    		DialogUtil.createComfirmDownloadDialog(mActivity, true, new DialogUtil.WarningDialogListener() {
        						@Override
        						public void onWarningDialogOK(int requestCode) {
        							if (Utils.isMobileNetwork(mContext) && mSession.isAlert2g3g()) {
        					            new AlertDialogS.Builder(mContext)
        					            .setMessage(mContext.getString(R.string.dialog_mobile_network))
        					            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
        									@Override
        									public void onClick(DialogInterface dialog, int which) {
        										dialog.dismiss();
        									}
        								})
        								.setPositiveButton("确认", new DialogInterface.OnClickListener() {
        
        									@Override
        									public void onClick(DialogInterface dialog, int which) {
        										startDownload(dataMap);
        										dialog.dismiss();
        									}
        								}).create()
        					            .show();
        					        } else {
        					        	startDownload(dataMap);
        					        }
        						}
        								
        						@Override
        						public void onWarningDialogCancel(int requestCode) {
        							
        						}
        					}).show();
                    	}
                    	v.setEnabled(true);
                    
                    	return;
                    }
                }
                // On a mobile network with the alert setting on, the user must confirm first, and
                // either choice re-enables the button; otherwise the download starts at once.
                if (Utils.isMobileNetwork(mContext) && mSession.isAlert2g3g()) {
                    new AlertDialogS.Builder(mContext)
                    .setMessage(mContext.getString(R.string.dialog_mobile_network))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							v.setEnabled(true);
						}
					})
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
				        	startDownload(dataMap);
				        	v.setEnabled(true);
						}
					}).create()
                    .show();
                } else {
			        startDownload(dataMap);
	            	v.setEnabled(true);

                }

            } else if (9 == product_download) {
                // The file path from the download record, when one exists, takes precedence over
                // the "info" value; an empty path does nothing.
                final String packageName = (String) dataMap.get("packagename");
                String path = (String) dataMap.get("info");
                DownloadInfo info = mDownloadingTask.get(packageName);
                if (info != null) {
                    path = info.mFilePath;
                }
                if (!TextUtils.isEmpty(path)) {
                    // A file that matches the package is installed directly. Otherwise, after
                    // confirmation, the path is saved in the session's mNotSameApps under the
                    // package name and the installed app is uninstalled.
                    if(Utils.compareFileWithPathAndPkg(mContext,path,packageName)){
                    	Utils.installApk(mContext, new File(path));
                    }else{
                    	final String p=path;
                    	DialogUtil.createComfirmDownloadDialog(mActivity, false, new DialogUtil.WarningDialogListener() {
    						@Override
    						public void onWarningDialogOK(int requestCode) {
    							mSession.mNotSameApps.put(packageName, p);
    							Utils.uninstallApk(mContext, packageName);
    						}
    								
    						@Override
    						public void onWarningDialogCancel(int requestCode) {
    							
    						}
    					}).show();
                    }
                    
                }
            } else if (11 == product_download) {
            	// Opens the installed app, then reports the event with a code that depends on
            	// is_upgrade and tracks the page.
            	String packageName = (String) dataMap.get("packagename");
                Utils.openApk(mActivity, packageName);
            	if((Boolean)dataMap.get("is_upgrade")){
                	MarketAPI.ClientEventReport(mContext, 8005, 2106, null, dataMap.get("p_id"));
                }else{
                    MarketAPI.ClientEventReport(mContext, 8002, 2106, null, dataMap.get("p_id"));
                }
            	Utils.trackEvent(mContext, Utils.getFirstPageInfo(8001), Utils.getSecondPageInfo(8001)+">应用详情>");
            }
        }
    };
}
