/*
 * Collects a username, an e-mail and two password entries, and on the register button validates
 * them in that order before sending them through MarketAPI.register with this activity as the
 * listener while a spinner dialog is shown. onSuccess copies the returned map into the shared
 * Session, marks it logged in and finishes with RESULT_OK. onError dismisses the dialog and shows
 * a toast chosen by whether the error code is a timeout. Responses with any action other than 1
 * are ignored by both callbacks, and onSuccess also does nothing once onDestroy has cleared the
 * session.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BasePersonalActivity;

import java.util.HashMap;

/**
 * 注册页面，由 LoginActivity 打开。注册成功即为登录：返回的账号信息存入 Session，
 * 以 RESULT_OK 返回，LoginActivity 随之关闭。
 */
public class RegisterActivity extends BasePersonalActivity implements View.OnClickListener,
        ApiAsyncTask.ApiRequestListener {

    /**
     * The id used by showDialog, onCreateDialog and both dismissDialog calls; all of them must
     * agree on it.
     */
    private static final int DIALOG_PROGRESS = 0;

    private EditText etUsername;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etPassword2;

    /**
     * Set in onCreate and cleared in onDestroy; onSuccess checks it for null before writing the
     * account into it.
     */
    private Session mSession;

    /**
     * A registration is never answered from the cache.
     */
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
        setContentView(R.layout.register_activity_layout);
        mSession = Session.get(getApplicationContext());

        etUsername = (EditText) findViewById(R.id.et_register_name);
        etEmail = (EditText) findViewById(R.id.et_register_email);
        etPassword = (EditText) findViewById(R.id.et_register_password);
        etPassword2 = (EditText) findViewById(R.id.et_register_password2);
        Button btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            register();
        }
    }

    /**
     * The checks stop at the first failing field, which gets the error and the focus.
     */
    private void register() {
        // Only etPassword gets the length check; the confirmation field is only compared with it
        // by checkPasswordSame.
        if (checkUserName() && checkEmail() && checkPassword(etPassword) && checkPasswordSame()) {
            // No dialog and no request are started for an activity that is already going away.
            if (isFinishing()) {
                return;
            }
            showDialog(DIALOG_PROGRESS);
            // Username and e-mail are sent trimmed, but the password is sent as typed, so leading
            // or trailing spaces are part of it.
            MarketAPI.register(getApplicationContext(), this, etUsername.getText().toString().trim(),
                    etPassword.getText().toString(), etEmail.getText().toString().trim(), true);
        }
    }

    private boolean checkUserName() {
        // Trimming first means a name of only spaces counts as empty.
        if (TextUtils.isEmpty(etUsername.getText().toString().trim())) {
            setError(etUsername, getString(R.string.error_username_empty));
            return false;
        }
        etUsername.setError(null);
        return true;
    }

    private boolean checkEmail() {
        String email = etEmail.getText().toString().trim();
        // The whole trimmed string must match, so an empty e-mail also fails here and gets the
        // format error, not an empty-field error.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setError(etEmail, getString(R.string.error_register_email));
            return false;
        }
        etEmail.setError(null);
        return true;
    }

    /**
     * The same rule as changing the password: 6 to 15 characters.
     */
    private boolean checkPassword(EditText et) {
        String password = et.getText().toString();
        if (TextUtils.isEmpty(password)) {
            setError(et, getString(R.string.error_password_empty));
            return false;
        }
        int length = password.length();
        // Length counts every character, spaces included: "abc12" (5) is rejected, 6 to 15
        // characters pass, and 16 is rejected.
        if (length > 15 || length < 6) {
            setError(et, getString(R.string.error_password_length_invalid));
            return false;
        }
        et.setError(null);
        return true;
    }

    private boolean checkPasswordSame() {
        // Exact comparison with no trimming; a mismatch puts the error on the confirmation field.
        if (!etPassword.getText().toString().equals(etPassword2.getText().toString())) {
            setError(etPassword2, getString(R.string.error_password_not_same));
            return false;
        }
        etPassword2.setError(null);
        return true;
    }

    private void setError(EditText et, String error) {
        // 0xff000000 is opaque black, spanning the whole message so the error text is drawn black.
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xff000000);
        SpannableStringBuilder ssb = new SpannableStringBuilder(error);
        ssb.setSpan(fcs, 0, error.length(), 0);
        // Focus is moved first, because an EditText shows its error popup only while it has focus.
        et.requestFocus();
        et.setError(ssb);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.registering));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int action, Object data) {
        if (action != 1 || mSession == null) {
            return;
        }
        try {
            // dismissDialog throws IllegalArgumentException for a dialog that was never shown, so
            // the exception is swallowed and the result is still handled.
            dismissDialog(DIALOG_PROGRESS);
        } catch (IllegalArgumentException e) {
        }
        // The answer is the same as a login's, so the new account is logged in at once.
        HashMap<String, String> info = (HashMap<String, String>) data;
        // A key missing from the map gives null, and that null is stored in the session as is.
        mSession.setUid(info.get("uid"));
        mSession.setUserName(info.get("name"));
        mSession.setEmail(info.get("email"));
        mSession.setUserToken(info.get("token"));
        mSession.setBirthday(info.get("birthday"));
        mSession.setGender(info.get("gender"));
        mSession.setNickName(info.get("nickname"));
        mSession.setLogin(true);
        Utils.makeEventToast(getApplicationContext(), getString(R.string.register_success), false);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(int action, int errorCode, Object data) {
        if (action != 1) {
            return;
        }
        try {
            dismissDialog(DIALOG_PROGRESS);
        } catch (IllegalArgumentException e) {
        }
        // Only TIMEOUT_ERROR gets the network message; every other error code gets the generic
        // one.
        Utils.makeEventToast(getApplicationContext(), getString(errorCode == ApiAsyncTask.TIMEOUT_ERROR
                ? R.string.register_error_network : R.string.register_error_other), false);
    }

    @Override
    protected void onDestroy() {
        // The fields are dropped after super.onDestroy, so a response that arrives later finds a
        // null session and returns early on success.
        super.onDestroy();
        etUsername = null;
        etEmail = null;
        etPassword = null;
        etPassword2 = null;
        mSession = null;
    }
}
