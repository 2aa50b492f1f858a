/*
 * Shows the installed apps that have an upgrade waiting, with a count badge, the total download
 * size and buttons to update all or view ignored apps. A background GetUpdateListTask copies the
 * session's installed-app rows, keeps only packages found in the session's update list, and posts
 * them to mHandler as message 0. The handler then fills the adapter and recomputes the size from
 * the adapter's rows. Session observer callbacks either restart the task or append a row, and
 * package-removed broadcasts drop rows. The adapter is given sComparator for ordering.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.StringUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.adapter.ManagerAppAdapter;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class InstalledManagerActivity extends Activity implements Observer {

    private static final long ONE_MINIT = 60 * 1000;

    private ListView mList;

    private ManagerAppAdapter mAdapter;

    private Session mSession;

    private Handler mHandler;

    private int width;

    private FrameLayout mLoading;

    private TextView mNoData;

    /**
     * Last known upgrade count. It is set from the task's "updatecount" and by refreshCount, and
     * update() compares the session's number against it before rerunning the task.
     */
    private int mCount;

    private RelativeLayout mRlLoading;

    private TextView mUpgradeNumTV;

    /**
     * Sum in bytes of every adapter row's "app_size", rebuilt from scratch by refreshUpdateSize
     * and shown by setAllUpdateSize.
     */
    private long total_update_size;

    private TextView mUpdateSizeTV;

    private android.view.View footerView;

    private Button mUpdateAll;

    private Button mCheckIgnoreBtn;

    private ProgressBar pb_loading;

    private long downAllTime = 0;

    /**
     * Puts rows with is_upgrade true before rows with false, and orders rows with equal flags by
     * name using a Chinese-locale Collator. A null map or a missing flag returns 0, so that pair
     * counts as equal. Example: an upgradable "B" against a non-upgradable "A" gives -1, so "B"
     * comes first.
     */
    private static Comparator<HashMap<String, Object>> sComparator = new Comparator<HashMap<String, Object>>() {
        @Override
        public int compare(HashMap<String, Object> h0, HashMap<String, Object> h1) {
            int flag = 0;
            if (h0 == null || h1 == null) {
                return flag;
            }

            Object b0 = h0.get("is_upgrade");
            Object b1 = h1.get("is_upgrade");
            if (b0 == null || b1 == null) {
                return flag;
            }

            if ((Boolean) b0 && !(Boolean) b1) {
                flag = -1;
            } else if ((Boolean) b1 && !(Boolean) b0) {
                flag = 1;
            } else {
                // String.valueOf turns a missing name into the text "null" rather than throwing.
                String name0 = String.valueOf(h0.get("name"));
                String name1 = String.valueOf(h1.get("name"));
                return Collator.getInstance(Locale.CHINESE).compare(name0, name1);
            }

            return flag;
        }
    };

    /**
     * Both add and remove actions are registered, but only a removal changes anything. It drops
     * the package's row and recomputes the total size.
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Package broadcasts carry a "package:" URI, and its scheme-specific part is the
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                mAdapter.removeDataWithPackageName(packageName);
                refreshUpdateSize();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_manager_activity_layout);

        // The screen width is kept so refreshNoFiles can size the placeholder text.
        Display display = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        width = display.getWidth();
        mLoading = (FrameLayout) this.findViewById(R.id.loading);
        pb_loading = (ProgressBar) this.findViewById(R.id.pb_loading);
        pb_loading.setIndeterminateDrawable(new LoadingDrawable(this));
        mNoData = (TextView) mLoading.findViewById(R.id.no_data);
        mNoData.setVisibility(View.INVISIBLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        total_update_size = 0;
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mInstallReceiver, filter);
        mSession = Session.get(this);
        // From here on, session notifications arrive in update() until onDestroy removes the
        // observer.
        mSession.addObserver(this);

        mRlLoading = (RelativeLayout) this.findViewById(R.id.rl_loading);
        mUpgradeNumTV = (TextView) this.findViewById(R.id.tv_upgrade_num);
        mUpdateSizeTV = (TextView) this.findViewById(R.id.manager_tv_total_update_size);
        mAdapter = this.doInitListAdapter();
        mList = (ListView) this.findViewById(android.R.id.list);
        mList.setItemsCanFocus(true);
        footerView = View.inflate(this.getApplicationContext(), R.layout.footer_loading, null);
        footerView.findViewById(R.id.f_progressbar).setVisibility(View.GONE);
        mList.addFooterView(footerView);
        // mLoading holds mNoData, so the "no updates" placeholder can only show while the list has
        // no rows.
        mList.setEmptyView(mLoading);
        mList.setAdapter(mAdapter);
        // Created in onCreate, so handleMessage runs on the main thread. Message 0 carries the
        // task's bundle with "productlist" and "updatecount".
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        if (mRlLoading == null) {
                            break;
                        }
                        mRlLoading.setVisibility(View.GONE);
                        refreshNoFiles(true);
                        if (mAdapter != null) {
                            Bundle bundle = msg.getData();
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) bundle
                                    .getSerializable("productlist");
                            // An empty or missing list leaves the existing rows untouched, but
                            // mCount is still taken from the bundle.
                            if (list != null && list.size() > 0) {
                                mAdapter.clearData();
                                mAdapter.addDataList(list);
                            }
                            mCount = bundle.getInt("updatecount");
                        }
                        refreshUpdateSize();
                        break;
                    }
                }
            }
        };

        // Started only after mHandler is assigned, because the task reads mHandler once it
        // finishes and drops its result if it is null.
        getUpdateListTask.start();

        // With no upgrades known yet, this hides the spinner and shows the placeholder at once.
        setUpdateNum();

        mUpdateAll = (Button) this.findViewById(R.id.manager_down_all_button);
        mUpdateAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a mobile network with the session's alert setting on, the user must confirm
                // first. Both paths report the same event ids before calling updateAll.
                if (Utils.isMobileNetwork(InstalledManagerActivity.this) && (mSession.isAlert2g3g())) {
                    new AlertDialogS.Builder(InstalledManagerActivity.this)
                            .setMessage(
                                    InstalledManagerActivity.this.getString(R.string.dialog_mobile_network))
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MarketAPI.ClientEventReport(InstalledManagerActivity.this, 8005, 2111, null);
                                    mAdapter.updateAll();
                                }
                            }).create().show();
                } else {
                    MarketAPI.ClientEventReport(InstalledManagerActivity.this, 8005, 2111, null);
                    mAdapter.updateAll();
                }

            }
        });
        mCheckIgnoreBtn = (Button)this.findViewById(R.id.manager_check_ignore_button);
        mCheckIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketAPI.ClientEventReport(InstalledManagerActivity.this, 8005, 2112, null);
                Intent mIgnored = new Intent(InstalledManagerActivity.this, IgnoredManagerActivity.class);
                startActivity(mIgnored);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops broadcasts and session callbacks. Nulling mHandler makes a task that is still
        // running discard its result.
        unregisterReceiver(mInstallReceiver);
        if (mSession != null) {
            mSession.deleteObserver(this);
        }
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

    /**
     * Builds the list entry for an installed package, or null if it is not installed.
     */
    private static HashMap<String, Object> getApkInfo(Context context, String packageName) {
        // The row gets is_upgrade false and an empty new version, so sComparator places it after
        // upgradable rows.
        PackageManager pm = context.getPackageManager();
        HashMap<String, Object> map = null;
        try {
            PackageInfo packageinfo = pm.getPackageInfo(packageName, 0);
            map = new HashMap<String, Object>();
            map.put("packagename", packageinfo.packageName);
            
            map.put("icon_url", packageName);
          
            map.put("name", packageinfo.applicationInfo.loadLabel(pm));
           
            map.put("version_name",
                    context.getString(R.string.current_version, packageinfo.versionName));
          
            // Holds the PackageInfo object itself, not a URL, and is bound to the icon view by the
            // adapter.
            map.put("ldpi_icon_url", packageinfo);
            map.put("new_version_name", "");
            map.put("is_upgrade", false);
        } catch (NameNotFoundException e) {
            map = null;
            Utils.E("getApkInfo NameNotFoundException for " + packageName, e);
        }
        return map;

    }

    /**
     * Clears the upgrade fields on the row in place, records the package as ignored in the
     * database, then re-sorts so the row moves below the upgradable ones.
     */
    private void ignoreUpgrade(int position) {
        HashMap<String, Object> map = (HashMap<String, Object>)mAdapter.getItem(position);
        String packageName = (String)map.get("packagename");
        map.put("new_version_name", "");
        map.put("is_upgrade", false);
        DBUtils.ignoreUpdate(InstalledManagerActivity.this, packageName);
        mAdapter.sort();
    }


    /**
     * Only hands the package name to Utils.uninstallApk. If the package is removed, the
     * PACKAGE_REMOVED broadcast removes the row.
     */
    private void uninstall(int position) {
        HashMap<String, Object> map = (HashMap<String, Object>)mAdapter.getItem(position);
        String pkgName = (String) map.get("packagename");
        Utils.uninstallApk(InstalledManagerActivity.this, pkgName);
    }

    /**
     * Runs off the main thread and touches views only through mHandler. A Thread can be started
     * once, so update() makes a new instance for each rerun.
     */
    class GetUpdateListTask extends Thread {

        /**
         * Counts upgrade entries whose filePath is empty, and is sent as "updatecount".
         */
        private int mUpdateCounter;

        @Override
        public void run() {
            Context context = InstalledManagerActivity.this;
            PackageManager pm = InstalledManagerActivity.this.getPackageManager();
            final ArrayList<HashMap<String, Object>> productList = new ArrayList<HashMap<String, Object>>();
            long updateSize = 0;
            // Holds the monitor of the session's preload map while copying it, so other code that
            // synchronizes on the same map cannot interleave with the copy.
            synchronized (mSession.mPreloadInstalled) {
				ArrayList<HashMap<String, Object>> installedApps = new ArrayList<HashMap<String,Object>>(mSession.mPreloadInstalled.values());
				// If nothing was preloaded, minimal rows are built from the session's installed
				// packages. They need no upgrade fields, because those are set on the new rows
				// below.
				if (installedApps == null || installedApps.size() == 0) {
					List<PackageInfo> localApkInfos = mSession.getInstalledAppsInfo();
					for (PackageInfo pkg : localApkInfos) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("packagename", pkg.packageName);
						
						map.put("ldpi_icon_url", pkg);
						
						map.put("name", pkg.applicationInfo.loadLabel(pm));
						
						map.put("version_name",
								context.getString(R.string.current_version, pkg.versionName));
						
						installedApps.add(map);
					}
				}

                // Both totals restart on every run. The size is summed locally here, while
                // total_update_size is recomputed from adapter rows on the main thread.
                mUpdateCounter = 0;
                updateSize = 0;
                ConcurrentHashMap<String, UpgradeInfo> updateMap = mSession.getUpdateList();
                for (HashMap<String, Object> map : installedApps) {
                    String packageName = (String) map.get("packagename");
                    HashMap<String, Object> productMap = new HashMap<String, Object>();
                    productMap.put("packagename", packageName);
                    
                    productMap.put("ldpi_icon_url", map.get("ldpi_icon_url"));
                    productMap.put("name", map.get("name"));
                    productMap.put("version_name", map.get("version_name"));
                    // Only packages with an entry in the session's update list become rows, so the
                    // posted list holds upgradable apps only.
                    if (updateMap.containsKey(packageName)) {
                        UpgradeInfo upgradeInfo = updateMap.get(packageName);
                        productMap.put("p_id", upgradeInfo.pid);
                        productMap.put("icon_url", packageName);
                        productMap.put("new_version_name",
                                context.getString(R.string.new_version, upgradeInfo.versionName));
                        productMap.put("is_upgrade", true);
                        productMap.put("source_type", upgradeInfo.sourceType);
                        productMap.put("update_desc", upgradeInfo.update_desc);
                        productMap.put("app_size", upgradeInfo.size);
                        // Example: a size of "1.5M" adds 1572864 bytes.
                        updateSize += parseSize(upgradeInfo.size);
                        if (TextUtils.isEmpty(upgradeInfo.filePath)) {
                            mUpdateCounter++;
                        }
                        productList.add(productMap);
                    }
                }
			}

            // The handler reads only "productlist" and "updatecount". The displayed total is
            // recomputed from the rows instead.
            Bundle b = new Bundle();
            b.putSerializable("productlist", productList);
            b.putInt("updatecount", mUpdateCounter);
            b.putFloat("totalupdatesize", updateSize);
            Message msg = new Message();
            msg.what = 0;
            msg.setData(b);
            // Copying to a local means onDestroy nulling the field between the check and the send
            // cannot cause a null dereference.
            Handler handler = mHandler;
            if (handler != null) {
                handler.sendMessageDelayed(msg, 100);
            }

        }
    }

    Thread getUpdateListTask = new GetUpdateListTask();

    /**
     * Converts a size with a K, M or G suffix into bytes using powers of 1024, and decimals are
     * allowed. Example: "2.5K" gives 2560. Any other ending returns 0, and a non-numeric prefix
     * makes Double.parseDouble throw NumberFormatException.
     */
    private long parseSize(String size) {
        long calue = 0;
        if (size.endsWith("K")) {
            calue = (long) (Double.parseDouble(size.replace("K", "")) * 1024);
        } else if (size.endsWith("M")) {
            calue = (long) (Double.parseDouble(size.replace("M", "")) * 1024 * 1024);
        } else if (size.endsWith("G")) {
            calue = (long) (Double.parseDouble(size.replace("G", "")) * 1024 * 1024 * 1024);
        }
        return calue;
    }

    /**
     * Returns false for every key without calling the superclass, so none of Activity's default
     * key-down handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Updates the badge and button only when the session count is positive and differs from
     * mCount, or when it drops below 1. Example: mCount 3 and session 3 leaves the views
     * unchanged, while session 0 disables update-all and hides the badge.
     */
    private void refreshCount() {
        int count = mSession.getUpgradeNumber();
        if (count > 0 && count != mCount) {
            mCount = count;
            mUpgradeNumTV.setVisibility(View.VISIBLE);
            mUpgradeNumTV.setText(mCount + "");
            mUpdateAll.setEnabled(true);
        } else if (count < 1) {
            mUpdateAll.setEnabled(false);
            mUpgradeNumTV.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the placeholder to three quarters of the screen width. Example: 720 - 720/4 gives 540.
     */
    @SuppressLint("ResourceAsColor")
    public void refreshNoFiles(boolean show) {
        if (show) {
            mNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_data, 0, 0);
            mNoData.setText(R.string.no_update_file);
            mNoData.setTextSize(15);
            mNoData.setTextColor(this.getResources().getColor(R.color.gray));
            mNoData.setWidth(width - width / 4);
            mNoData.setGravity(Gravity.CENTER);
            mNoData.setCompoundDrawablePadding(10);
            mNoData.setVisibility(View.VISIBLE);

        } else {
            mNoData.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing without a session. A count of zero or less hides the badge and spinner and
     * shows the placeholder.
     */
    private void setUpdateNum() {
        if (mSession != null) {
            int count = mSession.getUpgradeNumber();
            if (count <= 0) {
                mUpgradeNumTV.setVisibility(View.GONE);
                mRlLoading.setVisibility(View.GONE);
                refreshNoFiles(true);
                return;
            }
            mUpgradeNumTV.setText(count + "");
            mUpgradeNumTV.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Rows without "app_size" add nothing. Example: rows of "1M" and "512K" give 1048576 + 524288
     * = 1572864 bytes.
     */
    private void refreshUpdateSize() {
      
        total_update_size = 0;
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {

            HashMap<String, Object> map = (HashMap<String, Object>)mAdapter.getItem(i);
            Object obj = map.get("app_size");
            if (obj != null) {
                long l = parseSize(obj.toString());

                total_update_size += l;
            }
        }

        setAllUpdateSize();
    }

    /**
     * The label is the string resource followed by the size formatted by StringUtils.
     */
    private void setAllUpdateSize() {
        String UpdateSize = StringUtils.formatSize(total_update_size);
        String s = this.getString(R.string.update_all_size) + UpdateSize;
        mUpdateSizeTV.setText(s);
    }

    /**
     * An Integer of 0 reruns the list task, but only when the session's upgrade number is at least
     * mCount and the previous run has finished. An UpgradeInfo appends a row for its package
     * through getApkInfo, which adds null if the package is not installed. The count and size are
     * refreshed after every notification.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        Utils.E("update(Observabl:data :" + arg1);
        if (arg1 instanceof Integer) {
            int updateCounter = ((Integer) arg1).intValue();
            if (updateCounter == 0) {
                int num = mSession.getUpgradeNumber();
                if (num >= mCount) {
                    if (getUpdateListTask.getState().equals(Thread.State.TERMINATED)) {
                        getUpdateListTask = new GetUpdateListTask();
                        getUpdateListTask.start();
                    }
                }
            }
        } else if (arg1 instanceof UpgradeInfo) {
            UpgradeInfo upgradeInfo = (UpgradeInfo) arg1;
            mAdapter.addData(InstalledManagerActivity.getApkInfo(this, upgradeInfo.pkgName));
        }
        refreshCount();
        refreshUpdateSize();
    }


    /**
     * Each key is bound to the view id at the same position, for example "ldpi_icon_url" to the
     * icon view. Rows built in this class never set "product_download" or "app_delate_size". The
     * method assigns mAdapter itself as well as returning it.
     */
    public ManagerAppAdapter doInitListAdapter() {
        mAdapter = new ManagerAppAdapter(this, null,
                R.layout.updatable_manager_item_wrapper_layout,
                new String[] {
                        "ldpi_icon_url", "name", "version_name", "new_version_name",
                        "product_download", "app_size","app_delate_size"
                }, new int[] {
                        R.id.common_item_icon, R.id.tv_item_name, R.id.tv_item_oldversion, R.id.tv_item_newversion,
                        R.id.tv_operation, R.id.tv_item_size, R.id.tv_item_delate_size
                });
        mAdapter.setProductList();
        mAdapter.setNeedSort(sComparator);
        mAdapter.setActivity(this);
        return mAdapter;
    }

}
