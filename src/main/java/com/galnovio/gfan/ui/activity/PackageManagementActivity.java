/*
 * Scans external storage for APK archives on a background thread and lists them so the user can
 * sort them and delete the selected files. MyRefreshThread walks the directory tree through
 * FindAllOfAPKFile, which parses each archive with PackageManager, builds a row map and posts it
 * to the main thread. There mHandler updates the list, the path being scanned and the running size
 * total. A scan flag, set in onCreate and cleared when the scan ends or is stopped from a dialog,
 * decides whether the bottom button stops the scan or deletes files, and the select-all box and
 * sort menu are wired up only when END_CYCLE arrives with rows. Deleting marks rows and removes
 * their files, then filters the survivors on another thread and hands them back in a DELETE_BTN
 * message.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.HanziToPinyin;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.PackageManagementAdapter;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.MyMenuListPopupWindow;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageManagementActivity extends BaseActivity implements OnClickListener{
    
    /**
     * Handler message codes; DELETE_BTN, READY, FILE_ABSOLUTEPATH, END_CYCLE, REFRESH_LIST and
     * PACKAGE_REFRESH are distinct values dispatched in mHandler's handleMessage.
     */
    private static final int DELETE_BTN = 1;
    
    private String filepath;
    private Drawable apk_icon;
    
    /**
     * Install-state codes returned by getInstallState and stored under each row's "version_type"
     * key.
     */
    private static int INSTALLED = 0;//已安装
    private static int UNINSTALLED = 1;//未安装
    private static int INSTALLED_UPDATE = 2;// 已安装,可更新
    /**
     * Size of the archive parsed most recently, in megabytes, as the two-decimal string from
     * getFileSize.
     */
    private String FileSize;
    private static final int END_CYCLE = 3;

    private static final int FILE_ABSOLUTEPATH = 2;
    private static final int READY = 0;
    private static final int REFRESH_LIST = 4;
    private static final int PACKAGE_REFRESH = 5;
    /**
     * Running total of listed archive sizes in megabytes: each parsed archive adds its rounded
     * size, each deleted row subtracts it, and REFRESH_LIST displays it.
     */
    public double AllFileSize;
    private PackageInfo packageInfo;
    /**
     * Row-map keys: IS_SELECTED marks a checked row, and IS_DELATE is written on rows during a
     * delete pass so the filter thread can tell which rows to keep.
     */
    public static final String IS_SELECTED = "is_selected"; 
    public static final String IS_DELATE = "is_delate"; //是否已被删除
    private FrameLayout mLoading;
    private TextView mNoData;
    public RelativeLayout manager_down_all_bar;
    public CheckBox all_delete_cb;
    public Button all_delete_button;
    private ListView mListView;
    /**
     * Absolute path of the archive found last, written by the scan thread and shown when
     * FILE_ABSOLUTEPATH is handled.
     */
    private String mFileStr;
    public TextView mFileAbsolutePath;
    private PackageManagementAdapter mAdapter;
    private ProgressDialog mDaleteDialog;
    private String mFiles;
    private MyMenuListPopupWindow pop;
    /**
     * Screen width in pixels, used to size the no-data text.
     */
    private int width;
    /**
     * Created once with the activity and started by onStart; the end-of-scan and stop paths set it
     * to null so a later onStart does not call start again on a finished thread, which would throw
     * IllegalThreadStateException.
     */
    private Thread myRefreshThread = new Thread(new MyRefreshThread());
    /**
     * True while a scan runs; FindAllOfAPKFile checks it on every call, so clearing it stops the
     * walk from going any deeper.
     */
    private boolean isThreadFlag=false;
    /**
     * One map per listed archive; rows are appended only on the main thread through posted
     * runnables, and after a delete this field is replaced by the survivor list.
     */
    public ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_management_activity_layout);
        innt();
        initSortPopup();
        width = ((WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // Held false for the whole scan; END_CYCLE sets it true once rows exist.
        PackageManagementAdapter.setCheckboxFlag(false);
        // The flag must be set before updateBottomBar, which reads it to show the stop-scan text on
        // the button.
        setThreadFlag(true);
        updateBottomBar(isThreadFlag());
    }

    /**
     * 初始化UI
     */
    private void innt(){
        /*设置页头*/
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(getString(R.string.package_management));
        all_delete_cb = (CheckBox)findViewById(R.id.all_delete_cb);
        all_delete_button = (Button)findViewById(R.id.all_delete_button);
        // Starts at a count of zero; the count is formatted again whenever the selection or a
        // delete changes it.
        all_delete_button.setText(String.format(getString(R.string.all_delete), 0));
        manager_down_all_bar = (RelativeLayout)findViewById(R.id.manager_down_all_bar);
        mListView = (ListView)findViewById(android.R.id.list);
        mLoading = (FrameLayout)findViewById(R.id.loading);
        mNoData = (TextView)mLoading.findViewById(R.id.no_data);
        // While the list has no rows the loading frame shows in its place, and that frame holds
        // the no-data text that refreshNoFiles styles.
        mListView.setEmptyView(mLoading);
      
        all_delete_button.setOnClickListener(this);
        mFileAbsolutePath = (TextView)findViewById(R.id.tv_file);
        mAdapter = new PackageManagementAdapter(mData, this);
        mAdapter.setActivity(this);
        mListView.setCacheColorHint(0);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Walks from the external storage root, then sends END_CYCLE if the handler still exists, so
     * the main thread can finish up whether the walk completed, was stopped or found nothing.
     */
    class MyRefreshThread implements Runnable{
        public void run() {
            File mFile = Environment.getExternalStorageDirectory();
            if(mFile.exists()){
                // For a directory the walk returns mData itself, so this assignment keeps mData on
                // the same list the rows were added to.
                mData = FindAllOfAPKFile(mFile);
            }
            // Reading the field into a local first means onDestroy nulling mHandler between the
            // check and the call cannot cause a NullPointerException; the same pattern is used
            // inside the walk.
            Handler handler = mHandler;
            if (handler != null) {
                handler.sendEmptyMessage(END_CYCLE);
            }
        }
    }

    /**
     * 查寻所有apk文件,包括subdirectory
     * @param file
     * @return
     */
    public ArrayList<HashMap<String, Object>> FindAllOfAPKFile(File file){
        // Each call gets its own map; only the call for a parsed archive fills it and hands it to
        // the main thread.
        HashMap<String, Object> map = new HashMap<String,Object>();
        // Once the flag is cleared, each further call skips both parsing and descent and returns
        // at once, which is how stopping the scan ends the walk.
        if(isThreadFlag()) {
            if (file.isFile()) {
                // The suffix test ignores case, so "Game.APK" matches.
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    String AbsolutePath = file.getAbsolutePath();
                    System.out.println("apk文件的绝对路劲==>>" + AbsolutePath);
                    mFileStr = AbsolutePath;
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(FILE_ABSOLUTEPATH);
                    }
                    PackageManager pm = null;
                    try {
                        pm = this.getPackageManager();
                        packageInfo = pm.getPackageArchiveInfo(AbsolutePath, PackageManager.GET_ACTIVITIES);
                    } catch (Exception e) {
                        packageInfo = null;
                    }
                    
                    // An archive that cannot be parsed is skipped; the recursive caller ignores
                    // return values, so the walk carries on with the sibling files.
                    if (packageInfo == null) {
                        return null;
                    }
                    
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // The ApplicationInfo parsed from an archive does not point at the file, so
                    // both paths are set to it before loadIcon and loadLabel read its resources.
                    appInfo.sourceDir = AbsolutePath;
                    appInfo.publicSourceDir = AbsolutePath;
                    File f = new File(appInfo.publicSourceDir);
                    // For example, a 3,145,728-byte file gives "3.00", which is parsed back into a
                    // number for the running total.
                    FileSize = getFileSize(f.length());
                    AllFileSize += Double.valueOf(FileSize);
                    long lastModify = f.lastModified();
                    apk_icon = appInfo.loadIcon(pm);
                    
                    String apk_name = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                    String packagename = packageInfo.packageName;
                    String packageAll ="com.gfan.filesharing";
                    filepath = file.getAbsolutePath();
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;
                    // Archives with this one package name get no row.
                    if(!packageAll.equals(packagename)) {
                	// Stores 0, 1 or 2, as worked out by getInstallState against the installed
                	// packages.
                	map.put("version_type", getInstallState(pm, packagename, versionCode));
                        map.put("last_modify", lastModify);
                        map.put("name", apk_name);
                        map.put("packagename", packagename);
                        map.put("version_name", versionName);
                        map.put("app_size", FileSize);
                        map.put("fileName",filepath);
                        map.put("icon_url",apk_icon);
                        map.put("AbsolutePath", AbsolutePath);
                        handler = mHandler;
                        if (mData != null && handler != null) {
                            final HashMap<String, Object> row = map;
                            // mData is changed only on the main thread. The row is added inside a
                            // posted runnable, which checks for null again because onDestroy may
                            // have run by then.
                            handler.post(new Runnable() {
                                public void run() {
                                    if (mData != null && mAdapter != null) {
                                        mData.add(row);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            // The post runs with no delay, so it is handled before this READY
                            // message; READY then reapplies the whole list to the adapter once the
                            // add has run.
                            handler.sendEmptyMessageDelayed(READY, 100);
                        } else {
                            // After onDestroy has emptied the list or the handler, the row is
                            // dropped.
                            return null;
                        }
                    }
                }
            } else {
                // listFiles gives null for a directory it cannot read and an empty array for an
                // empty one; both are skipped.
                File[] files = file.listFiles();
                if (null != files && files.length > 0) {
                    for (File subFiles : files) {
                        FindAllOfAPKFile(subFiles);
                    }
                }
            }
        }
        // Directories and non-APK files return the shared list; only MyRefreshThread's top-level
        // call uses the result.
        return mData;
    }

    /**
     * @param fileSize 文件字节数
     * @return 以MB为单位的大小
     */
    private String getFileSize(long fileSize) {
        // Locale.US keeps the decimal separator a '.', which Double.valueOf needs when sizes are
        // summed, subtracted and sorted.
        DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
         // Bytes are first divided by 1024 in whole numbers, so any sub-kilobyte remainder is
         // dropped. The pattern "###.00" prints no leading zero, so values under 1 MB get a "0"
         // prefix: 524,288 bytes gives 512 / 1024.0 = 0.5, formatted ".50" and returned as "0.50";
         // 500 bytes gives "0.00".
         if(fileSize/1024/1024.0 < 1){
             return "0"+df.format(fileSize/1024/1024.0);
         }else{
             return df.format(fileSize/1024/1024.0);
         }
    }

    public void selectAll(boolean isFlag) {
        // Reports the select-all action with fixed event codes before the rows change.
        MarketAPI.ClientEventReport(this, 12001, 4002, null);
        // Writes IS_SELECTED on every row and keeps mSelectors in step by path, because the delete
        // button shows the size of mSelectors while the delete pass reads IS_SELECTED.
        for(int i = 0;i < mAdapter.mData.size();i++){
            if(isFlag){
                Map<String,Object> map = mAdapter.mData.get(i);
                map.put(IS_SELECTED, true);
                mAdapter.mSelectors.add((String) map.get("AbsolutePath"));//路径名
            }else{
                Map<String,Object> map = mAdapter.mData.get(i);
                map.put(IS_SELECTED, false);
                //移除选中的数据
                mAdapter.mSelectors.remove((String) map.get("AbsolutePath"));
                
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    
    private void initSortPopup(){
        // Item positions 0, 1 and 2 (name, time, size) map to the sort modes in initSortListener.
        String[] items = {"按名称","按时间","按大小"};
        pop = new MyMenuListPopupWindow(this,items);
        // The title bar's second icon opens and closes the sort popup.
        getIv2().setVisibility(View.VISIBLE);
        getIv2().setBackgroundResource(R.drawable.top_rt_sort_selector);
        getIv2().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                popControl();
            }
        });
    }
    
    public void popControl(){
        try {
            // Shows the popup below the title bar with an x offset of the full screen width, or
            // dismisses it if it is already showing; any exception from either call is swallowed.
            if(!pop.isShowing()){
                pop.showAsDropDown(getTop_main_rl(),this.getWindowManager().getDefaultDisplay().getWidth(),0);
            }else{
                pop.dismiss();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 点击下拉、右侧按钮时
     * */
    private void initSortListener(){
        pop.setMenuListPopupItemListener(new MyMenuListPopupWindow.MenuListPopupItemListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
                // Mode 0 sorts by the pinyin of the name's first character, mode 1 puts the newest
                // files first and mode 2 the largest first.
                switch (position){
                    case 0:
                        sortData("name",0);
                        break;
                    case 1:
                        sortData("last_modify",1);
                        break;
                    case 2:
                        sortData("app_size",2);
                        break;
                }
                //如果菜单列表正在显示,就隐藏
                popControl();
            }
        });
    }

    /**
     * While scanning, leaving needs confirmation in a dialog that also stops the scan; otherwise
     * the activity just finishes.
     */
    public void onBack(View v) {
        if(isThreadFlag()){
            showLeaveDuringScanDialog();
        }else{
            finish();
        }
    }
    
    /**
     * 根据是否正在扫描切换底部按钮的文案和样式
     * @param bool
     */
    private void updateBottomBar(boolean bool){
        if(isThreadFlag()){
            //扫描中:按钮用于停止扫描,复选框不可点击
            all_delete_button.setText(getString(R.string.package_checkbox_right));
            all_delete_cb.setText(getString(R.string.package_checkbox_left));
            // A transparent ColorDrawable replaces the check mark, so with zero padding the box
            // shows only its label.
            all_delete_cb.setButtonDrawable(new ColorDrawable(0));
            all_delete_cb.setPadding(0, 0, 0, 0);
            all_delete_cb.setOnClickListener(null);
        }else{
            // The button shows how many paths are in mSelectors, and the check drawable comes back
            // with 50 px of left padding.
            all_delete_button.setText(String.format(getString(R.string.all_delete), mAdapter.mSelectors.size()));
            all_delete_cb.setText(getString(R.string.all_delete_cb));
            all_delete_cb.setButtonDrawable(R.drawable.package_manager_checkbox_top);
            all_delete_cb.setPadding(50, 0, 0, 0);
        }
    }
    
    /**
     * Created with the activity on the main thread's looper; it applies every UI change coming
     * from the scan, delete and sort paths.
     */
    private Handler mHandler = new Handler(){

        // Shows the row count and the total megabytes. As in getFileSize, "###.00" drops the
        // leading zero, so 0.75 becomes "0.75" through the prefix and 12.3 shows as "12.30".
        private void showTotalSize(DecimalFormat mDecimalFormat){
            if(AllFileSize < 1){
                mFileAbsolutePath.setText(getString(R.string.text_scanning_off,mAdapter.mData.size(),"0"+mDecimalFormat.format(AllFileSize)));
            }else{
                mFileAbsolutePath.setText(getString(R.string.text_scanning_off,mAdapter.mData.size(),mDecimalFormat.format(AllFileSize)));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (mAdapter == null) {
                // a message posted before onDestroy
                return;
            }
            DecimalFormat df = new DecimalFormat("###.00");
            // Pushes the current list into the adapter, or shows the no-data view and hides the
            // bottom bar when the list is empty.
            if (msg.what == READY) {
                if (mData != null && mData.size() > 0) {
                    mAdapter.setData(mData);
                }else{
                    refreshNoFiles(true);
                    manager_down_all_bar.setVisibility(View.GONE);
                }
            } else if(msg.what == DELETE_BTN){
                if(mAdapter.mSelectors.size() >= 0){
                    all_delete_button.setText(String.format(getString(R.string.all_delete), mAdapter.mSelectors.size()));
                    mDaleteDialog.dismiss();
                }
                if (mAdapter instanceof PackageManagementAdapter) {
                    if (mAdapter.mSelectors.size() != 0) {
                        mDaleteDialog.dismiss();
                    }
                }
                
                // Both the adapter and mData switch to the survivor list, so later sorts and
                // PACKAGE_REFRESH work on it.
                mAdapter.setData((ArrayList<HashMap<String, Object>>) msg.obj);
                mData = (ArrayList<HashMap<String, Object>>) msg.obj;
                if(mAdapter.getCount() <= 0){
                    refreshNoFiles(true);
                    manager_down_all_bar.setVisibility(View.GONE);
                    mFileAbsolutePath.setVisibility(View.GONE);
                }else{
                    // Refreshes the count and total; onClick has already taken each deleted file's
                    // size off the total.
                    mHandler.sendEmptyMessage(REFRESH_LIST);
                    all_delete_cb.setChecked(false);
                }
            } else if(msg.what == FILE_ABSOLUTEPATH){
                if(mFileStr != null){
                    mFileAbsolutePath.setText(getString(R.string.text_scanning_on,mFileStr));
                }
            } else if (msg.what == END_CYCLE) {
                // Selection and the sort menu are only enabled when the scan finishes with at
                // least one row. initSortListener is attached here, so before this point the sort
                // items do nothing.
                if(mAdapter.getCount() > 0){
                    setThreadFlag(false);
                    updateBottomBar(isThreadFlag());
                    myRefreshThread = null;
                    //扫描完成的时候显示
                    PackageManagementAdapter.setCheckboxFlag(true);
                    all_delete_cb.setChecked(false);
                    // The select-all listener was removed in updateBottomBar during the scan and is
                    // attached again only here.
                    all_delete_cb.setOnClickListener(PackageManagementActivity.this);
                    mHandler.sendEmptyMessage(REFRESH_LIST);
                    initSortListener();
                }else{
                    // With no rows, the no-data view replaces the list and the bar and path label
                    // are hidden.
                    refreshNoFiles(true);
                    setThreadFlag(false);
                    myRefreshThread = null;
                    manager_down_all_bar.setVisibility(View.GONE);
                    mFileAbsolutePath.setVisibility(View.GONE);
                }
            } else if(msg.what == REFRESH_LIST){
                showTotalSize(df);
            }else if(msg.what == PACKAGE_REFRESH) {
        	// Applies mData after sortData has reordered it in place.
        	mAdapter.setData(mData);
            }
        };
    }; 
    
    /**
     * 是否显示无安装包提示
     * @param bool
     */
    @SuppressLint("ResourceAsColor")
    public void refreshNoFiles(boolean bool) {
        // Null after onDestroy. The text is three quarters of the screen wide, e.g. 810 px on a
        // 1080 px screen.
        if (mNoData != null) {
            if (bool) {
                mNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_data, 0, 0);
                mNoData.setText(R.string.no_update_file);
                mNoData.setTextSize(15);
                mNoData.setTextColor(getResources().getColor(R.color.gray));
                mNoData.setWidth(width - width/4);
                mNoData.setGravity(Gravity.CENTER);
                mNoData.setCompoundDrawablePadding(10);
                mNoData.setVisibility(View.VISIBLE);
            } else {
                mNoData.setVisibility(View.GONE);
            }
        }
    };

    private int getInstallState(PackageManager pm, String packagename,
            int versionCode) {
        // Fetches the whole installed list on every call, which happens once per parsed archive.
        List<PackageInfo> infos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo2 : infos) {
            String install_packagename = packageInfo2.packageName;
            int install_versionCode = packageInfo2.versionCode;
            // An archive with the same versionCode counts as installed and a higher one as
            // updatable. A lower one matches neither branch, so the loop moves on and the result
            // is UNINSTALLED: an archive at 5 against an installed 7 gives 1.
            if (packagename.equals(install_packagename)) {
                
                if (versionCode == install_versionCode) {// 本地安装包版本与已安装软件版本一致,已安装
                    return INSTALLED;
                } else if (versionCode > install_versionCode) {// 本地安装包版本与已安装软件版本不一致,并且本地版本高于安装版本,已安装,可更新;
                    return INSTALLED_UPDATE;
                }

            }
        }
        return UNINSTALLED;// 未安装
    }
    
    public boolean isThreadFlag() {
        return isThreadFlag;
    }

    public void setThreadFlag(boolean isThreadFlag) {
        this.isThreadFlag = isThreadFlag;
    }

    protected int getPageCode() {
        return 0;
    }
    
    public void onClick(View v) {
        switch (v.getId()){
            // Select-all follows the new checked state of the box.
            case R.id.all_delete_cb:
                if(all_delete_cb.isChecked()){
                    selectAll(true);
                }else{
                    selectAll(false);
                }
                break;
            case R.id.all_delete_button:
                // During a scan this button stops the scan, after asking first.
                if(isThreadFlag()){
                    showStopScanDialog();
                    MarketAPI.ClientEventReport(this, 12001, 4004, null);
                }else{
                    if(mAdapter.mSelectors.size() > 0){
                        //已选择,为true,遍历list
                        MarketAPI.ClientEventReport(this, 12001, 4003, null);
                        if (mAdapter instanceof PackageManagementAdapter) {
                            if (mAdapter.mSelectors.size() != 0) {
                                // The progress dialog stays up until DELETE_BTN dismisses it.
                                mDaleteDialog = ProgressDialog.show(PackageManagementActivity.this,
                                        getString(R.string.progress_dialog_title),
                                        getString(R.string.progress_dialog_message));
                               
                            }
                        }
                        
                        // Every row visited gets IS_DELATE set to true or false, because the
                        // filter thread unboxes that value without a null check.
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            Map<String,Object> map = mAdapter.mData.get(i);
                            if(map.get(IS_SELECTED) != null){
                                if((Boolean)map.get(IS_SELECTED)){
                                   mFiles = map.get("fileName").toString();
                                   // Files are deleted here on the main thread, one for each
                                   // selected row; the path taken out of mSelectors is the same
                                   // absolute path as fileName.
                                   Utils.deleteFile(mFiles);
                                    map.put(IS_DELATE, true);
                                   //移除选中的数据
                                   mAdapter.mSelectors.remove((String) map.get("AbsolutePath"));
                                   String FileSize = (String) mAdapter.mData.get(i).get("app_size");
                                   // Subtracts the row's rounded megabytes from the total, e.g.
                                   // 100.50 - 3.25 = 97.25.
                                   AllFileSize = AllFileSize - Double.valueOf(FileSize);
                                }else{
                                    map.put(IS_DELATE, false);
                                 }
                            }else{
                                map.put(IS_DELATE, false);
                            }
                        }
                        //在子线程中筛选未删除的数据,再通过handler回到主线程刷新视图
                          new Thread(){

                            public void run() {
                                ArrayList<HashMap<String,Object>> mlist = new ArrayList<HashMap<String,Object>>();
                                for (int i = 0; i < mAdapter.getCount(); i++) {
                                    if (!(Boolean) mAdapter.mData.get(i).get(IS_DELATE)) {
                                        mlist.add(mAdapter.mData.get(i));
                                    }
                                }
                                
                                if (mHandler != null) {
                                    Message msg = new Message();
                                    msg.obj = mlist;
                                    msg.what = DELETE_BTN;
                                    // The delayed message hands the survivor list back to the main
                                    // thread.
                                    mHandler.sendMessageDelayed(msg, 110);
                                }
                            };
                          }.start();
                    }
                }
                
            break;
        }
    }

    @SuppressWarnings("unchecked")
    private void sortData(final String key,final int mode){
        // Sorts mData in place, and PACKAGE_REFRESH then gives the new order to the adapter.
        // Collections.sort is stable, so rows that compare equal keep their earlier order.
        Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
            Collator instance = Collator.getInstance(Locale.CHINA);
            @Override
            public int compare(HashMap<String, Object> arg0,
                    HashMap<String, Object> arg1) {
                int i = 0;
                // Only each name's first character is converted and compared, so "Apple" and
                // "Avocado" tie and keep their order.
                if(mode == 0){
                    String name0 = (String)arg0.get(key);
                    String first0 = getFirstChar(name0);
                    String name1 = (String)arg1.get(key);
                    String first1 = getFirstChar(name1);
                    String pinyin0 = getPinYin(first0);
                    String pinyin1 = getPinYin(first1);
                    i = pinyin0.compareTo(pinyin1);
                }else if(mode == 1){
                    long modified0 = (Long) arg0.get(key);
                    long modified1 = (Long) arg1.get(key);
                    // The arguments are swapped so newer files sort first.
                    i = ((Long)modified1).compareTo(modified0);
                }else{
                    String size0Text = (String) arg0.get(key);
                    Double size0 = Double.valueOf(size0Text);
                    String size1Text = (String) arg1.get(key);
                    Double size1 = Double.valueOf(size1Text);
                    // Swapped again, so larger files come first by their parsed "app_size"
                    // strings: "12.30" sorts before "0.50".
                    i = size1.compareTo(size0);
                }
                return i;
            }

        });
        mHandler.sendEmptyMessage(PACKAGE_REFRESH);
    }
    
    /**
     * 返回字符串的首个字符(大写)并以string形式返回
     * */
    private String getFirstChar(String string){
        // Null or empty gives ""; otherwise the first char is upper-cased, so Latin letters sort
        // alike whatever their case (getPinYin lower-cases the result again).
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String mString = string.charAt(0)+"";
        return mString.toUpperCase();
    }
    
    /**
     * 返回字符串的小写拼音,用于排序
     * */
    private String getPinYin(String string){
        ArrayList<HanziToPinyin.Token> injection = HanziToPinyin.getInstance().get(string);
        StringBuilder sb = new StringBuilder();
        // Pinyin tokens add their converted text and other tokens add their original text; a null
        // or empty token list yields "".
        if (injection != null && injection.size() > 0) {
            for (HanziToPinyin.Token token : injection) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }
        return sb.toString().toLowerCase();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a scan is consumed and opens the leave-confirmation dialog instead;
        // otherwise the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isThreadFlag()) {
            showLeaveDuringScanDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void showLeaveDuringScanDialog(){
        new AlertDialogS.Builder(this).setTitle(getString(R.string.progress_dialog_app_title)).setCancelable(false).setIcon(getResources().getDrawable(R.drawable.dialog_info))
                .setMessage(getString(R.string.progress_dialog_app)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag is what ends the walk, since nothing in the walk
                        // checks the thread's interrupt status.
                        setThreadFlag(false);
                        if (myRefreshThread != null) {
                            myRefreshThread.interrupt();
                            myRefreshThread = null;
                        }
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel leaves the scan running.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }
    
    private void showStopScanDialog() {
        new AlertDialogS.Builder(this).setTitle(getString(R.string.progress_dialog_app_title)).setCancelable(false).setIcon(getResources().getDrawable(R.drawable.dialog_info))
                .setMessage(getString(R.string.progress_dialog_app_stop)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Same stop steps as the leave dialog, but the activity stays open; the
                        // thread's closing END_CYCLE then enables selection if rows were found.
                        setThreadFlag(false);
                        if (myRefreshThread != null) {
                            myRefreshThread.interrupt();
                            myRefreshThread = null;
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    protected void onStart() {
        super.onStart();
        // Sets the flag before start so the walk's first check passes.
        if (myRefreshThread != null && !myRefreshThread.isAlive()) {
            setThreadFlag(true);
            myRefreshThread.start();
        }
    }

    protected void onDestroy() {
        mDaleteDialog = null;
        mFiles = null;
        manager_down_all_bar= null;
        all_delete_cb=null;
        all_delete_button=null;
        mListView=null;
        // With the handler null, the scan thread stops posting rows and path updates, and messages
        // already queued hit the null-adapter check in handleMessage.
        mHandler=null;
        mLoading=null;
        mNoData=null;
        // Clearing and then nulling mData makes a walk that is still running drop any further
        // rows.
        if(mData!=null){
            mData.clear();
        }
        mData=null;
        if(mAdapter!=null){
            mAdapter.recycle();
        }
        mAdapter=null;
        packageInfo=null;
        FileSize=null;
        filepath=null;
        apk_icon=null;
        mFileStr=null;
        myRefreshThread=null;
        super.onDestroy();
    }
}
