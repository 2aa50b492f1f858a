/*
 * An ImageView that carries a default icon resource read from XML, an image URL, and a public
 * state field that uses four int constants; clear drops the current image.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galnovio.gfan.R;

public class MyImageView extends ImageView {

	private int defaultIcon;

	/**
	 * Public and unchecked, so any int can be stored; it starts at NOMAL (3).
	 */
	public int state = NOMAL;

	private String imageUrl;

	public int getDefaultIcon() {
		return defaultIcon;
	}

	public void setDefaultIcon(int defaultIcon) {
		this.defaultIcon = defaultIcon;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public static final int MOVED_TO_SCRAPHEAP = 0;

	public static final int READ_TO_LOAD = 1;

	public static final int LOADED = 2;

	public static final int NOMAL = 3;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the my_imageView styleable is read as a resource id, giving 0 when the
		// attribute is absent; recycle returns the array and must follow the read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.my_imageView);
		// 获取defaultIcon属性
		defaultIcon = typedArray.getResourceId(0, 0);
		typedArray.recycle();
	}

	public MyImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.my_imageView);
		// 获取defaultIcon属性
		defaultIcon = typedArray.getResourceId(0, 0);
		typedArray.recycle();
	}

	/**
	 * Code-only constructor: no attributes are read, so defaultIcon stays 0.
	 */
	public MyImageView(Context context) {
		super(context);
	}

	public void clear() {
		// 回收图片资源占用的内存
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Unhooks the old drawable from this view, so it no longer sends invalidation
			// callbacks here after the image is cleared.
			drawable.setCallback(null);
		}
		this.setImageBitmap(null);
	}
}
