/*
 * Base for list screens: onCreateView builds a CommonListView and takes its pull-to-refresh flag,
 * head view and adapter from the subclass. It makes the adapter the list's scroll and recycler
 * listener, and makes this fragment the refresh/load and item-click listener. BaseFragment.getView
 * calls onAttach before onCreateView, so the type read from the arguments bundle is ready before
 * the list exists. onStart and onStop add and remove the adapter's observer. onDestroy clears the
 * list and adapter and drops every reference, so the view must be rebuilt before it is used again.
 */
package com.galnovio.gfan.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.adapter.AbsAppCommonAdapter;
import com.galnovio.gfan.ui.view.base.BaseView;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;

public abstract class AbsListAppFragment extends BaseFragment implements
        CommonListViewUnit.OnRefreshAndLoadListener, AdapterView.OnItemClickListener {

    private CommonListView mListView;
    protected Context mContext;
    private AbsAppCommonAdapter mAdapter;
    /**
     * List type read once in onAttach from the arguments bundle under the key given by getTypeKey.
     * Bundle.getInt yields 0 when that key was never stored.
     */
    protected int type;

    @Override
    public int getCode() {
        return 0;
    }

    protected AbsListAppFragment(BaseView baseView) {
        super(baseView);
    }

    protected AbsListAppFragment(BaseView baseView, Bundle bundle) {
        super(baseView, bundle);
    }

    /**
     * Subclasses override this to name the bundle key their creating view wrote the type under.
     */
    protected String getTypeKey() {
        return "";
    }

    protected AbsAppCommonAdapter getAdapter() {
        return mAdapter;
    }

    protected CommonListView getListView() {
        return mListView;
    }

    @Override
    public void onAttach(Activity activity) {
        mContext = activity;
        type = getArguments().getInt(getTypeKey());
    }

    @Override
    protected View onCreateView() {

        // Runs only once per view lifetime, because BaseFragment.getView caches the result until
        // onDestroy.
        mListView = new CommonListView(getActivity());
        mListView.initDefault();
        mListView.setRefreshable(pullToReFresh());
        mListView.setHeadView(createHeadView());
        mListView.setListSelector(R.color.transparent);

        // The adapter is created after the list is configured and is then wired into three
        // listener roles.
        mAdapter = createCommonAdapter();
        mAdapter.setActivity(getActivity());
        mListView.setAdapter(mAdapter);
        // The cast requires every adapter from createCommonAdapter to also implement
        // CommonListViewUnit.MyOnScrollListener; any other adapter throws ClassCastException here.
        mListView.setOnScrollListener((CommonListViewUnit.MyOnScrollListener) mAdapter);
        mListView.setRecyclerListener(mAdapter);
        mListView.setOnRefreshAndLoadListener(this);
        mListView.setOnItemClickListener(this);

        // Hook that receives the fully wired list just before it is returned; the default does
        // nothing.
        doOther(mListView);
        return mListView;
    }

    protected void doOther(ViewGroup listView) {

    }

    protected abstract boolean pullToReFresh();

    protected abstract View createHeadView();

    protected abstract AbsAppCommonAdapter createCommonAdapter();

    @Override
    public void onLazyLoad() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first and resets the cached view and the added flag. The list and
        // adapter are then cleared and nulled, so a later getView builds fresh ones.
        if (mListView != null) {
            mListView.clear();
        }
        mListView = null;
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mAdapter = null;
        }
        mContext = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null) {
            mAdapter.addObserver();
        }
        // Sends an idle scroll state to the inner list, so its scroll listener (the adapter) runs
        // as if scrolling had just stopped. This needs mListView to exist, which is only true
        // after getView has built the view.
        mListView.getRealListView().onScrollStateChanged(
                mListView.getRealListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.removeObserver();
        }
        System.gc();
    }

}
