/*
 * Shows a floating speed-up panel that runs a short animation sequence while a background thread
 * calls Utils.killProcesses, then reports the result and removes itself. The constructor starts a
 * scale pulse. When the pulse ends, the kill thread starts, along with a chain of Handler
 * messages. These widen the background strip, spin an icon, show text, narrow the strip, then fade
 * out and call FloatWindowManager.removeSpeedWindow. The kill thread and the UI share the
 * infomation array. A timestamp in shared preferences decides whether the real counts or the
 * already-optimised text appear.
 */
package com.galnovio.gfan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.FloatWindowManager;

@SuppressLint("CutPasteId")
public class FloatWindowSpeedView extends LinearLayout implements Animation.AnimationListener{

    /**
     * Width of rl_anim taken from its layout params and copied into a static so it can be read
     * without an instance; each new view overwrites it.
     */
    public static int viewWidth;

    public static int viewHeight;

    /**
     * Two minutes in milliseconds (1000 × 60 × 2 = 120000): within this gap after a shown result,
     * the already-optimised text appears instead of fresh counts.
     */
    public static final long SP_INTERVAL = 1000 * 60 * 2;

    /**
     * Key in sp.xml holding the time in millis when a result was last shown.
     */
    public static final String SP_START_TIME = "start_time";

    public static final String SP_FILE_NAME = "sp.xml";

    /**
     * Chooses the side the strip grows from; when false, the left margin shifts with each width
     * change so the strip extends leftwards. The constructor sets it to true.
     */
    private boolean isRight = false;

    private View mView;

    private RelativeLayout rl_clean;

    private LinearLayout ll_anim_bg,ll_rg_text;

    private RelativeLayout.LayoutParams ll_anim_bg_lp;

    private TextView tv_toast,tv_lf_toast_result;

    /**
     * Step counter for the grow and shrink loops; nextCount pre-increments it.
     */
    private int counter;

    private ScaleAnimation scaleAnimation;

    private RotateAnimation rotateAnimation;

    private AlphaAnimation textOut,textIn;

    /**
     * Filled by the kill thread as a two-element array (index 0 logged as the kill count, index 1
     * as the kill size) and read on the UI thread when the spin ends.
     */
    int[] infomation;

    private String speedingText = "机锋市场\n正在加速...";
    			
    private String max_speed = "您的手机已经\n达到最佳状态...";

    /**
     * HTML template with two positional slots: %1$s takes infomation[0] and %2$s takes
     * infomation[1] / 1024, each in red bold between black text.
     */
    private String resultHtml = "<font color=\"#000000\">共清理</font>"+
    								"<font color=\"#FF0000\"><strong>%1$s</strong></font>"+
    								"<font color=\"#000000\">个应用</font><br/><font color=\"#000000\">提升</font>" +
    								"<font  color=\"#FF0000\">"+
    								"<strong>%2$s</strong></font><font  color=\"#000000\">M内存</font>";

    /**
     * Step limit for the grow and shrink loops; as declared it holds 0, so the first nextCount
     * returns 1, 1 < 0 fails, and each loop runs exactly one txWidth step.
     */
    private int targetCount;

