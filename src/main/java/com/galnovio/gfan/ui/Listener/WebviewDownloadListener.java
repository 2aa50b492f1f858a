/*
 * Handles a download started inside a WebView by checking the device state and then passing the
 * URL to an ACTION_VIEW intent, so another app fetches the file. The checks are network, writable
 * SD card, free space for the content length, and the mobile-network alert setting, in that order.
 * The first failing check shows a toast and stops the download. On mobile data with the alert on,
 * the user must confirm first. A null context makes every call a no-op, and setContext can swap or
 * clear it.
 */
package com.galnovio.gfan.ui.Listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

public class WebviewDownloadListener implements DownloadListener{
	private Context mContext;
	
	public WebviewDownloadListener(Context context) {
		this.mContext = context;
	}
	
	/**
	 * The system picks which app handles the URL; nothing is saved here.
	 */
	private void startDownload(String url, String contentDisposition) {
		if(mContext != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			mContext.startActivity(intent);
		}
	}
	
	@Override
	public void onDownloadStart(final String url, String userAgent,
			final String contentDisposition, String mimetype,
			long contentLength) {
		if(mContext != null) {
			if (!Utils.isNetworkAvailable(mContext)) {
				Utils.makeEventToast(mContext, mContext.getString(R.string.error_login_other), false);
			} else if (!Utils.isSdcardWritable()) {
				Utils.makeEventToast(mContext, mContext.getString(R.string.check_your_sdcard), false);
			} else if (!Utils.enoughSpaceOnSdCard(contentLength)) {
				Utils.makeEventToast(mContext, mContext.getString(R.string.check_your_sdcard_space), false);
			} else if (Utils.isMobileNetwork(mContext)
					&& Session.get(mContext).isAlert2g3g()) { // 非wifi网络下，弹出提示
				// Only the confirm button starts the download; cancel just dismisses the dialog.
				new AlertDialogS.Builder(mContext)
						.setMessage(
								mContext.getString(R.string.dialog_mobile_network))
						.setNegativeButton(
								"取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								"确认",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										startDownload(url, contentDisposition);
										dialog.dismiss();
									}
								}).create().show();
			} else {
				startDownload(url, contentDisposition);
			}
		}
	}
	
	/**
	 * Replaces the context used by later downloads and dialogs.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}
}
