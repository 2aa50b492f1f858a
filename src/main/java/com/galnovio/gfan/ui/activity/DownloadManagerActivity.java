package com.galnovio.gfan.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.adapter.DownloadManagerAdapter;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载管理，AppManagerActivity 的第一页。列出 Session 下载表中的任务，随下载进度刷新。
 */
public class DownloadManagerActivity extends Activity implements Observer {

    private Session mSession;

    private ListView mList;

    private DownloadManagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_manager_activity_layout);
        mSession = Session.get(this);

        mAdapter = new DownloadManagerAdapter(this);
        mList = (ListView) findViewById(android.R.id.list);
        mList.setEmptyView(findViewById(R.id.dm_empty));
        mList.setAdapter(mAdapter);
        mList.setOnItemLongClickListener(mAdapter);

        // Session notifies on the main thread whenever the download table changes.
        mSession.addObserver(this);
        refresh(mSession.getDownloadingList());
    }

    /**
     * The session does not notify when its last download disappears, so the list is read again
     * each time the page comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh(mSession.getDownloadingList());
    }

    private void refresh(ConcurrentHashMap<String, DownloadInfo> downloads) {
        mAdapter.setData(downloads == null ? null : downloads.values());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        if (mAdapter == null) {
            return;
        }
        if (data instanceof ConcurrentHashMap<?, ?>) {
            refresh((ConcurrentHashMap<String, DownloadInfo>) data);
        } else if (data instanceof Integer || data instanceof String) {
            // The set of apps being installed changed, or a root install finished.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        mSession.deleteObserver(this);
        mAdapter.recycle();
        mAdapter = null;
        mList = null;
        mSession = null;
        super.onDestroy();
    }

    /**
     * Keys are left to AppManagerActivity, which hosts this page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
