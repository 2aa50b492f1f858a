/*
 * Shows download tasks as list rows. setData rebuilds the rows by copying DownloadInfo entries
 * into AppItems sorted by descending id. getView derives each row's status text, progress bar and
 * button label from the item's status and control values, and onClick runs the matching
 * DownloadManager call using the same order of checks. A long press opens a MyPopupWindow with
 * detail and delete items; delete comes back through onButtonClick, which cancels the download and
 * drops the row. recycle releases the popup, the rows, the activity and the session.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.Listener.PopWindowItemClickListener;
import com.galnovio.gfan.ui.widget.MyPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * 下载管理列表。每行是一个下载任务（Session 下载表中的一项）：图标、名称、状态、进度和一个操作按钮
 * （暂停、继续、重试、安装、打开）。长按弹出"详情"和"删除"。
 */
public class DownloadManagerAdapter extends BaseAdapter implements View.OnClickListener,
        AdapterView.OnItemLongClickListener, PopWindowItemClickListener.PopupwindowClickListener {

    /**
     * One download, copied from the session's DownloadInfo when the list is refreshed.
     */
    public static class AppItem {
        /**
         * Taken from DownloadInfo.id; it is the sort key and the id passed to every
         * DownloadManager call.
         */
        public long mId;
        public String mPackageName;
        public CharSequence mAppName;
        /** A Drawable, an icon URL, or the package name of an installed app. */
        public Object mIcon;
        public int mStatus;
        /**
         * Used only for the waiting check, while mStatus drives all the other branches.
         */
        public int mControl;
        /**
         * Preformatted progress text; when it is null, progressText builds one from
         * mProgressNumber.
         */
        public String mProgress;
        public int mProgressNumber;
        public int mProgressLevel;
        public long mCurrentSize;
        public long mTotalSize;
        public String mFilePath;
    }

    /**
     * Rows with this status are skipped by setData.
     */
    private static final int STATUS_CANCELED = 490;

    /**
     * Checked before isStatusSuccess in both getView and onClick, so an installed app shows "open"
     * instead of "install".
     */
    private static final int STATUS_INSTALLED = 260;

    // Newest download first.
    private static final Comparator<AppItem> sComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem a, AppItem b) {
            // Explicit comparisons avoid the overflow that subtracting two longs into an int could
            // cause; for ids 5 and 9 it returns 1, so 9 is listed before 5.
            return a.mId == b.mId ? 0 : (a.mId > b.mId ? -1 : 1);
        }
    };

    private Activity mActivity;
    private LayoutInflater mInflater;
    private Session mSession;
    /**
     * Rebuilt by setData, shrunk by cancel and cleared by recycle; row positions index into it.
     */
    private ArrayList<AppItem> mData = new ArrayList<AppItem>();
    /**
     * The most recent long-press popup, kept so that onButtonClick and recycle can dismiss it.
     */
    private MyPopupWindow mPopwindow;

    public DownloadManagerAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mSession = Session.get(activity);
    }

    /**
     * Rebuilds the rows from the session's download entries. Canceled rows are left out; the
     * session removes them from the download table.
     */
    public void setData(Collection<DownloadInfo> infos) {
        // Cleared even when infos is null, so null input gives an empty list and still notifies
        // the view.
        mData.clear();
        if (infos != null) {
            for (DownloadInfo info : infos) {
                if (info.mStatus == STATUS_CANCELED) {
                    continue;
                }
                AppItem item = new AppItem();
                item.mId = info.id;
                item.mPackageName = info.mPackageName;
                // A null name becomes an empty string, so the row shows no name.
                item.mAppName = info.mAppName == null ? "" : info.mAppName;
                // Only the icon URL is stored; bindIcon decides how to load it.
                item.mIcon = info.mIconUrl;
                item.mStatus = info.mStatus;
                item.mControl = info.mControl;
                item.mProgress = info.mProgress;
                item.mProgressNumber = info.mProgressNumber;
                item.mProgressLevel = info.mProgressLevel;
                item.mCurrentSize = info.mCurrentSize;
                item.mTotalSize = info.mTotalSize;
                item.mFilePath = info.mFilePath;
                mData.add(item);
            }
            Collections.sort(mData, sComparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        return (position >= mData.size()) ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.download_manager_item_layout, parent, false);
            // The action button keeps its own clicks; the row still gets long presses.
            ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            holder = new ViewHolder(convertView);
            // The listener is set once per inflated row; which download it acts on comes from the
            // button's tag, which is set on every bind.
            holder.mAction.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppItem item = mData.get(position);
        bindIcon(holder.mIcon, item.mIcon);
        holder.mName.setText(item.mAppName);
        // The tag is replaced on each bind, so a recycled row's button acts on the item it now
        // shows.
        holder.mAction.setTag(item);
        // Enabled state, visibility and indeterminate mode are reset on every bind, because a
        // recycled row may still carry another status's settings, such as the disabled button of
        // an installing row.
        holder.mAction.setEnabled(true);
        holder.mProgress.setVisibility(View.VISIBLE);
        holder.mProgress.setIndeterminate(false);
        holder.mProgress.setProgress(item.mProgressNumber);

        // The same order as the detail page: error, paused, pending, running, then finished.
        int status = item.mStatus;
        // The first matching branch wins: a failed download shows retry even if its control value
        // is waiting. The failure text includes the numeric status.
        if (DownloadManager.Impl.isStatusNotCancelError(status)) {
            holder.mStatus.setText(mActivity.getString(R.string.dm_status_failed, status));
            holder.mAction.setText(R.string.dm_action_retry);
        } else if (DownloadManager.Impl.isStatusPaused(status)) {
            holder.mStatus.setText(mActivity.getString(R.string.dm_status_paused, progressText(item)));
            holder.mAction.setText(R.string.dm_action_resume);
        } else if (DownloadManager.Impl.isStatusWaiting(item.mControl)) {
            holder.mStatus.setText(R.string.dm_status_waiting);
            holder.mAction.setText(R.string.dm_action_resume);
        } else if (DownloadManager.Impl.isStatusPending(status)) {
            holder.mStatus.setText(R.string.dm_status_pending);
            // A pending download has no progress yet, so the bar spins instead of showing a
            // number.
            holder.mProgress.setIndeterminate(true);
            holder.mAction.setText(R.string.dm_action_pause);
        } else if (DownloadManager.Impl.isStatusRunning(status)) {
            String left = Utils.calculateRemainBytes(mActivity, item.mCurrentSize, item.mTotalSize);
            String text = mActivity.getString(R.string.dm_status_running, progressText(item));
            // With progress "42%" and a non-empty remaining text, the status reads the running
            // text, then a full-width comma, then the remaining text; an empty remaining text
            // leaves only the running text.
            holder.mStatus.setText(TextUtils.isEmpty(left) ? text : text + "，" + left);
            holder.mAction.setText(R.string.dm_action_pause);
        } else if (status == STATUS_INSTALLED) {
            holder.mProgress.setVisibility(View.GONE);
            holder.mStatus.setText(R.string.dm_status_installed);
            holder.mAction.setText(R.string.dm_action_open);
        } else if (DownloadManager.Impl.isStatusSuccess(status)) {
            holder.mProgress.setVisibility(View.GONE);
            // While the package is in the session's installing set, the install button is shown
            // disabled.
            if (mSession.getIngInstallPackageNames().contains(item.mPackageName)) {
                holder.mStatus.setText(R.string.dm_status_installing);
                holder.mAction.setText(R.string.dm_action_install);
                holder.mAction.setEnabled(false);
            } else {
                holder.mStatus.setText(R.string.dm_status_downloaded);
                holder.mAction.setText(R.string.dm_action_install);
            }
        } else {
            // Any other status hides the bar, clears the text and offers retry, which onClick
            // handles as a resume.
            holder.mProgress.setVisibility(View.GONE);
            holder.mStatus.setText("");
            holder.mAction.setText(R.string.dm_action_retry);
        }
        return convertView;
    }

    private String progressText(AppItem item) {
        // With mProgress null and mProgressNumber 42, the result is "42%".
        return item.mProgress == null ? item.mProgressNumber + "%" : item.mProgress;
    }

    /**
     * A URL is loaded, any other string is taken as the package name of an installed app.
     */
    private void bindIcon(ImageView v, Object icon) {
        if (icon instanceof Drawable) {
            v.setImageDrawable((Drawable) icon);
        } else if (icon instanceof String && ((String) icon).startsWith("http")) {
            ImageUtils.download(mActivity, (String) icon, v, R.drawable.icon_loading, R.drawable.icon_loading);
        } else if (icon instanceof String) {
            ImageUtils.download(mActivity, (String) icon, v, R.drawable.icon_loading);
        } else {
            // A null icon, or one of any other type, shows the loading drawable.
            v.setImageResource(R.drawable.icon_loading);
        }
    }

    /**
     * The action button: pause a running or pending download, resume a paused, waiting or failed
     * one, install a finished one and open an installed one.
     */
    @Override
    public void onClick(View v) {
        // The tag is the AppItem set by getView; a button never bound has none.
        AppItem item = (AppItem) v.getTag();
        if (item == null) {
            return;
        }
        DownloadManager dm = mSession.getDownloadManager();
        int status = item.mStatus;
        // The checks run in the same order as in getView, so the action always matches the label
        // the row shows.
        if (DownloadManager.Impl.isStatusNotCancelError(status)
                || DownloadManager.Impl.isStatusPaused(status)
                || DownloadManager.Impl.isStatusWaiting(item.mControl)) {
            dm.resumeDownload(item.mId);
        } else if (DownloadManager.Impl.isStatusPending(status)
                || DownloadManager.Impl.isStatusRunning(status)) {
            dm.pauseDownload(item.mId);
        } else if (status == STATUS_INSTALLED) {
            Utils.openApk(mActivity, item.mPackageName);
            // The open event is reported with the download id as a decimal string.
            MarketAPI.ClientEventReport(mActivity, 8001, 2106, null, item.mId + "");
        } else if (DownloadManager.Impl.isStatusSuccess(status)) {
            // The file must still exist; otherwise a toast is shown and the row is left unchanged.
            if (!TextUtils.isEmpty(item.mFilePath) && new File(item.mFilePath).exists()) {
                Utils.installApk(mActivity, new File(item.mFilePath));
            } else {
                Utils.makeEventToast(mActivity, mActivity.getString(R.string.dm_file_missing), false);
            }
        } else {
            // This matches getView's last branch, where the button is labelled retry.
            dm.resumeDownload(item.mId);
        }
    }

    /**
     * Stops the download and removes its row; the download table drops it and its file.
     */
    private void cancel(AppItem item) {
        mSession.getDownloadManager().cancelDownload(item.mId);
        // AppItem does not override equals, so this removes this exact object, and the row
        // disappears without waiting for the next setData.
        mData.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Called by the popup's delete item with the row's AppItem.
     */
    @Override
    public void onButtonClick(Object obj) {
        // The popup is dismissed before the cancel runs.
        if (mPopwindow != null) {
            mPopwindow.dismiss();
        }
        // Any object other than an AppItem is ignored.
        if (obj instanceof AppItem) {
            cancel((AppItem) obj);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the parent, not from mData; when it is not an AppItem the press is
        // left unconsumed.
        Object obj = parent.getItemAtPosition(position);
        if (!(obj instanceof AppItem)) {
            return false;
        }
        AppItem item = (AppItem) obj;
        // The pressed row's bounds in window coordinates are what MyPopupWindow is given.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Rect r = new Rect(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
        mPopwindow = new MyPopupWindow(mActivity, view, r);
        mPopwindow.addItem(mActivity.getResources().getDrawable(R.drawable.manager_pop_detail),
                R.string.operation_detail, new PopWindowItemClickListener(mActivity, 2, item, null));
        mPopwindow.addItem(mActivity.getResources().getDrawable(R.drawable.manager_pop_delete),
                R.string.dm_action_delete, new PopWindowItemClickListener(mActivity, 4, item, this));
        mPopwindow.setPopwindowWidth();
        mPopwindow.showPopwindow();
        // Returning true consumes the long press.
        return true;
    }

    public void recycle() {
        // The popup is dismissed only while it is showing.
        if (mPopwindow != null && mPopwindow.isShowing()) {
            mPopwindow.dismiss();
        }
        mPopwindow = null;
        mData.clear();
        // After this the activity and the session are null, so the adapter is not meant to be
        // bound or clicked again.
        mActivity = null;
        mSession = null;
    }

    /**
     * Created once per inflated row and stored as the row's tag, so each view is found only once.
     */
    private class ViewHolder {
        ImageView mIcon;
        TextView mName, mStatus;
        ProgressBar mProgress;
        Button mAction;

        public ViewHolder(View convertView) {
            mIcon = (ImageView) convertView.findViewById(R.id.dm_item_icon);
            mName = (TextView) convertView.findViewById(R.id.dm_item_name);
            mStatus = (TextView) convertView.findViewById(R.id.dm_item_status);
            mProgress = (ProgressBar) convertView.findViewById(R.id.dm_item_progress);
            mAction = (Button) convertView.findViewById(R.id.dm_item_action);
        }
    }
}
