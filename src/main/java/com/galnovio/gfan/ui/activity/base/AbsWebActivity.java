/*
 * Shows one web page in a WebView and lets the page's script call back into the app.
 * setContentView finds the views, enables JavaScript, registers an AndroidBridge under the name
 * "android", installs the clients and loads the KEY_INTENT_URL extra plus getUrlParam(). The
 * WebViewClient callbacks and the retry button only send WEB_START, WEB_FINISH or WEB_ERROR to
 * handler. handler switches the progress bar and the no-network view on the main thread and then
 * calls the subclass hooks. Each page start stores mPageUrl and clears errorUrl, so the bridge and
 * the finish step judge each load on its own.
 */
package com.galnovio.gfan.ui.activity.base;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.activity.CardActivity;
import com.galnovio.gfan.ui.activity.CardDetailActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;

import java.util.HashMap;

public abstract class AbsWebActivity extends BaseActivity {

    private static final String TAG = AbsWebActivity.class.getSimpleName();

    /** 礼包列表 */
    public static final String VALUE_URL_CARD_LIST = "http://cards.example/market";

    /** 我的礼包 */
    public static final String VALUE_URL_CARD_BOX = "http://cards.example/box";

    /** 论坛 */
    public static final String VALUE_URL_GFAN_FORUM = "http://forum.example/api/token/get.php?token=";

    /** H5免费玩 */
    public static final String VALUE_URL_H5_GAME = "http://h5games.example/app2/entry.html";

    /** 礼包详情 */
    public static final String VALUE_URL_CARD_DETAIL = "http://cards.example/details/";
    
    /** web加载完成 */
    public static final int WEB_FINISH = 2;

    /** web加载开始 */
    public static final int WEB_START = 1;
    
    /** web加载失败 */
    public static final int WEB_ERROR = 3;

    /**
     * Extras: the URL to load, and for a gift detail screen the product id, package name, app name
     * and icon URL that androidJumpGiftDetail passes on.
     */
    public static final String KEY_INTENT_URL = "intent_url";

    public static final String KEY_INTENT_PID = "intent_pid";

    public static final String KEY_INTENT_PACKAGENAME = "intent_packagename";

    public static final String KEY_INTENT_APK_NAME = "intent_apk_name";

    public static final String KEY_INTENT_ICON_URL = "intent_icon_url";

	/**
	 * Put in front of a start URL that lacks it, and in front of the intent site in isOwnPage when
	 * that site has no scheme.
	 */
	private static final String HTTP_PREFIX = "http://"; 
	
    protected WebView webView;
    
    private View no_network;

    private Button btn_no_network;

    /**网络地址的非法链接*/
	protected HashMap<String, Integer> errorUrl = new HashMap<String, Integer>();

	/** The page the web view shows, as its engine last reported; read on the bridge thread. */
	private volatile String mPageUrl;
	
	/**
	 * Set true by the first WEB_FINISH and reset only in onDestroy; onKeyDown hands the back key
	 * to the page only once it is true.
	 */
	private boolean isFinish = false;
	
	private ProgressBar mProgressBar;

	private ProgressDialog progDlg;
	
