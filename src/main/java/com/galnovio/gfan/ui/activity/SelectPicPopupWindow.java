/*
 * Builds a full-screen popup from popup_select_pic whose take-photo and pick-photo buttons report
 * to the caller's listener, while the cancel button and any touch above the button panel dismiss
 * it. Those two buttons do not dismiss the popup themselves, so the caller's listener decides when
 * to close it. showAtLocation always places the popup at x 0.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.galnovio.gfan.R;

/**
 * 选择头像来源的底部弹窗：拍照、从相册选择、取消。拍照和相册两个按钮的点击交给调用者的
 * listener（按 R.id.btn_take_photo / R.id.btn_pick_photo 区分），取消和点击弹窗外面关闭弹窗。
 */
public class SelectPicPopupWindow extends PopupWindow {

    private View mMenuView;

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflated without a parent; the popup's own width and height below size it instead.
        mMenuView = inflater.inflate(R.layout.popup_select_pic, null);
        Button takePhoto = (Button) mMenuView.findViewById(R.id.btn_take_photo);
        Button pickPhoto = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
        Button cancel = (Button) mMenuView.findViewById(R.id.btn_cancel_pic);
        takePhoto.setOnClickListener(itemsOnClick);
        pickPhoto.setOnClickListener(itemsOnClick);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(mMenuView);
        // Filling the screen lets the dim background cover the page, and makes touches outside the
        // panel land on mMenuView.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable popup takes key events such as Back, and the page below gets none while it
        // is shown.
        setFocusable(true);
        setAnimationStyle(android.R.style.Animation_InputMethod);
        // Half-transparent black over the page; a non-null background also lets Back dismiss it.
        setBackgroundDrawable(new ColorDrawable(0x80000000));

        // A touch above the button panel closes the popup.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel top is read on every touch, in mMenuView's coordinates like
                // event.getY(); with a top of 900, releasing at y 400 dismisses and releasing at y
                // 950 does not.
                int top = mMenuView.findViewById(R.id.pop_select_pic_layout).getTop();
                if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
                    dismiss();
                }
                // Every touch is consumed, so nothing passes through to the page under the popup.
                return true;
            }
        });
    }

    /**
     * The sheet spans the screen width, so only the gravity and the vertical offset are used.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, 0, y);
    }
}
