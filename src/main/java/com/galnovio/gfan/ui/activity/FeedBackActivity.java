/*
 * Collects a feedback message and a contact field and posts them to the server. While the message
 * is typed, a hint shows how many of 200 characters remain. On submit, a message that is empty
 * once spaces are removed is rejected with a toast. Otherwise the text is sent through MarketAPI
 * with the device IMEI and app version name. A true result thanks the user and closes the screen,
 * and a timeout error shows a network warning.
 */
package com.galnovio.gfan.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener, ApiAsyncTask.ApiRequestListener {
    /**
     * Used only to compute the hint; this code puts no limit on the input field itself.
     */
    private final int CONTENT_LENGTH = 200;

    private EditText mContent, mContact;
    private TextView mNumLimit;
    private Button mSubmit;

    /**
     * The count never goes below zero: 150 typed characters show 50, and 230 show 0.
     */
    private void displayRemainderNum(int count) {
        int remainderNum = CONTENT_LENGTH > count ? (CONTENT_LENGTH - count) : 0;
        mNumLimit.setText(getResources().getString(R.string.feedback_content_length_hint, remainderNum));
    }

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.bt_submit:
            // Every space is removed, not only those at the ends, so a message made only of spaces
            // counts as empty.
            if ("".equals(mContent.getText().toString().replace(" ", "").trim())) {
                Toast.makeText(this, "内容不能为空!", Toast.LENGTH_LONG).show();
                return;
            }
            // The body is the content followed by "&tel_info=", "&m=" and "&tag=" fields, with the
            // same space stripping applied to the contact. The typed values are form-encoded.
            String content;
            String contact;
            // Java always supports UTF-8, but if encoding did throw, the click would return
            // without sending anything.
            try {
                content = URLEncoder.encode(mContent.getText().toString().replace(" ", "").trim(),
                        "UTF-8");
                contact = URLEncoder.encode(mContact.getText().toString().replace(" ", "").trim(),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            // The request is tagged with the feedback action, so its result arrives in onSuccess
            // or onError under that action.
            MarketAPI.postFeedBack(
                    this,
                    this,
                    content
                            + "&tel_info="
                            + contact
                            + "&m="
                            + Session.get(this).getIMEI()
                            + "&tag="
                            + Session.get(this).getVersionName());
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_activity_layout);

        mContent = (EditText) findViewById(R.id.et_content);
        mContact = (EditText) findViewById(R.id.et_contact);
        mSubmit = (Button) findViewById(R.id.bt_submit);

        mNumLimit = (TextView) findViewById(R.id.tv_num_limit);

        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, deletions included, so the hint tracks the current
                // length.
                displayRemainderNum(s.length());
            }
        });

        mSubmit.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The fields are dropped only after the base class finishes its own teardown.
        super.onDestroy();
        mContent = null;
        mContact = null;
        mNumLimit = null;
        mSubmit = null;
    }

    @Override
    public void onError(int action, int errorCode, Object obj) {
        // Only a timeout produces a message. Other failures leave the form open with no notice, so
        // the user can submit again.
        switch (action) {
        case 44: // feedback request
            if (errorCode == ApiAsyncTask.TIMEOUT_ERROR) {
                Toast.makeText(this,
                        R.string.warning_netword_error,
                        Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onSuccess(int action, Object obj) {
        switch (action) {
        case 44: // feedback request
            // Comparing with true autoboxes to Boolean.TRUE, so only a Boolean true result thanks
            // the user and closes the screen. Any other result keeps the form open.
            if (obj.equals(true)) {
                Toast.makeText(this, "感谢您的意见，我们一定会继续努力的！", Toast.LENGTH_LONG).show();
                finish();
            }
            break;
        default:
            break;
        }
    }
}
