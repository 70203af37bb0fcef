/*
 * Lets the user choose which genres to follow from the list of manga categories, and saves that
 * choice as a preference. The categories are requested with caching. When they arrive, each one's
 * status is set from the saved preference. An empty value there means all genres are selected, 0
 * means none, and any other value is a JSON list of the selected genres, matched by id. The grid
 * adapter holds the statuses while the user edits them, and the done action writes back the genres
 * with status 1.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.cache.keys.CacheKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.manga.adapter.GenresAdapter;
import com.evrivex.manga.intlnew.custom.CustomGridView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class GenresSettingActivity extends BaseActivity {

	private LinearLayout networkPromptLayout;

	private Button refreshButton;

	private CustomGridView gridView;

	private ScrollView scrollView;

	private GenresAdapter genresAdapter;

	/** genres list **/
	private List<JsonTO> genres;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		String title = res.getString(R.string.set_genres);
		setupActionBarRightIcon(true, false, false, false, false, false, true, false);
		setActionTile(title);

		// Saves the genres whose status is 1 as JSON, or 0 when none is, then finishes with result
		// code 10012. An empty adapter finishes without saving or setting a result.
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<JsonTO> adapterList = genresAdapter.getGenres();
				if (adapterList.isEmpty()) {
					finish();
					return;
				}
				List<JsonTO> hasSelectedTags = new ArrayList<JsonTO>();
				for (JsonTO to : adapterList) {
					if ("1".equals(to.getStatus())) {
						hasSelectedTags.add(to);
					}
				}

				String str = new Gson().toJson(hasSelectedTags);

				if (hasSelectedTags.size() <= 0) {
					str = "0";
				}

				SharedPrefs.putDefaultPreference(getActivity(), PrefKeys.KEY_GENRES_SETTING, str);
				setResult(10012);
				finish();
			}
		});

		initParams();
		initGridView();
		retrieveData();
	}

	private void retrieveData() {
		// When offline, or when BookInfoStore reports a failed request, the network prompt is
		// shown and no request is sent.
		if (!NetworkChecker.isNetworkAvailable(getActivity()) || BookInfoStore.requestFailed) {
			networkPromptLayout.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			getActivity().loadingView.setVisibility(View.GONE);
			return;
		}

		String url = "http://b.manga-service.example/mangaapi/android/manga/categories"
				+ BaseApplication.getInstance().getSitePath();
		RetrieveDataService ds = new RetrieveDataService(this);
		ds.requestWithCache(url, "0", CacheKeys.mangaCategories, CacheKeys.trueFlag);
	}

	private void initParams() {
		gridView = (CustomGridView) findViewById(R.id.mangaCategoriesSettingGV);
		scrollView = (ScrollView) findViewById(R.id.manga_genres_setting_scrollview);
		networkPromptLayout = (LinearLayout) findViewById(R.id.default_network_prompt_view);
		refreshButton = (Button) networkPromptLayout.findViewById(R.id.default_network_prompt_refresh_btn);
		genres = new ArrayList<JsonTO>();

		// Retries through retrieveData, which shows the prompt again if the same checks still
		// fail.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				networkPromptLayout.setVisibility(View.GONE);
				scrollView.setVisibility(View.GONE);
				getActivity().loadingView.setVisibility(View.VISIBLE);
				BookInfoStore.isPublishPass(getActivity(), true);
				retrieveData();
			}
		});
	}

	private void initGridView() {
		genresAdapter = new GenresAdapter(getActivity());
		gridView.setAdapter(genresAdapter);
	}

	@Override
	public void notifyDataSetChanged(JsonTO jsonTO, int actionCode) {
		networkPromptLayout.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		getActivity().loadingView.setVisibility(View.GONE);

		List<JsonTO> tempList = new ArrayList<JsonTO>();
		String setting = (String) SharedPrefs.getDefaultPreference(getActivity(), PrefKeys.KEY_GENRES_SETTING, "");
		if ("".equals(setting) || setting == null) {
			for (JsonTO to : jsonTO.getChild()) {
				to.setStatus("1");
			}
		} else {
			if ("0".equals(setting)) {
				for (JsonTO to : jsonTO.getChild()) {
					to.setStatus("0");
				}
			} else {
				tempList = new Gson().fromJson(setting, new TypeToken<List<JsonTO>>() {
				}.getType());
				// For each genre, a matching saved id sets status 1 and stops the inner loop,
				// while each non-matching saved entry before it sets the status to empty. With
				// saved ids 3 and 7, genre 7 is cleared at index 0 and then set to 1 at index 1,
				// while genre 5 ends empty. An empty saved list leaves every status as the
				// response had it.
				for (int i = 0; i < jsonTO.getChild().size(); i++) {
					for (int j = 0; j < tempList.size(); j++) {
						if (jsonTO.getChild().get(i).getId().equals(tempList.get(j).getId())) {
							jsonTO.getChild().get(i).setStatus("1");
							break;
						} else {
							jsonTO.getChild().get(i).setStatus("");
						}
					}

				}
			}
		}

		// The adapter receives the whole response with the statuses now set.
		genresAdapter.addChildGenres(jsonTO);
	}

	@Override
	public void onRequestFailed(String msg) {
		// Any failure swaps the grid for the network prompt, whose refresh button retries.
		networkPromptLayout.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		getActivity().loadingView.setVisibility(View.GONE);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_genres_setting;
	}
}
