/*
 * Lets the user edit their nickname. Tapping save validates the text, shows a non-cancelable
 * progress dialog, and sends the nickname through MarketAPI.updateUserInfo. If request 67
 * succeeds, the nickname is saved into Session and returned to the caller in a RESULT_OK Intent
 * under "user_name", a toast is shown, and the activity finishes. Both callbacks dismiss the
 * progress dialog after handling their request code.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

import java.io.UnsupportedEncodingException;

public class UserNameActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener, View.OnClickListener {
    private static final int DIALOG_PROGRESS = 0;
    private Button mSave;
    private EditText mEtNickname;
    /**
     * The nickname read during validation. onSuccess later reads this same field, so it holds the
     * value that was sent, with its surrounding spaces untouched.
     */
    private String mNickname;
    private ProgressDialog mDialog;

    @Override
    public boolean getCache() {
        return false;
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_username_activity_layout);
        innt();
    }

    private void innt() {
        mSave = (Button) findViewById(R.id.bt_save);
        mEtNickname = (EditText) findViewById(R.id.et_user_name);
        // 让输入框成为焦点并且能够出现键盘
        mEtNickname.requestFocus();
        // SOFT_INPUT_STATE_VISIBLE asks the window to show the keyboard when it gains focus,
        // together with the requestFocus call above.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_save:
            this.onClickRegister();
            break;
        }
    }

    private void onClickRegister() {
        if (checkNickName()) {
            showDialog(DIALOG_PROGRESS);
            // The second argument is passed as null, so this request carries only the nickname.
            MarketAPI.updateUserInfo(this, this, mNickname, null);
        }
    }

    /**
     * The text is stored in mNickname before any check, so a failed attempt still overwrites the
     * previous value. Input that is empty or only whitespace is rejected.
     */
    private boolean checkNickName() {
        mNickname = mEtNickname.getText().toString();
        if (TextUtils.isEmpty(mNickname) || TextUtils.isEmpty(mNickname.trim())) {
            this.setError(mEtNickname, getString(R.string.error_username_empty));
            return false;
        }
        mEtNickname.setError(null);
        int len = 0;
        try {
            // Length is measured in UTF-8 bytes, not characters. A CJK character takes 3 bytes, so
            // one such character passes while eleven (33 bytes) fail. "ab" (2 bytes) fails, and 30
            // ASCII letters pass. If the encoding is missing, len stays 0 and the length error is
            // shown.
            len = mNickname.getBytes("UTF8").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (len > 30 || len < 3) {
            this.setError(mEtNickname, getString(R.string.error_nickname_length_invalid));
            return false;
        }
        mEtNickname.setError(null);
        return true;
    }

    /**
     * Colours the error message black, like the password screen does, but does not move focus. The
     * field is already focused in innt.
     */
    private void setError(EditText et, String error) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.black));
        SpannableStringBuilder ssb = new SpannableStringBuilder(error);
        ssb.setSpan(fcs, 0, error.length(), 0);
        et.setError(ssb);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog dialog = new ProgressDialog(this);
            result = dialog;
            dialog.setMessage(this.getString(R.string.sync_data_please_wait));
            // Because the dialog is not cancelable, back cannot close it while the request is
            // pending, which keeps a second save tap from starting another request.
            dialog.setCancelable(false);
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSave = null;
        mEtNickname = null;
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mNickname = null;
    }

    @Override
    public void onError(int requestCode, int errorCode, Object obj) {
        switch (requestCode) {
        case 67:
            final String attr = "昵称";
            // Error code 500 gets update_user_info_error formatted with the label in attr. Any
            // other code gets the generic error_login_other text.
            Utils.makeEventToast(
                    UserNameActivity.this,
                    (errorCode == 500) ? getString(R.string.update_user_info_error, attr) : UserNameActivity.this
                            .getString(R.string.error_login_other), false);
            break;
        }
        dismissDialog(DIALOG_PROGRESS);
    }

    @Override
    public void onSuccess(int responseCode, Object obj) {
        switch (responseCode) {
        case 67:
            // The nickname is written to Session before finishing, so other screens reading
            // Session see the new value. The result Intent passes it back to the caller.
            Session session = Session.get(this);
            session.setNickName(mNickname);
            final Intent data = new Intent();
            data.putExtra("user_name", mNickname);
            UserNameActivity.this.setResult(Activity.RESULT_OK, data);
            final String attr = "昵称";
            Utils.makeEventToast(this, getString(R.string.update_success, attr), false);
            UserNameActivity.this.finish();
            break;
        }
        dismissDialog(DIALOG_PROGRESS);
    }
}
