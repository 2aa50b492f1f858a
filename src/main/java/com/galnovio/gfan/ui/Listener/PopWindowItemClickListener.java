/*
 * Turns a tap on a popup menu entry into an action on one app: the package name, app name and id
 * are read from either a map or a download-manager item, and the type code picks the action. The
 * actions are uninstall, open the detail page, launch the app, or pass the whole item to the
 * callback. Each action except the callback one also reports an event with page code 8001 and its
 * own action code.
 */
package com.galnovio.gfan.ui.Listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.DownloadManagerAdapter;

import java.util.HashMap;

public class PopWindowItemClickListener implements View.OnClickListener {
	private Context mContext;
	private int mType;
	private PopupwindowClickListener mHandler;
	private Object mItem;

	/**
	 * The item is stored as a plain Object, so onClick tells the two constructors' item kinds
	 * apart with instanceof checks.
	 */
	public PopWindowItemClickListener(Activity context, int type, DownloadManagerAdapter.AppItem item, PopupwindowClickListener handler) {
		mContext = context;
		mType = type;
		mItem = item;
		mHandler = handler;
	}
	
	public PopWindowItemClickListener(Activity context, int type, HashMap<String, Object> item, PopupwindowClickListener handler) {
		mContext = context;
		mType = type;
		mItem = item;
		mHandler = handler;
	}

	@Override
	public void onClick(View v) {
		String pkgName = "";
		String appName = "";
		String id = "";
		// The map must hold Strings under these keys, or the casts throw ClassCastException.
		if(mItem instanceof HashMap<?, ?>) {
			pkgName = (String)(((HashMap<String, Object>)mItem).get("packagename"));
			appName = (String)(((HashMap<String, Object>)mItem).get("name"));
			id = (String)(((HashMap<String, Object>)mItem).get("p_id"));
		}else if(mItem instanceof DownloadManagerAdapter.AppItem) {
			pkgName = ((DownloadManagerAdapter.AppItem)mItem).mPackageName;
			appName = ((DownloadManagerAdapter.AppItem)mItem).mAppName.toString();
			// The numeric id is turned into a String by appending it to an empty string.
			id = ((DownloadManagerAdapter.AppItem)mItem).mId+"";
		}
		// An empty or null package name stops every action, including type 4, which does not use
		// the name.
		if(!TextUtils.isEmpty(pkgName)) {	
			switch(mType){
			// Type 1 calls mHandler with no null check, so this type needs a non-null handler.
			case 1:
				Utils.uninstallApk(mContext, pkgName);
				MarketAPI.ClientEventReport(mContext, 8001, 2109, null, id);
				mHandler.onButtonClick(pkgName);			
				break;
			case 2:
				MarketAPI.ClientEventReport(mContext, 8001, 2101, null, id);
				Intent intent = new Intent(mContext, ProductDetailActivity.class);
				intent.putExtra("extra.key.package.name", pkgName);
				intent.putExtra("extra.key.name", appName);
				mContext.startActivity(intent);
				break;
			case 3:
				Utils.openApk(mContext, pkgName);
				MarketAPI.ClientEventReport(mContext, 8001, 2106, null, id);
				break;
			// Type 4 falls through into default, which only breaks.
			case 4:
				if(mHandler != null) {
					mHandler.onButtonClick(mItem);
				}
			default:
				break;
			}
		}		
	}	

	public interface PopupwindowClickListener {
		public void onButtonClick(Object obj);
	}
}
