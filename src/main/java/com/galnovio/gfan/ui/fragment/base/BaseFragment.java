/*
 * Lightweight fragment-like lifecycle owned by a BaseView, which also supplies the Activity.
 * getView marks the instance added and, only on the first call after construction or onDestroy,
 * runs onAttach and then onCreateView and caches the result. onDestroy drops the cached view and
 * clears the added flag.
 */
package com.galnovio.gfan.ui.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galnovio.gfan.ui.view.base.BaseView;

public abstract class BaseFragment {

    private View view;
    private BaseView baseView;
    private boolean isAdded = false;

    private Bundle mBundle = new Bundle();

    public BaseFragment(BaseView baseView) {
        this.baseView = baseView;
    }
    
    public BaseFragment(BaseView baseView,Bundle bundle) {
        this.baseView = baseView;
        mBundle = bundle;
    }
    
    protected Activity getActivity() {
        return baseView.getActivity();
    }

    public abstract int getCode();

    public void onAttach(Activity activity) {

    }

    protected abstract View onCreateView();

    public final View getView() {
        isAdded = true;

        // A cached view skips onAttach and onCreateView, so both run once per view lifetime.
        if (view == null) {
            onAttach(baseView.getActivity());
            view = onCreateView();
        }

        return view;
    }

    public void onDestroy() {
        view = null;
        isAdded = false;
    }

    public boolean isAdded() {

        return isAdded;
    }

    public void onStart() {
    }

    public void onStop() {

    }

    public Bundle getArguments() {
        return mBundle;
    }
    
}
