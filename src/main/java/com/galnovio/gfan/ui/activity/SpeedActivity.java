/*
 * Plays a short boost animation over the home-screen spot it was launched from, while a background
 * thread kills processes and a text bubble shows the result. onCreate places the views at the
 * launching intent's source bounds and builds the animations. The first window focus picks a left
 * or right text layout and starts the scale animation. From there, onAnimationEnd and the
 * Handler's numbered messages chain every later step: grow the background, spin, show the result,
 * shrink back and finish. The grow and shrink loops share the step counter count and the layout
 * params ll_anim_bg_lp.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;

public class SpeedActivity extends Activity implements Animation.AnimationListener {

    private static final String TAG = SpeedActivity.class.getSimpleName();
    /**
     * 提升机器信息
     */
    int[] infomation;
    /**
     * Opened in onCreate on SP_FILE_NAME; it stores only SP_START_TIME, the time of the last boost
     * whose numbers were shown.
     */
    private SharedPreferences sp;
    /**
     * 主界面清理按钮
     */
    private RelativeLayout rl_clean;
    /**
     * 动画背景
     */
    private LinearLayout ll_anim_bg;
    /**
     * Layout params of ll_anim_bg, set only when the activity was launched with source bounds;
     * each grow or shrink step edits width and leftMargin in place and reapplies them.
     */
    private RelativeLayout.LayoutParams ll_anim_bg_lp;
    private ScaleAnimation scaleAnimation;
    /**
     * Started by message 1 once the background has grown; its repeat count keeps it spinning until
     * message 6 clears it, and the rotate branch of onAnimationEnd then shows the result.
     */
    private RotateAnimation rotateAnimation;
    /**
     * 动画循环次数
     */
    private int count;
    /**
     * 一共进行多少次循环
     */
    private int total;
    /**
     * 清理按钮所占位置
     */
    private Rect rect;
    /**
     * 判断是在左边还是右边
     */
    private boolean isRight = false;
    /**
     * Set once the sequence has started, so later focus gains do not start it again.
     */
    private boolean started = false;
    /**
     * 动画加速方式值偏移量A
     */
    private int offsetA = 5;
    /**
     * 动画加速方式值偏移量B
     */
    private int offsetB = 8;
    /**
     * Fades out the whole animation container when the shrink loop ends, 300 ms before message 5
     * finishes the activity; fill-after keeps it hidden in between.
     */
    private AlphaAnimation textOut;
    /**
     * These point at views in the main layout for a shortcut in the left half, or in the inflated
     * left-hand layout otherwise; onWindowFocusChanged assigns them.
     */
    private LinearLayout ll_rg_text;
    private TextView tv_toast;
    private TextView tv_lf_toast_result;
    /**
     * Messages: 0 widens the background one step at a time until count reaches total, then starts
     * the spinner (1); 2 shows the toast; 3 hides the result and starts shrinking (4), which
     * narrows step by step, then fades out and schedules finish (5); 6 stops the spinner.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                // With total 10, ten steps widen the background by 200 px. When isRight is false
                // the left margin moves by the same amount, so the background grows leftward and
                // its right edge stays put.
                ll_anim_bg_lp.width = ll_anim_bg_lp.width + 20;
                if (!isRight) {
                    ll_anim_bg_lp.leftMargin = ll_anim_bg_lp.leftMargin - 20;
                }
                ll_anim_bg.setLayoutParams(ll_anim_bg_lp);
                ll_anim_bg.requestLayout();
                if (nextCount() < total) {
                    mHandler.sendEmptyMessage(0);
                } else {
                    mHandler.sendEmptyMessage(1);
                    // Reset so that the shrink loop in case 4 counts the same number of steps back
                    // to the starting width.
                    count = 0;
                }
                break;
            case 1:
                findViewById(R.id.iv_schedule).startAnimation(rotateAnimation);
                break;
            case 2:
                tv_toast.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Hides whichever view carries the result: tv_toast in the right-hand layout,
                // tv_lf_toast_result in the left-hand one.
                if (isRight) {
                    tv_toast.setVisibility(View.INVISIBLE);
                } else {
                    tv_lf_toast_result.setVisibility(View.INVISIBLE);
                }
                mHandler.sendEmptyMessage(4);
                break;
            case 4:
                ll_anim_bg_lp.width = ll_anim_bg_lp.width - 20;
                if (!isRight) {
                    ll_anim_bg_lp.leftMargin = ll_anim_bg_lp.leftMargin + 20;
                }
                ll_anim_bg.setLayoutParams(ll_anim_bg_lp);
                ll_anim_bg.requestLayout();
                if (nextCount() < total) {
                    mHandler.sendEmptyMessage(4);
                } else {
                    // The fade-out lasts 300 ms, so this delay lets it play before the activity
                    // closes.
                    mHandler.sendEmptyMessageDelayed(5, 300);
                    findViewById(R.id.rl_anim).startAnimation(textOut);
                }
                break;
            case 5:
                finish();
                break;

            case 6:
                findViewById(R.id.iv_schedule).clearAnimation();
                break;
            default:
                break;
            }
        };
    };
    /**
     * 信息字符串
     */
    private String htm = "<font color=\"#000000\">共清理</font><font color=\"#FF0000\"><strong>%1$s</strong></font><font color=\"#000000\">个应用</font><br/><font color=\"#000000\">提升</font><font  color=\"#FF0000\"><strong>%2$s</strong></font><font  color=\"#000000\">M内存</font>";
    /**
     * 正在加速的字符
     */
    private String speedingText = "机锋市场\n正在加速...";
    /**
     * 最大化加速字符
     */
    private String max_speed = "您的手机已经\n达到最佳状态...";
    private AlphaAnimation textIn;
    public static final String SP_FILE_NAME = "sp.xml";
    public static final String SP_START_TIME = "start_time";
    /**
     * Two minutes (120000 ms): a boost within this time of the last stored one shows max_speed
     * instead of new numbers.
     */
    public static final long SP_INTERVAL = 2 * 60 * 1000;

    /**
     * Pre-increments, so with total 10 the check passes for counts 1 to 9 and the tenth step ends
     * the loop.
     */
    private int nextCount() {

        return ++count;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // When the opening scale ends, this starts the grow loop, shows the toast after 500 ms and
        // kills processes off the UI thread.
        if (animation == scaleAnimation) {
            tv_toast.setText(speedingText);
            mHandler.sendEmptyMessageDelayed(2, 500);
            mHandler.sendEmptyMessage(0);
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // The thread fills [0] with the kill count and [1] with the size that the
                    // rotate branch reads later; message 6 stops the spinner 200 ms after the kill
                    // returns.
                    infomation = new int[2];
                    Utils.killProcesses(SpeedActivity.this, infomation);
                    Utils.E("kill num:" + infomation[0] + "   kill size:" + infomation[1]);
                    mHandler.sendEmptyMessageDelayed(6, 200);
                }
            }).start();
            offsetA = 5;
            offsetB = 8;
        } else if (animation == rotateAnimation) {
            if (isRight) {
                tv_toast.setTextColor(this.getResources().getColor(R.color.red));
            } else {
                tv_lf_toast_result.setTextColor(this.getResources().getColor(R.color.red));
            }
            if (isRight) {
                // If the stored time plus SP_INTERVAL is still ahead of now, only max_speed is
                // shown; otherwise now is stored and the numbers are formatted. A missing key
                // reads as 0, so a first run shows numbers.
                if (sp.getLong(SP_START_TIME, 0) + SP_INTERVAL > System.currentTimeMillis()) {
                    tv_toast.setText(max_speed);
                } else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(SP_START_TIME, System.currentTimeMillis());
                    editor.commit();
                    // The size is divided by 1024 before it fills the second slot, so 51200
                    // becomes 50.
                    tv_toast.setText(Html.fromHtml(String.format(htm, infomation[0], infomation[1] / 1024)));
                }
            } else {
                if (sp.getLong(SP_START_TIME, 0) + SP_INTERVAL > System.currentTimeMillis()) {
                    tv_lf_toast_result.setText(max_speed);
                    tv_toast.setVisibility(View.GONE);
                    tv_lf_toast_result.setVisibility(View.VISIBLE);
                } else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(SP_START_TIME, System.currentTimeMillis());
                    editor.commit();
                    tv_lf_toast_result.setText(Html.fromHtml(String.format(htm, infomation[0], infomation[1] / 1024)));
                    tv_toast.setVisibility(View.GONE);
                    tv_lf_toast_result.setVisibility(View.VISIBLE);
                }
            }
            // The result text fades in, and message 3 starts the shrink back 2 s later.
            ll_rg_text.startAnimation(textIn);
            mHandler.sendEmptyMessageDelayed(3, 2000);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_shortcut);
        rl_clean = (RelativeLayout) findViewById(R.id.rl_clean);
        ll_anim_bg = (LinearLayout) findViewById(R.id.ll_anim_bg);
        // Bounds of the shortcut that launched this activity; without them nothing can be placed,
        // so the activity closes at once.
        rect = getIntent().getSourceBounds();
        if (rect != null) {
            MarketAPI.ClientEventReport(this, 11001, 2901, null);
            Utils.trackEvent(SpeedActivity.this, "首页", "一健加速");
            // 设置按钮位置
            RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) rl_clean.getLayoutParams();
            // Offsets the button 10 px right of and 20 px above the shortcut's top-left corner;
            // the background starts at the same spot.
            layoutParams.leftMargin = rect.left + 10;
            layoutParams.topMargin = rect.top - 20;
            rl_clean.setLayoutParams(layoutParams);
            // 设置动画背景位置
            ll_anim_bg_lp = (android.widget.RelativeLayout.LayoutParams) ll_anim_bg.getLayoutParams();
            ll_anim_bg_lp.leftMargin = layoutParams.leftMargin;
            ll_anim_bg_lp.topMargin = layoutParams.topMargin;
            ll_anim_bg.setLayoutParams(ll_anim_bg_lp);
            // 放大动画
            scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            scaleAnimation.setFillAfter(false);
            // 转速动画
            rotateAnimation = new RotateAnimation(0, 2888, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setStartOffset(500);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimation.setRepeatCount(1000);
            sp = this.getSharedPreferences(SP_FILE_NAME, 0);

            scaleAnimation.setAnimationListener(this);
            rotateAnimation.setAnimationListener(this);

            // 淡出动画
            textOut = new AlphaAnimation(1.0f, 0);
            textOut.setDuration(300);
            textOut.setFillAfter(true);
            // 渐现动画
            textIn = new AlphaAnimation(0, 1.0f);
            textIn.setDuration(500);

        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !started) {
            started = true;
            // Number of 20 px steps: display width over offsetA*10, plus one. For example, 480 /
            // 50 + 1 = 10 steps.
            total = getWindow().getWindowManager().getDefaultDisplay().getWidth() / (offsetA * 10) + 1;
            // A shortcut ending past the middle of the screen gets the left-hand text layout,
            // added inside the background, which then grows leftward; otherwise the views already
            // in the main layout are used.
            if (rect.right > getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2) {
                // not right
                ll_rg_text = (LinearLayout) LayoutInflater.from(SpeedActivity.this).inflate(R.layout.speed_shortcut_left, null);
                tv_toast = (TextView) ll_rg_text.findViewById(R.id.tv_lf_toast);
                tv_lf_toast_result = (TextView) ll_rg_text.findViewById(R.id.tv_lf_toast_result);
                ll_anim_bg.addView(ll_rg_text);
                isRight = false;
            } else {
                // is right
                ll_rg_text = (LinearLayout) findViewById(R.id.ll_rg_text);
                tv_toast = (TextView) findViewById(R.id.tv_rl_toast);
                isRight = true;
            }
            // This runs on the first focus gain only, and the scale's end callback drives the rest
            // of the sequence.
            ll_anim_bg.startAnimation(scaleAnimation);
        }

    }
}
