/*
 * Binds the hot-products ranking list: each row shows a one-based rank tab, the icon, a download
 * control, the name, the hot rating, the size and a short description. getView reuses recycled
 * rows through the Holder tag, and setData fills them from mList at the same position. The icon is
 * loaded through the base class's getAsyncBitMap and the download label through its
 * setDownloadView.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.List;

/**
 * @class HotAdapter
 * @brief Adapter for hot's products
 */
public class HotAdapter extends AbsAppCommonAdapter<ProductInfo> {

    public HotAdapter(Context context, List<ProductInfo> list) {
        super(context, list);
    }

    /**
     * Holds one row's views; the icon is the only MyImageView it reports.
     */
    private class Holder implements MyHolder {
        public MyImageView mSmallIcon;
        public TextView mSmallDownload;
        public TextView mSmallName;
        public MyRatingBar mSmallHot;
        public TextView mSmallSize;
        public TextView mTab;
        public TextView mSmallDescription;

        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[] { mSmallIcon };
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = View.inflate(mContext, R.layout.game_hot_item, null);

            holder.mTab = (TextView) view.findViewById(R.id.game_hot_item_tab);
            holder.mSmallIcon = (MyImageView) view.findViewById(R.id.game_hot_item_icon);

            holder.mSmallDownload = (TextView) view.findViewById(R.id.game_hot_item_download_text);
            holder.mSmallName = (TextView) view.findViewById(R.id.game_hot_item_name);
            holder.mSmallHot = (MyRatingBar) view.findViewById(R.id.game_hot_item_hot);
            holder.mSmallSize = (TextView) view.findViewById(R.id.game_hot_item_size);

            holder.mSmallDescription = (TextView) view.findViewById(R.id.game_hot_item_description);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        setData(holder, position);
        return view;
    }

    private void setData(Holder holder, int position) {

        ProductInfo info = mList.get(position);

        Resources res = mContext.getResources();
        // position + 1 is added before the string concatenation, so position 0 shows "1". The
        // fourth background and black text are the defaults, and the first three positions swap in
        // their own backgrounds with white text. For example, position 0 shows 1 on number_tab1 in
        // white, and position 5 shows 6 on number_tab4 in black. Both background and color are set
        // on every bind, so a recycled row never keeps a top-three look.
        holder.mTab.setText(position + 1 + "");
        holder.mTab.setBackgroundResource(R.drawable.number_tab4);
        if (position < 3) {
            holder.mTab.setTextColor(res.getColor(R.color.white));
            if (position == 0)
                holder.mTab.setBackgroundResource(R.drawable.number_tab1);
            else if (position == 1)
                holder.mTab.setBackgroundResource(R.drawable.number_tab2);
            else if (position == 2)
                holder.mTab.setBackgroundResource(R.drawable.number_tab3);
        } else
            holder.mTab.setTextColor(res.getColor(R.color.black));

        String iconUrl = info.getIcon_url();
        holder.mSmallIcon.setImageUrl(iconUrl);
        getAsyncBitMap(holder.mSmallIcon);

        setDownloadView(holder.mSmallDownload, info, true);

        holder.mSmallName.setText(info.getName());
        holder.mSmallHot.setRating(info.getHot_rating());
        holder.mSmallSize.setText(info.getApp_size());
        holder.mSmallDescription.setText(info.getShort_description());
    }

}
