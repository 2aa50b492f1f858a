/*
 * RelativeLayout that inflates common_listview_ex and wraps the CommonListViewUnitEx inside it
 * under the id baselistview. Nearly all methods forward to that unit, while the adapter, size and
 * position are also held here as plain values for callers. Once clear has run the unit reference
 * is null; only clear, getRealListView and setListSelector guard against that, so the other
 * forwarding methods need the list still present.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.galnovio.gfan.R;

public class CommonListViewEx extends RelativeLayout {

    private CommonListViewUnitEx listView;
    /**
     * Same object handed to the list in setAdapter, kept as a BaseAdapter.
     */
    private BaseAdapter adapter;
    
    /**
     * Kept for callers only; this class never reads size or position itself.
     */
    private int size = 0;
    
    private int position = 0;
    
	public CommonListViewEx(Context context) {
		super(context);
		
		init(context);
	}
	
	public CommonListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.common_listview_ex, null);
		addView(contentView);
		
		// The inflated view must hold a CommonListViewUnitEx with this id, or the cast fails.
		listView = (CommonListViewUnitEx)contentView.findViewById(R.id.baselistview);
	}
	
	public void changeFooter(View footer){
		// Removing the current footer first leaves the list with only the new one.
		listView.removeFooter();
		listView.addFooterView(footer);
	}
	
    public void clear() {
        if (listView != null) {
            listView.clear();
            listView.getParent();
        }
        // Removes the inflated content, then drops the list and adapter references.
        this.removeAllViews();
        listView = null;
        adapter = null;
    }
	
	public BaseAdapter getAdapter() {
		return adapter;
	}

	public int getFirstVisiblePosition(){
		return listView.getFirstVisiblePosition();
	}
	
    public int getPosition() {
        return position;
    }
	
	public CommonListViewUnitEx getRealListView() {
        if (listView != null) {
            return listView;
        } else {
            return null;
        }
    }
	
	public int getSate(){
		return listView.getState();
	}
	
	public int getSize() {
		return size;
	}

	public void initDefault(){
		listView.initDefault();
	}
	
	public void onLoadCompleteShowNoData(){
		listView.onLoadCompleteShowNoData();
	}
	
	public void onLoadSuccess(){
		// With no state from the caller, -1 is passed on.
		listView.onLoadComplete(-1);
	}
	
	public void onLoadSuccess(int state){
		listView.onLoadComplete(state);
	}
	
	public void onNoNetWork(){
		listView.onNoNetWork();
	}
	
	public void onRefreshSuccess(){
		listView.onRefreshComplete();
	}
	
	public void setAdapter(ListAdapter adapter){
		// A ListAdapter that is not a BaseAdapter fails this cast before the list is touched.
		this.adapter = (BaseAdapter) adapter;
		listView.setAdapter(adapter);
	}
	
	public void setDetailTopView(RelativeLayout view){
		listView.setDetailTopView(view);
	}
	
	public void setHeadView(View view){
		listView.setHeadView(view);
	}
	
    public void setListSelector(int resid) {
        if (listView != null) {
            listView.setSelector(resid);
        }
    }
	
	public void setLoadable(boolean isLoadable){
		listView.setLoadable(isLoadable);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		listView.setOnItemClickListener(listener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
		listView.setOnItemLongClickListener(listener);
	}
	
    public void setOnNoDataListener(CommonListViewUnitEx.OnNoDataLoadListener listener) {
        listView.setOnNoDataLoadListener(listener);
    }
	
	public void setOnRefreshAndLoadListener(CommonListViewUnitEx.OnRefreshAndLoadListener refreshAndLoadListener){
		listView.setonRefreshAndLoadListener(refreshAndLoadListener);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener listener){
		listView.setOnScrollListener(listener);
	}
	
	/**
	 * Overload for the unit's own scroll callback, set through setMyOnScrollListener instead of
	 * the standard AbsListView listener.
	 */
	public void setOnScrollListener(CommonListViewUnitEx.MyOnScrollListener listener){
		listView.setMyOnScrollListener(listener);
	}

    public void setPosition(int position) {
        this.position = position;
    }
	
	public void setRecyclerListener(AbsListView.RecyclerListener listener){
		listView.setRecyclerListener(listener);
	}
	
	public void setRefreshable(boolean isRefreshable){
		listView.setRefreshable(isRefreshable);
	}
	
	public void setSize(int size) {
        this.size = size;
    }
	
	public void setToNomalListView(){
		// Removing both footer and header leaves a plain list.
		listView.removeFooter();
		listView.removeHeader();
	}
	
	/**
	 * Forwards the total item count to the unit; nothing here stores it.
	 */
	public void setTotalSize(int totalsize){
		listView.setTotalSize(totalsize);
	}
}
