/*
 * Shows a paged, pull-to-refresh list of topics fetched through MarketAPI.getTopicList. onCreate
 * sets up the list, resets paging and requests the first page. The list's refresh callback resets
 * paging and reloads; its lazy-load callback requests the next page until the reported total is
 * reached. Responses come back through onSuccess and onError with request code 41. There the
 * isRefresh flag set by the issuing callback decides whether rows replace or extend the adapter's
 * data, and which list indicator is closed.
 */
package com.galnovio.gfan.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.TopicAdapter;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewUnit;
import com.galnovio.gfan.vo.TopicInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HomeSubjectActivity extends BaseActivity implements
        ApiAsyncTask.ApiRequestListener {

    private CommonListView baseListView;
    private ArrayList<TopicInfo> mList;
    /**
     * Set by whichever list callback issued the pending request; onSuccess and onError read it to
     * close either the refresh header or the load-more footer.
     */
    private boolean isRefresh;

    /**
     * Offset of the next page; after each response it takes the server's end_position.
     */
    private int mStartPosition;
    private int mTotalSize;
    private int mSize;

    private TopicAdapter mAdapter;

    private void goHome() {
        finish();
    }

    /**
     * Back to the first page of 20 rows; refresh depends on this so its request starts at offset
     * 0.
     */
    private void initSize() {
        mStartPosition = 0;
        mSize = 20;
        mTotalSize = 0;
    }

    private void initViews() {
        baseListView = (CommonListView) findViewById(R.id.home_subject_list_view);

        baseListView.initDefault();
        baseListView.setRefreshable(true);
        baseListView.getRealListView().setDivider(
                getResources().getDrawable(android.R.color.transparent));
        baseListView.getRealListView().setDividerHeight(10);
        baseListView.getRealListView().setCacheColorHint(0);
        baseListView.getRealListView().setBackgroundColor(0);
        baseListView.getRealListView().setDrawingCacheBackgroundColor(0);
        baseListView.setPadding(10, 0, 10, 0);

        baseListView
                .setOnRefreshAndLoadListener(new CommonListViewUnit.OnRefreshAndLoadListener() {

                    public void onLazyLoad() {
                        // With total_size 45 and pages ending at 20, 40 and 45, the fourth lazy
                        // load finds 45 >= 45 and shows the no-data footer instead of sending a
                        // request.
                        if (mStartPosition >= mTotalSize) {
                            baseListView.onLoadCompleteShowNoData();
                            return;
                        }
                        isRefresh = false;
                        load();
                    }

                    public void onRefresh() {
                        initSize();
                        isRefresh = true;
                        load();
                    }

                });

        isRefresh = false;

    }

    private void removeEmptyTopics(ArrayList<TopicInfo> list) {
        TopicInfo temp = null;
        for (Iterator<TopicInfo> it = list.iterator(); it.hasNext();) {
            temp = it.next();
            if (temp.getApp_count() == 0) {
                it.remove();
            }
        }
    }

    public boolean getCache() {
        return false;
    }

    protected int getPageCode() {
        return 4001;
    }

    /**
     * Offset and size are read at call time, and the result comes back to this activity's
     * onSuccess or onError as the listener.
     */
    protected void load() {
        MarketAPI.getTopicList(HomeSubjectActivity.this, this, mStartPosition,
                mSize);
    }

    @Override
    public void onBack(View v) {
        goHome();
        super.onBack(v);
    }

    @Override
    public void onBackPressed() {
        goHome();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_subject_activity);

        initViews();

        // Must come before load(), otherwise mSize is still 0 and the first request asks for no
        // rows.
        initSize();

        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != baseListView) {
            baseListView.clear();
        }
        baseListView = null;

        if (null != mList) {
            mList.clear();
        }
        mList = null;

        if (null != mAdapter) {
            mAdapter.clear();
        }
        mAdapter = null;
    }

    public void onError(int requestCode, int error, Object data) {
        switch (requestCode) {
        case 41:
            // baseListView is nulled in onDestroy, so a failure reported after the activity is
            // gone is ignored.
            if (null == baseListView) {
                break;
            }
            // Closes whichever indicator the failed request opened before switching to the
            // no-network view.
            if (isRefresh) {
                baseListView.onRefreshSuccess();
            } else {
                baseListView.onLoadSuccess();
            }
            baseListView.onNoNetWork();
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("unchecked")
    public void onSuccess(int requestCode, Object data) {
        switch (requestCode) {
        case 41:
            // Same guard as onError: a response arriving after onDestroy is dropped.
            if (null == baseListView) {
                break;
            }
            HashMap<String, Object> dataMap = (HashMap<String, Object>) data;
            // A missing or wrongly typed entry in the response map throws here; the catch shows an
            // empty-content toast and the no-network view instead of touching the adapter.
            try {
                mList = (ArrayList<TopicInfo>) dataMap.get("topic_list");
                mTotalSize = (Integer) dataMap.get("total_size");
                mStartPosition = (Integer) dataMap.get("end_position");
            } catch (Exception e) {
                Utils.makeEventToast(HomeSubjectActivity.this, "暂无内容", true);
                baseListView.onNoNetWork();
                break;
            }

            // The first page, an empty adapter or a refresh replaces the whole data set; otherwise
            // the page is a lazy-load continuation and is appended.
            if (null == mAdapter || null == mAdapter.getData()
                    || mAdapter.getData().size() < 1 || isRefresh) {

                if (isRefresh) {
                    baseListView.onRefreshSuccess();
                }

                // The adapter is created and attached once; later replacements reuse it through
                // setData.
                if (null == baseListView.getAdapter()) {
                    mAdapter = new TopicAdapter(this, mList);
                    baseListView.setAdapter(mAdapter);
                } else {
                    mAdapter.setData(mList);
                }
            } else {
                // 4: list is in lazy-load state
                if (4 == baseListView.getSate()) {
                    // In any other list state the fetched page is discarded without being
                    // appended.
                    baseListView.onLoadSuccess();
                    mAdapter.addData(mList);
                }
            }
            break;
        default:
            break;
        }
    }

}
