/*
 * Shows a card web page from the intent_url extra in the AbsWebActivity web view. The card list
 * URL also gets a sort popup, which calls the page's getSorting script, and a box button that
 * opens another CardActivity on the box URL. The box URL is shown as is, and any other URL closes
 * the activity. The URL also picks the page code.
 */
package com.galnovio.gfan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;
import com.galnovio.gfan.ui.widget.MyMenuListPopupWindow;

/**
 * 卡片网页界面
 */
public class CardActivity extends AbsWebActivity {

    /**
     * Set from intent_url in onCreate; it decides the page code and which toolbar controls appear.
     */
    String url;

    MyMenuListPopupWindow pop;

    @Override
    protected int getPageCode() {
        // The card box and card list pages have their own page codes; any other URL reports 0.
        if (VALUE_URL_CARD_BOX.equals(url)) {
            return 7006;
        } else if (VALUE_URL_CARD_LIST.equals(url)) {
            return 7005;
        } else {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("intent_url");
        // Only the card list gets the sort and box controls; the box URL falls through with a
        // plain page.
        if (VALUE_URL_CARD_LIST.equals(url)) {
            String[] tabNames = {"名称", "上架时间"};
            pop = new MyMenuListPopupWindow(this, tabNames);

            getIv1().setVisibility(View.VISIBLE);
            getIv1().setImageResource(R.drawable.top_rt_sort_selector);

            getIv2().setVisibility(View.VISIBLE);
            getIv2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent();
                    intent.setClass(CardActivity.this, CardActivity.class);
                    // Opens a new CardActivity on the box URL and reports the click with this
                    // page's code.
                    intent.putExtra("intent_url", VALUE_URL_CARD_BOX);
                    startActivity(intent);
                    MarketAPI.ClientEventReport(CardActivity.this, getPageCode(),
                            2616, null);
                }
            });
            getIv2().setImageResource(R.drawable.top_rt_box_selector);

            getIv1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popControl();
                }
            });

            pop.setMenuListPopupItemListener(new MyMenuListPopupWindow.MenuListPopupItemListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored until isFinishLoad() is true, and the popup stays open
                    // until then.
                    if(isFinishLoad()){
                        // Position 0 sorts by name; any other position sorts by time.
                        if (0 == position) {
                            getWebView().loadUrl("javascript:getSorting('name')");
                        } else {
                            getWebView().loadUrl("javascript:getSorting('time')");
                        }
                        popControl();
                    }
                }
            });
        } else if (!VALUE_URL_CARD_BOX.equals(url)) {
            finish();
        }
    }

    /**
     * 显示或关闭排序弹出窗口
     */
    public void popControl() {
        // Toggles the sort popup, anchored below the top bar with an x offset of the full display
        // width.
        try {
            if (pop.isShowing()) {
                pop.dismiss();
            } else {
                pop.showAsDropDown(getTop_main_rl(), getWindowManager().getDefaultDisplay()
                        .getWidth(), 0);
            }
        } catch (Exception e) {

        }
    }

    public void syncCookie() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
