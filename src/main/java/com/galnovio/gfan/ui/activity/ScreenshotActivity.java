/*
 * Shows a product's screenshots full screen in a ViewPager, with an IndicatorView marking the
 * current page, kept in step through onPageSelected. onCreate builds the URL list from the
 * ProductDetail extra, drops empty entries, finishes at once when none remain, and otherwise
 * clamps the start index to the list. The inner adapter creates one ImageView per page that
 * downloads its URL and closes the activity when tapped.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.common.widget.IndicatorView;

import java.util.ArrayList;

/**
 * 全屏查看应用截图，左右滑动切换，点击关闭。从详情页点中的那一张开始显示。
 * Extras: "extra.product.detail" (ProductDetail) and "extra.screenshot.id" (Integer), the index
 * among the non-empty screenshots, as the detail page counts them.
 */
public class ScreenshotActivity extends Activity implements ViewPager.OnPageChangeListener {

    /**
     * Holds only non-empty URLs, so its indices are both the pager positions and the indicator
     * indices.
     */
    private ArrayList<String> mUrls = new ArrayList<String>();

    private IndicatorView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android throws if it is called
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screenshot_activity_layout);

        ProductDetail product = (ProductDetail) getIntent().getSerializableExtra("extra.product.detail");
        if (product != null) {
            // The large screenshots, falling back to the small ones the detail page shows.
            String[] shots = product.getScreenshot() != null ? product.getScreenshot()
                    : product.getScreenshotLdpi();
            if (shots != null) {
                for (String ss : shots) {
                    if (!TextUtils.isEmpty(ss)) {
                        mUrls.add(ss);
                    }
                }
            }
        }
        if (mUrls.isEmpty()) {
            // Returning here means no views are looked up, so mIndicator stays null for onDestroy.
            finish();
            return;
        }
        int index = getIntent().getIntExtra("extra.screenshot.id", 0);
        // Out-of-range indices start at the first shot; with 3 screenshots, an index of 5 or of -1
        // both become 0.
        if (index < 0 || index >= mUrls.size()) {
            index = 0;
        }

        mIndicator = (IndicatorView) findViewById(R.id.screenshot_indicator);
        mIndicator.init(mUrls.size());
        ViewPager pager = (ViewPager) findViewById(R.id.screenshot_pager);
        pager.setAdapter(new ScreenshotAdapter());
        pager.setOnPageChangeListener(this);
        // The indicator is set directly for the first page instead of waiting for a page-change
        // callback.
        pager.setCurrentItem(index);
        mIndicator.setChecked(index);
    }

    @Override
    public void onPageSelected(int position) {
        mIndicator.setChecked(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIndicator is null when onCreate finished early because there were no screenshots.
        if (mIndicator != null) {
            mIndicator.clear();
        }
        mIndicator = null;
    }

    private class ScreenshotAdapter extends PagerAdapter {

        /**
         * One listener is shared by every page; tapping any screenshot closes the viewer.
         */
        private View.OnClickListener mCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(ScreenshotActivity.this);
            // FIT_CENTER shows the whole screenshot and keeps its aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setOnClickListener(mCloseListener);
            ImageUtils.download(ScreenshotActivity.this, mUrls.get(position), iv,
                    R.drawable.gallery_item_background, R.drawable.gallery_item_background);
            container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The page object is the view itself, which is why isViewFromObject compares them by
            // identity.
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are removed here and built again later by instantiateItem,
            // which starts the download again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
