/*
 * Lists downloaded package files that are not installed, built from rows keyed "icon_url" (a
 * Drawable), "name", "version_name", "app_size" and "fileName". Each row's button installs the
 * file named by "fileName" through Utils.installApk. A click or long press opens a popup with
 * delete and detail entries, and the delete path reaches onButtonClick. That method deletes the
 * file, drops the row and, once the list is empty, tells the host NotInstalledActivity after a
 * short delay, so setActivity must be called before the popup is used.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.Listener.PopWindowItemClickListener;
import com.galnovio.gfan.ui.activity.NotInstalledActivity;
import com.galnovio.gfan.ui.widget.MyPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotInstallAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener,PopWindowItemClickListener.PopupwindowClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * The constructor replaces this empty list with the caller's list, shared by reference.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	private LayoutInflater mInflater;
	private NotInstalledActivity mActivity;
	private MyPopupWindow mPopwindow;

	public NotInstallAdapter(ArrayList<HashMap<String, Object>> data,
			Context context) {
		mData = data;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void clearData() {
		if (mData != null) {

			mData.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mData.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.notinstalled_manager_item_layout, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each row must hold non-null "name", "version_name" and "app_size" values, since toString
		// is called on each one.
		if (mData != null) {
			Map<String, Object> map = mData.get(position);
			holder.mIncoImageView
					.setImageDrawable((Drawable) map.get("icon_url"));
			holder.mNameTextView.setText(map.get("name").toString());
			holder.mNewVersionTextView.setText("版本: "
					+ map.get("version_name").toString());
			holder.mSizeTextView.setText(map.get("app_size").toString());
			holder.mDownloadTextView.setText("安装");
			// A click installs the file whose path is stored in the tag set below.
			holder.mDownloadTextView.setOnClickListener(new ItemListener(
					position));
			holder.mDownloadTextView
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ics_btn_downloading_pause, 0, 0);
			CompoundDrawable(holder.mDownloadTextView);
			// The tag holds the APK path that ItemListener reads back when clicked.
			holder.mDownloadTextView.setTag(map.get("fileName"));

		}

		return convertView;
	}

	class ItemListener implements View.OnClickListener {
		private int install_tv;

		ItemListener(int position) {
			this.install_tv = position;
		}

		@Override
		public void onClick(View v) {
			File f = new File(v.getTag().toString());
			Log.i("notinstall", f + "");
			Utils.installApk(mContext, f);
		}
	}

	private void CompoundDrawable(TextView view) {
		// Index 1 is the top drawable that getView set just before this call.
		view.getCompoundDrawables()[1].setLevel(9);
	}

	private class ViewHolder {
		public ImageView mIncoImageView;// icon_url
		public TextView mNameTextView;// name
		public TextView mNewVersionTextView;// version_name
		public TextView mDownloadTextView;// download/unpress
		public TextView mSizeTextView;

		public ViewHolder(View view) {
			mIncoImageView = (ImageView) view
					.findViewById(R.id.not_common_item_icon);
			mNameTextView = (TextView) view.findViewById(R.id.not_tv_item_name);
			mNewVersionTextView = (TextView) view
					.findViewById(R.id.not_tv_item_newversion);
			mDownloadTextView = (TextView) view
					.findViewById(R.id.not_tv_operation);
			mSizeTextView = (TextView) view.findViewById(R.id.not_tv_item_size);
		}
	}

	/**
	 * Both entries pass this adapter as their callback, with codes 4 and 2, and any dismiss
	 * listener is cleared before the popup is shown.
	 */
	private void dealClick(View v, int position) {
		HashMap<String, Object> map = mData.get(position);
		if (map != null) {
			int[] position2 = new int[2];
			v.getLocationInWindow(position2);
			Rect location = new Rect(position2[0], position2[1], position2[0]
					+ v.getWidth(), position2[1] + v.getHeight());
			mPopwindow = new MyPopupWindow(mContext, v, location);
			mPopwindow.setOnDismissListener(null);
			mPopwindow
					.addItem(
							mContext.getResources().getDrawable(
									R.drawable.manager_pop_delete),
							R.string.label_delete,
							new PopWindowItemClickListener(
									mActivity,
									4,
									map, this));
			mPopwindow
					.addItem(
							mContext.getResources().getDrawable(
									R.drawable.manager_pop_detail),
							R.string.operation_detail,
							new PopWindowItemClickListener(
									mActivity,
									2,
									map, this));
			mPopwindow.setPopwindowWidth();
			mPopwindow.showPopwindow();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		dealClick(view, position);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dealClick(view, position);
	}

	@Override
	public void onButtonClick(Object data) {
		// data is the row map handed to the popup item, so it must hold "fileName".
		HashMap<?, ?> map = (HashMap<?, ?>) data;
		String fileName = (String) map.get("fileName");
		File _file = new File(fileName);
		// The file is deleted and the row removed only if the file exists. Otherwise the popup
		// stays open, though the list is still refreshed.
		if (_file.exists()) {
			_file.delete();
			// Removal uses HashMap equality on the row map.
			mData.remove(data);
			mPopwindow.dismiss();
		}
		this.notifyDataSetChanged();
		if (mData.size() <= 0) {
			// When the last row is gone, READY is posted with a 100 ms delay to tell the activity
			// the list is empty.
			mUiHandler.sendEmptyMessageDelayed(READY, 100);
		}
	}
	private static final int READY = 0;
	/**
	 * The no-argument Handler is tied to the looper of the thread that builds the adapter, so
	 * READY runs there.
	 */
	private Handler mUiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READY:
				mActivity.refreshNoFiles(true);
				break;
			}
		}
	};

	public void recycle() {
		// clearData also empties the caller's shared list. mActivity and the handler are not
		// released here.
		clearData();
		mData = null;
		mInflater = null;
		mContext = null;
	}

	public void setActivity(NotInstalledActivity activity2) {
			mActivity=activity2;
	}
}
