/*
 * Hosts a row of radio-button tabs above a ViewPager of fragments and keeps both in step. onCreate
 * needs a FragmentActivity context, inflates tab_viewpager, then builds one tab per entry of
 * getTabNames() and one page per entry of getFragments(), whose counts must match, and selects the
 * starting page. Each tab's view id equals its page index, so checking a tab moves the pager and
 * selecting a page checks its tab. getCode, onStart and onStop defer to the current or attached
 * fragments, and onStop also lowers the offscreen limit that paging raises.
 */
package com.galnovio.gfan.ui.view.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.HomeTopManager;
import com.galnovio.gfan.ui.adapter.MyFragmentPagerAdapter;
import com.galnovio.gfan.ui.fragment.GfanForumFragment;
import com.galnovio.gfan.ui.fragment.base.AbsSimpleListAppFragment;
import com.galnovio.gfan.ui.fragment.base.BaseFragment;

import java.util.List;

public abstract class AbsFragmentHomeView extends BaseView {

    protected ViewPager mViewPager;

    protected FragmentActivity mFragmentActivity;

    private RadioGroup mRadioGroup;

    /**
     * Fragments in page order, filled once from getFragments(); entry i backs tab i and is read by
     * the page and tab listeners, getCode and getGfanForumFragment.
     */
    private List<BaseFragment> views;

    public AbsFragmentHomeView(Context context) {
        super(context);
    }

