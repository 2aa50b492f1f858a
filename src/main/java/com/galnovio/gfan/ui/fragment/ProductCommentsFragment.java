/*
 * Shows a product's comments as a paged list under the product detail screen and lets a logged-in
 * user post a new comment. onCreate takes the host activity and the product from the arguments,
 * and onCreateView wires the list, the adapter and the send button, then asks for the first page
 * at once. Each list request and each post goes through MarketAPI with this fragment as the
 * listener. Replies come back to onSuccess or onError, keyed by request type. The isRefreshSuccess
 * flag, set just before each list request, tells the handlers whether to replace the rows or
 * append to them.
 */
package com.galnovio.gfan.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.ApiResponse;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.ui.activity.LoginActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.adapter.ProductDetailCommentsAdapter;
import com.galnovio.gfan.ui.widget.CommonListViewEx;
import com.galnovio.gfan.ui.widget.CommonListViewUnitEx;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductCommentsFragment extends Fragment implements View.OnClickListener, ApiAsyncTask.ApiRequestListener {
    /**
     * Cast from getActivity() in onCreate, so the fragment only works when hosted by
     * ProductDetailActivity; any other host throws ClassCastException.
     */
    private ProductDetailActivity mActivity;

    private Session mSession;
    private ProductDetail mProductDetail;
    private CommonListViewEx listView;
    private EditText mCommentText;
    private ProductDetailCommentsAdapter mAdapter;
    private RelativeLayout.LayoutParams lp;
    protected boolean isDown;
    private int cl;
    private int ct;
    private int cr;
    private int cb;
    private int startY;
    private boolean noUpflash;
    private boolean noDownflash;
    private View mainView;
    private View subView;
    private Button mSubmit;

    /**
     * True while the pending list request is a first-page refresh and false for a lazy load; read
     * by handleComments and onError.
     */
    private boolean isRefreshSuccess = true;
    private View mSafeTags;
    private ImageView mShowTagButton;
    /**
     * Total comment count reported by the server. It is null until the first list reply arrives
     * and is raised by one after each successful post.
     */
    private Integer totalSize;
    private RelativeLayout toprl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity = (ProductDetailActivity) getActivity();
        setRetainInstance(false);
        mSession = Session.get(mActivity);
        Bundle args = getArguments();
        // The arguments must be present and hold the product under this key, otherwise getPid()
        // fails later with a NullPointerException.
        mProductDetail = (ProductDetail) args.getSerializable("extra.product.detail");
        initLayout();
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        mainView = inflater.inflate(R.layout.fragment_product_comments, null, false);
        // The comment box and send button belong to the activity layout, not this fragment's view,
        // so they are looked up through the activity.
        subView = mActivity.findViewById(R.id.view_stub_product_comment);
        mCommentText = (EditText) subView.findViewById(R.id.et_comment);
        mSubmit = (Button) subView.findViewById(R.id.ib_send);
        mSubmit.setOnClickListener(this);

        listView = (CommonListViewEx) mainView.findViewById(R.id.comments_list_view);
        initListView();

        initTopViewLayout(inflater);

        initLazyLoadAdapter();

        listView.setAdapter(mAdapter);

        // The activity's tab container is handed to the list as its detail top view.
        listView.setDetailTopView(toprl);
        // The first page is requested every time the view is created.
        onRefresh();
        return mainView;
    }

    private void initTopViewLayout(LayoutInflater inflater) {
        toprl = (RelativeLayout) ((ProductDetailActivity) inflater.getContext()).findViewById(R.id.tab_parent);
    }

    private ProductDetailCommentsAdapter initLazyLoadAdapter() {
        mAdapter = new ProductDetailCommentsAdapter(mActivity);
        return mAdapter;

    }

    private void initListView() {
        listView.initDefault();
        listView.setSize(20);
        listView.setPosition(0);
        // Pull-to-refresh is off, so only lazy loading drives further requests, though the refresh
        // callback stays wired.
        listView.setRefreshable(false);
        listView.setLoadable(true);
        listView.setListSelector(R.color.transparent);
        listView.setOnRefreshAndLoadListener(new CommonListViewUnitEx.OnRefreshAndLoadListener() {

            @Override
            public void onRefresh() {
                ProductCommentsFragment.this.onRefresh();
            }

            @Override
            public void onLazyLoad() {
                load();

            }
        });
    }

    private void onRefresh() {
        // Resets paging: the request covers offset 0 with size 20, and then the position becomes
        // 20, so the next load asks for rows 20 to 39.
        listView.setPosition(0);
        listView.setSize(20);
        isRefreshSuccess = true;

        MarketAPI.getComments(
                mActivity,
                this,
                mProductDetail.getPid(),
                listView.getSize(),
                listView.getPosition());
        // The offset moves forward as soon as the request is sent, not when the reply arrives.
        listView.setPosition(listView.getPosition() + listView.getSize());
    }

    private void load() {
        // A lazy load keeps the current size and position, which the previous request already
        // advanced.
        isRefreshSuccess = false;

        MarketAPI.getComments(
                mActivity,
                this,
                mProductDetail.getPid(),
                listView.getSize(),
                listView.getPosition());
        listView.setPosition(listView.getPosition() + listView.getSize());
    }

    /**
     * Expects a map holding "comment_list" and "total_size". The total is parsed from its string
     * form, so a missing or non-numeric value throws.
     */
    private void handleComments(Object data) {
        HashMap<String, Object> response = (HashMap<String, Object>) data;

        ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) response
                .get("comment_list");
        Utils.E("ProductDetailCommentsAdapter:result " + result);
        totalSize = Integer.valueOf(((HashMap<String, Object>) data).get("total_size")
                .toString());
        // A refresh replaces the rows. If the first page is empty, a single placeholder row
        // carrying only the no-comments hint is added instead.
        if (isRefreshSuccess) {
            if(null != result && result.size() > 0){
                getAdapter().setData(result);
            }else{   
                HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("comment", getString(R.string.hint_no_comments));
                ArrayList<HashMap<String,Object>> al = new ArrayList<HashMap<String,Object>>();
                al.add(map);
                getAdapter().addData(al);
            }
            listView.onRefreshSuccess();
            listView.onLoadSuccess(totalSize.intValue());
        } else {
            // A lazy load appends the new page after the rows already shown.
            getAdapter().addData(result);
            listView.onLoadSuccess(totalSize.intValue());
        }

    }

    private ProductDetailCommentsAdapter getAdapter() {
        // This is the same adapter instance that was set on the list in onCreateView.
        return (ProductDetailCommentsAdapter) listView.getAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_send:
                // A user who is not logged in is sent to the login screen, and the typed text
                // stays in the box.
                if (!mSession.isLogin()) {
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    // Only zero-length text is rejected; text made only of spaces is still posted.
                    if(TextUtils.isEmpty(mCommentText.getText().toString())){
                        Utils.makeEventToast(mActivity, getString(R.string.alert_post_not_null), false);
                    }else{
                        // The button stays disabled until a reply arrives; handleAddComment or the
                        // post branch of onError enables it again.
                        mSubmit.setEnabled(false);
                        MarketAPI.addComment(mActivity,this, mProductDetail.getPid(),
                                mCommentText.getText().toString());
                        MarketAPI.ClientEventReport(getActivity(),
                                9002, 2107, null,
                                mProductDetail.getPid());
                        Utils.trackEvent(mActivity, "详情", "发表评论");
                    }
                }
                break;
        }

    }

    /**
     * Builds a local row from the text still in the box, so it must run before the box is cleared
     * in handleAddComment.
     */
    private void addMyComment() {
        
        String data = mCommentText.getText().toString();
        HashMap<String, Object> comment = new HashMap<String, Object>();
        comment.put("comment", data);
        comment.put("author", mSession.getUserName());
        comment.put("date", Utils.formatTime(System.currentTimeMillis()));
        getAdapter().addData(comment);
    }
    
    private void handleAddComment(Object data){
        mSubmit.setEnabled(true);
        HashMap<String,Object> original = (HashMap<String, Object>) data;
        String hint = "";
        // Code 233 is read here as a string; the same value arrives as an int in handlePostError.
        String code = (String) original.get("code");
        String content = null;
        // code 233: user is forbidden to post
        if(!TextUtils.isEmpty(code) && "233".equals(code)){
            content = getString(R.string.alert_user_forbidden);
        }else{
            // totalSize is assigned in handleComments and stays null until a comment list has
            // loaded, in which case the count starts from 0.
            totalSize = (totalSize == null ? 0 : totalSize.intValue()) + 1;
            // The raised total is passed to the list so its row count includes the new local
            // comment.
            listView.setTotalSize(totalSize);
            addMyComment();
            mCommentText.setText("");
            hint = (String) original.get("hint");
            // The hint must be non-null here. When it equals this fixed literal, a built-in
            // success text is shown; otherwise the server's hint is shown as is.
            if(hint.equals("????")){
                content = "发表成功!";
            }else{
                content = hint;
            }
        }
        // The keyboard is hidden after both the forbidden case and the success case.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
        Utils.makeEventToast(mActivity.getApplicationContext(), content, false);
    }
    
    /**
     * Turns a post failure code into a toast. Codes that are not listed fall back to the generic
     * post error text.
     */
    private void handlePostError(int errCode){
        String content = "";
        switch (errCode) {
        case ApiAsyncTask.SC_DATA_NOT_EXIST:
            content = getString(R.string.alert_product_not_exist);
            break;
        case 233:
            content = getString(R.string.alert_user_forbidden);
            break;
        case ApiAsyncTask.SC_ILLEGAL_COMMENT:
            content = getString(R.string.alert_unsafe_word);
            break;
        default:
            content = getString(R.string.alert_post_error);
            break;
        }
        Utils.makeEventToast(mActivity, content, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These references are cleared after super.onDestroy(); replies that arrive later are
        // stopped by the isAdded() checks in the listener methods.
        this.mSession = null;
        this.mActivity = null;
        this.mProductDetail = null;
        
        mCommentText = null;
        mSubmit = null;
    }

    @Override
    public void onError(int requestType, int errCode, Object data) {
        // Requests may finish after the fragment is detached, when getString() and the views are
        // no longer usable.
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
        // posting a comment
        case 3:
            mSubmit.setEnabled(true);
            handlePostError(errCode);
            break;
        // fetching comments
        case 2:
            // A logic error on a list request shows the placeholder row and ends the refresh
            // state.
            if (errCode == ApiResponse.STATUS_LOGIC_ERROR) {
                showNoComments();
                this.listView.onRefreshSuccess();
            } else if(errCode == ApiAsyncTask.BUSINESS_ERROR && totalSize != null && totalSize != 0){
                int itemCount = mAdapter == null ? 0 : mAdapter.getCount();
                if(!isRefreshSuccess && itemCount == totalSize)
                    listView.onLoadSuccess(totalSize.intValue());
            }
            break;
        }

    }


    @Override
    public void onSuccess(int requestType, Object data) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
        // fetching comments
        case 2:
            handleComments(data);
            break;
        // posting a comment
        case 3:
            handleAddComment(data);
            break;
        }

    }
    /**
     * Adds the placeholder row only when the list's page size is 0; otherwise nothing is added.
     */
    public void showNoComments() {
        if(listView.getSize()==0){
            HashMap<String,Object> map = new HashMap<String, Object>();
            map.put("comment", getString(R.string.hint_no_comments));
            ArrayList<HashMap<String,Object>> comments = new ArrayList<HashMap<String,Object>>();
            comments.add(map);
            getAdapter().addData(comments);
        }
       
    }

    private void initLayout() {
    }

    @Override
    public boolean getCache() {
        return true;
    }

}
