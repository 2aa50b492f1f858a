/*
 * Builds the recommend floating window: a title with a settings toggle, an upgrade count, two
 * option checkboxes, a six-icon navigation grid and a list of recommended apps. The constructor
 * inflates the layout, wires every view in initRecourses, and finally requests the app list from
 * MarketAPI with this view as the listener. onSuccess and onError then switch between the list and
 * a no-data text. The window is removed by the back key, by a grid tap, or by an ACTION_UP outside
 * the title-to-content band or near a screen edge. A logo tap opens HomeActivity and destroys the
 * floating windows. The list adapter is static so getAdapter can reach it, and recyle releases it
 * and clears the fields.
 */
package com.galnovio.gfan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.FloatWindowManager;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.adapter.FloatWindowAppAdapter;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class FloatWindowRecommandView extends LinearLayout implements
        View.OnKeyListener, View.OnClickListener, ApiAsyncTask.ApiRequestListener {

    private static final String TAG = FloatWindowRecommandView.class.getSimpleName();
    /**
     * 需要传递参数的key值
     */
    public static String FLOAT_NAVIGATION = "exra.float.window.navigation";

    private RelativeLayout title_layout;

    private RelativeLayout content_pop;

    /**
     * 内容区域布局
     */
    private LinearLayout content_layout;

    /**
     * 展示升级apk数量
     */
    private TextView mUpgradeNumTV;

    /**
     * 升级说明
     */
    private TextView mUpgradeDesTV;

    /**
     * gridView控件，用于展示导航图标
     */
    private GridView gridNavigatin;

    /**
     * 设置图标
     */
    private ImageView titleSetting;

    /**
     * 开启后台监听的checkbox
     */
    private CheckBox mFloatWindowCheck;
    
    private CheckBox mGameSpeedUpCheck;

    // 是否显示设置选项的标志，默认不显示
    private boolean isSetting = true;

    private ArrayList<ProductInfo> mProductList;

    // 显示应用推荐列表的控件
    private ListView list;


    /**
     * listview的 adapter
     */
    private static FloatWindowAppAdapter adapter;

    private GvAdapter gvAdapter;

    private Context mContext;

    private View root_view;

    private TextView tvNoData;

    private View area2g3g;

    private Session mSession;

    /**
     * mSession is fetched before initRecourses because setUpdateNum reads it there; focusable in
     * touch mode is set so the key listener can receive the back key.
     */
    public FloatWindowRecommandView(Context context) {
        super(context);
        mContext = context;
        mSession = Session.get(mContext);
        root_view = LayoutInflater.from(context).inflate(
                R.layout.float_window_recommand, this);
        initRecourses();
        setOnKeyListener(this);
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    /**
     * 获取listview的adapter
     * @return
     */
    public static FloatWindowAppAdapter getAdapter() {
        return adapter;
    }

    /**
     * 获取统计code
     * @param position
     * @return
     */
    private int getStaticsCode(int position) {
        // Maps a grid position to its reporting code, for example position 3 gives 2911; any
        // position outside 0 to 5 gives -1.
        int code = -1;
        switch (position) {
            case 0:
                code = 2908;
                break;
            case 1:
                code = 2909;
                break;
            case 2:
                code = 2910;
                break;
            case 3:
                code = 2911;
                break;
            case 4:
                code = 2912;
                break;
            case 5:
                code = 2913;
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * 初始化数据
     */
    private void initRecourses() {
        title_layout = (RelativeLayout) root_view
                .findViewById(R.id.window_title_layout);
        content_pop = (RelativeLayout) root_view
                .findViewById(R.id.window_content_pop);
        content_layout = (LinearLayout) root_view
                .findViewById(R.id.window_content_layout);
        mUpgradeNumTV = (TextView) root_view.findViewById(R.id.logo_num);
        mUpgradeDesTV = (TextView) root_view.findViewById(R.id.tv_upgrade_description);
        // Runs after content_layout and both upgrade text views are looked up, because
        // setUpdateNum changes all three.
        setUpdateNum();
        gvAdapter = new GvAdapter();
        gridNavigatin = (GridView) findViewById(R.id.grid_navigation);
        gridNavigatin.setAdapter(gvAdapter);
        titleSetting = (ImageView) findViewById(R.id.window_title_setting);
        titleSetting.setOnClickListener(this);
        mFloatWindowCheck = (CheckBox) root_view.findViewById(R.id.checkbox1);
        mFloatWindowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Each change is reported along with its new state; only unchecking acts, stopping
                // the float window, while checking only reports.
                MarketAPI.ClientEventReport(mContext, 11001, 2905, null,isChecked);
                if(!isChecked){
                    Utils.stopFloatWindow(mContext);
                }
            }
        });
        mGameSpeedUpCheck = (CheckBox) root_view.findViewById(R.id.checkbox2);
        // The saved state is applied before the listener is attached, so setting it here does not
        // start or stop the game monitor.
        mGameSpeedUpCheck.setChecked(mSession.isGameSpeedUp());
        mGameSpeedUpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Utils.startGameMonitor(mContext);
                }else{
                    Utils.stopGameMonitor(mContext);
                }
            }
        });
        root_view.findViewById(R.id.iv_logo).setOnClickListener(this);
        list = (ListView) root_view.findViewById(R.id.window_listview);
        area2g3g = root_view.findViewById(R.id.window_2g3g_pop);
        // The adapter starts with no data and is given the 2G/3G area, the same view onClick
        // checks to decide how the settings button behaves.
        adapter = new FloatWindowAppAdapter(mContext,null, area2g3g);
        list.setAdapter(adapter);
        tvNoData = (TextView) root_view.findViewById(R.id.window_no_data);
        // The request comes last so that list and tvNoData already exist when onSuccess or onError
        // touch them.
        MarketAPI.getFloatRecommandAppList(mContext, this);
    }

    /**
     * 设置升级条数
     */
    private void setUpdateNum() {
        if (mSession != null) {
            int upgradeNum = mSession.getUpgradeNumber();
            // Zero or negative counts hide the badge, show the no-upgrade text and make the
            // content area neither focusable nor clickable; any positive count reverses all three.
            if (upgradeNum <= 0) {
                mUpgradeNumTV.setText("0");
                mUpgradeDesTV.setText(getResources().getString(R.string.float_window_no_upgrade));
                mUpgradeNumTV.setVisibility(View.GONE);
                content_layout.setFocusable(false);
                content_layout.setClickable(false);
                
            } else {
                mUpgradeNumTV.setText("" + upgradeNum);
                mUpgradeDesTV.setText(getResources().getString(R.string.float_window_upgrade_num, upgradeNum));
                mUpgradeNumTV.setVisibility(View.VISIBLE);
                content_layout.setFocusable(true);
                content_layout.setClickable(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.window_title_setting:
                // 判断是否已经开启设置窗口
                if (area2g3g.getVisibility() == View.VISIBLE) {
                    titleSetting.setBackgroundResource(R.drawable.window_btn_settings);
                    content_pop.setVisibility(View.GONE);
                    area2g3g.setVisibility(View.GONE);
                    isSetting = true;
                } else {
                    // 统计界面设置按钮点击次数
                    MarketAPI.ClientEventReport(mContext, 11001, 2904, null);
                    // 判断是否已经开启设置选项
                    if (isSetting) {
                        // 改变设置图标
                        titleSetting.setBackgroundResource(R.drawable.window_btn_settings_back);
                        // 开启设置选项
                        content_pop.setVisibility(View.VISIBLE);
                        // 修改设置选项状态->开启
                        isSetting = false;
                    } else {
                        // 改变设置图标
                        titleSetting.setBackgroundResource(R.drawable.window_btn_settings);
                        // 取消设置选项
                        content_pop.setVisibility(View.GONE);
                        // 修改设置选项状态->不开启
                        isSetting = true;
                    }
                }
                break;
            case R.id.iv_logo:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(mContext, HomeActivity.class);
                // NEW_TASK lets this start from a context that is not an Activity, and CLEAR_TOP
                // clears activities stacked above an existing HomeActivity.
                intent.putExtra(FLOAT_NAVIGATION, 2907);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                // 移除悬浮窗口
                FloatWindowManager.destroyFloatWindow(mContext);
                break;
            default:
                break;
        }
    }

    /* 
     * 
     * (non-Javadoc) 
     * @see com.galnovio.gfan.common.network.ApiAsyncTask.ApiRequestListener#onSuccess(int, java.lang.Object) 
     * 
     */
    @Override
    public void onSuccess(int when, Object obj) {
        // Only a non-null result that arrives while mProductList is still unset fills the list. At
        // most the first three products reach the adapter: five products show the first three, and
        // two show both.
        if (obj != null && mProductList == null) {
            HashMap<String, Object> map = (HashMap<String, Object>) obj;
            mProductList = (ArrayList<ProductInfo>) map.get("product_list");
            Object[] objs = mProductList.toArray();
            ArrayList<ProductInfo> listTemp = new ArrayList<ProductInfo>();
            // 最多展示前三个推荐应用
            for (int i = 0; i < objs.length && i < 3; i++) {
                listTemp.add((ProductInfo) objs[i]);
            }
            if (adapter != null) {
                adapter.setData(listTemp);
            }
            if (list != null) {
                list.setVisibility(View.VISIBLE);
            }
            if (tvNoData != null) {
                tvNoData.setVisibility(View.GONE);
            }
        } else {
            // Reached for a null result and also whenever mProductList was already set; either way
            // the list is hidden and the no-data text shown.
            Log.i(TAG, "数据为null");
            list.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
        }
        if (mSession != null) {
            // The cache flag is set after every success callback, whichever branch ran.
            mSession.setFloatWindowCache(true);
        }
    }

    /* 
     * 
     * (non-Javadoc)
     *  
     * @see com.galnovio.gfan.common.network.ApiAsyncTask.ApiRequestListener#onError
     * (int, int, java.lang.Object) 
     * 
     */
    @Override
    public void onError(int com, int what, Object obj) {
        if (list != null) {
            list.setVisibility(View.GONE);
        }
        if (tvNoData != null) {
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /* 
     * 
     * (non-Javadoc) 
     * @see com.galnovio.gfan.common.network.ApiAsyncTask.ApiRequestListener#getCache() 
     * 
     */
    @Override
    public boolean getCache() {
        // Always asks the request layer to use its cache.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Vertical bounds run from the title's top to the content's bottom in this view's
        // coordinates, and the horizontal test uses the full display width. With a 720 px screen,
        // an ACTION_UP at x 715 (above 710) or at x 5 removes the window. Other actions only pass
        // through to super.
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        int screenWidht = wm.getDefaultDisplay().getWidth();
        // 获取整个悬浮窗体的高度
        int top = title_layout.getTop();
        int bottom = content_layout.getBottom();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y > bottom || y < top) {
                // 移除悬浮窗口
                FloatWindowManager.removeRecommandWindow(mContext);
            } else if (x < 10) {
                // 移除悬浮窗口
                FloatWindowManager.removeRecommandWindow(mContext);
            } else if (x > screenWidht - 10) {
                // 移除悬浮窗口
                FloatWindowManager.removeRecommandWindow(mContext);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 网格适配器
     * 
     */
    private class GvAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        // 存储各个图标的图片绝对位置
        private int[] imgs = new int[] {
                R.drawable.window_navigation_game_selector,
                R.drawable.window_navigation_apps_selector,
                R.drawable.window_navigation_boutique_selector,
                R.drawable.window_navigation_topic_selector,
                R.drawable.window_navigation_card_selector,
                R.drawable.window_navigation_search_selector
              };

        // 存储各个图标的名称
        private String[] navigations = getResources().getStringArray(R.array.float_window_navigation);

        public GvAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * The count follows the string array, but getView also indexes the six-entry imgs array
         * with the same position, so the array must not be longer than six.
         */
        @Override
        public int getCount() {
            return navigations.length;
        }

        @Override
        public Object getItem(int position) {
            return navigations[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            // Standard holder reuse: a recycled row keeps its ImageView and TextView in the tag,
            // so only text, background and listener are rebound.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.float_window_grid_item,
                        null);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.tv = (TextView) convertView.findViewById(R.id.tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(navigations[position]);
            holder.iv.setBackgroundResource(imgs[position]);
            // A new listener is bound each time, capturing this row's position. A tap opens
            // HomeActivity with that position's code and removes only the recommend window, unlike
            // the logo, which destroys every floating window.
            holder.iv.setOnClickListener(new OnClickListener() {

                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, HomeActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra(FLOAT_NAVIGATION, getStaticsCode(position));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    // 移除悬浮窗口
                    FloatWindowManager.removeRecommandWindow(mContext);
                }
            });
            return convertView;
        }

        class ViewHolder {
            public ImageView iv;
            public TextView tv;
        }
    }

    /* 
     * 
     * (non-Javadoc) 
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent) 
     * 
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key removes the window and is consumed; all other keys return false so normal
        // handling continues.
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 移除悬浮窗口
                FloatWindowManager.removeRecommandWindow(mContext);
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * 清楚悬浮窗对象的资源
     */
    public void recyle() {
        // The static adapter's observer is removed and its data cleared before the reference is
        // dropped, so getAdapter returns null afterwards.
        mSession = null;
        if (adapter != null) {
            adapter.removeObserver();
            adapter.clear();
            adapter = null;
        }
        gvAdapter = null;
        mContext = null;
        root_view = null;
        title_layout = null;
        content_pop = null;
        content_layout = null;
        mUpgradeNumTV = null;
        mUpgradeDesTV =null;
        gridNavigatin = null;
        titleSetting = null;
        mFloatWindowCheck = null;
        mProductList = null;
        list = null;
        tvNoData = null;
        area2g3g = null;
    }

}
