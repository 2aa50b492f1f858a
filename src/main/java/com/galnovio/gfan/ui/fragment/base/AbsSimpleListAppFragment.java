/*
 * Adds request handling and paging on top of AbsListAppFragment: subclasses implement load to
 * start a request and getDataFromResult to turn a response into a list. Pull-to-refresh sets
 * isRefresh, rewinds mStartPosition, disables the cache and calls load. onStart reloads with the
 * cache when the list is in state 3. onSuccess routes by method code to setBanner or
 * adapterAddData, which either appends a page or replaces the adapter data. onError closes
 * whichever indicator is running and shows the no-network state. Clicks are shifted by one before
 * reaching onMyItemClick.
 */
package com.galnovio.gfan.ui.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.view.base.BaseView;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;

import java.util.List;

public abstract class AbsSimpleListAppFragment extends AbsListAppFragment implements ApiAsyncTask.ApiRequestListener{

    /**
     * Paging offset that is reset to 0 when the view is built and on every refresh.
     */
    protected int mStartPosition;

    protected int mSize;
    
    protected int mTotalSize;
    
    private static final String TAG = AbsSimpleListAppFragment.class.getSimpleName();

    /**
     * True from onRefresh until the next onLazyLoad or state-3 reload in onStart. It decides
     * refresh versus load completion in onError, and replace versus append in adapterAddData.
     */
    private boolean isRefresh = false;
    
    /**
     * Exposed through getCache. It is false after a pull-to-refresh and set back to true by the
     * reload in onStart.
     */
    private boolean isCache = true;
    
    /**
     * Holds the method code of the last successful response other than 35.
     */
    private int mMethod;
    
    @Override
    public boolean getCache() {
        return isCache;
    }
    
    protected AbsSimpleListAppFragment(BaseView baseView) {
        super(baseView);
    }

    protected AbsSimpleListAppFragment(BaseView baseView,Bundle bundle) {
        super(baseView,bundle);
    }
    
    abstract protected void load();
    
    abstract protected List getDataFromResult(int id,Object obj);
    
    protected boolean createTabDivider(){
        
        return false;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.E(TAG + "onAttach");
    }

    @Override
    protected View onCreateView() {
        View mView = super.onCreateView();

        // Counters are reset here because the view may be rebuilt after onDestroy on the same
        // instance.
        mTotalSize = 0;
        mStartPosition = 0;

        long start = System.currentTimeMillis();

        Utils.E(TAG + "onCreateView");
        
        // When a subclass asks for a tab divider, the list is wrapped in a vertical LinearLayout
        // with a 2dp divider on top. The wrapper is returned instead of the bare list.
        if (createTabDivider()) {

            LinearLayout localLinearLayout = new LinearLayout(mContext);
            localLinearLayout.setOrientation(LinearLayout.VERTICAL);

            // add divider
            View divider = new View(mContext);

            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Utils.dip2px(mContext, 2.0F)));

            divider.setBackgroundResource(R.drawable.top_personal_divider);

            localLinearLayout.addView(divider);

            // add listview
            localLinearLayout.addView(mView);

            mView = localLinearLayout;
            
        }
        
       
        return mView;
    }

    @Override
    public void onDestroy() {
        Utils.E(TAG + "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onError(int method, int statusCode, Object obj) {

        Utils.E(TAG + "onError:  method:" + method + "  statusCode:"
                + statusCode);

        // isAdded is false after onDestroy, so responses arriving once the view is torn down are
        // ignored instead of touching a null list.
        if (isAdded()) {
            if (isRefresh) {
                getListView().onRefreshSuccess();
            } else {
                getListView().onLoadSuccess();
            }
            getListView().onNoNetWork();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int positin,
            long id) {
        // Subtracts one before forwarding, so a row reported at position 1 reaches onMyItemClick
        // as 0.
        onMyItemClick(parent,view,positin - 1,id);
    }
    
    abstract protected void onMyItemClick(AdapterView<?> parent, View view, int positin,
        long id);

    @Override
    public void onLazyLoad() {
        // Only marks the next response as a page load; it does not call load itself.
        isRefresh = false;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    @Override
    public void onRefresh() {
        
        // The flags are set before load so that the response handlers already see a refresh.
        // adapterAddData then replaces the data instead of appending.
        isRefresh = true;

        mStartPosition = 0;

        isCache = false;
        
        load();
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.E(TAG + "onStart");

        // list is showing the no-network state
        if (3 == getListView().getSate()) {
            
            // Retries with the cache allowed and treats the response as a normal load, not a
            // refresh.
            isCache = true;
            isRefresh = false;
            
            load();
        }
    }

    @Override
    public void onSuccess(int method, Object obj) {

        Utils.E(TAG + "onSuccess:  method:" + method + "  Object:"
                + obj);

        if (isAdded()) {
            
            // Code 35 is left out so that mMethod keeps tracking list responses rather than the
            // banner.
            if (35 != method) {
                mMethod = method;
            }

            switch (method) {
                case 35:
                    setBanner(method,obj);
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 49:
                    adapterAddData(method,obj);
                    break;
                default:
                    break;
            }
        }
    }
    
    protected List setBanner(int method,Object obj){

        return null;
    }
    
    protected boolean haveBanner(){
        
        return false;
    }

    protected void onResumeData(int method,List mList){
        
    }
    
    protected List adapterAddData(int method,Object obj) {

        List mList = null;

        // Appending happens only when the adapter already holds at least one item and no refresh
        // is in progress. For example, the first response or any refresh takes the replace branch,
        // while a second page arriving with 20 items shown is appended.
        boolean isTrue = (getAdapter().getData() != null)
                && (getAdapter().getData().size() >= 1) && !isRefresh;
        
        if (isTrue) {
            // In any state other than 4, a page response that would be appended is dropped without
            // changing the adapter.
            switch (getListView().getSate()) {
                // list is in the loading state
                case 4:
                    getListView().onLoadSuccess();
                    mList = getAdapter().addData(getDataFromResult(method,obj));
                    break;
                default:
                    
                    break;
            }
        } else {
            if (isRefresh) {
                getListView().onRefreshSuccess();
            }

            // Replaces the adapter contents. onResumeData then receives the list that setData
            // returned, so subclasses can react to a fresh data set.
            mList = getAdapter().setData(getDataFromResult(method,obj));
            onResumeData(method,mList);
        }
        
        return mList;
    }

    /**
     * Same idle-scroll nudge as onStart, but it checks for a missing list or inner list first and
     * does nothing in that case.
     */
    public void myStart(){
        
        CommonListView mListView = getListView();
        
        if (mListView != null) {
            CommonListViewUnit mListViewUnit = mListView.getRealListView();
            if (mListViewUnit != null) {
                mListViewUnit.onScrollStateChanged(mListViewUnit,
                        AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    }
    
    /**
     * Jumps the inner list back to its first row, but only while the view exists. Any exception is
     * caught and logged.
     */
    public void tabOnClick(int position) {
        try {
                if(isAdded()) {
                    CommonListViewUnit view = getListView().getRealListView();
                    view.setSelection(0);
                }
        } catch (Exception e) {
            Utils.E(TAG + e);
        }
    }
    
}
