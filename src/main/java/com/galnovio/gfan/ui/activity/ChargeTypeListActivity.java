/*
 * Runs a charge screen in which the balance and charge-type requests start in onCreate. Every
 * answer comes back through onSuccess or onError, keyed by the action number. The charge-type
 * answer replaces mCards, which the inner adapter reads on each call, and stores its version in
 * Session. Tapping a row makes that type the session default and opens a form dialog. A valid form
 * shows a progress dialog that cannot be cancelled and sends the charge, whose order id then
 * drives the result query that closes the dialog.
 */
package com.galnovio.gfan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.CardsVerification;
import com.galnovio.gfan.common.vo.CardsVerifications;
import com.galnovio.gfan.common.widget.LoadingDrawable;
import com.galnovio.gfan.ui.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值（需登录）。显示账户余额（请求 15）和充值方式（请求 18）。选中一种方式后填写卡号、密码和金额，
 * 发出充值请求（17），再按返回的订单号查询结果（19）：状态 200 为到账，其他为未完成。
 */
public class ChargeTypeListActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner dialog for it.
     */
    private static final int DIALOG_CHARGING = 0;

    private Session mSession;
    private TextView mBalance;
    private ListView mList;
    private ProgressBar mLoading;
    private TextView mEmpty;
    private ChargeTypeAdapter mAdapter;
    /**
     * Starts empty so the adapter reports zero rows before the charge types arrive. Case 18
     * replaces the whole list rather than filling this one.
     */
    private List<CardsVerification> mCards = new ArrayList<CardsVerification>();
    /**
     * Saved from the charge answer so that the unpaid message in onError can name the order.
     */
    private String mOrderId;

    /**
     * Balance and charge answers are never taken from the cache.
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
        setContentView(R.layout.charge_type_list_activity_layout);
        mSession = Session.get(getApplicationContext());

        mBalance = (TextView) findViewById(R.id.charge_balance);
        mLoading = (ProgressBar) findViewById(R.id.charge_loading);
        // Replaces the bar's default spinner with the turning arc, which starts and stops as the
        // bar is shown and hidden.
        mLoading.setIndeterminateDrawable(new LoadingDrawable(this));
        mEmpty = (TextView) findViewById(R.id.charge_empty);
        mEmpty.setOnClickListener(this);
        mList = (ListView) findViewById(android.R.id.list);
        mAdapter = new ChargeTypeAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // Both requests run at once, and their answers may arrive in either order, because each
        // case in onSuccess updates only its own views.
        MarketAPI.getBalance(this, this);
        loadChargeTypes();
    }

    private void loadChargeTypes() {
        // Hiding the empty view and showing the spinner first makes a retry after an error look
        // the same as the first load.
        mEmpty.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        MarketAPI.syncCardinfo(this, this);
    }

    /**
     * The empty view retries loading the charge types.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.charge_empty) {
            loadChargeTypes();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mCards directly because the adapter's rows are mCards in order.
        CardsVerification card = mCards.get(position);
        // The chosen type becomes the default and is marked in the list.
        mSession.setDefaultChargeType(card.pay_type);
        // Redraws the rows so the default marker moves to the tapped type.
        mAdapter.notifyDataSetChanged();
        showChargeDialog(card);
    }

    /**
     * The OK button is taken over so a form with errors stays open.
     */
    private void showChargeDialog(final CardsVerification card) {
        View view = LayoutInflater.from(this).inflate(R.layout.charge_card_dialog, null);
        final EditText account = (EditText) view.findViewById(R.id.charge_card_account);
        final EditText password = (EditText) view.findViewById(R.id.charge_card_password);
        final EditText money = (EditText) view.findViewById(R.id.charge_card_money);
        // Both buttons get a null listener here. The positive one is rewired after show(), because
        // getButton returns the button only once the dialog has been shown. A listener set that
        // way does not dismiss the dialog by itself.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(card.name).setView(view)
                .setPositiveButton(R.string.charge_submit, null)
                .setNegativeButton(R.string.charge_cancel, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountText = account.getText().toString().trim();
                String passwordText = password.getText().toString().trim();
                // Any amount that comes out as zero or below is rejected further down.
                int amount = Utils.getInt(money.getText().toString().trim());
                // A length of 0 from the server means any length is accepted.
                if (TextUtils.isEmpty(accountText)
                        || (card.accountNum > 0 && accountText.length() != card.accountNum)) {
                    // The checks run in order, so only the first wrong field is marked and
                    // focused. For example, with accountNum 16, a 15-character account fails with
                    // the length message naming 16.
                    account.setError(card.accountNum > 0 ? getString(R.string.charge_error_account_len,
                            card.accountNum) : getString(R.string.charge_error_account));
                    account.requestFocus();
                } else if (TextUtils.isEmpty(passwordText)
                        || (card.passwordNum > 0 && passwordText.length() != card.passwordNum)) {
                    password.setError(card.passwordNum > 0 ? getString(R.string.charge_error_password_len,
                            card.passwordNum) : getString(R.string.charge_error_password));
                    password.requestFocus();
                } else if (amount <= 0) {
                    money.setError(getString(R.string.charge_error_money));
                    money.requestFocus();
                } else {
                    // The form closes before the request is sent. The progress dialog cannot be
                    // cancelled, so it stays up until case 17 fails or case 19 answers.
                    dialog.dismiss();
                    showDialog(DIALOG_CHARGING);
                    // Sends the session's user id with the chosen type, card number, password and
                    // amount; the answer arrives as action 17.
                    MarketAPI.charge(ChargeTypeListActivity.this, ChargeTypeListActivity.this,
                            mSession.getUid(), card.pay_type, accountText, passwordText, amount);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_CHARGING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.charging));
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void dismissCharging() {
        try {
            // dismissDialog throws IllegalArgumentException for an id that showDialog never
            // created. The catch makes this call harmless when no charging dialog has been built.
            dismissDialog(DIALOG_CHARGING);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onSuccess(int action, Object data) {
        switch (action) {
            case 15:
                if (mBalance == null) {
                    break;
                }
                // The balance arrives as a string and is placed in the formatted resource text as
                // it is.
                mBalance.setText(getString(R.string.charge_balance, (String) data));
                break;
            case 18: {
                if (mSession == null) {
                    break;
                }
                CardsVerifications cards = (CardsVerifications) data;
                // The version of the type list is stored in the session together with the answer.
                mSession.setCreditCardVersion(cards.version);
                // Replacing the field is enough for the adapter, which reads mCards on every call.
                mCards = cards.cards;
                mLoading.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                // The spinner is already hidden, so an empty answer leaves the no-type message as
                // the only thing shown.
                if (mCards.isEmpty()) {
                    mEmpty.setText(R.string.charge_no_type);
                    mEmpty.setVisibility(View.VISIBLE);
                }
            }
                break;
            case 17:
                // The order exists; whether it was paid is asked next.
                mOrderId = (String) data;
                // The charging dialog stays up across this second request.
                MarketAPI.queryChargeResult(this, this, mOrderId);
                break;
            case 19:
                dismissCharging();
                Utils.makeEventToast(getApplicationContext(), getString(R.string.charge_success), false);
                // Reloads the balance so the new amount shows; its answer lands in case 15.
                MarketAPI.getBalance(this, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(int action, int errorCode, Object data) {
        switch (action) {
            case 15:
                if (mBalance == null) {
                    break;
                }
                mBalance.setText(R.string.charge_balance_error);
                break;
            case 18:
                if (mLoading == null) {
                    break;
                }
                mLoading.setVisibility(View.GONE);
                // The error text goes into the empty view, which onClick treats as a retry, so
                // tapping it sends request 18 again.
                mEmpty.setText(R.string.charge_type_error);
                mEmpty.setVisibility(View.VISIBLE);
                break;
            case 17:
                dismissCharging();
                // The error code is formatted into the failure message.
                Utils.makeEventToast(getApplicationContext(), getString(R.string.charge_failed, errorCode), false);
                break;
            case 19:
                // Any status but 200: the order was not paid.
                dismissCharging();
                // The message names the order id saved in case 17, so the unpaid order can be
                // identified.
                Utils.makeEventToast(getApplicationContext(), getString(R.string.charge_unpaid, mOrderId), true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These fields are cleared after super.onDestroy. The answer handlers for 15 and 18 check
        // them for null before use, in case an answer arrives after the page is gone.
        mSession = null;
        mBalance = null;
        mList = null;
        mLoading = null;
        mEmpty = null;
        mAdapter = null;
    }

    private class ChargeTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCards.size();
        }

        @Override
        public Object getItem(int position) {
            return mCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChargeTypeListActivity.this).inflate(
                        R.layout.charge_type_list_item, parent, false);
            }
            CardsVerification card = mCards.get(position);
            ((TextView) convertView.findViewById(R.id.charge_type_name)).setText(card.name);
            TextView credit = (TextView) convertView.findViewById(R.id.charge_type_credit);
            credit.setText(card.credit);
            // Rows are recycled, so visibility is set both ways each time; an empty credit hides
            // the field.
            credit.setVisibility(TextUtils.isEmpty(card.credit) ? View.GONE : View.VISIBLE);
            // Compared with the session default on each bind, so the marker follows the last
            // tapped type. A type whose pay_type is null never matches.
            boolean isDefault = card.pay_type != null
                    && card.pay_type.equals(mSession.getDefaultChargeType());
            convertView.findViewById(R.id.charge_type_default).setVisibility(
                    isDefault ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
