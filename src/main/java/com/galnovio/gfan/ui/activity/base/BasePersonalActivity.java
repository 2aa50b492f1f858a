/*
 * Base for personal-center screens. It handles the page path the same way as BaseActivity. Its
 * header has a back button and, when isInitUser() is true, the user's name, a photo button and a
 * head image.
 */
package com.galnovio.gfan.ui.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.HomeUiManager;

public abstract class BasePersonalActivity extends Activity {

    public static final String KEY_INTENT_TITLE = "intent_title";

    ImageButton mBack;

    protected ImageView mTakePhoto;

    protected ImageView mUserHead;

    private String prePagePath = "";

    protected TextView mUserName;

    protected String getAllPagePath(){
        return prePagePath+","+getPageCode();
    }

    protected abstract int getPageCode();

    protected String getPrePagePath(){
        return  prePagePath;
    }

    protected boolean isInitUser() {
        return false;
    }

    protected void initTitle() {
        // Any exception from finding, casting or showing these views is logged, and the views not
        // yet assigned stay null.
        try{
            mBack = (ImageButton) findViewById(R.id.back);
            if(isInitUser()) {
                mUserName = (TextView) findViewById(R.id.tv_user_name);
                mTakePhoto = (ImageView)findViewById(R.id.iv_take_photo);
                mUserHead = (ImageView)findViewById(R.id.iv_user_head);

                mTakePhoto.setVisibility(View.VISIBLE);
                mUserName.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            Utils.E(getClass().getSimpleName()+"initTitle error:"+e);
        }
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUserName = null;
        mBack = null;
        mTakePhoto = null;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initTitle();
        // Read after initTitle, as in BaseActivity; an empty or absent path falls back to the home
        // manager's code.
        prePagePath = getIntent().getStringExtra("download.page.path");
        if(TextUtils.isEmpty(prePagePath)) {
            prePagePath = String.valueOf(HomeUiManager.getInstance().getCode());
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Appends this screen's code; for example, a path of "1" goes out as "1,5" for page code
        // 5.
        intent.putExtra("download.page.path", getAllPagePath());
        super.startActivity(intent);
    }
}
