/*
 * A row view with a title, optional content text and optional arrow, inflated from a layout into
 * itself. Constructors given attributes read the title, content and two visibility flags before
 * the views are built, because initView applies those fields only once.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;

public class PersonalItemView extends RelativeLayout{

	/**
	 * Without attributes, both flags keep their default of false, so the arrow is invisible, the
	 * content is hidden and the title is empty.
	 */
	public PersonalItemView(Context context) {
		super(context);
		initView(context);
	}
	public PersonalItemView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.init(context, attrs, 0);       
        initView(context);
    }
	
	 public PersonalItemView(Context context, AttributeSet attrs, int defStyle){
	        super(context, attrs, defStyle);
	        this.init(context , attrs, defStyle);
	        initView(context);
	    }
	 private boolean mShowContent;
	 private boolean mShowArrow;
	private String mTitle;
	private String mContent;
	/**
	 * Attributes are read by index: 0 is the title, 1 the content, 2 show content and 3 show
	 * arrow, with both flags defaulting to true. The typed array is recycled in finally, even if a
	 * read throws.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray ta = null;
		try{
			ta = context.obtainStyledAttributes(attrs,
					R.styleable.PersonalItemView);
			mContent=ta.getString(1);
			mTitle=ta.getString(0);
			mShowContent=ta.getBoolean(2, true);
			mShowArrow=ta.getBoolean(3, true);
			
		}finally{
			if(ta!=null){
				ta.recycle();
			}
		}
	}
    private TextView mTvTitle,mTvContent;
    private ImageView mIvArrow;
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.layout_personal_item, this, true);
		mTvTitle=(TextView) findViewById(R.id.tv_title);
		mTvContent=(TextView)findViewById(R.id.tv_content);
		mIvArrow=(ImageView)findViewById(R.id.iv_arrow);
		
		mTvTitle.setText(mTitle);
		// A hidden arrow becomes INVISIBLE and keeps its space, while hidden content becomes GONE
		// and takes none.
		mIvArrow.setVisibility(mShowArrow ? View.VISIBLE:View.INVISIBLE);
		mTvContent.setVisibility(mShowContent?View.VISIBLE:View.GONE);
		if(mShowContent){
			mTvContent.setText(mContent);
		}
		
		
	}
	/**
	 * The text is ellipsized at the end to fit 150 dp with the content view's paint; it is set
	 * even when the content view is hidden.
	 */
	public void setContent(String content){
		mContent=content;
		CharSequence sequence=TextUtils.ellipsize(content, mTvContent.getPaint(), Utils.dip2px(getContext(), 150), TextUtils.TruncateAt.END);
		mTvContent.setText(sequence);
	}
}
