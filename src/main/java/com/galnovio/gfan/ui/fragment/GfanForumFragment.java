/*
 * Shows a forum in a stack of pull-to-refresh WebViews, where the last one in the stack is the
 * visible page. Each link the top page follows is probed on a background thread, following up to
 * five redirects by hand with cookies. A link whose content type is not a page loads in the
 * current view; a page opens in a new view pushed over the older ones. canGoBack pops that stack,
 * and a Handler turns load start, finish and error into progress bar and no-network view states.
 * The error state also rests on errorUrl, which the WebViewClient fills. onAttach must run before
 * onCreateView, since the context it stores is used there.
 */
package com.galnovio.gfan.ui.fragment;

import android.app.Activity;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.AnimationStyle;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.Listener.WebviewDownloadListener;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.fragment.base.BaseFragment;
import com.galnovio.gfan.ui.view.base.BaseView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class GfanForumFragment extends BaseFragment implements
		OnRefreshListener<WebView> {
	private WebView mForumWebView;
	private ProgressBar mProgressBar;
	private Context mContext;
	private Button btn_no_network;
	private View no_network;
	private ViewGroup mContainer;
	private int mXDPI;
	private PullToRefreshWebView mPtrWebView;
	/**
	 * Stack of views: the first comes from the layout, and canGoBack never pops it, because it
	 * needs more than one entry.
	 */
	LinkedList<PullToRefreshWebView> mPtrWebViews = new LinkedList<PullToRefreshWebView>();
	/**
	 * One URL per pushed view. The last one is sent as a request header and used to spot a reload
	 * of the same page.
	 */
	LinkedList<String> mLastVisitUrl = new LinkedList<String>();
	/** Addresses whose load failed since the last page started. */
	private HashMap<String, Integer> errorUrl = new HashMap<String, Integer>();
	
	LayoutParams layoutParams = new FrameLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	/**
	 * Built while mContext is still null, since field initializers run before onAttach;
	 * initWebViewParams hands it the context through setContext.
	 */
	AndroidBridge mJavascriptInterface = new AndroidBridge(mContext);
	WebviewDownloadListener mWebviewDownloadListener = new WebviewDownloadListener(
			mContext);

	public GfanForumFragment(BaseView basView) {
		super(basView);
	}

	public GfanForumFragment(BaseView baseView, Bundle _sis) {
		super(baseView, _sis);
	}

	/**
	 * Repoints mForumWebView at the inner WebView of mPtrWebView, so every later load and bridge
	 * call goes to the view being set up.
	 */
	private void initWebViewParams() {
		mPtrWebView.setScrollingWhileRefreshingEnabled(true);
		mPtrWebView.setOnRefreshListener(this);
		mForumWebView = mPtrWebView.getRefreshableView();

		mForumWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		WebSettings settings = mForumWebView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		mJavascriptInterface.setContext(mContext);
		mForumWebView.addJavascriptInterface(mJavascriptInterface, "android");

		mWebviewDownloadListener.setContext(mContext);
		mForumWebView.setDownloadListener(mWebviewDownloadListener);
		mForumWebView.setWebChromeClient(mWebChromClient);
		mForumWebView.setWebViewClient(mWebViewClient);
	}
	
	/**
	 * Returns true after popping the top view, or false when only the base view is left. With
	 * three views, one call leaves two and shows the second.
	 */
	public boolean canGoBack() {
		boolean resule = false;
		if (null != mPtrWebViews && mPtrWebViews.size() > 1) {
			if (mLastVisitUrl.size() > 0) {
				mLastVisitUrl.removeLast();
			}
			PullToRefreshWebView webview = mPtrWebViews.removeLast();
			WebView forumWebview = webview.getRefreshableView();
			mContainer.removeView(webview);
			forumWebview.stopLoading();
			forumWebview.clearView();
			forumWebview.destroy();
			// The lower view was hidden when the popped one was pushed, so it must be made visible
			// again.
			mPtrWebView = mPtrWebViews.get(mPtrWebViews.size() - 1);
			mForumWebView = mPtrWebView.getRefreshableView();
			mPtrWebView.setVisibility(View.VISIBLE);
			resule = true;
		}
		
		return resule;
	}

	@Override
	public int getCode() {
		return 1006;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreateView, the bridge and the dialogs all use this context.
		mContext = activity;
	}

	@Override
	protected View onCreateView() {
		mContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(
				R.layout.boutique_forum, null);
		// Max image width in pixels, passed into the script run in onPageFinished.
		mXDPI = Utils.getXDPI(mContext, 300);
		mProgressBar = (ProgressBar) mContainer.findViewById(R.id.progressbar);
		mProgressBar.setIndeterminateDrawable(new LoadingDrawable(mContext));
		no_network = mContainer.findViewById(R.id.no_network);
		no_network.setVisibility(View.GONE);
		btn_no_network = (Button) mContainer.findViewById(R.id.btn_no_network);
		Session session = Session.get(mContext);
		btn_no_network.setOnClickListener(mOnClickListener);
		mPtrWebView = (PullToRefreshWebView) mContainer
				.findViewById(R.id.boutique_forum_webview);
		mPtrWebViews.addLast(mPtrWebView);
		initWebViewParams();

		// With no login, the token parameter is sent empty.
		if (Utils.isNetworkAvailable(mContext)) {
			handler.sendEmptyMessage(AbsWebActivity.WEB_START);
			if (mForumWebView != null) {
				String url = "http://bbs.forum.example/api/token/get.php?token="
						+ (session.isLogin() ? session.getUserToken() : "");
				mForumWebView.loadUrl(url);
			}
		} else {
			handler.sendEmptyMessage(AbsWebActivity.WEB_ERROR);
		}

		return mContainer;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The top view is only stopped and cleared here; the loop below stops and destroys every
		// stacked view, the top one included.
		if (mForumWebView != null) {
			mForumWebView.stopLoading();
			mForumWebView.clearView();
			mForumWebView = null;
		}
		for (PullToRefreshWebView ptrWebView : mPtrWebViews) {
			ptrWebView.getRefreshableView().stopLoading();
			ptrWebView.getRefreshableView().destroy();
		}
		mPtrWebViews.clear();
		mProgressBar = null;
		no_network = null;
		btn_no_network = null;
		mContext = null;
	}

	@Override
	public void onRefresh(PullToRefreshBase<WebView> webView) {
		// A page opened while logged out holds the empty-token URL; once the user has logged in, a
		// pull loads it with the token instead of reloading the empty one.
		String url = mForumWebView.getUrl();
		Session session = Session.get(mContext);
		if ("http://bbs.forum.example/api/token/get.php?token=".equals(url)
				&& session.isLogin()) {
			mForumWebView.loadUrl("http://bbs.forum.example/api/token/get.php?token="
					+ session.getUserToken());
		} else {
			mForumWebView.reload();
		}
	}

	// 1: loading started, 2: loading finished, 3: network unavailable
	private final Handler handler = new Handler() {
		// A NullPointerException is swallowed because the views are nulled in onDestroy while
		// messages may still be queued.
		public void dispatchMessage(Message msg) {
			try {
				switch (msg.what) {
				case AbsWebActivity.WEB_START:
					no_network.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				case AbsWebActivity.WEB_FINISH:
					mProgressBar.setVisibility(View.INVISIBLE);
					// a failed load also reports its end: the no-network view stays
					if (errorUrl.isEmpty()) {
						no_network.setVisibility(View.GONE);
					}
					break;
				case AbsWebActivity.WEB_ERROR:
					mProgressBar.setVisibility(View.INVISIBLE);
					no_network.setVisibility(View.VISIBLE);
					break;
				}

			} catch (NullPointerException e) {
			}
			// Needed for the Runnables that the bridge posts to this handler; without it they
			// would never run.
			super.dispatchMessage(msg);
		}
	};

	WebViewClient mWebViewClient = new WebViewClient() {

		// Passes the previous page's URL in a custom header when one exists.
		private void loadUrl(String url, String lastVisitUrl) {
			if (!TextUtils.isEmpty(lastVisitUrl)) {
				Map<String, String> header = new HashMap<String, String>();
				header.put("Gfan-header", lastVisitUrl);
				mForumWebView.loadUrl(url, header);
			} else {
				mForumWebView.loadUrl(url);
			}
		}
		

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Only the top view's links are handled; a link from a hidden view is dropped.
			if (view != mForumWebView) {
				return true;
			}
			// Mail and phone links go to the system; if no app handles them, the error is only
			// printed.
			if (url.startsWith("mailto:") || url.startsWith("tel:")) {
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			
			String lastVisitUrl = "";
			if (mLastVisitUrl.size() > 0) {
				lastVisitUrl = mLastVisitUrl.getLast();
				// A URL equal to the last visit, or the last visit plus "&mobile=yes", reloads in
				// the current view instead of pushing a new one. For example, last "t?id=1" and
				// url "t?id=1&mobile=yes" leaves "&mobile=yes".
				if (url.equals(lastVisitUrl)
						|| url.replace(lastVisitUrl, "").equals("&mobile=yes")) {
					loadUrl(url, lastVisitUrl);
					return true;
				}
			}
			
			// The reverse case: the last visit had the suffix and the url lacks it. With no last
			// visit this is "", so the check fails.
			if (lastVisitUrl.replace(url, "").equals("&mobile=yes")) {
				loadUrl(url, lastVisitUrl);
				return true;
			}
			
			final String lastUrlTemp = lastVisitUrl;
			// Follows redirects to find out whether the target is a page or a downloadable file
			new AsyncTask<Void, Void, String[]>() {
				protected HttpURLConnection createConnection(String url)
						throws IOException {
					// Escapes characters such as spaces and non-ASCII text, while keeping the
					// URL's delimiters and existing percent escapes.
					url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Redirects are followed by hand so that cookies are sent on each hop and the
					// final URL is known.
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					return connection;
				}

				@Override
				protected String[] doInBackground(Void... params) {
					String str_url = url;
					HttpURLConnection connection = null;
					try {
						connection = createConnection(url);
						connection.setRequestProperty("Cookie",
								CookieManager.getInstance().getCookie(str_url));
						int i = 0;
						// Stops after five hops; if the last response is still a redirect, its
						// content type is used anyway.
						while (connection.getResponseCode() / 100 == 3 && i < 5) {
							str_url = connection.getHeaderField("Location");
							connection.disconnect();
							connection = createConnection(str_url);
							connection.setRequestProperty("Cookie",
									CookieManager.getInstance().getCookie(str_url));
							i++;
						}

						// A missing type, or HTML, XML, PNG or JPEG, counts as a page; any other
						// type is a file.
						String contentType = connection.getContentType();
						if (!TextUtils.isEmpty(contentType)
								&& !contentType
										.contains("text/html")
								&& !contentType
										.contains("text/xml")
								&& !contentType
										.contains("image/png")
								&& !contentType
										.contains("image/jpeg")) {
							return new String[] {str_url, "file"};
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}

					// An I/O or URL error also lands here, treating the last URL reached as a
					// page.
					return new String[] {str_url};
				}

				@Override
				protected void onPostExecute(String[] result) {
					// mContext is null after onDestroy, so a late result is dropped.
					if (mContext == null) {
						return;
					}
					String url = result[0];
					// A file loads in the current view, which has the download listener attached.
					if (result.length > 1) {
						loadUrl(url, lastUrlTemp);
					} else {
						// initWebViewParams below points mForumWebView at the new view, so addView
						// and loadUrl act on it.
						if(mPtrWebView != null) {
							mPtrWebView.setVisibility(View.INVISIBLE);
						}
						mLastVisitUrl.add(url);
						mPtrWebView = new PullToRefreshWebView(mContext,
								Mode.PULL_FROM_START, AnimationStyle.FLIP);
						mPtrWebViews.addLast(mPtrWebView);
						initWebViewParams();
						// a page outside the forum gets no bridge
						if (!Utils.isSameSite(url, AbsWebActivity.VALUE_URL_GFAN_FORUM)) {
							mForumWebView.removeJavascriptInterface("android");
						}
						mContainer.addView(mPtrWebView, layoutParams);
						loadUrl(url, lastUrlTemp);
					}
				}
			}.execute();

			// Always true: the WebView never navigates by itself here, because the task decides
			// where each URL goes.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// On mobile pages, shrink images wider than mXDPI
			view.loadUrl("javascript:(function(){"
					+ "var isPhonePage = false;"
					+ "var metas = document.getElementsByTagName('meta');"
					+ "for(var i=0;i<metas.length;i++){"
					+ "if(metas[i].name=='viewport'){" + "isPhonePage = true;"
					+ "break;" + "}" + "}" + "if(!isPhonePage){" + "return;"
					+ "}" + "var imgs = document.getElementsByTagName('img');"
					+ "for(var i=0;i<imgs.length;i++){" + "try{"
					+ "if(imgs[i].width>" + mXDPI + "){"
					+ "imgs[i].style.width=" + mXDPI + "+'px';" + "}"
					+ "}catch(e){}" + "}" + "})();");
			// Sent even after a failed load; the handler checks errorUrl to keep the no-network
			// view.
			handler.sendEmptyMessage(AbsWebActivity.WEB_FINISH);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Cleared so that a later successful finish can hide the no-network view.
			errorUrl.clear();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			view.stopLoading();
			view.clearView();
			// Kept so that the WEB_FINISH which follows the error does not hide the no-network
			// view.
			errorUrl.put(failingUrl, errorCode);
			handler.sendEmptyMessage(AbsWebActivity.WEB_ERROR);
		}
	};

	OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Retry button: it reloads the token URL in the current view, and without network it
			// shows the error after 500 ms, so the spinner is seen briefly.
			handler.sendEmptyMessage(AbsWebActivity.WEB_START);
			if (Utils.isNetworkAvailable(mContext)) {
				Session session = Session.get(mContext);
				mForumWebView.loadUrl("http://bbs.forum.example/api/token/get.php?token="
						+ (session.isLogin() ? session.getUserToken() : ""));
			} else {
				handler.sendEmptyMessageDelayed(AbsWebActivity.WEB_ERROR, 500);
			}
		}

	};

	WebChromeClient mWebChromClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Ends the pull animation on the current top view, even if another view reported the
			// progress.
			if (newProgress == 100) {
				mPtrWebView.onRefreshComplete();
			}
		}
	};

	/**
	 * Exposed to page script as "android". Its calls come in on a WebView thread, so each one
	 * posts its work to the handler's UI thread.
	 */
	private class AndroidBridge {
		Context context;

		public AndroidBridge(Context context) {
			this.context = context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void androidGoBack() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					canGoBack();
				}

			});

		}

		@JavascriptInterface
		public void viewInBrowser(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialogS.Builder(context)
							.setTitle("提示")
							.setMessage("邮件已发送，可能需要几分钟后才能收到邮件，是否现在去邮箱激活？")
							.setCancelable(false)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (!TextUtils.isEmpty(url)
											&& url.contains("@")) {
										String mailUrl = "http://mail."
												+ url.substring(url
														.indexOf("@") + 1);
										Intent intent = new Intent(
												"android.intent.action.VIEW");
										intent.setData(Uri.parse(mailUrl));
										mContext.startActivity(intent);
									}
								}
							})
							.setNegativeButton("取消", null)
							.create()
							.show();
				}
			});
		}
	}
}
