/*
 * Shows category items as list rows, and each row holds three category entries: one left cell and
 * two stacked right cells. getView inflates or reuses a row, binds the three entries' titles and
 * logos, and stores each CategoryInfo as the tag on its clickable container. The shared ViewHolder
 * listens on all three containers. Its onClick reads the tag, starts CategoryActivity for the
 * tapped entry, then reports and tracks the click. recycle clears the data and drops the inflater,
 * list and context, so the adapter must not be used afterwards.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.CategoryActivity;
import com.galnovio.gfan.vo.CategoryInfo;
import com.galnovio.gfan.vo.CategoryItemInfo;

import java.util.List;

public class CategoryExAdapter extends AbsAppCommonAdapter<CategoryItemInfo> {
    /**
     * Taken from the context's layout inflater service in both constructors; recycle sets it to
     * null.
     */
    private LayoutInflater mInflater;
    
    /**
     * Layout resource inflated for each new row; only the three-argument constructor sets it.
     */
    protected int mResource;
    
    public CategoryExAdapter(Context context) {
        super(context);
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CategoryExAdapter(Context context, List<CategoryItemInfo> data, int resource) {
        super(context, data);
        this.mResource = resource;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View newView(int position, ViewGroup parent) {
        return mInflater.inflate(mResource, parent, false);
    }

    /**
     * Empties the list in place and refreshes the view only when a list exists; a null list is
     * left alone and no notification is sent.
     */
    public void clearData() {
        if (mList != null) {
            mList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null instead of throwing when the list is missing or the position is at or past its
     * end; for example, position 3 in a list of 3 yields null.
     */
    public CategoryItemInfo getItem(int position) {
        return (mList == null || position >= mList.size()) ? null : mList.get(position);
    }

    /**
     * The row id is just the position, so ids shift when items are removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        // A new row gets a fresh holder that wires its click listeners once; a recycled row keeps
        // the holder already stored in its tag.
        if (convertView == null) {
            v = newView(position, parent);
            holder = new ViewHolder(v, position);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        v.setTag(holder);

        // With no data the row is returned unbound, before mList.get can be reached.
        if (isEmpty()) {
            return v;
        }
        
        CategoryItemInfo info = mList.get(position);
        holder.leftName.setText(info.getInfo_a().getTitle());
        holder.rightTopName.setText(info.getInfo_b().getTitle());
        holder.rightBottomName.setText(info.getInfo_c().getTitle());
        
        ImageUtils.download(mContext, info.getInfo_a().getLogo(), holder.leftImage,
                R.drawable.common_image_bg_middle_gray, R.drawable.common_image_bg_middle_gray);
        ImageUtils.download(mContext, info.getInfo_b().getLogo(), holder.rightTopImage,
                R.drawable.common_image_bg_middle_gray, R.drawable.common_image_bg_middle_gray);
        ImageUtils.download(mContext, info.getInfo_c().getLogo(), holder.rightBottomImage,
                R.drawable.common_image_bg_middle_gray, R.drawable.common_image_bg_middle_gray);
        // The click handler reads these tags, so each rebind makes a reused row open the entries
        // it now shows.
        holder.llLeft.setTag(info.getInfo_a());
        holder.llRightTop.setTag(info.getInfo_b());
        holder.llRightBottom.setTag(info.getInfo_c());
        return v;
    }

    @Override
    public boolean isEmpty() {
        // Treats a null or zero-size list as empty before deferring to the superclass check.
        if (mList == null || mList.size() == 0) {
            return true;
        }
        return super.isEmpty();
    }

    /**
     * clearData runs first, while mList is still set, and only then are the references dropped.
     */
    public void recycle() {
        clearData();
        mList = null;
        mInflater = null;
        mContext = null;
    }
    
    private class ViewHolder implements View.OnClickListener {
        ImageView leftImage;
        TextView leftName;
        View llLeft;
        
        ImageView rightTopImage;
        TextView rightTopName;
        View llRightTop;
        
        ImageView rightBottomImage;
        TextView rightBottomName;
        View llRightBottom;

        public ViewHolder(View v, int position) {
            leftImage = (ImageView) v .findViewById(R.id.left_image);
            leftName = (TextView) v .findViewById(R.id.left_name);
            llLeft = v .findViewById(R.id.ll_left);
            
            rightTopImage = (ImageView) v .findViewById(R.id.right_top_image);
            rightTopName = (TextView) v .findViewById(R.id.right_top_name);
            llRightTop = v .findViewById(R.id.ll_right_top);
            
            rightBottomImage = (ImageView) v .findViewById(R.id.right_bottom_image);
            rightBottomName = (TextView) v .findViewById(R.id.right_bottom_name);
            llRightBottom = v .findViewById(R.id.ll_right_bottom);
            
            llLeft.setOnClickListener(this);
            llRightTop.setOnClickListener(this);
            llRightBottom.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final CategoryInfo info = (CategoryInfo) v.getTag();
            // The launch runs from the view's message queue after this click callback returns.
            v.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mContext, CategoryActivity.class);
                    // REORDER_TO_FRONT brings an existing CategoryActivity instance forward
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("tagsId", info.getId());
                    intent.putExtra("intent_title", info.getTitle());
                    intent.putExtra("type", info.getType());
                    mContext.startActivity(intent);

                    MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(),
                            2402, null, info.getCategory_id());
                    Utils.trackEvent(mContext, "标签", String.format("点击标签[%s]", info.getTitle()));
                }
            });
        }
    }
}
