/*
 * Turns a ListView into a pull-to-refresh list with a page-loading footer, an empty view with a
 * no-network retry, and an optional top layout that scrolls along with the list. In onTouchEvent,
 * drags at the top of the list move state through DONE, PULL, RELEASE and REFRESHING.
 * changeHeaderViewByState then redraws the header through its top padding, text and arrow
 * animation. When scrolling stops near the bottom, state becomes LOADING and onLoad either asks
 * the listener for the next page or swaps in the end footer once the adapter holds totalSize
 * items. Callers report results through onRefreshComplete, onLoadComplete and onNoNetWork, and
 * clear() drops every held reference.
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

public class CommonListViewUnit extends ListView implements AbsListView.OnScrollListener,
        View.OnClickListener {

    /**
     * State values for the header and paging. While state is REFRESHING or LOADING, onTouchEvent
     * ignores drags and onScrollStateChanged starts no new page load.
     */
    public static final int RELEASE = 0;
    public static final int REFRESHING = 2;
    public static final int PULL = 1;
    public static final int DONE = 3;
    public static final int LOADING = 4;
    /**
     * onLoad acts only when this is set; onRefresh skips the call when it is null.
     */
    protected OnRefreshAndLoadListener refreshAndLoadListener;
    // first visible item index
    private int firstItemIndex;
    protected Context activity;
    protected String pullDownText;
    protected String refreshingText;
    protected String releaseText;
    /**
     * Gates all pull handling in onTouchEvent; setRefreshable forces it to false while no header
     * has been inflated.
     */
    protected boolean isRefreshable;
    private TextView list_head_top_tv;
    private TextView list_head_time_tv;
    /**
     * anim1 turns the arrow from 0 to -180 degrees on entering RELEASE, and anim2 turns it back;
     * both keep their end pose through setFillAfter.
     */
    protected RotateAnimation anim1;
    protected RotateAnimation anim2;
    // rotates the loading icon while refreshing
    protected RotateAnimation anim3;
    // arrow circle and loading
    protected ProgressBar mLoading;
    protected ProgressBar mFooterLoading;
    protected View mFooterNoData;
    protected View mNoNetWork;
    protected Button mRetry;
    protected ViewGroup emptyView;
    protected ImageView mArrow;
    protected ImageView mCircle;
    /**
     * Set on entering RELEASE so that a fall back to PULL plays anim2 once to turn the arrow back.
     */
    private boolean isBack;
    /**
     * Becomes true only through setHeadView with a non-null view.
     */
    private boolean addBanner = false;
    /**
     * When false, reaching the bottom of the list never calls onLoad.
     */
    private boolean isLoadable = true;
    /**
     * Measured height of pull_layout; it is both the negative padding that hides the header and
     * the drag distance needed to reach RELEASE.
     */
    private int headHeight;
    /**
     * Total item count from onLoadComplete; onLoad compares it with the adapter count, and -1
     * skips that comparison.
     */
    private int totalSize;
    private HashMap<String, String> cache;
    private LinearLayout headView;
    private static final String PULLDOWNTEXT = "下拉刷新";
    private static final String REFRESHINGTEXT = "正在刷新...";
    private static final String RELEASETEXT = "松开刷新";
    /**
     * Starts as DONE in init; the spinner thread reads it to know when to stop.
     */
    private int state;
    /**
     * True while startY and startX hold the start point of the current gesture, which is recorded
     * only while the list is at its first item.
     */
    private boolean isRecored;
    private int startY;
    private int startX;
    /**
     * Header padding moves by a third of the finger travel: with headHeight 80, a 300 px drag
     * gives 300 / 3 = 100, which is at least 80, so the state becomes RELEASE.
     */
    private static final int RATIO = 3;
    /**
     * Created in init and fed by the spinner thread; clear() sets it to null, which also ends that
     * thread's loop.
     */
    protected Handler handler;

    /**
     * mFooterView is the loading and no-data footer; mFooterViewEnd replaces it once every item is
     * loaded.
     */
    protected ViewGroup mFooterView;
    protected ViewGroup mFooterViewEnd;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    /**
     * Scrolled vertically by onScroll; it stays null unless setDetailTopView is called.
     */
    private RelativeLayout toprl;
    private RelativeLayout.LayoutParams layoutParams;
    private View mListSingeView;
    /**
     * Height of the first visible child from the previous onScroll; it is -1 until the first
     * measurement.
     */
    private int mListSingeViewHeight = -1;
    private int mLastItemIndex; // save the last top itemIndex
    private int mScrolledHeight; // save scrolled offset

    private int scrollstate; // save scrolled state
    private OnNoDataLoadListener mOnNoDataLoadListener; // notified when the retry button of the empty view is clicked
    /**
     * Start angle of the next spinner step, written only by the spinner thread.
     */
    private int degress = 0;

    /**
     * Callback for the no-network retry button; when set, it takes the place of onRefresh on that
     * click.
     */
    public interface OnNoDataLoadListener {
        public void onNoDataLoad(View view);
    }

    /**
     * onRefresh follows a release-to-refresh or a retry; onLazyLoad follows a request for the next
     * page from onLoad.
     */
    public interface OnRefreshAndLoadListener {
        public void onRefresh();

        public void onLazyLoad();
    }

    // those implements MyOnScrollListener will get the callback
    public interface MyOnScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount);

        public void onScrollStateChanged(AbsListView view, int scrollState);
    }

    private MyOnScrollListener myOnScrollListener;

    public void setMyOnScrollListener(MyOnScrollListener listener) {
        myOnScrollListener = listener;
    }

    public void setOnNoDataLoadListener(OnNoDataLoadListener listener) {
        mOnNoDataLoadListener = listener;
    }

    /**
     * Once set, each onScroll call scrolls this layout by a fifth of the list's offset, up to
     * ProductFragment.SCROLL_LIMIT.
     */
    public void setDetailTopView(RelativeLayout mRelativeLayout) {
        toprl = mRelativeLayout;
    }

    public CommonListViewUnit(Context context) {
        super(context);
        init(context);
    }

    public CommonListViewUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Places the view in the header's banner frame and shows that frame; headView must already
     * exist from initDefault, and a null view is ignored.
     */
    public void setHeadView(View view) {
        if (view != null) {
            FrameLayout layout = (FrameLayout) headView
                    .findViewById(R.id.common_list_view_head_banner);
            layout.addView(view, new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            layout.setVisibility(View.VISIBLE);
            addBanner = true;
            headView.invalidate();
        }
    }

    public boolean isAddBanner() {
        return addBanner;
    }

    /**
     * Shared by both constructors. Registering this as its own scroll listener is what makes
     * onScroll and onScrollStateChanged run; those methods forward to myOnScrollListener.
     */
    private void init(Context context) {
        activity = context;
        setCacheColorHint(Color.TRANSPARENT);
        setOnScrollListener(this);
        state = DONE;
        isRefreshable = false;
        pullDownText = PULLDOWNTEXT;
        refreshingText = REFRESHINGTEXT;
        releaseText = RELEASETEXT;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Starts anim3 only while still REFRESHING, so a message that arrives after the
                // refresh ends does nothing.
                if (msg.what == 1987) {
                    if (state == REFRESHING && mArrow != null && anim3 != null) {
                        mArrow.startAnimation(anim3);
                    }
                }
            }
        };
    }

    /**
     * Inflates the header and measures it before layout, so its height is known; it then hides the
     * header with a negative top padding of that height.
     */
    private void addHead() {
        headView = (LinearLayout) View.inflate(activity,
                R.layout.common_listview_head, null);
        RelativeLayout pull_layout = (RelativeLayout) headView
                .findViewById(R.id.pull_layout);
        list_head_top_tv = (TextView) headView
                .findViewById(R.id.list_head_top_tv);
        list_head_time_tv = (TextView) headView
                .findViewById(R.id.list_head_time_tv);
        mArrow = (ImageView) headView.findViewById(R.id.arrow);
        mArrow.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.refresh_arrow_down));
        // The header is not attached yet, so without this call its measured heights would still be
        // 0.
        measureView(headView);
        headHeight = pull_layout.getMeasuredHeight();
        /*
         * a negative top padding of the measured height hides the header
         */
        headView.setPadding(0, headHeight * -1, 0, 0);
        headView.invalidate();
        // The rotation pivot is the centre of the arrow, whose size is known because measureView
        // measured the whole header tree.
        anim1 = new RotateAnimation(0 - 0, 0 - 180,
                mArrow.getMeasuredWidth() / 2, mArrow.getMeasuredHeight() / 2);
        anim1.setFillAfter(true);
        anim1.setDuration(500);
        anim2 = new RotateAnimation(0 - 180, 0 - 0,
                mArrow.getMeasuredWidth() / 2, mArrow.getMeasuredHeight() / 2);
        anim2.setFillAfter(true);
        // Added as a non-selectable header with no data. It counts as one adapter item, which
        // onLoad subtracts.
        addHeaderView(headView, null, false);
    }

    /**
     * Builds measure specs the way a parent would: width from the layout params with no available
     * size, and height EXACTLY when positive. A height of 120 gives EXACTLY 120, while
     * WRAP_CONTENT or MATCH_PARENT gives UNSPECIFIED, so the view reports its natural height.
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
    }

    public View getHead() {
        return headView;
    }

    /**
     * Inflates against this list without attaching, so each footer gets list layout params. The
     * loading footer and its no-data view both start hidden (8 is View.GONE), and a tap on no-data
     * reaches onClick.
     */
    public View createFooterView() {
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // shared footer view
        mFooterView = (ViewGroup) layoutInflater.inflate(R.layout.footer_loading, this, false);
        mFooterView.setBackgroundResource(R.drawable.list_item_bg_selector);
        mFooterLoading = (ProgressBar) mFooterView.findViewById(R.id.f_progressbar);
        mFooterLoading.setIndeterminateDrawable(new LoadingDrawable(activity.getApplicationContext()));
        mFooterLoading.setVisibility(View.VISIBLE);
        mFooterNoData = mFooterView.findViewById(R.id.f_no_data);
        mFooterNoData.setOnClickListener(this);
        mFooterNoData.setVisibility(8);
        mFooterView.setVisibility(8);
        //create endfooterview
        mFooterViewEnd = (ViewGroup) layoutInflater.inflate(R.layout.footer_end_loading, this, false);
        return mFooterView;
    }

    /**
     * Releases the views, listeners and animations held by this list.
     */
    public void clear() {
        // Header and footer are removed before their fields are nulled, because removeHeader and
        // removeFooterView look them up through those fields.
        removeHeader();
        removeFooterView();
        mListSingeView = null;
        toprl = null;
        layoutParams = null;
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
        this.setOnScrollListener(null);
        this.refreshAndLoadListener = null;
        activity = null;
        if (mFooterView != null) {
            mFooterView.removeAllViews();
        }
        mFooterView = null;
        mFooterLoading = null;
        mFooterNoData = null;
        if (mLoading != null){
            mLoading.clearAnimation();
        }
        mLoading = null;
        mNoNetWork = null;
        mRetry = null;
        // With handler null, the spinner thread leaves its loop on its next check.
        handler = null;
        if (emptyView != null) {
            emptyView.removeAllViews();
        }
        emptyView = null;
        if (mArrow != null && mArrow.getDrawable() != null) {
            mArrow.getDrawable().setCallback(null);
        }
        mArrow = null;
        if (mCircle != null && mCircle.getDrawable() != null) {
            mCircle.getDrawable().setCallback(null);
        }
        mOnNoDataLoadListener = null;
        myOnScrollListener = null;
        mCircle = null;
        anim1 = null;
        anim2 = null;
        anim3 = null;
    }

    /**
     * While state is REFRESHING, this only forwards an idle state to myOnScrollListener and
     * records it. From the retry button the state may differ, so a bottom-of-list load can also
     * start here.
     */
    private void onRefresh() {
        onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
        if (refreshAndLoadListener != null) {
            refreshAndLoadListener.onRefresh();
        }
    }

    /**
     * The count minus 2 removes the header and footer. With totalSize 20 and an adapter count of
     * 22, 20 equals 20, so the end footer replaces the loading footer and state returns to DONE.
     * Otherwise the loading footer is shown and the listener loads the next page. Both footers and
     * an adapter must already exist.
     */
    private void onLoad() {
        int mAdatperSize = getAdapter().getCount() - 2; // Header and Footer two
        // item
        if ((totalSize != -1) && (totalSize == mAdatperSize)
                && refreshAndLoadListener != null) {
            state = DONE;
            // Swaps only once; afterwards one footer is still attached, so the minus-2 count stays
            // correct.
            if (mFooterViewEnd.getParent() == null) {
                addFooterView(mFooterViewEnd);
                removeFooterView(mFooterView);
            }
        } else if (refreshAndLoadListener != null) {
            // Swaps back only when the end footer is shown and the loading footer is not, for
            // example after a refresh brings more items.
            if ((mFooterViewEnd.getParent() != null)
                    && (mFooterView.getParent() == null)) {
                addFooterView(mFooterView);
                removeFooterView(mFooterViewEnd);
            }
            mFooterNoData.setVisibility(8);
            mFooterView.setVisibility(View.VISIBLE);
            refreshAndLoadListener.onLazyLoad();
        }
    }

    /**
     * The list must already sit in a parent that contains R.id.listloading, because initEmptyView
     * searches the parent for it.
     */
    public void initDefault() {
        addHead();
        addFooterView(createFooterView());
        setEmptyView(initEmptyView());
    }

    /**
     * Looks up the empty and loading layout in the parent and starts it with the spinner shown and
     * the no-network panel hidden. Any failure, such as no parent or a missing id, is logged and
     * gives null.
     */
    public View initEmptyView() {
        ViewGroup result = null;
        try {
            emptyView = (ViewGroup) ((ViewGroup) getParent())
                    .findViewById(R.id.listloading);
            mLoading = (ProgressBar) emptyView.findViewById(R.id.progressbar);
            mLoading.setIndeterminateDrawable(new LoadingDrawable(activity.getApplicationContext()));
            mNoNetWork = emptyView.findViewById(R.id.no_network);
            mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
            mRetry.setOnClickListener(this);
            emptyView.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.VISIBLE);
            mNoNetWork.setVisibility(View.GONE);
            result = emptyView;
        } catch (Exception e) {
            Log.e("com.galnovio.gfan",
                    "cheak 一下 your layout xml whether add listview's empty_and_loading.xml");
            e.printStackTrace();
        }
        return result;
    }

    public void removeHeader() {
        if (getHead() != null) {
            removeHeaderView(getHead());
        }
    }

    /**
     * Acts only when the list has at least one footer.
     */
    public void removeFooter() {
        if (getFooterViewsCount() != 0) {
            removeFooterView();
        }
    }

    /**
     * Removes the loading footer view.
     */
    public void removeFooterView() {
        // Without an adapter, the exception is thrown and caught at once, so nothing is removed.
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
     * Stamps the update time and returns to DONE, which hides the header, restores the arrow and
     * makes the spinner thread stop at its next check.
     */
    public void onRefreshComplete() {
        state = DONE;
        list_head_time_tv.setText("最近更新:" + new Date().toLocaleString());
        changeHeaderViewByState();
    }

    /**
     * Replaces the empty view's spinner with the no-network panel; initEmptyView must have
     * succeeded.
     */
    public void onNoNetWork() {
        mLoading.setVisibility(View.GONE);
        mNoNetWork.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the total for the next onLoad comparison; a total of zero shows the no-data footer.
     * Returning to DONE lets the next idle scroll near the bottom load again.
     */
    public void onLoadComplete(int totalsize) {
        state = DONE;
        totalSize = totalsize;
        if (totalSize == 0) {
            onLoadCompleteShowNoData();
        }
    }

    /**
     * Hides the footer and both of its parts; an exception, such as one from a footer that was
     * never created, is ignored.
     */
    public void invisibleFooterView() {
        try {
            mFooterView.setVisibility(View.GONE);
            mFooterLoading.setVisibility(View.GONE);
            mFooterNoData.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the no-data view; tapping it retries the load through onClick.
     */
    public void onLoadCompleteShowNoData() {
        state = DONE;
        mFooterNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Only RELEASE, PULL, REFRESHING and DONE change the header; LOADING and any other value leave
     * it as it is.
     */
    private void changeHeaderViewByState() {
        switch (state) {
            case RELEASE:
                mArrow.startAnimation(anim1);
                list_head_top_tv.setText(releaseText);
                break;

            case PULL:
                if (isBack == true) {
                    isBack = false;
                    mArrow.startAnimation(anim2);
                    list_head_top_tv.setText(pullDownText);
                } else {
                    list_head_top_tv.setText(pullDownText);
                }
                break;

            case REFRESHING:
                // Zero padding shows the whole header while refreshing.
                headView.setPadding(0, 0, 0, 0);
                list_head_top_tv.setText(refreshingText);
                mArrow.startAnimation(anim2);
                // swap the arrow for the loading icon and keep rotating it
                final Bitmap loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_refresh_loading);
                mArrow.setImageBitmap(loadingBitmap);
                mArrow.refreshDrawableState();
                // This thread never touches views. Every 100 ms it builds a new anim3 and posts
                // what=1987 so the handler starts it on the main thread. The angle steps by 30
                // degrees and wraps to 0 after 330. The loop stops once state leaves REFRESHING,
                // or handler is null, so clear() ends it on the next pass.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        degress = 0;
                        while (state == REFRESHING && handler != null) {
                            anim3 = new RotateAnimation(degress, degress + 30,
                                    loadingBitmap.getWidth() / 2,
                                    loadingBitmap.getHeight() / 2);
                            anim3.setFillAfter(true);
                            anim3.setDuration(4500);
                            anim3.setRepeatMode(Animation.RESTART);
                            anim3.setRepeatCount(Animation.INFINITE);
                            // Takes a local copy, so clear() nulling the field between the check
                            // and the send cannot lead to a call on null.
                            Handler refreshHandler = handler;
                            if (refreshHandler != null) {
                                refreshHandler.sendEmptyMessage(1987);
                                degress += 30;
                                if (degress == 360) {
                                    degress = 0;
                                }
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }).start();

                break;
            case DONE:
                // The negative padding hides the header again, and the down arrow replaces the
                // loading image.
                headView.setPadding(0, headHeight * -1, 0, 0);
                list_head_top_tv.setText(pullDownText);
                mArrow.clearAnimation();
                mArrow.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.refresh_arrow_down));
                if (anim3 != null && anim3.hasStarted()) {
                    anim3.cancel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // All pull handling depends on isRefreshable, but every event still goes to super, so
        // normal scrolling keeps working.
        if (isRefreshable) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (firstItemIndex == 0 && !isRecored) {
                        isRecored = true;
                        startY = (int) ev.getY();
                        startX = (int) ev.getX();
                    }
                    break;
                // A cancelled gesture drops any pull in progress back to DONE.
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
                    // On release, PULL returns to DONE and the header hides, while RELEASE becomes
                    // REFRESHING and notifies the listener.
                    if (state != REFRESHING && state != LOADING) {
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
                    // Example with headHeight 80: from startY 100 to 200 with no sideways move,
                    // 100 > 70 and 100 > 0 give PULL, and the padding is -80 + 100 / 3 = -47. At
                    // 340, 240 / 3 = 80 gives RELEASE.
                    int tempY = (int) ev.getY();
                    int tempX = (int) ev.getX();
                    // Records the start late when the finger went down before the list reached its
                    // top.
                    if (!isRecored && firstItemIndex == 0) {
                        isRecored = true;
                        startY = tempY;
                        startX = tempX;
                    }
                    if (state != REFRESHING && isRecored && state != LOADING) {
                        if (state == DONE) {
                            // Needs more than 70 px of travel, and more down than sideways, so
                            // horizontal swipes do not start a pull.
                            if (tempY - startY > 70
                                    && tempY - startY > Math.abs(tempX - startX)) {
                                state = PULL;
                            }
                        }
                        if (state == PULL) {
                            // Keeps the list pinned at its top while the header is being dragged.
                            setSelection(0);
                            if ((tempY - startY) / RATIO >= headHeight) {
                                state = RELEASE;
                                isBack = true;
                                changeHeaderViewByState();
                            }
                        }
                        if (state == RELEASE) {
                            setSelection(0);
                            if ((tempY - startY) / RATIO < headHeight
                                    && (tempY - startY) > 0) {
                                state = PULL;
                                changeHeaderViewByState();
                            } else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState();
                            }
                        }
                        if (state == PULL) {
                            headView.setPadding(0, headHeight * -1
                                    + (tempY - startY) / RATIO, 0, 0);

                        }
                        if (state == RELEASE) {
                            headView.setPadding(0, (tempY - startY) / RATIO
                                    + headHeight * -1, 0, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The no-data footer retries the page load; the no-network button shows the spinner again and
     * then retries.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.f_no_data) {
            mFooterLoading.setVisibility(View.VISIBLE);
            mFooterNoData.setVisibility(View.GONE);
            onLoad();
        } else if (view.getId() == R.id.btn_no_network) {
            mLoading.setVisibility(View.VISIBLE);
            mNoNetWork.setVisibility(View.GONE);
            if (mOnNoDataLoadListener == null) {
                onRefresh();
            } else {
                mOnNoDataLoadListener.onNoDataLoad(view);
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (myOnScrollListener != null) {
            myOnScrollListener.onScrollStateChanged(view, scrollState);
        }
        scrollstate = scrollState;

        // Example: 20 items plus header and footer make a count of 22, so a load starts once the
        // last visible position reaches 19. Requiring a position above 0 keeps an empty list from
        // loading.
        if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && state != REFRESHING && state != LOADING)) {
            int lastVisiblePosition = getLastVisiblePosition();

            if (getAdapter() != null
                    && lastVisiblePosition >= getAdapter().getCount() - 3
                    && lastVisiblePosition > 0) {
                // near the bottom: load the next page
                if (isLoadable) {
                    state = LOADING;
                    onLoad();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (myOnScrollListener != null) {
            myOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
        // onTouchEvent uses this to start pulls only at the top of the list.
        firstItemIndex = firstVisibleItem;
        if (toprl != null) {
            mListSingeView = view.getChildAt(0);
            if (mListSingeView != null) {

                // Moving down or up by an item adjusts mScrolledHeight by the previous first
                // child's height.
                if (firstVisibleItem > mLastItemIndex) {
                    mScrolledHeight -= mListSingeViewHeight;
                } else if (firstVisibleItem < mLastItemIndex) {
                    mScrolledHeight += mListSingeViewHeight;
                }
                mListSingeViewHeight = mListSingeView.getMeasuredHeight();

                // The offset is the item height times the first visible index, minus the first
                // visible item's top. With height 100, index 1 and top -20 it is 120, and
                // 120 / 5 = 24 scrolls toprl by 24. The result is capped at
                // ProductFragment.SCROLL_LIMIT.
                int mOffsetY = (mListSingeView.getMeasuredHeight()
                        * firstVisibleItem
                        - mListSingeView.getTop());

                if (mOffsetY / 5 < ProductFragment.SCROLL_LIMIT) {
                    toprl.scrollTo(0, mOffsetY / 5);
                }
                if (mOffsetY / 5 >= ProductFragment.SCROLL_LIMIT) {
                    toprl.scrollTo(0, ProductFragment.SCROLL_LIMIT);
                }
                mLastItemIndex = firstItemIndex;
            }
        }
    }

    public void setLoadable(boolean isLoadable) {
        this.isLoadable = isLoadable;
    }

    public void setPullDownText(String pullDownText) {
        this.pullDownText = pullDownText;
    }

    public String getPullDownText() {
        return pullDownText;
    }

    public void setRefreshingText(String refreshingText) {
        this.refreshingText = refreshingText;
    }

    public String getRefreshingText() {
        return refreshingText;
    }

    public void setReleaseText(String releaseText) {
        this.releaseText = releaseText;
    }

    public String getReleaseText() {
        return releaseText;
    }

    public int getState() {
        return state;
    }

    /**
     * @param isRefreshable the isRefreshable to set
     */
    public void setRefreshable(boolean isRefreshable) {
        // Call this after initDefault; before the header exists, refreshing stays off.
        this.isRefreshable = isRefreshable;
        if (headView == null) {
            this.isRefreshable = false;
        }
    }

    /**
     * @param refreshAndLoadListener the refreshAndLoadListener to set
     */
    public void setonRefreshAndLoadListener(
            OnRefreshAndLoadListener refreshAndLoadListener) {
        this.refreshAndLoadListener = refreshAndLoadListener;
    }

}
