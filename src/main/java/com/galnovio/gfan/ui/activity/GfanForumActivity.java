/*
 * Shows a forum site in a stack of pull-to-refresh web views, pushing a new view for most followed
 * links and popping it on back. Before deciding, the web view client resolves each link's
 * redirects on a background thread: a repeat of the last page or a download goes to the current
 * view, and anything else gets a fresh view on top. mPtrWebViews holds the views, and
 * mLastVisitUrl gets one URL per pushed view; canGoBack pops both. Load start, finish and error
 * are routed through a main-thread handler that toggles the progress bar and the no-network view
 * and then calls overridable hooks.
 */
package com.galnovio.gfan.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.Listener.WebviewDownloadListener;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implements the refresh listener, so a pull on any stacked view acts on whichever view is
 * currently on top.
 */
public class GfanForumActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<WebView> {
	private static final String TAG = GfanForumActivity.class.getSimpleName();

	protected WebView mForumWebView;
	private PullToRefreshWebView mPtrWebView;
	/**
	 * Width passed into the injected image-shrinking script in the web view client's
	 * onPageFinished; set once in onCreate.
	 */
	private int mXDPI;
	private ViewGroup mContainer;
	/**
	 * Failing URLs mapped to their error codes for the current load. It is cleared at each page
	 * start, so a non-empty map at WEB_FINISH means that load failed.
	 */
	protected HashMap<String, Integer> errorUrl = new HashMap<String, Integer>();
	private boolean isFinish = false;
	private ProgressDialog progDlg;
	private ProgressBar mProgressBar;
	private View no_network;
	private Button btn_no_network;

	/**
	 * Overrides dispatchMessage rather than handleMessage, so posted Runnables also pass through
	 * the switch before super runs them.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			Utils.E(TAG + "   what:" + msg.what);
			// onDestroy nulls the views used here, so a message delivered afterwards throws
			// NullPointerException, and the catch swallows it.
			try {
				switch (msg.what) {
				case AbsWebActivity.WEB_START:
					no_network.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					onPageStarted();
					break;
				case AbsWebActivity.WEB_FINISH:
					isFinish = true;
					mProgressBar.setVisibility(View.INVISIBLE);
					// a failed load also reports its end: the no-network view stays
					if (errorUrl.isEmpty()) {
						no_network.setVisibility(View.GONE);
					}
					onPageFinished();
					break;
				case AbsWebActivity.WEB_ERROR:
					mProgressBar.setVisibility(View.INVISIBLE);
					no_network.setVisibility(View.VISIBLE);
					onReceivedError();
					break;
				}
			} catch (NullPointerException e) {
			}
			super.dispatchMessage(msg);
		}
	};

	/**
	 * URLs of pushed views, newest last. The last entry is compared with each new link and sent as
	 * the Gfan-header of the next load.
	 */
	private LinkedList<String> mLastVisitUrl = new LinkedList<String>();
	
	/**
	 * View stack whose first entry is the layout's own view; the last is visible and earlier ones
	 * are only hidden. It is set to null in onDestroy, which a pending task checks.
	 */
	private LinkedList<PullToRefreshWebView> mPtrWebViews = new LinkedList<PullToRefreshWebView>();
	
	/**
	 * Configures whatever mPtrWebView currently is and repoints mForumWebView at its inner
	 * WebView, so mPtrWebView must be assigned first. Every view shares the same client, chrome
	 * client, bridge and download listener.
	 */
	private void initWebViewParams() {
		mPtrWebView.setScrollingWhileRefreshingEnabled(true);
		mPtrWebView.setOnRefreshListener(this);
		
		mForumWebView = mPtrWebView.getRefreshableView();
		mForumWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mForumWebView.getSettings().setJavaScriptEnabled(true);
		mForumWebView.addJavascriptInterface(mJavascriptInterface, "android");
		mForumWebView.setWebChromeClient(mWebChromeClient);
		mForumWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mForumWebView.getSettings().setDomStorageEnabled(true);
		mForumWebView.getSettings().setDatabaseEnabled(true);
		mForumWebView.setDownloadListener(mWebviewDownloadListener);
		mForumWebView.setWebViewClient(mWebViewClent);
	}

