/*
 * Keyword search over forum attachments inside the home UI. The user can type with live
 * suggestions, run a search, and download a chosen attachment through the system DownloadManager.
 * onCreate inflates and wires the views. The first onStart loads results for the bundle's "key".
 * MarketAPI answers through onSuccess and onError by request code: code 27 fills the result list
 * through showApp, and code 59 fills the suggestion list through showSearchKey. The fields
 * searchKey and isFrist are shared by the text watcher, onStart and the click handlers, and they
 * decide when a new suggestion request or reload is made.
 */
package com.galnovio.gfan.ui.view;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.SearchKeyAdapter;
import com.galnovio.gfan.ui.view.base.AbsSimpleHomeView;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single onClick serves the retry button, the search field, the search button and the clear
 * button, telling them apart by view id.
 */
public class HomeAnnexSearchResult extends AbsSimpleHomeView implements View.OnClickListener {

    private static final String TAG = HomeAnnexSearchResult.class.getSimpleName();
    EditText search_et;
    ImageButton search_clear_ib;
    Button search_btn;
    ListView mSearchKeyList;
    SearchKeyAdapter mSearchKeyAdapter;
    View mNoNetWork, loading;
    ProgressBar mLoading;
    Button mRetry;
    /**
     * Stays true until the user types text that differs from searchKey. While it is true, every
     * onStart reads the bundle key again and reloads the results.
     */
    boolean isFrist = true;

    /**
     * Last text that caused a suggestion request or search. onTextChanged compares new text with
     * it, so writing the same text back into the field hides the suggestion list instead of
     * sending another request.
     */
    String searchKey = "";

    ListView mSearchAppList;
    RelativeLayout no_app;
    MyAdapter adapter;
    TextView tv_size;
    RelativeLayout rl_remind;
    ImageView iv_remind_x;
    TextView tv_size_line;

    public HomeAnnexSearchResult(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        setContentView(R.layout.search_result_list);
        findView();
        setListener();
    }

    @Override
    protected void load() {
    }

