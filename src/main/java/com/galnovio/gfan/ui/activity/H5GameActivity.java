/*
 * Hosts an HTML5 games page in a pull-to-refresh WebView, filling in the hooks of AbsWebActivity:
 * the WebView to use, a chrome client, extra settings, a JavaScript bridge object and a URL suffix
 * carrying the session token. When a page finishes loading, its title is copied to the toolbar
 * after rewriting. Script alerts and confirms appear as native dialogs. The back key walks the
 * WebView history before leaving the screen.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.ui.Listener.WebviewDownloadListener;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

/**
 * HTML5 GFAN H5游戏
 */
public class H5GameActivity extends AbsWebActivity {
    private String url;
    private PullToRefreshWebView mPtrWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target address is read from the intent extra "intent_url" after the base onCreate
        // has run.
        url = getIntent().getStringExtra("intent_url");
        setContentView(R.layout.activity_web_extend);
    }

    @Override
    protected WebView findWebView() {
        // The inner WebView is handed to the base class. The wrapper is kept so that
        // onProgressChanged can end the pull-to-refresh spinner.
        mPtrWebView = (PullToRefreshWebView)findViewById(R.id.webView);
        return mPtrWebView.getRefreshableView();
    }

    @Override
    protected boolean shouldLoadUrl() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        url = null;
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    /**
     * Matches titles that look like a web address: an optional http or https scheme, a dotted
     * host, an optional port and an optional path or query. Such titles are replaced before
     * display.
     */
    String regHref = "^\\s*((http(s)?://)|())\\w+(\\.\\w+)+((:\\d{1,5})|)(/\\w*)*(/\\w+\\.(\\w+|))?([\\w- ./?％&=]*)?";
    @Override
    protected void onPageFinished(WebView view, String url) {
        // Skipped once the screen is finishing. A title that looks like an address becomes the
        // fixed game-site name, and the listed brand text is swapped in place. A null title is
        // passed on unchanged.
        if(isFinishing()) return;
        CharSequence title = view.getTitle();
        if (title != null) {
            if (title.toString().matches(regHref)) {
                title = "机锋游戏";
            }
            if (title.toString().contains("9G游戏")) {
                title = title.toString().replace("9G游戏", "机锋游戏");
            }
        }
        getTvTitle().setText(title);
    }

    private class MyAndroidBridge {
        Context context;

        public MyAndroidBridge(Context context) {
            super();
            this.context = context;
        }

        @JavascriptInterface
        public boolean isGfanBrowser() {
            return true;
        }

        @JavascriptInterface
        public void share2Friends(String p1, String p2, String p3) {
        }

        @JavascriptInterface
        public String getToken() {
            // only the games site's own pages get the user's token
            return isOwnPage() ? Session.get(H5GameActivity.this).getUserToken() : "";
        }

    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        // Returning true from onJsAlert and onJsConfirm tells the WebView the dialog is handled
        // here. The page's script then waits until a button calls confirm or cancel on the
        // JsResult.
        return new WebChromeClient() {

            // 处理javascript中的alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //构建一个Builder来显示网页中的对话框
                AlertDialogS.Builder builder = new AlertDialogS.Builder(H5GameActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.create().show();
                return true;
            }
            //处理javascript中的confirm
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialogS.Builder builder = new AlertDialogS.Builder(H5GameActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only at 100 percent does the pull-to-refresh spinner stop, so a gesture-driven
                // reload spins until the page is fully loaded.
                if (newProgress == 100) {
                    mPtrWebView.onRefreshComplete();
                }

            }

        };
    }

    @Override
    protected void setUpOtherSettings(WebView view) {
        // Lets script open windows on its own, enables DOM storage and database storage, and
        // routes file downloads to WebviewDownloadListener.
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        view.setDownloadListener(new WebviewDownloadListener(this));
    }

    @Override
    protected Object getJavascriptInterfaceObj() {
        return new MyAndroidBridge(this);
    }

    @Override
    protected String getUrlParam() {
        // Appends the current session token as a query parameter to the URL the base class loads.
        return "?token=" + Session.get(this).getUserToken();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes one step back in the WebView history while there is one. Otherwise the base
        // key handling runs, which can leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
