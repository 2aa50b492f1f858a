/*
 * A search page for the home screen. It shows a grid of keyword tabs and a saved history list, and
 * it offers live suggestions while the user types. onStart shows the loading panel, resets the
 * input, attaches listeners and requests the tab keywords. Responses come back through onSuccess
 * with request code 26 (tabs) or 59 (suggestions), and onError shows the no-network panel for code
 * 26. Every search path ends in doSearch. The fields annexSearchPage and annexSearchEnble, set by
 * the radio group and the annex button, decide the result view, the event codes reported and
 * whether suggestions are shown.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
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
import com.galnovio.gfan.ui.adapter.SearchTabAdapter;
import com.galnovio.gfan.ui.view.base.AbsSimpleHomeView;
import com.galnovio.gfan.vo.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view passes itself as the callback to its MarketAPI requests, and it is the click listener
 * for the retry, input, search and clear widgets. The shared state is the two annex flags, the
 * last requested text in searchKey, and the adapters that are created once and then reused across
 * starts.
 */
public class HomeSearchView extends AbsSimpleHomeView implements View.OnFocusChangeListener, View.OnClickListener {

    private static final String TAG = HomeSearchView.class.getSimpleName();

    EditText search_et;

    ImageButton search_clear_ib;

    Button mRetry;

    ProgressBar mLoading;

    View mNoNetWork;

    Button search_btn;

    ListView mSearchKeyList;
    
    ArrayList<String> mSearchKeyWord;
    
    SearchTabAdapter mSearchTabAdapter;
    
    SearchKeyAdapter mSearchKeyAdapter;

    TextWatcher mSearchWatcher;
    
    View loading;
    
    BaseAdapter mCommonListAdapter;
    
    GridView search_app_gv;

    LinearLayout search_app_change;    

    RelativeLayout search_input_rg;
    
    ListView search_app_his;
    
    LinearLayout search_app_his_clear;

    RadioGroup search_rg;

    RelativeLayout search_input_rg_hide;

    RelativeLayout search_annex_rl;

    ImageButton search_annex_bt;

    /**
     * Holds the last text sent for suggestions, so a text callback with the same content sends no
     * new request; it goes back to "" when the field is emptied.
     */
    String searchKey;

    /**
     * Switched by search_annex_bt; only when both this and annexSearchPage are true do searches go
     * to HomeAnnexSearchResult and use the 28xx annex event codes.
     */
    boolean annexSearchEnble;

    /**
     * True after the annex radio button is chosen and false after the app one; on this page,
     * suggestions are ignored while annexSearchEnble is false.
     */
    boolean annexSearchPage;

    Session mSession;

    public HomeSearchView(Context c) {
        super(c);
    }

    @Override
    public int getCode() {
        // The same 6001 is passed as the page code in this view's ClientEventReport calls.
        return 6001;
    }

    @Override
    public int getType() {
        return R.string.home_search;
    }

    /**
     * The adapter is built once, from the first data passed in; on later calls it is reused as it
     * is and only re-bound to the grid, so new data is not handed to it.
     */
    private void initSearchTab(ArrayList<HashMap<String, Object>> data) {
        if (mSearchTabAdapter == null) {
            mSearchTabAdapter = new SearchTabAdapter(this, data, search_app_gv);
        }
        search_app_gv.setAdapter(mSearchTabAdapter);
    }

