/*
 * Shared lifecycle for home views built on a Context rather than a fragment. The constructor runs
 * the subclass's onCreate, which is expected to set mContainer through setContentView;
 * findViewById searches only that container, so it works only after that call. isAdd is true after
 * construction and after onStart, and false after onDestory, which also drops the context,
 * inflater, container and bundle.
 */
package com.galnovio.gfan.ui.view.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.HomeUiManager;

public abstract class BaseView {

    protected Context mContext;
    protected LayoutInflater mInflater;

    protected View mContainer;

    private Bundle bundle;

    private boolean isAdd = false;

    public BaseView(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // A failure in onCreate is logged, not thrown, and the view is still marked added, so
        // mContainer can be null afterwards.
        try {
            onCreate();
        } catch (Exception e) {
            Utils.E("view instans " + e);
        }
        isAdd = true;
    }

    protected View findViewById(int id) {
        return mContainer.findViewById(id);
    }

    protected void finish() {
    	// Asks HomeUiManager to drop the view registered under this class's full name.
    	HomeUiManager.getInstance().removeView(getClass().getName());
    }

    public Activity getActivity() {
    	// Throws ClassCastException if the view was built with a context that is not an Activity.
    	return ((Activity) mContext);
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * 本View 业务CODE 请客户端自己设置
     * 
     * @return
     */
    public abstract int getCode();

    /**
     * 本View 业务type 请客户端自己设置
     * 
     * @return
     */
    public abstract int getType();

    public View getView() {
        return mContainer;
    }

    /**
     * 返回键处理
     */
    public void handlerViewGoBack() {
    }

    public boolean isAdd() {
        return isAdd;
    }

    /** 返回键是否处理 **/
    public boolean isHandlerViewGoBack() {
        return false;
    }

    protected abstract void onCreate();

    public void onDestory() {
        isAdd = false;
        if (bundle != null) {
            // The bundle is emptied before release, so any caller still holding it sees no
            // entries.
            bundle.clear();
        }
        bundle = null;
        mContext = null;
        mInflater = null;
        mContainer = null;
    }

    public void onResume() {
    }

    public void onStart() {
        isAdd = true;
    }

    public void onStop() {
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setContentView(int layout) {
        // Inflated with no parent, so the layout root is not attached to any view group.
        mContainer = mInflater.inflate(layout, null);
    }

    public void setContentView(View view) {
        mContainer = view;
    }

}
