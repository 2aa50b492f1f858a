/*
 * Base for home views that fetch their own data in load() and take API results as an ApiAsyncTask
 * request listener; onDestory and onStart just defer to BaseView.
 */
package com.galnovio.gfan.ui.view.base;

import android.content.Context;

import com.galnovio.gfan.common.network.ApiAsyncTask;

public abstract class AbsSimpleHomeView extends BaseView implements ApiAsyncTask.ApiRequestListener {

    public AbsSimpleHomeView(Context context) {
        super(context);
    }

    /**
     * Every request handled by this listener is answered with caching turned on.
     */
    @Override
    public boolean getCache() {
        return true;
    }

    protected abstract void load();

    @Override
    public void onDestory() {
        super.onDestory();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
