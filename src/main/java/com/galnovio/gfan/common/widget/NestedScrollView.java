package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.fragment.ProductDetailFragment;
import com.galnovio.gfan.ui.fragment.ProductFragment;

/**
 * 详情页"详情"标签的滚动容器。滚动时带着页头（R.id.tab_parent）一起上移，速度是内容的五分之一，
 * 最多移到 ProductFragment.SCROLL_LIMIT，与评论、推荐两页的列表相同。页头、它的 LayoutParams 和
 * SCROLL_LIMIT 都在这里找出并写入 ProductFragment 的静态字段，列表页读取它们。
 */
public class NestedScrollView extends ScrollView {

    /**
     * Set when the detail pager turns to another page; the header block is looked up and measured
     * again at the next layout or scroll.
     */
    public static boolean IS_RENEW_TOP_LAYOUT = true;

    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (needRenew()) {
            renewTopLayout();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (needRenew()) {
            renewTopLayout();
        }
        // Opening or closing the description changes the content height. The scroll that follows
        // is not the user's, so the header is left where it is that once.
        if (!ProductDetailFragment.IS_CHANGE_SCROLL) {
            ProductDetailFragment.IS_CHANGE_SCROLL = true;
            return;
        }
        if (!needRenew()) {
            ProductFragment.toprl.scrollTo(0, Math.min(t / 5, ProductFragment.SCROLL_LIMIT));
        }
    }

    /**
     * The header fields are static, so a header left from an earlier detail page is replaced too.
     */
    private boolean needRenew() {
        return IS_RENEW_TOP_LAYOUT || ProductFragment.toprl == null
                || ProductFragment.toprl.getRootView() != getRootView();
    }

    /**
     * The header may scroll until only the tab strip inside it is left in view. It is measured
     * once it has been laid out; until then the flag stays set.
     */
    private void renewTopLayout() {
        View top = getRootView().findViewById(R.id.tab_parent);
        if (!(top instanceof RelativeLayout) || top.getHeight() == 0) {
            return;
        }
        ProductFragment.toprl = (RelativeLayout) top;
        if (top.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ProductFragment.lp = (RelativeLayout.LayoutParams) top.getLayoutParams();
        }
        int limit = top.getHeight();
        View tabs = top.findViewById(android.R.id.tabs);
        if (tabs != null) {
            limit -= tabs.getHeight();
        }
        ProductFragment.SCROLL_LIMIT = Math.max(limit, 0);
        IS_RENEW_TOP_LAYOUT = false;
    }
}
