/*
 * Fills the floating window's list of recommended apps and drives each row's action button from
 * the product's download state. getView builds each row. setDownloadView labels the row's button
 * and stores the product in the button tag. mDownloadButtonListener copies that tag into obj
 * before it calls download. On a mobile network download only reveals the confirm view given to
 * the constructor; that view's two buttons are handled by onClick, which reads obj back, so the
 * shared field links the tap to the later confirmation.
 */
package com.galnovio.gfan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.FloatWindowManager;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.galnovio.gfan.vo.ProductInfo;

import java.io.File;
import java.util.List;

/**
 * @class FloatWindowAppAdapter
 * @brief Adapter for recommandApp of floatWindow;
 * @details <p>
 *          this is adapter for app which need to recommand for float window;
 */
public class FloatWindowAppAdapter extends AbsAppCommonAdapter<ProductInfo> implements View.OnClickListener {

    public static final String ISFLOAT2DETAIL = "extra.key.isfloat2detail";
    private View mView;

    /**
     * mView must be assigned before initViews, which looks up the confirm buttons inside it. When
     * an app is opened, download reports against pageCode unless that is -1.
     */
    public FloatWindowAppAdapter(Context context, List<ProductInfo> list, View v) {
        super(context, list);
        addObserver();
        setPageCode(11001);
        mView = v;
        initViews();
    }

    private void initViews() {
        // Both confirm-view buttons send their clicks to this adapter's onClick, which tells them
        // apart by view id, not by these local variable names.
        Button cancle = (Button) mView.findViewById(R.id.float_window_btn_ensure);
        Button ensure = (Button) mView.findViewById(R.id.float_window_btn_cancel);
        cancle.setOnClickListener(this);
        ensure.setOnClickListener(this);
    }

    /**
     * @fn void clear()
     * @brief clear datas
     */
    @Override
    public void clear() {
        // Releases the observer and drops every cache and list. Afterwards mDownloadingTask is
        // null, and setDownloadView and the state 9 branch of download both dereference it, so the
        // adapter must not bind or act on rows after this call.
        removeObserver();
        mDownloadingTask = null;
        mInstalledList = null;
        mUpdateList = null;
        if (mIconCache != null) {
            mIconCache.clear();
        }
        mIconCache = null;
        mDownloadExtraInfo = null;
        mDownloadManager = null;
        if (null != mList) {
            mList.clear();
        }
        mList = null;
    }