	/**
	 * Starts HomeActivity in a new task when the FLOAT_NAVIGATION extra is 4; a missing extra
	 * reads as -1, and then nothing happens.
	 */
	private void goHome() {
		int func=getIntent().getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1);
    	switch (func) {
    	case 4:
    		Intent rec=new Intent();
    		rec.setClass(this, HomeActivity.class);
    		rec.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(rec);
    	    break;
    	}
    }
	
	/**子类是否需要通过url进行跳转，默认进行url跳转*/
	protected boolean shouldLoadUrl(){
		return true;
	}
    /**子类可追加的web设置*/
    protected void setUpOtherSettings(WebView webView){
    	
    }

    /**
     * handler calls these hooks on the main thread: onPageStarted after WEB_START,
     * onPageFinished() after WEB_FINISH, and onReceivedError after WEB_ERROR. The WebViewClient
     * calls the two-argument onPageFinished directly, with the finished URL.
     */
    protected void onPageStarted(){
    	
    }
    
    protected void onPageFinished(){
    	
    }

    protected void onPageFinished(WebView view, String url){
    	
    }

    protected void onReceivedError(){
    	
    }
    /**创建默认的ChromeClient*/
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient(){
        	@Override
        	public void onProgressChanged(WebView view, int newProgress){
        	}
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        		// Confirms every alert at once and returns true, so no dialog is shown and the
        		// page's alert() returns immediately.
        		result.confirm();
        		return true;
        	}
        };
    }
    
    /**
     * Suffix added to the intent URL on the first load and on retry; empty by default.
     */
    protected String getUrlParam(){
    	return "";
    }

    /** Whether the page shown is on the site that this screen was opened for. */
    protected boolean isOwnPage() {
    	String site = getIntent().getStringExtra(KEY_INTENT_URL);
    	return Utils.isSameSite(mPageUrl, site.contains("://") ? site : HTTP_PREFIX + site);
    }

    /**
     * Subclasses can return a different WebView; setContentView calls this after the layout is
     * set.
     */
    protected WebView findWebView() {
        return (WebView)findViewById(R.id.webView);
    }

    protected Object getJavascriptInterfaceObj() {
        return new AndroidBridge(this);
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isFinishLoad() {
        return isFinish;
    }

    @Override
    public void onBack(View v) {
        super.onBack(v);
    }

    @Override
    public void onBackPressed() {
         super.onBackPressed();
    }
    
    @Override  
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}  

    @Override
    protected void onDestroy() {
    	// Stops and blanks the WebView and drops the view references. A handler message that
    	// arrives later, such as the delayed WEB_ERROR from retry, then meets null views, and
    	// dispatchMessage swallows the resulting NullPointerException.
    	super.onDestroy();
		Utils.E(TAG + "   onDestroy:");
		if(webView!=null){
			webView.stopLoading();
			webView.clearView();
			webView=null;
		}
		if(progDlg!=null){
			progDlg.dismiss();
			progDlg=null;
		}
		isFinish = false;
		mProgressBar=null;
		no_network=null;
		btn_no_network=null;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a finished page gets the back key. For the card list URL, or in a
		// CardDetailActivity, the page's close_window() runs and the key is consumed; every other
		// case falls to the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && isFinish && webView != null) {
			if (getIntent().getStringExtra(KEY_INTENT_URL).equals(VALUE_URL_CARD_LIST)) {
				webView.loadUrl("javascript:close_window()");
			} else if (getClass() == CardDetailActivity.class) {
				webView.loadUrl("javascript:close_window()");
			} else {
				return super.onKeyDown(keyCode, event);
			}
    	} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
    public void setContentView(int layoutResID) {
    	
        super.setContentView(layoutResID);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        // The progress bar spins with LoadingDrawable instead of the platform's indeterminate
        // drawable.
        mProgressBar.setIndeterminateDrawable(new LoadingDrawable(this));
        no_network = findViewById(R.id.no_network);
        
        no_network.setVisibility(View.GONE);
        
        // webView must be set before the click listener and the clients below use it; findWebView
        // may be overridden.
        webView = findWebView();

        btn_no_network = (Button)findViewById(R.id.btn_no_network);
        
        btn_no_network.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Shows the spinner first. Without a network, WEB_ERROR follows 500 ms later, so
				// the spinner is seen briefly before the no-network view returns.
				handler.sendEmptyMessage(WEB_START);
				if(Utils.isNetworkAvailable(AbsWebActivity.this)){
					webView.loadUrl(getIntent().getStringExtra(KEY_INTENT_URL)+getUrlParam());
				}else{
					handler.sendEmptyMessageDelayed(WEB_ERROR, 500);
				}
			}
		});
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before any load, so the first page can already call the bridge.
        webView.addJavascriptInterface(getJavascriptInterfaceObj(), "android");
        webView.setWebChromeClient(createWebChromeClient());
        // Subclass settings run after the base ones, so they can replace the chrome client or
        // other settings.
        setUpOtherSettings(webView);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Utils.E(TAG + "   onPageFinished:");
				// The message is only queued, so the two-argument subclass hook below runs before
				// handler processes WEB_FINISH and before isFinish turns true.
				handler.sendEmptyMessage(WEB_FINISH);
				AbsWebActivity.this.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Utils.E(TAG + "   onPageStarted:");
				// Stored for isOwnPage; clearing errorUrl makes each load start with no recorded
				// failures.
				mPageUrl = url;
				errorUrl.clear();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Utils.E(TAG + "   onReceivedError:" + errorCode);
				// Records failingUrl with its code, so the following WEB_FINISH keeps the
				// no-network view; WEB_ERROR then shows that view.
				view.stopLoading();
				view.clearView();
				errorUrl.put(failingUrl, errorCode);
				handler.sendEmptyMessage(WEB_ERROR);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When shouldLoadUrl() is true, the link is loaded here and true is returned, so
				// the WebView does not load it a second time. When it is false, false is returned
				// and the WebView loads the link itself.
				if(shouldLoadUrl()){
					view.loadUrl(url);
				}
				return shouldLoadUrl();
			}

		});
		Utils.E(TAG+":   url:"+getIntent().getStringExtra(KEY_INTENT_URL));
		if(Utils.isNetworkAvailable(this)){
			handler.sendEmptyMessage(WEB_START);
			
			String url=getIntent().getStringExtra(KEY_INTENT_URL)+getUrlParam();
			if(!url.startsWith("javascript")){
				if(!url.startsWith(HTTP_PREFIX)){
					url=HTTP_PREFIX+url;
				}
			}
			webView.loadUrl(url);
		}else{
			// No network: no load is started, and only the no-network view is shown.
			handler.sendEmptyMessage(WEB_ERROR);
			
		}
	}

    /**
     * Methods exposed to page script. The WebView calls them on a background thread, so their UI
     * work is posted to handler.
     */
    private class AndroidBridge {
        Context context;

        public AndroidBridge(Context context) {
            this.context = context;
        }

        /** Runs a call of the page on the UI thread, and only for a page of this screen's site. */
        private void post(final Runnable call) {
        	// handler runs on the main thread. Its dispatchMessage sees what 0 for a posted
        	// runnable, matches no case and runs the runnable through super. The site check is
        	// made at that point, not when the page calls, so a call from a page that has since
        	// been left is dropped.
        	handler.post(new Runnable() {

				@Override
				public void run() {
					if (isOwnPage()) {
						call.run();
					}
				}
			});
        }
        
        @SuppressWarnings("unused")
		@JavascriptInterface
        public boolean isNetworkAvailable(){
        	// Answers directly on the calling thread, with no site check.
        	return Utils.isNetworkAvailable(context);
		}

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidCopy(final String str) {
        	post(new Runnable() {
				
				@Override
				public void run() {
					Utils.E(TAG + "   androidCopy:"+"str:"+str);
					ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		        	
		        	cmb.setText(str);
				}
			});
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void callAndroidFinish() {
        	post(new Runnable() {
				
				@Override
				public void run() {
					Utils.E(TAG + "   callAndroidFinish");
					// Closes this screen when a page of its own site asks.
					AbsWebActivity.this.finish();
				}
			});
        	
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void loadMoreDate(final String str){
        	handler.post(new Runnable() {

				@Override
				public void run() {
					if(Utils.isNetworkAvailable(context)){
						if(webView!=null){
							webView.loadUrl("javascript:getMoreData('"+ toJsStringContent(str) +"')");
						}
					}else{
						// A Toast duration of 0 equals Toast.LENGTH_SHORT.
						Toast.makeText(context, "啊哦，当前无网络，检查一下网络再试试呗~", 0).show();
					}
				}
			});
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidJumpGiftDetail(final String url,final String pid,final String name,final String packageName,final String title,final String iconUrl){
        	post(new Runnable() {
				
				@Override
				public void run() {
					Utils.E(TAG + "   androidJumpGiftDetail:"+"url:"+url +"   -pid:"+pid + "    -name:"+name + "    -packageName:"+packageName 
					+ "     -title:"+title + "   -iconUrl:"+iconUrl);
					// Opens CardDetailActivity, bringing an existing instance forward, and passes
					// the page's values under this class's extra keys, with the title under
					// KEY_INTENT_TITLE. startActivity here is BaseActivity's, which also adds the
					// page path.
					Intent intent = new Intent(AbsWebActivity.this,CardDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(AbsWebActivity.KEY_INTENT_URL, url);
					intent.putExtra(KEY_INTENT_TITLE, title);
					intent.putExtra(AbsWebActivity.KEY_INTENT_PID, pid);
					intent.putExtra(AbsWebActivity.KEY_INTENT_PACKAGENAME, packageName);
					intent.putExtra(AbsWebActivity.KEY_INTENT_APK_NAME, name);
					intent.putExtra(AbsWebActivity.KEY_INTENT_ICON_URL, iconUrl);
					startActivity(intent);
				}
			});
        	
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidJumpWeixin(){
        	post(new Runnable() {
				
				@Override
				public void run() {
					try{
					    Intent intent = new Intent();
		                // Starts the launcher activity of the named package in a new task. Any
		                // Throwable, for example when the package is not installed, ends in a
		                // short toast instead.
		                ComponentName cn = new ComponentName("com.tencent.mm",
		                        "com.tencent.mm.ui.LauncherUI");
		                intent.setAction(Intent.ACTION_MAIN);
		                intent.addCategory(Intent.CATEGORY_LAUNCHER);
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                intent.setComponent(cn);
		                startActivity(intent);  
					}catch (Throwable e){
						Toast.makeText(AbsWebActivity.this, "未找到微信", 0).show();
					}
				}
			});
        	
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidJumpAppDetail(final String pid,final String name){
        	post(new Runnable() {
				
				@Override
				public void run() {
					Utils.E(TAG + "   androidJumpAppDetail:"+"pid:"+pid + "   -name:"+name);
		        	Intent it = new Intent(AbsWebActivity.this, ProductDetailActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		// The keys here are literal strings rather than this class's KEY_INTENT_
		    		// constants.
		    		it.putExtra("extra.key.pid", pid);
					it.putExtra("extra.key.name", name);
					startActivity(it);
				}
			});
        	
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidJumpLogin(final String url){
        	post(new Runnable() {
				
				@Override
				public void run() {
					Utils.E(TAG + "   androidJumpLogin:"+"url:"+url);
					// Login opens in a CardActivity that shows the given URL under a fixed title.
					Intent intent = new Intent(AbsWebActivity.this,CardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(AbsWebActivity.KEY_INTENT_URL, url);
					intent.putExtra(KEY_INTENT_TITLE, "登陆");
					startActivity(intent);
				}
			});
        	
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidToast(final String str){
        	post(new Runnable() {
				
				@Override
				public void run() {
					Utils.E(TAG + "   androidToast:"+"str:"+str);
					Toast.makeText(AbsWebActivity.this, str, Toast.LENGTH_SHORT).show();
				}
			});
        }
        
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void androidShowIv1(final boolean bl){
        	post(new Runnable() {
				
				@Override
				public void run() {
					// Shows or hides the first top-right icon of the title bar that BaseActivity
					// found.
					if(bl){
			        	getIv1().setVisibility(View.VISIBLE);
			        }else{
			        	getIv1().setVisibility(View.GONE);
			        }
				}
			});
        }
    }
    
	private static String toJsStringContent(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Created without a Looper while the activity is constructed, so it runs on the main thread.
	 * It overrides dispatchMessage, not handleMessage, and calls super at the end so that
	 * runnables posted by AndroidBridge still run.
	 */
	private final Handler handler = new Handler() {

		/**
		 * 更新vIew界面显示
		 */
		public void dispatchMessage(Message msg) {
			Utils.E(TAG + "   what:"+msg.what);
			// The views are null before setContentView and after onDestroy; a message at those
			// times throws NullPointerException, which the empty catch ignores.
			try {
				switch (msg.what) {
				case WEB_START:
					no_network.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					onPageStarted();
					break;
				case WEB_FINISH:
					// isFinish turns true even after a failed load, because onPageFinished still
					// sends WEB_FINISH.
					isFinish = true;
					mProgressBar.setVisibility(View.INVISIBLE);
					// a failed load also reports its end: the no-network view stays
					if (errorUrl.isEmpty()) {
						no_network.setVisibility(View.GONE);
					}
					onPageFinished();
					break;
				case WEB_ERROR:
					// Hides the spinner and shows the no-network view, whose button starts the
					// load again.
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
}