    private SharedPreferences sp;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the view; the kill thread posts message 6 here so view work stays on that thread.
     * Codes: 0 grow step, 1 start spin, 2 show toast, 3 hide text, 4 shrink step, 5 remove window,
     * 6 stop spin.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Widens the strip by one text width per message, e.g. width 100 with txWidth
                    // 60 becomes 160.
                    ll_anim_bg_lp.width = txWidth + ll_anim_bg_lp.width;
                    if(!isRight) {
                        // On the left side the strip also moves left by the same amount, so its
                        // right edge stays put.
                        ll_anim_bg_lp.leftMargin = -txWidth + ll_anim_bg_lp.leftMargin;
                    }
                    ll_anim_bg.setLayoutParams(ll_anim_bg_lp);
                    ll_anim_bg.requestLayout();
                    int cur = nextCount();
                    if (cur < targetCount) {
                        // Re-posting rather than looping lets each step be laid out before the
                        // next one.
                        mHandler.sendEmptyMessage(0);
                    }else {
                        mHandler.sendEmptyMessage(1);
                        // Reset here so the shrink loop in message 4 counts from zero again.
                        counter = 0;
                    }
                    break;
                case 1:
                    findViewById(R.id.iv_schedule).startAnimation(rotateAnimation);
                    break;
                case 2:
                    tv_toast.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    if (isRight) {
                        tv_toast.setVisibility(View.INVISIBLE);
                    } else {
                        tv_lf_toast_result.setVisibility(View.INVISIBLE);
                    }
                    // Shrinking starts as soon as the text is hidden, mirroring the grow steps.
                    mHandler.sendEmptyMessage(4);
                    break;
                case 4:
                    // Undoes one grow step: the width loses txWidth and, on the left side, the
                    // margin moves back right.
                    ll_anim_bg_lp.width = -txWidth + ll_anim_bg_lp.width;
                    if(!isRight) {
                        ll_anim_bg_lp.leftMargin = txWidth + ll_anim_bg_lp.leftMargin;
                    }
                    ll_anim_bg.setLayoutParams(ll_anim_bg_lp);
                    ll_anim_bg.requestLayout();
                    int cur1 = nextCount();
                    if (cur1 < targetCount) {
                        mHandler.sendEmptyMessage(4);
                    }else {
                        // The 300 ms delay equals textOut's duration, so the window is removed
                        // after the fade finishes.
                        mHandler.sendEmptyMessageDelayed(5,300);
                        findViewById(R.id.rl_anim).startAnimation(textOut);
                    }
                    break;
                case 5:
                    FloatWindowManager.removeSpeedWindow(mContext);
                    break;
                case 6:
                    // Stops the spinning icon once the kill thread reports back; otherwise the
                    // rotation would run for up to 1000 repeats of 2 s.
                    findViewById(R.id.iv_schedule).clearAnimation();
                    break;
            }
        }
    };
	private Context mContext;

    /**
     * Width of ll_rg_text read in the constructor; every grow or shrink step moves the strip by
     * exactly this amount.
     */
    private int txWidth;
	
	public FloatWindowSpeedView(Context context) {
		super(context);
		this.mContext = context;
		// Inflating into this view must come first, since every findViewById below reads from the
		// inflated layout.
		LayoutInflater.from(context).inflate(R.layout.speed_shortcut, this);
        mView = findViewById(R.id.rl_anim);
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;
        txWidth = findViewById(R.id.ll_rg_text).getLayoutParams().width;
		rl_clean = (RelativeLayout) findViewById(R.id.rl_clean);
        ll_anim_bg = (LinearLayout) findViewById(R.id.ll_anim_bg);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_clean.getLayoutParams();
        // Places rl_clean 2 px from the left and 20 px from the top, then copies both margins to
        // the strip so the two start aligned.
        layoutParams.leftMargin = 2;
		layoutParams.topMargin = (20);
		rl_clean.setLayoutParams(layoutParams);
        ll_anim_bg_lp = (RelativeLayout.LayoutParams) ll_anim_bg.getLayoutParams();
        ll_anim_bg_lp.leftMargin = layoutParams.leftMargin;
        ll_anim_bg_lp.topMargin = layoutParams.topMargin;
        ll_anim_bg.setLayoutParams(ll_anim_bg_lp);

        // Pulse from 90% to full size around the centre over 300 ms; its end, reported to this
        // listener, starts the whole sequence.
        scaleAnimation = new ScaleAnimation(0.9f,1.0f,0.9f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(false);

        // Spins about eight turns per 2 s cycle after a 500 ms delay, repeating up to 1000 times,
        // so it keeps going until message 6 clears it.
        rotateAnimation = new RotateAnimation(0f,2888f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setStartOffset(500);
        rotateAnimation.setDuration(1000 * 2);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setRepeatCount(1000);
        sp = mContext.getSharedPreferences(SP_FILE_NAME,Context.MODE_PRIVATE);
        scaleAnimation.setAnimationListener(this);
        rotateAnimation.setAnimationListener(this);

        textOut = new AlphaAnimation(1, 0);
        textOut.setDuration(300);
        // fillAfter keeps the panel at alpha 0 during the 300 ms before message 5 removes it.
        textOut.setFillAfter(true);

        textIn = new AlphaAnimation(0, 1);
        textIn.setDuration(500);

        ll_rg_text = (LinearLayout) findViewById(R.id.ll_rg_text);
        tv_toast = (TextView) findViewById(R.id.tv_rl_toast);
            isRight = true;
        // Starting the pulse here means the sequence begins as soon as the view is constructed.
        ll_anim_bg.startAnimation(scaleAnimation);
	}
			
	private int nextCount(){
        // Pre-increment, so the first call after a reset returns 1.
        return ++counter;
    }

	/**
	 * Runs the kill on a new thread with a local array, leaving the infomation field untouched,
	 * and then removes the window from that thread.
	 */
	private void goSpeed() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("new Thread()");
				int[] infomation = new int[2];
				Utils.killProcesses(mContext, infomation);

				System.out.println("执行了加速");
				FloatWindowManager.removeSpeedWindow(mContext);
			}
		}).start();
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
        // Pulse end: the working text shows after 500 ms, the strip starts growing now, and the
        // kill runs in the background in parallel.
        if (animation == scaleAnimation) {
            tv_toast.setText(speedingText);
            mHandler.sendEmptyMessageDelayed(2, 500);
            mHandler.sendEmptyMessage(0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new array is assigned before killProcesses fills it, so the UI thread
                    // reads whichever array this thread last assigned.
                    infomation = new int[2];
                    Utils.killProcesses(mContext, infomation);
                    Utils.E("kill num:" + infomation[0] + "   kill size:" + infomation[1]);
                    // Message 6 reaches the handler 200 ms after killProcesses returns.
                    mHandler.sendEmptyMessageDelayed(6,200);
                }
            }).start();
        } else if (animation == rotateAnimation) {
            if (isRight) {
                tv_toast.setTextColor(getResources().getColor(R.color.red));
            } else {
                tv_lf_toast_result.setTextColor(getResources().getColor(R.color.red));
            }
            if (isRight) {
                // With the default 0, the first run takes the result branch; after that, a run
                // within 120000 ms of the stored time shows the already-optimised text and leaves
                // the timestamp unchanged.
                if ((sp.getLong(SP_START_TIME,0) + SP_INTERVAL) > System.currentTimeMillis()) {
                    tv_toast.setText(max_speed);
                }else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(SP_START_TIME, System.currentTimeMillis());
                    // commit writes synchronously, so the new time is stored before the text
                    // changes.
                    editor.commit();
                    // Integer division: an infomation[1] of 5120 gives 5, and 1500 gives 1.
                    tv_toast.setText(Html.fromHtml(String.format(resultHtml, infomation[0],
                    		infomation[1] / 1024)));
                }

            } else {
                if ((sp.getLong(SP_START_TIME, 0) + SP_INTERVAL) > System.currentTimeMillis()) {
                    tv_lf_toast_result.setText(max_speed);
                    tv_toast.setVisibility(View.GONE);
                    tv_lf_toast_result.setVisibility(View.VISIBLE);
                } else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(SP_START_TIME, System.currentTimeMillis());
                    editor.commit();
                    tv_lf_toast_result.setText(Html.fromHtml(String.format(resultHtml, infomation[0],
                    		infomation[1] / 1024)));
                    tv_toast.setVisibility(View.GONE);
                    tv_lf_toast_result.setVisibility(View.VISIBLE);
                }
            }
            // Fades the text in over 500 ms; message 3 hides it 2 s later and starts the shrink.
            ll_rg_text.startAnimation(textIn);
            mHandler.sendEmptyMessageDelayed(3,1000 * 2);
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Only drops the reference to the rl_anim view; nothing else is released.
	 */
	public void recyle() {
        this.mView = null;
	}
}
