/*
 * Shows app search results for a key and lets the user refine that key with live suggestions.
 * onCreate inflates the layout, finds the widgets and wires the listeners. On first show, onStart
 * reads "key" from the bundle and calls MarketAPI.search; replies come back through onSuccess and
 * onError with request id 9, while typed text triggers suggestion requests answered with id 59.
 * The searchKey field is shared by typing, suggestion taps and retry, and the show* helpers switch
 * which of the loading, no-network, result and no-app panels is visible.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.ui.adapter.SearchKeyAdapter;
import com.galnovio.gfan.ui.view.base.AbsSimpleHomeView;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the retry button, clear button, text field and search button, and
 * as the MarketAPI callback for both request types.
 */
public class HomeSearchResultView extends AbsSimpleHomeView implements
        View.OnClickListener {

    EditText search_et;
    ImageButton search_clear_ib;
    Button search_btn;
    ListView mSearchKeyList;
    ProgressBar mLoading;
    View mNoNetWork;
    View loading;
    Button mRetry;
    ListView mSearchAppList;
    CommonListAdapter adapter;
    /**
     * Holds the last key that triggered a suggestion request or a search. onTextChanged compares
     * new text with it, so text set by code that equals it hides the suggestions instead of
     * fetching them again.
     */
    String searchKey = "";
    RelativeLayout no_app;
    SearchKeyAdapter mSearchKeyAdapter;
    /**
     * Stays true until the user types a new key. onStart loads the bundle key only while it is
     * true, so coming back after typing keeps the typed key.
     */
    boolean isFrist = true;
    private static final String TAG = HomeSearchResultView.class.getSimpleName();

    public HomeSearchResultView(Context context) {
        super(context);
    }

    /**
     * Makes the field focusable and gives it focus before asking for the keyboard, because
     * showSoftInput acts on the view that holds input focus.
     */
    private void doInput() {
        search_et.setFocusable(true);
        search_et.setFocusableInTouchMode(true);
        search_et.requestFocus();
        showKeyBoard(getActivity(), search_et);

    }

    /**
     * Hides the keyboard, then searches only when the key is not blank, after saving it to the
     * search history. Writing the key into the field fires onTextChanged. The key already equals
     * searchKey there, so that call hides the suggestion list rather than requesting new
     * suggestions.
     */
    private void doSearch(String key) {
        hideKeyBoard(getActivity(), search_et);

        // A null, empty or whitespace-only key is skipped.
        if ((key != null) && !TextUtils.isEmpty(key.trim())) {
            showLoading();
            Session.get(mContext).putSearchHis(key);
            search_et.setText(key);
            search_et.setSelection(key.length());
            MarketAPI.search(getActivity(), this, 100, 0, 0, key);
        }
    }

    /**
     * Makes sure the search and clear buttons are visible. With b true, a hidden suggestion list
     * is shown and the field gets focus. With b false, a visible list is hidden. A list that is
     * already in the wanted state is left alone, so doInput is not called again.
     */
    private void enabledState(boolean b) {
        if (search_btn.getVisibility() == View.GONE
                || search_clear_ib.getVisibility() == View.GONE) {
            search_btn.setVisibility(View.VISIBLE);
            search_clear_ib.setVisibility(View.VISIBLE);
        }
        if (mSearchKeyList.getVisibility() == View.GONE && b) {
            mSearchKeyList.setVisibility(View.VISIBLE);
            doInput();
        } else if (mSearchKeyList.getVisibility() == View.VISIBLE && !b) {
            mSearchKeyList.setVisibility(View.GONE);
        }

    }

    /**
     * The empty view set on the suggestion list is shown by ListView whenever its adapter has no
     * rows. The result adapter starts with null data and is filled later by showApp.
     */
    private void findView() {
        search_et = (EditText) findViewById(R.id.search_et);
        search_clear_ib = (ImageButton) findViewById(R.id.search_clear_ib);
        search_btn = (Button) findViewById(R.id.search_btn);
        mSearchKeyList = (ListView) findViewById(R.id.key_lv);
        View emptyView = findViewById(R.id.empty);
        mSearchAppList = (ListView) findViewById(R.id.app_lv);
        mSearchKeyList.setEmptyView(emptyView);

        mNoNetWork = findViewById(R.id.no_network);
        mLoading = (ProgressBar) findViewById(R.id.progressbar);
        mLoading.setIndeterminateDrawable(new LoadingDrawable(getActivity()));

        // The retry button sits inside the no-network panel, so it is looked up there.
        mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
        mRetry.setOnClickListener(this);

        search_btn.setOnClickListener(this);
        no_app = (RelativeLayout) findViewById(R.id.no_app);
        adapter = new CommonListAdapter(getActivity(), null);
        mSearchAppList.setAdapter(adapter);

    }

    /**
     * Uses the field's window token, so the keyboard closes whichever view has focus in that
     * window.
     */
    public static void hideKeyBoard(Context mct, EditText edittext) {
        InputMethodManager imm = (InputMethodManager) mct
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }

    /**
     * Does nothing unless one of the search controls is showing. Clearing the text at the end also
     * fires onTextChanged's blank branch, which resets searchKey to "".
     */
    private void resetState() {
        Utils.E(TAG + ":resetState");
        if (search_btn.getVisibility() == View.VISIBLE
                || search_clear_ib.getVisibility() == View.VISIBLE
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

    /**
     * The editor action returns true only for the IME search action. Any other action returns
     * false, so the default handling still runs.
     */
    private void setListener() {
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean rt = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    Utils.E(TAG + " doSearch");
                    doSearch(search_et.getText().toString());
                    rt = true;
                }
                return rt;
            }
        });
        search_et.setOnClickListener(this);
        search_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Blank text drops the key, empties the suggestions and hides every search
                // control.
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
                    // Text equal to searchKey comes from code such as doSearch or onStart writing
                    // the key back. A different text is a new key: it shows the list, marks the
                    // view as no longer first and requests suggestions for it.
                    if (searchKey.equals(s.toString())) {
                        enabledState(false);
                    } else {
                        enabledState(true);
                        searchKey = s.toString();

                        isFrist = false;
                        MarketAPI.getSearchAboutText(getActivity(),
                                HomeSearchResultView.this, s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        search_clear_ib.setOnClickListener(this);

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
     * Used on first show and on retry. Unlike doSearch, it does not check for a blank key, save
     * history or touch the text field.
     */
    protected void load(String key) {
        showLoading();
        MarketAPI.search(getActivity(), this, 100, 0, 0, key);
    }

    public static void showKeyBoard(Context mct, EditText edittext) {
        InputMethodManager imm = (InputMethodManager) mct
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext,
                InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Leaves only the progress bar visible while a search is running.
     */
    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
        mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
    }

    /**
     * Hides the progress bar with INVISIBLE, while the other helpers use GONE.
     */
    private void showNotNet() {
        mLoading.setVisibility(View.INVISIBLE);
        mNoNetWork.setVisibility(View.VISIBLE);
        mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
    }

    /**
     * Changes only the progress bar and the no-app panel. It relies on showLoading having already
     * hidden the result list.
     */
    public void showNoApp() {
        mLoading.setVisibility(View.GONE);
        no_app.setVisibility(View.VISIBLE);
    }

    /**
     * Expects a HashMap whose "product_list" entry is an ArrayList of ProductInfo. The click
     * listener captures that list, so a tapped position indexes the results currently shown.
     * Selecting row 0 scrolls new results back to the top.
     */
    private void showApp(final Object object) {

        final HashMap<String, Object> obj = (HashMap<String, Object>) object;
        final ArrayList<ProductInfo> products = (ArrayList<ProductInfo>) obj
                .get("product_list");
        adapter.setData(products);
        mSearchAppList.setSelection(0);
        mSearchAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                ProductInfo info = (ProductInfo) products.get(position);
                Intent intent = new Intent(mContext,
                        ProductDetailActivity.class);
                // The product id, source type and name are passed to the detail screen under these
                // keys.
                intent.putExtra("extra.key.pid", info.getId());
                intent.putExtra("extra.key.source.type",
                        info.getSource_type());
                intent.putExtra("extra.key.name", info.getName());
                getActivity().startActivity(intent);
            }
        });

        mLoading.setVisibility(View.GONE);
        mNoNetWork.setVisibility(View.GONE);
        mSearchAppList.setVisibility(View.VISIBLE);

    }

    @Override
    public void onError(int which, int errorCode) {
        // Replies are handled only while isAdd() returns true.
        if (isAdd()) {
            switch (which) {
            case 9:
                // For the search request, error code 600 shows the no-network panel with its retry
                // button. Every other code, 610 included, shows the no-app panel.
                if (600 == errorCode) {
                    showNotNet();
                } else {
                    if (610 == errorCode) {
                        showNoApp();
                    } else {
                        showNoApp();
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onSuccess(int which, Object object) {
        if (isAdd()) {
            // 9 is the search reply and 59 the suggestion reply. Any other id is ignored.
            switch (which) {
            case 9:
                showApp(object);
                break;
            case 59:
                showSearchKey((HashMap<String, Object>) object);
                break;
            default:
                break;
            }

        }
    }

    /**
     * The adapter is created once, and later replies only replace its data. The row click listener
     * is rebuilt on each reply so it reads the latest map. When "product" is present, row 0 opens
     * that product and hot words start at row 1. For example, tapping row 2 searches
     * hotWords.get(1).
     */
    private void showSearchKey(final HashMap<String, Object> obj) {
        if (mSearchKeyAdapter == null) {
            mSearchKeyAdapter = new SearchKeyAdapter(getActivity(), obj);
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
            mSearchKeyList.setAdapter(mSearchKeyAdapter);
        }
        mSearchKeyAdapter.setData(obj);
        mSearchKeyAdapter.notifyDataSetChanged();
        mSearchKeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Row 0 is either the product or, with no product, the first hot word.
                if (position == 0) {
                    if (obj.get("product") != null) {
                        ProductInfo info = (ProductInfo) obj.get("product");
                        Intent intent = new Intent(mContext,
                                ProductDetailActivity.class);
                        intent.putExtra("detail_source_ui_id", 3);
                        intent.putExtra("extra.key.pid",
                                info.getId());
                        intent.putExtra(
                                "extra.key.source.type",
                                info.getSource_type());
                        intent.putExtra("extra.key.name",
                                info.getName());
                        mContext.startActivity(intent);
                    } else {
                        if (obj.get("product") != null) {
                            searchKey = ((ArrayList<String>) obj.get("hotWords"))
                                    .get(position - 1);
                        } else {
                            // With no product, row indexes map directly onto hotWords, so row 0
                            // gives hotWords.get(0).
                            searchKey = ((ArrayList<String>) obj.get("hotWords"))
                                    .get(position);
                        }
                        // An empty hot word returns here, before any search or event report.
                        if (TextUtils.isEmpty(searchKey)) {
                            return;
                        }
                        doSearch(searchKey);
                    }

                } else {
                    // Rows after 0 subtract one for the product row only when a product is
                    // present.
                    if (obj.get("product") != null) {
                        searchKey = ((ArrayList<String>) obj.get("hotWords"))
                                .get(position - 1);
                    } else {
                        searchKey = ((ArrayList<String>) obj.get("hotWords"))
                                .get(position);
                    }
                    doSearch(searchKey);
                }
                //客户端行为统计
                MarketAPI.ClientEventReport(getActivity(), 
                        6002, 2807, null, searchKey);

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        // Retry repeats the search for the last known key.
        case R.id.btn_no_network:
            load(searchKey);
            break;
        case R.id.search_clear_ib:
            resetState();
            break;
        case R.id.search_et:
            if (TextUtils.isEmpty(search_et.getText().toString())) {
                search_et.setText("");
            }
            // Tapping the field focuses it and opens the keyboard.
            doInput();
            break;
        case R.id.search_btn:
            //客户端行为统计
            MarketAPI.ClientEventReport(getActivity(), 
                    6002, 
                    2802, null,
                    search_et.getText().toString());
            // The text is searched as typed; only doSearch's blank check applies.
            doSearch(search_et.getText().toString());
            // Logs the search button tap with Utils.trackEvent, separately from the client event
            // report.
            Utils.trackEvent(getActivity(), "搜索", "点击搜索按钮");
            break;
        default:
            break;
        }
    }

    @Override
    public int getCode() {
        // Matches the 6002 passed as the first argument to every ClientEventReport call in this
        // view.
        return 6002;
    }
    @Override
    public void onStart() {
        // Changes the sliding menu's touch mode above the content while this view is shown.
        super.onStart();
        ((SlidingFragmentActivity) getActivity()).getSlidingMenu().setTouchModeAbove(2);
        if (isFrist) {
            // Only on first show is the key read from the bundle and searched.
            searchKey = getBundle().getString("key");
            load(searchKey);
        }
        // Writing the key back fires onTextChanged with text equal to searchKey. For a non-blank
        // key this shows the buttons and hides the suggestion list.
        search_et.setText(searchKey);
        search_et.setSelection(searchKey.length());
        adapter.setActivity(getActivity());
        // Observers are added here and removed in onStop, so each show registers them again.
        adapter.addObserver();

        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
        }
    }

    @Override
    public void onDestory() {
        // Clears both adapters and drops the widget references and the key when the view is
        // destroyed.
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
        if (adapter != null) {
            adapter.clear();
        }
        adapter = null;
        searchKey = null;

    }

    @Override
    public void onStop() {
        // Removes the adapter observers that onStart registered.
        super.onStop();
        if (adapter != null) {
            adapter.removeObserver();
        }
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.removeObserver();
        }
    }

    @Override
    public boolean isHandlerViewGoBack() {
        // Back presses are always handled by this view.
        return true;
    }

    @Override
    public void handlerViewGoBack() {
        // Back closes this view and switches to HomeSearchView.
        this.finish();
        HomeUiManager.getInstance().changeView(HomeSearchView.class);
    }

    @Override
    public boolean getCache() {
        // Keeps the caching behaviour of the parent class.
        return super.getCache();
    }

    @Override
    public int getType() {
        // The type is reported as the home_search_app string resource id.
        return R.string.home_search_app;
    }
}
