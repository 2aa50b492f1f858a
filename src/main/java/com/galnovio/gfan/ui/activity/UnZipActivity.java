/*
 * Shows a dialog with an unzip progress line and a button, updated by broadcasts with action
 * UNZIP_RV_ACTION. onCreate registers a receiver whose listener reads the int extra
 * UNZIP_ACTIVITY_ACTION: UNZIP_ACTION_PG copies the string extra UNZIP_ACTIVITY_ACTION_PG into the
 * progress text, and UNZIP_ACTION_DISMISS_ERROR closes the screen. The button sends the same
 * action carrying InstallService.UNZIP_SERVICE_ACTION_OFF and closes the screen. onDestroy
 * unregisters the receiver.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.common.util.Utils;

public class UnZipActivity extends Activity implements View.OnClickListener {

    private static final String TAG = UnZipActivity.class.getSimpleName();
    private Button mButton;
    private TextView tv_titile;
    private TextView tv_content;
    private TextView tv_pg;
    private UnZipReceiver mUnZipReceiver;
    public static final String UNZIP_TITILE = "unzip_title";
    public static final int UNZIP_ACTION_PG = 1000;
    public static final int UNZIP_ACTION_DISMISS_ERROR = 1001;
    public static final String UNZIP_ACTIVITY_ACTION = "unzip_action";
    public static final String UNZIP_ACTIVITY_ACTION_PG = "unzip_activity_action_pg";
    private boolean shut_down = false;

    @Override
    public void onClick(View v) {

        // Uses the same action this activity listens on; if its own receiver gets this intent, the
        // missing UNZIP_ACTIVITY_ACTION extra reads as 0 and matches no branch.
        Intent intent = new Intent();
        intent.putExtra("unzip_service_action", InstallService.UNZIP_SERVICE_ACTION_OFF);
        intent.setAction(UnZipReceiver.UNZIP_RV_ACTION);
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_zip_dialog);
        shut_down = false;
        String title = this.getIntent().getStringExtra(UNZIP_TITILE);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        mButton = (Button) findViewById(R.id.bt);
        tv_pg = (TextView) findViewById(R.id.tv_pg);
        // Without the title extra, the layout's own title stays.
        if (title != null) {
            tv_titile.setText(title);
        }
        mButton.setOnClickListener(this);
        registerReceiver();

    }

    /**
     * Hands each broadcast to the listener given at construction, so this static class can still
     * reach the activity's views.
     */
    public static class UnZipReceiver extends BroadcastReceiver {

        public static final String UNZIP_RV_ACTION = "unzip_rv_action";
        private UnZipReceiverListener unZipReceiverListener;

        public UnZipReceiver(UnZipReceiverListener unZipReceiverListener) {
            this.unZipReceiverListener = unZipReceiverListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            unZipReceiverListener.onReceive(context, intent);
        }

    }

    public interface UnZipReceiverListener {
        public void onReceive(Context context, Intent intent);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unregisters only if registerReceiver created the receiver, then drops the reference.
        if (mUnZipReceiver != null) {
            unregisterReceiver(mUnZipReceiver);
            mUnZipReceiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    public void registerReceiver() {

        // The receiver object is created once, but every call registers it again.
        if (mUnZipReceiver == null) {
            mUnZipReceiver = new UnZipReceiver(new UnZipReceiverListener() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Reads 0 when the extra is absent, and neither branch handles 0.
                    int action = intent.getIntExtra(UNZIP_ACTIVITY_ACTION, 0);
                    Utils.E(TAG + "  onReceive action:" + action);
                    if (UNZIP_ACTION_PG == action) {
                        String pg = intent.getStringExtra(UNZIP_ACTIVITY_ACTION_PG);
                        tv_pg.setText(pg);
                    } else if (UNZIP_ACTION_DISMISS_ERROR == action) {
                        UnZipActivity.this.finish();
                    }

                }
            });
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UnZipReceiver.UNZIP_RV_ACTION);
        registerReceiver(mUnZipReceiver, intentFilter);
    }

}
