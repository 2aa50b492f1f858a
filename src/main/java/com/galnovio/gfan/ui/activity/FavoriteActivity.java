/*
 * Shows the user's favorite apps as a list built from server data. onCreate checks the session. If
 * the favorites string was already fetched, it asks straight away for product details (action 57).
 * Otherwise it first fetches that string (action 56), and the success callback saves it and then
 * asks for the details. Each path ends either in a FavoriteListAdapter bound to the list or in the
 * no-data message from refreshNoFiles. The adapter's observer follows onStart and onStop, and the
 * cancel-all button clears the saved favorites and the shown list together.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.adapter.FavoriteListAdapter;

import java.util.HashMap;
import java.util.List;

public class FavoriteActivity extends Activity implements
		ApiAsyncTask.ApiRequestListener {

	private Session mSession;
	private ListView mList;
	private RelativeLayout mRlLoading;
	private TextView mUpgradeNumTV;

	private FavoriteListAdapter mAdapter;
	private int mCount;

	private TextView mNoData;
	private int width;

	private FrameLayout mLoading;
	private ProgressBar pb_loading;
	private View footerView;

	private Button mCancelAll;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It reads the package name from the
	 * scheme-specific part of the broadcast's package: URI.
	 */
	private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String pkgName = intent.getData().getSchemeSpecificPart();
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			} else {
			}
		}

	};

	private Handler mHandler;

	/**
	 * Builds a map of values for an installed package: its package name, the name string under
	 * "icon_url", its label, a formatted current version, the PackageInfo object under
	 * "ldpi_icon_url" and a fixed no-upgrade state. If the package is not installed, it logs and
	 * returns null.
	 */
	private static HashMap<String, Object> getApkInfo(Context context,
			String pkgName) {

		PackageManager pm = context.getPackageManager();
		PackageInfo appInfo = null;

		try {
			appInfo = pm.getPackageInfo(pkgName, 0);
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("packagename", appInfo.packageName);
			values.put("icon_url", pkgName);
			values.put("name", appInfo.applicationInfo.loadLabel(pm));
			values.put("version_name",
					context.getString(R.string.current_version,
							appInfo.versionName));
			values.put("ldpi_icon_url", appInfo);
			values.put("new_version_name", "");
			values.put("is_upgrade", false);
			return values;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.E("getApkInfo NameNotFoundException for " + pkgName, e);
		}
		return null;
	}

	/**
	 * Converts a size string ending in K, M or G into bytes with 1024-based units and drops the
	 * fraction; for example "1.5M" gives 1.5 × 1024 × 1024 = 1572864. Any other ending, lowercase
	 * letters included, yields 0, and a non-numeric prefix throws NumberFormatException.
	 */
	private long parseSize(String data) {
		long size = 0;
		if (data.endsWith("K")) {
			String d = data.replace("K", "");
			Double bytes = Double.parseDouble(d) * 1024;
			size = bytes.longValue();
		} else if (data.endsWith("M")) {
			String d = data.replace("M", "");
			Double bytes = Double.parseDouble(d) * 1024 * 1024;
			size = bytes.longValue();
		} else if (data.endsWith("G")) {
			String d = data.replace("G", "");
			Double bytes = Double.parseDouble(d) * 1024 * 1024 * 1024;
			size = bytes.longValue();
		}
		return size;
	}

	/**
	 * With a count of zero or less, it hides the badge and the loading area and shows the no-data
	 * message; otherwise it shows the count in the badge. Once onDestroy has nulled mSession, it
	 * does nothing.
	 */
	private void setUpdateNum() {
		if (mSession != null) {
			int itemsCount = mSession.getUpgradeNumber();
			if (itemsCount <= 0) {
				mUpgradeNumTV.setVisibility(View.GONE);
				mRlLoading.setVisibility(View.GONE);
				refreshNoFiles(true, R.string.no_data_file);
			} else {
				mUpgradeNumTV.setText("" + itemsCount);
				mUpgradeNumTV.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean getCache() {
		return false;
	}

	public void onBack(View button) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_favorite_layout);

		WindowManager mWM = (WindowManager) getApplication().getSystemService(
				Context.WINDOW_SERVICE);

		TextView title = ((TextView) findViewById(R.id.title));

		title.setText(getString(R.string.favorite));

		// Kept for refreshNoFiles, which sizes the no-data text to three quarters of this width.
		width = mWM.getDefaultDisplay().getWidth();

		mLoading = (FrameLayout) findViewById(R.id.loading);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		pb_loading.setIndeterminateDrawable(new LoadingDrawable(this));
		mNoData = (TextView) mLoading.findViewById(R.id.no_data);
		mNoData.setVisibility(View.INVISIBLE);

		// Package broadcasts carry package: URIs, so the filter matches them only with this data
		// scheme added.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mInstallReceiver, filter);

		mSession = Session.get(this);

		mRlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		mUpgradeNumTV = (TextView) findViewById(R.id.tv_favorite_num);

		mList = (ListView) findViewById(android.R.id.list);

		mList.setItemsCanFocus(true);

		footerView = View.inflate(getApplicationContext(),
				R.layout.footer_loading, null);
		// The footer stays in the list, but its spinner starts hidden.
		footerView.findViewById(R.id.f_progressbar).setVisibility(View.GONE);

		mList.addFooterView(footerView);

		// While the adapter is unset or empty, the list shows the loading frame, which also holds
		// the no-data text.
		mList.setEmptyView(mLoading);

		if (mSession.isGetStore()) {
			// An empty value and the literal string "null" both mean there are no favorites, so no
			// details request is made.
			if (TextUtils.isEmpty(mSession.getStoreApps())
					|| "null".equals(mSession.getStoreApps())) {
				refreshNoFiles(true, R.string.no_data_file);
			} else {

				MarketAPI.getStoreAppProductList(this, this);
			}
		} else {
			MarketAPI.getStoreAppList(this, this);
		}

		mCancelAll = (Button) findViewById(R.id.favorite_cancel_all_button);
		mCancelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the favorites string has been fetched the button does nothing. After
				// that, it empties the saved string, drops the adapter's rows and shows the
				// no-data message.
				if (mSession.isGetStore()) {
					mSession.setStoreApps("");
					if (mAdapter != null) {
						mAdapter.clear();
						mAdapter.notifyDataSetChanged();
					}
					refreshNoFiles(true, R.string.no_data_file);
				}
			}
		});

		if (mSession.getStoreApps() != null) {
			Utils.D(mSession.getStoreApps());
		}
	}

	@Override
	protected void onDestroy() {
		// This must pair with the registerReceiver call in onCreate. The fields nulled after it
		// let late network callbacks see, through mSession, that the screen is gone.
		unregisterReceiver(mInstallReceiver);
		mSession = null;
		mList = null;
		mRlLoading = null;
		mUpgradeNumTV = null;
		mHandler = null;
		if (mAdapter != null) {
			mAdapter.clear();
		}
		mAdapter = null;
		super.onDestroy();

	}

	@Override
	public void onError(int action, int errorCode, Object obj) {
		if (mSession == null) {
			// The screen was destroyed before the response arrived.
			return;
		}
		// A failed favorites fetch shows a toast and closes the screen. A failed details fetch, or
		// any other action, shows only the generic no-data message.
		switch (action) {
		case 56: // store app list
			Utils.D("onError---ACTION_GET_STORE_APP_LIST");
			Toast.makeText(this, "同步收藏夹失败,请稍后再试", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 57: // product list for the stored apps
			Utils.D("onError---ACTION_GET_PRODUCT_LIST_FOR_STORE_APP");
			Utils.D(String.valueOf(errorCode));
			refreshNoFiles(true);
			break;
		default:
			Utils.D(String.valueOf(errorCode));
			refreshNoFiles(true);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mAdapter != null) {
			mAdapter.addObserver();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAdapter != null) {
			mAdapter.removeObserver();
		}
	}

	@Override
	public void onSuccess(int action, Object obj) {
		if (mSession == null) {
			// The screen was destroyed before the response arrived.
			return;
		}
		switch (action) {
		case 56: // store app list
			String storeApp = (String) obj;
			// The raw string is saved before it is checked, so an empty or "null" answer is stored
			// as well.
			mSession.setStoreApps(storeApp);
			if (TextUtils.isEmpty(storeApp) || "null".equals(storeApp)) {
				refreshNoFiles(true, R.string.no_data_file);
			} else {
				MarketAPI.getStoreAppProductList(this, this);
			}
			break;
		case 57: // product list for the stored apps
			Utils.D("onSuccess---Favorite app list");
			mRlLoading.setVisibility(View.GONE);
			if (obj == null) {
				refreshNoFiles(true, R.string.no_data_file);
			} else {
				HashMap<String, Object> map = (HashMap<String, Object>) obj;

				List arrayList = (List) map.get("product_list");
				// The rows come from the "product_list" entry. The observer is added here because
				// onStart already ran while mAdapter was still null.
				if (arrayList.size() > 0) {
					mAdapter = new FavoriteListAdapter(this, arrayList);
					mAdapter.addObserver();
					mList.setAdapter(mAdapter);
				} else {
					refreshNoFiles(true, R.string.no_data_file);
				}
			}
			break;
		default:
			refreshNoFiles(true, R.string.no_data_file);
			break;
		}
	}

	@SuppressLint("ResourceAsColor")
	public void refreshNoFiles(boolean flag) {
		refreshNoFiles(flag, R.string.no_data);
	}

	@SuppressLint("ResourceAsColor")
	public void refreshNoFiles(boolean flag, int error) {

		mRlLoading.setVisibility(View.GONE);
		if (flag) {
			mNoData.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.no_data, 0, 0);
			mNoData.setText(error);
			mNoData.setTextSize(15);
			mNoData.setTextColor(getResources().getColor(R.color.gray));
			mNoData.setWidth(width - (width / 4));
			mNoData.setGravity(Gravity.CENTER);
			mNoData.setCompoundDrawablePadding(10);
			mNoData.setVisibility(View.VISIBLE);
		} else {
			mNoData.setVisibility(View.GONE);
		}
	}

}