    private void findView() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg);
    }

    private void init() {
        // findView must run first, because every later step uses the pager or the radio group it
        // looks up.
        findView();
        initView();
        setListener();
    }

    private void initFragmentPager() {
        mViewPager.setOffscreenPageLimit(getOffscreenPageLimit());
        // Each page needs exactly one tab, since tab ids double as page indexes; for example, five
        // fragments with four tab names stops setup here.
        if (views.size() != getTabNames().length) {
            throw new RuntimeException("page number and the number of TAB is not equal to");
        }
        // Replaces the layout id with one taken from this pager's hash code, before the adapter is
        // attached.
        mViewPager.setId(mViewPager.hashCode());
        mViewPager.setAdapter(new MyFragmentPagerAdapter(views));
    }

    private void initTabs() {
        for (int i = 0; i < getTabNames().length; i++) {
            mRadioGroup.addView(creatTabItem(mContext, getTabNames()[i], i));
        }
    }

    /**
     * Tabs must exist before setCurrentItem, which checks the button at getCurrentItem(), and the
     * pager needs its adapter first, or it ignores the page. The fragment list must be loaded
     * before these steps.
     */
    private void initView() {
        views = getFragments();
        initTabs();
        initFragmentPager();
        setCurrentItem();
    }

    /**
     * Moves the pager to getCurrentItem() and checks the tab at that child index; the check fires
     * onCheckedChanged, which finds the pager already on that page and posts nothing.
     */
    private void setCurrentItem() {
        mViewPager.setCurrentItem(getCurrentItem());
        ((RadioButton) mRadioGroup.getChildAt(getCurrentItem())).setChecked(true);
    }

    private void setListener() {
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedid) {
                // The checked id is the tab index set in creatTabItem; comparing it with the shown
                // page breaks the loop with onPageSelected, which checks the tab of a page that is
                // already showing.
                if (checkedid != mViewPager.getCurrentItem()) {
                    // The page switch is posted, so it runs after the check-change dispatch
                    // returns, and it jumps without a scroll animation.
                    mRadioGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            mViewPager.setCurrentItem(checkedid, false);
                        }
                    });
                }
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int page) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int postion) {
                // checked
                ((RadioButton) mRadioGroup.getChildAt(postion)).setChecked(true);
                // List fragments are started each time their page is selected, not only on the
                // first visit.
                BaseFragment fragment = views.get(postion);
                if (fragment instanceof AbsSimpleListAppFragment) {
                    ((AbsSimpleListAppFragment) fragment).myStart();
                }

                // Once any page past the first is shown, up to four pages on each side are kept
                // alive; onStop sets the limit back to getOffscreenPageLimit().
                if (postion >= 1) {
                    mViewPager.setOffscreenPageLimit(4);
                }
                boolean isGfanBbsHome = false;
                // The top bar is hidden only on the fifth page (index 4) of a view whose type is
                // home_boutique, and shown again on every other page.
                if (AbsFragmentHomeView.this.getType() == R.string.home_boutique && postion == 4) {
                    isGfanBbsHome = true;
                    HomeTopManager.getInstance().setVisiblity(false);
                } else {
                    isGfanBbsHome = false;
                    HomeTopManager.getInstance().setVisiblity(true);
                }
                if (isGfanBbsHome) {
                    // The event report is sent each time that page is selected.
                    MarketAPI.ClientEventReport(mContext, 1001, 1007, null);
                }
            }
        });

    }

    /**
     * 创建一个tab
     * 
     * @param context
     * @param text
     * @param index
     * @return
     */
    protected View creatTabItem(Context context, String text, final int index) {
        // Each tab's view id is its index, which the check listener reads as a page index. Width 0
        // with weight 1 gives all tabs equal widths, and the transparent button drawable hides the
        // radio mark, so only the text and tab_bg show.
        final RadioButton myRadioButton = new RadioButton(context);
        myRadioButton.setLayoutParams(new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
        myRadioButton.setId(index);
        myRadioButton.setText(text);
        myRadioButton.setGravity(Gravity.CENTER);
        myRadioButton.setTextColor(context.getResources().getColorStateList(R.color.top_tab_text_selector));
        myRadioButton.setChecked(false);
        myRadioButton.setButtonDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        myRadioButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_bg));
        // On a click, the fragment on the pager's page at that moment gets tabOnClick(index) after
        // 100 ms, and only if it is an AbsSimpleListAppFragment.
        myRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final BaseFragment baseFragment = views.get(mViewPager.getCurrentItem());
                if (baseFragment instanceof AbsSimpleListAppFragment) {
                    myRadioButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((AbsSimpleListAppFragment) baseFragment).tabOnClick(index);
                        }
                    }, 100);
                }
            }
        });
        return myRadioButton;
    }

    @Override
    public int getCode() {
        // Delegates to the fragment on the shown page, so views must be filled and the pager not
        // yet nulled by onDestory.
        return views.get(mViewPager.getCurrentItem()).getCode();
    }

    /**
     * Start page index, also used to check the starting tab; it must be below the tab count.
     */
    protected int getCurrentItem() {
        return 0;
    }

    /**
     * 获取tab的碎片，不能为空
     * 
     * @return
     */
    protected abstract List<BaseFragment> getFragments();

    public GfanForumFragment getGfanForumFragment() {
        GfanForumFragment fm = null;
        try {
            // Returns null when there is no fifth fragment or it is not a GfanForumFragment,
            // because the index and cast exceptions are swallowed.
            fm = ((GfanForumFragment) views.get(4));
        } catch (Exception e) {
        }
        return fm;
    }

    /**
     * Offscreen limit applied at setup and again on each onStop.
     */
    protected int getOffscreenPageLimit() {
        return 1;
    }

    protected abstract String[] getTabNames();

    @Override
    protected void onCreate() {
        // A context that is not a FragmentActivity ends setup here with a RuntimeException, which
        // the BaseView constructor catches and logs.
        try {
            mFragmentActivity = (FragmentActivity) mContext;
        } catch (Exception e) {
            throw new RuntimeException("not FragmentActivity");
        }
        setContentView(R.layout.tab_viewpager);
        init();
    }

    @Override
    public void onDestory() {
        // These fields are nulled before BaseView clears the context, inflater and container.
        mViewPager = null;
        mRadioGroup = null;
        mFragmentActivity = null;
        super.onDestory();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards onStart only to fragments attached to an activity; pages the pager has not
        // created yet are skipped.
        for (BaseFragment frag : views) {
            if (frag.isAdded()) {
                frag.onStart();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resetting the limit undoes the raise made in onPageSelected, and happens before the
        // fragments are stopped.
        mViewPager.setOffscreenPageLimit(getOffscreenPageLimit());
        for (BaseFragment frag : views) {
            if (frag.isAdded()) {
                frag.onStop();
            }
        }
    }

}
