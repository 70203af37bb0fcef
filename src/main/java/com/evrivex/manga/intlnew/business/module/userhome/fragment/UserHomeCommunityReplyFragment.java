/*
 * Shows one user's community replies as a list that grows a page at a time when the user pulls up
 * at its end. onAttach keeps the host UserHomeCommunityActivity, the same host type as the topic
 * list, and onCreateView binds the views, builds the adapter and asks for page 1. retrieveData
 * sends each request with the shared pageIndex, and dataCallback replaces the adapter's replies on
 * page 1 or appends on later pages while switching between list, spinner, offline prompt and
 * no-data text. On page 1 the list jumps to the reply whose id the host holds, and tapping a row
 * opens CommunityDetailActivity flagged as entered from a reply.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityDetailActivity;
import com.evrivex.manga.intlnew.business.module.userhome.adapter.CommunityReplyAdapter;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeCommunityActivity;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.home.HomeClient;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;

import java.util.List;

public class UserHomeCommunityReplyFragment extends BaseFragment {

    private LinearLayout networkPromptView;
    private PullToRefreshListView pullRefreshList;
    private TextView noDataView;
    private LinearLayout loadingView;
    private Button retryButton;

    /**
     * 1-based page sent with each request; onPullUpToRefresh raises it, onFailure lowers it when a
     * later page fails, and whether it equals 1 decides if a response replaces or extends the
     * list.
     */
    private int pageIndex = 1;
    /**
     * Set in onAttach, which Android calls before onCreateView, so the first retrieveData can
     * already read the email.
     */
    private UserHomeCommunityActivity userHomeActivity;

    private CommunityReplyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_home_fragments, container, false);

        this.layoutInflater = inflater;

        // Order matters: views must be bound before retrieveData may hide them when offline, and
        // the adapter must exist before dataCallback fills it.
        initParams(rootView);
        initListView();
        retrieveData();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException under any other activity, so the host must be
        // UserHomeCommunityActivity.
        this.userHomeActivity = (UserHomeCommunityActivity) activity;
    }

    //初始化视图
    private void initParams(View rootView) {
        networkPromptView = (LinearLayout) rootView.findViewById(R.id.fragment_detail_network_prompt_view);
        pullRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.ptr_fragment_detail);
        noDataView = (TextView) rootView.findViewById(R.id.fragment_detail_nodata_default);
        loadingView = (LinearLayout) rootView.findViewById(R.id.appLoadingProgressBar);
        loadingView.setVisibility(View.VISIBLE);//显示加载数据的过程
        retryButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
        // Retry asks again for the current pageIndex; the spinner stands in until dataCallback
        // answers, or the prompt returns if the check in retrieveData still fails.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkPromptView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                retrieveData();
            }
        });

        noDataView.setText(getString(R.string.user_home_self_no_replies));
        pullRefreshList.setOnItemClickListener(itemClickListener);
    }

    //初始化列表视图
    private void initListView() {
        adapter = new CommunityReplyAdapter(getActivity());
        //设置间隔线高度为0
        ((ListView) pullRefreshList.getRefreshableView()).setDividerHeight(0);
        pullRefreshList.setAdapter(adapter);

        //只支持上拉刷新
        pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullRefreshList.setOnRefreshListener(refreshListener);
    }

    /**
     * 获取数据
     */
    private void retrieveData() {
        // A request is sent only when the device is online and BookInfoStore.requestFailed is false.
        // Otherwise the offline prompt and its retry button replace the list and the spinner.
        if (NetworkChecker.isNetworkAvailable(activity) && !BookInfoStore.requestFailed) {
            // Replies come from getCommunityReply, not getUserCommunity, but use the same
            // CommunityCallback type; the result arrives in dataCallback.
            HomeClient.getInstance().getCommunityReply(activity, userHomeActivity.getEmail(), pageIndex, dataCallback);
        } else {
            networkPromptView.setVisibility(View.VISIBLE);
            activity.defaultTextLayout.setVisibility(View.GONE);
            pullRefreshList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 分页操作
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        // Left empty because PULL_FROM_END, set in initListView, only allows pulling at the list's
        // end.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Example: with pages 1 and 2 shown, pageIndex becomes 3; a failed page 3 makes
            // onFailure set it back to 2 so the next pull asks for 3 again.
            pageIndex++;
            retrieveData();
        }
    };

    /**
     * 列表点击操作
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count the list's header row, so the first reply arrives as 1 and maps to
            // adapter index 0.
            int myePosition = position - 1;

            CommunityJsonTO community = (CommunityJsonTO) adapter.getReplies().get(myePosition);

            Intent intent = new Intent(getActivity(), CommunityDetailActivity.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("community", community);
            bundle.putInt("position", myePosition);
            // isReplyEnter true is the one extra the topic list does not send; the adapter index
            // goes without the header offset, with request code 1.
            bundle.putBoolean("isReplyEnter", true);
            intent.putExtras(bundle);

            startActivityForResult(intent, 1);
        }
    };

    /**
     * 数据接收回调
     */
    private CommunityCallback dataCallback = new CommunityCallback() {

        @Override
        public void onSuccess(CommunityJsonTO communityJsonTO) {
            // Hidden first so the early return for an empty first page also removes the spinner.
            loadingView.setVisibility(View.GONE);

            // Only a pull-up puts the list into the refreshing state, so the check ends that pull
            // and lets the user pull again.
            if (pullRefreshList.isRefreshing())
                pullRefreshList.onRefreshComplete();

            //pageIndex==1并且数据为空 显示暂无数据
            if (null == communityJsonTO.getChild() || communityJsonTO.getChild().size() <= 0) {
                // An empty later page is not shown as no data: it falls through, appends nothing
                // and keeps earlier pages on screen.
                if (pageIndex == 1) {
                    networkPromptView.setVisibility(View.GONE);
                    pullRefreshList.setVisibility(View.GONE);
                    //显示暂无数据视图
                    noDataView.setVisibility(View.VISIBLE);
                    return;
                }
            }

            List<CommunityJsonTO> data = communityJsonTO.getChild();
            for (CommunityJsonTO community : data) {
                // setParseok is given 0 for every reply of the page before display.
                community.setParseok(0);
            }

            // Page 1 replaces the adapter's replies, so a retry starts fresh; later pages are
            // appended.
            if (pageIndex == 1) {
                adapter.setReplies(data);
                adapter.notifyDataSetChanged();

                //定位到指定回复，重置状态
                if(!TextUtils.isEmpty(userHomeActivity.getBundleCommunityDetailId())){
                    int i = 0;

                    for (CommunityJsonTO communityJsonTO1 : data) {
                        // The match ignores letter case. Example: a match at index 2 selects row
                        // 3, row 0 being the header.
                        if(userHomeActivity.getBundleCommunityDetailId().equalsIgnoreCase(communityJsonTO1.getReplyId())){
                            pullRefreshList.setSelection(i + 1); // 下标从0开始，listview都多了一个headerView，所以+1
                            // Cleared to null only after a match, so a target outside page 1 stays
                            // set for the next page-1 load; break keeps the first match.
                            userHomeActivity.setBundleCommunityDetailId(null);
                            break;
                        }
                        i++;
                    }
                }
            } else {
                adapter.addReplies(data);
            }

            // Set here because the offline prompt, an error or an empty first page may have hidden
            // the list before.
            pullRefreshList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            networkPromptView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Exception ex) {
            // Every failure shows a toast. Only a failed page 1 also swaps the list for the
            // no-data text, so pages already shown stay on screen. A failed later page ends the
            // pull-up and steps pageIndex back, so the next pull asks for that page again.
            ToastUtils.showLongToastRes(context, R.string.default_txt);
            if (pullRefreshList.isRefreshing())
                pullRefreshList.onRefreshComplete();
            if (pageIndex == 1) {
                networkPromptView.setVisibility(View.GONE);
                pullRefreshList.setVisibility(View.GONE);
                //显示暂无数据视图
                noDataView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            } else {
                pageIndex--;
            }
        }
    };

}
