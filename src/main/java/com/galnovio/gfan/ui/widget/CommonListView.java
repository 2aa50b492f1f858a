/*
 * RelativeLayout that inflates common_listview and wraps the CommonListViewUnit inside it under
 * the id baselistview. Almost every method forwards to that unit, while the adapter, size and
 * position are also kept here as plain values for callers to read back. After clear the unit
 * reference is null; only clear, getRealListView and setListSelector check for that, so every
 * other forwarding method needs the list still present.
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

public class CommonListView extends RelativeLayout {

    private CommonListViewUnit listView;
    /**
     * Same object passed to the list in setAdapter, kept as a BaseAdapter.
     */
    private BaseAdapter adapter;
    
    /**
     * Stored for callers only; nothing in this class reads size or position.
     */
    private int size = 0;
    
    private int position = 0;
    
	public CommonListView(Context context) {
		super(context);
		
		init(context);
	}
	
	public CommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.common_listview, null);
		addView(contentView);
		
		// The inflated view must hold a CommonListViewUnit with this id, or the cast fails.
		listView = (CommonListViewUnit)contentView.findViewById(R.id.baselistview);
	}
	
	public void changeFooter(View footer){
		// The old footer is removed first, so the list holds only the new one.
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
	
	public CommonListViewUnit getRealListView() {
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
		// -1 is passed as the state when the caller gives none.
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
	
    public void setOnNoDataListener(CommonListViewUnit.OnNoDataLoadListener listener) {
        listView.setOnNoDataLoadListener(listener);
    }
	
	public void setOnRefreshAndLoadListener(CommonListViewUnit.OnRefreshAndLoadListener refreshAndLoadListener){
		listView.setonRefreshAndLoadListener(refreshAndLoadListener);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener listener){
		listView.setOnScrollListener(listener);
	}
	
	/**
	 * Separate overload for the unit's own scroll callback, set through setMyOnScrollListener
	 * rather than the standard AbsListView listener.
	 */
	public void setOnScrollListener(CommonListViewUnit.MyOnScrollListener listener){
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
		// Drops both footer and header, leaving a plain list.
		listView.removeFooter();
		listView.removeHeader();
	}
}
