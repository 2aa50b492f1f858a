/*
 * Lists installed apps whose updates have been ignored, and lets every ignore be cancelled at
 * once. onCreate builds the adapter, then starts a background thread that matches installed
 * packages against the ignored-update records from DBUtils and posts the resulting rows to
 * mHandler, which adds them on the UI thread. A package broadcast receiver adds or drops rows as
 * apps are installed or removed, and the Session observer callback recounts rows. Those paths go
 * through setUpdateNum, which shows either the row count or, via handler message 1, the
 * empty-state text.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.ManagerIgnoredAppAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class IgnoredManagerActivity extends BaseActivity implements Observer {

    /**
     * Keeps the list in step with installs and uninstalls while the activity is alive; the package
     * name is the scheme-specific part of the broadcast's package: URI. An added package gets a
     * row only if it is already recorded as ignored; a removed one is dropped by package name
     * whether or not it was listed.
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                HashMap<String, Object> map = getApkInfo(IgnoredManagerActivity.this, packageName);
                if (null != map && DBUtils.queryIgnoredUpdateProduct(IgnoredManagerActivity.this)
                        .containsKey(packageName)) {
                    mAdapter.addData(map);
                }
                setUpdateNum();
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                mAdapter.removeDataWithPackageName(packageName);
                setUpdateNum();
            }
        }
    };

    /**
     * Builds a row map with the keys the loader thread also uses, so the adapter can bind rows
     * from either source; ldpi_icon_url holds the PackageInfo object itself and icon_url the
     * package name. Returns null when the package is not found, which the receiver treats as
     * nothing to add.
     */
    private static HashMap<String, Object> getApkInfo(Context context, String packageName) {
        HashMap<String, Object> map = null;
        PackageManager pManager = context.getPackageManager();
        try {
            PackageInfo info = pManager.getPackageInfo(packageName, 0);
            map = new HashMap<String, Object>();
            map.put("packagename", info.packageName);
            map.put("icon_url", packageName);
            map.put("name", info.applicationInfo.loadLabel(pManager));
            map.put("version_name", context.getString(R.string.current_version, info.versionName));
            map.put("ldpi_icon_url", info);
            map.put("new_version_name", "");
            map.put("is_upgrade", false);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.E("getApkInfo NameNotFoundException for " + packageName, e);
            map = null;
        }
        return map;
    }

    /**
     * Screen width in pixels, read in onCreate; refreshNoFiles sizes the empty-state text from it.
     */
    private int width;

    private FrameLayout mLoading;

    private TextView mUpgradeNumTV;

    private TextView mNoData;

    /**
     * Set by setUpdateNum from the adapter, then overwritten by the loader message with the count
     * of ignored entries that have no file path.
     */
    private int mCount;

    private Session mSession;

    private RelativeLayout mRlLoading;

    private ManagerIgnoredAppAdapter mAdapter;

    private ListView mList;

    /**
     * Moves results from the loader thread to the UI thread: what 0 delivers the row list, what 1
     * shows the empty state. Nulled in onDestroy so the loader's post is skipped afterwards.
     */
    private Handler mHandler;

    // the total size that all can be update
    private float total_update_size;

    /**
     * Orders rows by their name entry using a Chinese-locale Collator; if either map is null the
     * pair compares equal, and a missing name compares as the text null because of String.valueOf.
     */
    private static Comparator<HashMap<String, Object>> sComparator = new Comparator<HashMap<String, Object>>() {

        public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
            String strName1 = "";
            String strName2 = "";
            if ((null == object1) || (null == object2)) {
                return 0;
            } else {
                strName1 = String.valueOf(object1.get("name"));
                strName2 = String.valueOf(object2.get("name"));
                return Collator.getInstance(Locale.CHINESE).compare(strName1, strName2);
            }
        }
    };

    private Button mCancelIgnoreAll;

    /**
     * Changes the row map in place, marking it not upgradable, records the ignore in the database
     * and re-sorts, so the adapter shows the new values without a reload.
     */
    private void ignoreUpgrade(int pos) {
        HashMap<String, Object> hash = (HashMap<String, Object>) mAdapter.getItem(pos);
        String packageName = (String) hash.get("packagename");
        hash.put("new_version_name", "");
        hash.put("is_upgrade", false);
        DBUtils.ignoreUpdate(this, packageName);
        mAdapter.sort();
    }

    private void uninstall(int pos) {
        HashMap<String, Object> hash = (HashMap<String, Object>) mAdapter.getItem(pos);
        String packageName = (String) hash.get("packagename");
        Utils.uninstallApk(this, packageName);
    }

    /**
     * Starts with no data; the from and to arrays are parallel, binding each map key to the view
     * at the same index, e.g. name to tv_item_name and app_size to tv_item_size. setNeedSort with
     * sComparator keeps rows in name order.
     */
    public ManagerIgnoredAppAdapter doInitListAdapter() {

        mAdapter = new ManagerIgnoredAppAdapter(this, null,
                R.layout.updatable_manager_item_wrapper_layout, new String[] { "ldpi_icon_url",
                        "name", "version_name", "new_version_name", "product_download", "app_size" },
                new int[] { R.id.common_item_icon, R.id.tv_item_name, R.id.tv_item_oldversion,
                        R.id.tv_item_newversion, R.id.tv_operation, R.id.tv_item_size });
        mAdapter.setProductList();
        mAdapter.setNeedSort(sComparator);
        mAdapter.setActivity(this);

        return mAdapter;
    }

    @Override
    protected int getPageCode() {
        return 8006;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ignored_manager_activity_layout);

        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();

        mLoading = (FrameLayout) findViewById(R.id.loading);
        mNoData = (TextView) mLoading.findViewById(R.id.no_data);

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver, filter);

        mSession = Session.get(this);
        // Session changes arrive in update(), which recounts the rows; the observer is removed in
        // onDestroy.
        mSession.addObserver(this);
        mRlLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        mUpgradeNumTV = (TextView) findViewById(R.id.tv_upgrade_num);

        doInitListAdapter();

        mList = (ListView) findViewById(android.R.id.list);
        mList.setItemsCanFocus(true);
        // The footer is shown with its progress bar hidden and is removed when the loader finds no
        // rows.
        final View view = View.inflate(getApplicationContext(), R.layout.footer_loading, null);
        View progressView = view.findViewById(R.id.f_progressbar);
        progressView.setVisibility(View.GONE);

        mList.addFooterView(view);
        // mLoading contains mNoData and is displayed by the ListView while the adapter is empty,
        // so the empty-state text is visible only when no rows are listed.
        mList.setEmptyView(mLoading);
        mList.setAdapter(mAdapter);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.ignored_update));

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    // Guards against a message handled after onDestroy has cleared the adapter.
                    if (null != mAdapter) {
                        mRlLoading.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        ArrayList<HashMap<String, Object>> listitem = (ArrayList<HashMap<String, Object>>) bundle
                                .getSerializable("productlist");
                        // A null or empty list removes the footer instead of adding rows.
                        if (null != listitem && listitem.size() > 0) {
                            mAdapter.addDataList(listitem);
                            setUpdateNum();
                        } else {
                            mList.removeFooterView(view);
                        }
                        mCount = bundle.getInt("updatecount");
                    }
                    break;
                case 1:
                    // Sent only by setUpdateNum when no rows remain; because it is handled later,
                    // it hides the counter that setUpdateNum has just made visible.
                    mUpgradeNumTV.setVisibility(View.GONE);
                    refreshNoFiles(true);
                    break;
                }
            };
        };

        new Thread() {
            private int mIgnoredCounter;

            public void run() {
                PackageManager pm = getPackageManager();
                ArrayList<HashMap<String, Object>> productlist = null;
                ConcurrentHashMap<String, UpgradeInfo> ignoreList = null;
                java.util.List<PackageInfo> packageInfos;
                HashMap<String, Object> hash;
                // The whole scan holds the lock on mSession.mPreloadInstalled, so it waits for and
                // blocks any other code synchronizing on that map, including the database query
                // done inside.
                synchronized (mSession.mPreloadInstalled) {
                    ArrayList<Object> installedApps = new ArrayList<Object>(mSession.mPreloadInstalled.values());
                    packageInfos = mSession.getInstalledAppsInfo();
                    ignoreList = DBUtils.queryIgnoredUpdateProduct(IgnoredManagerActivity.this);

                    mIgnoredCounter = 0;
                    productlist = new ArrayList<HashMap<String, Object>>();
                    // Every installed package gets a map, but only packages present in the ignore
                    // records are added to productlist, carrying pid, new version, source type and
                    // size from the stored UpgradeInfo.
                    for (PackageInfo packageInfo : packageInfos) {
                        hash = new HashMap<String, Object>();
                        hash.put("packagename", packageInfo.packageName);
                        hash.put("ldpi_icon_url", packageInfo);
                        hash.put("name", packageInfo.applicationInfo.loadLabel(pm));
                        hash.put("version_name", getString(R.string.current_version,
                                packageInfo.versionName));
                        if (ignoreList.containsKey(packageInfo.packageName)) {
                            UpgradeInfo info = ignoreList.get(packageInfo.packageName);
                            hash.put("p_id", info.pid);
                            hash.put("icon_url", packageInfo.packageName);
                            hash.put("new_version_name",
                                    getString(R.string.new_version, info.versionName));
                            hash.put("is_upgrade", true);
                            hash.put("source_type", info.sourceType);
                            hash.put("app_size", info.size);
                            // Entries with an empty file path are counted and sent as updatecount.
                            if (TextUtils.isEmpty(info.filePath)) {
                                mIgnoredCounter++;
                            }

                            productlist.add(hash);
                        }
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("productlist", productlist);
                bundle.putInt("updatecount", mIgnoredCounter);
                bundle.putFloat("totalupdatesize", total_update_size);
                Message msg = new Message();
                msg.what = 0;
                msg.setData(bundle);
                // Posted to the UI thread with a 100 ms delay; skipped if onDestroy has already
                // cleared the handler.
                if (null != mHandler) {
                    mHandler.sendMessageDelayed(msg, 100);
                }
            }
        }.start();

        // Runs before the loader has delivered anything, so the adapter is still empty: the
        // loading area is hidden and the empty-state text is queued until rows arrive and
        // setUpdateNum runs again.
        setUpdateNum();
        mCancelIgnoreAll = (Button) findViewById(R.id.manager_cancel_ignore_all_button);
        mCancelIgnoreAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Reports a client event under this page's code 8006, then deletes every ignore
                // record, empties the list and disables the button.
                MarketAPI.ClientEventReport(IgnoredManagerActivity.this,
                        8006, 2113, null);
                DBUtils.cancelAllIgnoreUpdate(IgnoredManagerActivity.this);
                mAdapter.clearData();
                mCancelIgnoreAll.setEnabled(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver and observer are detached first so no broadcast or session change reaches
        // the fields cleared below.
        unregisterReceiver(mInstallReceiver);
        mSession.deleteObserver(this);
        mSession = null;
        mList = null;
        mRlLoading = null;
        mHandler = null;
        if (mAdapter != null) {
            mAdapter.recycle();
        }
        mAdapter = null;
        super.onDestroy();
    }

    @SuppressLint("ResourceAsColor")
    public void refreshNoFiles(boolean isToShow) {
        if (isToShow) {
            mNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_data, 0, 0);
            mNoData.setText(R.string.no_update_file);
            mNoData.setTextSize(15);
            mNoData.setTextColor(getResources().getColor(R.color.gray));
            // For a 720-pixel display the text is 720 - 180 = 540 pixels wide.
            mNoData.setWidth(width - width / 4);
            mNoData.setGravity(Gravity.CENTER);
            mNoData.setCompoundDrawablePadding(10);
            mNoData.setVisibility(View.VISIBLE);
        } else {
            mNoData.setVisibility(View.GONE);
        }
    }

    public void setUpdateNum() {
        // With zero rows the loading area is hidden and message 1 is queued; otherwise the counter
        // shows the adapter's row count.
        mCount = mAdapter.getCount();

        if (mCount <= 0) {
            mRlLoading.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(1);
        } else {
            mUpgradeNumTV.setText(mCount + "");
        }

        mUpgradeNumTV.setVisibility(View.VISIBLE);
    }

    public void update(Observable observable, Object data) {
        setUpdateNum();
    }

}
