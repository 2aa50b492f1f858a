/*
 * Lists favorited products as expandable rows. Each row shows icon, name, version, size and a
 * download control, plus a hidden option panel that offers details and removal from favorites.
 * getView binds the row, attaches this adapter as click listener on the row and on both option
 * views, and tags the option views with the row position. onClick then toggles the panel through
 * the Holder, opens ProductDetailActivity for the tagged position, or removes the tagged item from
 * the session's stored apps and from the list.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.List;

public class FavoriteListAdapter extends AbsAppCommonAdapter<ProductInfo> implements View.OnClickListener {

    public FavoriteListAdapter(Context context, List<ProductInfo> list) {
        super(context, list);
    }

    @Override
    public ProductInfo getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.favorite_item_wrapper_layout,
                    null);
            holder = new Holder();
            holder.common_item_icon = (MyImageView) convertView
                    .findViewById(R.id.common_item_icon);
            holder.tv_item_name = (TextView) convertView.findViewById(R.id.tv_item_name);
            holder.tv_item_oldversion = (TextView) convertView.findViewById(R.id.tv_item_oldversion);
            holder.tv_item_newversion = (TextView) convertView
                    .findViewById(R.id.tv_item_newversion);
            holder.tv_item_size = (TextView) convertView
                    .findViewById(R.id.tv_item_size);
            holder.tv_operation = (TextView) convertView
                    .findViewById(R.id.tv_operation);
            holder.iv_item_detail = (ImageView) convertView
                    .findViewById(R.id.iv_item_detail);
            holder.ll_option = (LinearLayout) convertView
                    .findViewById(R.id.ll_option);
            holder.tv_option_deatil = (TextView) convertView
                    .findViewById(R.id.tv_option_deatil);
            holder.tv_option_cancel_favorite = (TextView) convertView
                    .findViewById(R.id.tv_option_cancel_favorite);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ProductInfo info = getItem(position);

        holder.common_item_icon.setImageUrl(info.getIcon_url());
        getAsyncBitMap(holder.common_item_icon);

        holder.tv_item_name.setText(info.getName());

        // Packages in the session's update list show the installed version followed by the new
        // one. For example, installed 1.2 with a catalog 1.3 renders the label_version text for
        // 1.2 and then "->1.3".
        if (mSession.getUpdateList().containsKey(info.getPackagename())) {
            PackageManager pm = mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(info.getPackagename(), 0);
                holder.tv_item_oldversion
                        .setText(mContext.getString(R.string.label_version, pi.versionName));
                holder.tv_item_newversion.setText("->" + info.getVersion_name());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                holder.tv_item_oldversion
                        .setText(mContext.getString(R.string.label_version, info.getVersion_name()));
                holder.tv_item_newversion.setText("");
            }
        } else {
            // Clearing the new-version text matters here because a reused row may still show the
            // arrow from an updatable item.
            holder.tv_item_oldversion
                    .setText(mContext.getString(R.string.label_version, info.getVersion_name()));
            holder.tv_item_newversion.setText("");
        }

        holder.tv_item_size.setText(info.getApp_size());

        setDownloadView(holder.tv_operation, info, true);

        // Expanded state lives on the Holder, so it belongs to the reused row view; the panel and
        // the arrow are both reapplied from it on every bind.
        holder.ll_option.setVisibility(holder.isExpanded ? View.VISIBLE : View.GONE);
        holder.iv_item_detail
                .setImageResource(holder.isExpanded ? R.drawable.up_arrow : R.drawable.down_arrow);
        holder.iv_item_detail.setTag(holder);
        // Positions are refreshed on every bind, so after a removal and notifyDataSetChanged the
        // option views carry the shifted indices.
        holder.tv_option_deatil.setTag(position);
        holder.tv_option_cancel_favorite.setTag(position);
        convertView.setOnClickListener(this);
        holder.tv_option_deatil.setOnClickListener(this);
        holder.tv_option_cancel_favorite.setOnClickListener(this);

        return convertView;
    }

    static class Holder implements MyHolder {

        MyImageView common_item_icon;

        TextView tv_item_name;

        TextView tv_item_oldversion;

        TextView tv_item_newversion;

        TextView tv_item_size;

        TextView tv_operation;

        TextView tv_option_deatil;

        TextView tv_option_cancel_favorite;

        ImageView iv_item_detail;

        LinearLayout ll_option;

        /**
         * Toggled by onClick and read in getView; starts false for each new Holder.
         */
        boolean isExpanded;

        ImageView mCornerMark;

        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[] { common_item_icon };
        }
    }

    @Override
    public void onClick(View v) {
        Holder holder = null;
        switch (v.getId()) {
            // Expects the clicked view's tag to be a Holder, as getView sets on convertView; the
            // toggle updates the arrow and panel directly, without a data refresh.
            case R.id.favorite_item:
                holder = (Holder) v.getTag();
                holder.isExpanded = !holder.isExpanded;
                holder.iv_item_detail
                        .setImageResource(holder.isExpanded ? R.drawable.up_arrow
                                : R.drawable.down_arrow);
                holder.ll_option.setVisibility(holder.isExpanded ? View.VISIBLE : View.GONE);
                break;
            case R.id.tv_option_deatil:
                // The tag is the boxed position set in getView; the cast unboxes it for the list
                // lookup.
                int position = (Integer) v.getTag();
                ProductInfo info = mList.get(position);
                Intent intent = new Intent(mContext,
                        ProductDetailActivity.class);
                intent.putExtra("detail_source_ui_id", 4);
                intent.putExtra("extra.key.pid", info.getId());
                intent.putExtra("extra.key.source.type", info.getSource_type());
                intent.putExtra("extra.key.name", info
                        .getName());
                mContext.startActivity(intent);
                break;
            case R.id.tv_option_cancel_favorite:
                int pos = (Integer) v.getTag();
                ProductInfo info1 = mList.get(pos);
                // Removal happens in the session first, keyed by package name, then from the list
                // by index. For example, cancelling position 1 of three items drops the second
                // one, and the former third item is rebound at position 1.
                mSession.removeStoreApps(info1.getPackagename());
                mList.remove(pos);
                notifyDataSetChanged();
                break;
        }

    }

}
