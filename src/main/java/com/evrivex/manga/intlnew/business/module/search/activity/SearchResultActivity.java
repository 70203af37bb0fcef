/*
 * Shows the results of one name search. initParams reads the query from the launching intent,
 * prepareActionBar puts it in the action bar, and onCreate clears the KEY_SEARCH_OTHER_MANGA
 * preference and sends an encoded search request for the current site path. Success and failure
 * both replace the content with a SearchResultMangaFragment that gets the stored result under key
 * "0" and an isFailed flag.
 */
package com.evrivex.manga.intlnew.business.module.search.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.search.fragment.SearchResultMangaFragment;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SearchResultActivity extends BaseActivity {

	private String query;
	private FragmentManager fragmentManager;
	private int responseCount = 0;
	/**
	 * Responses keyed by their index as a string; the fragment reads key "0", the index passed
	 * with the request.
	 */
	private Map<String, JsonTO> results = new HashMap<String, JsonTO>();
	private Bundle extras;

	@Override
	protected int setContentLayout() {
		return R.layout.activity_search_result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: prepareActionBar and criteriaEncode both use query, and a launch without
		// EXTRA_INPUT_CRITERIA leaves it null, which makes criteriaEncode throw.
		initParams();
		prepareActionBar();
		SharedPrefs.putDefaultPreference(
				SearchResultActivity.this,
				PrefKeys.KEY_SEARCH_OTHER_MANGA,
				false);
		String criteria = criteriaEncode(query);
		RetrieveDataService retrieveDataService = new RetrieveDataService(this);
		retrieveDataService.requestData("http://api.comicapp.example/mangaapi/android/common/searchByName" + BaseApplication.getInstance().getSitePath() + "/" + criteria, "0");
	}

	/**
	 * Turns spaces into "+", strips slashes, dots and backslashes, then URL-encodes; "one
	 * piece/vol.1" becomes "one+piecevol1" and then "one%2Bpiecevol1". If encoding throws, the
	 * stripped but unencoded text is returned.
	 */
	private String criteriaEncode(String criteria) {
		String str = criteria.replaceAll(" ", "+").replaceAll("/", "").replaceAll("\\.", "").replaceAll("\\\\", "");
		try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

	private void initParams() {
		extras = getIntent().getExtras();
		if (extras != null) {
			query = extras.getString(ExtraKeys.EXTRA_INPUT_CRITERIA);
		}
		fragmentManager = getSupportFragmentManager();
	}

	private void prepareActionBar() {
		setupActionBarRightIcon(true, false, false, false, false, false);
		setActionTile("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		searchCriteriaText.setVisibility(View.VISIBLE);
		searchCriteriaText.setText(getString(R.string.search) + query);
	}

	/**
	 * On failure nothing is stored, so the fragment gets a null result under key "0" together with
	 * isFailed true.
	 */
	private void initRadioGroup(boolean isFailed) {
		Fragment fManga = new SearchResultMangaFragment();
		Bundle args = new Bundle();
		args.putSerializable(ExtraKeys.EXTRA_JSON_TO, getSearchResult("0"));
		args.putBoolean("isFailed", isFailed);
		fManga.setArguments(args);
		// commitAllowingStateLoss lets the replace go through even after the activity's state has
		// been saved.
		fragmentManager.beginTransaction().replace(R.id.searchResultContent, fManga).commitAllowingStateLoss();
    }

	@Override
	public void notifyDataSetChanged(JsonTO jto, int idx) {
		responseCount++;
		results.put(idx + "", jto);
		loadingView.setVisibility(View.GONE);
		// Skips the fragment transaction once the activity is finishing.
		if (!this.isFinishing()) {
			initRadioGroup(false);
		}
	}

	@Override
	public void onRequestFailed(String url) {
		responseCount++;
		loadingView.setVisibility(View.GONE);
		if (!this.isFinishing()) {
			initRadioGroup(true);
		}
	}

	private JsonTO getSearchResult(String key) {
		return results.get(key);
	}

}
