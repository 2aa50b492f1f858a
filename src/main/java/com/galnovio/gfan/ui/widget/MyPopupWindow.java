/*
 * Builds a full-width popup menu that sits above or below a given rectangle on the parent view.
 * The constructor inflates the layout, reads pixel sizes from resources and finds the container
 * for the rows, and addItem appends one row per call into that container. showPopwindow shows the
 * window at the origin, measures its content, then moves it above the rectangle when there is room
 * and below it otherwise, with a matching background and animation. Focus is turned on after
 * showing and off before dismissing, and key-up events for back and menu dismiss the popup.
 */
package com.galnovio.gfan.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galnovio.gfan.R;

public class MyPopupWindow extends PopupWindow implements KeyEvent.Callback {
    private LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final WindowManager mWindowManager;
    private int mWindowWidth;
    private int mPopupWindowItemEdgeToLeft;
    private int mTitleHeight;
    private int mPopupWindowHorizenShadow;
    private int mItemEdgePaddingTop;
    private Rect mRect;
    private View mParentView;
    private ViewGroup mViewGroup;
    private View mView;
    

    /**
     * The context must be an Activity, since its layout inflater is taken by cast. r is the area
     * the menu is placed against, and it is kept by reference.
     */
    public MyPopupWindow(Context context, View parent, Rect r){
        super(context);
        
        mParentView = parent;
        mRect = r;
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mLayoutInflater = ((Activity)mContext).getLayoutInflater();
        mView = mLayoutInflater.inflate(R.layout.widget_popup_window, null);
        super.setContentView(mView);
        mWindowWidth = mWindowManager.getDefaultDisplay().getWidth();
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Resources resources = mContext.getResources();
        mPopupWindowHorizenShadow = resources.getDimensionPixelSize(R.dimen.apppopwin_shadow_horiz);
        mTitleHeight = resources.getDimensionPixelSize(R.dimen.myapp_tab_height) + 
                resources.getDimensionPixelSize(R.dimen.titlebar_height) + 
                resources.getDimensionPixelSize(R.dimen.myapp_sortbyname_header_height);
        mPopupWindowItemEdgeToLeft = resources.getDimensionPixelSize(R.dimen.apppopwin_item_edge_toleft); 
        mItemEdgePaddingTop = resources.getDimensionPixelSize(R.dimen.apppopwin_item_edge_totop);
        // The width exceeds the screen by one shadow width on each side; showPopwindow offsets x
        // by minus one shadow width to balance this.
        setWidth(mWindowWidth + 2 * mPopupWindowHorizenShadow);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent background is set alongside outside-touchable, because PopupWindow
        // reacts to outside touches only when it has a background.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        mViewGroup = (ViewGroup) mView.findViewById(R.id.apppopwin);
        setTouchable(true);
        setOutsideTouchable(true);
    }
    private void showPopwindow(int xPos) {
        // The window is shown at the origin first; its real position is applied afterwards through
        // update, and only while it is showing.
        super.showAtLocation(mParentView, 0, 0, 0);
        if(isShowing()) {
            // Measuring with the popup width exactly and an unbounded height gives the full height
            // of all rows.
            getContentView().measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int menuHeight = getContentView().getMeasuredHeight() + mTitleHeight;
            int left = -mPopupWindowHorizenShadow;
            int top;
            // Example: a title height of 100 and content of 200 make menuHeight 300. A rect top of
            // 500 puts the popup above, at top 500 - 300 + 100 = 300. A rect top of 250 puts it
            // below, at 300 + 250 - 100 - half the top padding. Passing -1 for width and height
            // keeps the current size.
            if(mRect.top > menuHeight) {
                mViewGroup.setBackgroundResource(R.drawable.apppopwin_slider_background_down);
                top = mRect.top - menuHeight + mTitleHeight;
                setAnimationStyle(R.style.AppPopWindowAboveAnimation);
                update(left+mPopupWindowItemEdgeToLeft, top, -1, -1);
            } else {
                mViewGroup.setBackgroundResource(R.drawable.apppopwin_slider_background_up);
                top = menuHeight + mRect.top - mTitleHeight - mItemEdgePaddingTop/2;
                setAnimationStyle(R.style.AppPopWindowBelowAnimation);
                update(left+mPopupWindowItemEdgeToLeft, top, -1, -1);
            }
        }
    }
    public void addItem(Drawable drawable, int resId, View.OnClickListener listener){
        String title = mContext.getResources().getString(resId);
        addItem(drawable, title, listener);
    }
    /**
     * Each row is appended after the existing children, so items appear in call order. Inflating
     * with the container as parent but without attaching gives the row that container's layout
     * params.
     */
    public void addItem(Drawable drawable, String title, View.OnClickListener listener) {
        AppPopwinItem itemView = (AppPopwinItem) mLayoutInflater.inflate(R.layout.widget_popup_window_item, mViewGroup, false);
        itemView.setImageDrawable(drawable);
        itemView.setText(title);
        itemView.setOnClickListener(listener);
        int position = mViewGroup.getChildCount();
        mViewGroup.addView(itemView, position);
    }
    /**
     * Counts the rows already added, so call it after the last addItem. For example, three rows
     * give 3 item widths plus 2 edge widths, replacing the screen-based width.
     */
    public void setPopwindowWidth() {	//根据item个数设置PopWindow宽度
    	int count = mViewGroup.getChildCount();
    	Resources resources = mContext.getResources();
    	int width = resources.getDimensionPixelSize(R.dimen.apppopwin_item_width) * count + 
    			resources.getDimensionPixelSize(R.dimen.apppopwin_item_edge) * 2;
    	setWidth(width);
    }

    /**
     * Focus is set only after showing and is then applied with update, so the popup takes key
     * events while open.
     */
    public void showPopwindow(){
        showPopwindow(mRect.centerX());
        setFocusable(true);
        update();
    }
    
    /**
     * Focus is cleared before closing, so the next show stays unfocused until showPopwindow sets
     * it again.
     */
    @Override
    public void dismiss() {
        setFocusable(false);
        super.dismiss();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }
    /**
     * Back dismisses the popup and consumes the event. Menu dismisses it but returns false,
     * leaving the event unhandled. Other keys are ignored.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return false;
        }
        return false;
    }
}
