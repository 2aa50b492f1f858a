/*
 * Gives a view a press-and-release shrink effect. On touch down it scales about its centre from
 * full size to 90% and holds there, and on touch up it scales from 90% back to full size. On
 * cancel the running animation is dropped. Both effects are shared static instances configured
 * once in the static block, and startAnimation picks one by the touch action and passes it to
 * translaterAnimation.
 */
package com.galnovio.gfan.ui.animation;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * 分类标签动画效果
 */
public class CategoryAnimation extends ScaleAnimation {
    /** 缩放效果设置 */
    private static CategoryAnimation aAnimation = new CategoryAnimation(1f, 0.9f);
    /** 缩放效果设置 */
    private static CategoryAnimation bAnimation = new CategoryAnimation(0.9f, 1.0f);
    static {
        aAnimation.setDuration(100);
        aAnimation.setInterpolator(new DecelerateInterpolator());
        // Keeps the 0.9 scale after the press animation ends, so the view stays shrunk until it is
        // released.
        aAnimation.setFillAfter(true);
        bAnimation.setDuration(50);
        bAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * 构造函数
     * @param fromScale 始缩放因子
     * @param toScale 末缩放因子
     */
    private CategoryAnimation(float fromScale, float toScale) {
        // Both pivots are half of the view's own width and height, so the view scales about its
        // centre.
        super(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
    }

    /**
     * 动画设置
     * @param i
     *            特效阶段标志：是否是初入特效标志
     * @return 动画特效设置
     */
    public static CategoryAnimation getAnimation(boolean i) {
        return i ? aAnimation : bAnimation;
    }

    public static void startAnimation(View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:// 如果是刚出touch屏幕的动画效果
            translaterAnimation(view, true);
            break;
        case MotionEvent.ACTION_UP:
            translaterAnimation(view, false);
            break;
        case MotionEvent.ACTION_CANCEL:
            // Clearing drops the held 0.9 scale, so the view returns to full size without the
            // release animation.
            view.clearAnimation();
            view.invalidate();
            break;
        default:
            break;
        }
    }

    public static void translaterAnimation(View view, boolean i) {
        // 先清除视图组件上原有的动画
        view.clearAnimation();
        // 向视图组件添加Animation动画效果
        view.startAnimation(getAnimation(i));
    }

}
