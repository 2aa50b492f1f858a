/*
 * Runs an app search for a key passed in the fragment arguments, shows the results in a list, and
 * lets the user edit the key with live suggestions. Typing in the search box sends a suggestion
 * request through MarketAPI. That request and the search request both call back into onSuccess or
 * onError, which switch on the action id to fill either the suggestion list or the result list.
 * The searchKey field is shared by the text watcher, the click handlers and the retry button, and
 * it decides whether a text change counts as new input. Both adapters add observers in onStart and
 * remove them in onStop, so those calls stay paired.
 */
package com.galnovio.gfan.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;
import com.galnovio.gfan.ui.adapter.CommonListAdapter;
import com.galnovio.gfan.ui.adapter.SearchKeyAdapter;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultFragment extends Fragment implements ApiAsyncTask.ApiRequestListener, View.OnClickListener{
    private static final String TAG = SearchResultFragment.class.getSimpleName();
    
    EditText search_et;
    ImageButton search_clear_ib;
    Button search_btn;
    ListView mSearchKeyList;
    ProgressBar mLoading;
    View mNoNetWork;
    View loading;
    Button mRetry;
    ListView mSearchAppList;
    private SearchActivity mActivity;
    RelativeLayout no_app;
    SearchKeyAdapter mSearchKeyAdapter;

    /**
     * The last text the watcher acted on; when the box is set to this same text, the watcher
     * treats it as no new input and skips the suggestion request.
     */
    String searchKey = "";
    CommonListAdapter adapter;
    /**
     * True until the first onStart runs the initial search, so returning from another screen does
     * not search again.
     */
    boolean isFrist = true;
    
    /**
     * Page code passed to the result adapter, to product detail intents and to event reports.
     */
    public int getCode() {
        return 6002;
    }
    
    protected void load() {
    	
    }

    /**
     * Hides the result, no-network and no-app views behind the spinner before the request; the
     * answer arrives later in onSuccess or onError.
     */
    protected void load(String key) {
        showLoading();
        MarketAPI.search(this.getActivity(), this, 100, 0, 0, key);
    }
    
    @Override
    public boolean getCache() {
        return true;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (SearchActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_list, container, false);
        findView(view);
        setListener();
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if(isFrist){
            // Requires arguments carrying a non-null "key" string; otherwise setSelection below
            // fails on a null searchKey.
            searchKey = getArguments().getString("key");
            load(searchKey);
            isFrist = false;
        }
        // Setting the text fires the watcher, and because it equals searchKey the watcher only
        // shows the buttons and hides the suggestion list without sending a new request; an empty
        // key hides the buttons instead.
        search_et.setText(searchKey);
        search_et.setSelection(searchKey.length());
        // Observers added here are removed in onStop, so each start and stop cycle leaves one
        // registration per adapter.
        adapter.setActivity(getActivity());
        adapter.addObserver();
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.removeObserver();
        }
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.removeObserver();
        }
    }
    /**
     * Uses the box's window token, so it only has an effect while the view is attached to a
     * window.
     */
    public static void hideKeyBoard(Context ctx, EditText editText) {
        InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void findView(View root) {
        search_et = (EditText) root.findViewById(R.id.search_et);
        search_clear_ib = (ImageButton) root.findViewById(R.id.search_clear_ib);
        search_btn = (Button) root.findViewById(R.id.search_btn);
        mSearchKeyList = (ListView) root.findViewById(R.id.key_lv);
        View empty = root.findViewById(R.id.empty);
        mSearchAppList = (ListView) root.findViewById(R.id.app_lv);
        // The empty view shows in place of the suggestion list when its adapter has no rows,
        // including before any adapter is set.
        mSearchKeyList.setEmptyView(empty);
        mNoNetWork = root.findViewById(R.id.no_network);
        mLoading = (ProgressBar) root.findViewById(R.id.progressbar);
        mLoading.setIndeterminateDrawable(new LoadingDrawable(getActivity()));
        mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
        mRetry.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        no_app = (RelativeLayout) root.findViewById(R.id.no_app);
        
        // Starts with no data; showApp fills it when a search result arrives.
        adapter = new CommonListAdapter(getActivity(), null);
        adapter.setPageCode(getCode());
        adapter.setAllPagePath(getCode() + "");
        mSearchAppList.setAdapter(adapter);
    }
    

    private void setListener() {
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
            
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, which clears searchKey and hides the
                // suggestions and both buttons.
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
                    // Text equal to searchKey comes from code such as doSearch or onStart, so it
                    // only hides the suggestion list; any other text is stored and triggers a
                    // suggestion request answered under action id 59.
                    if (searchKey.equals(s.toString())) {
                        enabledState(false);
                    } else {
                        enabledState(true);
                        searchKey = s.toString();
                        isFrist = false;
                        MarketAPI.getSearchAboutText(getActivity(), SearchResultFragment.this, s.toString());
                    }
                }
            }
            
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            
            public void afterTextChanged(Editable s) {}
        });
        search_clear_ib.setOnClickListener(this);
    }

    private void resetState() {
        Utils.E(TAG + ":resetState");
        // Skipped when nothing is showing, so a second tap does no work.
        if (search_btn.getVisibility() == View.VISIBLE || search_clear_ib.getVisibility() == View.VISIBLE
                        || mSearchKeyList.getVisibility() == View.VISIBLE) {
            if (mSearchKeyAdapter != null) {
                mSearchKeyAdapter.clear();
            }
            mSearchKeyList.setVisibility(View.GONE);
            
            search_btn.setVisibility(View.GONE);
            search_clear_ib.setVisibility(View.GONE);
            hideKeyBoard(getActivity(), search_et);
            // Clearing the text runs the watcher's empty branch, which also resets searchKey to
            // "".
            search_et.setText("");
        }
    }

    private void enabledState(boolean doInput) {
        // Either button being hidden makes both visible, so the pair always ends up shown
        // together.
        if (search_btn.getVisibility() == View.GONE || search_clear_ib.getVisibility() == View.GONE) {
            
            search_btn.setVisibility(View.VISIBLE);
            search_clear_ib.setVisibility(View.VISIBLE);
        }
        // Shows the list and raises the keyboard only when it was hidden; a non-input change hides
        // a visible list, and the other two cases leave it as it is.
        if (mSearchKeyList.getVisibility() == View.GONE && doInput) {
            mSearchKeyList.setVisibility(View.VISIBLE);
            doInput();
        } else if (mSearchKeyList.getVisibility() == View.VISIBLE && !doInput) {
            mSearchKeyList.setVisibility(View.GONE);
        }
    }

    private void doInput() {
        search_et.setFocusable(true);
        search_et.setFocusableInTouchMode(true);
        search_et.requestFocus();
        showKeyBoard(getActivity(), search_et);
    }

    public static void showKeyBoard(Context ctx, EditText editText) {
        InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void doSearch(String key) {
        hideKeyBoard(getActivity(), search_et);
        // Stores the key in search history before searching, so every search by button, keyboard
        // action or suggestion tap is recorded.
        if (key != null) {
            showLoading();
            Session.get(mActivity).putSearchHis(key);
            // The watcher sees text equal to searchKey and hides the suggestion list. When the
            // call came from the button or a suggestion tap, searchKey already holds this key.
            search_et.setText(key);
            search_et.setSelection(key.length());
            MarketAPI.search(getActivity(), this, 100, 0, 0, key);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_clear_ib:
            resetState();
            break;
        case R.id.search_btn:
            // Reports the event before searching, with the raw, untrimmed box text.
            MarketAPI.ClientEventReport(getActivity(),6002,2802,null,search_et.getText().toString());
            doSearch(search_et.getText().toString());
            Utils.trackEvent(getActivity(), "搜索", "点击搜索按钮");
            break;
        case R.id.search_et:
            if (TextUtils.isEmpty(search_et.getText().toString())) {
                search_et.setText("");
            }
            doInput();
            break;
        case R.id.btn_no_network:
            // Retries with the stored key rather than the current box text.
            load(searchKey);
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("unchecked")
    public void onSuccess(int actionId, Object obj) {
        // Callbacks that arrive while the fragment is not visible are dropped, so late responses
        // never touch views that onDestroy has cleared.
        if(isVisible()){
            switch (actionId) {
            // Search results come in under action id 9 and suggestions under 59; other ids are
            // ignored.
            case 9:
                showApp(obj);
                break;
            
            case 59:
                showSearchKey((HashMap<String, Object>) obj);
                break;
    
            default:
                break;
            }
        }
    }

    private void showNotNet() {
        mLoading.setVisibility(View.INVISIBLE);
        mNoNetWork.setVisibility(View.VISIBLE);
        mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
    }

    public void showNoApp() {
        no_app.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
        mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
    }

    @SuppressWarnings("unchecked")
    private void showApp(Object obj) {
        // Expects a map whose "product_list" entry holds the results shown as list rows.
        final ArrayList<ProductInfo> mProducts = ((HashMap<String, ArrayList<ProductInfo>>) obj)
                        .get("product_list");
        adapter.setData(mProducts);
        mSearchAppList.setSelection(0);
        // Each result replaces the listener, which captures this result list, so a tapped position
        // indexes straight into the list now shown.
        mSearchAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductInfo po = mProducts.get(position);
                Intent intent = new Intent(mActivity, ProductDetailActivity.class);
                intent.putExtra("extra.key.pid", po.getId());
                intent.putExtra("extra.key.source.type", po.getSource_type());
                intent.putExtra("extra.key.name", po.getName());
                intent.putExtra("download.page.path", getCode() + "");
                getActivity().startActivity(intent);
            }
        });
        mLoading.setVisibility(View.GONE);
        mNoNetWork.setVisibility(View.GONE);
        // The no-app view is left alone here; showLoading already hid it before the request.
        mSearchAppList.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private void showSearchKey(final HashMap<String, Object> obj) {
        // The adapter is built once and then reused; later responses only swap its data.
        if (mSearchKeyAdapter == null) {
            mSearchKeyAdapter = new SearchKeyAdapter(getActivity(), obj);
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
            mSearchKeyList.setAdapter(mSearchKeyAdapter);
        }
        mSearchKeyAdapter.setData(obj);
        mSearchKeyAdapter.notifyDataSetChanged();
        // The listener is replaced on each response, so taps always read the latest suggestion
        // map.
        mSearchKeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // When a product is present it occupies the first row, shifting the hot words by one
                if (position == 0) {
                    if ((ProductInfo) obj.get("product") != null) {
                        ProductInfo po = (ProductInfo) obj.get("product");
                        Intent intent = new Intent(mActivity,ProductDetailActivity.class);
                        intent.putExtra("detail_source_ui_id", 3);
                        intent.putExtra("extra.key.pid", po.getId());
                        intent.putExtra("extra.key.source.type", po.getSource_type());
                        intent.putExtra("extra.key.name", po.getName());
                        intent.putExtra("download.page.path", getCode() + "");
                        mActivity.startActivity(intent);
                    } else {
                        if(obj.get("product") != null){
                            // With a product in row 0, the hot words start at row 1, so tapping
                            // row 3 picks hotWords index 2.
                            searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position-1);
                        }else{
                            searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position);
                        }
                        // An empty hot word at row 0 returns before the search and before the
                        // event report below.
                        if (TextUtils.isEmpty(searchKey)) {
                            return;
                        }
                        doSearch(searchKey);
                    }
                }else{
                    if(obj.get("product") != null){
                        searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position-1);
                    }else{
                        searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position);
                    }
                    doSearch(searchKey);
                }
                // Reports the tap with searchKey, which a product tap leaves unchanged.
                MarketAPI.ClientEventReport(getActivity(),6002,2807,null,searchKey);
            }
        });
    }

    public void onError(int actionId, int errorCode, Object arg) {
        if(isVisible()){
            switch (actionId) {

            case 9:

                // A timeout shows the no-network panel with its retry button; every other error
                // code shows the no-app panel.
                if (errorCode == ApiAsyncTask.TIMEOUT_ERROR) {

                    showNotNet();
                } else {

                    if (errorCode == ApiAsyncTask.BUSINESS_ERROR) {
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
    public void onDestroy() {
        super.onDestroy();
        // Drops view and adapter references and clears both adapters; the isVisible checks keep
        // late callbacks from using these nulled fields.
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
}
