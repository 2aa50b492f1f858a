/*
 * Shows one logo image per HappyInfo entry, recycling rows through a ViewHolder tag and falling
 * back to a shared gray placeholder.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.vo.HappyInfo;

import java.util.List;

public class HappyInfoAdapter extends AbsAppCommonAdapter<HappyInfo> {

    public HappyInfoAdapter(Context context, List<HappyInfo> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.happy_info_item, null);
            holder = new ViewHolder();
            holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String logo = mList.get(position).getLogo();
        // An empty or null logo sets the placeholder directly, which also replaces whatever image
        // a recycled row showed. Otherwise ImageUtils loads the URL, with the same gray drawable
        // passed for both of its drawable arguments.
        if (TextUtils.isEmpty(logo)) {
            holder.iv_logo.setImageResource(R.drawable.common_image_bg_middle_gray);
        } else {
            ImageUtils.download(mContext, logo, holder.iv_logo, R.drawable.common_image_bg_middle_gray,
                    R.drawable.common_image_bg_middle_gray);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView iv_logo;
    }
}
