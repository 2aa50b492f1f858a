/*
 * Web page screen for an advert. It reads the target URL from the "intent_url" extra, turns on
 * script-opened windows, DOM storage and database storage, and sends WebView downloads to
 * WebviewDownloadListener with this activity as context.
 */
package com.galnovio.gfan.ui.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.Listener.WebviewDownloadListener;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;

public class AdvertActivity extends AbsWebActivity {
	private String url;

	@Override
	protected int getPageCode() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The URL is read after the base class has run its own onCreate.
		url = this.getIntent().getStringExtra("intent_url");
		setContentView(R.layout.activity_web);
	}

	@Override
	protected void setUpOtherSettings(WebView webview) {
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		// Each configured WebView gets its own listener bound to this activity.
		webview.setDownloadListener(new WebviewDownloadListener(this));
	}

	@Override
	protected WebChromeClient createWebChromeClient() {
		// The client only passes progress changes on to the default behaviour.
		WebChromeClient client = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		};
		return client;
	}
}