	WebViewClient mWebViewClent = new WebViewClient() {

		// An empty lastUrl gives a plain load; otherwise the previous page's URL travels in a
		// "Gfan-header" request header.
		private void loadUrl(final String url, String lastUrl) {
			if (TextUtils.isEmpty(lastUrl)) {
				mForumWebView.loadUrl(url);
			} else {
				Map<String, String> header = new HashMap<String, String>();
				header.put("Gfan-header", lastUrl);
				mForumWebView.loadUrl(url, header);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// On mobile pages, shrink images wider than mXDPI
			view.loadUrl("javascript:(function(){var isPhonePage = false;var metas = document.getElementsByTagName" +
					"('meta');for(var i=0;i<metas.length;i++){if(metas[i].name=='viewport'){isPhonePage = true;break;}}if(!isPhonePage){return;}" +
					"var imgs = document.getElementsByTagName('img');for(var i=0;i<imgs.length;i++){try{if(imgs[i].width>"+ mXDPI 
					+ "){imgs[i].style.width=" + mXDPI + "+'px';}}catch(e){}}})();");
			// Sent for failed loads as well, since the WebView reports a finish after an error
			// too.
			handler.sendEmptyMessage(AbsWebActivity.WEB_FINISH);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only resets errors and does not send WEB_START. The progress bar is shown only by
			// the sends in onCreate and the retry button.
			errorUrl.clear();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Stops and blanks the view, then records the URL so the following WEB_FINISH leaves
			// the no-network view showing.
			view.stopLoading();
			view.clearView();
			errorUrl.put(failingUrl, errorCode);
			handler.sendEmptyMessage(AbsWebActivity.WEB_ERROR);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// The client is shared, and mForumWebView is always the top view, so links tapped in
			// any other view are swallowed.
			if (view != mForumWebView) {
				return true;
			}
			// If no app handles the mailto or tel link, the stack trace is printed and the link is
			// dropped.
			if (url.startsWith("mailto:") || url.startsWith("tel:")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			String lastUrl = "";
			if (mLastVisitUrl.size() > 0) {
				lastUrl = mLastVisitUrl.getLast();
				// A repeat of the last pushed URL, or that URL plus "&mobile=yes", reloads in
				// place. Example: last "p?t=1" and link "p?t=1&mobile=yes" leaves "&mobile=yes"
				// after replace.
				if (url.equals(lastUrl)
						|| url.replace(lastUrl, "").equals("&mobile=yes")) {
					loadUrl(url, lastUrl);
					return true;
				}
			}
			// Handles the reverse case, where the link drops the suffix. With an empty stack
			// lastUrl is "", and "" never equals the suffix, so the link falls through.
			if (lastUrl.replace(url, "").equals("&mobile=yes")) {
				loadUrl(url, lastUrl);
				return true;
			}
			// lastUrl is reassigned above, so the task needs this final copy.
			final String lastUrlTemp = lastUrl;
			new AsyncTask<Void, Void, String[]>() {
				
                // Percent-encodes everything except alphanumerics, Uri.encode's own unreserved
                // marks and ALLOWED_URI_CHARS. Redirects are switched off so the loop below can
                // carry cookies on each hop.
                protected HttpURLConnection createConnection(String url) throws IOException {
					url = Uri.encode(url, ALLOWED_URI_CHARS);
					HttpURLConnection urlConnection = null;
					URL urlObj = new URL(url);
					urlConnection = (HttpURLConnection) urlObj.openConnection();
					urlConnection.setInstanceFollowRedirects(false);
					urlConnection.setConnectTimeout(30 * 1000);
					urlConnection.setReadTimeout(30 * 1000);
					return urlConnection;
				}

				@Override
				protected String[] doInBackground(Void... params) {
					String urltemp = url;
					HttpURLConnection connection = null;
					try {
						// connection.getResponseCode() will follow redirects
						// automatically, we override this behavior by ourselves.
						connection = createConnection(urltemp);
						connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(urltemp));
						int count = 0;
						while (true) {
							// A code divided by 100 equal to 3 means a 3xx. The count check means
							// at most five hops are followed, so at most six requests are made.
							if (connection.getResponseCode() / 100 != 3 || count >= MAX_REDIRECT_COUNT) {
								break;
							}
							urltemp = connection.getHeaderField("Location");
							connection.disconnect();
							connection = createConnection(urltemp);
							connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(urltemp));
							count++;
						}
						String contentType = connection.getContentType();
						// An empty content type counts as a page, not a file.
						if (!TextUtils.isEmpty(contentType)
								&& (!contentType.contains("text/html")
                                && !contentType.contains("text/xml")
                                && !contentType.contains("image/png") 
                                && !contentType.contains("image/jpeg"))) {
							return new String[]{urltemp, "file"};
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return new String[]{urltemp};
					} catch (IOException e) {
						e.printStackTrace();
						return new String[]{urltemp};
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
					
                    return new String[]{urltemp};
				}

				@Override
				protected void onPostExecute(String[] result) {
					// Activity already destroyed: nothing is left to push onto.
					if (mPtrWebViews == null) {
						return;
					}
					String url = result[0];
					String lastUrl = lastUrlTemp;
					// The current view receives a file result, and its download listener gets any
					// non-page content.
					if (result.length > 1) {
						loadUrl(url, lastUrl);
						return;
					}
					if (mPtrWebView != null) {
						
						// Hidden, not removed, so canGoBack can show it again.
						mPtrWebView.setVisibility(View.INVISIBLE);
					}
					mLastVisitUrl.add(url);
					mPtrWebView = new PullToRefreshWebView(GfanForumActivity.this,
							PullToRefreshBase.Mode.PULL_FROM_START
							, PullToRefreshBase.AnimationStyle.FLIP);
					mPtrWebViews.addLast(mPtrWebView);
					// Must follow the assignment above so mForumWebView becomes the new top view,
					// which shouldOverrideUrlLoading then compares against.
					initWebViewParams();
					// a page outside the forum gets no bridge
					if (!Utils.isSameSite(url, getIntent().getStringExtra("intent_url"))) {
						mForumWebView.removeJavascriptInterface("android");
					}
					// The shared MATCH_PARENT params stack the new view full-size over the hidden
					// ones.
					mContainer.addView(mPtrWebView, layoutParams);
					
					loadUrl(url, lastUrl);
					
				}

            }.execute();
			return true;
		}

	};

	WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (newProgress == 100) {
				// Ends the refresh animation on the top view, whichever view reported the
				// progress.
				mPtrWebView.onRefreshComplete();
			}
		}

	};

	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	AndroidBridge mJavascriptInterface = new AndroidBridge(this);
	WebviewDownloadListener mWebviewDownloadListener = new WebviewDownloadListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mXDPI = Utils.getXDPI(this, 300);
        setContentView(R.layout.activity_web_extend);
        findViewById(R.id.main_top).setVisibility(View.GONE);
        
