package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

/**
 * 详情页的标签栏，用法与 FragmentTabHost 相同（setup、addTab）。页面由 ViewPager 承载
 * （ProductFragment.TabsAdapter），所以这里只切换标签，不创建也不挂载页面 Fragment：
 * FragmentTabHost 会在 attach 时另建一份页面，并在 ProductFragment 自己的事务里再次执行事务。
 * The layout must hold a TabWidget with id android:id/tabs and a FrameLayout with id
 * android:id/tabcontent.
 */
public class FragmentTabHostImpl extends TabHost {

    public FragmentTabHostImpl(Context context) {
        super(context);
    }

    public FragmentTabHostImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The manager and container are those of the pages, which the pager owns; only the tab widget
     * is set up here.
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
    }

    /**
     * Adds the tab with an empty content view. The page class and its arguments are the pager's.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new EmptyTabFactory(getContext()));
        addTab(tabSpec);
    }

    private static class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
