package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 以 HashMap 为行数据的通用适配器：from 中每个键的值绑定到 to 中对应 id 的控件上。
 * 子类通过 mDataSource 直接读写行数据，改动后调用 notifyDataSetChanged。
 */
public class CommonAdapter extends SimpleAdapter {

    protected Context mContext;

    /**
     * The list is used as given, not copied.
     */
    protected ArrayList<HashMap<String, Object>> mDataSource;

    public CommonAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
            String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
        mDataSource = data;
    }
}
