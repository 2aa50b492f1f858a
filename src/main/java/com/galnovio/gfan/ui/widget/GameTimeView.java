/*
 * Builds a horizontal bar holding a fixed left image and a white label. The label shows either a
 * raw string or a relative day description of a timestamp. The constructor adds the image first
 * and the text view second, so the text sits to the right of the image.
 */
package com.galnovio.gfan.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GameTimeView extends LinearLayout {
	
	private TextView textView;

	public GameTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The children must exist before either setText overload runs, since both write to
		// textView.
		this.initView(context);
	}
	
	private void initImageView(Context context) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.game_bg_left);
		
		LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(linearLayoutParams);
		
		this.addView(imageView);
	}
	
	private void initTextView(Context context) {
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		
		LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Leaves a 10 px gap between the image and the text.
		linearLayoutParams.leftMargin = 10;
		textView.setLayoutParams(linearLayoutParams);
		
		this.addView(textView);
	}
	
	private void initView(Context context) {
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(R.drawable.game_time_bg);
		this.initImageView(context);
		this.initTextView(context);
	}
	
	public String normalizeTime(long timeInMillis) {
		String nTimeString = null;
		// A new formatter per call, in the default time zone, gives zero-padded month and day
		// joined by a hyphen, with no year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
		nTimeString = simpleDateFormat.format(new Date(timeInMillis));
		
		return nTimeString;
	}
	
	public void setText(long timeInMillis) {
		// Both calendars use the default time zone, so today and yesterday are judged by local
		// calendar days.
		Calendar dateCalendar = Calendar.getInstance();
		Calendar myCalendar = Calendar.getInstance();
		
		myCalendar.setTimeInMillis(timeInMillis);
		
		int currentYear = dateCalendar.get(Calendar.YEAR);
		int myYear = myCalendar.get(Calendar.YEAR);
		
		StringBuffer infoStringBuffer = new StringBuffer();
		
		if (currentYear == myYear) {
			int currentMonth = dateCalendar.get(Calendar.MONTH);
			int myMonth = myCalendar.get(Calendar.MONTH);
			if (currentMonth == myMonth) {
				int currentDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
				int myDay = myCalendar.get(Calendar.DAY_OF_MONTH);
				
				if (currentDay == myDay) {
					infoStringBuffer.append("今天");
				} else if (currentDay - myDay == 1) {
					infoStringBuffer.append("昨天");
				} else {
					infoStringBuffer.append(normalizeTime(timeInMillis));
				}
				
			} else {
				infoStringBuffer.append(normalizeTime(timeInMillis));
			}
		} else {
			// Different years print the year difference plus a suffix, e.g. a difference of 2
			// prints 2 before the suffix, whatever the month.
			infoStringBuffer.append((currentYear - myYear) + "年前");
		}
		
		textView.setText(infoStringBuffer.toString());
	}
	
	public void setText(String info) {
		textView.setText(info);
	}

}
