/*
 * Shows a fixed grid of 20 colored keyword cells taken from a list of maps keyed by "text".
 * Tapping a non-empty cell runs a search in the fragment and reports a client event with the
 * keyword through MarketAPI. Each call to notifyDataSetChanged moves to the next page of 20
 * keywords, cycling through pages 0, 1 and 2. It also reverses the cell color order and reinstalls
 * the click listener.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchTabAdapter extends BaseAdapter{
	
	SearchFragment mSearchView ;
	
	Context mContext ;
	
	ArrayList<HashMap<String, Object>> mList  ;
	
	/**
	 * The current page, from 0 to 2. The cell at position p shows list index pageIndex*20+p.
	 */
	int pageIndex  = 0;
	
	static final int  pageNum = 20 ;
	
	/**
	 * Holds exactly pageNum colors, because getView indexes this array by cell position.
	 */
	private int colors[] = {
		R.color.search_div_0,
		R.color.search_div_1,
		R.color.search_div_2,
		R.color.search_div_3,
		R.color.search_div_4,
		R.color.search_div_5,
		R.color.search_div_6,
		R.color.search_div_7,
		R.color.search_div_8,
		R.color.search_div_9,
		R.color.search_div_10,
		R.color.search_div_11,
		R.color.search_div_12,
		R.color.search_div_13,
		R.color.search_div_14,
		R.color.search_div_15,
		R.color.search_div_16,
		R.color.search_div_17,
		R.color.search_div_18,
		R.color.search_div_19};
	
	GridView mGridView ;
	
	public SearchTabAdapter(SearchFragment mView,ArrayList<HashMap<String, Object>> list,GridView gridView){
		mSearchView = mView;
		mContext = mSearchView.getActivity();
		mList = list ;
		mGridView = gridView;

		init();
	}
	private void init(){
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// This listener is installed while pageIndex is still 0, so the position equals
				// the list index.
				if(position>=mList.size()){
					return;
				}
				String keyword = (String) mList.get(position).get("text");
				mSearchView.doSearch(keyword);
				MarketAPI.ClientEventReport(mContext, 6001, 2803, null, keyword);
			}
		});		
	}
	public void clear(){
		mSearchView = null;
		if(mList!=null){
			mList.clear();
		}
		mList = null;
		mGridView = null;
		mContext = null;
	}
	
	@Override
	public int getCount() {
		// The grid always has 20 cells. Cells past the end of the list are shown empty.
		return pageNum ;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Hodler mHodler ;
		if(convertView ==null){
			convertView = View.inflate(mContext, R.layout.search_div_item, null);
			mHodler = new Hodler();
			mHodler.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(mHodler);
		}else{
			mHodler = (Hodler) convertView.getTag();
		}
		// Cell color follows position. Each refresh reverses the array, so cell 0 then takes the
		// color cell 19 had.
		convertView.setBackgroundColor(mContext.getResources().getColor(colors[position]));
		// Example: with 45 keywords on page 2, cell 4 reads index 44 and cell 5 is blank.
		int temp = pageIndex*pageNum+position;
		if(temp< mList.size()){
			mHodler.tv.setText((String) mList.get(temp).get("text"));
		}else{
			mHodler.tv.setText("");
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The page moves on before the redraw: 0 to 1, 1 to 2, then 2 back to 0. The first call
		// after construction therefore shows page 1.
		pageIndex++;
		if(pageIndex>2){
			pageIndex = 0 ;
		}
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A cell past the end of the list is empty and searches nothing.
				int temp = position+pageIndex*pageNum;
				if(temp>=mList.size()){
					return;
				}
				String keyword = (String) mList.get(temp).get("text");
				mSearchView.doSearch(keyword);
				MarketAPI.ClientEventReport(mContext, 6001, 2803, null, keyword);
			}
		});
		// Builds a reversed copy of the colors instead of swapping them in place.
		int temp[] = new int[colors.length];
		int index = 0;
		for(int i = colors.length-1;i>=0;i--){
			temp[index] =colors[i];
			index++;
		}
		colors = temp;
		super.notifyDataSetChanged();
	}

	class Hodler{
		TextView tv ;
	}
	
}
