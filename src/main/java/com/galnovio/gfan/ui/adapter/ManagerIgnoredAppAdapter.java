/*
 * Backs a list of apps whose updates are ignored, binding each HashMap row to views by pairing the
 * keys in mFrom with the view ids in mTo. getView builds or reuses a row through newView, which
 * caches the found views as a View[] tag. When setProductList has run, getView then refreshes the
 * row's "product_download" state from the Session's download, install and update collections, and
 * bindView fills each view according to its type. An Integer value on a TextView turns it into a
 * cancel-ignore button: a click removes the row, updates the database and asks the host
 * IgnoredManagerActivity to refresh its count, so setActivity must be called with that activity
 * first. Long-pressing a row opens a popup with uninstall, detail and open entries.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.ui.Listener.PopWindowItemClickListener;
import com.galnovio.gfan.ui.activity.IgnoredManagerActivity;
import com.galnovio.gfan.ui.widget.MyPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Row data lives in mDataSource; the flags set by the setX methods change layout choice, enabling
 * and text formatting.
 */
public class ManagerIgnoredAppAdapter extends BaseAdapter implements PopWindowItemClickListener.PopupwindowClickListener,
        AdapterView.OnItemLongClickListener {
    private Activity mActivity;
    private ViewBinder mViewBinder;
    
    protected HashMap<String, String> mIconCache;
    protected HashMap<String, HashMap<String, Object>> mDownloadExtraInfo;
    protected Context mContext;
    protected Session mSession;
    /**
     * The constructor keeps the caller's list itself, so every add, remove and clear here also
     * changes that list.
     */
    protected ArrayList<HashMap<String, Object>> mDataSource;
    protected int mResource;
    
    private LayoutInflater mInflater;
    /**
     * mFrom[i] names the row key whose value goes into the view with id mTo[i]; bindView reads
     * mFrom up to mTo.length, so mFrom must be at least that long.
     */
    private String[] mFrom;
    private int[] mTo;
    
    /**
     * These three are filled together by setProductList; getView only checks mDownloadingTask for
     * null and then reads the other two as well.
     */
    private ConcurrentHashMap<String, DownloadInfo> mDownloadingTask;
    private ConcurrentHashMap<String, UpgradeInfo> mUpdateList;
    private HashSet<String> mInstalledList;
    
    private boolean mIsAllDisabled;
    /**
     * When true, rows whose "place_holder" value is true use mDividerResource and are disabled.
     */
    private boolean mHasGroup;
    private int mDividerResource;
    private boolean mIsRankList;
    private HashMap<String, HashMap<String, Object>> mCheckedList;
    private boolean mIsNeedSort;
    private Comparator mComparator;
    
    public ManagerIgnoredAppAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
            String[] from, int[] to) {
        // A null list becomes an empty one, so the add and insert methods still work.
        if (data == null) {
            mDataSource = new ArrayList<HashMap<String,Object>>();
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
        
        mSession = Session.get(mContext);
    }
    
    /**
     * Attached to every inflated row in newView; returning true reports each touch on the row view
     * itself as consumed.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    
    /**
     * The view's tag is the row position stored by setViewText at bind time. The package name is
     * read before the row is removed, because removal shifts later rows: tapping row 2 of 5 makes
     * the old rows 3 and 4 become 2 and 3, and notifyDataSetChanged rebinds them with fresh tags.
     */
    private View.OnClickListener mCancelIgnoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();
            final String packageName = (String) mDataSource.get(position).get("packagename");
            // 取消忽略升级
            DBUtils.cancelIgnoreUpdate(mContext, packageName);
            mDataSource.remove(position);
            
            // 刷新升级数目
            ((IgnoredManagerActivity) mActivity).setUpdateNum();
            
            // 埋点
            MarketAPI.ClientEventReport(mContext, 8006, 2114, null,
                    packageName);
            
            notifyDataSetChanged();
        }
    };
    
    @Override
    public int getCount() {
        return (mDataSource == null) ? 0 : mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null instead of an exception.
        return (mDataSource == null || position >= mDataSource.size()) ? null : mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // setAllDisabled wins over everything; otherwise only placeholder rows in grouped mode are
        // disabled.
        if (mIsAllDisabled) {
            return false;
        }
        
        if (mHasGroup && isPlaceHolder(position)) {
            return false;
        }
        
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Always false, so the list asks isEnabled for each row instead of assuming all rows are
        // clickable.
        return false;
    }
    
    public HashMap<String, HashMap<String, Object>> getCheckedList() {
        return mCheckedList;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a normal row and type 1 a placeholder divider, so a recycled view always
        // matches the layout it was inflated from.
        return (mHasGroup) ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (mHasGroup && isPlaceHolder(position)) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            // Binding happens below for both new and reused views.
            view = newView(position, parent); // not bind data, just create view and set tag and listener
        } else {
            view = convertView;
        }
        
        // The state is resolved in priority order: an active download entry first, then the
        // installed set, otherwise 0. For example, an installed package that has an entry in the
        // update list gets 10, plus "rsa_md5" and "app_size" copied from that entry.
        if (mDownloadingTask != null) {
            HashMap<String, Object> data = mDataSource.get(position);
            String packageName = (String) data.get("packagename");
            if (mDownloadingTask.containsKey(packageName)) {
                DownloadInfo downloadItem = mDownloadingTask.get(packageName);
                // The row map is changed in place, so these keys stay in mDataSource after the row
                // scrolls away.
                data.put("info", downloadItem.mProgress);
                // Levels 11 and 13 and the waiting status are mapped explicitly. Any other level
                // is copied as it is, unless its recorded file has vanished.
                if (downloadItem.mProgressLevel == 11) {
                    data.put("product_download", 11);
                } else if(downloadItem.mProgressLevel == 13) {
                    if (mUpdateList.containsKey(packageName)) {
                        data.put("rsa_md5", mUpdateList.get(packageName).signature);
                        data.put("product_download", 10);
                    } else {
                        data.put("product_download", 0);
                    }
                } else if (DownloadManager.Impl.isStatusWaiting(downloadItem.mControl)) {
                    data.put("product_download", 12);
                } else {
                    // A recorded path whose file no longer exists on disk falls back to the same
                    // update-or-0 choice as level 13.
                    if (!TextUtils.isEmpty(downloadItem.mFilePath)
                            && !new File(downloadItem.mFilePath).exists()) {
                        if (mUpdateList.containsKey(packageName)) {
                            data.put("rsa_md5", mUpdateList.get(packageName).signature);
                            data.put("product_download", 10);
                        } else {
                            data.put("product_download", 0);
                        }
                    } else {
                        data.put("product_download", downloadItem.mProgressLevel);
                    }
                }
            } else if (mInstalledList.contains(packageName)) {
                if (mUpdateList.containsKey(packageName)) {
                    data.put("product_download", 10);
                    data.put("rsa_md5", mUpdateList.get(packageName).signature);
                    data.put("app_size", mUpdateList.get(packageName).size);
                } else {
                    data.put("product_download", 11);
                }
            } else {
                data.put("product_download", 0);
            }
        }
        
        bindView(position, view);
        
        return view;
    }
    
    /**
     * A null item is ignored. Duplicates are only checked in sorting mode.
     */
    public void addData(HashMap<String, Object> item) {
        if (item != null) {
            if (mIsNeedSort) {
                boolean isContain = false;
                int index = 0;
                String name = null;
                String name2 = null;
                // Finds the first row with the same package name, compared without case. A row
                // with an empty name never matches, and neither does an item whose name is null.
                for (HashMap<String, Object> data : mDataSource) {
                    name = (String) data.get("packagename");
                    name2 = (String) item.get("packagename");
                    if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(name2)) {
                        isContain = true;
                        break;
                    }
                    index++;
                }
                
                if (isContain) {
                    mDataSource.remove(index);
                }
                // The item is appended and then sorted into place. The invalidate notice is sent
                // before the sort runs.
                mDataSource.add(mDataSource.size(), item);
                notifyDataSetInvalidated();
                Collections.sort(mDataSource, mComparator);
            } else {
                // Without sorting, the item is simply appended, even if a row for the same package
                // already exists.
                mDataSource.add(mDataSource.size(), item);
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * A null or empty list is ignored. Otherwise all rows are appended and sorted once, rather
     * than once per item.
     */
    public void addDataList(ArrayList<HashMap<String, Object>> dataList) {
        if (dataList != null && dataList.size() > 0) {
            mDataSource.addAll(mDataSource.size(), dataList);
            if (mIsNeedSort) {
                Collections.sort(mDataSource, mComparator);
            }
            notifyDataSetChanged();
        }
    }
    
    public void removeData(HashMap<String, Object> item) {
        if (mDataSource != null) {

            // List.remove(Object) compares by HashMap equality, so the first row with equal
            // content goes. If none matches, nothing is removed but the list is still notified.
            mDataSource.remove(item);
            notifyDataSetChanged();
        }
    }

    public void removeData(int index) {
        if (mDataSource != null) {

            // Follows the List contract: an index out of range throws IndexOutOfBoundsException.
            mDataSource.remove(index);
            notifyDataSetChanged();
        }
    }
    
    public void removeDataWithPackageName(String packageName) {
        if (mDataSource != null) {
            boolean isContain = false;
            int index = 0;
            String name = null;
            // Only the first row whose package matches without case is removed; the list is
            // notified even when nothing matched.
            for (HashMap<String, Object> data : mDataSource) {
                name = (String) data.get("packagename");
                if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(packageName)) {
                    isContain = true;
                    break;
                }
                index++;
            }
            if (isContain) {
                mDataSource.remove(index);
            }
            
            notifyDataSetChanged();
        }
    }
    
    public void insertData(HashMap<String,Object> item) {
        if (item != null) {
            // The item goes to the top but may move away from there if sorting is on.
            mDataSource.add(0, item);
            if (mIsNeedSort) {
                Collections.sort(mDataSource, mComparator);
            }

            notifyDataSetChanged();
        }
    }
    
    public void clearData() {
        if (mDataSource != null) {
            mDataSource.clear();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public boolean isEmpty() {
        if (mDataSource == null || mDataSource.size() == 0) {
            return true;
        }
        
        return super.isEmpty();
    };
    
    /**
     * The flag is read by later add, insert and sort calls.
     */
    public void setNeedSort(Comparator comparator) {
        mIsNeedSort = true;
        mComparator = comparator;
    }
    
    public void sort() {
        Collections.sort(mDataSource, mComparator);
        notifyDataSetChanged();
    }
    
    /**
     * clearData runs first, so the caller's shared list is emptied as well as released.
     */
    public void recycle() {
        clearData();
        mDataSource = null;
        mActivity = null;
        mDownloadingTask = null;
        mUpdateList = null;
        mInstalledList = null;
        mDownloadExtraInfo = null;
        mIconCache = null;
        mCheckedList = null;
        mViewBinder = null;
        mInflater = null;
        mContext = null;
        mSession = null;
    }
    
    private boolean isPlaceHolder(int position) {
        // A row with no "place_holder" key counts as a normal row. A value under that key must be
        // a Boolean.
        Object obj = mDataSource.get(position).get("place_holder");
        return (obj == null) ? false : (Boolean) obj;
    }

    private View newView(int position, ViewGroup parent) {
        View view;
        if (mHasGroup && isPlaceHolder(position)) {
            view = mInflater.inflate(mDividerResource, parent, false);
        } else {
            view = mInflater.inflate(mResource, parent, false);

            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        
        final int[] to = mTo;
        final int count = to.length;
        // Slots 0 to count-1 follow mTo and the extra last slot holds the detail icon; for
        // example, 4 ids give 5 slots. Both layouts must contain R.id.iv_item_detail, because it
        // is hidden unconditionally.
        final View[] holder = new View[count + 1];    // 包含detail图标控件，故总数目要+1

        for (int i = 0; i < count; i++) {
            holder[i] = view.findViewById(to[i]);
        }
        
        holder[count] = view.findViewById(R.id.iv_item_detail);
        holder[count].setVisibility(View.GONE);

        view.setTag(holder);

        view.setOnTouchListener(mTouchListener);
        return view;
    }
    
    /**
     * Each mapped view is hidden when its value is null. Otherwise the custom binder gets the
     * first chance, and a true result skips the default handling below.
     */
    private void bindView(int position, View view) {
        final HashMap<String, Object> data = mDataSource.get(position);
        if (data == null) {
            return;
        }
        
        final View[] holder = (View[]) view.getTag();
        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int viewCount = mTo.length;
        for (int i = 0; i < viewCount; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object bindData = data.get(from[i]);
                if (bindData == null) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    boolean bound = false;
                    if (binder != null) {
                        bound = binder.setViewValue(v, data, position, bindData);
                    }
                    if (!bound) {
                        // The order matters: Button extends TextView and ImageButton extends
                        // ImageView, so each subclass is tested before its parent. A Button only
                        // receives its position as a tag.
                        if (v instanceof Button) {
                            v.setTag(position);
                        } else if (v instanceof ImageButton) {
                            // nothing
                        } else if (v instanceof ImageView) {
                            setViewImage(position, (ImageView) v, bindData);
                        } else if(v instanceof RatingBar) {
                            setViewRating((RatingBar) v, bindData);
                        } else if (v instanceof TextView) {
                            // Note: keep the instanceof TextView check at the bottom of these
                            // ifs since a lot of views are TextViews (e.g. CheckBoxes).
                            setViewText(position, (TextView) v, bindData);
                        } else {
                            // Any other view type, such as a plain View or layout, cannot be bound
                            // and stops the bind with an exception.
                            throw new IllegalStateException(v.getClass().getName() +
                                    " is not a  view that can be bounds by this SimpleAdapter");
                        }
                    }
                }
            }
        }
    }
    
    private void setViewImage(int position, ImageView v, Object data) {
        Drawable d = v.getDrawable();
        // The old drawable's callback is cleared so it no longer refers back to this view.
        if (d != null) {
            d.setCallback(null);
        }
        
        if (data instanceof Drawable) {
            // A Drawable becomes the background, not the image content.
            v.setBackgroundDrawable((Drawable)data);
        } else if (data instanceof String) {
            // remote icon addresses are not loaded here
        } else if (data instanceof Boolean) {
            // A Boolean only toggles visibility. INVISIBLE keeps the view's space in the row,
            // unlike GONE.
            if ((Boolean) data) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        } else if (data instanceof PackageInfo) {
            // The icon is fetched by package name, with icon_loading shown until it arrives.
            ImageUtils.download(mContext,
                                ((PackageInfo) data).packageName,
                                v,
                                R.drawable.icon_loading);
        }
    }

    private void setViewRating(RatingBar v, Object data) {
        // Only Float values are applied; any other value leaves the rating unchanged.
        if (data instanceof Float) {
            v.setRating((Float) data);
        }
    }
    
    private void setViewText(int position, TextView v, Object data) {
        if (data instanceof byte[]) {
            v.setText(Utils.getUTF8String((byte[]) data));
        } else if (data instanceof CharSequence) {
            if (mIsRankList && v.getId() == R.id.tv_name) {
                // In rank mode the name gets a 1-based prefix: row 0 named "Maps" shows "1. Maps".
                v.setText((position + 1) + ". " + (CharSequence) data);
            } else {
                v.setText((CharSequence) data);
            }
        } else if (data instanceof Integer) {
            v.setTag(position);
            Drawable[] drawable = v.getCompoundDrawables();
            // Index 1 of getCompoundDrawables is the top drawable, which is replaced on the next
            // line.
            if (null != drawable[1]) {
                drawable[1].setCallback(null);
            }
            v.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.cancel_ignore_btn, 0, 0);
            v.setOnClickListener(mCancelIgnoreListener);
            v.setEnabled(true);
            v.setText(R.string.cancel_ignore);
        }
    }
    
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    
    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
    public void setContainsPlaceHolder(boolean has) {
        mHasGroup = has;
    }
    /**
     * Takes the collections from the Session once. This also makes mDownloadingTask non-null,
     * which turns on the state refresh in getView.
     */
    public void setProductList() {
        Session session = Session.get(mContext);
        mInstalledList = session.getInstalledApps();
        mDownloadingTask = session.getDownloadingList();
        mUpdateList = session.getUpdateList();
        mDownloadExtraInfo = new HashMap<String, HashMap<String, Object>>();
    }
    
    public void setRankList() {
        mIsRankList = true;
    }
    
    public void setPlaceHolderResource(int resId) {
        mDividerResource = resId;
    }
    
    public void setAllDisabled() {
        mIsAllDisabled = true;
    }
    
    /**
     * Return true from setViewValue when the view has been handled; the last argument is the raw
     * row value, not text.
     */
    public static interface ViewBinder {
        boolean setViewValue(View view, Object data, int position, Object textRepresentation);
    }
    
    @Override
    public void onButtonClick(Object data) {
        mPopwindow.dismiss();
    }
    
    private MyPopupWindow mPopwindow;
    class MenuHolder {
        TextView tv_option_uninstall;
        TextView tv_option_open;
        TextView tv_option_deatil;
        TextView tv_option_ignore;
    }
    /**
     * The popup is anchored to the row's rectangle in window coordinates. A row at (0, 300)
     * measuring 480 by 96 gives Rect(0, 300, 480, 396).
     */
    private void dealClick(View v, int position) {
        HashMap<String, Object> map = mDataSource.get(position);
        if (map != null) {
            int[] position2 = new int[2];
            v.getLocationInWindow(position2);
            Rect location = new Rect(position2[0], position2[1], position2[0] + v.getWidth(), position2[1] + v.getHeight());
            mPopwindow = new MyPopupWindow(mContext , v, location);

            // The numbers 1, 2 and 3 travel with the uninstall, detail and open labels; only
            // uninstall reports back through onButtonClick.
            mPopwindow.addItem(mContext.getResources().getDrawable(R.drawable.manager_pop_delete),
                    R.string.operation_uninstall,
                    new PopWindowItemClickListener(mActivity, 1, map, this));

            mPopwindow.addItem(mContext.getResources().getDrawable(R.drawable.manager_pop_detail),
                    R.string.operation_detail,
                    new PopWindowItemClickListener(mActivity, 2, map, null));

            mPopwindow.addItem(mContext.getResources().getDrawable(R.drawable.manager_pop_open),
                    R.string.operation_open,
                    new PopWindowItemClickListener(mActivity, 3, map, null));

            mPopwindow.setPopwindowWidth();
            mPopwindow.showPopwindow();
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        dealClick(view, position);
        // Returning false leaves the long press unmarked as consumed.
        return false;
    }
}
