/*
 * A custom alert dialog that inflates one fixed layout with title, middle and button areas, and
 * sizes its window to the display width minus a margin. Builder setters record each choice in a
 * private AlertParams. create() or create2() then builds the dialog with the default or an
 * alternate theme and calls AlertParams.apply, which fills in and shows only the areas whose
 * values were set. create() or create2() also copies the cancel and key settings onto the dialog.
 * The button clicks wired in apply call the matching listener and dismiss the dialog.
 */
package com.galnovio.gfan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.util.Utils;

public class AlertDialogS extends Dialog {

	private final LinearLayout mLinearLayoutTop;
	private final ImageView mImageViewTitleIcon;
	private final TextView mTextViewTitle;

	private final LinearLayout mLinearLayoutMiddle;
	private final TextView mTextViewMiddle;
	private final LinearLayout mLinearLayoutBottom;
	/**
	 * Public so callers can change the buttons after create(); apply sets their text, visibility
	 * and click handlers.
	 */
	public final Button mButtonLeft;
	public final Button mButtonMiddle;
	public final Button mButtonRight;

	private final View mViewDevider;
	
	private final View button_left_line;
	private final View button_middle_line;

	public AlertDialogS(Context context) {
		this(context, R.style.DialogTheme_Dialog_Alert);
	}

	public AlertDialogS(Context context, int theme) {
		super(context, theme);

		setContentView(R.layout.dialog_alert);
		
        // The margin is taken off the display width below; e.g. a margin of 180 on a 1080-wide
        // display gives a 900-wide window.
        int margin = Utils.dip2px(context,60);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// The width is fixed here, while the height wraps content so the dialog grows with its
		// text and buttons.
		params.width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth()
				- margin;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		
		
		// Each view is looked up once and kept in a final field that AlertParams.apply reaches
		// directly. apply only sets text and turns views visible, so the layout's own default
		// visibility decides how an unset area looks.
		mLinearLayoutTop = (LinearLayout) findViewById(R.id.linearlayout_top);
		mImageViewTitleIcon = (ImageView) findViewById(R.id.imageview_title_icon);
		mTextViewTitle = (TextView) findViewById(R.id.textview_title);

		mLinearLayoutMiddle = (LinearLayout) findViewById(R.id.linearlayout_middle);
		mTextViewMiddle = (TextView) findViewById(R.id.textview_middle);

		mLinearLayoutBottom = (LinearLayout) findViewById(R.id.linearlayout_bottom);
		mButtonLeft = (Button) findViewById(R.id.button_left);
		mButtonMiddle = (Button) findViewById(R.id.button_middle);
		mButtonRight = (Button) findViewById(R.id.button_right);

		mViewDevider = findViewById(R.id.view_divider);

		button_left_line = findViewById(R.id.button_left_line);
		button_middle_line = findViewById(R.id.button_middle_line);

	}

	/**
	 * Holds one AlertParams for the builder's lifetime. Every setter returns this for chaining,
	 * and each create call applies the same params to a new dialog.
	 */
	public static class Builder {
		private final AlertParams P;

		public Builder(Context context) {
			P = new AlertParams(context);
		}

		/**
		 * A theme of 0 or less falls back to the one-argument constructor and its default alert
		 * theme. apply runs after the constructor has looked up the views it touches.
		 */
		private AlertDialogS create(int theme) {
			AlertDialogS dialog;
			if (theme > 0) {
				dialog = new AlertDialogS(P.mContext, theme);
			} else {
				dialog = new AlertDialogS(P.mContext);
			}

			P.apply(dialog);
			// True unless setCancelable(false) was called, since AlertParams starts with
			// mCancelable set.
			dialog.setCancelable(P.mCancelable);
			dialog.setOnCancelListener(P.mOnCancelListener);
			// setOnKeyListener is only called when a listener was given, whereas the cancel
			// listener above is passed even when null.
			if (P.mOnKeyListener != null) {
				dialog.setOnKeyListener(P.mOnKeyListener);
			}

			return dialog;
		}

		public AlertDialogS create() {
			return create(0);
		}

		public AlertDialogS create2() {
			return create(R.style.DialogTheme_Dialog_Alert2);
		}

		public Builder setCancelable(boolean cancelable) {
			P.mCancelable = cancelable;
			return this;
		}

		public Builder setCheckBoxMesssage(int resId) {
			P.mCheckBoxMessage = P.mContext.getText(resId);
			return this;
		}

		public Builder setCheckBoxMesssage(CharSequence message) {
			P.mCheckBoxMessage = message;
			return this;
		}

		public Builder setCustomTitle(View customTitleView) {
			P.mCustomTitleView = customTitleView;
			return this;
		}

