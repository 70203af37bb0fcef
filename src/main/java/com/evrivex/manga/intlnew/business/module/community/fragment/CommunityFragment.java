/*
 * Shows a paged, pull-to-refresh list of community topics and keeps it in step with likes, blocks
 * and logins. onCreateView reads the arguments and views, builds the adapter and starts the first
 * load. retrieveData picks one of four CommunityHandler loaders from groupBy and the subclass's
 * getCommunityType, and dataCallback fills or extends the adapter. pageNumber is shared by the
 * refresh listener, the data callback and the result handlers: a pull-up raises it, and a failed
 * or empty load lowers it again. Item events come back through actionListener, and screens opened
 * with request codes 1 and 203 report back through onActivityResult.
 */
package com.evrivex.manga.intlnew.business.module.community.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.base.to.ApplovinTO;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityDetailActivity;
import com.evrivex.manga.intlnew.business.module.community.adapter.CommunityAdapter;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.BlockReportDialog;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.CountBadgeUtil;
import com.evrivex.manga.intlnew.business.util.PhotoChooseDialog;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区：全部/热门
 */
public abstract class CommunityFragment extends BaseFragment {

    /**
     * The list view and the four layouts below take turns on screen: the loading bar, the list,
     * the network prompt and the empty view.
     */
    private PullToRefreshListView pullRefreshListView;
    private LinearLayout networkPromptLayout;
    private Button retryButton;
    private LinearLayout emptyLayout;
    private LinearLayout loadingLayout;
    private CommunityAdapter adapter;
    private String language;
    /**
     * One-based page to request next; 1 means the next result replaces the list, and a higher page
     * means it is appended.
     */
    private int pageNumber = 1;
    /**
     * Sort sent only to the all-topics loader that is not grouped; read from preferences with "R"
     * as the default and changed through SetAllSort.
     */
    private String sortOrder;
    private String groupBy;
    /**
     * Set only when groupBy is "group"; otherwise it stays null and the group loaders are not
     * called.
     */
    private String groupKey;
    /**
     * Holds the item menu dialog from event 1003, so the inner handler can dismiss it.
     */
    private PhotoChooseDialog loadingDialog;
    /**
     * Whether a user session existed at the last check; a false value followed by a session on
     * return from the detail screen triggers a like sync.
     */
    private boolean loggedIn = true;

