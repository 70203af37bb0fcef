/*
 * Shows a paged, pull-to-refresh list of comments for one book, and subclasses choose the newest
 * list (0) or the hot list (1) through getCommentType. onCreateView binds the views and reads the
 * arguments and login state, then wires the adapter and listeners and calls retrieveData. Page 1
 * goes through getCommentList to commentListCallback, which replaces the adapter's rows, and later
 * pages go to commentDataCallback, which appends them. pageIndex, loggedIn, targetCommentId and
 * scrollToTop are shared state between listeners and callbacks. Every load marks each row liked
 * ("1") or not ("0") from CommentApi's liked IDs, and onActivityResult re-syncs these flags after
 * a login and reloads page 1 after a post.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.comment.activity.CommentDetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailCommentActivity;
import com.evrivex.manga.intlnew.business.module.manga.adapter.DetailCommentAdapter;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.CountBadgeUtil;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply only getCommentType, where 0 selects the newest list and 1 the hot list. With
 * any other value, retrieveData and getCommentList send no request.
 */
public abstract class DetailCommentFragment extends BaseFragment {

	private PullToRefreshListView commentListView = null;
	private DetailCommentAdapter commentAdapter = null;
	private LinearLayout networkPromptView = null;
	private LinearLayout writeCommentView = null;
	private TextView editCommentView = null;
	private LinearLayout noDataView = null;
	private LinearLayout commentContainer = null;
	private LinearLayout loadingView = null;
	private Button refreshButton = null;
	/**
	 * The 1-based page last requested. It is reset to 1 by pull-down and after a post, and it is
	 * stepped back when a later page fails or cannot be sent, never going below 1.
	 */
	private int pageIndex = 1;
	private String bookName = null;
	private String language = null;
	/**
	 * The host activity, cast in onAttach, so a host that is not a DetailCommentActivity throws
	 * ClassCastException there. It is used only for the cover image URL passed to the detail
	 * screen.
	 */
	private DetailCommentActivity activity2 = null;
	/**
	 * Decides whether the write button opens login or the compose dialog. It is set in initParams
	 * and updated only in onActivityResult.
	 */
	private boolean loggedIn = true;
	/**
	 * The comment to jump to on a load that is not a refresh; 0 means none. It is cleared once
	 * matched so that later loads do not jump again.
	 */
	private long targetCommentId = 0;
	private int commentType;
	/**
	 * Set to 1 after a successful post so the next page-1 load scrolls to the top, then reset to
	 * 0.
	 */
	private int scrollToTop = 0;
	//临时保存赞的数量
	private int likeCountTemp;

