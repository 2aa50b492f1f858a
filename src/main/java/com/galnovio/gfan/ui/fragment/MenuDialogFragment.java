/*
 * Builds one of two update dialogs, chosen by the type stored in the fragment arguments. Type 2
 * offers a found update, naming it and listing its description. Type 5 offers to install the
 * downloaded one. Each button sends a broadcast with its own action and calls removeDialog(5) on
 * the activity; any other type falls back to DialogFragment's default dialog.
 */
package com.galnovio.gfan.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

@SuppressLint("NewApi")
public class MenuDialogFragment extends DialogFragment {
	private int flag;
	private Session mSession;
	
	public MenuDialogFragment() {
	}

	/**
	 * Stores the type in the arguments rather than only in a field; the no-argument constructor
	 * above is the one used on re-creation.
	 */
	public MenuDialogFragment(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// the type is kept in the arguments, which survive the fragment's re-creation
		this.flag = getArguments().getInt("type");
		mSession = Session.get(getActivity());
		switch (flag) {
		case 2:
			// Strips carriage returns so that CRLF line breaks show as single breaks.
			String versionName = mSession.getUpdateVersionName();
			String versionDesc = mSession.getUpdateVersionDesc();
			if(!TextUtils.isEmpty(versionDesc)) {
				versionDesc = versionDesc.replace("\r", "");
			}
			return new AlertDialogS.Builder(getActivity())
					.setIcon(R.drawable.ic_dialog_info)
					.setTitle(R.string.find_new_version)
					.setMessage(getString(R.string.update_prompt, versionName) + versionDesc)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									getActivity().sendBroadcast(new Intent(
											"com.galnovio.gfan.broadcast.DOWNLOAD_OPT"));
									// Dialog id 5 is removed for both types; whatever the user
									// picks is told to the rest of the app by the broadcast.
									getActivity().removeDialog(5);
								}
							})
					.setNegativeButton(R.string.btn_next_time,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									getActivity().sendBroadcast(
											new Intent(
													"com.galnovio.gfan.broadcast.REMIND_LATTER"));
									getActivity().removeDialog(5);
								}
							}).create();
		case 5:
			return new AlertDialogS.Builder(getActivity())
					.setIcon(R.drawable.ic_dialog_info)
					.setTitle(R.string.find_new_version)
					.setMessage("已经下好最新版本了，是否现在安装")
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									getActivity().sendBroadcast(new Intent(
											"com.galnovio.gfan.broadcast.UPDATE_INSTALL"));
									getActivity().removeDialog(5);
								}
							})
					.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {
							getActivity().sendBroadcast(
									new Intent("com.galnovio.gfan.broadcast.NOTHING"));
							getActivity().removeDialog(5);
						}
					}).create();

		}
		
		// Reached for any type other than 2 or 5.
		return super.onCreateDialog(savedInstanceState);
	}
}