    /**
     * Makes the same result request as doSearch but leaves the text field alone; used by onStart
     * and the retry button.
     */
    protected void load(String key) {
        showLoading();
        MarketAPI.getSearchFromBBS(getActivity(), this, key, 0, 100);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        ((SlidingFragmentActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        if (isFrist) {
            // 获取搜索的关键字
            searchKey = getBundle().getString("key");
            // On a first show, searchKey holds the bundle key, so the setText below writes the
            // same text. onTextChanged then calls enabledState(false), which shows the buttons and
            // keeps suggestions hidden. An empty key takes the empty branch instead and hides the
            // buttons.
            load(searchKey);
        }
        search_btn.setText("扫一扫");
        search_et.setText(searchKey);
        search_et.setSelection(searchKey.length());
        // The suggestion adapter is created only when the first suggestion response arrives, so it
        // may be null here. Its observer is added again because onStop removes it.
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.removeObserver();
        }
    }

    @Override
    public void onDestory() {
        super.onDestory();
        search_et = null;
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.clear();
        }
        mSearchKeyAdapter = null;
        search_clear_ib = null;
        search_btn = null;
        mSearchKeyList = null;
        mLoading = null;
        mNoNetWork = null;
        loading = null;
        mRetry = null;
        mSearchAppList = null;
        adapter = null;

        searchKey = null;

        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.clear();
        }

    }

    @Override
    public void onError(int retCode, int catId) {
        // Only request code 27 is handled. catId 600 shows the no-network panel with its retry
        // button, and any other catId shows no_app. Failures of the suggestion request are
        // ignored.
        if (isAdd()) {
            switch (retCode) {
                case 27: // 帖子搜索
                    if (600 == catId) {
                        showNotNet();
                    } else if (610 == catId) {
                        showNoApp();
                    } else {
                        showNoApp();
                    }
                    break;
            }
        }

    }

    @Override
    public void onSuccess(int retCode, Object data) {
        if (isAdd()) {
            switch (retCode) {
                case 27: // BBS附件的搜索结果
                    // A null attachment result is ignored, so the views keep whatever state
                    // showLoading left.
                    if (data != null) {
                        showApp(data);
                    }
                    break;
                case 59: // 返回搜索热词 和
                         // SUG推荐
                    showSearchKey((HashMap<String, Object>) data);
                    break;
            }
        }
    }

    private void doSearch(String key) {
        HomeSearchResultView.hideKeyBoard(getActivity(), search_et);
        if (key != null) {
            showLoading();
            // Writing the key into the field fires onTextChanged. Callers have already set
            // searchKey to this text, or typing has, so the watcher hides the suggestion list
            // instead of asking for new suggestions.
            search_et.setText(key);
            search_et.setSelection(key.length());
            MarketAPI.getSearchFromBBS(getActivity(), this, key, 0, 100);
        }
    }

    private void findView() {
        search_et = (EditText) findViewById(R.id.search_et);
        search_clear_ib = (ImageButton) findViewById(R.id.search_clear_ib);
        search_btn = (Button) findViewById(R.id.search_btn);
        mSearchKeyList = (ListView) findViewById(R.id.key_lv);
        View empty = findViewById(R.id.empty);
        mSearchAppList = (ListView) findViewById(R.id.app_lv);
        // The empty view is shown in place of the suggestion list when its adapter reports no
        // rows.
        mSearchKeyList.setEmptyView(empty);

        mNoNetWork = findViewById(R.id.no_network);
        mLoading = (ProgressBar) findViewById(R.id.progressbar);
        mLoading.setIndeterminateDrawable(new LoadingDrawable(getActivity()));
        mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
        mRetry.setOnClickListener(this);
        search_btn.setOnClickListener(this);

        no_app = (RelativeLayout) findViewById(R.id.no_app);
        // Starts with a null list, so getCount reports 0 until showApp supplies data.
        adapter = new MyAdapter(getActivity(), null);
        mSearchAppList.setAdapter(adapter);

        tv_size = (TextView) findViewById(R.id.tv_size);
        rl_remind = (RelativeLayout) findViewById(R.id.rl_remind);
        iv_remind_x = (ImageView) findViewById(R.id.iv_remind_x);
        tv_size_line = (TextView) findViewById(R.id.tv_size_line);
    }

    private void setListener() {
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Returning false for other actions
                // leaves them to the default handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    Utils.E(TAG + " doSearch");
                    doSearch(search_et.getText().toString());
                    return true;
                }
                return false;
            }
        });
        search_et.setOnClickListener(this);
        search_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is empty or only whitespace resets searchKey to "" and hides the
                // suggestion list, the search button and the clear button.
                if (TextUtils.isEmpty(search_et.getText().toString().trim())) {
                    Utils.E(TAG + ":onTextChanged isEmpty");
                    searchKey = "";
                    if (mSearchKeyAdapter != null) {
                        mSearchKeyAdapter.clear();
                    }
                    mSearchKeyList.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    search_clear_ib.setVisibility(View.GONE);
                } else {
                    Utils.E(TAG + ":onTextChanged not isEmpty");
                    // Compares the untrimmed text. For example, after typing "a" and then "ab",
                    // "ab" differs from "a", so a request for "ab" is sent and isFrist becomes
                    // false, which stops later onStart reloads.
                    if (searchKey.equals(s.toString())) {
                        enabledState(false);
                    } else {
                        enabledState(true);
                        searchKey = s.toString();
                        isFrist = false;
                        // The answer comes back to onSuccess with code 59 and reaches
                        // showSearchKey.
                        MarketAPI.getSearchAboutText(getActivity(), HomeAnnexSearchResult.this, s.toString());
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search_clear_ib.setOnClickListener(this);
    }

    private void enabledState(boolean enabled) {
        // Any non-empty text shows both buttons. enabled=true opens the suggestion list and
        // focuses the field only if the list was hidden, and enabled=false hides it only if it was
        // visible.
        if (search_btn.getVisibility() == View.GONE || search_clear_ib.getVisibility() == View.GONE) {
            search_btn.setVisibility(View.VISIBLE);
            search_clear_ib.setVisibility(View.VISIBLE);
        }
        if (mSearchKeyList.getVisibility() == View.GONE && enabled) {
            mSearchKeyList.setVisibility(View.VISIBLE);
            doInput();
        } else if (mSearchKeyList.getVisibility() == View.VISIBLE && !enabled) {
            mSearchKeyList.setVisibility(View.GONE);
        }
    }

    private void showSearchKey(final HashMap<String, Object> data) {

        // One adapter is created and reused, and each response replaces its data. The item
        // listener is set again on every response so it sees the latest data map.
        if (mSearchKeyAdapter == null) {
            mSearchKeyAdapter = new SearchKeyAdapter(getActivity(), data);
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
            mSearchKeyList.setAdapter(mSearchKeyAdapter);
        }
        mSearchKeyAdapter.setData(data);
        mSearchKeyAdapter.notifyDataSetChanged();

        mSearchKeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                // When "product" is non-null, row 0 is that product and the hot words start at row
                // 1. For example, pos 3 reads hotWords index 2. Without a product, row n is
                // hotWords index n.
                if (0 == pos) {
                    if (((ProductInfo) data.get("product")) != null) {
                        // 详情
                        ProductInfo productInfo = (ProductInfo) data.get("product");
                        int pid = productInfo.getId();
                        int sourceType = productInfo.getSource_type();
                        String name = productInfo.getName();
                        Intent intent = new Intent(mContext, ProductDetailActivity.class);
                        // Passes the source id 3 along with the product id, source type and name
                        // under the extra keys that ProductDetailActivity is started with.
                        intent.putExtra("detail_source_ui_id", 3);
                        intent.putExtra("extra.key.pid", pid);
                        intent.putExtra("extra.key.source.type", sourceType);
                        intent.putExtra("extra.key.name", name);
                        mContext.startActivity(intent);
                    } else {
                        if (data.get("product") != null) {
                            // 搜索
                            searchKey = (String) ((ArrayList<String>) data.get("hotWords")).get(pos - 1);
                        } else {
                            searchKey = (String) ((ArrayList<String>) data.get("hotWords")).get(pos);
                        }
                        doSearch(searchKey);
                    }
                } else {
                    // 搜索
                    if (data.get("product") != null) {
                        searchKey = (String) ((ArrayList) data.get("hotWords")).get(pos - 1);
                    } else {
                        searchKey = (String) ((ArrayList) data.get("hotWords")).get(pos);
                    }
                    doSearch(searchKey);
                }
                // Runs after both branches. A tap on the product row leaves searchKey unchanged,
                // so the previous key is reported with event 2806.
                MarketAPI.ClientEventReport(getActivity(), 6003,
                        2806, null, searchKey);
            }
        });
    }

    /**
     * Requests the soft keyboard for the field with SHOW_IMPLICIT. It takes effect only while the
     * field has focus, which is why doInput requests focus first.
     */
    public static void showKeyBoard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard of the window that holds the field, using its window token, with
        // no flags.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    private void resetState() {
        Utils.E(TAG + ":resetState");
        // Acts only if any of the three views is visible. The setText("") at the end fires
        // onTextChanged's empty branch, which also resets searchKey to "".
        if (search_btn.getVisibility() == View.VISIBLE || search_clear_ib.getVisibility() == View.VISIBLE
                || mSearchKeyList.getVisibility() == View.VISIBLE) {
            if (mSearchKeyAdapter != null) {
                mSearchKeyAdapter.clear();
            }
            mSearchKeyList.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            search_clear_ib.setVisibility(View.GONE);
            hideKeyBoard(getActivity(), search_et);
            search_et.setText("");
        }
    }

    private void doInput() {
        // The field is made focusable and given focus before the keyboard is requested, since
        // showSoftInput needs the focused view.
        search_et.setFocusable(true);
        search_et.setFocusableInTouchMode(true);
        search_et.requestFocus();
        showKeyBoard(getActivity(), search_et);
    }

    @Override
    public int getType() {
        // Returns a string resource id as this view's type.
        return R.string.home_search_annex;
    }

    private void showApp(Object data) {
        final HashMap<String, Object> map = (HashMap<String, Object>) data;
        // The response map carries the rows under "bbsAttJkVOList". Rows with
        // "search_result_title" are section headers; the other rows carry "search_content_title"
        // and "downloadUrl". A missing or empty list shows no_app.
        Object app_list_obj = map.get("bbsAttJkVOList");
        if (app_list_obj == null) {
            showNoApp();
        } else {
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) app_list_obj;
            if (list.size() < 1) {
                // 什么都没有.
                showNoApp();
            } else {
                adapter.setData(list);
                mSearchAppList.setSelection(0);
                mSearchAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Reads the row from the same list the adapter holds, so position matches
                        // the tapped row. Header rows are disabled by the adapter and never reach
                        // this code.
                        final HashMap<String, Object> maps = (HashMap<String, Object>) ((List<HashMap<String, Object>>) map.get("bbsAttJkVOList"))
                                .get(position);

                        // Downloads right away unless the device is on a mobile network and the
                        // session's mobile-network alert is on; in that case a confirm dialog
                        // starts the download only on "确认".
                        if (!Utils.isMobileNetwork(getActivity())
                                || !Session.get(mContext).isAlert2g3g()) {
                            download(position, maps);
                            return;
                        }

                        new AlertDialog.Builder(getActivity()).setMessage(getActivity().getString(R.string.dialog_mobile_network))
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton("确认", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        download(position, maps);
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }

                });
                // Shows the path hint line with the results.
                tv_size.setText(getActivity().getResources().getString(R.string.search_annex_path));
                tv_size.setVisibility(View.VISIBLE);

                iv_remind_x.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stores the dismissal in Session, so the reminder banner stays hidden for
                        // later results too.
                        Session.get(getActivity()).setAnnexSearchRemindEnble(false);
                        rl_remind.setVisibility(View.GONE);
                    }
                });

                // The reminder banner is shown only while the session setting is still enabled.
                if (Session.get(getActivity()).getAnnexSearchRemindEnble()) {
                    rl_remind.setVisibility(View.VISIBLE);
                } else {
                    rl_remind.setVisibility(View.GONE);
                }
                tv_size_line.setVisibility(View.VISIBLE);

                mLoading.setVisibility(View.GONE);
                mNoNetWork.setVisibility(View.GONE);
                mSearchAppList.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showLoading() {
        // Hides every result-related view (list, no_app, path hint, reminder, divider) and shows
        // only the spinner.
        mLoading.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
        mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
        tv_size.setVisibility(View.GONE);
        rl_remind.setVisibility(View.GONE);
        tv_size_line.setVisibility(View.GONE);
    }

    private void showNotNet() {
        // INVISIBLE keeps the spinner's layout space, unlike the GONE used elsewhere.
        mLoading.setVisibility(View.INVISIBLE);
        mNoNetWork.setVisibility(View.VISIBLE);
        mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
    }

    /**
     * Shows no_app and hides the loading indicator. Other views keep whatever state was last set.
     */
    public void showNoApp() {
        mLoading.setVisibility(View.GONE);
        no_app.setVisibility(View.VISIBLE);
    }

    private void download(int position, HashMap<String, Object> maps) {
        // 下载附件
        String state = android.os.Environment.getExternalStorageState();
        // Stops with a toast unless external storage is mounted, since the file is written to the
        // public Downloads folder.
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), "请检查外部存储设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // The row's "downloadUrl" is the source, and its "search_content_title" is both the
        // notification title and the file name.
        Uri uri = Uri.parse((String) maps.get("downloadUrl"));
        String title = (String) maps.get("search_content_title");
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(
                Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(title);
        // Lets the download run over both Wi-Fi and mobile networks; the mobile-network check was
        // already done before this call.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        // The MIME type follows the file extension of the title when it is known.
        String extension = title != null && title.lastIndexOf('.') >= 0
                ? title.substring(title.lastIndexOf('.') + 1).toLowerCase() : "";
        // The extension is the text after the last dot in the title, in lower case. For example,
        // "notes.ZIP" gives "zip". A title without a dot, or a null title, gives "". When
        // MimeTypeMap knows no type, no MIME type is set.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            request.setMimeType(mimeType);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                title);

        // Queues the request with the system DownloadManager, shows the start toast, and reports
        // event 2810 under code 6003.
        dm.enqueue(request);
        Utils.makeEventToast(getActivity(), "开始下载附件", false);
        MarketAPI.ClientEventReport(getActivity(), 6003,
                2810, null);
        Utils.trackEvent(getActivity(), "搜索", "附件下载");
        Utils.makeEventToast(getActivity(), "感谢网友提供的资源", false);
    }

    /**
     * Holds rows of two kinds. Rows with "search_result_title" use the header layout, and the rest
     * use the content layout.
     */
    class MyAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> mList;
        private Context mContext;

        public MyAdapter(Context context, List<HashMap<String, Object>> list) {
            mList = list;
            mContext = context;
        }

        @Override
        public int getCount() {
            // A null list counts as no rows.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; taps are handled by position, not by id.
            return 0;
        }

        public void setData(List<HashMap<String, Object>> data) {
            mList = data;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows report as disabled, so list taps reach only attachment rows. With a null
            // list every position reports enabled, but the list has no rows then.
            return mList != null ? mList.get(position).get("search_result_title") == null : true;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            final HashMap<String, Object> map = mList.get(position);
            // The recycled view passed in is not reused, so each call inflates a fresh row and
            // builds a new holder for it.
            Holder holder = new Holder();
            if (map.get("search_result_title") != null) {
                view = View.inflate(mContext, R.layout.search_annex_titile_item, null);
                holder.title = (TextView) view.findViewById(R.id.title);
            } else {
                view = View.inflate(mContext, R.layout.search_annex_content_item, null);
                holder.content = (TextView) view.findViewById(R.id.content);
            }
            view.setTag(holder);
            if (map.get("search_result_title") != null) {
                holder.title.setText((String) map.get("search_result_title"));
            } else {
                holder.content.setText((String) map.get("search_content_title"));
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no_network:
                load(searchKey);
                break;
            case R.id.search_et:
                // Writing "" into empty text still fires the watcher's empty branch before doInput
                // focuses the field and raises the keyboard.
                if (TextUtils.isEmpty(search_et.getText().toString())) {
                    search_et.setText("");
                }
                doInput();
                break;
            case R.id.search_btn:
                String key = search_et.getText().toString();
                // Reports event 2804 with the typed text before searching, then records the
                // tracking event.
                MarketAPI.ClientEventReport(getActivity(), 6003,
                        2804, null, key);
                doSearch(key);
                Utils.trackEvent(getActivity(), "搜索", "点击搜索按钮");
                break;
            case R.id.search_clear_ib:
                // The clear button clears the suggestions, hides the buttons and keyboard, and
                // empties the field.
                resetState();
                break;
            default:
                break;
        }
    }

    class Holder {
        TextView title;

        TextView content;
    }

    @Override
    public int getCode() {
        // 6003 is also the code this view passes with every ClientEventReport call.
        return 6003;
    }

    @Override
    public void handlerViewGoBack() {
        // Back closes this view and switches the home UI to HomeSearchView.
        finish();
        HomeUiManager.getInstance().changeView(HomeSearchView.class);
    }

    @Override
    public boolean isHandlerViewGoBack() {
        // Returns true, so handlerViewGoBack above handles back for this view.
        return true;
    }

    @Override
    public boolean getCache() {
        // Uses the base class's cache setting unchanged.
        return super.getCache();
    }

}