	/**
	 * The order matters: initParams binds the views and reads commentType before initListView
	 * attaches listeners to them, and retrieveData needs both the type and the adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View baseView = inflater.inflate(
				R.layout.manga_detail_comment_fragment, container, false);
		layoutInflater = inflater;
		initParams(baseView);
		initListView();
		retrieveData();
		return baseView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity2 = (DetailCommentActivity) activity;
	}

	private void initParams(View baseView) {
		networkPromptView = (LinearLayout) baseView
				.findViewById(R.id.default_network_prompt_view);
		commentListView = (PullToRefreshListView) baseView
				.findViewById(R.id.mangaCommentLV);
		writeCommentView = (LinearLayout) baseView
				.findViewById(R.id.detailCommentWrite);
		editCommentView = (TextView) baseView
				.findViewById(R.id.detailCommentEdit);
		noDataView = (LinearLayout) baseView
				.findViewById(R.id.default_nodata_default);
		commentContainer = (LinearLayout) baseView
				.findViewById(R.id.detailCommentPull);
		loadingView = (LinearLayout) baseView
				.findViewById(R.id.appLoadingProgressBar);
		// The spinner stays visible until a callback or the offline branch of retrieveData hides
		// it.
		loadingView.setVisibility(View.VISIBLE);
		refreshButton = (Button) networkPromptView
				.findViewById(R.id.default_network_prompt_refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Retry hides the offline prompt, shows the spinner and repeats the request for
				// the current pageIndex.
				networkPromptView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				retrieveData();
			}
		});
		// getArguments() must not be null here. A missing commentDetailId reads as 0 through
		// getLong, which targetCommentId treats as no target.
		bookName = (String) getArguments().get("bookName");
		language = getArguments().getString("language");
		// 评论ID，区别指向评论列表哪个位置
		targetCommentId = getArguments().getLong("commentDetailId");
		if (UserApi.getCachedUserSession(getActivity()) == null) {
			loggedIn = false;
		} else {
			loggedIn = true;
		}
		//获得评论类型(新，热)
		commentType = getCommentType();
	}
	
	//返回评论类型：字类中实现
	public abstract int getCommentType();

	/**
	 * Mode.BOTH enables pull-down, which reloads page 1, and pull-up, which fetches the next page,
	 * both through refreshListener. A divider height of 0 removes the row separators.
	 */
	private void initListView() {
		commentAdapter = new DetailCommentAdapter(getActivity());
		commentAdapter.setClickListener(adapterCallback);
		((ListView) commentListView.getRefreshableView()).setDividerHeight(0);
		commentListView.setAdapter(commentAdapter);
		commentListView.setMode(PullToRefreshBase.Mode.BOTH);
		commentListView.setOnRefreshListener(refreshListener);
		editCommentView.setOnClickListener(writeClickListener);
	}

