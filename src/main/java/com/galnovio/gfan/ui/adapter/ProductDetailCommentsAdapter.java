/*
 * Keeps a list of comment maps for a product detail page and renders each one as a row with
 * author, date and comment text, read from the "author", "date" and "comment" keys. Callers can
 * add entries in bulk at the end, insert one entry at the top, or replace the whole list. Each of
 * these calls notifyDataSetChanged so the list view redraws. A leading placeholder entry, whose
 * comment equals the hint_no_comments string, is dropped as soon as a real single comment is
 * added.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * gfan productdetail comments adapter<br>
 * 该适配器用来生成详情页评论。
 */
public class ProductDetailCommentsAdapter extends BaseAdapter {

    /**
     * Starts empty, but setData may swap in the caller's list or null, which is why getCount and
     * the add methods check for null.
     */
    ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>>();

    Activity activity;

    public ProductDetailCommentsAdapter(Context context) {
        super();
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
    }

    public void addData(ArrayList<HashMap<String, Object>> datas) {
        // A null or empty batch is ignored, so no redraw is triggered.
        if (mDataSource != null && datas != null && datas.size() != 0) {
            mDataSource.addAll(datas);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 添加一条数据
     * 
     * @param data
     */
    public void addData(HashMap<String, Object> data) {
        if (mDataSource == null) {
            return;
        }
        // Removes the "no comments" placeholder first, so adding comment C to [placeholder] gives
        // [C], not [C, placeholder].
        if (!mDataSource.isEmpty()) {
            HashMap<String, Object> item = mDataSource.get(0);
            if (((String) (item.get("comment"))).equals(activity
                    .getString(R.string.hint_no_comments))) {
                mDataSource.remove(0);
            }
        }
        // The newest single comment always goes to the top of the list.
        mDataSource.add(0, data);
        this.notifyDataSetChanged();
    }

    /**
     * 添加若干条目
     * 
     * @param dataList
     */
    public void addDataList(ArrayList<HashMap<String, Object>> dataList) {
        // Unlike addData(ArrayList), this assumes mDataSource is non-null.
        if (dataList == null || dataList.size() <= 0) {
            return;
        }
        mDataSource.addAll(dataList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSource == null ? 0 : mDataSource.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class Holder {
        public TextView mAuthor;

        public TextView mTime;

        public TextView mComment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder;
        // A new row is inflated and its three TextViews are cached in a Holder. A recycled row
        // takes that Holder back from its tag.
        if (convertView == null) {
            convertView = View.inflate(activity,
                    R.layout.market_list_item_comment, null);
            mHolder = new Holder();
            mHolder.mAuthor = (TextView) convertView
                    .findViewById(R.id.tv_author);
            mHolder.mTime = (TextView) convertView.findViewById(R.id.tv_time);
            mHolder.mComment = (TextView) convertView
                    .findViewById(R.id.tv_comment);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        HashMap<String, Object> obj = getItem(position);
        Utils.E("ProductDetailCommentsAdapter:obj " + obj);
        mHolder.mAuthor.setText((String) obj.get("author"));
        mHolder.mTime.setText((String) obj.get("date"));
        mHolder.mComment.setText((String) obj.get("comment"));
        return convertView;
    }

    public void setData(ArrayList<HashMap<String, Object>> data) {
        // Keeps the passed list by reference, so the caller's later changes show after the next
        // notify. Passing null gives an empty list.
        mDataSource = data;
        this.notifyDataSetChanged();
    }

}
