/*
 * Swaps full-screen BaseView pages inside one container, as a singleton Observable. init must run
 * first: it creates the page cache keyed by class name, the back list and the container.
 * changeView reuses a cached page or builds one through its Context constructor. It then stops the
 * shown page, replaces the container's child, starts the new page and notifies observers with the
 * page's type. clean clears the caches and drops the singleton, so the next getInstance needs init
 * again.
 */
package com.galnovio.gfan.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.galnovio.gfan.R;
import com.galnovio.gfan.SoftHashMap;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.view.base.BaseView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.Observable;

public class HomeUiManager extends Observable {
    private static HomeUiManager mUiManager;

    /**
     * These are static, so they persist until clean or the next init replaces them.
     */
    private static SoftHashMap<String, BaseView> mViewCache = null;
    private static ViewGroup mContainer;
    private static LinkedList<String> needBackViewCache = null;

    private BaseView mCurrentView;

    private HomeUiManager() {

    }

    public static HomeUiManager getInstance() {
        if (mUiManager == null) {
            mUiManager = new HomeUiManager();
        }
        return mUiManager;
    }

    private void setContainer(ViewGroup v) {
        mContainer = v;
    }

    public void changeView(Class<? extends BaseView> clazz) {
        changeView(clazz, null, false, null);
    }

    public void changeView(Class<? extends BaseView> clazz, Bundle b) {
        changeView(clazz, null, false, b);
    }

    public void changeView(Class<? extends BaseView> clazz,
            Animation controlAnimation, boolean isNeedBack, Bundle b) {
        Utils.E("HomeActivity HomeUiManager--changeView ");
        // Without init the container is null, and every page change stops here.
        if (mContainer == null) {
            throw new RuntimeException("you must setContainer");
        }
        BaseView baseView = null;
        try {
            // A page is rebuilt when its name is missing, its cached entry is null or it no longer
            // has a view; the new page replaces the cache entry.
            if (!mViewCache.containsKey(clazz.getName())
                    || (baseView = mViewCache.get(clazz.getName())) == null
                    || baseView.getView() == null) {
               baseView = clazz.getConstructor(Context.class).newInstance(
                        mContainer.getContext());
                mViewCache.put(clazz.getName(), baseView);
            }

            if (b != null) {
                baseView.setBundle(b);
            }
        } catch (Exception e) {
            Utils.E("HomeActivity HomeUiManager--changeView " + e);
            e.printStackTrace();
        }
        // If building the page threw, nothing changes and the current page stays shown.
        if (baseView == null) {
            return;
        }

        // The old page is stopped only when it reports itself as added.
        if (mCurrentView != null && mCurrentView.isAdd()) {
            mCurrentView.onStop();
        }

        if (mContainer != null && mContainer.getChildCount() > 0) {
            mContainer.removeAllViews();
        }

        if (controlAnimation != null) {
            baseView.getView().startAnimation(controlAnimation);
        }

        mContainer.addView(baseView.getView());
        mCurrentView = baseView;
        mCurrentView.onStart();
        // Observers receive the new page's type as an Integer.
        changeTitleAndBottom(mCurrentView.getType());

        // Example: with a back list of [B, A], showing A with isNeedBack true gives [A, B], so a
        // name never appears twice.
        if (isNeedBack) {
            // the most recently shown view goes to the front of the back stack
            if (needBackViewCache.contains(clazz.getName())) {
                needBackViewCache.remove(clazz.getName());
                needBackViewCache.addFirst(clazz.getName());
            } else {
                needBackViewCache.addFirst(clazz.getName());
            }
        }

    }

    public void changeView(Class<? extends BaseView> clazz, boolean isNeedBack) {
        changeView(clazz, null, isNeedBack, null);
    }

    public void changeTitleAndBottom(int type) {
        // Observable notifies only after setChanged, so without it observers would never hear of
        // the change.
        this.setChanged();
        notifyObservers(Integer.valueOf(type));
    }

    public HomeUiManager init(ViewGroup v) {
        mViewCache = new SoftHashMap<String, BaseView>();
        needBackViewCache = new LinkedList<String>();
        setContainer(v);
        return mUiManager;
    }

    public int getCode() {
        // Falls back to 1 when no page has been shown yet.
        return mCurrentView != null ? mCurrentView.getCode() : 1;
    }

    public BaseView getCurrentView() {
        return mCurrentView;
    }

    public void handlerViewGoBack() {
        if (mCurrentView != null && mCurrentView.isHandlerViewGoBack()) {
            mCurrentView.handlerViewGoBack();
        } else {
            // When the current page does not handle back itself, the exit dialog appears.
            showExitDialog(mContainer.getContext());
        }
    }

    public boolean containsView(String name) {
        // Returns false before init and after clean.
        return mViewCache != null ? mViewCache.containsKey(name) : false;
    }

    public void removeView(String name) {
        // The name must already be cached; the page is stopped and destroyed before its entry is
        // dropped.
        BaseView baseView = mViewCache.get(name);
        baseView.onStop();
        baseView.onDestory();
        mViewCache.remove(name);
    }

    public void clean() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
        if (needBackViewCache != null) {
            needBackViewCache.clear();
        }
        needBackViewCache = null;
        if (mViewCache != null) {
            mViewCache.clear();
            mViewCache = null;
        }
        mCurrentView = null;
        // Dropping the singleton makes the next getInstance return a fresh manager that needs
        // init.
        mUiManager = null;
    }

    public LinkedList<String> getBackView() {
        return needBackViewCache;
    }

    /**
     * The context must be a HomeActivity, since the OK button casts it to call exit; the cancel
     * button only closes the dialog.
     */
    public void showExitDialog(final Context context) {

        new AlertDialogS.Builder(context)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(
                        context.getResources().getString(R.string.exit_gmarket))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                ((HomeActivity) context).exit();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
    }
}
