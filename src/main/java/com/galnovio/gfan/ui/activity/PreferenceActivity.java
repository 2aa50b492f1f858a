/*
 * Builds the settings screen: a list of seventeen rows (switches, navigation rows and four
 * separator rows), each held as a HashMap and bound through AppListAdapter, with a version footer
 * below. Each switch reads its starting state from the shared Session and writes changes straight
 * back to it, often also sending a statistics event through MarketAPI.ClientEventReport. Row
 * positions are hard-coded in three places: the order rows are added in onCreate, the checkbox
 * binder, and the item click handler, so inserting or removing a row means renumbering all three.
 * The auto-install switch at row 5 is only enabled after checkRoot's background check succeeds.
 */
package com.galnovio.gfan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.StatisticsConstants;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BaseActivity;
import com.galnovio.gfan.ui.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PreferenceActivity extends BaseActivity {

	private final static String TAG = PreferenceActivity.class.getSimpleName();
	/**
	 * Map keys shared by every row map and by the adapter's from/to mapping; a separator row
	 * instead carries only the "place_holder" key.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_SUMMARY = "summary";
	private static final String KEY_CHECKED = "checked";
	protected Session mSession;
	private ListView mList;
	private AppListAdapter mAdapter;
	/**
	 * Install-location choices for the dialog opened from row 6; the index of the chosen entry (0,
	 * 1 or 2) is the value stored with setAppPosition.
	 */
	private final CharSequence[] items = { "应用默认位置", "优先安装到手机内存", "优先安装至SD卡(推荐)" };
	/**
	 * Choice made in the install-location dialog; it is written to Session only when OK is
	 * pressed.
	 */
	private int appItem;
	/**
	 * Result of the background root check, written by checkRoot's worker thread and read by the
	 * row 5 click handler; it stays false until that check reports success.
	 */
	private boolean isRoot;
	/**
	 * Checkbox of the auto-install row (position 5), captured by the view binder so checkRoot can
	 * enable or disable it.
	 */
	private CheckBox mCheckBox;

	// 获取ROOT权限

	public void checkRoot() {
		// Disables the switch before the thread starts, so the user cannot toggle auto-install
		// while the result is pending.
		mCheckBox.setBackgroundResource(R.drawable.default_cb);
		mCheckBox.setClickable(false);
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread; view changes below are therefore posted back to the
				// checkbox's UI thread.
				isRoot = Utils.getRootAhth();
				if (isRoot) {

					if (PreferenceActivity.this.mCheckBox != null) {
						PreferenceActivity.this.mCheckBox.post(new Runnable() {
							public void run() {
								PreferenceActivity.this.mCheckBox
										.setBackgroundResource(R.drawable.switcher);
								PreferenceActivity.this.mCheckBox
										.setClickable(true);
							}
						});
					}

				} else {
					// Without root, the stored auto-install setting is forced off. When the posted
					// runnable later unchecks a checked box, the listener attached in the binder
					// is already in place, so that change also passes through onCheckedChanged.
					mSession.setAutoInstall(false);
					if (PreferenceActivity.this.mCheckBox != null) {
						PreferenceActivity.this.mCheckBox.post(new Runnable() {
							public void run() {
								PreferenceActivity.this.mCheckBox
										.setBackgroundResource(R.drawable.default_cb);
								PreferenceActivity.this.mCheckBox
										.setChecked(false);
								PreferenceActivity.this.mCheckBox
										.setClickable(false);

							}
						});
					}

				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preference_layout);

		Log.e(TAG, "onCreate");
		mSession = Session.get(getApplicationContext());

		// Rows are collected in list order; the comments before each row mark its position, which
		// the binder and the click handler depend on.
		mList = (ListView) this.findViewById(android.R.id.list);
		ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item;
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_not_download_image));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_not_download_image_summary));
		// Position 0.
		item.put(KEY_CHECKED, mSession.isStopDownloadImage());
		listData.add(item);

		// placeholder
		item = new HashMap<String, Object>();
		// Position 1 is a separator; the adapter renders rows with this key using the placeholder
		// layout set below.
		item.put("place_holder", true);
		listData.add(item);

		// app download
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_download_delete));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_download_delete_summary));
		// Position 2; changes are saved with setAlertInstall.
		item.put(KEY_CHECKED, mSession.isAlertInstall());
		listData.add(item);

		// app download_2g3g
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_download_2g3g_alert));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_download_2g3g_alert_summary));
		// Position 3.
		item.put(KEY_CHECKED, mSession.isAlert2g3g());
		listData.add(item);

		// delete after installation
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_delete_after_installation));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_delete_after_installation_summary));
		// Position 4.
		item.put(KEY_CHECKED, mSession.isAutoDelete());
		listData.add(item);

		// app autoInstalled
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_autoInstalled));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_autoInstalled_summary));
		// Position 5, the root-dependent auto-install switch.
		item.put(KEY_CHECKED, mSession.isAutoInstall());
		listData.add(item);

		// app position
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_position));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_position_summary));
		// Position 6 opens the install-location choice; its checkbox is shown as an arrow, so this
		// true value is never used as a check state.
		item.put(KEY_CHECKED, true);
		listData.add(item);

		// placeholder
		item = new HashMap<String, Object>();
		item.put("place_holder", true);
		// Position 7 is a separator.
		listData.add(item);

		// app autoUpdate
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_autoUpdate));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_autoUpdate_summary));
		// Positions 8, 9 and 10 follow.
		item.put(KEY_CHECKED, mSession.isAutoUpdate());
		listData.add(item);

		// app zeroUpdate
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_zeroflowupdate));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_zeroflowupdate_summary));
		item.put(KEY_CHECKED, mSession.isZeroUpdate());
		listData.add(item);

		// app update alerts
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_updateAlerts));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_updateAlerts_summary));
		item.put(KEY_CHECKED, mSession.isNotificationUpdateApps());
		listData.add(item);

		// placeholder
		item = new HashMap<String, Object>();
		// Position 11 is a separator.
		item.put("place_holder", true);
		listData.add(item);

		// app whitelist
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_whitelist));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_whitelist_summary));
		// Position 12 opens WhiteListActivity and, like position 6, shows an arrow instead of a
		// check state.
		item.put(KEY_CHECKED, true);
		listData.add(item);

		// game auto into whitelist
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_game_auto_into_whitelist));
		// Position 13 has no summary entry, so nothing is mapped to its summary view.
		item.put(KEY_CHECKED, mSession.isGameAutoIntoWhiteList());
		listData.add(item);

		// game speed up
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_app_game_speed_up));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_app_game_speed_up_summary));
		// Position 14.
		item.put(KEY_CHECKED, mSession.isGameSpeedUp());
		listData.add(item);

		// placeholder
		item = new HashMap<String, Object>();
		// Position 15 is a separator; position 16, the last row, follows.
		item.put("place_holder", true);
		listData.add(item);

		// suspensionWindow
		item = new HashMap<String, Object>();
		item.put(KEY_NAME, getString(R.string.pref_market_suspensionWindow));
		item.put(KEY_SUMMARY, getString(R.string.pref_market_suspensionWindow_summary));
		item.put(KEY_CHECKED, mSession.isFloatWindowSet());
		listData.add(item);

		// Keys and view ids are paired by index: name to tv_name, summary to android.R.id.summary,
		// checked flag to android.R.id.checkbox.
		mAdapter = new AppListAdapter(getApplicationContext(), listData, R.layout.activity_preference_checkbox_item,
				new String[] { KEY_NAME, KEY_SUMMARY, KEY_CHECKED }, new int[] { R.id.tv_name, android.R.id.summary,
						android.R.id.checkbox });

		mAdapter.setContainsPlaceHolder(true);
		mAdapter.setPlaceHolderResource(R.layout.activity_install_nessary_list_separator);
		mAdapter.setViewBinder(new AppListAdapter.ViewBinder() {
			// Handles only the checkbox view; textRepresentation carries the row's KEY_CHECKED
			// value.
			public boolean setViewValue(View view, Object data, int position, Object textRepresentation) {
				if (view.getId() == android.R.id.checkbox) {
					final CheckBox checkBox = (CheckBox) view;
					int id = (Integer) checkBox.getTag();
					// Positions 6 and 12 are navigation rows, so their checkbox is restyled as an
					// arrow rather than set from data.
					if (position == 6) {
						checkBox.setBackgroundResource(R.drawable.whitelist_arrow);
					} else if (position == 12) {
						checkBox.setBackgroundResource(R.drawable.whitelist_arrow);
					} else if (position == 5) {
						PreferenceActivity.this.mCheckBox = checkBox;
						PreferenceActivity.this.checkRoot();
					} else {
						// Removes any earlier listener before setting the checked state, so
						// binding a reused view does not fire the previous row's listener and
						// write a wrong value into Session.
						checkBox.setOnCheckedChangeListener(null);
						checkBox.setChecked((Boolean) textRepresentation);
					}
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The tag is compared against the row positions listed in onCreate,
							// e.g. 16 is the floating-window row.
							int id = (Integer) buttonView.getTag();
							((HashMap<String, Object>) data).put(KEY_CHECKED, isChecked);
							if (id == 0) {
								mSession.setStopDownloadImage(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_NO_IMAGE_CLICK, null, isChecked);
							} else if (id == 2) {
								mSession.setAlertInstall(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_DOWNLOAD_INSTALL_CLICK, null, isChecked);
							} else if (id == 3) {
								mSession.setAlert2g3(isChecked);
							} else if (id == 6) {
								checkBox.setBackgroundResource(R.drawable.whitelist_arrow);
							} else if (id == 4) {
								mSession.setAutoDelete(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_DELATE_APK_CLICK, null, isChecked);
							} else if (id == 5) {
								mSession.setAutoInstall(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_ROOT_INSTALL_CLICK, null, isChecked);
							} else if (id == 8) {
								mSession.setAutoUpdate(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_AUTO_UPDATE_CLICK, null, isChecked);
							} else if (id == 9) {
								mSession.setZeroUpdate(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_BACKGROUND_UPDATE_CLICK, null, isChecked);
							} else if (id == 10) {
								mSession.setNotificationUpdateApps(isChecked);
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_UPDATE_REMIND_CLICK, null, isChecked);
							} else if (id == 12) {
								checkBox.setBackgroundResource(R.drawable.whitelist_arrow);
							} else if (id == 13) {
								mSession.setGameAutoIntoWhiteList(isChecked);
								// Only switching this on triggers initWhiteList; switching it off
								// just saves the flag.
								if (isChecked) {
									Utils.initWhiteList(getApplicationContext());
								}
							} else if (id == 14) {
								mSession.setGameSpeedUp(isChecked);
								// Game speed-up and the floating window (below) each start or stop
								// their helper to match the new state right away.
								if (isChecked) {
									Utils.startGameMonitor(getApplicationContext());
								} else {
									Utils.stopGameMonitor(getApplicationContext());
								}
							} else if (id == 16) {
								mSession.setFloatWindow(isChecked);
								if (isChecked) {
									Utils.startFloatWindow(getApplicationContext(), true);
								} else {
									Utils.stopFloatWindow(getApplicationContext());
								}
								MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
										StatisticsConstants.EVENT_WINDOW_CLICK, null, isChecked);
							}
						}
					});
					return false;
				}
				return false;
			}
		});

		// Footer added after the 17 rows, so it sits at list position 17, which the click handler
		// ignores.
		View mFooterView = View.inflate(this, R.layout.activity_preference_version_item, null);
		TextView mVersionName = (TextView) mFooterView.findViewById(R.id.tv_verson_name);
		// Shows the version as "V" followed by Session's version name, for example "V" and "3.1"
		// give "V3.1".
		mVersionName.setText("V" + mSession.getVersionName());

		// The footer is added before setAdapter is called.
		mList.addFooterView(mFooterView);

		mList.setAdapter(mAdapter);
		mList.setDividerHeight(0); // 去掉下划线.

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match the rows built above; separators, the footer and switch rows
				// have no case here.
				switch (position) {
				case 12: // WhiteList
					Intent intent = new Intent();
					intent.setClass(PreferenceActivity.this, WhiteListActivity.class);
					MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
							StatisticsConstants.EVENT_WHITELIST_CLICK, null);
					startActivity(intent);
					break;
				case 5:
					// Reads the flag from checkRoot's thread; until that check succeeds, tapping
					// the row shows a toast.
					if (!isRoot) {
						Utils.makeEventToast(PreferenceActivity.this,
								getString(R.string.pref_market_app_autoInstalled_summary_Toast), false);
					}
					break;

				case 6:
					// 提交安装位置的点击事件。
					MarketAPI.ClientEventReport(PreferenceActivity.this, StatisticsConstants.PAGE_PREFERENCE,
							StatisticsConstants.EVENT_INSTALL_LOCATION_CLICK, null);

					// When auto-install is off, the location is reset to 0 and no choice is
					// offered.
					if (!mSession.isAutoInstall()) { // 如果没打开自动安装
						// 默认位置
						mSession.setAppPosition(0);
						Utils.makeEventToast(PreferenceActivity.this,
								getString(R.string.pref_market_app_position_summary), false);
					} else { // 如果已经打开了自动安装
						// Resets the pending choice to the saved value each time, so a choice left
						// by an earlier cancelled dialog is not saved by OK.
						appItem = mSession.getAppPosition();
						new AlertDialog.Builder(PreferenceActivity.this)
								.setTitle(getString(R.string.pref_market_Installed))
								.setSingleChoiceItems(items, mSession.getAppPosition(),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												MarketAPI.ClientEventReport(PreferenceActivity.this,
														StatisticsConstants.PAGE_PREFERENCE, StatisticsConstants.EVENT_INSTALL_LOCATION_CLICK,
														null, "" + items[which]);
												// Only records the pick. For example, with position
												// 2 saved, tapping entry 1 and then Cancel keeps 2,
												// while OK saves 1.
												appItem = which;
											}
										})
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										// Saves whatever entry was last picked, or the opening
										// value if none was tapped.
										mSession.setAppPosition(appItem);
									}
								})
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create().show();
					}

					break;

				}
			}
		});

	}

	@Override
	protected int getPageCode() {
		// Always returns 0 for this screen.
		return 0;
	}

	@Override
	protected void onStart() {
		// onStart and onResume only defer to BaseActivity.
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