    /**
     * Setup must run in this order: initParams sets groupBy and the views, which initListView and
     * retrieveData both read.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.community_fragment_all, null);
        initParams(view);
        initListView();
        retrieveData();
        return view;
    }

    /**
     * Binds the views, starts in the loading state, and reads language, grouping and sort. A
     * communityGroupBy argument is required, because groupBy is dereferenced later without a null
     * check.
     */
    private void initParams(View view) {
        pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.community_all_LV);
        networkPromptLayout = (LinearLayout) view.findViewById(R.id.default_network_prompt_view);
        retryButton = (Button) networkPromptLayout.findViewById(R.id.default_network_prompt_refresh_btn);
        emptyLayout = (LinearLayout) view.findViewById(R.id.default_nodata_default);
        loadingLayout = (LinearLayout) view.findViewById(R.id.appLoadingProgressBar);
        loadingLayout.setVisibility(View.VISIBLE);
        // Retry goes back to the loading state, hiding the prompt, list and empty view, before it
        // loads again with the current pageNumber.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkPromptLayout.setVisibility(View.GONE);
                pullRefreshListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                retrieveData();
            }
        });

        // The starting login state lets onActivityResult notice a login made on the detail screen.
        if (UserApi.getCachedUserSession(getActivity()) == null) {
            loggedIn = false;
        } else {
            loggedIn = true;
        }

        language = getArguments().getString("language");
        groupBy = getArguments().getString("communityGroupBy");
        // The sort is read from preferences, so the last choice made through SetAllSort survives a
        // new fragment.
        sortOrder = (String) SharedPrefs.getDefaultPreference(getActivity(), PrefKeys.KEY_COMMUNITY_ALL_SORT, "R");
        if ("group".equals(groupBy)) {
            groupKey = getArguments().getString("groupKey");
        }
    }

    /**
     * Builds the adapter only once, so a recreated view keeps the items already loaded, then wires
     * refresh and item clicks.
     */
    private void initListView() {

        // Emoji pages are loaded only when the shared manager has none yet.
        if (EmojiManager.getInstance().getPages().size() == 0) {
            EmojiManager.getInstance().loadPages(getActivity());
        }

        if (adapter == null) {
            adapter = new CommunityAdapter(getActivity());
            List<CommunityJsonTO> list = new ArrayList<CommunityJsonTO>();
            adapter.setListener(actionListener);
            // Group feeds use view mode 1 and every other feed uses mode 0.
            if (groupBy.equals("group")) {
                adapter.setViewMode(1);
            } else {
                adapter.setViewMode(0);
            }
            // The logged-in email is given to the adapter whenever a session exists, and is
            // refreshed again after results and logins.
            LoginParam loginVo = UserApi.getCachedUserSession(getActivity());
            if (loginVo != null) {
                adapter.setCurrentEmail(loginVo.getEmail());
            }
            adapter.setItems(list);
        }
        pullRefreshListView.setAdapter(adapter);

        ListView listView = pullRefreshListView.getRefreshableView();
        listView.setDividerHeight(0);

        // BOTH enables pull-down to reload and pull-up to fetch the next page.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullRefreshListView.setOnRefreshListener(refreshListener);
        pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Positions from the refreshable list are one higher than adapter indexes, so a
                // click on position 3 opens item 2.
                position = position - 1;
                CommunityJsonTO community = adapter.getItems().get(position);
                // Items whose created date is "Sponsored" are the ad rows added in dataCallback;
                // they open the ad's click URL instead of the detail screen.
                if ("Sponsored".equalsIgnoreCase(community.getCreatedDt())) {
                    AppLovinSdkUtils.openUrl(getActivity(), community.getYoutubeUrl(),
                            AppLovinSdk.getInstance(getActivity()));
                } else {
                    intent = new Intent(getActivity(), CommunityDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("community", community);
                    bundle.putString("communityGroupBy", groupBy);
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    // Request code 1 routes the detail screen's result to the first case of
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    /**
     * Requests pageNumber for the current feed. The reply arrives later through dataCallback; only
     * the offline branch below acts at once.
     */
    private void retrieveData() {

        // A load is tried only when the network is up and the shared requestFailed flag is clear;
        // otherwise the offline handling below runs.
        if (NetworkChecker.isNetworkAvailable(activity) && !BookInfoStore.requestFailed) {
            networkPromptLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);

            // Grouped and ungrouped feeds each split into all and hot by the subclass type. Only
            // the all-topics feed that is not grouped sends sortOrder, and only group feeds send
            // groupKey.
            if (groupBy.equals("group")) {
                if (getCommunityType().equals("CommunityAll")) {
                    CommunityHandler.getInstance()
                            .loadAllTopicsByGroup(getActivity(), language, groupKey, pageNumber, dataCallback);
                } else {
                    CommunityHandler.getInstance()
                            .loadHotTopicsByGroup(getActivity(), language, groupKey, pageNumber, dataCallback);
                }
            } else {
                if (getCommunityType().equals("CommunityAll")) {
                    CommunityHandler.getInstance()
                            .loadAllNewTopics(getActivity(), language, pageNumber, sortOrder, dataCallback);
                } else {
                    CommunityHandler.getInstance()
                            .loadHotNewTopics(getActivity(), language, pageNumber, dataCallback);
                }
            }
        } else {
            // Offline with items already shown: keep the list, undo any pull-up page increment and
            // end the refresh animation after a second. Offline with nothing shown: switch to the
            // network prompt.
            if (adapter.getItems().size() > 0) {
                if (pageNumber > 1) {
                    pageNumber--;
                }
                // The one-second delay gives the refresh header time to show before it is closed.
                pullRefreshListView.postDelayed(new Runnable() {
                    public void run() {
                        if (pullRefreshListView != null) {
                            pullRefreshListView.onRefreshComplete();
                        }
                    }
                }, 1000);

            } else {
                networkPromptLayout.setVisibility(View.VISIBLE);
                pullRefreshListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles results from the detail screen (code 1) and the login screen (code 203). Any
     * exception thrown while doing so, such as an out-of-range position, is caught and ignored,
     * and the list stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            LoginParam loginVo = UserApi.getCachedUserSession(getActivity());
            switch (requestCode) {
                case 1:
                    // the detail screen returns the item position as the result code
                    if (resultCode != Activity.RESULT_OK) {
                        // Example: a detail screen opened for item 4 that returns result code 4
                        // updates adapter item 4. Any code other than RESULT_OK passes the check
                        // above.
                        int position = resultCode;
                        int updateIndex = 0;
                        CommunityJsonTO newCommunity = adapter.getItems().get(position);

                        // Missing extras read as 0, so a missing like status leaves the like state
                        // untouched.
                        int likeCount = data.getExtras().getInt("likeCount");
                        int commment = data.getExtras().getInt("replyCount");
                        int blockPost = data.getExtras().getInt("isBlockPost");
                        int blockUser = data.getExtras().getInt("isBlockUser");
                        int likeStatus = data.getExtras().getInt("checkClikeStatus");

                        // Like status 0 means no change, 1 means liked, and any other value means
                        // unliked; the last two also take the returned like count.
                        if (likeStatus == 0) {
                        } else if (likeStatus == 1) {
                            newCommunity.setParseok(1);
                            newCommunity.setLikeCount(likeCount);
                            updateIndex++;
                        } else {
                            newCommunity.setParseok(0);
                            newCommunity.setLikeCount(likeCount);
                            updateIndex++;
                        }

                        // The reply count only grows: a returned 7 replaces 5, but a returned 3
                        // leaves 5.
                        if (commment > newCommunity.getReplayCount()) {
                            newCommunity.setReplayCount(commment);
                            updateIndex++;
                        }

                        if (loginVo != null) {
                            adapter.setCurrentEmail(loginVo.getEmail());
                        }

                        // updateIndex counts the fields changed above, and the list is redrawn
                        // only if at least one changed.
                        if (updateIndex > 0) {
                            adapter.notifyDataSetChanged();
                        }

                        // Blocking a user reloads from page 1, since that user's other posts may
                        // be listed; blocking only the post removes that one row.
                        if (blockUser == 1 && blockPost == 1) {
                            pageNumber = 1;
                            retrieveData();
                        } else if (blockPost == 1) {
                            adapter.removeItem(position);
                        } else if (blockUser == 1) {
                            pageNumber = 1;
                            retrieveData();
                        }

                        // A login made inside the detail screen is detected here. Likes are synced
                        // from the server, and then every listed item's like flag is rebuilt from
                        // the locally stored liked ids.
                        if (!loggedIn && loginVo != null) {
                            loggedIn = true;
                            CommunityHandler.getInstance().syncLikes(getActivity(),
                                    new CommunityCallback() {
                                        @Override
                                        public void onFailure(Exception e) {
                                        }

                                        @Override
                                        public void onSuccess(CommunityJsonTO result) {
                                            List<String> ids = CommunityHandler.getInstance().getLikedTopicIds(getActivity());
                                            for (CommunityJsonTO community : adapter.getItems()) {
                                                community.setParseok(0);
                                                if (ids.contains(community.getTopicId())) {
                                                    community.setParseok(1);
                                                }
                                            }
                                            adapter.notifyDataSetChanged();

                                        }
                                    });
                        }
                    }
                    break;
                // Result of the login screen opened by event 0 or the item menu. With a session,
                // the list reloads from page 1 and likes are synced as above; without one, only
                // the flag is cleared.
                case 203:
                    if (loginVo == null) {
                        loggedIn = false;
                    } else {
                        loggedIn = true;
                        pageNumber = 1;
                        adapter.setCurrentEmail(loginVo.getEmail());
                        retrieveData();

                        CommunityHandler.getInstance().syncLikes(getActivity(), new CommunityCallback() {
                            @Override
                            public void onFailure(Exception e) {
                            }

                            @Override
                            public void onSuccess(CommunityJsonTO result) {
                                List<String> ids = CommunityHandler.getInstance().getLikedTopicIds(getActivity());
                                for (CommunityJsonTO community : adapter.getItems()) {
                                    community.setParseok(0);
                                    if (ids.contains(community.getTopicId())) {
                                        community.setParseok(1);
                                    }
                                }
                                adapter.notifyDataSetChanged();

                            }
                        });
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 子类重写（返回社区类型：全部或热门）
     */
    protected abstract String getCommunityType();

    /**
     * Both directions go through retrieveData; the callbacks undo a pull-up increment when the
     * load fails or comes back empty.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        // Pull-down always restarts at page 1, so the result replaces the list.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            pageNumber = 1;
            retrieveData();
        }

        // Example: on page 2 a pull-up asks for page 3; if page 3 is empty, pageNumber falls back
        // to 2 so the next pull-up asks for 3 again.
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            pageNumber++;
            retrieveData();
        }
    };

    /**
     * Receives item events from the adapter and from the dialogs this fragment opens; the first
     * argument, where used, is an adapter index.
     */
    private ModuleEventHandler actionListener = new ModuleEventHandler() {
        @Override
        public void handleEvent(int eventID, Object... objects) {
            Intent intent;
            switch (eventID) {
                // Event 0 clears the community cache and opens login with request code 203.
                case 0:
                    com.evrivex.manga.intlnew.usertools.upload.CommunityHandler.getInstance().clearCommunityCache();
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 203);
                    break;
                // Unlike a list click, this position is already an adapter index, so it is used
                // without the one-row shift.
                case 1:
                    int position = (Integer) objects[0];
                    CommunityJsonTO community = adapter.getItems().get(position);
                    intent = new Intent(getActivity(), CommunityDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("community", community);
                    bundle.putInt("position", position);
                    bundle.putString("communityGroupBy", groupBy);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                    break;
                // Opens a new community screen for the group key carried in the event.
                case 2:
                    String key = (String) objects[0];
                    intent = new Intent(getActivity(), CommunityActivity.class);
                    intent.putExtra("communityGroupBy", "group");
                    intent.putExtra("groupKey", key);
                    startActivity(intent);

                    break;
                // Like toggle with an optimistic update: the count and icon change at once, and
                // the server reply confirms or reverts them on the main thread. Example: a count
                // of 5 shows 6 at once and returns to 5 if the like fails.
                case 1002:
                    int clickPosition = (Integer) objects[0];
                    final ImageView likeIcon = (ImageView) objects[1];
                    final TextView likeCountView = (TextView) objects[2];
                    final CommunityJsonTO jsonTO = adapter.getItems().get(clickPosition);

                    // Offline, the item's click status is reset and nothing else changes.
                    if (!NetworkChecker.isNetworkAvailable(context)) {
                        jsonTO.setClickStatus(0);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // Like flag 0 means not liked, so this branch likes; the else branch unlikes.
                    if (jsonTO.getParseok() == 0) {
                        jsonTO.setParseok(1);

                        int likeCount = Integer.valueOf(jsonTO.getLikeCount()) + 1;
                        jsonTO.setLikeCount(likeCount);
                        CountBadgeUtil.showLiked(likeIcon, likeCountView, likeCount,
                                99999);

                        CommunityHandler.getInstance().likeTopic(getActivity(), jsonTO.getTopicId(), language,
                                new CommunityCallback() {
                                    // Failure undoes the optimistic like: the count drops by one,
                                    // the flag clears and the local like record is removed.
                                    @Override
                                    public void onFailure(Exception e) {
                                        new Handler(context.getMainLooper())
                                                .post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        int likeCount = Integer.valueOf(jsonTO
                                                                .getLikeCount()) - 1;
                                                        jsonTO.setLikeCount(likeCount);
                                                        jsonTO.setParseok(0);
                                                        CountBadgeUtil.showUnliked(likeIcon, likeCountView,
                                                                likeCount, 99999);

                                                        jsonTO.setClickStatus(0);
                                                        CommunityHandler.getInstance().removeLocalLike(getActivity(), jsonTO.getTopicId());
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                    }

                                    // A reply with status "0" is handled like a failure and
                                    // reverts the like; any other status keeps it. The click
                                    // status is reset either way.
                                    @Override
                                    public void onSuccess(CommunityJsonTO result) {
                                        new Handler(context.getMainLooper())
                                                .post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (result.getStatus().equals("0")) {
                                                            int likeCount = Integer
                                                                    .valueOf(jsonTO.getLikeCount()) - 1;
                                                            jsonTO.setLikeCount(likeCount);
                                                            jsonTO.setParseok(0);
                                                            CountBadgeUtil.showUnliked(likeIcon,
                                                                    likeCountView, likeCount,
                                                                    99999);
                                                            CommunityHandler.getInstance().removeLocalLike(getActivity(), jsonTO.getTopicId());
                                                        }
                                                        jsonTO.setClickStatus(0);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                    }
                                });
                    } else {
                        // Mirror of the like branch: the count drops by one now, and a failure or
                        // status "0" adds it back and restores the local like record.
                        jsonTO.setParseok(0);

                        int likeCount = Integer.valueOf(jsonTO.getLikeCount()) - 1;
                        jsonTO.setLikeCount(likeCount);
                        CountBadgeUtil.showUnliked(likeIcon, likeCountView, likeCount,
                                99999);

                        CommunityHandler.getInstance().unlikeTopic(getActivity(), jsonTO.getTopicId(), language,
                                new CommunityCallback() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        new Handler(context.getMainLooper())
                                                .post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        int likeCount = Integer.valueOf(jsonTO
                                                                .getLikeCount()) + 1;
                                                        jsonTO.setLikeCount(likeCount);
                                                        jsonTO.setParseok(1);
                                                        CountBadgeUtil.showLiked(likeIcon, likeCountView,
                                                                likeCount, 99999);

                                                        jsonTO.setClickStatus(0);

                                                        CommunityHandler.getInstance().saveLocalLike(getActivity(), jsonTO.getTopicId());
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onSuccess(CommunityJsonTO result) {
                                        new Handler(context.getMainLooper())
                                                .post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (result.getStatus().equals("0")) {

                                                            int likeCount = Integer
                                                                    .valueOf(jsonTO.getLikeCount()) + 1;
                                                            jsonTO.setLikeCount(likeCount);
                                                            jsonTO.setParseok(1);
                                                            CommunityHandler.getInstance().saveLocalLike(getActivity(), jsonTO.getTopicId());

                                                            CountBadgeUtil.showLiked(likeIcon,
                                                                    likeCountView, likeCount,
                                                                    99999);
                                                        }

                                                        jsonTO.setClickStatus(0);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                    }
                                });
                    }

                    break;
                // Opens the item menu dialog. Every choice first requires a session; without one,
                // the dialog closes and login opens with request code 203.
                case 1003:
                    final int itemNumber = (Integer) objects[0];
                    // itemNumber is captured as final because the dialog's handler runs later.
                    loadingDialog = new PhotoChooseDialog(getActivity(), "2", new ModuleEventHandler() {
                        @Override
                        public void handleEvent(int eventID, Object... objects) {
                            LoginParam loginParam = UserApi.getCachedUserSession(context);

                            if (loginParam == null) {
                                loadingDialog.dismiss();
                                Intent loginIntent = new Intent(context, LoginActivity.class);
                                startActivityForResult(loginIntent, 203);
                            } else {
                                CommunityJsonTO trenTO = adapter.getItems().get(itemNumber);
                                switch (eventID) {
                                    // Menu choices 1001, 1002 and 1003 open the block/report
                                    // dialog in modes 0, 1 and 2. Only modes 1 and 2 receive this
                                    // handler, whose 1101 and 1102 cases remove a row or reload
                                    // page 1.
                                    case 1001:
                                        BlockReportDialog.showBlockReportDialog(context, "CU", trenTO.getTopicId(),
                                                trenTO.getEmail(), 0,
                                                itemNumber, loadingDialog, null);

                                        break;
                                    case 1002:
                                        // For modes 1 and 2, a post whose email matches the
                                        // logged-in user only closes the menu.
                                        if (trenTO.getEmail().equals(loginParam.getEmail())) {
                                            loadingDialog.dismiss();
                                        } else {
                                            BlockReportDialog.showBlockReportDialog(context, "CU", trenTO.getTopicId(),
                                                    trenTO.getEmail(), 1,
                                                    itemNumber, loadingDialog, actionListener);

                                        }
                                        break;
                                    case 1003:
                                        if (trenTO.getEmail().equals(loginParam.getEmail())) {
                                            loadingDialog.dismiss();
                                        } else {
                                            BlockReportDialog.showBlockReportDialog(context, "CU", trenTO.getTopicId(),
                                                    trenTO.getEmail(), 2,
                                                    itemNumber, loadingDialog, actionListener);
                                        }
                                        break;
                                }
                            }
                        }
                    });
                    loadingDialog.show();
                    break;
                // Row removal is posted to the UI thread, so this event may be sent from any
                // thread.
                case 1101:
                    final int removePosition = (Integer) objects[0];
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.removeItem(removePosition);
                        }
                    });

                    break;
                // Event 1102 reloads from page 1, which replaces the whole list.
                case 1102:
                    pageNumber = 1;
                    retrieveData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives every page load from retrieveData and decides whether to replace the list, append
     * to it or show a fallback view.
     */
    private CommunityCallback dataCallback = new CommunityCallback() {
        @Override
        public void onFailure(Exception e) {
            // A failed pull-up must not skip a page, so the increment is undone; page 1 stays at
            // 1.
            if (pageNumber > 1) {
                pageNumber--;
            }

            loadingLayout.setVisibility(View.GONE);
            pullRefreshListView.postDelayed(new Runnable() {
                public void run() {
                    if (pullRefreshListView != null) {
                        pullRefreshListView.onRefreshComplete();
                    }
                }
            }, 1000);
            // A failure with nothing listed shows the network prompt; with items already listed,
            // the list stays visible.
            if (adapter.getItems().size() == 0) {
                networkPromptLayout.setVisibility(View.VISIBLE);
                pullRefreshListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                pullRefreshListView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onSuccess(CommunityJsonTO result) {

            // An empty page also undoes the increment. A null result is treated as an empty page.
            if (result == null || result.getChild() == null || result.getChild().size() == 0) {
                if (pageNumber > 1) {
                    pageNumber--;
                }
            }

            pullRefreshListView.postDelayed(new Runnable() {
                public void run() {
                    if (pullRefreshListView != null) {
                        pullRefreshListView.onRefreshComplete();
                    }
                }
            }, 1000);
            pullRefreshListView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // A missing child list becomes an empty list, which goes to the empty-view branch
            // below.
            List<CommunityJsonTO> list = (result == null || result.getChild() == null)
                    ? new ArrayList<CommunityJsonTO>() : result.getChild();
            if (list.size() > 0) {
                // When a native ad is available, one sponsored row is appended to the end of each
                // non-empty page, marked by the created date that the item click checks.
                ApplovinTO ad = AdvertManager.getNativeAd(context, "community");
                if (ad != null) {
                    CommunityJsonTO to = new CommunityJsonTO();
                    to.setUserName(ad.title);
                    to.setContent(ad.ctaText);
                    to.setCreatedDt("Sponsored");
                    to.setUserPhotoUrl(ad.iconUrl);
                    to.setYoutubeThumbnailUrl(ad.imageUrl);
                    to.setYoutubeUrl(ad.clickUrl);
                    list.add(to);
                }

                // Like flags come from the locally stored liked topic ids, not from the server
                // row, so they match the user's own likes.
                List<String> ids = CommunityHandler.getInstance().getLikedTopicIds(getActivity());
                for (CommunityJsonTO community : list) {
                    community.setParseok(0);
                    if (ids.contains(community.getTopicId())) {
                        community.setParseok(1);
                    }
                }
                // Page 1 replaces the items and scrolls to the top; later pages are appended below
                // the existing ones.
                if (pageNumber == 1) {
                    adapter.replaceItems(list);
                    pullRefreshListView.setSelection(0);
                } else {
                    adapter.addItems(list);
                }
            } else {
                // An empty page after others have loaded changes nothing; the empty view appears
                // only when nothing has been listed yet.
                if (adapter.getItems().size() == 0) {
                    // no data yet
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public PullToRefreshListView getCommunity_LV() {
        return pullRefreshListView;
    }

    /**
     * Does nothing when the sort is unchanged. A new sort is saved to preferences and the list
     * reloads from page 1 with the loading bar shown.
     */
    public void SetAllSort(String sort) {
        if (!sort.equals(sortOrder)) {
            sortOrder = sort;
            loadingLayout.setVisibility(View.VISIBLE);
            pageNumber = 1;
            pullRefreshListView.setSelection(0);
            SharedPrefs.putDefaultPreference(getActivity(), PrefKeys.KEY_COMMUNITY_ALL_SORT, sort);
            retrieveData();
        }
    }

}
