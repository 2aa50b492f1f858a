/*
 * Shows a share dialog built from the share_dialog layout and forwards clicks on its back, Weibo
 * and WeChat images to a MyDialogListener supplied by the caller.
 */
package com.galnovio.gfan.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.gfan.R;

/**
 * 分享对话框，点击事件交给 MyDialogListener 处理
 */
public class MyDialog extends Dialog implements View.OnClickListener {

    private ImageView mWeibo;

    private ImageView mWeixin;

    private ImageView mDialogBack;

    private Context context;

    private MyDialogListener mListener;

    /**
     * Receives the clicked view, so the implementer tells the three images apart by its id.
     */
    public interface MyDialogListener {
        public void onClick(View view);
    }
	
	public MyDialog(Context context, int theme,MyDialogListener listener) {
        super(context, theme);
        this.context = context;
        this.mListener = listener;
    }

	public MyDialog(Context context) {
		super(context);
        this.context = context;
	}

    /**
     * Must run after setContentView, since the three ids only exist once share_dialog has been
     * inflated.
     */
    private void initViews() {
        mDialogBack = (ImageView) findViewById(R.id.dialog_back);
        mWeibo = (ImageView) findViewById(R.id.weibo_image);
        mWeixin = (ImageView) findViewById(R.id.weixin_image);
        mDialogBack.setOnClickListener(this);
        mWeibo.setOnClickListener(this);
        mWeixin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three images share this one handler, and the clicked view is passed through
        // unchanged.
        mListener.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceStasState) {
        super.onCreate(savedInstanceStasState);
        setContentView(R.layout.share_dialog);
        initViews();
    }
	
}
