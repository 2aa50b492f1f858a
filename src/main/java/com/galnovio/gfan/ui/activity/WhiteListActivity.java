/*
 * Lists the non-system apps installed on the device and lets the user add each one to, or remove
 * it from, a whitelist that Session stores. On each onStart, a background thread builds the app
 * list from Session's preloaded entries, or from the installed packages if there are none. It
 * drops system apps and posts the result to a Handler on the main thread. That Handler passes the
 * list to the adapter, which holds a per-row button label and background keyed by position. The
 * adapter rebuilds these from Session's dash-separated whitelist string and updates them on each
 * toggle. A clear button empties the whitelist, and a one-time overlay is shown on the first
 * visit.
 */
package com.galnovio.gfan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class WhiteListActivity extends Activity {

    public static final String TAG = WhiteListActivity.class.getName();
    private Session mSession;
    private ListView lv;
    private ImageView iv_bg;
    private TextView title;
    private WhiteListAdapter adapter;
    private Button btnClear;
    private Context mContext;
    /**
     * The Handler is built during construction on the main thread, so handleMessage runs there and
     * can touch the adapter. The null check covers a message that arrives after onDestroy has
     * dropped the adapter.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case LOAD_LIST:
                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) msg.getData()
                        .getSerializable("list");
                if (adapter != null) {
                    adapter.setData(list);
                }
                break;
            }
        }

    };
    /**
     * The Message.what value that marks a finished app list from the loader thread.
     */
    protected static final int LOAD_LIST = 111;

    private void getPackageInfo() {
        // A local copy keeps the thread's Session reference valid even after onDestroy sets the
        // field to null.
        final Session mSession = this.mSession;
        new Thread() {

            @Override
            public void run() {
                // The thread holds the map's monitor while it copies the values and walks the
                // list.
                synchronized (mSession.mPreloadInstalled) {
                    PackageManager pkgManager = mContext.getPackageManager();
                    // 去除系统应用
                    ArrayList<HashMap<String, Object>> filterA = new ArrayList<HashMap<String, Object>>();
                    ArrayList<HashMap<String, Object>> appList = new ArrayList<HashMap<String, Object>>(
                            mSession.mPreloadInstalled.values());
                    if (appList == null || appList.size() == 0) {
                        HashMap<String, Object> map;
                        // This fallback is used when nothing is preloaded. Each entry stores the
                        // PackageInfo under "ldpi_icon_url", and both the filter below and getView
                        // cast that key to PackageInfo. Preloaded entries must therefore carry a
                        // PackageInfo there too.
                        for (PackageInfo pinfo : mSession.getInstalledAppsInfo()) {
                            map = new HashMap<String, Object>();
                            map.put("packagename", pinfo.packageName);
                            map.put("ldpi_icon_url", pinfo);
                            map.put("name", pinfo.applicationInfo.loadLabel(pkgManager));
                            map.put("version_name", mContext.getString(R.string.current_version, pinfo.versionName));
                            appList.add(map);
                        }
                    }
                    for (int j = 0; j < appList.size(); j++) {
                        if (!Utils.isSystemApp((PackageInfo) appList.get(j).get("ldpi_icon_url"))) {
                            filterA.add(appList.get(j));
                        }
                    }

                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putSerializable("list", filterA);
                    msg.what = LOAD_LIST;
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }

        }.start();
    }

    /**
     * The clear button resets every current row to the add label and drawable, so the maps stay
     * filled for each position that getView reads.
     */
    private void initRecourses() {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        title = (TextView) findViewById(R.id.title);
        title.setText("手机加速白名单");
        adapter = new WhiteListAdapter();
        lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        btnClear = (Button) findViewById(R.id.clear);
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSession.clearWhiteList();
                int count = adapter.getCount();
                adapter.txtMap.clear();
                adapter.resMap.clear();
                for (int i = 0; i < count; i++) {
                    adapter.txtMap.put(i, "加入白名单");
                    adapter.resMap.put(i, R.drawable.white_bt_add_selector);
                }
                adapter.notifyDataSetChanged();
            }
        });
        // The overlay appears only once, because the flag is cleared as soon as it is shown, even
        // before the user taps it.
        if (mSession.getFirstGoWhiteList()) {
            iv_bg.setVisibility(View.VISIBLE);
            iv_bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    iv_bg.setVisibility(View.GONE);
                }
            });
            mSession.setFirstGoWhiteList(false);
        }
    }

    private class WhiteListAdapter extends BaseAdapter {

        /**
         * Each row is a map holding "packagename", "name", and the PackageInfo under
         * "ldpi_icon_url".
         */
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        public Map<Integer, String> txtMap = null;
        public Map<Integer, Integer> resMap = null;
        private LayoutInflater mInflater;

        @SuppressLint("UseSparseArrays")
        public WhiteListAdapter() {
            mInflater = LayoutInflater.from(mContext);
            txtMap = new HashMap<Integer, String>();
            resMap = new HashMap<Integer, Integer>();
        }

        /**
         * Splits the stored whitelist on "-" and looks for an exact match. For example,
         * "com.a-com.b" yields ["com.a", "com.b"], so "com.a" matches but "com" does not.
         */
        private boolean isAdd(String pkgName) {
            boolean bool = false;
            String whiteList = mSession.getWhiteList();
            String[] strs = whiteList.split("-");
            for (int i = 0; i < strs.length; i++) {
                if (strs[i].equals(pkgName)) {
                    bool = true;
                    break;
                }
            }
            return bool;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertview, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertview == null) {
                holder = new ViewHolder();
                convertview = mInflater.inflate(R.layout.white_list_item, null);
                holder.app_icon = (ImageView) convertview.findViewById(R.id.white_app_icon);
                holder.app_name = (TextView) convertview.findViewById(R.id.white_app_name);
                holder.btn_add = (Button) convertview.findViewById(R.id.white_btn_add);
                convertview.setTag(holder);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }
            HashMap<String, Object> item = list.get(position);
            PackageInfo pkgInfo = (PackageInfo) item.get("ldpi_icon_url");
            ImageUtils.download(mContext, pkgInfo.packageName, holder.app_icon, R.drawable.icon_loading);
            holder.app_name.setText(item.get("name").toString().trim());
            final String pkgName = item.get("packagename").toString();
            holder.btn_add.setText(txtMap.get(position));
            holder.btn_add.setBackgroundResource(resMap.get(position));

            final ViewHolder holder_f = holder;
            // The listener is set again on each bind, so it always captures the position and
            // package currently shown by a recycled row.
            holder.btn_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    txtMap.remove(position);
                    resMap.remove(position);
                    // Add or remove is decided by the whitelist now held in Session, not by the
                    // cached label. The Session, the maps, and the visible button are then updated
                    // together without a full refresh.
                    if (!isAdd(pkgName)) {
                        MarketAPI.ClientEventReport(mContext, 19001, 7002, null, pkgName);
                        mSession.addWhiteList(pkgName);
                        txtMap.put(position, "解除");
                        holder_f.btn_add.setText("解除");
                        resMap.put(position, R.drawable.white_bt_remove_selector);
                        holder_f.btn_add.setBackgroundResource(R.drawable.white_bt_remove_selector);
                        Log.i(TAG, mSession.getWhiteList().toString());
                    } else {
                        MarketAPI.ClientEventReport(mContext, 19001, 7003, null, pkgName);
                        mSession.removeWhiteList(pkgName);
                        txtMap.put(position, "加入白名单");
                        holder_f.btn_add.setText("加入白名单");
                        resMap.put(position, R.drawable.white_bt_add_selector);
                        holder_f.btn_add.setBackgroundResource(R.drawable.white_bt_add_selector);
                        Log.i(TAG, mSession.getWhiteList().toString());
                    }
                    Log.i(TAG, mSession.getWhiteList().toString());
                }
            });
            return convertview;
        }

        class ViewHolder {
            ImageView app_icon;
            TextView app_name;
            Button btn_add;
        }

        /**
         * Drops the row data and both maps when the activity is destroyed.
         */
        public void recycle() {
            txtMap = null;
            resMap = null;
            list = null;
        }

        /**
         * Recomputes the label and drawable for each index from Session's whitelist, then redraws.
         * Entries past the new size may remain in the maps but are never read, because getCount
         * uses list.size.
         */
        public void setData(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
            for (int i = 0; i < list.size(); i++) {
                if (isAdd(list.get(i).get("packagename").toString())) {
                    txtMap.put(i, "解除");
                    resMap.put(i, R.drawable.white_bt_remove_selector);
                } else {
                    txtMap.put(i, "加入白名单");
                    resMap.put(i, R.drawable.white_bt_add_selector);

                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_white_list);
        // mContext and mSession must be set before initRecourses. The adapter constructor inflates
        // through mContext, and the overlay check reads mSession.
        mContext = WhiteListActivity.this;
        mSession = Session.get(this);
        initRecourses();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSession = null;
        adapter.recycle();
        adapter = null;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here refreshes the list each time the screen becomes visible, which picks up
        // apps installed or removed while it was away.
        getPackageInfo();
    }

    /**
     * Has the public void (View) signature that an android:onClick attribute requires.
     */
    public void onBack(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the guide overlay and records that it has been seen. Only a later
        // back press closes the screen.
        if (iv_bg != null && iv_bg.getVisibility() == View.VISIBLE) {
            iv_bg.setVisibility(View.GONE);
            mSession.setFirstGoWhiteList(false);
        } else {
            finish();
        }
    }

}
