/*
 * Turns a ListView into a pull-to-refresh and load-more list with a sliding header, a loading
 * footer with a no-data state, and an empty view with a retry button. Touch moves in onTouchEvent
 * drive the state field through DONE, PULL, RELEASE and REFRESHING, and changeHeaderViewByState
 * redraws the header for each state. Reaching the end of the list while it is idle sets LOADING
 * and asks the listener for more rows. Callers set things up with initDefault, then setRefreshable
 * and the listener, and report back with onRefreshComplete and onLoadComplete, which return the
 * state to DONE. While a refresh runs, a worker thread rebuilds the spinner animation and posts it
 * through the handler to the UI thread.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.fragment.ProductFragment;

import java.util.Date;
import java.util.HashMap;

public class CommonListViewUnitEx extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    private static final String PULLDOWNTEXT = "下拉刷新";
    private static final String REFRESHINGTEXT = "正在刷新...";
    private static final String RELEASETEXT = "松开刷新";
    /**
     * The header follows the finger at a third of its travel, so a 90-pixel drag moves the header
     * 30 pixels.
     */
    private static final int RATIO = 3;

    protected Context activity;

    private LinearLayout headView;

    /**
     * Set once a drag start point has been taken for the current gesture while the list is at its
     * top; reset on up and cancel.
     */
    private boolean isRecored;

    /**
     * Measured height of the header's pull area; a negative top padding of this size hides the
     * header.
     */
    private int headHeight;

    /**
     * First visible position from the last onScroll; pulls only start when it is 0, which is the
     * header row itself.
     */
    private int firstItemIndex;

    /**
     * Set on entering RELEASE so that a return to PULL plays the arrow flip back; cleared at the
     * end of each gesture.
     */
    private boolean isBack;

    protected OnRefreshAndLoadListener refreshAndLoadListener;

    protected ImageView mArrow, mCircle;

    protected ProgressBar mFooterLoading;

    protected View mFooterNoData;

    protected ProgressBar mLoading;

    protected RotateAnimation anim1, anim2, anim3;

    protected View mNoNetWork;

    /**
     * Holds one of RELEASE, PULL, REFRESHING, DONE or LOADING; starts as DONE.
     */
    private int state;

    protected String pullDownText, refreshingText, releaseText;

    private int startY, startX;

    private int scrollstate;

    protected boolean isRefreshable;

    private HashMap<String, String> cache;

    protected ViewGroup mFooterView, emptyView;
    protected Button mRetry;

    protected ViewGroup mFooterViewEnd;

    protected Handler handler;

    /**
     * Total item count as given to onLoadComplete or setTotalSize; a value of -1 always lets
     * onLoad ask for more.
     */
    private int totalSize;
    private TextView list_head_top_tv, list_head_time_tv;

    private RelativeLayout.LayoutParams lp;

    /**
     * Optional view set with setDetailTopView; onScroll scrolls it by a fifth of the list's scroll
     * distance.
     */
    private RelativeLayout toprl;

    /**
     * First visible position at the previous onScroll, compared with the new one to update
     * mScrolledHeight.
     */
    private int mLastItemIndex;

    private int mScrolledHeight;

    private int mListSingeViewHeight = -1;

    private boolean addBanner = false;

    private boolean isLoadable = true;

    private View mListSingeView;

    private OnNoDataLoadListener mOnNoDataLoadListener;

    private MyOnScrollListener myOnScrollListener;

    private int contentLeft;
    private int contentTop;
    private int contentRight;
    private int contentBottom;

    public static final int RELEASE = 0;
    public static final int PULL = 1;
    public static final int REFRESHING = 2;
    public static final int DONE = 3;
    public static final int LOADING = 4;
    
    /**
     * Start angle, in degrees, of the next spinner step, cycling 0, 30, up to 330.
     */
    private int degress = 0;

    public CommonListViewUnitEx(Context context) {
        super(context);
        init(context);
    }

    public CommonListViewUnitEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared setup for both constructors. The list listens to its own scroll events, and
     * refreshing stays off until a header exists and setRefreshable is called.
     */
    private void init(Context context) {
        activity = context;
        this.setCacheColorHint(Color.TRANSPARENT);
        setOnScrollListener(this);
        state = DONE;
        isRefreshable = false;
        pullDownText = PULLDOWNTEXT;
        refreshingText = REFRESHINGTEXT;
        releaseText = RELEASETEXT;
        // Created on the constructing thread, normally the UI thread, so the spinner animation
        // posted from the worker thread starts there; message 1987 is the only one handled.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1987 && mArrow != null && anim3 != null) {
                    mArrow.startAnimation(anim3);
                }
            };
        };
    }

    /**
     * Adds the default pull-to-refresh header.
     */
    private void addHead() {
        // Inflated and measured here, before any layout pass, so its height is known at once.
        headView = (LinearLayout) View.inflate(activity, R.layout.common_listview_head, null);

        RelativeLayout rl = (RelativeLayout) headView.findViewById(R.id.pull_layout);
        list_head_top_tv = (TextView) headView.findViewById(R.id.list_head_top_tv);
        list_head_time_tv = (TextView) headView.findViewById(R.id.list_head_time_tv);

        mArrow = (ImageView) headView.findViewById(R.id.arrow);
        mArrow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.refresh_arrow_down));

        // Measuring the whole header also measures the arrow, whose measured size gives the
        // rotation pivots below.
        measureView(headView);
        headHeight = rl.getMeasuredHeight();

        // A top padding of minus the pull-area height keeps the header out of sight until a pull
        // widens it.
        headView.setPadding(0, -1 * headHeight, 0, 0);
        headView.invalidate();

        // anim1 flips the arrow half a turn over 500 ms and holds it there; anim2 turns it back
        // and uses the default duration.
        anim1 = new RotateAnimation(0, -180, mArrow.getMeasuredWidth() / 2, mArrow.getMeasuredHeight() / 2);
        anim1.setFillAfter(true);
        anim1.setDuration(500);

        anim2 = new RotateAnimation(-180, 0, mArrow.getMeasuredWidth() / 2, mArrow.getMeasuredHeight() / 2);
        anim2.setFillAfter(true);

        // Added as a non-selectable header, so it takes position 0 and shifts every item down by
        // one.
        addHeaderView(headView, null, false);
    }

    /**
     * Brings the header's padding, text, arrow image and animations in line with the current
     * state; each caller sets state before calling.
     */
    private void changeHeaderViewByState() {
        switch (state) {
            case RELEASE:
                mArrow.startAnimation(anim1);
                list_head_top_tv.setText(releaseText);
                break;
            case PULL:
                // isBack is only true when coming back from RELEASE, so the arrow flips back only
                // then and not on the first entry to PULL.
                if (isBack) {
                    isBack = false;
                    mArrow.startAnimation(anim2);
                    list_head_top_tv.setText(pullDownText);
                } else {
                    list_head_top_tv.setText(pullDownText);
                }
                break;
            case REFRESHING:
                // Zero padding shows the whole header for as long as the refresh runs.
                headView.setPadding(0, 0, 0, 0);
                list_head_top_tv.setText(refreshingText);
                mArrow.startAnimation(anim2);

                final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.home_refresh_loading);
                mArrow.setImageBitmap(b);
                mArrow.refreshDrawableState();
                if (anim3 == null) {
                    anim3 = new RotateAnimation(0, 30, b.getWidth() / 2, b.getHeight() / 2);
                }

                // Every 100 ms the loop builds a new rotation 30 degrees further on and asks the
                // handler to start it, so the spinner steps around in 30-degree jumps. It stops
                // once state leaves REFRESHING or once clear sets anim3 or the handler to null.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        degress = 0;
                        while ((state == REFRESHING) && (anim3 != null)) {
                            anim3 = new RotateAnimation(degress, degress + 30, b.getWidth() / 2, b.getHeight() / 2);
                            anim3.setFillAfter(true);
                            anim3.setDuration(4500);
                            anim3.setRepeatMode(Animation.RESTART);
                            anim3.setRepeatCount(Animation.INFINITE);
                            if (handler != null) {
                                handler.sendEmptyMessage(1987);
                            } else {
                                break;
                            }
                            degress += 30;
                            // Wraps after 12 steps: 330 plus 30 resets to 0.
                            if (degress == 360) {
                                degress = 0;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;
            case DONE:
                // Hides the header again and restores the arrow image for the next pull.
                headView.setPadding(0, -1 * headHeight, 0, 0);
                list_head_top_tv.setText(pullDownText);
                mArrow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.refresh_arrow_down));

                if ((anim3 != null) && anim3.hasStarted()) {
                    anim3.cancel();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Measures a view that has not been laid out: width from its layout params against a zero
     * parent size, and height exact when the params give a positive height, otherwise unlimited so
     * the view takes its natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Forwards to the outside scroll listener first, then records the first visible item and, when
     * a top view is set, moves it for a parallax effect.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (myOnScrollListener != null) {
            myOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        firstItemIndex = firstVisibleItem;

        if (toprl != null) {
            mListSingeView = view.getChildAt(0);
            if (mListSingeView != null) {

                if (firstVisibleItem > mLastItemIndex) {
                    mScrolledHeight -= mListSingeViewHeight;
                } else if (firstVisibleItem < mLastItemIndex) {
                    mScrolledHeight += mListSingeViewHeight;
                }
                // The row height is taken from the first visible child, so the rows are treated as
                // sharing one height.
                mListSingeViewHeight = mListSingeView.getMeasuredHeight();

                // This works out to h*first - top. For h=100, first=2, top=-40: 240, so the top
                // view scrolls to 48.
                int allScrolledHeight = mListSingeView.getMeasuredHeight() * firstVisibleItem - mListSingeView.getTop();

                // Scrolls the top view by a fifth of the list distance and stops at SCROLL_LIMIT;
                // exactly one of the two checks holds.
                if (allScrolledHeight / 5 < ProductFragment.SCROLL_LIMIT) {
                    toprl.scrollTo(0, allScrolledHeight / 5);
                }
                if (allScrolledHeight / 5 >= ProductFragment.SCROLL_LIMIT) {
                    toprl.scrollTo(0, ProductFragment.SCROLL_LIMIT);
                }

                mLastItemIndex = firstItemIndex;
            }
        }
    }

    /**
     * Scroll state 0 is idle. Loading starts when the last visible position is within three of the
     * adapter count, for example count 20 and last visible 17. It does not start while refreshing
     * or already loading, nor after setLoadable(false).
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (myOnScrollListener != null) {
            myOnScrollListener.onScrollStateChanged(view, scrollState);
        }

        scrollstate = scrollState;

        if ((scrollState == 0) && (state != REFRESHING) && (state != LOADING)) {
            int lastVisibleIndex = getLastVisiblePosition();
            if ((getAdapter() != null)
                    && ((lastVisibleIndex >= getAdapter().getCount() - 3) && (lastVisibleIndex > 0))) {
                if (isLoadable) {
                    state = LOADING;
                    onLoad();
                }
            }
        }
    }

    /**
     * Adds nothing unless refreshing is enabled; the event always goes on to ListView afterwards,
     * so normal scrolling still works.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (isRefreshable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A start point is only recorded when the header is the first visible row; a
                    // drag that starts lower is picked up in ACTION_MOVE once the list reaches its
                    // top.
                    if ((firstItemIndex == 0) && !isRecored) {
                        isRecored = true;
                        startY = (int) event.getY();
                        startX = (int) event.getX();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if ((state == PULL) || (state == RELEASE)) {
                        state = DONE;
                        mArrow.clearAnimation();
                        changeHeaderViewByState();
                    }
                    isRecored = false;
                    isBack = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger in PULL just hides the header, while lifting in RELEASE
                    // starts the refresh.
                    if ((state != REFRESHING) && (state != LOADING)) {
                        if (state == DONE) {
                        }
                        if (state == PULL) {
                            state = DONE;
                            changeHeaderViewByState();
                        }
                        if (state == RELEASE) {
                            state = REFRESHING;
                            changeHeaderViewByState();
                            onRefresh();
                        }
                    }
                    isRecored = false;
                    isBack = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) event.getY();
                    int tempX = (int) event.getX();

                    if (!isRecored && (firstItemIndex == 0)) {
                        isRecored = true;
                        startY = tempY;
                        startX = tempX;
                    }

                    if ((state != REFRESHING) && isRecored && (state != LOADING)) {
                        // A pull begins only after more than 70 pixels of downward travel that is
                        // also more vertical than sideways, so short moves and horizontal swipes
                        // are ignored.
                        if ((state == DONE) && (tempY - startY > 70) && (tempY - startY > Math.abs(tempX - startX))) {
                            state = PULL;
                        }
                        if (state == PULL) {
                            // Keeps the list pinned to its top while the header is being pulled.
                            setSelection(0);

                            // Armed once the scaled drag reaches the header height: with
                            // headHeight 60, a 180-pixel drag scales to 60 and switches to
                            // RELEASE.
                            if ((tempY - startY) / RATIO >= headHeight) {
                                state = RELEASE;
                                isBack = true;
                                changeHeaderViewByState();
                            }
                        }
                        if (state == RELEASE) {
                            setSelection(0);

                            // Dragging back below the threshold disarms the refresh while the
                            // finger is still below its starting point; above it, the pull ends.
                            if (((tempY - startY) / RATIO < headHeight) && (tempY - startY > 0)) {
                                state = PULL;
                                changeHeaderViewByState();
                            } else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState();
                            }
                        }

                        // The header grows with the drag: headHeight 60 and a 120-pixel drag give
                        // padding -60 + 40 = -20, so two thirds of it shows.
                        if (state == PULL) {
                            headView.setPadding(0, -1 * headHeight + (tempY - startY) / RATIO, 0, 0);
                        }

                        if (state == RELEASE) {
                            headView.setPadding(0, -1 * headHeight + (tempY - startY) / RATIO, 0, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called with state already REFRESHING, so the idle call only forwards to the outside scroll
     * listener and records the idle state; it cannot start a load. The listener then performs the
     * refresh.
     */
    private void onRefresh() {
        onScrollStateChanged(this, 0);
        if (refreshAndLoadListener != null) {
            refreshAndLoadListener.onRefresh();
        }
    }

    /**
     * The count seen through getAdapter includes header and footer rows, so with the one header
     * and one footer that initDefault adds, minus 2 leaves the data rows. More rows are requested
     * while the total is -1 or larger than that; otherwise state returns to DONE and the end
     * footer replaces the loading footer.
     */
    private void onLoad() {
        int dataSize = getAdapter().getCount() - 2;
        if ((totalSize == -1) || (totalSize > dataSize) || (refreshAndLoadListener == null)) {
            if (refreshAndLoadListener != null) {
                // Puts the loading footer back if an earlier end-of-data swap had replaced it.
                if ((mFooterViewEnd.getParent() != null) && (mFooterView.getParent() == null)) {
                    addFooterView(mFooterView);
                    removeFooterView(mFooterViewEnd);
                }
                mFooterNoData.setVisibility(View.GONE);
                mFooterView.setVisibility(View.VISIBLE);
                refreshAndLoadListener.onLazyLoad();
            }
        } else {
            state = DONE;

            if (mFooterViewEnd.getParent() == null) {
                addFooterView(mFooterViewEnd);
                removeFooterView(mFooterView);
            }
        }
    }

    /**
     * Stamps the update time into the header and hides it; the owner calls this once its refresh
     * has finished.
     */
    public void onRefreshComplete() {
        state = DONE;

        list_head_time_tv.setText("最近更新:" + new Date().toLocaleString());
        changeHeaderViewByState();
    }

    /**
     * Load completed,display the result
     */
    public void onLoadComplete(int i) {

        // Called by the owner when a page arrives. A total of 0 shows the no-data footer, and
        // tapping that footer tries the load again.
        state = DONE;
        totalSize = i;

        if (totalSize == 0) {
            onLoadCompleteShowNoData();
        }
    }

    /**
     * Load completed,but result is null
     */
    public void onLoadCompleteShowNoData() {
        state = DONE;
        mFooterNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the empty view's spinner for the no-network panel; initEmptyView must have run first.
     */
    public void onNoNetWork() {
        mLoading.setVisibility(View.GONE);
        mNoNetWork.setVisibility(View.VISIBLE);
    }

    public void setonRefreshAndLoadListener(OnRefreshAndLoadListener onRefreshAndLoadListener) {
        refreshAndLoadListener = onRefreshAndLoadListener;
    }

    public View getHead() {
        return headView;
    }

    public int getState() {
        return state;
    }

    public String getPullDownText() {
        return pullDownText;
    }

    public void setPullDownText(String pullDownText) {
        this.pullDownText = pullDownText;
    }

    public String getRefreshingText() {
        return refreshingText;
    }

    public void setRefreshingText(String refreshingText) {
        this.refreshingText = refreshingText;
    }

    public String getReleaseText() {
        return releaseText;
    }

    public void setReleaseText(String releaseText) {
        this.releaseText = releaseText;
    }

    /**
     * Refreshing stays off until addHead has built the header, so initDefault must be called
     * first.
     */
    public void setRefreshable(boolean isRefreshable) {
        this.isRefreshable = isRefreshable;
        if (this.headView == null) {
            this.isRefreshable = false;
        }
    }

    public interface OnRefreshAndLoadListener {
        public void onRefresh();

        public void onLazyLoad();
    }

    /**
     * Removes the header and footer and drops every view, listener and animation, which also ends
     * the spinner thread. The list should not be used for refreshing or loading afterwards.
     */
    public void clear() {
        removeHeader();
        removeFooterView();
        mListSingeView = null;
        toprl = null;
        lp = null;
        if (mFooterViewEnd != null) {
            mFooterViewEnd.removeAllViews();
        }
        mFooterViewEnd = null;
        list_head_top_tv = null;
        list_head_time_tv = null;
        if (headView != null) {
            headView.removeAllViews();
        }
        headView = null;
        if (cache != null) {
            cache.clear();
        }
        cache = null;
        setOnScrollListener(null);
        refreshAndLoadListener = null;
        activity = null;
        if (mFooterView != null) {
            mFooterView.removeAllViews();
        }
        mFooterView = null;
        mFooterLoading = null;
        mFooterNoData = null;
        if (mLoading != null) {
            mLoading.clearAnimation();
        }
        mLoading = null;
        mNoNetWork = null;
        mRetry = null;
        handler = null;
        if (emptyView != null) {
            emptyView.removeAllViews();
        }
        emptyView = null;
        if (mArrow != null) {
            if (mArrow.getDrawable() != null) {
                mArrow.getDrawable().setCallback(null);
            }
        }
        mArrow = null;
        if (mCircle != null) {
            if (mCircle.getDrawable() != null) {
                mCircle.getDrawable().setCallback(null);
            }
        }
        mOnNoDataLoadListener = null;

        myOnScrollListener = null;
        mCircle = null;
        anim1 = null;
        anim2 = null;
        anim3 = null;
    }

    public void setLoadable(boolean b) {
        isLoadable = b;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public void removeFooter() {
        if (getFooterViewsCount() != 0) {
            removeFooterView();
        }
    }

    public void removeHeader() {
        if (this.getHead() != null) {
            removeHeaderView(this.getHead());
        }
    }

    /**
     * Without an adapter, the exception thrown here is caught below, so the call does nothing; any
     * failure while removing is also swallowed.
     */
    public void removeFooterView() {
        try {
            if (getAdapter() == null) {
                throw new RuntimeException(
                        "Their API is slightly strange, but easy to use once you setAdapter");
            }
            if (mFooterView != null) {
                removeFooterView(mFooterView);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * The order matters: the header must exist before setRefreshable or setHeadView, and onLoad
     * and onClick use the footer fields.
     */
    public void initDefault() {
        addHead();
        addFooterView(createFooterView());
        setEmptyView(initEmptyView());
    }
    
    /**
     * Looks up the loading/empty layout by id in the list's parent, so the list must already sit
     * in a parent that holds it. If it does not, the method logs and returns null, and no empty
     * view is set.
     */
    public View initEmptyView() {
        try {
            emptyView = (ViewGroup) ((ViewGroup) this.getParent()).findViewById(R.id.listloading);
            mLoading = (ProgressBar) emptyView.findViewById(R.id.progressbar);
            mLoading.setIndeterminateDrawable(new LoadingDrawable(activity.getApplicationContext()));
            mNoNetWork = emptyView.findViewById(R.id.no_network);
            mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
            mRetry.setOnClickListener(this);
            emptyView.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.VISIBLE);
            mNoNetWork.setVisibility(View.GONE);
            return emptyView;
        } catch (Exception e) {
            Log.e("com.galnovio.gfan","cheak 一下 your layout xml whether add listview's empty_and_loading.xml");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the loading footer, hidden until a load starts, and the end footer that onLoad swaps
     * in once all data is shown; only the loading footer is returned for adding.
     */
    public View createFooterView() {
        LayoutInflater inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooterView = (ViewGroup) inflater.inflate(R.layout.footer_loading, this, false);
        mFooterView.setBackgroundResource(R.drawable.list_item_bg_selector);

        mFooterLoading = (ProgressBar) mFooterView.findViewById(R.id.f_progressbar);
        mFooterLoading.setIndeterminateDrawable(new LoadingDrawable(activity.getApplicationContext()));
        mFooterLoading.setVisibility(View.VISIBLE);
        mFooterNoData = mFooterView.findViewById(R.id.f_no_data);
        mFooterNoData.setOnClickListener(this);
        mFooterNoData.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);

        mFooterViewEnd = (ViewGroup) inflater.inflate(R.layout.footer_end_loading, this, false);
        return mFooterView;
    }

    /**
     * A tap on the no-data footer retries the load. A tap on the retry button refreshes, or hands
     * off to the OnNoDataLoadListener when one is set.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.f_no_data) {
            mFooterLoading.setVisibility(View.VISIBLE);
            mFooterNoData.setVisibility(View.GONE);
            onLoad();
        } else if (v.getId() == R.id.btn_no_network) {
            mLoading.setVisibility(View.VISIBLE);
            mNoNetWork.setVisibility(View.GONE);
            if (mOnNoDataLoadListener == null) {
                onRefresh();
            } else {
                mOnNoDataLoadListener.onNoDataLoad(v);
            }
        }
    }

    public void setDetailTopView(RelativeLayout rl) {
        toprl = rl;
    }

    /**
     * Set banner view,the listview will add banner to the headview
     */
    public void setHeadView(View view) {
        // Puts the banner into the header's frame; addHead must have run, because the frame is
        // looked up in headView.
        if (view != null) {
            FrameLayout frameLayout = (FrameLayout) headView.findViewById(R.id.common_list_view_head_banner);
            frameLayout.addView(view, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            frameLayout.setVisibility(View.VISIBLE);
            addBanner = true;
            headView.invalidate();
        }
    }

    public boolean isAddBanner() {
        return addBanner;
    }
    
    /**
     * Hides the whole footer; before createFooterView has run, the caught exception makes this do
     * nothing.
     */
    public void invisibleFooterView() {
        try {
            mFooterView.setVisibility(View.GONE);
            mFooterLoading.setVisibility(View.GONE);
            mFooterNoData.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    public static interface OnNoDataLoadListener {
        public void onNoDataLoad(View view);
    }

    public void setOnNoDataLoadListener(OnNoDataLoadListener onNoDataLoadListener) {
        mOnNoDataLoadListener = onNoDataLoadListener;
    }

    /**
     * Lets an owner receive scroll events, because the list keeps the real scroll listener slot
     * for itself.
     */
    public static interface MyOnScrollListener {

        public void onScrollStateChanged(AbsListView view, int scrollState);

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Use this rather than setOnScrollListener, which would replace the list's own scroll
     * handling.
     */
    public void setMyOnScrollListener(MyOnScrollListener myOnScrollListener) {
        this.myOnScrollListener = myOnScrollListener;
    }

}
