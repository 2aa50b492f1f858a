/*
 * ViewPager for banners placed inside a ListView. While a list is set, each intercepted touch asks
 * the list not to intercept, which keeps horizontal swipes on the banner, and each finger lift
 * reports the 1-based banner position.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.HomeUiManager;

public class BannerView extends ViewPager {

    private Context mContext;

    /**
     * Number of distinct banners, at least 1, used as the modulus for the reported position.
     */
    private int mNum = 1;

    private ListView mListView;

    public BannerView(Context context) {
        super(context);
        mContext = context;
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }

    public void clear() {
        // Detaches the adapter and pages, then drops the list and context references.
        setAdapter(null);
        removeAllViews();
        mListView = null;
        mContext = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mListView != null) {
            mListView.requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            int pagePosition;
            // For item 7 with three banners, 7 % 3 + 1 gives position 2.
            if (getCurrentItem() % mNum + 1 > mNum) {
                pagePosition = 1;
            } else {
                pagePosition = getCurrentItem() % mNum + 1;
            }
            MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(), 2203, null, pagePosition);
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }

    public void setParentView(ListView listView, int pages) {
        // A zero or negative page count is stored as 1, so the modulus never divides by zero.
        if (pages <= 0) {
            mNum = 1;
        } else {
            mNum = pages;
        }
        mListView = listView;
    }

}
