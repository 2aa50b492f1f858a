/*
 * A WebView that keeps pinch zoom but hides the zoom buttons. Newer platforms do this through
 * settings; older ones fetch the zoom controller by reflection and hide it on every touch. Touch
 * events are always reported as handled.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Method;

public class SupportScrollEventWebView extends WebView{
    public SupportScrollEventWebView(Context context) {
        super(context);
        disableZoomController();
    }
    public SupportScrollEventWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableZoomController();
    }
    public SupportScrollEventWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableZoomController();
    }
    /**
     * 禁用掉webview自身的缩放控件
     */ 
    private void disableZoomController() {
        WebSettings webSetting = getSettings();
        webSetting.setUseWideViewPort(true);
        // From Honeycomb on, built-in zoom stays enabled while display of the on-screen controls
        // is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSetting.setBuiltInZoomControls(true);
            webSetting.setDisplayZoomControls(false);
        } else { // 否则通过反射获取自带的缩放控件
            getControlls();
        }
    }

    /** webview自带的缩放控件 */
    private ZoomButtonsController zoomController = null;

    /**
     * get controllers from this webkit api
     */
    private void getControlls() {
        try {
            Class<?> webViewClass;
            // getZoomButtonsController is looked up by name on WebView. Any failure is printed and
            // leaves zoomController null, so onTouchEvent skips hiding it.
            webViewClass = Class.forName("android.webkit.WebView");
            Method getZoomButtonsController =
                webViewClass.getMethod("getZoomButtonsController");
            zoomController = (ZoomButtonsController) getZoomButtonsController.invoke(this, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return super.canScrollHorizontally(direction);
    }
    
    @Override
    /** when there is a touch event, or pinch event */
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView handles the event first, then the controller, if one was found, is hidden.
        // Returning true marks every event as consumed.
        super.onTouchEvent(event);
        if(zoomController!=null){
            zoomController.setVisible(false);
        }
        return true;
    }
}
