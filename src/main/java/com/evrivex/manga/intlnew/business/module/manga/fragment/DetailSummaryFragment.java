/*
 * Shows the summary tab of a manga's detail screen: cover, author, chapter count, status, genre,
 * tags, description, an optional advert and a preview of its comments. onCreateView binds the
 * views and reads the manga JsonTO and latest chapter from the fragment arguments in initParams,
 * then fillDataForUI writes them into the views. The comment preview is fetched asynchronously
 * through CommentApi, and its callback switches between an empty prompt and a list. The owning
 * DetailActivity must be passed in with setDetailActivity before the view is created, because taps
 * on the comment area and on list rows call back into it to switch fragments.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.base.to.AdvertInfo;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.adapter.CommentListAdapter;
import com.evrivex.manga.intlnew.business.module.search.activity.SearchResultActivity;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.custom.CustomListView;
import com.evrivex.manga.intlnew.custom.ExpandableTextView;
import com.evrivex.manga.intlnew.usertools.comment.CommentApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

import java.util.List;
import java.util.Map;

public class DetailSummaryFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	private DetailActivity detailActivity;
	private ImageView SummaryImage;
	private TextView authorView;
	private TextView chaptersView;
	private TextView statusView;
	private TextView genreView;
	private TextView tagView;
	private ExpandableTextView descriptionView;
	private TextView tagTitleView;
	private ImageView advertView;
	private RelativeLayout godiscussLayout;
	private TextView godiscussText;
	private TextView nodiscussText;
	private View commentLoadingView;
	private CustomListView commentListView;
	private JsonTO mangaInfo;
	private String chapterPosition;
	private List<CommentJsonTO> comments;
	private CommentListAdapter adapter;
	
	/**
	 * Must be called before onCreateView: initParams only wires the cover click and fetches
	 * comments when this is non-null, and onClick and onItemClick call it without a null check.
	 */
	public void setDetailActivity(DetailActivity detailActivity) {
		this.detailActivity = detailActivity;
	}


	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.manga_detail_summary_fragment,  null);
		// initParams has to run first, since it loads mangaInfo and chapterPosition from the
		// arguments that fillDataForUI reads.
		initParams(view);
		fillDataForUI();
		layoutInflater = inflater;
		return view;
	}
	
	private void initParams(View view)  {
		SummaryImage = (ImageView) view.findViewById(R.id.detailSumImg);
		authorView = (TextView) view.findViewById(R.id.detailSumAuthor);
		chaptersView = (TextView) view.findViewById(R.id.detailSumChapters);
		statusView = (TextView) view.findViewById(R.id.detailSumStatus);
		genreView = (TextView) view.findViewById(R.id.detailSumGenre);
		tagView = (TextView) view.findViewById(R.id.detailSumTag);
		tagTitleView = (TextView) view.findViewById(R.id.detailSumTagTitle);
		descriptionView = (ExpandableTextView) view.findViewById(R.id.detailSumDescContent);
		advertView = (ImageView) view.findViewById(R.id.detailSumAdvert);
		godiscussLayout = (RelativeLayout) view.findViewById(R.id.rl_detail_sum_comment_godiscuss);
		godiscussText = (TextView) view.findViewById(R.id.tv_detail_sum_comment_godiscuss);
		nodiscussText = (TextView) view.findViewById(R.id.tv_detail_sum_comment_nodiscuss);
		commentLoadingView = view.findViewById(R.id.v_detail_sum_comment_loading);
		commentListView=(CustomListView) view.findViewById(R.id.lv_detail_sum_comment_discuss);
		nodiscussText.setOnClickListener(this);
		commentListView.setOnItemClickListener(this);
		godiscussLayout.setOnClickListener(this);
		authorView.setOnClickListener(this);
		chaptersView.setOnClickListener(this);
		
		// The arguments must hold a JsonTO under this key; mangaInfo is dereferenced below and in
		// fillDataForUI without a null check.
		mangaInfo = (JsonTO) getArguments().get(ExtraKeys.EXTRA_JSON_TO);
		chapterPosition = (String) getArguments().get(ExtraKeys.EXTRA_LATEST_UPDATE_CHAPTER);
		if (detailActivity != null) {
			SummaryImage.setOnClickListener(detailActivity.clickListener);
			// DeviceInfo derives the comment key from the activity, the manga's views value and
			// its type; every callback branch hides the loading view.
			CommentApi.getInstance().fetchComments(detailActivity,
					mangaInfo.getTitle(), DeviceInfo.getCommentKey(detailActivity, mangaInfo.getViews(), mangaInfo.getType()),
					new CommentCallback() {
						
						@Override
						public void onError(Exception e) {
							// A failed fetch shows the same empty state as a response with no
							// comments, so the prompt to start a discussion is still offered.
							godiscussText.setText(getString(R.string.go_discuss_null));
							nodiscussText.setVisibility(View.VISIBLE);
							commentListView.setVisibility(View.GONE);
							commentLoadingView.setVisibility(View.GONE);
						}
						
						@Override
						public void onSuccess(CommentJsonTO data) {
							Integer commentCount=data==null?null:data.getCommentCount();
							List<CommentJsonTO> child = data==null?null:data.getChild();
							// A null response, or a missing or non-positive count, shows the
							// empty state.
							if(data==null||commentCount==null||commentCount<=0){
								godiscussText.setText(getString(R.string.go_discuss_null));
								nodiscussText.setVisibility(View.VISIBLE);
								commentListView.setVisibility(View.GONE);
								commentLoadingView.setVisibility(View.GONE);
							}else{
								godiscussText.setText(getString(R.string.go_discuss, commentCount));
								nodiscussText.setVisibility(View.GONE);
								commentListView.setVisibility(View.VISIBLE);
								commentLoadingView.setVisibility(View.GONE);
								// comments and the adapter are set together from the same list, so
								// any row position passed to onItemClick indexes comments; with no
								// child list the list is shown with no rows.
								if(child!=null){
									comments=child;
									adapter=new CommentListAdapter(getActivity(),child);
									commentListView.setAdapter(adapter);
								}
							}
						}
					});
		}
	}

	private void fillDataForUI() {
		ImageLoaderHelper.getInstance().display(mangaInfo.getImageUrl(), SummaryImage, R.drawable.ic_img_loading_book,
				R.drawable.ic_no_image);
		
		authorView.setText(mangaInfo.getAuthor());
		// The chapter label prefers the argument, then the position of the manga's first child,
		// then "0"; for example, an empty argument and a first child at position "12" show "12".
		if (!TextUtils.isEmpty(chapterPosition)) {
			chaptersView.setText(chapterPosition);
		}else if(mangaInfo.getChild() != null && mangaInfo.getChild().size() > 0){
			chaptersView.setText(mangaInfo.getChild().get(0).getPosition());
		}else{
			chaptersView.setText("0");
		}
		statusView.setText(mangaInfo.getStatus());
		genreView.setText(mangaInfo.getCategory());
		descriptionView.setText(TextUtils.isEmpty(mangaInfo.getSummary()) ? getString(R.string.no_description)
				: mangaInfo.getSummary());
		
		// With no keyword the tag row and its title are hidden together, rather than leaving an
		// empty tag line.
		if (!TextUtils.isEmpty(mangaInfo.getKeyword())) {
			tagView.setText(mangaInfo.getKeyword());
		} else {
			tagTitleView.setVisibility(View.GONE);
			tagView.setVisibility(View.GONE);
		}
		
		try {
			// Adverts are looked up by the manga's type followed by its id, so type "manga" with
			// id 42 uses key "manga42"; any exception in this block only skips the advert.
			Map<String, AdvertInfo> activityMainAdverts = AdvertManager.loadAllAdverts(detailActivity);
			if (activityMainAdverts != null) {
				AdvertInfo advert = activityMainAdverts.get(mangaInfo.getType() + mangaInfo.getId());
				if (advert!=null) {
					AdvertManager.showAdvert(advertView, advert, detailActivity);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the cover view, whose clicks go to the DetailActivity listener set in initParams.
	 */
	public ImageView getDetailSumImg() {
		return SummaryImage;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		// A tap on the author opens a search with the author as criteria, index 0 and searchOther
		// set to 1; nothing starts when the author is null or empty.
		case R.id.detailSumAuthor:
			Intent authorIntent = new Intent(getActivity(), SearchResultActivity.class);
			Bundle authorBundle = new Bundle();
			String authorContent = mangaInfo.getAuthor();
			authorBundle.putString(ExtraKeys.EXTRA_INPUT_CRITERIA, authorContent);
			authorBundle.putInt(ExtraKeys.EXTRA_INDEX, 0);
			authorBundle.putInt("searchOther", 1);
			authorIntent.putExtras(authorBundle);
			if(authorContent != null && !"".equals(authorContent)){
				startActivity(authorIntent);
			}
			break;
		// A tap on the chapter count runs the same kind of search, but with the manga title as
		// criteria.
		case R.id.detailSumChapters:
			Intent intent = new Intent(getActivity(), SearchResultActivity.class);
			Bundle bundle = new Bundle();
			String  contentName = mangaInfo.getTitle();
			bundle.putString(ExtraKeys.EXTRA_INPUT_CRITERIA, contentName);
			bundle.putInt(ExtraKeys.EXTRA_INDEX, 0);
			bundle.putInt("searchOther", 1);
			intent.putExtras(bundle);
			if(contentName != null && !"".equals(contentName)){
				startActivity(intent);
			}
			break;
		// Both the discussion header and the empty-state prompt switch DetailActivity to fragment
		// 4, the same target that comment rows use.
		case R.id.rl_detail_sum_comment_godiscuss:
		case R.id.tv_detail_sum_comment_nodiscuss:
			detailActivity.setFragment(4);
			break;
		default:break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's comment detail id is stored on DetailActivity before setFragment(4) is called;
		// a null entry still switches fragments without setting an id.
		CommentJsonTO comment = comments.get(position);
		if(comment!=null){
			detailActivity.setCommentDetailId(comment.getCommentDetailId());
		}
		detailActivity.setFragment(4);
	}
}
