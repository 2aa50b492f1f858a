/*
 * Drives a sliding side menu: a four-column grid of shortcut entries, a user header that leads to
 * login or a personal page, and a memory-cleaning "speed" widget with pulsing ring animations.
 * onCreate builds a fixed, ordered list of MenuItem entries, onCreateView binds it to
 * MenuGVAdapter, and a tap flows through onItemClick to performMenuItem, which starts an activity,
 * asks for an update check or offers to exit, then reports a statistics event. Worker threads
 * count downloads, kill processes, animate the memory readout and download an apk, and hand their
 * results back to the main thread through mHandler messages or View.post. The fragment also
 * observes Session, refreshing the download badge on the first entry and the update badge on the
 * third. Server replies arrive in onSuccess and onError, keyed by request type: 13 for the update
 * check, 2 for the head photo, 60 for the share-app download.
 */
package com.galnovio.gfan.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.Constants;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import org.apache.commons.codec.digest.DigestUtils;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.UpdateInfo;
import com.galnovio.gfan.ui.activity.AppManagerActivity;
import com.galnovio.gfan.ui.activity.CardActivity;
import com.galnovio.gfan.ui.activity.ChargeTypeListActivity;
import com.galnovio.gfan.ui.activity.FavoriteActivity;
import com.galnovio.gfan.ui.activity.FeedBackActivity;
import com.galnovio.gfan.ui.activity.GfanForumActivity;
import com.galnovio.gfan.ui.activity.LoginActivity;
import com.galnovio.gfan.ui.activity.MenuActivity;
import com.galnovio.gfan.ui.activity.PackageManagementActivity;
import com.galnovio.gfan.ui.activity.PersonalCenterActivity;
import com.galnovio.gfan.ui.activity.PreferenceActivity;
import com.galnovio.gfan.ui.activity.SpeedActivity;
import com.galnovio.gfan.ui.activity.UserActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.MyProgressDialog;
import com.galnovio.gfan.ui.widget.SpeedView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the grid's item-click handler, the click handler for the header and speed views, the
 * listener for MarketAPI requests, and an Observer of Session, so all four kinds of callback share
 * the fields below.
 */
public class MenuManagerFragement extends Fragment implements ApiAsyncTask.ApiRequestListener, View.OnClickListener, Observer, AdapterView.OnItemClickListener {

    private static final String TAG = MenuManagerFragement.class.getSimpleName();

    /**
     * Values for MenuItem.type; performMenuItem switches on them to decide what a tap does.
     */
    private static final int MENU_ITEM_STARTACTIVITY = 0;
    private static final int MENU_ITEM_CHECKUPDAE = 1;
    private static final int MENU_ITEM_STARTACTIVITY_LOGIN = 2;
    private static final int MENU_ITEM_SHANCHUAN = 3;
    private static final int MENU_ITEM_CARDBOX = 4;
    private static final int MENU_ITEM_GFAN_FORUM = 5;
    private static final int MENU_ITEM_EXIT = 6;

    /**
     * Preference key for the available memory measured right after the last cleaning;
     * setMemory_value compares the current reading against 60 percent of this baseline.
     */
    public static final String SP_MAX_AVAIL_MEM = "max_avail_mem";

    public static final String ISCARDBOX = "pref.is.first.cardbox";

    /**
     * One Bundle reused for three intents: Intent.putExtras copies the bundle's current mappings,
     * so each intent keeps the manager.key value (0, 1 or 2) it had when copied, even though bd is
     * overwritten afterwards.
     */
    private Bundle bd = new Bundle();

    /**
     * Order matters: grid position equals list index, updateNumber writes the download count into
     * index 0 and setUpdateNum writes the update count into index 2.
     */
    private List<MenuItem> managers;

    private GridView gv_menu_manager;