	/**
	 * A logged-out user goes to login with request 203, whose result re-syncs the like flags. A
	 * logged-in user opens the compose dialog with request 2, where result code 2 is handled as a
	 * posted comment.
	 */
	private View.OnClickListener writeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (!loggedIn) {
				Intent intent = new Intent(DetailCommentFragment.this
						.getActivity(), LoginActivity.class);
				startActivityForResult(intent, 203);
			} else {
				Intent intent = new Intent(DetailCommentFragment.this
						.getActivity(), MyDialogActivity.class);
				intent.putExtra("bookName", bookName);
				intent.putExtra("lanuage", language);
				startActivityForResult(intent, 2);
				getActivity().overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_static);
			}
		}
	};

	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			pageIndex = 1;
			retrieveData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The page advances before the request is sent; a failed request rolls it back.
			pageIndex++;
			retrieveData();
		}
	};

	/**
	 * Handles adapter row events. Event 0 clears CommentApi's cache and opens login. Event 1 opens
	 * the detail of the row at data[0]. The praise icon id likes the row at data[1], with data[2]
	 * and data[3] as that row's icon and count views.
	 */
	private ModuleEventHandler adapterCallback = new ModuleEventHandler() {
		@Override
		public void handleEvent(int eventType, Object... data) {
			likeCountTemp = 0;
			switch (eventType) {
			case 0:
				CommentApi.getInstance().clearCache();
				Intent intent = new Intent(DetailCommentFragment.this
						.getActivity(), LoginActivity.class);
				startActivityForResult(intent, 203);
				break;
			case 1:
				int position = (Integer) data[0];
				CommentJsonTO comment = commentAdapter.getComments().get(
						position);
				// 点击查看更多评论
				Intent intent3 = new Intent(DetailCommentFragment.this
						.getActivity(), CommentDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("comment", comment);
				bundle.putString("commentBookName", bookName);
				bundle.putString("commentBookImgUrl", activity2
						.getBookImgUrl());
				bundle.putInt("position", position);
				intent3.putExtras(bundle);
				// Request code 1 routes the detail screen's result to the like and reply count
				// merge in onActivityResult.
				startActivityForResult(intent3, 1);
				break;
			case R.id.detailCommentPraiseNoemaliv:
				// 点击赞
				int position2 = (Integer) data[1];
				ImageView img = (ImageView) data[2];
				TextView praiseNum = (TextView) data[3];
				CommentJsonTO comment2 = commentAdapter.getComments().get(
						position2);
				// Liking goes one way only: a row already flagged "1" is left untouched, so a
				// second tap does nothing. Otherwise the count goes up locally, for example from
				// 41 to 42, and is passed to CountBadgeUtil with 9999 before addLike is sent with
				// a null callback.
				if (comment2.getCommentPraiseOk().equals("0")) {
					comment2.setCommentPraiseOk("1");
					//增加赞的数量
					likeCountTemp = comment2.getLikeCount();
					likeCountTemp++;
					comment2.setLikeCount(likeCountTemp);
					CountBadgeUtil.showCount(img, praiseNum, likeCountTemp,9999);
					CommentApi.getInstance().addLike(getActivity(),
							bookName, language,
							comment2.getCommentDetailId(), null);
				}
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any exception while handling a result is swallowed, so the list stays as it was.
		try {
			// The session is read once and used by requests 1 and 203 to notice a login that
			// happened on another screen.
			LoginParam param = UserApi.getCachedUserSession(getActivity());
			switch (requestCode) {
			// 查看详情返回
			case 1:
				if (resultCode != Activity.RESULT_OK) {
					CommentJsonTO comment = commentAdapter.getComments().get(
							resultCode);
					int praiseCount = data.getExtras().getInt("likeCount");
					int replayCount = data.getExtras().getInt("replyCount");
					int count = 0;
					// Counts only move up: a returned like or reply count replaces the row's value
					// only when it is larger, and a larger like count also marks the row liked.
					// The adapter redraws only if one of them changed.
					if (praiseCount > comment.getLikeCount()) {
						comment.setLikeCount(praiseCount);
						comment.setCommentPraiseOk("1");
						count++;
					}
					if (replayCount > comment.getReplyCount()) {
						comment.setReplyCount(replayCount);
						count++;
					}
					if (count > 0) {
						commentAdapter.notifyDataSetChanged();
					}
					// 点赞数量
					if (!(loggedIn) && param != null) {
						// loggedIn is set before the fetch, so a later return with the same
						// session does not fetch again. The callback resets every loaded row to
						// "0", then sets "1" for each ID in the liked list.
						loggedIn = true;
						CommentApi.getInstance().loadLikesOrFetch(
								getActivity(), bookName,
								new CommentCallback() {

									@Override
									public void onError(Exception e) {
									}

									@Override
									public void onSuccess(CommentJsonTO result) {
										List<Long> ids = CommentApi
												.getInstance()
												.getLikedCommentIds(
														getActivity());
										for (CommentJsonTO comment : commentAdapter
												.getComments()) {
											comment.setCommentPraiseOk("0");
											if (ids.contains(comment
													.getCommentDetailId())) {
												comment.setCommentPraiseOk("1");
											}
										}
										commentAdapter.notifyDataSetChanged();
									}
								});
					}
				}
				break;
			// 评论结果回传刷新列表
			case 2:
				// Only result code 2 counts as a post. It reloads page 1 directly through
				// getCommentList, skipping retrieveData's network check, and sets scrollToTop so
				// the list jumps up once the load completes.
				if (resultCode == 2) {
					// 发布成功
					ToastUtils.showLongToastRes(getActivity(),
							R.string.CommentPostOk);
					pageIndex = 1;
					scrollToTop = 1;
					getCommentList();
				}
				break;
			// 其他页面登录跳转回来
			case 203:
				// Without a session the user stays logged out. With one, the liked IDs are loaded
				// or fetched and every row's flag is recomputed.
				if (param == null) {
					loggedIn = false;
				} else {
					loggedIn = true;
					CommentApi.getInstance().loadLikesOrFetch(getActivity(),
							bookName, new CommentCallback() {

								@Override
								public void onSuccess(CommentJsonTO result) {
									List<Long> ids = CommentApi.getInstance()
											.getLikedCommentIds(getActivity());
									for (CommentJsonTO comment : commentAdapter
											.getComments()) {
										comment.setCommentPraiseOk("0");
										if (ids.contains(comment
												.getCommentDetailId())) {
											comment.setCommentPraiseOk("1");
										}
									}
									commentAdapter.notifyDataSetChanged();
								}

								@Override
								public void onError(Exception e) {
								}
							});
				}
				break;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Handles page-1 loads for both list types, replacing the adapter's rows instead of appending.
	 */
	private CommentCallback commentListCallback = new CommentCallback() {

		@Override
		public void onSuccess(CommentJsonTO result) {
			// A null child list is treated as an empty page.
			List<CommentJsonTO> comments = result.getChild();
			if (comments == null) {
				comments = new ArrayList<CommentJsonTO>();
			}
			List<Long> ids = CommentApi.getInstance().getLikedCommentIds(
					getActivity());
			//全部评论
			List<CommentJsonTO> newCommentJsonTO = new ArrayList<CommentJsonTO>();
			//组合过的评论
			List<CommentJsonTO> comJsonTO = new ArrayList<CommentJsonTO>();
			// Counts comments whose type is non-null. Both branches add the comment, so the order
			// is kept and only the count differs.
			int number = 0;
			for (CommentJsonTO comment : comments) {
				comment.setCommentPraiseOk("0");
				if (ids.contains(comment.getCommentDetailId())) {
					comment.setCommentPraiseOk("1");
				}
				// 数据分类：热评、最新
				if (null == comment.getType()) {
					newCommentJsonTO.add(comment);
				} else {
					// 置顶评论的数量
					newCommentJsonTO.add(comment);
					number++;
				}
			}
			// 加标识
			for (CommentJsonTO comment : newCommentJsonTO) {
				// 顶部有标示的评论的数量
				comment.setCommentListPostion(number);
				//如果对象是热评的处理
				if(1 == commentType){
					// On the hot list every row stores -1 instead of the count. For example, with
					// 2 typed comments each row stores 2 on the newest list and -1 on the hot
					// list.
					comment.setCommentListPostion(-1);
				}
				comJsonTO.add(comment);
			}
			// 刷新列表
			if (commentListView.isRefreshing()) {
				// A pull-down refresh only swaps the data. The target-comment jump and
				// scroll-to-top apply only to loads that are not refreshes, such as the first
				// load, a retry or a reload after a post.
				commentListView.onRefreshComplete();
				commentAdapter.replaceComments(comJsonTO);
				commentAdapter.notifyDataSetChanged();
			} else {
				// The selection is one row past the match's index, so a match at index 3 selects
				// row 4.
				if (targetCommentId != 0l) {
					int i = 0;
					for (CommentJsonTO comment : comJsonTO) {
						if (comment.getCommentDetailId().longValue() == targetCommentId) {
							commentListView.setSelection(i + 1);
							targetCommentId = 0l;
						}
						i++;
					}
				}
				commentAdapter.replaceComments(comJsonTO);
				commentAdapter.notifyDataSetChanged();
				if (scrollToTop == 1) {
					// Posted so the selection runs after the list has taken the new rows.
					commentListView.post(new Runnable() {
						public void run() {
							commentListView.requestFocusFromTouch();
							commentListView.setSelection(0);
						}
					});
					scrollToTop = 0;
				}
			}
			// 初次加载数据时
			writeCommentView.setVisibility(View.VISIBLE);
			activity.loadingView.setVisibility(View.GONE);

			// An empty first page shows the no-data view, otherwise the list is shown. The offline
			// prompt and spinner are hidden either way.
			if (comJsonTO.size() == 0) {
				networkPromptView.setVisibility(View.GONE);
				commentContainer.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			} else {
				networkPromptView.setVisibility(View.GONE);
				commentContainer.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onError(Exception e) {
			ToastUtils.showLongToastRes(context, R.string.default_txt);
			if (commentListView.isRefreshing()) {
				commentListView.onRefreshComplete();
			}
			// 发生异常无评论时加载空数据
			networkPromptView.setVisibility(View.GONE);
			commentContainer.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	};

	/**
	 * Handles pages after the first. Rows are appended, each is stored with position -1, and like
	 * flags come from the liked IDs.
	 */
	private CommentCallback commentDataCallback = new CommentCallback() {

		@Override
		public void onSuccess(CommentJsonTO result) {
			if (commentListView.isRefreshing()) {
				commentListView.onRefreshComplete();
			}
			// A null child list means there are no more pages; comments already shown stay
			// visible.
			if (result.getChild() == null) {
				networkPromptView.setVisibility(View.GONE);
				commentContainer.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			} else {
				List<CommentJsonTO> comments = result.getChild();
				List<Long> ids = CommentApi.getInstance().getLikedCommentIds(
						getActivity());
				List<CommentJsonTO> newCommentList = new ArrayList<CommentJsonTO>();
				List<CommentJsonTO> tempCommentList = new ArrayList<CommentJsonTO>();
				// 添加“赞”图标
				for (CommentJsonTO comment : comments) {
					comment.setCommentPraiseOk("0");
					if (ids.contains(comment.getCommentDetailId())) {
						comment.setCommentPraiseOk("1");
					}
					newCommentList.add(comment);
				}
				for (CommentJsonTO comment : newCommentList) {
					comment.setCommentListPostion(-1);
					tempCommentList.add(comment);
				}

				writeCommentView.setVisibility(View.VISIBLE);
				commentContainer.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				commentAdapter.appendComments(tempCommentList);
				networkPromptView.setVisibility(View.GONE);
				noDataView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onError(Exception e) {
			ToastUtils.showLongToastRes(context, R.string.default_txt);
			// Stops at 1, so repeated failures never push the page below the first.
			if (pageIndex > 1) {
				pageIndex--;
			}
			if (commentListView.isRefreshing()) {
				commentListView.onRefreshComplete();
			}
		}
	};

	// 下拉刷新初始化请求；上拉刷新分页请求
	private void retrieveData() {
		// A request goes out only when the network is up and BookInfoStore.requestFailed is false.
		// Otherwise the page advance is undone. If rows are already shown, only the refresh
		// spinner ends, 1000 ms later; if none are, the offline prompt replaces the list, write
		// bar and spinner.
		if (NetworkChecker.isNetworkAvailable(activity)
				&& !BookInfoStore.requestFailed) {
			// 下拉刷新
			if (pageIndex == 1) {
				getCommentList();
			} else {
				//最新评论
				if(0 == commentType){
					CommentApi.getInstance().fetchCommentsByPage(
							activity, bookName, language, pageIndex,
							commentDataCallback);
				}else if(1 == commentType){
					//热评列表
					CommentApi.getInstance().fetchHotComments(
							activity, bookName, language, pageIndex,
							commentDataCallback);
				}
				// 上拉加载更多
			}
		} else {
			if (pageIndex > 1) {
				pageIndex--;
			}
			if (commentAdapter.getComments().size() > 0) {
				commentListView.postDelayed(new Runnable() {
					public void run() {
						if(null != commentListView){
							commentListView.onRefreshComplete();
						}
					}
				}, 1000);
			} else {
				networkPromptView.setVisibility(View.VISIBLE);
				activity.loadingView.setVisibility(View.GONE);
				writeCommentView.setVisibility(View.GONE);
				commentContainer.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always requests page 1, whatever pageIndex holds, and routes the result to
	 * commentListCallback so it replaces the list.
	 */
	private void getCommentList() {
		//区分获取最新评论和热评
		if(0 == commentType){
			CommentApi.getInstance().fetchCommentsByPage(activity,
					bookName, language, 1, commentListCallback);
		}else if(1 == commentType){
			CommentApi.getInstance().fetchHotComments(activity, bookName,
					language, 1, commentListCallback);
		}

	}
}
