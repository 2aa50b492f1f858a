/*
 * Drives a sign-in screen: init wires the views and restores a remembered name and password from
 * private preferences, and login checks both fields and sends the request through MarketAPI with
 * this activity as the listener. Replies come back to onSuccess or onError, which switch on the
 * action code. A successful login (action 0) fills the Session and then starts two follow-up
 * requests, a favourites list (56) and a head photo (2). Each of their replies, success or
 * failure, bumps a shared counter, and the screen closes once both have answered. onStop writes
 * the name and check state back, and writes the encrypted password only when the box is checked.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.SecurityUtil;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BasePersonalActivity;

import java.util.HashMap;

public class LoginActivity extends BasePersonalActivity implements View.OnClickListener, View.OnFocusChangeListener,
        ApiAsyncTask.ApiRequestListener {

    /**
     * Dialog id used by showDialog and dismissDialog; onCreateDialog builds a spinner for it.
     */
    private static final int DIALOG_PROGRESS = 0; // 弹出窗

    /**
     * Server error codes for a failed login; onError maps each to its own message and any other
     * code to a generic one.
     */
    public static final int ERROR_CODE_USERNAME_NOT_EXIST = 211;
    private static final int ERROR_CODE_PASSWORD_INVALID = 212;

    /**
     * Request code for the registration screen; a RESULT_OK reply carrying it closes this screen
     * as well.
     */
    private static final int REQUESTCODE = 1000;// 注册类requestCode

    /**
     * Used as the result code (20) set when the back key leaves this screen, not as a request
     * code.
     */
    private static final int REQUEST_CODE = 20;

    private TextView tv_register;

    private CheckBox cb_password;// 记住密码复选框
    private SharedPreferences sp;

    /**
     * Mirrors the remember-password box through its listener; onStop reads it to decide whether
     * the password is kept.
     */
    private boolean mIsChecked;

    private EditText etUsername;

    // 密码
    private EditText etPassword;
    private TextView mTvPassword;

    private Session mSession;

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE && resultCode == RESULT_OK) { // 从注册页面注册成功,返回
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is built up front and only the register case fills it in.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_login:// 登陆
                login();
                break;

            case R.id.tv_register:// 注册(自己的)
                intent.setClass(this, RegisterActivity.class);
                startActivityForResult(intent, REQUESTCODE);
                break;
            case R.id.tv_password:// 找回密码
            {
                // Opens the password-recovery page in whatever app handles ACTION_VIEW for this
                // URI.
                Uri uri = Uri.parse("http://account.store.example/findPwd");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            }
            default:
                break;
        }
    }

    /* 密码框焦点切换 */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validation runs when a field loses focus, so the error marker appears as the user leaves
        // an empty field.
        switch (v.getId()) {
            case R.id.et_gfan:
                if (!hasFocus) {
                    checkUserName(etUsername);
                }
                break;
            case R.id.et_password:
                if (!hasFocus) {
                    checkPassword(etPassword);
                }
                break;

            default:
                break;
        }
    }

    /*
     * 检查密码是否为空
     */
    private boolean checkPassword(EditText etPass) {
        boolean flag = false;
        String passwordStr = etPass.getText().toString();
        // A value made only of spaces counts as empty ("  " trims to ""), but a non-empty value is
        // not trimmed before it is sent.
        if (TextUtils.isEmpty(passwordStr) || TextUtils.isEmpty(passwordStr.trim())) {
            // Every caller passes etPassword, so setting the error on it here and clearing it on
            // etPass act on the same view.
            setError(etPassword, getString(R.string.error_password_empty));
        } else {
            etPass.setError(null);
            flag = true;
        }
        return flag;
    }

    /*
     * 检查账号是否为空
     */
    private boolean checkUserName(EditText etName) {
        boolean flag = false;
        String userNameStr = etName.getText().toString();
        if (TextUtils.isEmpty(userNameStr) || TextUtils.isEmpty(userNameStr.trim())) {
            // As in checkPassword, every caller passes etUsername, so both branches act on the
            // same view.
            setError(etUsername, getString(R.string.error_username_empty));
        } else {
            etName.setError(null);
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_aitivity_layout);

        init();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                // An indeterminate spinner with the sign-in message, shown while the login request
                // runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.singin));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cb_password = null;
        tv_register = null;
        // With mSession cleared, any reply that arrives late makes onSuccess return at once.
        mSession = null;
        sp = null;
        etUsername = null;
        etPassword = null;
    }

    @Override
    public void onError(int action, int errorCode, Object data) {
        String showStr = null;
        switch (action) {
            case 0:// 登陆默认有错误提示码
                try {
                    // dismissDialog throws IllegalArgumentException if this dialog id was never
                    // shown, so that case is ignored.
                    dismissDialog(DIALOG_PROGRESS);
                } catch (IllegalArgumentException e) {
                    // pass;
                }

                // Action 0 is the login request. 211 means the user name is unknown, 212 means the
                // password is wrong, and anything else gets the generic message.
                if (errorCode == ERROR_CODE_USERNAME_NOT_EXIST) {// login错误码

                    // 用户名不存在
                    showStr = getString(R.string.error_login_username);

                } else if (errorCode == ERROR_CODE_PASSWORD_INVALID) {

                    // 密码错误
                    showStr = getString(R.string.error_login_password);
                } else {
                    showStr = getString(R.string.error_login_other);
                }
                Utils.makeEventToast(getApplicationContext(), showStr, false);
                break;
            // Failures of the two follow-up requests still count toward checkFinish, so the screen
            // closes even when a sync fails.
            case 56: // 获取收藏夹列表失败
                Toast.makeText(this, "同步收藏夹失败,错误码：" + errorCode, Toast.LENGTH_SHORT).show();
                checkFinish();
                break;
            case 2:// 获取头像失败
                Toast.makeText(this, "获取头像失败", Toast.LENGTH_SHORT).show();
                checkFinish();
                break;
            default:
                break;
        }
    }

    /**
     * Counts the replies to the favourites and head-photo requests. It starts at zero and is never
     * reset, so only the second reply in this activity's life closes the screen.
     */
    int putSessionInfoCount = 0;

    private void checkFinish() {
        putSessionInfoCount++;
        if (putSessionInfoCount == 2) {
            finish();
        }
    }

    /*
     * 设置错误提示信息
     */
    private void setError(EditText et, String errorInfor) {
        // The black foreground span covers the whole message, from 0 to its length, so the error
        // popup text takes that colour.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black));
        SpannableStringBuilder errorText = new SpannableStringBuilder(errorInfor);
        errorText.setSpan(colorSpan, 0, errorInfor.length(), 0);
        et.setError(errorText);
    }

    /*
     * 延迟显示或隐藏软键盘
     */
    private void onFocusChange(final boolean hasFocus) {
        // Waits 100 ms before acting. With hasFocus true it toggles the soft keyboard; otherwise
        // it hides the keyboard using the username field's window token.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) etUsername.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (hasFocus) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                } else {

                    imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
                }
            }
        }, 100);

    }

    /*
     * 初始化UI
     */
    private void init() {
        mSession = Session.get(getApplicationContext());

        // 注册登录按钮
        tv_register = (TextView) findViewById(R.id.tv_register);
        CharSequence register = tv_register.getText();
        SpannableString ss = new SpannableString(register);
        UnderlineSpan us = new UnderlineSpan();

        // Underlines only the last four characters of the label. For a 10-character label the span
        // runs from 6 to 10, and a label shorter than four characters gives a negative start,
        // which setSpan rejects.
        ss.setSpan(us, register.length() - 4, register.length(), 0);
        tv_register.setText(ss);
        tv_register.setOnClickListener(this);

        // 找回密码
        mTvPassword = (TextView) findViewById(R.id.tv_password);
        CharSequence pass = mTvPassword.getText();
        SpannableString passwordText = new SpannableString(pass);
        UnderlineSpan passwordUnderline = new UnderlineSpan();

        // Same scheme as the register label, but over the last five characters.
        passwordText.setSpan(passwordUnderline, pass.length() - 5, pass.length(), 0);
        mTvPassword.setText(passwordText);
        mTvPassword.setOnClickListener(this);

        // 用户名
        etUsername = (EditText) findViewById(R.id.et_gfan);
        etUsername.setOnFocusChangeListener(this);
        etUsername.setFocusable(true);
        // The username field takes the first focus, so typing starts there.
        etUsername.requestFocus();

        // 密码
        etPassword = (EditText) findViewById(R.id.et_password);
        etPassword.setOnFocusChangeListener(this);
        // The keyboard's Go action on the password field submits just like the login button. Other
        // actions return false so the default handling still runs.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        login();
                        flag = true;
                        break;

                    default:
                        break;
                }
                return flag;
            }
        });

        // 是否记住密码
        cb_password = (CheckBox) findViewById(R.id.cb_password);
        cb_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsChecked = isChecked;
            }
        });

        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        // Runs after the checkbox listener is attached, so a restored change of check state also
        // updates mIsChecked.
        restoreRememberedLogin();
    }

    /*
     * 登陆请求
     */
    private void login() {
        // 表单验证
        if (checkUserName(etUsername) && checkPassword(etPassword)) {
            // A login triggered while the activity is finishing is dropped before the dialog is
            // shown.
            if (this.isFinishing()) {
                return;
            }

            showDialog(DIALOG_PROGRESS);

            String name = etUsername.getText().toString();
            String pass = etPassword.getText().toString();

            // The reply arrives in onSuccess or onError with action 0.
            MarketAPI.login(getApplicationContext(), this, name, pass);
        }
    }

    /*
     * 记住密码
     */
    private void restoreRememberedLogin() {
        sp = this.getSharedPreferences("Gfan_UserInfo", Context.MODE_PRIVATE);

        // The saved check state decides whether the stored name and password are refilled or only
        // the hints are shown.
        cb_password.setChecked(sp.getBoolean("mIsChecked", false));

        if (cb_password.isChecked()) {

            String gfanNumber = sp.getString("UserName", null);

            etUsername.setText(gfanNumber);

            String gfanPwd = sp.getString("PassWord", null);
            // Stored passwords are encrypted; an empty or missing value is set as it is instead of
            // being decrypted.
            etPassword.setText(TextUtils.isEmpty(gfanPwd) ? gfanPwd : SecurityUtil.decrypt(gfanPwd));
            if (!TextUtils.isEmpty(gfanNumber)) {
                // Places the cursor after the restored name.
                etUsername.setSelection(gfanNumber.length());
            }

        } else {
            etUsername.setHint(R.string.hint_input_username);
            etPassword.setHint(R.string.hint_input_password);
        }
    }

    /*
     * 返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back always closes the screen with result code 20 instead of going through the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(REQUEST_CODE);
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;

    }

    /*
     * 同步收藏夹和获取头像
     */
    private void saveFavoriteAndHeadportrait() {
        // This reply and the head-photo reply below are handled under actions 56 and 2, and each
        // feeds checkFinish.
        MarketAPI.getStoreAppList(this, this);// 获取识藏夹集合
            /* 获取头像 */
        Utils.getHeadPhoto(this, this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // If the dialog is still visible when it is prepared again, it is dismissed first.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    @Override
    protected void onStop() {

        // The name is always saved; the password only when the box is checked, otherwise any
        // stored one is removed. commit writes synchronously before the stop continues.
        sp = this.getSharedPreferences("Gfan_UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("UserName", etUsername.getText().toString());
        if (mIsChecked) {
            editor.putString("PassWord", SecurityUtil.encrypt(etPassword.getText().toString()));
        } else {
            editor.remove("PassWord");
        }
        editor.putBoolean("mIsChecked", mIsChecked);
        editor.commit();
        super.onStop();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int action, Object data) {
        // A reply that arrives after onDestroy finds mSession null and is ignored.
        if (mSession == null) {
            return;
        }

        switch (action) {
            case 0: { // 登陆成功

                // The login reply is a string map; a key missing from it gives a null value in the
                // session.
                HashMap<String, String> info = (HashMap<String, String>) data;
                mSession.setUid(info.get("uid"));
                mSession.setUserName(info.get("name"));
                mSession.setEmail(info.get("email"));
                mSession.setUserToken(info.get("token"));
                mSession.setBirthday(info.get("birthday"));
                mSession.setGender(info.get("gender"));
                mSession.setNickName(info.get("nickname"));
                mSession.setLogin(true);
                // The result is set before the follow-ups start, and the screen stays open until
                // checkFinish has counted both replies.
                setResult(RESULT_CANCELED);

                saveFavoriteAndHeadportrait();
            }
            break;

            case 56: // 获取收藏夹数据成功
                // 保存常用应用
                mSession.setStoreApps((String) data);
                checkFinish();
                break;

            case 2: {// 获取到头像

                HashMap<String, Object> resultMap = (HashMap<String, Object>) data;
                // Only state 1 stores the URL; checkFinish runs in either case, and a missing url
                // leaves url null.
                int result = (Integer) resultMap.get("state");
                Object item = resultMap.get("url");
                String url = null;

                if (item != null) {
                    url = item.toString();
                }
                if (result == 1) {
                    mSession.putUserIcon(url);
                }

                checkFinish();
            }
            break;
            default: {
            }
            break;
        }

    }
}
