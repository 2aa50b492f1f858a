/*
 * Searches for downloadable results from the search screen and lets the user download a hit
 * through the system DownloadManager. Each edit in the search box requests suggestion data of hot
 * words and possibly a product, which showSearchKey puts in the suggestion list. Submitting,
 * tapping a suggestion or retrying requests results, which showApp passes to MyAdapter for the
 * result list. The field searchKey is shared by the text watcher, the click handlers and the
 * lifecycle callbacks, and decides whether an edit counts as new input. onStart runs the first
 * search from the "key" argument, and onStart and onStop add and remove the suggestion adapter's
 * observer in pairs.
 */
package com.galnovio.gfan.ui.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;
import com.galnovio.gfan.ui.adapter.SearchKeyAdapter;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.vo.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity must be a SearchActivity. Network replies come back through onSuccess or
 * onError with a request code, and both drop the reply once the fragment is not visible.
 */
public class SearchAnnexResultFragment extends Fragment implements ApiAsyncTask.ApiRequestListener, View.OnClickListener {
    private static final String TAG = SearchAnnexResultFragment.class.getSimpleName();
    private SearchActivity mActivity;
    EditText search_et;
    ImageButton search_clear_ib;
    Button search_btn;
    ListView mSearchKeyList;
    ProgressBar mLoading;
    View mNoNetWork;
    Button mRetry;
    ListView mSearchAppList;
    MyAdapter adapter;
    SearchKeyAdapter mSearchKeyAdapter;
    /**
     * Holds the last text accepted as new input or searched for. The text watcher compares each
     * edit against it, so setting the box to this same value hides the suggestions instead of
     * asking for them again. It starts empty, so the first non-blank edit always counts as new.
     */
    String searchKey ="";
    RelativeLayout no_app;
    TextView tv_size;
    RelativeLayout rl_remind;
    ImageView iv_remind_x;
    TextView tv_size_line;
    /**
     * Lets onStart load the argument keyword only once. The first onStart clears it, and so does
     * any new typed input.
     */
    boolean isFrist=true;

