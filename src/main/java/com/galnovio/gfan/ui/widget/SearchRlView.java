/*
 * A RelativeLayout whose constructors only store the context and whose onFinishInflate has an
 * empty body, so nothing runs after its children are inflated.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

public class SearchRlView extends RelativeLayout{
	 private static final int SEARCH_DIE_MAX=4*4;
	private List<View> views;
	private Context mCotext;
	public SearchRlView(Context context){
		super(context);
		mCotext=context;
	}
	public SearchRlView(Context context, AttributeSet attrs){
		super(context, attrs);
		mCotext=context;
	}
	public SearchRlView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mCotext=context;
	}
	@Override
	protected void onFinishInflate() {
	}
}
