/*
 * Runs the search screen hosted by a SearchActivity: an input box with live suggestions, a grid of
 * suggested entries with a shuffle button, a saved-history list, and a second "annex" mode chosen
 * through a radio group. On start it shows a progress bar and requests keywords through MarketAPI,
 * and replies come back to onSuccess or onError by request id, switching between the grid plus
 * history and a no-network view with retry. Every route to a query (button, keyboard action,
 * history row, suggestion row) ends in doSearch, which clears the input and asks the activity to
 * swap in a result fragment. The annexSearchPage and annexSearchEnble flags pick the result
 * fragment and report codes, and decide whether the query is saved to history.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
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
import com.galnovio.gfan.ui.adapter.SearchKeyAdapter;
import com.galnovio.gfan.ui.adapter.SearchTabAdapter;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for clicks on several views, for input-box focus changes and for
 * MarketAPI replies, so one instance receives both UI events and network results.
 */
public class SearchFragment extends Fragment implements View.OnFocusChangeListener,
        View.OnClickListener, ApiAsyncTask.ApiRequestListener {
    private static final String TAG = SearchFragment.class.getSimpleName();

    ProgressBar mLoading;

    View mNoNetWork, loading;

    Button mRetry;

    GridView search_app_gv;

    ListView search_app_his;

    LinearLayout search_app_change, search_app_his_clear;

    RelativeLayout search_input_rg, search_input_rg_hide,
            search_annex_rl;

    RadioGroup search_rg;

    ImageButton search_annex_bt;

    EditText search_et;

    ImageButton search_clear_ib;

    Button search_btn;

    ArrayList<String> mSearchKeyWord;

    ListView mSearchKeyList;

    SearchKeyAdapter mSearchKeyAdapter;

    BaseAdapter mCommonListAdapter;

    private SearchActivity mActivity;

    SearchTabAdapter mSearchTabAdapter;

    /**
     * Last non-empty text for which a suggestion request was sent; compared against new text so
     * that an unchanged string sends no second request, and set to "" when the box empties.
     */
    String searchKey;

    // 是否是扫一扫或更多一级页面
    boolean annexSearchPage;

    // 是否是扫一扫或更多
    boolean annexSearchEnble;

    private View search_app_his_ll;

    /**
     * Set in onCreateView before findView runs, because findView reads the annex flag from it; it
     * also stores the dash-joined search history.
     */
    Session mSession;

    /**
     * Builds the history adapter on first use and returns that same instance afterwards, so
     * repeated showHis calls only swap its array.
     */
    private MyHisAdapter creatHisAdapter() {
        if (myHisAdapter == null) {
            myHisAdapter = new MyHisAdapter(mActivity);
        }
        return myHisAdapter;
    }

    /**
     * Makes the box focusable in touch mode before requesting focus so that the soft keyboard can
     * attach to it; used by enabledState and by a tap on the box.
     */
    private void doInput() {
        search_et.setFocusable(true);
        search_et.setFocusableInTouchMode(true);
        search_et.requestFocus();
        SearchFragment.showKeyBoard(mActivity, search_et);
    }

    /**
     * Shows the suggestion list, search button and clear button if any of them is hidden, then
     * focuses the box; once all three are visible it does nothing, so each keystroke does not
     * re-request the keyboard. resetState is its inverse.
     */
    private void enabledState() {
        if (search_btn.getVisibility() == View.GONE
                || search_clear_ib.getVisibility() == View.GONE
                || mSearchKeyList.getVisibility() == View.GONE) {
            mSearchKeyList.setVisibility(View.VISIBLE);
            search_btn.setVisibility(View.VISIBLE);// 文本内容大于0时显示
            search_clear_ib.setVisibility(View.VISIBLE);// 文本内容大于0时显示
            doInput();
        }
    }

    /**
     * Needs mActivity from onAttach and mSession from onCreateView, since both are read while
     * wiring the views below.
     */
    private void findView(View view) {
        search_input_rg = (RelativeLayout) view
                .findViewById(R.id.search_input_rg);// 搜索输入框布局
        search_app_gv = (GridView) view.findViewById(R.id.search_app_gv);// 搜索应用GridView
        search_app_change = (LinearLayout) view
                .findViewById(R.id.search_app_change);// 应用分类换一换LinearLayout
        search_et = (EditText) view.findViewById(R.id.search_et);// 搜索输入框EditText
        search_et.requestFocus();
        getActivity().getWindow().setSoftInputMode(244);
        search_clear_ib = (ImageButton) view.findViewById(R.id.search_clear_ib);// 清除按钮
        search_btn = (Button) view.findViewById(R.id.search_btn);// 搜索按钮
        mSearchKeyList = (ListView) view.findViewById(R.id.key_lv);// 搜索输入提示
        View emptyView = view.findViewById(R.id.empty);
        mSearchKeyList.setEmptyView(emptyView);
        mNoNetWork = view.findViewById(R.id.no_network);// 无网页面
        mLoading = (ProgressBar) view.findViewById(R.id.progressbar);// 进度条
        mLoading.setIndeterminateDrawable(new LoadingDrawable(mActivity));
        mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);// 刷新按钮
        search_app_his = (ListView) view.findViewById(R.id.search_app_his);// 搜索记录列表
        search_app_his_ll = view.findViewById(R.id.search_app_his_ll);// 搜索记录布局
        search_app_his_clear = (LinearLayout) view
                .findViewById(R.id.search_app_his_clear);// 清空记录按钮
        mRetry.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        search_input_rg_hide = (RelativeLayout) view
                .findViewById(R.id.search_input_rg_hide);// 扫一扫锁住主屏RelativeLayout
        search_rg = (RadioGroup) view.findViewById(R.id.search_rg);// 扫一扫更多RadioGroup
        // The radio group for switching modes is made visible only when the session's annex flag
        // is on; otherwise it keeps its layout visibility.
        if(mSession.getAnnexEnble()){
            search_rg.setVisibility(View.VISIBLE);
        }
        search_annex_rl = (RelativeLayout) view
                .findViewById(R.id.search_annex_rl);// 使用提示RelativeLayout
        search_annex_bt = (ImageButton) view
                .findViewById(R.id.search_annex_bt);// 点击使用按钮按钮
        // Returning true consumes every touch on the usage-hint panel, so taps do not fall through
        // to the views beneath it.
        search_annex_rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        search_annex_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 点击使用按钮
                MarketAPI.ClientEventReport(mActivity, 6001, 2805, null);
                // Toggles annex searching and the covering overlay in opposite directions: the
                // first tap sets the flag and removes the overlay so the input can be used, a
                // second tap clears the flag and restores it.
                if (!annexSearchEnble) {
                    annexSearchEnble = true;
                    search_input_rg_hide.setVisibility(View.GONE);
                } else {
                    annexSearchEnble = false;
                    search_input_rg_hide.setVisibility(View.VISIBLE);
                }
            }
        });
        // Consuming all touches here is what lets the overlay block the input area while annex
        // searching is not enabled.
        search_input_rg_hide.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        search_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.market_app:
                        MarketAPI.ClientEventReport(mActivity, 6001, 2809,
                                null);
                        // The mode switch runs 100 ms later on the radio group's handler. It
                        // clears both flags and restores the grid, then calls enabledState and
                        // resetState in turn: the first shows the input widgets and focuses the
                        // box, the second hides them again, empties the text and hides the
                        // keyboard.
                        search_rg.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                search_btn.setText("搜索");
                                annexSearchEnble = false;
                                annexSearchPage = false;
                                search_input_rg_hide.setVisibility(View.GONE);// 需要隐藏扫一扫主屏
                                search_annex_rl.setVisibility(View.GONE);// 需要隐藏扫一扫使用提示
                                search_app_change.setVisibility(View.VISIBLE);// 显示出应用分类
                                search_app_gv.setVisibility(View.VISIBLE);// 显示出应用分类
                                enabledState();
                                resetState();
                            }
                        }, 100);
                        break;
                    case R.id.market_annex:
                        MarketAPI.ClientEventReport(mActivity, 6001, 2808,
                                null);
                        // Same 100 ms delay as the other branch, using a named task that puts the
                        // screen into annex mode.
                        search_rg.postDelayed(new Switch2AnnexViewTask(), 100);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * Hides the keyboard through the input box's window token, so it works only while that box is
     * attached to a window.
     */
    public static void hideKeyBoard(Context mActivity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Sets annexSearchPage but leaves annexSearchEnble as it is, so annex results and report codes
     * apply only after the use button has also been tapped; until then the overlay shown here
     * blocks the input.
     */
    private class Switch2AnnexViewTask implements Runnable {

        @Override
        public void run() {
            search_btn.setText("扫一扫");
            annexSearchPage = true;
            search_input_rg_hide.setVisibility(View.VISIBLE);// 需要显示出扫一扫主屏
            search_annex_rl.setVisibility(View.VISIBLE);// 需要显示出扫一扫使用提示
            search_app_change.setVisibility(View.GONE);// 隐藏应用分类换一换
            search_app_gv.setVisibility(View.GONE);// 隐藏应用分类
            enabledState();
            resetState();
        }
    }

    /**
     * Only the first call's data builds the tab adapter; later calls reattach that same adapter to
     * the grid.
     */
    private void initSearchTab(ArrayList<HashMap<String, Object>> data) {
        if (mSearchTabAdapter == null) {
            mSearchTabAdapter = new SearchTabAdapter(this, data, search_app_gv);
        }
        search_app_gv.setAdapter(mSearchTabAdapter);
    }

    /**
     * Runs only if one of the three input widgets is visible. Emptying the text also triggers the
     * TextWatcher once setListener has run, which clears searchKey; onStart calls this before
     * setListener, so that first call reaches no watcher.
     */
    private void resetState() {
        if (search_btn.getVisibility() == View.VISIBLE
                || search_clear_ib.getVisibility() == View.VISIBLE
                || mSearchKeyList.getVisibility() == View.VISIBLE) {
            if (mSearchKeyAdapter != null) {
                mSearchKeyAdapter.clear();
            }
            mSearchKeyList.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            search_clear_ib.setVisibility(View.GONE);
            search_et.setText("");
            hideKeyBoard(mActivity, search_et);
        }
    }

    private void setListener() {
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                // Any editor action with id 3 is reported as handled, even when the box is empty,
                // so the keyboard action is consumed without starting a search.
                if (3 == actionId) {
                    String key = search_et.getText().toString();
                    if (!TextUtils.isEmpty(key)) {
                        doSearch(key);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        search_et.setOnFocusChangeListener(this);
        search_et.setOnClickListener(this);
        search_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // An empty box empties and hides the suggestions, hides both buttons and resets
                // searchKey, so retyping the previous text sends a fresh request.
                if (TextUtils.isEmpty(search_et.getText().toString())) {
                    if (mSearchKeyAdapter != null) {
                        mSearchKeyAdapter.clear();
                    }
                    searchKey = "";
                    mSearchKeyList.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    search_clear_ib.setVisibility(View.GONE);// 清除按钮消失
                } else {
                    // Typing "a" then "ab" sends two suggestion requests; a change that leaves the
                    // same string sends none. Replies come back through onSuccess, since this
                    // fragment is passed as the listener.
                    if (!s.toString().equals(searchKey)) {
                        searchKey = s.toString();
                        enabledState();
                        MarketAPI.getSearchAboutText(mActivity,
                                SearchFragment.this, s.toString());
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
        // Does nothing until the tab adapter exists; otherwise it asks the grid to redraw from the
        // adapter, plays the item animation and records the event.
        search_app_change.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSearchTabAdapter != null) {
                    mSearchTabAdapter.notifyDataSetChanged();
                    search_app_gv.startAnimation(AnimationUtils.loadAnimation(
                            mActivity, R.anim.list_item_anim));
                    MarketAPI.ClientEventReport(mActivity, 6001, 2801, null);
                    Utils.trackEvent(mActivity, "搜索", "换一换");
                }
            }
        });
    }
    
    /**
     * History is kept in the session as one string joined with "-": "qq-map" becomes two rows, and
     * a query that itself contains "-" shows up as several rows.
     */
    private void showHis() {
        String searches = mSession.getSearchHis();
        if (!TextUtils.isEmpty(searches)) {
            final String[] strings = searches.split("-");
            ViewGroup.LayoutParams lp = search_app_his.getLayoutParams();
            // Sizes the list to 55 dp per row so the whole history shows without scrolling inside
            // the list; two entries give a height of 110 dp in pixels.
            lp.height = Utils.dip2px(mActivity, 55) * strings.length;
            search_app_his.setAdapter(creatHisAdapter().setData(strings));
            search_app_his_ll.setVisibility(View.VISIBLE);
            search_app_his_clear.setVisibility(View.VISIBLE);
            search_app_his_clear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the stored history and hides the section; the adapter keeps its old
                    // array until the next showHis call.
                    mSession.clearSearchHis();
                    search_app_his_ll.setVisibility(View.GONE);
                    search_app_his_clear.setVisibility(View.GONE);
                }
            });
            search_app_his.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Uses the array captured in this call, so the row position maps straight onto
                    // the entry that was split out.
                    doSearch(strings[position]);
                }
            });
        } else {
            search_app_his_ll.setVisibility(View.GONE);
            search_app_his_clear.setVisibility(View.GONE);
        }
    }
    
    MyHisAdapter myHisAdapter;
    /**
     * Backs the history list with a plain string array; every item id is reported as 0, and the
     * array is replaced through setData.
     */
    class MyHisAdapter extends BaseAdapter {
        Context context;
        String[] data;

        public MyHisAdapter(Context context) {
            this.context = context;
        }

        public MyHisAdapter(Context context, String[] data) {
            super();
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.search_his_item,
                        null);
                tv = (TextView) convertView.findViewById(R.id.tv);
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.search_his_icon, 0, 0, 0);
                // Stores the row's TextView as the view's tag, so recycled rows skip the lookup
                // and only get new text.
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }
            tv.setText(data[position]);
            return convertView;
        }
        
        /**
         * Returns the adapter itself so the call can be passed straight to setAdapter.
         */
        public MyHisAdapter setData(String[] data){
            this.data = data;
            notifyDataSetChanged();
            return this;
        }
    }

    /**
     * Besides showing the spinner, hides the history section; showTab and showNotNet leave it
     * alone, and showHis restores it after a successful load.
     */
    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
        search_app_gv.setVisibility(View.GONE);
        search_app_change.setVisibility(View.GONE);
        search_app_his_ll.setVisibility(View.GONE);
        search_app_his_clear.setVisibility(View.GONE);
    }

    private void showTab() {
        // INVISIBLE keeps the spinner's layout space, so the grid does not shift when it appears.
        mLoading.setVisibility(View.INVISIBLE);
        search_app_gv.setVisibility(View.VISIBLE);
        search_app_change.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
    }

    private void showNotNet() {
        mLoading.setVisibility(View.INVISIBLE);
        search_app_gv.setVisibility(View.GONE);
        search_app_change.setVisibility(View.GONE);
        mNoNetWork.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the implicit flag, a request the system may decline, unlike a forced show.
     */
    public static void showKeyBoard(Context mActivity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * One handler serves the clear button, the search button, the retry button and the input box,
     * told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear_ib:
                resetState();
                break;
            case R.id.search_btn:
                String key = search_et.getText().toString();
                if (!TextUtils.isEmpty(key)) {
                    // Report codes depend on both annex flags being set, matching the same test in
                    // doSearch; an empty box neither reports nor searches.
                    if (annexSearchPage && annexSearchEnble) {// 扫一扫或更多二级页面
                        MarketAPI.ClientEventReport(getActivity(), 6001, 2804,
                                null, key);
                    } else {
                        MarketAPI.ClientEventReport(mActivity, 6001, 2802,
                                null, key);
                    }
                    Utils.trackEvent(mActivity, "搜索", "点击搜索按钮");
                    doSearch(key);
                }
                break;
            case R.id.btn_no_network:
                // Retry puts the screen back into the loading state before re-requesting, so a
                // second failure again ends in the no-network view through onError.
                showLoading();
                load();
                break;
            case R.id.search_et:
                doInput();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the input first, so the box is empty and the keyboard hidden before the activity
     * swaps fragments. Only non-annex queries are added to history, and the query travels under
     * the bundle key "key".
     */
    public void doSearch(String key) {
        resetState();
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        if (annexSearchPage && annexSearchEnble) {
            mActivity.replaceResultFragment(bundle,
                    "search_annex_result_fragment");
        } else {
            mSession.putSearchHis(key);
            mActivity.replaceResultFragment(bundle, "search_result_fragment");
        }
    }

    /**
     * The reply arrives in onSuccess or onError because this fragment is passed as the listener.
     */
    protected void load() {
        MarketAPI.getSearchKeywords(mActivity, this);
    }

    /**
     * On the annex page the suggestions are ignored until annex searching has been enabled. The
     * adapter is created once with its observer, activity and page code; each later reply only
     * swaps its data.
     */
    private void showSearchKey(final HashMap<String, Object> obj) {
        Utils.I("SearchKeyAdapter showSearchKey obj:" + obj.toString());
        if (!annexSearchPage || annexSearchEnble) {
            if (mSearchKeyAdapter == null) {
                mSearchKeyAdapter = new SearchKeyAdapter(mActivity, obj);
                mSearchKeyAdapter.addObserver();
                mSearchKeyAdapter.setActivity(mActivity);
                mSearchKeyAdapter.setPageCode(15001);
                mSearchKeyList.setAdapter(mSearchKeyAdapter);
            }
            mSearchKeyAdapter.setData(obj);
            mSearchKeyAdapter.notifyDataSetChanged();
            mSearchKeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    String key = null;
                    // When the reply holds a "product", row 0 is that product and hot words start
                    // at row 1, so a tap on row 2 maps to hotWords[1]; with no product, row 2 maps
                    // to hotWords[2].
                    if (position == 0) {
                        if (((ProductInfo) obj.get("product")) != null) {
                            ProductInfo mProduct = (ProductInfo) obj
                                    .get("product");
                            Intent i = new Intent(mActivity,
                                    ProductDetailActivity.class);
                            // Opens the product detail screen with its id, source type and name,
                            // and reports the tap under the same page code the adapter was given.
                            i.putExtra("detail_source_ui_id", 3);
                            i.putExtra("extra.key.pid", mProduct.getId());
                            i.putExtra("extra.key.source.type",
                                    mProduct.getSource_type());
                            i.putExtra("extra.key.name", mProduct.getName());
                            i.putExtra("download.page.path", "15001");
                            MarketAPI.ClientEventReport(mActivity,
                                    15001, 2101, null, mProduct.getId());
                            mActivity.startActivity(i);
                        } else {
                            // Inside this branch the product entry is null, so the test fails and
                            // row 0 maps to hotWords[0].
                            if (obj.get("product") != null) {
                                key = ((ArrayList<String>) obj.get("hotWords"))
                                        .get(position - 1);
                            } else {
                                key = ((ArrayList<String>) obj.get("hotWords"))
                                        .get(position);
                            }
                            // An empty hot word ends the click here, so neither the report nor the
                            // tracking below runs.
                            if (TextUtils.isEmpty(key)) {
                                return;
                            }
                            if (annexSearchPage && annexSearchEnble) {// 扫一扫或更多二级页面
                                MarketAPI.ClientEventReport(getActivity(),
                                        6001, 2806, null, key);
                            } else {
                                MarketAPI.ClientEventReport(mActivity, 6001,
                                        2807, null, key);
                            }
                            doSearch(key);
                        }
                    } else {
                        if (obj.get("product") != null) {
                            key = ((ArrayList<String>) obj.get("hotWords"))
                                    .get(position - 1);
                        } else {
                            key = ((ArrayList<String>) obj.get("hotWords"))
                                    .get(position);
                        }
                        if (TextUtils.isEmpty(key)) {
                            return;
                        }
                        if (annexSearchPage && annexSearchEnble) {// 扫一扫或更多二级页面
                            MarketAPI.ClientEventReport(getActivity(), 6001,
                                    2806, null, key);
                        } else {
                            MarketAPI.ClientEventReport(mActivity, 6001, 2807,
                                    null, key);
                        }
                        doSearch(key);
                    }
                    // Tracked after every click that gets this far, including one that opened a
                    // product page.
                    Utils.trackEvent(mActivity, "搜索", "点击搜索按钮");
                }
            });
        }
    }

    /**
     * Session is fetched before findView because findView reads the session's annex flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mSession = Session.get(getActivity());
        View search = inflater.inflate(R.layout.search_view, container, false);
        findView(search);
        return search;
    }

    /**
     * Drops view and adapter references and clears the tab adapter's contents when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        search_et = null;
        search_app_gv = null;
        search_app_change = null;
        if (mSearchTabAdapter != null) {
            mSearchTabAdapter.clear();
        }
        mSearchTabAdapter = null;
        mSearchKeyAdapter = null;
        mCommonListAdapter = null;
        search_clear_ib = null;
        search_btn = null;
        mSearchKeyList = null;
        search_app_his_ll = null;
        if (mSearchKeyWord != null) {
            mSearchKeyWord.clear();
        }
        mLoading = null;
        mNoNetWork = null;
        loading = null;
        mRetry = null;
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.clear();
        }
        mActivity = null;
    }

    /**
     * Order matters: the spinner shows first, the input is reset before the listeners exist so no
     * watcher fires, the keyword request is sent, and focus is dropped so the keyboard does not
     * open by itself. An adapter kept from before gets back the observer that onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();
        showLoading();
        resetState();
        setListener();
        load();
        search_et.clearFocus();
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(mActivity);
        }
    }

    /**
     * Pairs with onStart: the suggestion adapter's observer is attached only while the fragment is
     * started.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.removeObserver();
        }
    }

    /**
     * The cast makes hosting in any activity other than SearchActivity fail with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (SearchActivity) activity;
    }

    /**
     * Replies are ignored while the fragment is not visible, so a late response does not touch
     * hidden views. Id 26 fills the grid and shows history, id 59 fills the suggestions.
     */
    @Override
    public void onSuccess(int id, Object o) {
        if (isVisible()) {
            switch (id) {
                case 26:
                    showTab();
                    initSearchTab((ArrayList<HashMap<String, Object>>) o);
                    showHis();
                    break;
                case 59:
                    showSearchKey((HashMap<String, Object>) o);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only a failure under id 26 switches to the no-network view; failed suggestion requests leave
     * the screen unchanged.
     */
    @Override
    public void onError(int id, int code, Object o) {
        if (isVisible()) {
            switch (id) {
                case 26:
                    showNotNet();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Answers true for every request made with this listener.
     */
    @Override
    public boolean getCache() {
        return true;
    }

    /**
     * Same 6001 that the click handlers pass as the first argument of their event reports.
     */
    public int getCode() {
        return 6001;
    }

}
