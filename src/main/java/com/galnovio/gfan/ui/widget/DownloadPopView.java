/*
 * Shows recommended products in a full-width popup that slides in from the bottom, with rows
 * supplied by the given adapter. Tapping a row reports a client event and opens the product detail
 * screen with the product's id, source type and name and the download page path. The cancel image
 * dismisses the popup.
 */
package com.galnovio.gfan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.vo.ProductInfo;

@SuppressLint("ViewConstructor")
public class DownloadPopView extends PopupWindow implements View.OnClickListener{

    private View mMenuView;
    private ListView lv;
    private CommonListAdapter adapter;
    private Context mContext;

    private String allPath;

    public DownloadPopView(Context context, CommonListAdapter adapter, String allPath) {
        super(context);
        this.mContext = context;
        this.adapter = adapter;
        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.product_recommend_app, null);
        setContentView(mMenuView);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes focus while it is shown.
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        this.allPath = allPath;
        // Color 0 is fully transparent, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        initViews();
    }

    private void initViews() {
        ((ImageView) mMenuView.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        lv = (ListView) mMenuView.findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the adapter's data directly, because this list has no
                // header rows.
                ProductInfo productInfo = adapter.getData().get(position);
                Intent intent = new Intent(mContext, ProductDetailActivity.class);
                // Extras for the detail screen; allPath is passed through unchanged as the
                // download page path.
                intent.putExtra("detail_source_ui_id", 3);
                intent.putExtra("extra.key.pid", productInfo.getId());
                intent.putExtra("extra.key.source.type", productInfo.getSource_type());
                intent.putExtra("extra.key.name", productInfo.getName());
                intent.putExtra("download.page.path", allPath);
                // Reports the tap with this product's id before the detail screen opens.
                MarketAPI.ClientEventReport(mContext,
                        16001,
                        2101,
                        null,
                        productInfo.getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

}
