/*
 * Binds localized game content. Each ContentInfo row shows a large banner with a title, a
 * description, and a small panel built from the nested ProductInfo: icon, download control, name,
 * hot rating and size. getView recycles rows through the Holder tag and setData fills them,
 * loading both image views through the base class's getAsyncBitMap. Every entry must carry a
 * non-null ProductInfo, since setData reads it without a check.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.widget.GameTimeView;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.ui.widget.MyRatingBar;
import com.galnovio.gfan.vo.ContentInfo;

import java.util.List;

public class LocalizationAdapter extends AbsAppCommonAdapter<ContentInfo> {

    public LocalizationAdapter(Context context, List<ContentInfo> list) {
        super(context, list);
    }

    /**
     * Static, so it holds no reference to the adapter. It reports both the banner and the icon as
     * its MyImageViews.
     */
    static class Holder implements MyHolder {
        View mSmallView;
        MyImageView mSmallIcon;
        TextView mSmallDownload;
        TextView mSmallName;
        MyRatingBar mSmallHot;
        TextView mSmallSize;

        MyImageView mBigImage;
        GameTimeView mBigTime;

        TextView mDescription;

        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[] { mSmallIcon, mBigImage };
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = View.inflate(mContext, R.layout.game_localization_item, null);

            holder.mBigImage = (MyImageView) view.findViewById(R.id.game_localization_item_big_image);
            holder.mBigTime = (GameTimeView) view.findViewById(R.id.game_localization_item_big_time);
            holder.mSmallView = view.findViewById(R.id.game_localization_item_small);
            holder.mSmallIcon = (MyImageView) view.findViewById(R.id.game_localization_item_icon);
            holder.mSmallDownload = (TextView) view.findViewById(R.id.game_localization_item_download_text);
            holder.mSmallName = (TextView) view.findViewById(R.id.game_localization_item_name);
            holder.mSmallHot = (MyRatingBar) view.findViewById(R.id.game_localization_item_hot);
            holder.mSmallSize = (TextView) view.findViewById(R.id.game_localization_item_size);
            holder.mDescription = (TextView) view.findViewById(R.id.game_localization_item_description);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        setData(holder, position);
        return view;
    }

    private void setData(Holder holder, int position) {

        ContentInfo ci = mList.get(position);
        holder.mBigImage.setImageUrl(ci.getLogo());
        getAsyncBitMap(holder.mBigImage);
        // The content title goes into the GameTimeView as plain text.
        holder.mBigTime.setText(ci.getTitle());

        // Download state, rating and size come from the nested product, not from the content
        // entry.
        setDownloadView(holder.mSmallDownload, ci.getProductinfo(), true);

        String name = ci.getName();
        // The content's own name wins. When it is null or empty, the product's name is shown
        // instead; for example, an entry with name "" shows the product name.
        if (TextUtils.isEmpty(name)) {
            name = ci.getProductinfo().getName();
        }
        holder.mSmallName.setText(name);

        holder.mSmallHot.setRating(ci.getProductinfo().getHot_rating());
        holder.mSmallSize.setText(ci.getProductinfo().getApp_size());

        holder.mDescription.setText(ci.getDescription());

        holder.mSmallIcon.setImageUrl(ci.getProductinfo().getIcon_url());
        getAsyncBitMap(holder.mSmallIcon);
    }
}