    private Session mSession;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Message codes: 0 refreshes the download badge, 1 shows msg.obj as
     * the speed text, 2 starts a ring cycle, 3 ends the inner scale step, 4 starts the outer ring.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: {
                    updateNumber();
                }
                    break;
                case 1: {
                    sv_go_speed.setText((String)msg.obj);
                }
                    break;
                case 2: {
                    // Clearing isStoping here lets the outer ring's end listener in
                    // showRingAnimation queue the next cycle.
                    isStoping = false;
                    showRingAnimation();
                }
                    break;
                case 3: {
                    // Sent 1200 ms after a cycle starts; the inner ring is replayed only when both
                    // ring animations have ended and neither a cleaning nor a stop has happened.
                    isPlayingScaleRingAnim = false;
                    if (isCleaned || isStoping)
                        return;
                    if (scaleAnimInner.hasEnded() && scaleAnimOutter.hasEnded()) {
                        v_speed_ring.startAnimation(scaleAnimInner);
                    }
                }
                    break;
                case 4: {
                    // Sent 300 ms after the inner ring starts, so the outer ring trails it;
                    // skipped once cleaning has run or the fragment is stopping.
                    if (isCleaned || isStoping) {
                        return;
                    }
                    v_speed_ring_outter.startAnimation(scaleAnimOutter);
                }
                    break;
                default:
                    break;
            }
        }
    };

    private ImageView back;

    private TextView tv_user_name;

    private ImageView iv_user_head;

    private Animation scaleAnimInner;

    private Animation scaleAnimOutter;

    /**
     * True from showRingAnimation until message 3 is handled; while true, the outer ring ending
     * does not schedule the next cycle.
     */
    private boolean isPlayingScaleRingAnim;

    private MyProgressDialog pd;

    /**
     * Total device memory read once in onCreate; setMemory_value divides the freed amount by it to
     * build the percentage in its toast.
     */
    private long totalMemory;

    private SpeedView sv_go_speed;
    private TextView tv_go_speed;
    private SharedPreferences sp;

    boolean mKuaiYaFlag = false;

    /**
     * True from a cleaning tap until the following count-up finishes, which forces the "best
     * state" status text for that one refresh.
     */
    private boolean isGoSpeed = false;
    /**
     * Set by the first cleaning tap and never reset in this class, so after one cleaning the idle
     * ring animation no longer restarts for this fragment instance.
     */
    private boolean isCleaned = false;
    /**
     * True from onStop until onStart's delayed runnable or message 2 clears it; ring callbacks
     * check it so nothing restarts while stopped.
     */
    private boolean isStoping = false;

    protected DownloadManager mDownloadManager;

    private Animation speed_anim;
    private View v_speed_ring;
    private View v_speed_ring_outter;

    /**
     * Snapshot of the session's card-box flag taken in onCreate; it sets the card-box entry's
     * "new" badge.
     */
    private boolean isCardBox;
    /**
     * Written by setNum's worker thread and read on the handler thread by updateNumber after
     * message 0.
     */
    private int mDownloadNum;

    /**
     * Must be true for getFile's read loop to continue; onSuccess sets it before the download
     * thread starts and the dialog's cancel button clears it, ending the loop after the current
     * chunk.
     */
    private boolean DownloadFlag;
    private long start_speed_time;
    /**
     * Time of the latest cleaning tap; goSpeed uses it to keep the cleaning visible for at least
     * three seconds.
     */
    private long mStartTime;

    /**
     * The update dialog currently shown, kept so showDialog can dismiss it before showing another.
     */
    AlertDialogS mAlertDialogS;

    @Override
    public boolean getCache() {
        return false;
    }

    /**
     * After the type-specific action, every tap reports client event 7002 with the item's
     * statisCode and tracks the item's title, whatever the type.
     */
    private void performMenuItem(MenuItem menuItem) {
        switch (menuItem.type) {
            case MENU_ITEM_STARTACTIVITY:
                startActivity(menuItem.intent);
                break;
            case MENU_ITEM_STARTACTIVITY_LOGIN:
                // Entries that need an account open LoginActivity instead while logged out; the
                // entry's own intent is not started in that case.
                if (mSession.isLogin()) {
                    startActivity(menuItem.intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case MENU_ITEM_SHANCHUAN:
                break;
            case MENU_ITEM_CHECKUPDAE:
                Utils.makeEventToast(getActivity(), "正在检查更新，稍等片刻哦~", false);
                // The answer comes back to this fragment: onSuccess type 13 hands the UpdateInfo
                // to handleUpdate, onError type 13 shows the "already latest" or network toast.
                MarketAPI.checkUpdate(getActivity(), this);
                break;
            case MENU_ITEM_CARDBOX:
                // Clearing mNew and notifying the adapter hides the badge at once;
                // setCardBox(false) records it in the session, which onCreate reads into isCardBox
                // next time.
                menuItem.mNew = false;
                ((BaseAdapter)gv_menu_manager.getAdapter()).notifyDataSetChanged();
                mSession.setCardBox(false);
                startActivity(menuItem.intent);
                break;
            case MENU_ITEM_EXIT:
                // The exit dialog is only offered when hosted by MenuActivity; otherwise the tap
                // does nothing except the event report below.
                if (getActivity() instanceof MenuActivity) {
                    new AlertDialogS.Builder(getActivity())
                            .setIcon(R.drawable.ic_dialog_info)
                            .setTitle(getActivity().getResources().getString(R.string.exit_gmarket))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MenuActivity activity = (MenuActivity)getActivity();
                                    // RESULT_OK is set before finish so the activity that started
                                    // MenuActivity receives it.
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                }
                break;
        }
        MarketAPI.ClientEventReport(getActivity(), 7002, menuItem.statisCode, null);
        Utils.trackEvent(getActivity(), "主菜单", menuItem.title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        totalMemory = Utils.getTotalMemory(getActivity());
        mSession = Session.get(getActivity());
        // Paired with deleteObserver in onDestroy; update() reacts to download-list and
        // update-count notifications.
        mSession.addObserver(this);
        managers = new ArrayList<MenuItem>();
        mKuaiYaFlag = mSession.isAppInstalled("com.gfan.filesharing");
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        isCardBox = mSession.isCardBox();

        MenuItem management = new MenuItem();
        management.imgResouce = R.drawable.manage_download;
        management.title = "下载管理";
        management.type = MENU_ITEM_STARTACTIVITY;
        Intent intent = new Intent();
        // The three AppManagerActivity entries differ only by this manager.key extra: 0, 1 and 2
        // in order.
        bd.putInt("manager.key", 0);
        intent.putExtras(bd);
        intent.setClass(getActivity(), AppManagerActivity.class);
        management.intent = intent;
        // statisCode is the event code performMenuItem reports when this entry is tapped.
        management.statisCode = 2602;
        managers.add(management);

        MenuItem management_install = new MenuItem();
        management_install.imgResouce = R.drawable.manage_install;
        management_install.title = "已安装";
        management_install.type = MENU_ITEM_STARTACTIVITY;
        Intent install_intent = new Intent();
        bd.putInt("manager.key", 1);
        install_intent.putExtras(bd);
        install_intent.setClass(getActivity(), AppManagerActivity.class);
        management_install.intent = install_intent;
        management_install.statisCode = 2601;
        managers.add(management_install);

        // Must stay at index 2: setUpdateNum writes the pending update count into this entry's
        // badge.
        MenuItem update = new MenuItem();
        update.imgResouce = R.drawable.manage_update;
        update.title = "可更新";
        update.type = MENU_ITEM_STARTACTIVITY;
        Intent update_intent = new Intent();
        bd.putInt("manager.key", 2);
        update_intent.putExtras(bd);
        update_intent.setClass(getActivity(), AppManagerActivity.class);
        update.intent = update_intent;
        update.statisCode = 2609;
        managers.add(update);

        MenuItem install = new MenuItem();
        install.imgResouce = R.drawable.manage_apk_install;
        install.title = "安装包管理";
        install.type = MENU_ITEM_STARTACTIVITY;
        Intent apk_intent = new Intent();
        apk_intent.setClass(getActivity(), PackageManagementActivity.class);
        install.intent = apk_intent;
        install.statisCode = 2611;
        managers.add(install);

        MenuItem favorite = new MenuItem();
        favorite.imgResouce = R.drawable.manage_collection;
        favorite.title = "收藏夹";
        favorite.type = MENU_ITEM_STARTACTIVITY_LOGIN;
        Intent favorite_intent = new Intent();
        favorite_intent.setClass(getActivity(), FavoriteActivity.class);
        favorite.intent = favorite_intent;
        favorite.statisCode = 2613;
        managers.add(favorite);


        MenuItem cardbox = new MenuItem();
        cardbox.imgResouce = R.drawable.manage_cardbox;
        // Shows the "new" badge until the entry is first tapped.
        cardbox.mNew = isCardBox;
        cardbox.title = "存卡箱";
        cardbox.type = MENU_ITEM_CARDBOX;
        Intent cardbox_intent = new Intent();
        cardbox_intent.setClass(getActivity(), CardActivity.class);
        cardbox_intent.putExtra("intent_url", "http://cards.example/box");
        cardbox.intent = cardbox_intent;
        cardbox.statisCode = 2616;
        managers.add(cardbox);

        MenuItem feedback = new MenuItem();
        feedback.imgResouce = R.drawable.manage_feedback;
        feedback.title = "反馈";
        feedback.type = MENU_ITEM_STARTACTIVITY;
        Intent feedback_intent = new Intent();
        feedback_intent.setClass(getActivity(), FeedBackActivity.class);
        feedback.intent = feedback_intent;
        feedback.statisCode = 2607;
        managers.add(feedback);

        // No intent: MENU_ITEM_CHECKUPDAE starts a network check instead of an activity.
        MenuItem check_update = new MenuItem();
        check_update.imgResouce = R.drawable.manage_app_update;
        check_update.title = "检查更新";
        check_update.type = MENU_ITEM_CHECKUPDAE;
        check_update.statisCode = 2610;
        managers.add(check_update);

        MenuItem preferences = new MenuItem();
        preferences.imgResouce = R.drawable.manage_about;
        preferences.title = "设置";
        preferences.type = MENU_ITEM_STARTACTIVITY;
        Intent itPre = new Intent();
        itPre.setClass(getActivity(), PreferenceActivity.class);
        preferences.intent = itPre;
        preferences.statisCode = 2614;
        managers.add(preferences);

        MenuItem charge = new MenuItem();
        charge.imgResouce = R.drawable.manage_charge;
        charge.title = "充值";
        charge.type = MENU_ITEM_STARTACTIVITY_LOGIN;
        Intent itCharge = new Intent();
        itCharge.setClass(getActivity(), ChargeTypeListActivity.class);
        charge.intent = itCharge;
        charge.statisCode = 2605;
        managers.add(charge);

        MenuItem change_psd = new MenuItem();
        change_psd.imgResouce = R.drawable.manage_change_pwd;
        change_psd.title = "修改密码";
        change_psd.type = MENU_ITEM_STARTACTIVITY_LOGIN;
        Intent itChange = new Intent();
        itChange.setClass(getActivity(), UserActivity.class);
        change_psd.intent = itChange;
        change_psd.statisCode = 2623;
        managers.add(change_psd);

        // No intent: MENU_ITEM_EXIT shows a confirmation dialog instead.
        MenuItem exit = new MenuItem();
        exit.imgResouce = R.drawable.manage_exit;
        exit.title = "退出";
        exit.type = MENU_ITEM_EXIT;
        exit.statisCode = 2622;
        managers.add(exit);

        MenuItem gfanForum = new MenuItem();
        gfanForum.imgResouce = R.drawable.manage_gfan_forum;
        gfanForum.title = "机锋论坛";
        gfanForum.type = MENU_ITEM_STARTACTIVITY;
        Intent gfanForumIntent = new Intent(getActivity(), GfanForumActivity.class);
        // The forum screen receives its address and title as extras.
        gfanForumIntent.putExtra("intent_url", "http://forum.example/api/token/get.php?token=");
        gfanForumIntent.putExtra("intent_title", "机锋论坛");
        gfanForum.intent = gfanForumIntent;
        gfanForum.statisCode = 2624;
        managers.add(gfanForum);

        // Replaces the default preferences assigned earlier, so every later sp access (start_time
        // and the available-memory baseline) uses this named file.
        sp = getActivity().getSharedPreferences("sp.xml", 0);
        mDownloadManager = mSession.getDownloadManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.sliding_menu_fragment, null);
        gv_menu_manager = (GridView)v.findViewById(R.id.gv_menu_manager);
        back = (ImageView)v.findViewById(R.id.back);
        tv_user_name = (TextView)v.findViewById(R.id.tv_user_name);
        iv_user_head = (ImageView)v.findViewById(R.id.iv_user_head);
        sv_go_speed = (SpeedView)v.findViewById(R.id.sv_go_speed);
        tv_go_speed = (TextView)v.findViewById(R.id.tv_go_speed);
        v_speed_ring = v.findViewById(R.id.v_speed_ring);
        v_speed_ring_outter = v.findViewById(R.id.v_speed_ring_outter);

        sv_go_speed.setOnClickListener(this);
        tv_go_speed.setOnClickListener(this);
        back.setOnClickListener(this);
        iv_user_head.setOnClickListener(this);
        tv_user_name.setOnClickListener(this);

        gv_menu_manager.setAdapter(new MenuGVAdapter(getActivity(), managers));
        gv_menu_manager.setOnItemClickListener(this);

        speed_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.speed_anim);

        scaleAnimInner = AnimationUtils.loadAnimation(getActivity(), R.anim.ring_scale);
        scaleAnimOutter = AnimationUtils.loadAnimation(getActivity(), R.anim.ring_scale);

        // Runs after setAdapter because it may call notifyDataSetChanged on the grid's adapter.
        setUpdateNum();

        return v;
    }

    /**
     * Cuts the name at the end to fit 80 dp, measured with the name view's own paint so the width
     * matches how it is drawn.
     */
    private CharSequence ellipsize(String str) {
        return TextUtils.ellipsize(str, tv_user_name.getPaint(), Utils.dip2px(getActivity(), 80), TextUtils.TruncateAt.END);
    }

    @Override
    public void onStop() {
        super.onStop();
        isStoping = true;
        if (!isCleaned) {
            v_speed_ring.clearAnimation();
            v_speed_ring.setVisibility(View.INVISIBLE);
            v_speed_ring_outter.clearAnimation();
            v_speed_ring_outter.setVisibility(View.INVISIBLE);
            removeRingAnim();
        }
    }

    /**
     * Removes only queued messages; an animation already running has to be cleared on its view
     * separately.
     */
    private void removeRingAnim() {
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
    }

    @Override
    public void onStart() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isStoping = false;
            }
        }, 500);
        // Passing null refreshes the readout without the cleaning-result toast.
        this.setMemory_value(null);
        if (!isCleaned) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(2), 500);
        }
        // Logged in: the name shown is the nickname, or the user name when the nickname is empty;
        // the icon comes from the stored URL, or is requested with this fragment as listener,
        // whose onSuccess type 2 branch stores a head URL.
        if (mSession.isLogin()) {
            String nickName = mSession.getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                tv_user_name.setText(ellipsize(nickName));
            } else {
                tv_user_name.setText(ellipsize(mSession.getUserName()));
            }
            if (!TextUtils.isEmpty(mSession.getUserIcon())) {
                ImageUtils.download(getActivity(), mSession.getUserIcon(), iv_user_head, R.drawable.menu_default_head, R.drawable.menu_default_head);
            } else {
                Utils.getHeadPhoto(getActivity(), this);
            }
        } else {
            tv_user_name.setText(R.string.label_login);
            iv_user_head.setImageResource(R.drawable.menu_default_head);
        }
        super.onStart();
    }

    /**
     * Pads the grid so every row has four cells; padding cells show nothing and carry no item.
     */
    class MenuGVAdapter extends BaseAdapter {
        private List list;
        private Context mContext;

        public MenuGVAdapter(Context context, List menuItemList) {
            this.list = menuItemList;
            this.mContext = context;
        }

        class Holder {
            ImageView iv_icon;
            TextView title;
            TextView num;
            ImageView new_icon;
            View divider_right;
        }

        @Override
        public int getCount() {
            // Rounds the size up to a multiple of four: 13 items gives 13 % 4 = 1, plus 3, so 16
            // cells; 12 stays 12; a null list gives 0.
            int count = 0;
            if (list == null) {
                count = 0;
            } else {
                count = list.size();
                int i = count % 4;
                if (i != 0) {
                    count += (4 - i);
                }
            }
            return count;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            Utils.E("menu:  getView");
            Holder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.sliding_grid_item, null);
                holder = new Holder();
                holder.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.num = (TextView)convertView.findViewById(R.id.num);
                holder.new_icon = (ImageView)convertView.findViewById(R.id.new_iv);
                holder.divider_right = convertView.findViewById(R.id.divider_right);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }
            // cells past the end of the list only pad the last row
            boolean blank = position >= list.size();
            // Padding cells hide all four child views but keep their divider, so the row's grid
            // lines stay complete.
            int visibility = blank ? View.GONE : View.VISIBLE;
            holder.iv_icon.setVisibility(visibility);
            holder.title.setVisibility(visibility);
            holder.num.setVisibility(visibility);
            holder.new_icon.setVisibility(visibility);

            // Positions 3, 7, 11 and 15 are the last column of a four-wide grid, e.g. position 3
            // gives 4 % 4 == 0, so their right divider is hidden.
            boolean isWidthLastColumn = (position + 1) % 4 == 0;
            holder.divider_right.setVisibility(isWidthLastColumn ? View.GONE : View.VISIBLE);

            // Reset on every bind, since a recycled view may move between real and padding
            // positions.
            convertView.setFocusable(blank);

            if (!blank) {
                MenuItem item = (MenuItem)list.get(position);
                holder.iv_icon.setImageResource(item.imgResouce);
                holder.title.setText(item.title);
                // A zero count hides the badge; both branches set visibility because the view may
                // be recycled from an entry that had a count.
                if (item.num == 0) {
                    holder.num.setVisibility(View.GONE);
                } else {
                    holder.num.setText("" + item.num);
                    holder.num.setVisibility(View.VISIBLE);
                }

                if (item.mNew) {
                    holder.new_icon.setVisibility(View.VISIBLE);
                } else {
                    holder.new_icon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    @Override
    public void onError(int type, int result, Object data) {

        if (type == 13 && result == ApiAsyncTask.BUSINESS_ERROR) {
            Utils.makeEventToast(getActivity(), "已经是最新版啦~", false);
        } else if (type == 13 && result == ApiAsyncTask.TIMEOUT_ERROR) {
            Utils.makeEventToast(getActivity(), "请检查网络，稍后再试试~", false);
        } else if (type == 2) {

        } else if (type == 60) {
            Utils.makeEventToast(getActivity(), "请检查网络，稍后再试试~", false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity)getActivity()).finish();
                }
            }
                break;
            case R.id.tv_user_name:
            case R.id.iv_user_head: {
                if (mSession.isLogin()) {
                    startActivity(new Intent(getActivity(), PersonalCenterActivity.class));
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
                break;
            case R.id.tv_go_speed:
            case R.id.sv_go_speed: {
                // The event is reported before the isCleaning check, so taps during a running
                // cleaning are counted too.
                MarketAPI.ClientEventReport(getActivity(), 7002, 2612, null);

                // A tap while the widget is still cleaning starts nothing more.
                if (sv_go_speed.isCleaning()) {
                    return;
                }

                tv_go_speed.setText("执行清理中");
                isCleaned = true;

                if (isCleaned) {
                    // Stops the idle ring cycle and its queued messages so the one-shot cleaning
                    // animation can play alone on the inner ring.
                    v_speed_ring.clearAnimation();
                    v_speed_ring.setVisibility(View.INVISIBLE);
                    v_speed_ring_outter.clearAnimation();
                    v_speed_ring_outter.setVisibility(View.INVISIBLE);
                    removeRingAnim();
                }

                v_speed_ring.setVisibility(View.VISIBLE);
                // The listener is set on every tap and hides the ring once the cleaning animation
                // ends.
                speed_anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v_speed_ring.setVisibility(View.INVISIBLE);
                    }
                });
                v_speed_ring.startAnimation(speed_anim);
                isGoSpeed = true;
                // The start time is kept in the field for goSpeed and also written to preferences
                // under start_time.
                mStartTime = System.currentTimeMillis();
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("start_time", mStartTime);
                edit.commit();
                sv_go_speed.start();
                Utils.trackEvent(getActivity(), "主菜单", "手机加速");

                Utils.E(TAG + "  isFirstSpeed  :" + mSession.isFirstSpeed());
                // The first cleaning adds a desktop shortcut to SpeedActivity; the first-speed
                // flag is only cleared when the shortcut is created, so while one already exists
                // the check repeats on each tap.
                if (mSession.isFirstSpeed()) {
                    if (!Utils.hasShortcut(getActivity(), "手机加速")) {
                        mSession.setFirstSpeed(false);
                        Utils.createDesktopIcon(getActivity(), "手机加速", R.drawable.speed_icon, SpeedActivity.class);
                    }

                }
                goSpeed();
            }
                break;

            default:
                break;
        }
    }

    /**
     * On a worker thread, kills processes (infomation[0] receives the count and infomation[1] the
     * size, as the log shows), stores the new available memory as the baseline, then posts
     * setMemory_value with those numbers to the main thread.
     */
    private void goSpeed() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                final int[] infomation = new int[2];
                Utils.killProcesses(getActivity(), infomation);
                // getActivity() is null once the fragment is detached; then nothing is stored or
                // shown.
                if (getActivity() != null) {
                    final long avail_memory = Utils.getAvailMem(getActivity());
                    sp.edit().putLong(SP_MAX_AVAIL_MEM, avail_memory).commit();
                    // keep the cleaning animation running for at least 3 seconds
                    long run_time = System.currentTimeMillis() - mStartTime;
                    if (run_time < 3000) {
                        SystemClock.sleep(3000 - run_time);
                    }
                    Utils.E("kill num:" + infomation[0] + "   kill size:" + infomation[1]);
                    sv_go_speed.post(new Runnable() {

                        @Override
                        public void run() {
                            setMemory_value(infomation);
                        }
                    });
                }

            }
        }).start();
    }

    @Override
    public void onSuccess(int type, Object data) {
        if (getActivity().isFinishing()) {
            return;
        }
        switch (type) {
            case 13:
                handleUpdate((UpdateInfo)data);
                break;
            case 2: {
                HashMap<String, Object> headInfo = (HashMap<String, Object>)data;
                int state = (Integer)headInfo.get("state");
                Object urlObj = headInfo.get("url");
                String headUrl = null;
                if (urlObj != null) {
                    headUrl = urlObj.toString();
                }
                if (state == 1) {
                    ImageUtils.download(getActivity(), headUrl, iv_user_head, R.drawable.menu_default_head, R.drawable.menu_default_head);
                    mSession.putUserIcon(headUrl);
                }
            }
                break;
            case 60: {
                // Set before the thread starts so getFile's loop runs; the cancel button clears
                // it.
                DownloadFlag = true;
                final HashMap<String, Object> mShareApp = (HashMap<String, Object>)data;
                // The expected digest is kept in the session and read back by the download thread.
                mSession.setmKuaiYaMD5(mShareApp.get("md5").toString());
                pd = new MyProgressDialog(getActivity());
                pd.setMessage("正在下载");
                pd.setButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarketAPI.ClientEventReport(getActivity(), 7002, 2619, null);
                        DownloadFlag = false;
                        pd.dismiss();
                    }
                });
                // Not cancelable, so the back key leaves it open; only the cancel button stops the
                // download.
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.show();
                new Thread() {
                    @Override
                    public void run() {
                        String url = mShareApp.get("url").toString();
                        File file = new File(Constants.DOWNLOAD_PATH, "零流量分享.apk");
                        // Any earlier copy is removed so the digest is computed over this download
                        // only.
                        if (file.exists()) {
                            file.delete();
                        }
                        // getFile returns null on any exception, and returns the partial file when
                        // cancelled, so the digest comparison below turns both cases into the
                        // failure toast.
                        File f = getFile(url, file.getAbsolutePath(), pd);
                        String md5 = mSession.getmKuaiYaMD5();
                        try {
                            String fileMd5 = null;
                            if (f != null) {
                                FileInputStream fis = new FileInputStream(f);
                                try {
                                    fileMd5 = DigestUtils.md5Hex(fis);
                                } finally {
                                    fis.close();
                                }
                            }
                            // Installs only when the digest matches; DigestUtils.md5Hex yields
                            // lowercase hex and equals is case-sensitive, so the stored md5 must
                            // be lowercase to match.
                            if (fileMd5 != null && md5.equals(fileMd5)) {
                                MarketAPI.ClientEventReport(getActivity(), 7002, 2620, null);
                                Utils.installApk(getActivity(), f);
                            } else {
                                // Toasts need a looper thread, so the failure message is posted to
                                // mHandler rather than shown from the download thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.makeEventToast(getActivity(), "下载失败", false);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.makeEventToast(getActivity(), "下载失败", false);
                                }
                            });
                        }

                        pd.dismiss();
                    }
                }.start();
            }
                break;
        }
    }

    /**
     * Stores the offered version in the session, then shows the install dialog (type 5) if the
     * stored apk in the app's files directory already has that version code and name, otherwise
     * the download dialog (type 2).
     */
    private void handleUpdate(UpdateInfo data) {
        if (mSession == null || data == null)
            return;
        int updageLevel = data.getUpdageLevel();

        mSession.setUpdateInfo(data.getVersionName(), data.getVersionCode(), data.getDescription(), data.getApkUrl(), updageLevel);

        File f = new File(getActivity().getFilesDir(), "星河商店" + ".apk");

        if (f.exists()) {
            HashMap<String, Object> apk = Utils.getApkInfo(getActivity(), f);
            if (apk != null) {
                Utils.E(TAG + "handleUpdate  apk!=null   versionCode:" + apk.get("version_code") + "    versionName:" + apk.get("version_name"));
            }

            // version_code must be stored as an Integer for this match, because equals between
            // different boxed types is false.
            if (apk != null && Integer.valueOf(data.getVersionCode()).equals(apk.get("version_code")) && data.getVersionName().equals(apk.get("version_name"))) {
                Utils.E(TAG + "handleUpdate  YES:");
                showDialog(5);
                return;
            }
        }
        showDialog(2);
    }

    /**
     * Dismissing first ensures only one update dialog is on screen at a time.
     */
    void showDialog(int type) {
        if (mAlertDialogS != null) {
            mAlertDialogS.dismiss();
        }
        mAlertDialogS = getDialog(type);
        mAlertDialogS.show();
    }

    /**
     * 得到相应的dialog
     */
    private AlertDialogS getDialog(int type) {
        AlertDialogS listener = null;
        switch (type) {
            case 2:

                final String versionName = mSession.getUpdateVersionName();

                String releaseNotes = mSession.getUpdateVersionDesc();

                if (!TextUtils.isEmpty(releaseNotes)) {
                    releaseNotes = releaseNotes.replace("\r", "");
                }

                listener = new AlertDialogS.Builder(getActivity()).setIcon(R.drawable.ic_dialog_info).setTitle(R.string.find_new_version).setCancelable(false)
                        .setMessage(getString(R.string.update_prompt, versionName) + releaseNotes).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 去下载
                                getActivity().sendBroadcast(new Intent("com.galnovio.gfan.broadcast.DOWNLOAD_OPT"));
                                getActivity().removeDialog(5);
                            }
                        }).setNegativeButton(R.string.btn_next_time, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().sendBroadcast(new Intent("com.galnovio.gfan.broadcast.REMIND_LATTER"));
                                getActivity().removeDialog(5);
                            }
                        }).create();
                listener.setCanceledOnTouchOutside(false);
                break;
            case 5:
                final String versionName1 = mSession.getUpdateVersionName();

                String releaseNotes1 = mSession.getUpdateVersionDesc();

                if (!TextUtils.isEmpty(releaseNotes1)) {
                    releaseNotes1 = releaseNotes1.replace("\r", "");
                }

                // Type 5 is for an already downloaded apk: it answers with an install broadcast or
                // a do-nothing broadcast.
                listener = new AlertDialogS.Builder(getActivity()).setIcon(R.drawable.ic_dialog_info).setTitle(R.string.find_new_version).setCancelable(false)
                        .setMessage(getString(R.string.update_prompt, versionName1) + releaseNotes1).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 去安装
                                getActivity().sendBroadcast(new Intent("com.galnovio.gfan.broadcast.UPDATE_INSTALL"));
                                getActivity().removeDialog(5);
                            }
                        }).setNegativeButton(R.string.cancel_downloads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().sendBroadcast(new Intent("com.galnovio.gfan.broadcast.NOTHING"));
                                getActivity().removeDialog(5);
                            }
                        }).create();
                listener.setCanceledOnTouchOutside(false);
                break;

        }

        return listener;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSession != null) {
            mSession.deleteObserver(this);
        }
        mSession=null;
        pd=null;
        gv_menu_manager=null;
        if (managers != null) {
            managers.clear();
            managers = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mDownloadManager = null;
        back = null;
        tv_user_name = null;
        iv_user_head = null;
    }

    /**
     * Resets the readout to 0M, reads available memory and counts the displayed value up to it on
     * a worker thread, then stops the widget and sets the status text. With cleaning results it
     * also shows a toast.
     */
    public void setMemory_value(final int[] infomation) {
        sv_go_speed.setText("0M");
        final long avilMem = Utils.getAvailMem(getActivity());
        // Bytes to whole megabytes, e.g. 1,610,612,736 bytes gives 1536.
        final int num = (int)(avilMem / 1024 / 1024);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // count the displayed value up to the available memory in ten steps
                int div = Math.max(num / 10, 1);
                for (int value = 0; value <= num; value += div) {
                    Utils.E(TAG + "  value:" + value);
                    Message msg = mHandler.obtainMessage();
                    msg.obj = value + "M";
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
                final Message msg = mHandler.obtainMessage();
                msg.what = 1;
                // Above 1024 MB the final label is whole gigabytes by integer division, so 1536
                // shows as 1G.
                msg.obj = num > 1024 ? (num / 1024 + "G") : (num + "M");
                mHandler.sendMessage(msg);
                sv_go_speed.post(new Runnable() {

                    @Override
                    public void run() {
                        sv_go_speed.stop();
                        long maxMem = sp.getLong(SP_MAX_AVAIL_MEM, -1);
                        String str;
                        // The slow text appears only when no cleaning just ran and either no
                        // baseline exists (-1) or memory fell below 60 percent of it, e.g.
                        // baseline 1,000,000,000 and current 550,000,000 is below 600,000,000.
                        if (!isGoSpeed && (maxMem < 0 || avilMem < maxMem * 0.6f)) {
                            str = "手机运行缓慢，点此提速";
                        } else {
                            str = "您的手机已经达到最佳状态";
                        }
                        tv_go_speed.setText(str);
                        // Cleared so the next plain refresh, such as from onStart, judges memory
                        // again.
                        isGoSpeed = false;
                    }
                });

            }
        }).start();
        if (infomation != null) {
            // Freed size over total memory scaled by 1024, plus 0.05, times 25: freed 1024 with
            // totalMemory 4,194,304 gives 1024 / 4096 = 0.25, plus 0.05 is 0.30, times 25 is 7.5,
            // shown as 7 percent.
            double i = (float)infomation[1] / (totalMemory / 1024) + 0.05;
            int value = Math.abs((int)(i * 25));
            Utils.makeEventToast(getActivity(), "性能提升" + value + "%，共清理" + infomation[0] + "个进程", false);
        }

    }

    /**
     * Reports event 2617, then requests share-app info; on a mobile network with the alert setting
     * on, the request waits for confirmation. The reply arrives through this fragment's listener
     * methods.
     */
    private void getUrl() {
        MarketAPI.ClientEventReport(getActivity(), 7002, 2617, null);
        if (Utils.isMobileNetwork(getActivity()) && mSession.isAlert2g3g()) {
            new AlertDialogS.Builder(getActivity()).setMessage(getString(R.string.dialog_mobile_network)).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MarketAPI.getShareAppInfo(getActivity(), MenuManagerFragement.this);
                }
            }).create().show();
        } else {
            MarketAPI.getShareAppInfo(getActivity(), this);
        }

    }

    /**
     * 下载快压
     */
    public File getFile(String url, String path, MyProgressDialog pd1) {
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection con = null;
        try {
            URL mUrl = new URL(url);

            File f = new File(path);
            // Creates missing parent directories before the output stream is opened.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }

            fos = new FileOutputStream(f);

            con = (HttpURLConnection)mUrl.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            int length = con.getContentLength();
            // When the server sends no length, a fixed maximum is used so the progress bar still
            // moves.
            if (length < 0) {
                pd1.setMax(2086953);
            } else {
                pd1.setMax(length);
            }
            is = con.getInputStream();
            byte[] b = new byte[1024];
            int temp = 0;
            int total = 0;
            while ((temp = is.read(b)) != -1 && DownloadFlag) {
                Utils.E(TAG + "  while read");
                fos.write(b, 0, temp);
                total += temp;
                pd1.setProgress(total);
                // Each chunk is followed by a 30 ms pause, so a 2 MB file (2048 chunks) takes at
                // least about 61 seconds.
                Thread.sleep(30);
            }
            fos.flush();
            fos.close();
            is.close();
            return f;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Releases the streams and connection on the exception path as well.
            Utils.closeStreamSilently(fos);
            Utils.closeStreamSilently(is);
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public void onResume() {
        Utils.E("menu:  onResume");
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= managers.size()) {
            return;
        }

        switch (parent.getId()) {
            case R.id.gv_menu_manager:
                performMenuItem(managers.get(position));
                break;
        }
    }

    /**
     * One grid entry: icon, title, optional intent, event code, a type constant from above, the
     * "new" badge flag and a count badge where 0 means hidden.
     */
    class MenuItem {
        int imgResouce;
        String title;
        Intent intent;
        int statisCode;
        public int type;
        boolean mNew = false;
        int num = 0;
    }


    /**
     * On a worker thread, counts unfinished downloads other than the share-app package, stores the
     * total in mDownloadNum and sends message 0 so updateNumber applies it on the handler's
     * thread.
     */
    private void setNum() {
        new Thread() {
            public void run() {
                if (mSession == null || mSession.getDownloadingList() == null)
                    return;
                int n = 0;
                // Iterates a copy so changes to the session's map during the count do not affect
                // the loop.
                HashMap<String,DownloadInfo> downloadings= new HashMap<String,DownloadInfo>(mSession.getDownloadingList());
                for (DownloadInfo info : downloadings.values()) {
                    System.out.println(info.toString());
                    if (info.mStatus != DownloadManager.Impl.STATUS_SUCCESS
                            && !info.mPackageName.equals("com.gfan.filesharing")) {
                        // Running, paused, pending and waiting downloads count; the waiting check
                        // reads mControl rather than mStatus.
                        if (DownloadManager.Impl.isStatusRunning(info.mStatus)
                                || DownloadManager.Impl.isStatusPaused(info.mStatus)
                                || DownloadManager.Impl.isStatusWaiting(info.mControl)
                                || DownloadManager.Impl.isStatusPending(info.mStatus)) {
                            n++;
                        }
                    }
                }
                if (mDownloadNum != n) {
                    mDownloadNum = n;
                }
                System.out.println("mDownloadNum====>>"+mDownloadNum);
                Message m = new Message();
                m.what = 0;
                mHandler.sendMessage(m);

            }
        }.start();
    }

    /**
     * Writes the count into the first entry's badge and refreshes the grid only when it changed;
     * zero hides the badge in getView.
     */
    private void updateNumber() {
        if (mDownloadNum != 0 && managers.get(0).num != mDownloadNum) {
            managers.get(0).num = mDownloadNum;
            ((BaseAdapter)gv_menu_manager.getAdapter()).notifyDataSetChanged();
        } else if (mDownloadNum == 0 && managers.get(0).num != mDownloadNum) {
            managers.get(0).num = mDownloadNum;
            ((BaseAdapter)gv_menu_manager.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Same as updateNumber for the third entry, using the session's pending update count.
     */
    private void setUpdateNum() {
        if (mSession == null) {
            return;
        }
        if (mSession.getUpgradeNumber() != 0 && managers.get(2).num != mSession.getUpgradeNumber()) {
            managers.get(2).num = mSession.getUpgradeNumber();
            ((BaseAdapter)gv_menu_manager.getAdapter()).notifyDataSetChanged();
        } else if (mSession.getUpgradeNumber() == 0 && managers.get(2).num != mSession.getUpgradeNumber()) {
            managers.get(2).num = mSession.getUpgradeNumber();
            ((BaseAdapter)gv_menu_manager.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * One ring cycle: the inner ring starts and, from its start listener, queues message 4 to
     * start the outer ring 300 ms later; message 3 at 1200 ms ends the step; when the outer ring
     * ends with nothing blocking, message 2 restarts the cycle 3000 ms later.
     */
    private void showRingAnimation() {
        isPlayingScaleRingAnim = true;
        scaleAnimInner.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v_speed_ring.setVisibility(View.VISIBLE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(4), 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v_speed_ring.setVisibility(View.INVISIBLE);
            }
        });
        scaleAnimOutter.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v_speed_ring_outter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v_speed_ring_outter.setVisibility(View.INVISIBLE);
                // Requires message 3 to have been handled, so a cycle that ends early does not
                // queue a second overlapping restart.
                if (!isPlayingScaleRingAnim && !isCleaned && !isStoping) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(2), 3000);
                }

            }
        });
        v_speed_ring.startAnimation(scaleAnimInner);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(3), 1200);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ConcurrentHashMap<?, ?>) {
            setNum();
        }  else if (data instanceof Integer) {
            int flag=(Integer)data;
            if (flag==0){
                setUpdateNum();
            }
        }
    }
}
