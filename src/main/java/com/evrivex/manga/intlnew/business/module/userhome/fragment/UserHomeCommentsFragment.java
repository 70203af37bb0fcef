/*
 * Shows one user's comments as a list that grows one page at a time when the user pulls up at its
 * end. onAttach keeps the host UserHomeCommentActivity, whose email picks the user, and
 * onCreateView binds the views, builds the adapter and asks for page 1. Every request goes through
 * retrieveData with the shared pageIndex. dataCallback then replaces the adapter's list on page 1
 * or appends to it on later pages, and switches between the list, spinner, offline prompt and
 * no-data text. On page 1 the list jumps to the comment whose id the host holds, and tapping a row
 * opens CommentDetailActivity.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.evrivex.manga.intlnew.business.module.userhome.adapter.CommentAdapter;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeCommentActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.module.comment.activity.CommentDetailActivity;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.home.HomeClient;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

import java.util.List;

public class UserHomeCommentsFragment extends BaseFragment {

    private LinearLayout networkPromptView;
    private PullToRefreshListView pullRefreshList;
    private TextView noDataView;
    private LinearLayout loadingView;
    private Button retryButton;

    /**
     * 1-based page sent with each request; onPullUpToRefresh raises it before asking, onError
     * lowers it when a later page fails, and whether it equals 1 decides if a response replaces or
     * extends the list.
     */
    private int pageIndex = 1;
    /**
     * Set in onAttach, which Android calls before onCreateView, so the first retrieveData can
     * already read the email.
     */
    private UserHomeCommentActivity userHomeActivity;

    private CommentAdapter adapter;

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
        // The cast throws ClassCastException under any other activity, so this fragment can only
        // be hosted by UserHomeCommentActivity.
        this.userHomeActivity = (UserHomeCommentActivity) activity;
    }

    //初始化视图
    private void initParams(View rootView) {
        networkPromptView = (LinearLayout) rootView.findViewById(R.id.fragment_detail_network_prompt_view);
        pullRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.ptr_fragment_detail);
        noDataView = (TextView) rootView.findViewById(R.id.fragment_detail_nodata_default);
        loadingView = (LinearLayout) rootView.findViewById(R.id.appLoadingProgressBar);
        loadingView.setVisibility(View.VISIBLE);//显示加载数据的过程
        retryButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
        // Retry asks again for the current pageIndex; the spinner replaces the prompt until
        // dataCallback answers, or the prompt returns if the check in retrieveData still fails.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkPromptView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                retrieveData();
            }
        });

        noDataView.setText(getString(R.string.user_home_self_no_comment));
        pullRefreshList.setOnItemClickListener(itemClickListener);
    }

    //初始化列表视图
    private void initListView() {
        adapter = new CommentAdapter(getActivity());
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
            // The result arrives in dataCallback, on success or error.
            HomeClient.getInstance().getUserComments(activity, userHomeActivity.getEmail(), pageIndex, dataCallback);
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
        // Left empty because PULL_FROM_END, set in initListView, only lets the user pull at the
        // list's end, so only onPullUpToRefresh is used.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Example: with pages 1 and 2 shown, pageIndex becomes 3 and page 3 is requested;
            // dataCallback appends it, or onError sets the index back to 2.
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
            // Positions count the list's header row, so the first comment arrives as 1 and maps to
            // adapter index 0.
            int myePosition = position - 1;

            CommentJsonTO comment = (CommentJsonTO) adapter.getComments().get(myePosition);
            // The profile's email is set on the comment before it is serialized into the bundle.
            comment.setEmail(userHomeActivity.getEmail());

            Intent intent = new Intent(activity, CommentDetailActivity.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("comment", comment);
            bundle.putString("commentBookName", comment.getBookName());
            // The detail screen gets the adapter index without the header offset, and the screen
            // is started with request code 1.
            bundle.putInt("position", myePosition);
            bundle.putBoolean("BookIsBack", false);

            intent.putExtras(bundle);

            startActivityForResult(intent, 1);
        }
    };

    /**
     * 数据接收回调
     */
    private CommentCallback dataCallback = new CommentCallback() {

        @Override
        public void onSuccess(CommentJsonTO commentJsonTO) {
            // Hidden first so the early return for an empty first page also removes the spinner.
            loadingView.setVisibility(View.GONE);

            // Only a pull-up puts the list into the refreshing state, so the check ends that pull
            // and lets the user pull again.
            if (pullRefreshList.isRefreshing())
                pullRefreshList.onRefreshComplete();

            //pageIndex==1并且数据为空 显示暂无数据
            if (null == commentJsonTO.getChild() || commentJsonTO.getChild().size() <= 0) {
                // An empty later page is not shown as no data: it falls through, appends nothing
                // and keeps the pages already on screen.
                if (pageIndex == 1) {
                    networkPromptView.setVisibility(View.GONE);
                    pullRefreshList.setVisibility(View.GONE);
                    //显示暂无数据视图
                    noDataView.setVisibility(View.VISIBLE);
                    return;
                }
            }

            List<CommentJsonTO> data = commentJsonTO.getChild();
            for (CommentJsonTO comment : data) {
                // setCommentPraiseOk is given "0" for every comment of the page before the list
                // shows it.
                comment.setCommentPraiseOk("0");
            }

            // Page 1 replaces the adapter's list, so a retry starts fresh; later pages are
            // appended below.
            if (pageIndex == 1) {
                adapter.setComments(data);
                adapter.notifyDataSetChanged();

                //定位到指定评论，重置状态
                if (userHomeActivity.getBundleCommentDetailId() != 0L) {
                    int i = 0;

                    // No break: every item is checked, so if several share the id the last one
                    // sets the selection. Example: a match at index 2 selects row 3, row 0 being
                    // the header.
                    for (CommentJsonTO commentJsonTO1 : data) {
                        if (commentJsonTO1.getCommentDetailId().longValue() == userHomeActivity.getBundleCommentDetailId()) {
                            pullRefreshList.setSelection(i + 1); // 下标从0开始，listview都多了一个headerView，所以+1
                            userHomeActivity.setBundleCommentDetailId(0L);
                        }
                        i++;
                    }
                }
            } else {
                adapter.addComments(data);
            }

            // Set here because the offline prompt, an error or an empty first page may have hidden
            // the list before.
            pullRefreshList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            networkPromptView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
        }

        @Override
        public void onError(Exception ex) {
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
