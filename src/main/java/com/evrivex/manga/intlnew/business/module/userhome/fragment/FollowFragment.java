/*
 * Shows one page at a time of a user's follow list, either the people they follow or their
 * followers, for the email passed in the fragment's arguments. onCreateView binds the views,
 * builds the adapter and asks for page 1. retrieveData checks the network and the shared
 * BookInfoStore.requestFailed flag, then calls UserRelationManager. The reply reaches
 * dataCallback, which replaces the list on page 1 and appends on later pages. Adapter events open
 * a user's home, tell the host through FollowCallback to rebuild the other tab, or start login. A
 * successful login sets needsReload, so the next load also asks the host to rebuild the other tab.
 * The page counter is shared by the pull handlers and the callbacks, and it is stepped back
 * whenever a later page can't be loaded.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.business.module.userhome.adapter.FollowAdapter;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.social.UserRelationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only supply getFollowType. Its value picks the request, the empty-state text and the
 * adapter's list type, and the host activity must implement FollowCallback.
 */
public abstract class FollowFragment extends Fragment {

    /**
     * The list is shared by view setup, the pull handlers and dataCallback. It is hidden when the
     * network prompt shows and made visible again when a response or failure arrives.
     */
    private PullToRefreshListView             listView;

    /**
     * The screen switches between these views by visibility. Loading shows first, the prompt shows
     * when offline with an empty list, and the no-data view shows when a response brings nothing
     * and the list is still empty.
     */
    private LinearLayout                      networkPromptView;

    private Button                            refreshButton;

    private LinearLayout                      noDataView;

    private LinearLayout                      loadingView;

    private FollowAdapter                     adapter;

    private TextView                          emptyText;

    private ImageView                         emptyImage;

    /**
     * Email of the user whose list is shown, read from the "email" argument. It is sent with each
     * request and compared with the cached login to mark the list as the viewer's own.
     */
    private String                            email;

    /**
     * Set to 1 only after a successful login returns through request 1230; the next retrieveData
     * has the host rebuild the other tab, so both lists are asked for again, and loads this one.
     */
    private int                               needsReload;

    /**
     * One-based page of the last request. Pull-down sets it to 1 and pull-up adds one; each path
     * that can't fill a later page steps it back, never below 1. Page 1 results replace the list
     * and later pages append.
     */
    private int                               page     = 1;

    /**
     * The host activity, cast in onAttach. It receives operation 1 and this tab's type when
     * adapter event 1203 fires or a login returns.
     */
    private FollowCallback                    callback;

    /**
     * Returns null until onCreateView has bound the views.
     */
    public PullToRefreshListView getFollowListView(){
        return listView;
    }
    
    /**
     * Implemented by the host activity. The two calls are always made back to back: the operation
     * first, then the type of the tab sending it.
     */
    public interface FollowCallback {

        void sendOperation(int operation);

        void sendType(String type);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FollowCallback, or this cast throws ClassCastException while the
        // fragment attaches.
        callback = (FollowCallback) activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout params on its root are not applied;
        // the lint warning for this is suppressed above.
        View contentView = inflater.inflate(R.layout.community_fragment_all, null);
        // The fragment must be created with arguments; without them getArguments returns null and
        // this line throws.
        email = getArguments().getString("email");
        // The order matters: views are bound before the adapter is attached, and both happen
        // before the first request, whose callbacks touch them.
        initParams(contentView);
        initListView();
        retrieveData();
        return contentView;
    }

