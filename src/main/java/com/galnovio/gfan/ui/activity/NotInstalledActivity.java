/*
 * Lists APK files found under a fixed storage folder. On each onStart the folder is scanned on a
 * background thread, the result is stored in data, and READY is posted to a main-thread handler.
 * That handler either binds a NotInstallAdapter, which also takes item clicks and long clicks, or
 * shows a no-data message. A package-added receiver registered in onStart clears the list and
 * calls onStart again, so the scan repeats after an install. onDestroy unregisters the receiver
 * and drops the references.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ApkUninstallUtil;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.adapter.NotInstallAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 未安装apk列表页面
 */
public class NotInstalledActivity extends Activity {

    private ListView mListView;

    /**
     * Written by the scan thread and read by the handler on the main thread. It is left unchanged
     * when the folder does not exist.
     */
    private ArrayList<HashMap<String, Object>> data;

    private Handler mHandler;

    private FrameLayout mLoading;

    private NotInstallAdapter mAdapter;

    private TextView mNoData;

    private ProgressBar mProgress;

    private ApkUninstallUtil apkSearchUtils;

    private static final int READY = 0;

    /**
     * Screen width in pixels, set in onCreate; the handler runs only after onStart, so
     * refreshNoFiles sees it already set.
     */
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_installed_activity_layout);
        innt();
        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
    }

    /*
    * 初始化
    */
    private void innt() {

        mListView = (ListView) findViewById(android.R.id.list);
        mLoading = (FrameLayout) findViewById(R.id.loading);
        mProgress = (ProgressBar) mLoading.findViewById(R.id.progressbar);
        mProgress.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));
        mProgress.setVisibility(View.VISIBLE);
        //加载没有apk文件时的样式
        mNoData = (TextView) mLoading.findViewById(R.id.no_data);
        // The loading frame, holding both the spinner and the no-data text, is shown in place of
        // the list whenever the list has no items.
        mListView.setEmptyView(mLoading);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == READY) {
                    // Null and empty results both lead to the no-data state.
                    if (data != null && data.size() > 0) {
                        //设置listView颜色和适配器
                        refreshNoFiles(false);
                        mAdapter = new NotInstallAdapter(data, NotInstalledActivity.this);
                        mAdapter.setActivity(NotInstalledActivity.this);
                        // A cache colour hint of 0 is transparent, so scrolling does not paint a
                        // solid background behind the rows.
                        mListView.setCacheColorHint(0);
                        mListView.setAdapter(mAdapter);

                        mListView.setOnItemClickListener(mAdapter);
                        mListView.setOnItemLongClickListener(mAdapter);
                    } else {
                        refreshNoFiles(true);
                    }
                }
            }

        };

    }

    @Override
    protected void onDestroy() {
        mListView = null;
        mHandler = null;
        mLoading = null;
        mNoData = null;
        mProgress = null;
        apkSearchUtils = null;

        // Clears the list before dropping it, then releases the adapter's resources through
        // recycle.
        if (data != null)
            data.clear();
        data = null;
        if (mAdapter != null) {
            mAdapter.recycle();
        }
        mAdapter = null;
        // Pairs with the registration made in onStart.
        unregisterReceiver(mMyInstalledReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        new Thread() {
            public void run() {
                //查找sdcard中apk的工具类
                apkSearchUtils = new ApkUninstallUtil(NotInstalledActivity.this);
                File file = new File("/sdcard/gfan");
                if (file.exists()) {
                    // The folder is scanned recursively by ApkUninstallUtil into one map per file.
                    data = apkSearchUtils.FindAllAPKFile(file);
                }
                // Copies the field into a local, so the null check and the send use the same
                // reference even if onDestroy clears the field in the meantime.
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(READY, 100);
                }
            }
        }.start();

        //监听安装情况
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        registerReceiver(mMyInstalledReceiver, intentFilter);
    }

    private BroadcastReceiver mMyInstalledReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // Reacts only once a list has been loaded: clearing it and calling onStart runs a
                // fresh scan and rebinds.
                if (data != null) {
                    data.clear();
                    onStart();
                }
            }
        }
    };

    /*
    * 没有apk文件时的样式
    */
    @SuppressLint("ResourceAsColor")
    public void refreshNoFiles(boolean isNoData) {
        if (isNoData) {
            // Shows the no-data image above the text.
            mNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_data, 0, 0);
            mNoData.setText(R.string.no_install_file);
            mNoData.setTextSize(15);
            mNoData.setTextColor(getResources().getColor(R.color.gray));
            // The text is three quarters of the screen wide: on a 1080-pixel screen, 1080 - 270 =
            // 810.
            mNoData.setWidth(width - width / 4);
            mNoData.setGravity(Gravity.LEFT);
            mNoData.setCompoundDrawablePadding(10);
            mNoData.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        } else {
            // With data present, the list itself covers the screen, since the empty view only
            // appears while the list is empty.
            mNoData.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

}
