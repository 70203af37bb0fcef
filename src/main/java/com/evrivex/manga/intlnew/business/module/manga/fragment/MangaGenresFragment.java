/*
 * Shows the manga genres of the current source as a grid and lets the user change source or open
 * the titles of one genre. onCreateView binds the views, attaches the adapter to the empty genres
 * list, starts retrieveData and reports a page view. A categories response is handled by
 * notifyDataSetChanged, which filters the categories by the saved genres setting, and a failure by
 * onRequestFailed, which shows the network prompt; the retry button hides the prompt, shows the
 * loading view and retrieves again.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.cache.keys.CacheKeys;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.CategoriesDetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.MangaCategoriesAdapter;
import com.evrivex.manga.intlnew.business.module.setting.activity.MangaSourceActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.custom.CustomGridView;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MangaGenresFragment extends BaseFragment {
	private TextView sourceView;
	private TextView changeSourceView;
	private CustomGridView genresGridView;
	private MangaCategoriesAdapter genresAdapter;
	private ScrollView genresScrollView;
	private LinearLayout networkPromptView;
	private Button retryButton;
	private List<JsonTO> genres;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.manga_categories_fragment,  null);
		layoutInflater = inflater;
		initParams(view);
		initGridView();
		retrieveData();
		AnalyticsReporter.reportAction(context, "page", "genres", 1, "read");
		return view;
	}

	private void initParams(View view) {
		sourceView = (TextView) view.findViewById(R.id.manga_categories_source);
		changeSourceView = (TextView) view.findViewById(R.id.manga_categories_change_source);
		genresGridView = (CustomGridView) view.findViewById(R.id.mangaCategoriesGV);
		genresScrollView = (ScrollView) view.findViewById(R.id.manga_genres_scrollview);
		networkPromptView = (LinearLayout) view.findViewById(R.id.default_network_prompt_view);
		retryButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
		
		// initGridView passes this list to the adapter, so initParams must run before it.
		genres = new ArrayList<JsonTO>();
		
		// The first character of the site path is dropped before the source name is looked up, so
		// "/abc" becomes "abc"; an empty path would make substring throw.
		String sitePath = BaseApplication.getInstance().getSitePath().substring(1);
		String source = DeviceInfo.getSourceName(sitePath);
		sourceView.setText(getString(R.string.source) + " " + source);
		changeSourceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MangaSourceActivity.class);
				startActivity(intent);
			}
		});
		
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				networkPromptView.setVisibility(View.GONE);
				genresScrollView.setVisibility(View.GONE);
				// The loading view belongs to the hosting activity, not to this fragment's layout.
				activity.loadingView.setVisibility(View.VISIBLE);
				// Called with true before retrieving again, so that retrieveData's requestFailed
				// check can let the retry through.
				BookInfoStore.isPublishPass(activity, true);
				retrieveData();
			}
		});
	}
	
	private void initGridView(){
		genresAdapter = new MangaCategoriesAdapter(activity, genres);
		genresGridView.setAdapter(genresAdapter);
		genresGridView.setOnItemClickListener(itemClickListener);
	}
	
	private void retrieveData(){
		// With no network, or once BookInfoStore.requestFailed is set, no request is made and the
		// network prompt replaces the grid.
		if (NetworkChecker.isNetworkAvailable(activity) && !BookInfoStore.requestFailed) {
			new RetrieveDataService(MangaGenresFragment.this).fetchData("http://b.comicapi.example/mangaapi/android/manga/categories" + BaseApplication.getInstance().getSitePath(), 
					"0", CacheKeys.mangaCategories, CacheKeys.trueFlag);
		}else{
			networkPromptView.setVisibility(View.VISIBLE);
			genresScrollView.setVisibility(View.GONE);
			activity.loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyDataSetChanged(JsonTO tempJsonTO, int flag) {
		// The grid is shown and the loading view hidden even when the response has no children, in
		// which case no items are added.
		networkPromptView.setVisibility(View.GONE);
		genresScrollView.setVisibility(View.VISIBLE);
		activity.loadingView.setVisibility(View.GONE);
		
		if(tempJsonTO != null && tempJsonTO.getChild() != null){
			List<JsonTO> genreList = new ArrayList<JsonTO>();
			List<JsonTO> traversalList = new ArrayList<JsonTO>();
			// The genres setting decides the grid contents: empty shows every category, "0" adds
			// an empty list, and any other value is read as a JSON list of JsonTO whose ids select
			// categories.
			String genresSetting = (String)SharedPrefs.getDefaultPreference(getActivity(), PrefKeys.KEY_GENRES_SETTING, "");
			Type ty = new TypeToken<List<JsonTO>>() {}.getType();
			if(!"".equals(genresSetting) && genresSetting != null){
		    	if("0".equals(genresSetting)){
		    		genresAdapter.addItems(genreList);
		    	}else{
		    		List<JsonTO> tempGenreList = new Gson().fromJson(genresSetting,ty);
		    		// Categories keep the server's order and the break adds each one at most once,
		    		// so server [A, B, C] with saved [C, A, A] gives [A, C].
		    		for (int i = 0; i < tempJsonTO.getChild().size(); i++) {
		    			for (int j = 0; j < tempGenreList.size(); j++) {
		    				if(tempJsonTO.getChild().get(i).getId().equals(tempGenreList.get(j).getId())){
		    					genreList.add(tempJsonTO.getChild().get(i));
		    					break;
		    				}
		    			}
					}
					genresAdapter.addItems(genreList);
		    	}
		    }else{
		    	genresAdapter.addItems(tempJsonTO.getChild());
		    }
		}
	}

	@Override
	public void onRequestFailed(String cacheKey) {
		networkPromptView.setVisibility(View.VISIBLE);
		genresScrollView.setVisibility(View.GONE);
		activity.loadingView.setVisibility(View.GONE);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), CategoriesDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(ExtraKeys.EXTRA_TITLE, genres.get(position).getTitle());
			bundle.putString(ExtraKeys.EXTRA_CATEGORY, genres.get(position).getTitle());
			bundle.putInt(ExtraKeys.EXTRA_PAGE_NUM, ExtraKeys.EXTRA_DEFAULT_VALUE);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
}