    /**
     * Acts on the tapped product by its download state: 0 or 10 fetches the package, 9 installs
     * the finished file, and 11 opens the installed app and reports the event. Any other state
     * does nothing.
     */
    @Override
    protected void download(final ProductInfo app) {

        int state = app.getProduct_download();
        // On a mobile network both states wait for the confirm view, so for state 10 the signature
        // check then runs in onClick instead. There a mismatch asks the user through a dialog
        // rather than refusing with a toast.
        if (0 == state || 10 == state) {

            // The download does not start here. The ensure button later reads obj, which
            // mDownloadButtonListener set before calling this method.
            if (Utils.isMobileNetwork(mContext)) {
                // on a mobile network the confirm view is shown first
                mView.setVisibility(View.VISIBLE);
            } else {

                // An update goes ahead only when Utils.isSameSign matches the installed package
                // against the product's rsa_md5. Otherwise a toast is shown and nothing is
                // downloaded.
                if (10 == state) {
                    String rsa_md5 = app.getRsa_md5();
                    String pkg = app.getPackagename();
                    boolean isSame = Utils.isSameSign(mContext, pkg, rsa_md5);
                    if (!isSame) {
                        Toast.makeText(mContext, "签名不一致", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                startDownload(app);
            }
        } else if (9 == state) {

            final String packageName = app.getPackagename();
            // The file path comes from the in-progress task map, keyed by package name. With no
            // entry the path is empty and the tap does nothing.
            DownloadInfo downloadInfo = mDownloadingTask.get(packageName);
            final String path = downloadInfo != null ? downloadInfo.mFilePath : "";
            if (!TextUtils.isEmpty(path)) {
                // The file is installed only if Utils matches it to the expected package.
                // Otherwise a confirm dialog is shown; on OK the path is recorded in
                // mSession.mNotSameApps under the package name and the installed app is
                // uninstalled.
                boolean match = Utils.compareFileWithPathAndPkg(mContext, path, packageName);
                if (match) {
                    Utils.installApk(mContext, new File(path));
                } else {
                    DialogUtil.createComfirmDownloadDialog(mActivity, false,
                            new DialogUtil.WarningDialogListener() {
                                @Override
                                public void onWarningDialogOK(int which) {
                                    mSession.mNotSameApps.put(packageName, path);
                                    Utils.uninstallApk(mContext, packageName);

                                }

                                @Override
                                public void onWarningDialogCancel(int which) {

                                }
                            }).show();
                }
            }
        } else if (11 == state) {
            // The floating window is removed before the app is launched. The event report falls
            // back to HomeUiManager's current code when pageCode is -1.
            FloatWindowManager.removeRecommandWindow(mContext);
            String packagename = app.getPackagename();
            Utils.openApk(mContext, packagename);
            if (pageCode == -1) {
                MarketAPI.ClientEventReport(mContext, HomeUiManager.getInstance().getCode(),
                        2106, null, app.getId());
            } else
                MarketAPI.ClientEventReport(mContext, pageCode, 2106, null, app.getId());

            // The tracked label joins the second-level page info, the recommend-slot text and the
            // app name with '>' separators, under the first-level page info.
            Utils.trackEvent(mContext, Utils.getFirstPageInfo(HomeUiManager.getInstance().getCode()),
                    Utils.getSecondPageInfo(HomeUiManager.getInstance().getCode()) + ">" + "推荐位" + ">"
                            + app.getName());
        }
    }

    @Override
    public ProductInfo getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        View view;
        if (convertView == null) {
            // A fresh row looks up its child views once and keeps them in the tag; recycled rows
            // reuse that holder instead of searching again.
            view = View.inflate(mContext, R.layout.float_window_app_item, null);
            holder = new Holder();

            holder.mSortImageView = (ImageView) view.findViewById(R.id.float_window_sort_img);
            holder.mIncoImageView = (MyImageView) view.findViewById(R.id.float_window_app_icon);
            holder.mNameTextView = ((TextView) view.findViewById(R.id.float_window_app_name));
            holder.mDownloadBtnView = ((Button) view.findViewById(R.id.float_window_btn_download));

            view.setTag(holder);
        }

        else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        final ProductInfo item = getItem(position);

        // Only the first three rows show a rank badge. Later rows clear any badge a recycled
        // view already had.
        switch (position) {
            case 0:
                holder.mSortImageView.setBackgroundResource(R.drawable.window_num_1);
                break;
            case 1:
                holder.mSortImageView.setBackgroundResource(R.drawable.window_num_2);
                break;
            case 2:
                holder.mSortImageView.setBackgroundResource(R.drawable.window_num_3);
                break;
            default:
                holder.mSortImageView.setBackgroundResource(0);
                break;
        }

        holder.mNameTextView.setText(item.getName());

        setDownloadView(holder.mDownloadBtnView, item);
        holder.mIncoImageView.setImageUrl(item.getIcon_url());

        getAsyncBitMap(holder.mIncoImageView);
        // A new listener is attached on every bind and captures this row's item, so a recycled
        // view opens the product it now shows.
        holder.mIncoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean netavailable = Utils.isNetworkAvailable(mContext);
                if (!netavailable) {
                    Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.no_data),
                            Toast.LENGTH_SHORT).show();
                } else {
                    ProductInfo app = item;
                    // Opens the product's detail through HomeActivity with its id, source type and
                    // name. NEW_TASK is set because starting an activity from a non-Activity
                    // context requires it. CLEAR_TOP reuses a HomeActivity already in the task.
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, 2914);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra.key.pid", app.getId());
                    intent.putExtra("extra.key.source.type", app.getSource_type());
                    intent.putExtra("extra.key.name", app.getName());
                    mContext.startActivity(intent);
                    // The window is closed only after the activity has been started.
                    FloatWindowManager.removeRecommandWindow(mContext);

                }
            }
        });

        return view;
    }

    /**
     * Sets label, background and enabled state from the product's download state. It starts from
     * an enabled install button. It then stores app in the button tag, which mDownloadButtonListener
     * reads.
     */
    public void setDownloadView(Button btn, ProductInfo app) {
        setProductInfo(app);
        int state = app.getProduct_download();
        btn.setText("安装");
        btn.setBackgroundResource(R.drawable.float_window_orange_selector);

        // States 1 to 8 depend on the live task. With no task the install button stays enabled; a
        // paused, pending or running task disables it on the gray background. For example, state 5
        // with a paused task shows a disabled 暂停 button.
        if (0 < state && 9 > state) {
            DownloadInfo downloadInfo = mDownloadingTask.get(app.getPackagename());
            if (null == downloadInfo) {
                btn.setEnabled(true);
                btn.setText("安装");
                btn.setBackgroundResource(R.drawable.float_window_orange_selector);
            } else {
                boolean isPaused = DownloadManager.Impl.isStatusPaused(downloadInfo.mStatus);
                boolean isPending = DownloadManager.Impl.isStatusPending(downloadInfo.mStatus);
                if (isPaused) {
                    btn.setEnabled(false);
                    btn.setText("暂停");
                    btn.setBackgroundResource(R.drawable.float_window_gray_selector);
                } else if (isPending) {
                    btn.setEnabled(false);
                    btn.setText("等待中");
                    btn.setBackgroundResource(R.drawable.float_window_gray_selector);
                } else {
                    btn.setEnabled(false);
                    btn.setText("安装中");
                    btn.setBackgroundResource(R.drawable.float_window_gray_selector);
                }
            }
        } else if (9 == state) {
            btn.setEnabled(true);
            btn.setText("安装");
            btn.setBackgroundResource(R.drawable.float_window_orange_selector);
        } else if (11 == state) {
            btn.setEnabled(true);
            btn.setText("打开");
            btn.setBackgroundResource(R.drawable.float_window_gray_selector);

        } else if (10 == state) {
            btn.setEnabled(true);
            btn.setText("更新");
            btn.setBackgroundResource(R.drawable.float_window_gray_selector);

        } else if (12 == state) {
            btn.setEnabled(false);
            btn.setText("等待中");
            btn.setBackgroundResource(R.drawable.float_window_orange_selector);
        } else if (14 == state) {
            btn.setEnabled(false);
            btn.setText("安装");
            btn.setBackgroundResource(R.drawable.float_window_orange_selector);
        } else if (16 == state) {
            // State 16 only disables the button and keeps the install label and orange background
            // set at the top of this method.
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
            btn.setText("安装");
            btn.setBackgroundResource(R.drawable.float_window_orange_selector);
        }

        btn.setTag(app);
        btn.setOnClickListener(mDownloadButtonListener);
    }

    /**
     * Copies the tapped product into obj before calling download. On a mobile network download
     * returns at once, and the ensure button reads obj later.
     */
    protected View.OnClickListener mDownloadButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View btn) {
            obj = btn.getTag();
            if (obj instanceof ProductInfo) {
                ProductInfo app = (ProductInfo) obj;
                download(app);
            }
        }
    };
    /**
     * Product last tapped through mDownloadButtonListener. All rows share this one field, so a
     * second tap before confirming replaces the pending product.
     */
    private Object obj;

    /**
     * Keeps one row's child views; the icon is the only MyImageView it reports.
     */
    class Holder implements MyHolder {
        ImageView mSortImageView;
        Button mDownloadBtnView;
        MyImageView mIncoImageView;
        TextView mNameTextView;

        @Override
        public MyImageView[] getImageViews() {
            return new MyImageView[] {
                mIncoImageView
            };
        }
    }
    
    /**
     * Handles the confirm view's two buttons, and each one hides the view first. The parameter
     * shadows the field, so the confirm view is reached through this.mView.
     */
    @Override
    public void onClick(View mView) {
        
        switch (mView.getId()) {
            case R.id.float_window_btn_ensure :
                this.mView.setVisibility(View.GONE);
                final ProductInfo app = (ProductInfo) obj;
                int state = app.getProduct_download();
                // For an update the signature is checked here. On a mismatch a confirm dialog is
                // shown and its OK starts the download; break skips the direct start below.
                if (10 == state) {
                    String rsa_md5 = app.getRsa_md5();
                    String pkg = app.getPackagename();
                    boolean isSame = Utils.isSameSign(mContext, pkg, rsa_md5);
                    if (!isSame) {
                        DialogUtil.WarningDialogListener listener = new DialogUtil.WarningDialogListener() {

                            @Override
                            public void onWarningDialogOK(int which) {
                                startDownload(app);
                            }

                            @Override
                            public void onWarningDialogCancel(int which) {

                            }
                        };
                        DialogUtil.createComfirmDownloadDialog(mActivity, true, listener).show();

                        break;
                    }
                }

                startDownload(app);
                break;
            case R.id.float_window_btn_cancel :
                this.mView.setVisibility(View.GONE);
                break;

            default :
                break;
        }
    }
}