		/**
		 * apply draws the icon only for ids above zero; the default of -1 means no resource icon.
		 */
		public Builder setIcon(int iconId) {
			P.mIconId = iconId;
			return this;
		}

		public Builder setIcon(Drawable icon) {
			P.mIcon = icon;
			return this;
		}

		public Builder setMessage(int messageId) {
			P.mMessage = P.mContext.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			P.mMessage = message;
			return this;
		}

		public Builder setNegativeButton(int resId, OnClickListener listener) {
			P.mNegativeButtonText = P.mContext.getText(resId);
			P.mNegativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text,
				OnClickListener listener) {
			P.mNegativeButtonText = text;
			P.mNegativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(int resId, OnClickListener listener) {
			P.mNeutralButtonText = P.mContext.getText(resId);
			P.mNeutralButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text,
				OnClickListener listener) {
			P.mNeutralButtonText = text;
			P.mNeutralButtonListener = listener;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener listener) {
			P.mOnCancelListener = listener;
			return this;
		}

		public Builder setOnClickListener(OnClickListener listener) {
			P.mOnClickListener = listener;
			return this;
		}

		public Builder setOnKeyListener(OnKeyListener listener) {
			P.mOnKeyListener = listener;
			return this;
		}

		public Builder setPositiveButton(int resId, OnClickListener listener) {
			P.mPositiveButtonText = P.mContext.getText(resId);
			P.mPositiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text,
				OnClickListener listener) {
			P.mPositiveButtonText = text;
			P.mPositiveButtonListener = listener;
			return this;
		}

		public Builder setTitle(int titleId) {
			P.mTitle = P.mContext.getText(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			P.mTitle = title;
			return this;
		}

		/**
		 * Clears the spacing flag so apply leaves the view's own padding alone, even if spacing
		 * was given by an earlier call.
		 */
		public Builder setView(View view) {
			P.mView = view;
			P.mViewSpacingSpecified = false;
			return this;
		}

		/**
		 * The four values go straight to View.setPadding in apply, so they are in pixels.
		 */
		public Builder setView(View view, int viewSpacingLeft,
				int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
			P.mView = view;
			P.mViewSpacingSpecified = true;
			P.mViewSpacingLeft = viewSpacingLeft;
			P.mViewSpacingTop = viewSpacingTop;
			P.mViewSpacingRight = viewSpacingRight;
			P.mViewSpacingBottom = viewSpacingBottom;
			return this;
		}

		/**
		 * Always builds with create(), so this path never uses the alternate theme of create2.
		 */
		public AlertDialogS show() {
			AlertDialogS dialog = create();

			dialog.show();

			return dialog;
		}

	}

	/**
	 * Holds the builder's choices until apply copies them into a dialog. Builder.create reads the
	 * cancel and key fields itself.
	 */
	private static class AlertParams {
		public Drawable mIcon;
		/**
		 * -1 marks that no icon resource was given.
		 */
		public int mIconId = -1;
		public View mCustomTitleView;
		public CharSequence mTitle;
		public CharSequence mCheckBoxMessage;
		public CharSequence mMessage;
		public CharSequence mPositiveButtonText;
		public OnClickListener mPositiveButtonListener;
		public CharSequence mNegativeButtonText;
		public OnClickListener mNegativeButtonListener;
		public CharSequence mNeutralButtonText;
		public OnClickListener mNeutralButtonListener;
		public boolean mCancelable;
		public OnCancelListener mOnCancelListener;
		public OnKeyListener mOnKeyListener;
		public CharSequence[] mItems;
		public ListAdapter mAdapter;
		public OnClickListener mOnClickListener;
		public View mView;
		public int mViewSpacingLeft;
		public int mViewSpacingTop;
		public int mViewSpacingRight;
		public int mViewSpacingBottom;
		public boolean[] mCheckedItems;
		public boolean mIsMultiChoice;
		public boolean mIsSingleChoice;
		public int mCheckedItem = -1;
		public boolean mViewSpacingSpecified = false;
		public Cursor mCursor;
		public String mLabelColumn;
		public String mIsCheckedColumn;
		public OnPrepareListViewListener mOnPrepareListViewListener;
		public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
		public final Context mContext;
		public final LayoutInflater mInflater;
		public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;

		public AlertParams(Context context) {
			mContext = context;
			mCancelable = true;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void apply(final AlertDialogS dialog) {
			// Any of title text, a Drawable icon or an icon id of zero or more counts as a title;
			// this flag also decides the divider below.
			boolean hasTitle = mTitle != null || mIcon != null || mIconId >= 0;
			// A custom title view replaces everything in the top area and takes precedence over
			// the title text and icon, which are then not applied.
			if (mCustomTitleView != null) {
				dialog.mLinearLayoutTop.removeAllViews();
				dialog.mLinearLayoutTop.addView(mCustomTitleView);
			} else if (hasTitle) {
				if (mTitle != null) {
					dialog.mTextViewTitle.setText(mTitle);
					dialog.mTextViewTitle.setVisibility(View.VISIBLE);
				}
				if (mIcon != null) {
					dialog.mImageViewTitleIcon.setImageDrawable(mIcon);
					dialog.mImageViewTitleIcon.setVisibility(View.VISIBLE);
				}

				// The first test is implied by the second, so only positive ids are drawn. Because
				// this runs after the Drawable branch, a resource id replaces a Drawable set with
				// setIcon(Drawable).
				if (mIconId >= 0 && mIconId > 0) {
					dialog.mImageViewTitleIcon.setImageResource(mIconId);
					dialog.mImageViewTitleIcon.setVisibility(View.VISIBLE);
				}

				dialog.mLinearLayoutTop.setVisibility(View.VISIBLE);
			}

			boolean hasMessage = mMessage != null;
			if (hasMessage) {
				dialog.mTextViewMiddle.setText(mMessage);
				dialog.mTextViewMiddle.setVisibility(View.VISIBLE);
			}
			// A list source of any kind hides the message text even when a message was set.
			if (mItems != null) {
				dialog.mTextViewMiddle.setVisibility(View.GONE);
			}
			if (mCursor != null) {
				dialog.mTextViewMiddle.setVisibility(View.GONE);
			}
			if (mAdapter != null) {
				dialog.mTextViewMiddle.setVisibility(View.GONE);
			}
			boolean hasView = mView != null;
			// Replaces whatever the middle area holds. Padding is applied only when spacing came
			// from the five-argument setView.
			if (hasView) {
				dialog.mLinearLayoutMiddle.removeAllViews();
				dialog.mLinearLayoutMiddle.addView(mView);
				if (mViewSpacingSpecified) {
					mView.setPadding(mViewSpacingLeft, mViewSpacingTop,
							mViewSpacingRight, mViewSpacingBottom);
				}
			}

			// Since && binds tighter than ||, the divider shows only when a title sits above a
			// message or a custom view. e.g. a dialog with only a title, or only a message, gets
			// no divider.
			if (hasTitle && hasMessage || hasTitle && hasView) {
				dialog.mViewDevider.setVisibility(View.VISIBLE);
			}

			// The positive button maps to the right slot, the negative to the left and the neutral
			// to the middle.
			boolean hasButton = mPositiveButtonText != null
					|| mNegativeButtonText != null
					|| mNeutralButtonText != null;
			if (hasButton) {
				if (mPositiveButtonText != null) {
					dialog.mButtonRight.setText(mPositiveButtonText);
					dialog.mButtonRight.setVisibility(View.VISIBLE);
					dialog.mButtonRight
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (mPositiveButtonListener != null) {
										mPositiveButtonListener.onClick(dialog,
												DialogInterface.BUTTON_POSITIVE);
									}
									// Positive and negative call their listener first and then
									// dismiss, while the neutral handler below dismisses first and
									// then calls its listener.
									dialog.dismiss();
								}
							});
				}

				if (mNegativeButtonText != null) {
					dialog.mButtonLeft.setText(mNegativeButtonText);
					dialog.mButtonLeft.setVisibility(View.VISIBLE);
					dialog.mButtonLeft
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (mNegativeButtonListener != null) {
										mNegativeButtonListener.onClick(dialog,
												DialogInterface.BUTTON_NEGATIVE);
									}
									dialog.dismiss();
								}
							});
				}

				if (mNeutralButtonText != null) {
					dialog.mButtonMiddle.setText(mNeutralButtonText);
					dialog.mButtonMiddle.setVisibility(View.VISIBLE);
					dialog.mButtonMiddle
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									if (mNeutralButtonListener != null) {
										mNeutralButtonListener
												.onClick(
														dialog,
														DialogInterface.BUTTON_NEUTRAL);
									}
								}
							});
				}

				// The left separator shows when the left button has any neighbour, and the middle
				// one only when both the middle and right buttons show. e.g. negative plus
				// positive shows just the left line, and all three buttons show both lines.
				if (mNegativeButtonText != null
						&& (mPositiveButtonText != null || mNeutralButtonText != null)) {
					dialog.button_left_line.setVisibility(View.VISIBLE);
				}

				if (mNeutralButtonText != null && mPositiveButtonText != null) {
					dialog.button_middle_line.setVisibility(View.VISIBLE);
				}

				// The bottom area becomes visible only when at least one button text was set.
				dialog.mLinearLayoutBottom.setVisibility(View.VISIBLE);
			}

		}

		public interface OnPrepareListViewListener {
			void onPrepareListView(ListView listView);
		}
	}

	public void setDialogHeight(int height) {

	}

}
