/*
 * Base for screens with the shared title bar. setContentView binds the bar's views and sets the
 * title from the KEY_INTENT_TITLE extra or the activity label. It also records the page path this
 * screen was opened with. Every startActivity adds that path plus this screen's code, so page
 * codes build up along the chain of screens.
 */
package com.galnovio.gfan.ui.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.HomeUiManager;

public abstract class BaseActivity extends Activity {

    public static final String KEY_INTENT_TITLE = "intent_title";

    ImageButton back;

    TextView title;

    ImageView top_rt_iv1;

    ImageView top_rt_iv2;

    RelativeLayout top_main_rl;

    /**
     * Comma-joined page codes. With home code 1, a screen of code 5 opened from home gets "1" here
     * and passes "1,5" on, and a screen of code 7 opened next passes "1,5,7". Before
     * setContentView this is "", giving ",5".
     */
    private String prePagePath = "";

    protected String getAllPagePath(){
        return prePagePath+","+getPageCode();
    }

    protected abstract int getPageCode();

    protected String getPrePagePath(){
        return  prePagePath;
    }

    protected ImageView getIv1(){
        return top_rt_iv1;
    }

    protected ImageView getIv2(){
        return  top_rt_iv2;
    }

    protected TextView getTvTitle(){
        return title;
    }

    protected int iv1Visible(){
        return View.INVISIBLE;
    }

    protected int iv2Visible(){
        return View.INVISIBLE;
    }

    /**
     * A failed lookup or cast is only logged; setTitle still runs afterwards.
     */
    protected void initTitle() {
        try{
            top_main_rl = (RelativeLayout) findViewById(R.id.top_main_rl);
            title = (TextView) findViewById(R.id.title);
            back = (ImageButton) findViewById(R.id.back);

            top_rt_iv1 = (ImageView)findViewById(R.id.top_rt_iv1);
            top_rt_iv2 = (ImageView)findViewById(R.id.top_rt_iv2);
        }catch (Exception e){
            Utils.E(getClass().getSimpleName()+"initTitle error:"+e);
        }
        setTitle();
    }

    public RelativeLayout getTop_main_rl() {
        return top_main_rl;
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        title = null;
        back = null;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initTitle();
        prePagePath = getIntent().getStringExtra("download.page.path");
        if(TextUtils.isEmpty(prePagePath)) {
            prePagePath = String.valueOf(HomeUiManager.getInstance().getCode());
        }
    }

    public void setTitle() {
        String current_title = getIntent().getStringExtra(KEY_INTENT_TITLE);
        if (current_title != null) {
            title.setText(current_title);
        } else {
            title.setText(getTitle());
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Covers every launch from this activity and its subclasses, including the AbsWebActivity
        // bridge calls.
        intent.putExtra("download.page.path", getAllPagePath());
        super.startActivity(intent);
    }
}