    private void initParams(View rootView) {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.community_all_LV);
        networkPromptView = (LinearLayout) rootView.findViewById(R.id.default_network_prompt_view);
        refreshButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
        noDataView = (LinearLayout) rootView.findViewById(R.id.default_nodata_default);
        loadingView = (LinearLayout) rootView.findViewById(R.id.appLoadingProgressBar);
        emptyText = (TextView) rootView.findViewById(R.id.tv_default_Promat);
        emptyImage = (ImageView) rootView.findViewById(R.id.iv_default_Promat);
        // Loading stays visible until the first response, failure or offline check hides it.
        loadingView.setVisibility(View.VISIBLE);
        // Retry from the network prompt resets the screen to loading and asks for the current page
        // again.
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                networkPromptView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                retrieveData();
            }
        });
        // Only "following" gets the following-specific text. Any other type, "follower" included,
        // gets the followers text.
        if (getFollowType().equals("following")) {
            emptyText.setText(R.string.nofollowingyet);
        } else {
            emptyText.setText(R.string.nofollowyet);
        }
        emptyImage.setBackgroundResource(R.drawable.nothing);
    }

    private void initListView() {
        // The adapter lives on the fragment instance, so when the view is rebuilt, the existing
        // adapter and its loaded users are attached again instead of being recreated.
        if (adapter == null) {
            adapter = new FollowAdapter(getActivity());
            List<UserJsonTO> users = new ArrayList<UserJsonTO>();
            adapter.setUsers(users);
            adapter.setListener(adapterListener);
            // The list is marked "me" only when a session is cached and its email equals the shown
            // user's email. Otherwise no owner is set.
            LoginParam param = UserApi.getCachedUserSession(getActivity());
            if (param != null) {
                if (email.equals(param.getEmail())) {
                    adapter.setListOwner("me");
                }
            }
            // Only "following" is passed through as it is; every other type is given the list type
            // "followes".
            if (getFollowType().equals("following")) {
                adapter.setListType("following");
            } else {
                adapter.setListType("followes");
            }
        }
        listView.setAdapter(adapter);
        ((ListView) listView.getRefreshableView()).setDividerHeight(0);
        // BOTH turns on pull-down, which reloads from page 1, and pull-up, which fetches the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(pullListener);
    }

    protected abstract String getFollowType();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1230:
                if (UserApi.getCachedUserSession(getActivity()) != null) {
                    needsReload = 1;
                    retrieveData();
                }
                break;
        }
    }

    /**
     * Loads the current page when the network is up and BookInfoStore.requestFailed is clear.
     * Otherwise it rolls the page back and either ends the refresh animation or, with nothing
     * loaded, shows the network prompt.
     */
    private void retrieveData() {
        if (NetworkChecker.isNetworkAvailable(getActivity())
                && !BookInfoStore.requestFailed) {
            networkPromptView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            // after a login both lists are requested: the other tab's through the host, which
            // rebuilds it as after a follow change, and this one's through the branch below
            if (1 == needsReload) {
                needsReload = 0;
                callback.sendOperation(1);
                callback.sendType(getFollowType());
                // The recursive call runs with needsReload now 0, so it goes on to the fetch below
                // for this tab.
                retrieveData();
            } else {
                // Only "follower" asks for followers; "following" and any other type ask for
                // following.
                if (getFollowType().equals("follower")) {
                    UserRelationManager.getInstance().getFollowers(getActivity(), email, page,
                            dataCallback);
                } else {
                    UserRelationManager.getInstance().getFollowing(getActivity(), email, page,
                            dataCallback);
                }
            }
        } else {
            // When offline after a pull-up, the increment is undone. For example, a pull-up from
            // page 2 makes 3, and this sets it back to 2, so the next pull-up asks for 3 again.
            if (page > 1) {
                page--;
            }
            // If users are already shown, the list stays and only the refresh animation stops, one
            // second later. If there are none, the full-screen prompt replaces the list.
            if (adapter.getUsers().size() > 0) {
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                    }
                }, 1000);
            } else {
                networkPromptView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles row events from the adapter. 1202 opens the tapped user's home, 1203 asks the host
     * to rebuild the other tab, and 1201 starts login for result 1230.
     */
    private ModuleEventHandler        adapterListener = new ModuleEventHandler() {

                                                          @Override
                                                          public void handleEvent(int eventId,
                                                                  Object... vals) {
                                                              switch (eventId) {
                                                                  case 1202:
                                                                      // vals[0] must be an Integer row index within the
                                                                      // adapter's current users list.
                                                                      int position = (Integer) vals[0];
                                                                      String followEmail = adapter.getUsers()
                                                                              .get(position)
                                                                              .getEmail();
                                                                      Intent intent = new Intent(
                                                                              getActivity(),
                                                                              UserHomeActivity.class);
                                                                      intent.putExtra("email",
                                                                              followEmail);
                                                                      // The opened home is always flagged as not the
                                                                      // viewer's own, whatever email it carries.
                                                                      intent.putExtra("isSelf",
                                                                              false);
                                                                      startActivity(intent);
                                                                      break;
                                                                  case 1203:
                                                                      callback.sendOperation(1);
                                                                      callback.sendType(getFollowType());
                                                                      break;

                                                                  case 1201:
                                                                      Intent loginIntent = new Intent(
                                                                              getActivity(),
                                                                              LoginActivity.class);
                                                                      // Its result comes back to onActivityResult with
                                                                      // request code 1230, which may set needsReload.
                                                                      startActivityForResult(
                                                                              loginIntent,
                                                                              1230);
                                                              }

                                                          }
                                                      };

    /**
     * Pull-down resets page to 1, so the response replaces the list. Pull-up advances it, so the
     * response is appended.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> pullListener    = new PullToRefreshBase.OnRefreshListener2<ListView>() {

                                                                               @Override
                                                                               public void onPullDownToRefresh(
                                                                                       PullToRefreshBase<ListView> refreshView) {
                                                                                   page = 1;
                                                                                   retrieveData();
                                                                               }

                                                                               @Override
                                                                               public void onPullUpToRefresh(
                                                                                       PullToRefreshBase<ListView> refreshView) {
                                                                                   page++;
                                                                                   retrieveData();
                                                                               }
                                                                           };

    private DataCallback              dataCallback    = new DataCallback() {

                                                          @Override
                                                          public void notifyData(Object result) {
                                                              // The result is cast to UserJsonTO, so any other
                                                              // type delivered here throws ClassCastException.
                                                              UserJsonTO userTo = (UserJsonTO) result;
                                                              handleData(userTo);
                                                          }

                                                          @Override
                                                          public void onRequestFailed(Exception e) {
                                                              // A failed later page is undone as in the offline
                                                              // case. The list is shown again even if it is empty,
                                                              // and the no-data view is left as it is.
                                                              if (page > 1) {
                                                                  page--;
                                                              }
                                                              loadingView.setVisibility(View.GONE);
                                                              listView.setVisibility(View.VISIBLE);
                                                              listView.onRefreshComplete();
                                                          }

                                                          // Undoes the page if it brought no users and ends
                                                          // the refresh after a second. Then it shows the list
                                                          // and replaces or appends users, showing no-data
                                                          // only when nothing at all is loaded.
                                                          public void handleData(UserJsonTO userTo) {
                                                              // An empty later page is rolled back. For example,
                                                              // if page 4 returns nothing, page goes back to 3, so
                                                              // a further pull-up asks for 4 again.
                                                              if ((userTo == null
                                                                      || userTo.getChild() == null
                                                                      || userTo.getChild()
                                                                              .size() == 0)
                                                                      && page > 1) {
                                                                  page--;
                                                              }
                                                              // onRefreshComplete is delayed by 1000 ms, and the
                                                              // delayed run checks listView for null first.
                                                              listView.postDelayed(
                                                                      new Runnable() {

                                                                          @Override
                                                                          public void run() {
                                                                              if (listView != null) {
                                                                                  listView.onRefreshComplete();
                                                                              }
                                                                          }
                                                                      }, 1000);
                                                              listView.setVisibility(View.VISIBLE);
                                                              loadingView.setVisibility(View.GONE);
                                                              // userTo and its child list are checked for null
                                                              // here, as the check above allows for them being null.
                                                              if (userTo != null && userTo.getChild() != null
                                                                      && userTo.getChild().size() > 0) {
                                                                  // Page 1 comes from the first load, a retry or a
                                                                  // pull-down, so it replaces the list; any higher
                                                                  // page extends it.
                                                                  if (page == 1) {
                                                                      adapter.replaceUsers(userTo.getChild());
                                                                  } else {
                                                                      adapter.addUsers(userTo.getChild());
                                                                  }
                                                              } else {
                                                                  // An empty later page or an empty refresh keeps the
                                                                  // existing users. The no-data view shows only when
                                                                  // the adapter holds none.
                                                                  if (adapter.getUsers()
                                                                          .size() == 0) {
                                                                      noDataView.setVisibility(View.VISIBLE);
                                                                  }
                                                              }
                                                          }
                                                      };
}
