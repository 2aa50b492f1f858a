package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 列表适配器：每行是一个 map，mFrom[i] 键的值绑定到 id 为 mTo[i] 的控件。"place_holder" 为 true 的行
 * 用分隔布局显示且不可点击。每个绑定的控件都以行号（Integer）为 tag，ViewBinder 先于默认绑定执行。
 */
public class AppListAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, Object>> mDataSource;
    private LayoutInflater mInflater;
    private int mResource;
    private int mDividerResource;
    private String[] mFrom;
    private int[] mTo;
    private boolean mHasGroup;
    private ViewBinder mViewBinder;

    /**
     * The list is used as given, not copied. Null data becomes an empty list.
     */
    public AppListAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
            String[] from, int[] to) {
        mDataSource = (data == null) ? new ArrayList<HashMap<String, Object>>() : data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return (position >= mDataSource.size()) ? null : mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(mHasGroup && isPlaceHolder(position));
    }

    /**
     * Returning false makes the list ask isEnabled per row, so place-holder rows are not clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Place-holder rows use their own layout, so a recycled divider never reaches a normal row.
        return (mHasGroup) ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (mHasGroup && isPlaceHolder(position)) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = newView(position, parent);
        } else {
            view = convertView;
        }
        bindView(position, view);
        return view;
    }

    private boolean isPlaceHolder(int position) {
        Object obj = mDataSource.get(position).get("place_holder");
        return (obj == null) ? false : (Boolean) obj;
    }

    /**
     * Inflates the row and keeps the views of mTo, in that order, as the view's tag.
     */
    private View newView(int position, ViewGroup parent) {
        View view;
        if (mHasGroup && isPlaceHolder(position)) {
            view = mInflater.inflate(mDividerResource, parent, false);
        } else {
            view = mInflater.inflate(mResource, parent, false);
            // Buttons and check boxes in the row keep their own clicks, and the row still gets
            // item clicks.
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }

        final int count = mTo.length;
        final View[] holder = new View[count];
        for (int i = 0; i < count; i++) {
            holder[i] = view.findViewById(mTo[i]);
        }
        view.setTag(holder);
        return view;
    }

    /**
     * A null value hides its view. The tag is set before the binder runs, because binders read it
     * as the row id.
     */
    private void bindView(int position, View view) {
        final HashMap<String, Object> data = mDataSource.get(position);
        final View[] holder = (View[]) view.getTag();
        final int count = mTo.length;
        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v == null) {
                continue;
            }
            final Object bindData = data.get(mFrom[i]);
            if (bindData == null) {
                v.setVisibility(View.GONE);
                continue;
            }
            v.setVisibility(View.VISIBLE);
            v.setTag(Integer.valueOf(position));
            boolean bound = false;
            if (mViewBinder != null) {
                bound = mViewBinder.setViewValue(v, data, position, bindData);
            }
            if (!bound) {
                // Checkable comes first, since a CheckBox is also a TextView.
                if (v instanceof Checkable) {
                    if (bindData instanceof Boolean) {
                        ((Checkable) v).setChecked((Boolean) bindData);
                    }
                } else if (v instanceof TextView) {
                    ((TextView) v).setText(bindData instanceof CharSequence ? (CharSequence) bindData
                            : bindData.toString());
                } else if (v instanceof ImageView) {
                    if (bindData instanceof Integer) {
                        ((ImageView) v).setImageResource((Integer) bindData);
                    } else if (bindData instanceof Drawable) {
                        ((ImageView) v).setImageDrawable((Drawable) bindData);
                    }
                } else {
                    throw new IllegalStateException(v.getClass().getName()
                            + " is not a view that can be bound by this adapter");
                }
            }
        }
    }

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    public void setContainsPlaceHolder(boolean has) {
        mHasGroup = has;
    }

    public void setPlaceHolderResource(int resId) {
        mDividerResource = resId;
    }

    /**
     * data is the whole row map and textRepresentation the value bound to view. Return true when
     * the view has been bound.
     */
    public static interface ViewBinder {
        boolean setViewValue(View view, Object data, int position, Object textRepresentation);
    }
}
