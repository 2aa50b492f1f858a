/*
 * Shows a search fragment and stacks one result fragment on top of it, tagged by result kind.
 * replaceResultFragment adds a result fragment to the shared container; onBack and onBackPressed
 * remove it again, restore the search title and restart the base fragment, or fall back to normal
 * back handling when no result fragment is shown.
 */
package com.galnovio.gfan.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.activity.base.BaseFragmentActivity;
import com.galnovio.gfan.ui.fragment.SearchAnnexResultFragment;
import com.galnovio.gfan.ui.fragment.SearchFragment;
import com.galnovio.gfan.ui.fragment.SearchResultFragment;

public class SearchActivity extends BaseFragmentActivity {
	
	public static final String SEARCH_RESULT_FRAGMENT = "search_result_fragment";
	
	public static final String SEARCH_ANNEX_RESULT_FRAGMENT = "search_annex_result_fragment";
	
	@Override
	protected int getPageCode() {
		return 0;
	}

	@Override
	protected Fragment createFragment() {
		return new SearchFragment();
	}

	@Override
	public void onBack(View view) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment searchFragment = fm.findFragmentByTag(SEARCH_RESULT_FRAGMENT);
		Fragment searchAnnexFragment = fm.findFragmentByTag(SEARCH_ANNEX_RESULT_FRAGMENT);
		// If both result fragments exist, one press removes only the plain result fragment; the
		// annex one needs a second press.
		if (searchFragment != null || searchAnnexFragment != null) {
			// drop the result page and go back to the search page
			fm.beginTransaction().remove(searchFragment == null ? searchAnnexFragment : searchFragment).commitAllowingStateLoss();
			setTitle(R.string.label_search);
			mFragment.onStart();
		} else {
			super.onBackPressed();
		}
	}
	
	public void replaceResultFragment(Bundle args, String type) {
		if (!TextUtils.isEmpty(type)) {
			FragmentManager fm = getSupportFragmentManager();
			// A type whose fragment is already attached is ignored, so repeated calls keep the
			// existing fragment and its original args.
			if (fm.findFragmentByTag(type) == null) {
				Fragment f = null;
				if (SEARCH_RESULT_FRAGMENT.equals(type)) {
					f = Fragment.instantiate(this, SearchResultFragment.class.getName(), args);
				} else if (SEARCH_ANNEX_RESULT_FRAGMENT.equals(type)) {
					// Only the annex kind changes the title here.
					setTitle(R.string.home_search_annex);
					f = Fragment.instantiate(this, SearchAnnexResultFragment.class.getName(), args);
				} else {
					// Any other non-empty type adds nothing.
					return;
				}
				fm.beginTransaction().add(R.id.fragment_container, f, type).commitAllowingStateLoss();
			}
		}
	}

}