        mContainer = (ViewGroup) findViewById(R.id.rl_container);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mProgressBar.setIndeterminateDrawable(new LoadingDrawable(this));
		no_network = findViewById(R.id.no_network);
		no_network.setVisibility(View.GONE);
		btn_no_network = (Button) findViewById(R.id.btn_no_network);
		btn_no_network.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry reloads the starting URL in the top view. Without a network the error
				// arrives after 500 ms, so the progress bar shows briefly.
				handler.sendEmptyMessage(AbsWebActivity.WEB_START);
				if (Utils.isNetworkAvailable(GfanForumActivity.this)) {
					mForumWebView.loadUrl(getIntent().getStringExtra("intent_url") + getUrlParam());
				} else {
					handler.sendEmptyMessageDelayed(AbsWebActivity.WEB_ERROR, 500);
				}
			}
		});
		
		// Bottom of the stack; canGoBack keeps at least one view, so this one is never popped.
		mPtrWebView = (PullToRefreshWebView) findViewById(R.id.webView);
		mPtrWebViews.addLast(mPtrWebView);
		initWebViewParams();
		
		if (Utils.isNetworkAvailable(this)) {
			handler.sendEmptyMessage(AbsWebActivity.WEB_START);
			// The token from getUrlParam is appended directly, with no separator added.
			String url = getIntent().getStringExtra("intent_url") + getUrlParam();
			mForumWebView.loadUrl(url);
		} else {
			handler.sendEmptyMessage(AbsWebActivity.WEB_ERROR);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.E(TAG + "   onDestroy:");
		
		// Destroys every stacked WebView, including hidden ones.
		int size = mPtrWebViews.size();
		for (int i = 0; i < size; i++) {
			WebView webview = mPtrWebViews.get(i).getRefreshableView();
			webview.stopLoading();
			webview.clearView();
			webview.destroy();
		}
		mPtrWebViews.clear();
		
		mPtrWebViews = null;
		mPtrWebView = null;
		mForumWebView = null;
		if (progDlg != null) {
			progDlg.dismiss();
			progDlg = null;
		}
		isFinish = false;
		mProgressBar = null;
		no_network = null;
		btn_no_network = null;
	}

	protected void onReceivedError() {
	}

	protected void onPageFinished() {
	}

	protected void onPageStarted() {
	}

	@Override
	protected int getPageCode() {
		return 0;
	}

	/**
	 * Pops rather than queries. With three views it destroys the top one, reveals the second and
	 * returns true. With one view it changes nothing and returns false.
	 */
	public boolean canGoBack() {
		if (mPtrWebViews != null && mPtrWebViews.size() > 1) {
			if (mLastVisitUrl.size() > 0) {
				mLastVisitUrl.removeLast();
			}
			
			mPtrWebView = mPtrWebViews.removeLast();
			WebView oldWebView = mPtrWebView.getRefreshableView();
			mContainer.removeView(mPtrWebView);
			oldWebView.stopLoading();
			oldWebView.clearView();
			oldWebView.destroy();
			int size = mPtrWebViews.size();
			mPtrWebView = mPtrWebViews.get(size - 1);
			mForumWebView = mPtrWebView.getRefreshableView();
			
			mPtrWebView.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pops a stacked view when possible; otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static final int MAX_REDIRECT_COUNT = 5;

	public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

	/**
	 * The user token when logged in, else an empty string, so the starting URL is unchanged.
	 */
	protected String getUrlParam() {
		Session session = Session.get(this);
		return session.isLogin() ? session.getUserToken() : "";
	}

	@Override
	public void onBack(View v) {
		super.onBack(v);
	}

	/**
	 * Methods called from page JavaScript run off the main thread, so each posts its work to the
	 * handler.
	 */
	private class AndroidBridge {

		Context context = null;

		public AndroidBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void androidCopy(final String str) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Utils.E(TAG + "   androidCopy:" + "str:" + str);
					((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(str);
				}
			});
		}

		@JavascriptInterface
		public void viewInBrowser(final String url) {
			handler.post(new Runnable() {

				@Override
				public void run() {
                    new AlertDialogS.Builder(context).setTitle("提示").setMessage("邮件已发送，可能需要几分钟后才能收到邮件，是否现在去邮箱激活？")
                            .setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(url) && url.contains("@")) {
                                        String site = "http://mail." + url.substring(url.indexOf("@") + 1);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(site));
                                        context.startActivity(intent);
                                    }
                                }
                            }).setNegativeButton("取消", null).create().show();
				}
			});
		}

		@JavascriptInterface
		public void androidGoBack() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The result is ignored; with a single view nothing happens.
					canGoBack();
				}
			});
		}

		@JavascriptInterface
		public void androidToast(final String text) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Utils.makeEventToast(GfanForumActivity.this, text, false);
				}
			});
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<WebView> refreshView) {
		// When the top page is the token endpoint with an empty token and the user is logged in,
		// it reloads with the token filled in. Any other page is reloaded as is.
		String url = mForumWebView.getUrl();
		Session session = Session.get(this);
		if ("http://forum.example/api/token/get.php?token=".equals(url) && session.isLogin()) {
			mForumWebView.loadUrl("http://forum.example/api/token/get.php?token=" + session.getUserToken());
		} else {
			mForumWebView.reload();
		}
	}

}
