/*
 * Binds one category list row per map in the inherited mDataSource list, filling a rating bar, an
 * icon loaded through ImageUtils.download, and the size, name and description text.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.ui.widget.MyRatingBar;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductCategoryAdapter extends CommonAdapter
{
    private Activity activity;

    private LayoutInflater inflater;

    public ProductCategoryAdapter(Context context, ArrayList<HashMap<String, Object>> data,
            int resource, String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        // The context must be an Activity; any other Context fails this cast.
        activity = (Activity) context;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount()
    {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Always returns null, so callers must read rows through getmDataSource instead.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call; convertView is never reused.
        View view = inflater.inflate(R.layout.category_list_item, null);
        ImageView logo = (ImageView) view.findViewById(R.id.iv_logo);
        TextView size = (TextView) view.findViewById(R.id.tv_size);
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        TextView description = (TextView) view.findViewById(R.id.tv_description);
        MyRatingBar rating = (MyRatingBar) view.findViewById(R.id.cat_list_item_hot);
        // The rating value may be any object whose string form parses as a float, such as 4 or
        // "3.5"; anything else throws NumberFormatException.
        rating.setRating(Float.valueOf(mDataSource.get(position).get("rating").toString()));
        ImageUtils.download(activity, (String) mDataSource.get(position).get("icon_url"), logo, 0,
                0);
        size.setText((String) mDataSource.get(position).get("size"));
        name.setText((String) mDataSource.get(position).get("name"));
        description.setText((String) mDataSource.get(position).get("description"));

        return view;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it appear after
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, Object>> getmDataSource()
    {
        return mDataSource;
    }

}