    /**
     * Runs on every onStart. The editor and click listeners are replaced by their setters, but
     * text watchers add up, so the previous watcher is removed first to keep each keystroke from
     * being handled twice.
     */
    private void setListener() {

        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Only the keyboard's search action is consumed and starts a search with the
                // field's text; other actions return false so the editor handles them.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    doSearch(search_et.getText().toString());
                    flag = true;
                }
                return flag;
            }
        });
        search_et.setOnFocusChangeListener(this);
        search_et.setOnClickListener(this);
        search_et.removeTextChangedListener(mSearchWatcher);
        mSearchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field clears the suggestions and hides the list, search button and
                // clear button. searchKey goes back to "" so that typing the same word again
                // requests suggestions anew.
                if (TextUtils.isEmpty(search_et.getText().toString())) {
                    if (mSearchKeyAdapter != null) {
                        mSearchKeyAdapter.clear();
                    }
                    searchKey = "";
                    mSearchKeyList.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    search_clear_ib.setVisibility(View.GONE);
                } else {
                    // Typing "a" then "ab" sends two requests; a repeated callback with "ab" sends
                    // none. enabledState shows the controls before the request, and the reply
                    // comes back as code 59.
                    if (!s.toString().equals(searchKey)) {
                        searchKey = s.toString();
                        enabledState();
                        MarketAPI.getSearchAboutText(getActivity(), HomeSearchView.this, s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        search_et.addTextChangedListener(mSearchWatcher);
        search_clear_ib.setOnClickListener(this);
        search_app_change.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The "换一换" button redraws the tab grid through its existing adapter, plays the
                // list animation on it and reports event 2801.
                mSearchTabAdapter.notifyDataSetChanged();         
                // show tab anim
                search_app_gv.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.list_item_anim));
                //count event
                MarketAPI.ClientEventReport(mContext, 6001, 2801, null);
                Utils.trackEvent(mContext, "搜索", "换一换");
                
            }
        });
        
    }

    /**
     * When any of the three controls is hidden, all of them are shown and the input takes focus
     * with the keyboard. If they are already visible nothing happens, so the keyboard is not
     * re-requested on every keystroke.
     */
    private void enabledState() {
        if (search_btn.getVisibility() == View.GONE || search_clear_ib.getVisibility() == View.GONE
                || mSearchKeyList.getVisibility() == View.GONE) {
            mSearchKeyList.setVisibility(View.VISIBLE);
            search_btn.setVisibility(View.VISIBLE);
            search_clear_ib.setVisibility(View.VISIBLE);
            doInput();
        }
    }

    /**
     * Reverses enabledState when any control is visible. setText("") also fires the text watcher's
     * empty branch, which hides the same controls and resets searchKey to "".
     */
    private void resetState() {
        if (search_btn.getVisibility() == View.VISIBLE || search_clear_ib.getVisibility() == View.VISIBLE
                || mSearchKeyList.getVisibility() == View.VISIBLE) {
            if (mSearchKeyAdapter != null) {
                mSearchKeyAdapter.clear();
            }
            mSearchKeyList.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            search_clear_ib.setVisibility(View.GONE);
            search_et.setText("");
            hideKeyBoard(getActivity(), search_et);
        }
    }
    
    /**
     * The field is made focusable in touch mode before requestFocus so that the focus request can
     * succeed; then the soft keyboard is asked for.
     */
    private void doInput() {
        search_et.setFocusable(true);
        search_et.setFocusableInTouchMode(true);
        search_et.requestFocus();
        showKeyBoard(getActivity(), search_et);
    }

    /**
     * Shown once the tab response arrives; INVISIBLE keeps the progress bar's space in the layout,
     * while GONE removes the no-network panel.
     */
    private void showTab() {
        mLoading.setVisibility(View.INVISIBLE);
        search_app_gv.setVisibility(View.VISIBLE);
        search_app_change.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
    }

    /**
     * Unlike the other two panel states, this one also hides the history list and its clear row;
     * showHis brings them back after the tabs load.
     */
    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mNoNetWork.setVisibility(View.GONE);
        search_app_gv.setVisibility(View.GONE);
        search_app_change.setVisibility(View.GONE);
        search_app_his.setVisibility(View.GONE);
        search_app_his_clear.setVisibility(View.GONE);
    }

    /**
     * Leaves the history widgets as they were; only the tab area swaps to the no-network panel.
     */
    private void showNotNet() {
        mLoading.setVisibility(View.INVISIBLE);
        search_app_gv.setVisibility(View.GONE);
        search_app_change.setVisibility(View.GONE);
        mNoNetWork.setVisibility(View.VISIBLE);
    }

    /**
     * The sliding menu is set to take touches across the full screen while this page is showing.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((SlidingFragmentActivity) getActivity()).getSlidingMenu().setTouchModeAbove(
                SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The loading panel goes up before the request is sent, and clearFocus at the end keeps
        // the field from grabbing focus on start. A suggestion adapter from an earlier start gets
        // its observer back, because onStop removed it.
        showLoading();
        resetState();
        setListener();
        load();
        search_et.clearFocus();
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
        }

    }

    @Override
    public void onStop() {
        // Pairs with the addObserver in onStart and showSearchKey, so the adapter is not
        // registered while the page is stopped.
        super.onStop();
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.removeObserver();
        }
    }

    @Override
    protected void load() {
        // Also used by the retry button; the tab grid is filled when onSuccess receives request
        // code 26.
        MarketAPI.getSearchKeywords(getActivity(), this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int requestCode, Object data) {
        // Responses are dropped when isAdd() returns false, so no widget is touched at that point.
        if(!isAdd()) {
            return;
        }
        switch (requestCode) {
            case 26:// tab
                showTab();
                // Loading the tabs also brings back the history list that showLoading hid.
                initSearchTab((ArrayList<HashMap<String, Object>>) data);
                showHis();
                break;
            case 59:// key
               showSearchKey((HashMap<String, Object>) data);
                break;

            default:
                break;
        }
    }

    /**
     * keyData carries a "hotWords" list of strings and, optionally, a "product" entry. Suggestions
     * are shown on the app page, or on the annex page only once annexSearchEnble is true;
     * otherwise the reply is ignored.
     */
    private void showSearchKey(final HashMap<String, Object> keyData) {
        //searchAboutWord {hotWords,product}
       Utils.I("SearchKeyAdapter showSearchKey obj:" + keyData.toString() );
           if (!annexSearchPage || annexSearchEnble) {
               // The adapter is created once; later replies only swap its data through setData and
               // notify the list.
               if (mSearchKeyAdapter == null) {
                   //init adapter
                   mSearchKeyAdapter = new SearchKeyAdapter(getActivity(), keyData);
                   // add event listener
                   mSearchKeyAdapter.addObserver();
                   mSearchKeyAdapter.setActivity(getActivity());
                   // Page code 15001 matches the download page path and event page used when the
                   // product row is opened.
                   mSearchKeyAdapter.setPageCode(15001);
                   mSearchKeyList.setAdapter(mSearchKeyAdapter);
               }
               
               mSearchKeyAdapter.setData(keyData);              
               mSearchKeyAdapter.notifyDataSetChanged();

               // The listener is replaced on every reply so that its closure reads the latest
               // keyData. With a product present, row 0 opens it and row n reads hotWords[n-1];
               // without one, row n reads hotWords[n]. For example, row 3 with a product picks
               // hotWords.get(2).
               mSearchKeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                   @SuppressWarnings("unchecked")
                   @Override
                   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                       if(0 == position) {
                           //如果存在就点击后直接打开产品
                           if(null != keyData.get("product")){
                               // Opens the product detail screen directly with source ui id 3 and
                               // path 15001, and reports event 2101 with the product id instead of
                               // running a search.
                               ProductInfo p = (ProductInfo) keyData.get("product");
                               Intent detail = new Intent(mContext, ProductDetailActivity.class);
                               detail.putExtra("detail_source_ui_id", 3);
                               detail.putExtra("extra.key.pid",
                                       p.getId());
                               detail.putExtra(
                                       "extra.key.source.type",
                                       p.getSource_type());
                               detail.putExtra("extra.key.name",
                                       p.getName());
                               detail.putExtra("download.page.path","15001");
                               MarketAPI.ClientEventReport(getActivity(), 15001, 2101, null, p.getId());
                               mContext.startActivity(detail);
                           } else {
                               //如果不存在就搜索
                               String cont = ((ArrayList<String>)keyData.get("hotWords")).get(position);
                               // An empty hot word ends the click here, before any event or
                               // search.
                               if (TextUtils.isEmpty(cont)) {
                                   return;
                               }
                               // count event
                               if (annexSearchPage && annexSearchEnble) {
                                   MarketAPI.ClientEventReport(getActivity(), 6001, 2806, null, cont);
                               } else {
                                   MarketAPI.ClientEventReport(getActivity(), 6001, 2807, null, cont);
                               }
                               doSearch(cont);
                           }                          
                       } else {
                           // normal search key
                           String cont;
                           if(null != keyData.get("product")) {
                               cont = ((ArrayList<String>)keyData.get("hotWords")).get(position-1);
                           } else {
                               cont = ((ArrayList<String>)keyData.get("hotWords")).get(position);
                           }                     
                           if (TextUtils.isEmpty(cont)) {
                               return;
                           }
                           // count event
                           if (annexSearchPage && annexSearchEnble) {
                               MarketAPI.ClientEventReport(getActivity(), 6001, 2806, null, cont);
                           } else {
                               MarketAPI.ClientEventReport(getActivity(), 6001, 2807, null, cont);
                           }
                           doSearch(cont);
                       }
                      
                       // Reached after every click that did not return early, including opening
                       // the product.
                       Utils.trackEvent(getActivity(), "搜索", "点击搜索按钮");
                   }
               });
           }
               
    }

    /**
     * resetState runs first, so the field is cleared and the keyboard hidden before the view
     * changes. Only app searches are saved to the session history; annex searches go to
     * HomeAnnexSearchResult without being saved.
     */
    public void doSearch(String key) {
        resetState();
        Bundle arguments = new Bundle();
        arguments.putString("key", key);
        if (annexSearchPage && annexSearchEnble) {
            HomeUiManager.getInstance().changeView(HomeAnnexSearchResult.class, arguments);
        } else {
            // save to search history
            mSession.putSearchHis(key);
            HomeUiManager.getInstance().changeView(HomeSearchResultView.class, arguments);

        }
    }

    @Override
    public void onClick(View v) {
        // The retry button shows loading and reloads the tabs, a tap on the field refocuses it,
        // and the clear button resets the input.
        switch (v.getId()) {
            case R.id.btn_no_network:
                showLoading();
                load();
                break;
            case R.id.search_et:
                doInput();
                break;
            case R.id.search_btn:
                String keywork = search_et.getText().toString();
                // An empty field does nothing here; a keyword is reported as event 2804 for the
                // annex search or 2802 for the app search before the search starts.
                if (!TextUtils.isEmpty(keywork)) {
                    // count event
                    if (annexSearchPage && annexSearchEnble) {
                        MarketAPI.ClientEventReport(getActivity(), 6001, 2804, null, keywork);
                    } else {
                        MarketAPI.ClientEventReport(getActivity(), 6001, 2802, null, keywork);
                    }
                   
                    Utils.trackEvent(getActivity(), "搜索", "点击搜索按钮");
                    doSearch(keywork);   
                }             
                break;
            case R.id.search_clear_ib:
                resetState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(int type, int errorCode) {
        // Only a failed tab request (code 26) changes the screen; errors for suggestion requests
        // are ignored.
        switch (type) {
            case 26:
                showNotNet();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Uses the field's window token, so it works only while the field is attached to a window.
     */
    public static void hideKeyBoard(Context c, EditText editText) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT is only a hint, so the input method may decline to show the keyboard.
     */
    public static void showKeyBoard(Context c, EditText editText) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onCreate() {
        // The session must be fetched before findView, which reads getAnnexEnble from it to decide
        // whether the app/annex radio group is shown.
        mSession = Session.get(mContext);
        setContentView(R.layout.search_view);
        findView();
    }

    private void findView() {
        search_input_rg = (RelativeLayout) findViewById(R.id.search_input_rg);
        search_app_gv = (GridView) findViewById(R.id.search_app_gv);
        search_app_change = (LinearLayout) findViewById(R.id.search_app_change);
        search_et = (EditText) findViewById(R.id.search_et);
        search_clear_ib = (ImageButton) findViewById(R.id.search_clear_ib);        
        search_btn = (Button) findViewById(R.id.search_btn);
        mSearchKeyList = (ListView) findViewById(R.id.key_lv);
        // The suggestions list shows this empty view whenever its adapter has no rows.
        View v = (View) findViewById(R.id.empty);
        mSearchKeyList.setEmptyView(v);
        mNoNetWork = findViewById(R.id.no_network);
        mLoading = (ProgressBar) findViewById(R.id.progressbar);
        mLoading.setIndeterminateDrawable(new LoadingDrawable(getActivity()));
        mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
        search_app_his = (ListView) findViewById(R.id.search_app_his);
        search_app_his_clear = (LinearLayout) findViewById(R.id.search_app_his_clear);
        mRetry.setOnClickListener(this);
        search_btn.setOnClickListener(this);

        // app / annex search switch
        search_input_rg_hide = (RelativeLayout) findViewById(R.id.search_input_rg_hide);
        search_rg = (RadioGroup) findViewById(R.id.search_rg);
        if (mSession.getAnnexEnble()) {
            search_rg.setVisibility(View.VISIBLE);
        }
        search_annex_rl = (RelativeLayout) findViewById(R.id.search_annex_rl);
        search_annex_bt = (ImageButton) findViewById(R.id.search_annex_bt);
        // Touches that reach these layouts are consumed, so they do not fall through to the views
        // below.
        search_annex_rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Each press reports 2805 and flips annexSearchEnble. Turning it on hides the overlay that
        // blocks the input; turning it off shows the overlay again.
        search_annex_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketAPI.ClientEventReport(mContext, 6001, 2805, null);
                if (!annexSearchEnble) {
                    annexSearchEnble = true;
                    search_input_rg_hide.setVisibility(View.GONE);
                } else {
                    annexSearchEnble = false;
                    search_input_rg_hide.setVisibility(View.VISIBLE);
                }
            }
        });
        search_input_rg_hide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Each switch runs 100 ms after the check change. enabledState then resetState leaves the
        // controls hidden, the field empty and the keyboard down. The app mode clears both annex
        // flags; the annex mode sets annexSearchPage but leaves annexSearchEnble as it was and
        // shows the overlay.
        search_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.market_app:
                        MarketAPI.ClientEventReport(mContext, 6001, 2809, null);
                        search_rg.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                search_btn.setText("搜索");
                                annexSearchEnble = false;
                                annexSearchPage = false;
                                search_input_rg_hide.setVisibility(View.GONE);
                                search_annex_rl.setVisibility(View.GONE);
                                search_app_change.setVisibility(View.VISIBLE);
                                search_app_gv.setVisibility(View.VISIBLE);
                                enabledState();
                                resetState();
                            }
                        }, 100);
                        break;
                    case R.id.market_annex:
                        MarketAPI.ClientEventReport(mContext, 6001, 2808, null);
                        search_rg.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                search_btn.setText("扫一扫");
                                annexSearchPage = true;
                                search_input_rg_hide.setVisibility(View.VISIBLE);
                                search_annex_rl.setVisibility(View.VISIBLE);
                                search_app_change.setVisibility(View.GONE);
                                search_app_gv.setVisibility(View.GONE);
                                enabledState();
                                resetState();
                            }
                        }, 100);
                        break;
                }
            }
        });
    }   
    
    // show search history list
    private void showHis() {
        // History is one "-" separated string, so "qq-weather" becomes two rows. The list height
        // is set to count × 55 dp in pixels so that every entry is laid out at once.
        String search_his = mSession.getSearchHis();
        if(!TextUtils.isEmpty(search_his)) {
            final String[] lis = search_his.split("-");
            int count = lis.length;
            ViewGroup.LayoutParams params = search_app_his.getLayoutParams();
            params.height  = count * Utils.dip2px(getActivity(), 55);
            search_app_his.setAdapter(creatHisAdapter().setData(lis)); 
            search_app_his.setVisibility(View.VISIBLE);
            search_app_his_clear.setVisibility(View.VISIBLE);
            search_app_his_clear.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Only the session copy is cleared; the adapter keeps its array until the next
                    // showHis.
                    mSession.clearSearchHis();
                    search_app_his.setVisibility(View.GONE);
                    search_app_his_clear.setVisibility(View.GONE);
                }
            });
           search_app_his.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // Reads from the array captured when the history was shown, so the row index
                   // maps directly to the word.
                   String word = lis[position];                   
                   doSearch(word); 
               }
           });
            
        } else {
            search_app_his.setVisibility(View.GONE);
            search_app_his_clear.setVisibility(View.GONE);
            
        }
    }
    MyHisAdapter myHisAdapter;
    /**
     * One adapter is created lazily and reused; showHis swaps its array through setData.
     */
    private MyHisAdapter creatHisAdapter() {
        if(myHisAdapter == null) {
            myHisAdapter = new MyHisAdapter(getActivity());
        }
        return myHisAdapter;
    }

    /**
     * getCount reads data directly, so the array must be set before the adapter is attached, as
     * showHis does through setData. Each row uses the same item id, 0.
     */
    class MyHisAdapter extends BaseAdapter{
        Context context;
        String[] data;
        public MyHisAdapter(Context context) {
            super();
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
            // A new row is inflated only when there is no view to recycle; its TextView is stored
            // as the tag and gets its history icon once. Recycled rows only have their text
            // replaced.
            if(convertView == null) {
                convertView = View.inflate(context, R.layout.search_his_item, null);                
                tv = (TextView) convertView.findViewById(R.id.tv);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_his_icon, 0, 0, 0);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }            
            tv.setText(data[position]);
            return convertView;
        }
        /**
         * Returns the adapter so that setData and setAdapter can be chained in one call.
         */
        public MyHisAdapter setData(String[] data) {
            this.data = data;
            notifyDataSetChanged();
            return this;
        }
        
    }

    @Override
    public void onDestory() {
        super.onDestory();
        search_et = null;
        search_app_gv = null;
        search_app_change = null;
        // The adapters are cleared before their references are dropped, and the widget references
        // are set to null so the view tree is not held after destruction.
        if (mSearchTabAdapter != null) {
            mSearchTabAdapter.clear();
        }
        mSearchTabAdapter = null;
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.clear();
        }
        mSearchKeyAdapter = null;
        mCommonListAdapter = null;
        search_clear_ib = null;
        search_btn = null;
        mSearchKeyList = null;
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
    }
}
