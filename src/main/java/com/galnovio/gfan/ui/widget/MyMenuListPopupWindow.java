/*
 * A popup menu that shows a list of strings, one row per entry, and relays row clicks to a
 * MenuListPopupItemListener. The constructor inflates pop_list, sizes the popup and binds the
 * inner adapter to the strings array. setMenuListPopupItemListener then wires the clicks through.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;

public class MyMenuListPopupWindow extends PopupWindow {
	
	/**
	 * Backs the adapter directly; its length is the row count, so it must be non-null before the
	 * list is shown.
	 */
	String[] source = null;
	
	Context mContext = null;
	
	ListView lv;
	
	MenuListPopupItemListener mMenuListPopupItemListener;
	
	public MyMenuListPopupWindow(Context context, String[] sources) {

        super(context);
        this.mContext = context;
        this.source = sources;
        View contentView = View.inflate(mContext, R.layout.pop_list,
                null);
        
        lv = (ListView) contentView.findViewById(R.id.lv);
        this.setContentView(contentView);
        // 150 dp converted to pixels for the screen density; the height follows the list's
        // content.
        this.setWidth(Utils.dip2px(mContext, 150.0F));
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable with a non-null, fully transparent background lets a
        // touch outside the popup close it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(0));
        
        lv.setAdapter(new MyBaseAdapter()); 
    }

    public void setMenuListPopupItemListener(
    		MenuListPopupItemListener menuListPopupItemListener) {
        this.mMenuListPopupItemListener = menuListPopupItemListener;
        // Without this call, row clicks are not forwarded; the wrapper passes all four arguments
        // through unchanged.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	mMenuListPopupItemListener.onItemClick(parent, view,
                        position, id);
            }

        });
    }
    
    class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return source.length;
		}

		@Override
		public Object getItem(int position) {
			// No item objects or ids are provided, so listeners should use position to index the
			// strings.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if(convertView == null) {
				convertView = View.inflate(mContext, R.layout.search_his_item, null);
				textView = (TextView) convertView.findViewById(R.id.tv);
				
				// The first row gets the up arrow and the others the down arrow, set only when a
				// row view is first inflated.
				if (position == 0) {
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.compare_up, 0);
				}else {
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.compare_down, 0);
				}
				
				// The TextView is cached as the tag, so recycled rows skip findViewById.
				convertView.setTag(textView);
			}else {
				textView = (TextView) convertView.getTag();
			}
			textView.setText(source[position]);
			return convertView;
		}
    	
    }

    public interface MenuListPopupItemListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

}
