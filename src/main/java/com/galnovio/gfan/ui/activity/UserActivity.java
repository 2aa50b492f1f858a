/*
 * Lets the user change their account password. The save button checks all three fields in order
 * and stops at the first one that fails. If they all pass, it shows a spinner dialog and calls
 * MarketAPI.changePassword with this activity as the listener. The onError and onSuccess callbacks
 * react only to request code 46. Each one dismisses the spinner and shows a toast, and a
 * successful change also closes the activity.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

public class UserActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {
    private static final int ERROR_CODE_PASSWORD_INVALID = 212;
    private static final int DIALOG_PROGRESS = 0;

    private EditText et_old_password;
    private EditText et_new_password1;
    private EditText et_new_password2;
    private Button bt_save;

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity_layout);
        innt();
    }

    private void innt() {
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password1 = (EditText) findViewById(R.id.et_new_password1);
        et_new_password2 = (EditText) findViewById(R.id.et_new_password2);
        bt_save = (Button) findViewById(R.id.bt_save);
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The && chain short-circuits, so only the first failing check sets an error and
                // takes focus. The cross-field comparison runs only after each field is known to
                // be non-empty and of valid length.
                if (checkPassword(et_old_password) && checkPassword(et_new_password1) && checkPassword(et_new_password2)
                        && checkPasswordSame()) {
                    showDialog(DIALOG_PROGRESS);
                    MarketAPI.changePassword(UserActivity.this, UserActivity.this, et_old_password.getText().toString(),
                            et_new_password1.getText().toString());
                }
            }
        });
    }

    /**
     * Accepts lengths from 6 to 15 characters inclusive. For example, "abc" (3 characters) and a
     * 16-character string both get the length error. An empty field gets the empty-password error
     * instead.
     */
    private boolean checkPassword(EditText et) {
        String password = et.getText().toString();
        if (TextUtils.isEmpty(password)) {
            this.setError(et, getString(R.string.error_password_empty));
            return false;
        }
        // Clearing the error here removes a message left over from an earlier failed attempt
        // before the length check runs.
        et.setError(null);
        int length = password.length();
        if (length > 15 || length < 6) {
            this.setError(et, getString(R.string.error_password_length_invalid));
            return false;
        }
        et.setError(null);
        return true;
    }

    /**
     * Two rules apply: the first new password must differ from the old one, and the second new
     * password must repeat the first. For example, old "secret1" with new "secret1" fails on the
     * first rule, and new "abcdef" and "abcdeg" fail on the second.
     */
    private boolean checkPasswordSame() {
        String oldPassword = et_old_password.getText().toString();
        String newPassword1 = et_new_password1.getText().toString();
        String newPassword2 = et_new_password2.getText().toString();
        if (newPassword1.equals(oldPassword)) {
            this.setError(et_new_password1, getString(R.string.error_password_old_new));
            return false;
        }
        if (!newPassword1.equals(newPassword2)) {
            this.setError(et_new_password2, getString(R.string.error_password_not_same));
            return false;
        }
        et_new_password2.setError(null);
        return true;
    }

    /**
     * Wraps the message in a black ForegroundColorSpan so the error popup text is drawn in that
     * colour. The field is focused first so the popup appears next to it.
     */
    private void setError(EditText et, String error) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.black));
        SpannableStringBuilder ssb = new SpannableStringBuilder(error);
        ssb.setSpan(fcs, 0, error.length(), 0);
        et.requestFocus();
        et.setError(ssb);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog dialog = new ProgressDialog(this);
            result = dialog;
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(this.getString(R.string.check_in));
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bt_save = null;
        et_old_password = null;
        et_new_password1 = null;
        et_new_password2 = null;
    }

    @Override
    public void onError(int requestCode, int errorCode, Object obj) {
        switch (requestCode) {
        case 46:
            try {
                // dismissDialog throws IllegalArgumentException when no dialog with this id was
                // shown. That exception is swallowed so the toast still appears.
                dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException e) {
            }
            String error = "";
            // Error code 212 gets a specific message, and any other code gets a generic
            // change-failed message.
            if (errorCode == ERROR_CODE_PASSWORD_INVALID) {
                error = this.getString(R.string.error_old_login_password);
            } else {
                error = this.getString(R.string.error_change_password_other);
            }
            Utils.makeEventToast(getApplicationContext(), error, false);
            break;
        }
    }

    @Override
    public void onSuccess(int responseCode, Object obj) {
        switch (responseCode) {
        case 46:
            try {
                this.dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException e) {
            }
            String message;
            // A reply equal to "ok" shows the localized success text. Any other reply object is
            // shown through its toString, and the activity still finishes.
            if (obj.equals("ok")) {
                message = this.getString(R.string.success_change_password);
            } else {
                message = obj.toString();
            }
            Utils.makeEventToast(getApplicationContext(), message, false);
            UserActivity.this.finish();
            break;
        }
    }
}
