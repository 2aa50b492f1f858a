/*
 * Shows the user's installed apps in a list, loaded off the main thread and kept current by
 * package broadcasts. onCreate registers a receiver for package added and removed events, builds
 * the adapter and starts a loader thread. The thread reads the Session's preloaded app maps, or
 * queries installed apps when there are none, and adds update, size, location and time fields to
 * each map. It posts the rows to mHandler, which fills the adapter or shows the empty view.
 * onDestroy unregisters the receiver and clears fields, and the handler and loader check for that
 * state.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.StringUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.adapter.ManagerAppAdapter;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用管理
 */
public class InstalledActivity extends Activity {

    private ListView mList;

    private RelativeLayout mRlLoading;

    /**
     * Rows that can be upgraded sort before rows that cannot; ties are ordered by label with a
     * Chinese-locale Collator. A null row, or a row missing "is_upgrade", compares as 0. Example:
     * a has true and b has false, so the result is -1 and a comes first. A missing "name" is
     * compared as the text "null".
     */
    private static Comparator<HashMap<String, Object>> sComparator = new Comparator<HashMap<String, Object>>() {
        @Override
        public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
            int result = 0;
            if ((a == null) || (b == null))
                return result;
            Object aIsUpgrade = a.get("is_upgrade");
            Object bIsUpgrade = b.get("is_upgrade");
            if ((aIsUpgrade != null) && (bIsUpgrade != null)) {
                boolean upgradeA = (Boolean) aIsUpgrade;
                boolean upgradeB = (Boolean) bIsUpgrade;
                if (upgradeA && !upgradeB) {
                    result = -1;
                } else if (!upgradeA && upgradeB) {
                    result = 1;
                } else {
                    String nameA = String.valueOf(a.get("name"));
                    String nameB = String.valueOf(b.get("name"));
                    result = Collator.getInstance(Locale.CHINESE).compare(nameA, nameB);
                }
            }
            return result;
        }
    };

    private TextView mUpgradeNumTV;

    private TextView mNoData;

    /**
     * A package broadcast carries a URI like "package:com.x", and getSchemeSpecificPart yields
     * "com.x". Only removal posts message 1 to re-check the empty view. On an add, getApkInfo may
     * return null, and that null is passed straight to addData.
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                mAdapter.addData(getApkInfo(InstalledActivity.this, packageName));
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                mAdapter.removeDataWithPackageName(packageName);
                mHandler.sendEmptyMessage(1);
            }
        }

    };

    /**
     * Builds a row map with the same keys the loader uses, but without size or modify time.
     * "ldpi_icon_url" holds the PackageInfo object itself and "icon_url" holds the package name.
     * Returns null if the package is gone (NameNotFoundException is logged).
     */
    private static HashMap<String, Object> getApkInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        HashMap<String, Object> map = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info != null) {
                map = new HashMap<String, Object>();
                map.put("packagename", info.packageName);
                map.put("icon_url", packageName);
                map.put("name", info.applicationInfo.loadLabel(pm));
                map.put("version_name", context.getString(R.string.current_version,
                        info.versionName));
                map.put("ldpi_icon_url", info);
                map.put("new_version_name", "");
                map.put("is_upgrade", false);
                map.put(
                        "app_location",
                        (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? "sd卡内"
                                : "手机内存");
            }
        } catch (NameNotFoundException e) {
            Utils.E("getApkInfo NameNotFoundException for " + packageName, e);
        }
        return map;
    }

    /**
     * 忽略该需要升级的软件
     */
    private void ignoreUpgrade(int position) {
        // Edits the adapter's row map in place, so the list reflects the change without reloading.
        // Saving through DBUtils keeps the ignore choice across launches. Re-sorting then moves
        // the row among the non-upgrade rows by name.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) mAdapter.getItem(position);
        String packageName = (String) map.get("packagename");
        map.put("new_version_name", "");
        map.put("is_upgrade", false);
        DBUtils.ignoreUpdate(this, packageName);
        mAdapter.sort();
    }

    /**
     * 卸载指定软件
     */
    private void uninstall(int position) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) mAdapter.getItem(position);
        // Only starts the uninstall. The row is removed later, when ACTION_PACKAGE_REMOVED reaches
        // mInstallReceiver.
        String packageName = (String) map.get("packagename");
        Utils.uninstallApk(this, packageName);
    }

    private Session mSession;

    private int mCount;

    private ManagerAppAdapter mAdapter;

    public ManagerAppAdapter doInitListAdapter() {
        // The two arrays pair by index, so each map key fills the view with the same position. For
        // example, "name" goes to tv_item_name and "app_location" goes to tv_location. The adapter
        // starts with no data, and rows arrive later from the handler or the receiver.
        mAdapter = new ManagerAppAdapter(this, null, R.layout.installed_manager_item_wrapper_layout,
                new String[] {
                        "ldpi_icon_url", "name", "product_download", "app_size", "app_location",
                        "last_modify"
                }, new int[] {
                        R.id.common_item_icon, R.id.tv_item_name, R.id.tv_operation, R.id.tv_item_size, R.id.tv_location,
                        R.id.tv_time
                });
        mAdapter.setProductList();
        mAdapter.setNeedSort(sComparator);
        mAdapter.setActivity(this);
        return mAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_activity_layout);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        total_update_size = 0;
        registerReceiver(mInstallReceiver, filter);
        mSession = Session.get(this);

        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Screen width is kept only so refreshNoFiles can size the empty-state text.
        width = wm.getDefaultDisplay().getWidth();

        mLoading = (FrameLayout) findViewById(R.id.loading);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        pb_loading.setIndeterminateDrawable(new LoadingDrawable(this));
        mNoData = (TextView) mLoading.findViewById(R.id.no_data);
        mNoData.setVisibility(View.INVISIBLE);
        mRlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
        mUpgradeNumTV = (TextView) findViewById(R.id.tv_upgrade_num);
        mAdapter = doInitListAdapter();
        mList = (ListView) findViewById(android.R.id.list);
        mList.setItemsCanFocus(true);
        // The footer's progress bar is hidden. The footer is removed again when the load returns
        // no rows, and it is added before setAdapter, as older platform versions required.
        View view = View.inflate(getApplicationContext(), R.layout.footer_loading, null);
        view.findViewById(R.id.f_progressbar).setVisibility(View.GONE);
        mList.addFooterView(view);
        mList.setAdapter(mAdapter);

        // Message 0 comes from the loader thread with the full row list; message 1 comes from the
        // receiver after a removal.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:

                        // onDestroy nulls mRlLoading, so a load result that arrives after
                        // destruction is dropped here.
                        if (mRlLoading == null) {
                            break;
                        }
                        mRlLoading.setVisibility(View.GONE);
                        mNoData.setVisibility(View.GONE);
                        if (mAdapter != null) {
                            Bundle bundle = msg.getData();
                            data = (ArrayList<HashMap<String, Object>>) bundle
                                    .getSerializable("productlist");
                            if ((data != null) && (data.size() > 0)) {
                                mAdapter.addDataList(data);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                mList.removeFooterView(view);
                                refreshNoFiles(true);
                            }
                            // Stores the number of installed packages found in the session's
                            // update list.
                            mCount = bundle.getInt("updatecount");
                        }
                        break;
                    case 1:
                        if (mAdapter.getCount() != 0) {
                            mNoData.setVisibility(View.GONE);
                        } else {
                            refreshNoFiles(true);
                        }
                        break;
                    default:
                        break;

                }
            }
        };
        new Thread() {
            private int mInstalledCounter;

            // The session and handler are captured into final fields when the thread is created.
            // run() therefore still has them after onDestroy nulls the activity's fields.
            private final Session mLoaderSession = mSession;

            private final Handler mLoaderHandler = mHandler;

            @Override
            public void run() {
                Context context = InstalledActivity.this;
                PackageManager pManager = getPackageManager();
                ArrayList<HashMap<String, Object>> allInstalls = new ArrayList<HashMap<String, Object>>();
                // The lock is held while the session map is copied and while every copied row is
                // mutated. Other code that locks on this map will wait until the pass ends.
                synchronized (mLoaderSession.mPreloadInstalled) {

                    ArrayList<HashMap<String, Object>> preloadInstalled = new ArrayList<HashMap<String, Object>>(
                            mLoaderSession.mPreloadInstalled.values());
                    // Fallback when nothing was preloaded. The query results go into the local
                    // copy only, not into the session map.
                    if ((preloadInstalled == null) || preloadInstalled.size() == 0) {
                        allInstalls = new ArrayList<HashMap<String, Object>>();
                        List<PackageInfo> pkgInfoList = mLoaderSession.getInstalledAppsInfo();
                        for (PackageInfo info : pkgInfoList) {
                            HashMap<String, Object> item = new HashMap<String, Object>();
                            item.put("packagename", info.packageName);
                            item.put("ldpi_icon_url", info);
                            item.put("name", info.applicationInfo.loadLabel(pManager));
                            item.put("version_name", context.getString(R.string.current_version,
                                    info.versionName));
                            preloadInstalled.add(item);
                        }
                    }
                    ConcurrentHashMap<String, UpgradeInfo> updateList = mLoaderSession.getUpdateList();
                    for (HashMap<String, Object> item : preloadInstalled) {
                        String packageName = (String) item.get("packagename");
                        // Packages with a known update get their product id, source type and
                        // new-version text, and increment the counter sent as "updatecount".
                        if (updateList.containsKey(packageName)) {
                            UpgradeInfo upgradeInfo = updateList.get(packageName);
                            item.put("p_id", upgradeInfo.pid);
                            item.put("icon_url", packageName);
                            item.put("new_version_name", context.getString(R.string.new_version,
                                    upgradeInfo.versionName));
                            item.put("source_type", upgradeInfo.sourceType);
                            mInstalledCounter++;
                        }
                        // Every row is marked not upgradeable here, so the comparator orders all
                        // loaded rows by name alone.
                        item.put("is_upgrade", false);
                        // Stops without posting anything once the activity is finishing; rows
                        // already mutated keep their new fields.
                        if (isFinishing()) {
                            return;
                        }
                        PackageInfo pkgInfo = Utils.getPackageInfo(InstalledActivity.this, packageName);
                        File sourceFile = new File(pkgInfo.applicationInfo.publicSourceDir);
                        // A size is recorded only when the source path is a regular file, so rows
                        // without one show no size.
                        if (sourceFile.isFile()) {
                            long size = sourceFile.length();
                            item.put("app_size", StringUtils.formatSize(size));
                        }
                        item.put(
                                "app_location",
                                (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? "sd卡内"
                                        : "手机内存");
                        item.put("last_modify", Utils.formatTime(pkgInfo.lastUpdateTime,
                                "yyyy-MM-dd HH:mm"));
                        // Rows for which Utils.isSystemApp is true are still annotated but are
                        // left out of the list sent to the UI.
                        if (!Utils.isSystemApp(pkgInfo)) {
                            allInstalls.add(item);
                        }
                    }
                }
                Bundle b = new Bundle();
                b.putSerializable("productlist", allInstalls);
                b.putInt("updatecount", mInstalledCounter);
                b.putFloat("totalupdatesize", total_update_size);
                Message msg = new Message();
                msg.what = 0;
                msg.setData(b);
                // Sent with a 100 ms delay through the captured handler.
                mLoaderHandler.sendMessageDelayed(msg, 100);
            }
        }.start();

    }

    private ArrayList<HashMap<String, Object>> data;

    private float total_update_size;

    @Override
    protected void onDestroy() {
        // Unregistering first stops package broadcasts from reaching an adapter that is about to
        // be recycled and nulled.
        unregisterReceiver(mInstallReceiver);
        mSession = null;
        mList = null;
        mRlLoading = null;
        mUpgradeNumTV = null;
        mHandler = null;
        if (mAdapter != null) {
            mAdapter.recycle();
        }
        mAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Bypasses Activity's own key handling and reports every key press as not consumed.
        return false;
    }

    @SuppressLint("ResourceAsColor")
    public void refreshNoFiles(boolean show) {
        if (show) {
            mNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_data, 0, 0);
            mNoData.setText(R.string.no_data_file);
            mNoData.setTextSize(15);
            mNoData.setTextColor(getResources().getColor(R.color.gray));
            // Three quarters of the screen width, for example 720 - 180 = 540 pixels.
            mNoData.setWidth(width - (width / 4));
            mNoData.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mNoData.setCompoundDrawablePadding(10);
            mNoData.setVisibility(View.VISIBLE);
        } else {
            mNoData.setVisibility(View.GONE);
        }
    }

    private Handler mHandler;

    private FrameLayout mLoading;

    private ProgressBar pb_loading;

    private int width;

}
