/*
 * Pages a fixed list of BaseFragment objects by moving each fragment's already created root view
 * into the pager, without going through a FragmentManager. instantiateItem detaches the view from
 * any old parent, adds it and calls onStart by hand, and destroyItem calls onStop and onDestroy
 * and then removes the view. The page key is the view itself, matched by identity in
 * isViewFromObject.
 */
package com.galnovio.gfan.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.gfan.ui.fragment.base.BaseFragment;

import java.util.List;

public class MyFragmentPagerAdapter extends PagerAdapter {
    private List<BaseFragment> mViews;
    
    public MyFragmentPagerAdapter(List<BaseFragment> views) {
        mViews = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        BaseFragment f = mViews.get(position);
        
        f.onStop();
        
        // 清除View
        f.onDestroy();
        
        if (object != null && ((View) object).getParent() != null) {
            ((ViewGroup) ((View) object).getParent()).removeView((View) object);
        }
    }
    
    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment f = mViews.get(position);
        // getView() must already be non-null, so each fragment's view has to exist before its page
        // is shown.
        ViewGroup parent = (ViewGroup) f.getView().getParent();
        
        if (parent != null) {
            parent.removeView(f.getView());
        }

        container.addView(f.getView());
        f.onStart(); // 这里要手动调用onStart()方法
        
        return f.getView();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
