/*
 * Row widget with an icon and a caption, built from XML through its attribute constructor. Each
 * setter looks up its child by id on every call, so the inflated layout must contain
 * itemapppopwin_icon as an ImageView and itemapppopwin_text as a TextView.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;

public class AppPopwinItem extends LinearLayout {

    public AppPopwinItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawable(Drawable icon) {
        ((ImageView) findViewById(R.id.itemapppopwin_icon)).setImageDrawable(icon);
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.itemapppopwin_text)).setText(text);
    }

}
