/*
 * Drives the home screen's top bar as a singleton. init binds the bar's views from the given
 * activity, wires their clicks and loads the slide animations, and it must run before anything
 * else touches those views. update, called as an Observer with an Integer string resource, sets
 * the title, picks which buttons show and schedules the bar to slide in or out. Every visibility
 * change goes through one Handler with a 300 ms delay, and each new request first clears any
 * pending one, so only the latest takes effect. Clicks lead to HomeUiManager's back handling or
 * start the menu, app manager and search activities, reporting events through MarketAPI.
 */
package com.galnovio.gfan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.AppManagerActivity;
import com.galnovio.gfan.ui.activity.MenuActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;

import java.util.Observable;
import java.util.Observer;

public class HomeTopManager implements Observer, OnClickListener {

    private Activity mContext;

    private Bundle mBundle;

    private View mSearchContainer;
    private ImageView mBack;
    private ImageView mMenu;

    private View mTopView;
    private View mAppUpdate;
    private TextView mAppUpdateNum;
    private ImageView mTop_main_right_btn;
    private TextView mTitle;
    private Animation down2UpAnim;
    private Animation up2DownAnim;
    private static HomeTopManager mTopInstance;

    /**
     * Created together with the instance, so it posts to the looper of the thread that first calls
     * getInstance.
     */
    private Handler mHandler = new Handler();

    private HomeTopManager() {
    }

    /**
     * One listener serves both animations. Only the end of the slide-up hides the bar, with GONE;
     * the slide-down leaves it visible.
     */
    private AnimationListener getAnimationListener() {
        return new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (down2UpAnim == animation) {
                    mTopView.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * The first call creates the instance that init later fills in.
     */
    public static HomeTopManager getInstance() {
        if (mTopInstance == null) {
            mTopInstance = new HomeTopManager();
        }
        return mTopInstance;
    }

    /**
     * Switches between VISIBLE and INVISIBLE, so hidden buttons keep their layout space, and skips
     * the call when the state already matches.
     */
    private void isShowView(boolean isShow, View view) {
        int v = view.getVisibility();
        if (isShow) {
            if (v != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (v != View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public HomeTopManager init(Activity context) {
        mContext = context;
        mTopView = mContext.findViewById(R.id.main_top);
        mMenu = (ImageView) context.findViewById(R.id.menu);
        mTitle = (TextView) context.findViewById(R.id.title);
        mSearchContainer = context.findViewById(R.id.top_search_container);
        mBack = (ImageView) context.findViewById(R.id.back);
        mAppUpdate = context.findViewById(R.id.app_update);
        mAppUpdateNum = (TextView) context.findViewById(R.id.num);

        mBack.setOnClickListener(this);
        mMenu.setOnClickListener(this);
        mSearchContainer.setOnClickListener(this);
        mAppUpdate.setOnClickListener(this);

        down2UpAnim = AnimationUtils.loadAnimation(context, R.anim.view_down_to_up_translate);
        up2DownAnim = AnimationUtils.loadAnimation(context, R.anim.view_up_to_down_translate);

        AnimationListener listener = getAnimationListener();
        down2UpAnim.setAnimationListener(listener);
        up2DownAnim.setAnimationListener(listener);
        // Returns the singleton field rather than this; both are the same object when the instance
        // came from getInstance.
        return mTopInstance;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // Back is handed to HomeUiManager, which lets the current page handle it or asks
            // whether to exit.
            HomeUiManager.getInstance().handlerViewGoBack();
            break;
        case R.id.menu:
            MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance()
                    .getCode(), 2621, null);
            Intent menuIntent = new Intent(mContext, MenuActivity.class);
            // Request code 100 identifies the menu's result when it returns to the activity.
            mContext.startActivityForResult(menuIntent, 100);
            break;
        case R.id.app_update:
            Intent intent = new Intent(mContext, AppManagerActivity.class);
            Bundle update_bundle = new Bundle();
            // The same manager.key value 2 is set both through the bundle and as a direct extra.
            update_bundle.putInt("manager.key", 2);
            intent.putExtras(update_bundle);
            intent.putExtra("manager.key", 2);
            mContext.startActivity(intent);
            MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(),
                    20001, null);
            break;
        case R.id.top_search_container:
            // Clickability is turned off and back on within this one call, around the activity
            // start.
            v.setClickable(false);
            intent = new Intent(mContext, SearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("intent_title", mContext.getResources().getString(
                    R.string.label_search));
            MarketAPI.ClientEventReport(mContext, 1001,
                    3005, null);
            Utils.trackEvent(mContext, "首页", "搜索页");
            mContext.startActivity(intent);
            v.setClickable(true);
            break;
        }
    }

    public void setUpdateNum(int num) {
        // Zero or negative counts hide the badge; its text is left unchanged.
        if (num <= 0) {
            mAppUpdateNum.setVisibility(View.INVISIBLE);
        } else {
            mAppUpdateNum.setVisibility(View.VISIBLE);
            mAppUpdateNum.setText(String.valueOf(num));
        }
    }

    /**
     * Cancels any pending bar change, then after 300 ms shows or hides the bar unless
     * Utils.isSameStatus returns true. To show, the bar is made VISIBLE before the slide-down
     * starts; to hide, it stays visible through the slide-up and the listener sets GONE at the
     * end.
     */
    public void setVisiblity(final boolean visiable) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                mTopView.clearAnimation();
                if (Utils.isSameStatus(mTopView, visiable)) {
                    return;
                }
                if (visiable) {
                    mTopView.setVisibility(View.VISIBLE);
                }
                mTopView.startAnimation(visiable ? up2DownAnim : down2UpAnim);
            }
        }, 300);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Null data is ignored; any other value must be an Integer holding a string resource id,
        // or the cast throws.
        if (data == null) {
            return;
        }
        final int title_str = (Integer) data;
        mTitle.setText(title_str);
        // Cancels a bar change still pending from setVisiblity or from an earlier update.
        mHandler.removeCallbacksAndMessages(null);
        if (R.string.home_boutique == title_str) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // For the boutique title the bar shows unless the current page's code is 1006,
                    // so HomeUiManager must already have a current page when this runs.
                    boolean isShowing = HomeUiManager.getInstance().getCurrentView().getCode() != 1006;
                    mTopView.clearAnimation();
                    if (Utils.isSameStatus(mTopView, isShowing)) {
                        return;
                    }
                    if (isShowing) {
                        mTopView.setVisibility(View.VISIBLE);
                    }
                    mTopView.startAnimation(isShowing ? up2DownAnim : down2UpAnim);
                }
            }, 300);
        } else {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Every other title always brings the bar back in.
                    boolean isShowing = true;
                    mTopView.clearAnimation();
                    if (Utils.isSameStatus(mTopView, isShowing)) {
                        return;
                    }

                    mTopView.setVisibility(View.VISIBLE);
                    mTopView.startAnimation(up2DownAnim);
                }
            }, 300);
        }

        // Subject and campaign titles get a back button and title text; every other title gets the
        // menu, update badge and search box instead.
        switch (title_str) {
        case R.string.home_subject:
        case R.string.home_campaign:
            isShowView(true, mBack);
            isShowView(false, mMenu);
            isShowView(true, mTitle);
            isShowView(false, mAppUpdate);
            isShowView(false, mSearchContainer);
            break;
        default:
            isShowView(true, mMenu);
            isShowView(false, mBack);
            isShowView(false, mTitle);
            isShowView(true, mAppUpdate);
            isShowView(true, mSearchContainer);
            break;
        }
    }
}