    View loading;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_list, container, false);
        findView(view);
        setListener();
        return view;
    }

    public int getType() {
        return R.string.home_search_annex;
    }

    /**
     * Matches the literal 6003 sent in event reports, and is passed as download.page.path when a
     * product detail page is opened.
     */
    public int getCode() {
        return 6003;
    }

    public boolean isHandlerViewGoBack() {
        return true;
    }

    /**
     * Creates the result adapter with a null list, so getCount returns 0 until showApp supplies
     * rows. This must run before setListener, which uses these fields.
     */
    private void findView(View view) {
    	search_et = (EditText) view.findViewById(R.id.search_et);
    	search_clear_ib = (ImageButton) view.findViewById(R.id.search_clear_ib);
    	search_btn = (Button)view.findViewById(R.id.search_btn);
    	mSearchKeyList = (ListView)view.findViewById(R.id.key_lv);
        View mEmpty = view.findViewById(R.id.empty);
        mSearchAppList = (ListView)view.findViewById(R.id.app_lv);
        // When the suggestion adapter is empty or not yet set, the list shows this empty view
        // instead.
        mSearchKeyList.setEmptyView(mEmpty);
        mNoNetWork = view.findViewById(R.id.no_network);
        mLoading = (ProgressBar)view.findViewById(R.id.progressbar);
        mLoading.setIndeterminateDrawable(new LoadingDrawable(getActivity()));
        mRetry = (Button) mNoNetWork.findViewById(R.id.btn_no_network);
        mRetry.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        no_app = (RelativeLayout)view.findViewById(R.id.no_app);
        adapter = new MyAdapter(getActivity(), null);
        mSearchAppList.setAdapter(adapter);
        tv_size=(TextView) view.findViewById(R.id.tv_size);
        rl_remind=(RelativeLayout)view.findViewById(R.id.rl_remind);
        iv_remind_x=(ImageView)view.findViewById(R.id.iv_remind_x);
        tv_size_line=(TextView) view.findViewById(R.id.tv_size_line);
    }
    
    private void setListener() {
    	// The keyboard's search action runs the same search as the search button, but sends no
    	// click event report.
    	search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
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
                // Blank input, including input of only spaces, resets searchKey and hides the
                // suggestions and both buttons.
                if (TextUtils.isEmpty(search_et.getText().toString().trim())) {
                    Utils.E(TAG + ":" + "onTextChanged isEmpty");
                    searchKey = "";
                    if (mSearchKeyAdapter != null)
                        mSearchKeyAdapter.clear();
                    mSearchKeyList.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    search_clear_ib.setVisibility(View.GONE);
                } else {
                    Utils.E(TAG + ":" + "onTextChanged not isEmpty");
                    // The comparison uses the untrimmed text. doSearch and onStart set the box to
                    // searchKey, so their setText lands here. It then hides the suggestion list
                    // rather than starting another request.
                    if (searchKey.equals(s.toString())) {
                        //失去/获得焦点时，输入一个相同的字符时  
                        enabledState(false);
                    } else {
                        // For new text, this shows the buttons and the suggestion list, remembers
                        // the text and requests suggestion data for it.
                        enabledState(true);
                        searchKey = s.toString();
                        isFrist=false;
                        MarketAPI.getSearchAboutText(getActivity(), SearchAnnexResultFragment.this, s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    	search_clear_ib.setOnClickListener(this);
	}
    
    /**
     * The view is made focusable in touch mode before requestFocus, so the request can take effect
     * and the keyboard has a target.
     */
    private void doInput() {
    	search_et.setFocusable(true);
    	search_et.setFocusableInTouchMode(true);
    	search_et.requestFocus();
        // 弹出软键盘
    	showKeyBoard(getActivity(),search_et);
    }
    
    public static void hideKeyBoard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyBoard(Context context, EditText editText) {
        //显示输入键盘
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * The keyboard is hidden first, even when keyWord is null. Writing keyWord back into the box
     * puts the cursor at its end. Through the watcher, this hides the suggestion list when keyWord
     * equals searchKey.
     */
    private void doSearch(String keyWord) {
        hideKeyBoard(getActivity(), search_et);
        if (keyWord == null)
            return;
        showLoading();
        search_et.setText(keyWord);
        search_et.setSelection(keyWord.length());
        MarketAPI.getSearchFromBBS(getActivity(), this, keyWord, 0, 100);
    }
    
    /**
     * Only request 27 is handled. A timeout shows the no-network panel, whose retry button reloads
     * searchKey. A business error or any other error code shows the no-result panel.
     */
    public void onError(int what, int err, Object obj) {
        if (isVisible()) {
	        switch (what) {
	        case 27:
	        	if (ApiAsyncTask.TIMEOUT_ERROR == err) {
	        		showNotNet();
	        	} else if (ApiAsyncTask.BUSINESS_ERROR == err) {
	        		showNoApp();
	        	} else {
                    showNoApp();
	        	}
	        	break;
	        }
        }
    }

    /**
     * Request 59 carries a map for the suggestion list and request 27 a map for the result list. A
     * null body for 27 leaves the loading state showing.
     */
    public void onSuccess(int what, Object obj) {
        if (isVisible()) {
	        switch (what) {
	        case 59:
	            showSearchKey((HashMap<String, Object>) obj);
	            break;
	        case 27:
                if(obj!=null){
                    showApp( obj);
                }
	            break;
	        default:
	            break;
	        }
        }
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.btn_no_network:
            // Retry repeats the last searched or typed keyword.
            load(searchKey);
        	break;
        case R.id.search_et:
            if(TextUtils.isEmpty(search_et.getText().toString())){
                search_et.setText("");
            }
            doInput();
        	break;
        case R.id.search_btn:
            // The typed keyword is sent with the event report before the search starts.
            String keyword=search_et.getText().toString();
            MarketAPI.ClientEventReport(getActivity(), 6003, 2804, null,keyword);
            doSearch(keyword);
            com.galnovio.gfan.common.util.Utils.trackEvent(getActivity(), "搜索", "点击搜索按钮");
        	break;
        case R.id.search_clear_ib:
        	resetState();
        	break;
    	}
    }
    
    /**
     * Both buttons are made visible whenever either one is hidden. The suggestion list only
     * toggles on a real change: it is shown, with focus and keyboard, when hidden and isShow is
     * true, and hidden when visible and isShow is false. Otherwise it is left alone.
     */
    private void enabledState(boolean isShow) {
        if (search_btn.getVisibility() == View.GONE || search_clear_ib.getVisibility() == View.GONE) {
    		search_btn.setVisibility(View.VISIBLE);
    		search_clear_ib.setVisibility(View.VISIBLE);
    	}
    	
    	if (mSearchKeyList.getVisibility() == View.GONE && isShow) {
    		mSearchKeyList.setVisibility(View.VISIBLE);
    		doInput();
    	} else if (mSearchKeyList.getVisibility() == View.VISIBLE && !isShow) {
    		mSearchKeyList.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Does nothing when the buttons and suggestions are all hidden already. Clearing the text at
     * the end also fires the watcher's blank branch, which sets searchKey to empty so the next
     * typed text counts as new.
     */
    private void resetState() {
    	Utils.E(TAG + ":" + "resetState");
    	if (search_btn.getVisibility() == View.VISIBLE || search_clear_ib.getVisibility() == View.VISIBLE || mSearchKeyList.getVisibility() == View.VISIBLE) {
    		if (mSearchKeyAdapter != null)
                mSearchKeyAdapter.clear();
    		mSearchKeyList.setVisibility(View.GONE);
    		search_btn.setVisibility(View.GONE);
    		search_clear_ib.setVisibility(View.GONE);
    		hideKeyBoard(getActivity(),search_et);
    		search_et.setText("");
    	}
    }
    
    /**
     * Sends the same request as doSearch but leaves the text box and keyboard alone. Retry and the
     * first onStart use it.
     */
    protected void load(String keyWord) {
        showLoading();
        MarketAPI.getSearchFromBBS(getActivity(), this, keyWord, 0, 100);
    }
    
    protected void load () {
	}

    /**
     * The no-network panel replaces the loading indicator, the result list and the no-result
     * panel.
     */
    private void showNotNet() {
    	mLoading.setVisibility(View.INVISIBLE);
    	mNoNetWork.setVisibility(View.VISIBLE);
    	mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
    }
    
    /**
     * Expects a map whose bbsAttJkVOList entry is a list of row maps. A missing or empty list
     * shows the no-result panel. The click listener captures the same list given to the adapter,
     * so a clicked position indexes the rows that were shown.
     */
    private void showApp(Object obj) {
        final HashMap<String,Object> map=(HashMap<String,Object>) obj;
        Object object=map.get("bbsAttJkVOList");
        if(object==null){
            showNoApp();
        }else{
            final List<HashMap> listItem=(List<HashMap>)object;
        	if(listItem.size()<1){
        		showNoApp();
        	}else {
	        	adapter.setData(listItem);
	            mSearchAppList.setSelection(0);
                mSearchAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // MyAdapter.isEnabled disables header rows, so clicks reach here only for
                        // content rows. These carry downloadUrl and search_content_title.
                        final HashMap item=listItem.get(position);
                        // On a mobile network, with the 2G/3G alert setting on, the user must
                        // confirm before the download is queued. Cancel queues nothing.
                        if (com.galnovio.gfan.common.util.Utils.isMobileNetwork(getActivity())
                                && Session.get(mActivity).isAlert2g3g()) {
                            new AlertDialogS.Builder(getActivity()).setMessage(getActivity().getString(R.string.dialog_mobile_network))
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    download(position,item);
                                    dialog.dismiss();
                                }
                            }).create().show();
                        } else {
                            download(position,item);
                        }
                    }
                });

                tv_size.setText(getActivity().getResources().getString(R.string.search_annex_path));
                tv_size.setVisibility(View.VISIBLE);
                // Closing the reminder turns its preference off, so later result pages keep it
                // hidden.
                iv_remind_x.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Session.get(mActivity).setAnnexSearchRemindEnble(false);
                        rl_remind.setVisibility(View.GONE);
                    }
                });
                if (Session.get(getActivity()).getAnnexSearchRemindEnble()) {
                    rl_remind.setVisibility(View.VISIBLE);
                } else {
                    rl_remind.setVisibility(View.GONE);
                }

                tv_size_line.setVisibility(View.VISIBLE);

                // The list is shown only after its data, click listener and header views are set.
                mLoading.setVisibility(View.GONE);
                mNoNetWork.setVisibility(View.GONE);
                mSearchAppList.setVisibility(View.VISIBLE);
        	}
           
        }
    }

    /**
     * Needs mounted external storage and a title that resolves inside the public Downloads folder.
     * Otherwise it shows a toast and queues nothing. The title serves as both the notification
     * title and the saved file name.
     */
    private void download(int position,HashMap<String,Object> map) {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), "请检查外部存储设备", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse((String)map.get("downloadUrl"));
        String title=(String)map.get("search_content_title");
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!isInsideFolder(downloadDir, title)) {
            Toast.makeText(getActivity(), "附件名称无效", Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager manager=(DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request=new DownloadManager.Request(uri);
        request.setTitle(title);
        // Both mobile and Wi-Fi transfers are allowed, so the earlier confirmation dialog is the
        // only mobile-data gate.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
        // The MIME type follows the file extension of the title when it is known.
        String extension = title != null && title.lastIndexOf('.') >= 0
                ? title.substring(title.lastIndexOf('.') + 1).toLowerCase() : "";
        // For example, "Notes.PDF" gives "pdf", which maps to "application/pdf". When the
        // extension has no mapping, the MIME type is left unset and the download still proceeds.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            request.setMimeType(mimeType);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
        manager.enqueue(request);
        com.galnovio.gfan.common.util.Utils.makeEventToast(getActivity(), "开始下载附件", false);
        MarketAPI.ClientEventReport(getActivity(), 6003, 2810, null);
        Utils.trackEvent(getActivity(), "搜索", "附件下载");
        Utils.makeEventToast(getActivity(), "感谢网友提供的资源", false);
    }

    /**
     * Compares canonical paths, so "." and ".." parts are resolved first. With base
     * /sdcard/Download, "a.pdf" gives /sdcard/Download/a.pdf and passes. "../a.pdf" gives
     * /sdcard/a.pdf and fails.
     */
    private static boolean isInsideFolder(File base, String name) {
        try {
            // The trailing separator stops a sibling folder whose name only starts the same, such
            // as /sdcard/Download2, from passing the prefix test.
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // If a canonical path cannot be resolved, the name is rejected.
            return false;
        }
    }

    /**
     * Only reveals the no-result panel and leaves every other panel as it is.
     */
    public void showNoApp() {
    	no_app.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the results, their header views, the reminder and the error panels, so only the
     * loading indicator remains until a reply arrives.
     */
    private void showLoading() {
    	mLoading.setVisibility(View.VISIBLE);
    	mNoNetWork.setVisibility(View.GONE);
    	mSearchAppList.setVisibility(View.GONE);
        no_app.setVisibility(View.GONE);
        tv_size.setVisibility(View.GONE);
        rl_remind.setVisibility(View.GONE);
        tv_size_line.setVisibility(View.GONE);
    }

    /**
     * Creates the suggestion adapter on the first reply and reuses it after that, replacing its
     * data each time. The click listener is rebuilt for each reply, so it reads the latest map.
     */
    private void showSearchKey(final HashMap<String , Object> obj) {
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                // Row 0 opens the product detail page when the map has a product. Otherwise rows
                // index hotWords, shifted by one when a product occupies row 0. For example, with
                // a product, row 2 searches hotWords.get(1). Without one, row 2 searches
                // hotWords.get(2).
                if (position == 0) {
                    if (obj.get("product") != null) {
                        ProductInfo productInfo = (ProductInfo) obj.get("product");
                        Intent intent = new Intent(mActivity, ProductDetailActivity.class);
                        intent.putExtra("detail_source_ui_id", 3);
                        intent.putExtra("extra.key.pid", productInfo.getId());
                        intent.putExtra("extra.key.source.type", productInfo.getSource_type());
                        intent.putExtra("extra.key.name", productInfo.getName());
                        intent.putExtra("download.page.path", getCode() + "");
                        mActivity.startActivity(intent);
                    } else {
                        if(obj.get("product") != null){
                            searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position - 1);
                            doSearch(searchKey);
                        } else {
                            searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position);
                            doSearch(searchKey);
                        }
                    }
                } else {
                    if(obj.get("product") != null){
                        searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position - 1);
                    } else {
                        searchKey = ((ArrayList<String>) obj.get("hotWords")).get(position);
                    }
                    doSearch(searchKey);
                }

				// Runs after every suggestion click. When the product row opens details, searchKey
				// is unchanged, so the previous key is reported.
				MarketAPI.ClientEventReport(getActivity(), 6003, 2806, null, searchKey);
			}
		});
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        // Throws ClassCastException if the host is not a SearchActivity.
        mActivity = (SearchActivity) activity;
    }

    @Override
    public void onStart() {
    	super.onStart();
        if(isFrist){
            // The "key" argument must be non-null, because its length is read a few lines below.
            searchKey = getArguments().getString("key");
            load(searchKey);
            isFrist=false;
        }
        search_btn.setText("扫一扫");
        // Restoring the text fires the watcher. Because the text equals searchKey, the suggestion
        // list stays hidden.
        search_et.setText(searchKey);
        search_et.setSelection(searchKey.length());
        // Adds back the observer that onStop removed, once the adapter exists.
        if (mSearchKeyAdapter != null) {
            mSearchKeyAdapter.addObserver();
            mSearchKeyAdapter.setActivity(getActivity());
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Drops references to views, adapters and searchKey once the fragment is destroyed.
    	search_et = null;

        if (mSearchKeyAdapter != null)
            mSearchKeyAdapter.clear();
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
        if (mSearchKeyAdapter != null)
            mSearchKeyAdapter.clear();
    }

    @Override
    public void onStop() {
    	super.onStop();
        if (mSearchKeyAdapter != null) {
            // Pairs with the addObserver calls in showSearchKey and onStart, so the observer is
            // only registered while the fragment is started.
            mSearchKeyAdapter.removeObserver();
        }
    }

    public boolean getCache() {
        return true;
    }
    /**
     * Holds the result rows. Each row is a HashMap that is either a section header, with
     * search_result_title, or a downloadable entry, shown through search_content_title.
     */
    class MyAdapter extends BaseAdapter{
        private List mList;
        private Context mContext;
        public MyAdapter(Context mContext,List mList){
            this.mList=mList;
            this.mContext=mContext;
        }
        @Override
        public int getCount() {
            // A null list counts as empty, which is the state before the first setData.
            return mList!=null?mList.size():0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call rather than reusing convertView, and picks the
            // layout by the header key. The Holder only fills the one TextView that layout has.
            HashMap hashMap=(HashMap)mList.get(position);
            Holder holder=new Holder();
            View convertview=null;

            if(hashMap.get("search_result_title")!=null){
                convertview=View.inflate(mContext,R.layout.search_annex_titile_item, null);
                holder.title=(TextView)convertview.findViewById(R.id.title);
            }else{
                convertview=View.inflate(mContext,R.layout.search_annex_content_item, null);
                holder.content=(TextView)convertview.findViewById(R.id.content);
            }
            convertview.setTag(holder);

            if(hashMap.get("search_result_title")!=null) {
                holder.title.setText((String) hashMap.get("search_result_title"));
            }else{
                holder.content.setText((String) hashMap.get("search_content_title"));
            }
            return convertview;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows return false, so the ListView ignores clicks on them.
            return mList == null || ((HashMap)mList.get(position)).get("search_result_title") == null;
        }
        /**
         * Replaces the row list and refreshes the ListView. The caller must also reset the click
         * listener so positions match this list.
         */
        public void setData(List<HashMap> List){
            this.mList=List;
            notifyDataSetChanged();
        }
    }
    class Holder{
        TextView title;
        TextView content;
    }
}
