/*
 * Lists, page by page, the comment replies for the user whose email the host
 * UserHomeCommentActivity holds. onCreateView binds the views, attaches a ReplyAdapter and asks
 * HomeClient for the current page, 1 at first. Only pull-up is enabled, and it requests the next
 * page. commentCallback puts page 1 results into the adapter, can scroll to a reply the host
 * names, and appends later pages. Errors and an empty first page show the no-data view. Tapping a
 * row opens CommentDetailActivity for that reply.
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
import com.evrivex.manga.intlnew.business.module.comment.activity.CommentDetailActivity;
import com.evrivex.manga.intlnew.business.module.userhome.adapter.ReplyAdapter;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeCommentActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;
import com.evrivex.manga.intlnew.usertools.home.HomeClient;

import java.util.List;

public class UserHomeCommentReplyFragment extends BaseFragment {

    /**
     * The list, network prompt, no-data text and loading view are switched by visibility according
     * to how the last request ended.
     */
    private PullToRefreshListView  listView;

    private LinearLayout           networkPromptView;

    private TextView               noDataView;

    private LinearLayout           loadingView;

    private Button                 refreshButton;

    private ReplyAdapter           adapter;

    /**
     * One-based page of the last request. Pull-up raises it, and an error on a later page lowers
     * it again.
     */
    private int                    page      = 1;

    /**
     * Host activity, cast in onAttach. It supplies the email, its own loading view and the comment
     * detail ID to scroll to.
     */
    private UserHomeCommentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated against container for layout params but not attached to it.
        View rootView = inflater.inflate(R.layout.user_home_fragments, container, false);
        this.layoutInflater = inflater;
        initParams(rootView);
        initListView();
        retrieveData();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a UserHomeCommentActivity, or the cast throws ClassCastException.
        this.activity = (UserHomeCommentActivity) activity;
    }

    private void initParams(View rootView) {
        networkPromptView = (LinearLayout) rootView
                .findViewById(R.id.fragment_detail_network_prompt_view);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.ptr_fragment_detail);
        noDataView = (TextView) rootView.findViewById(R.id.fragment_detail_nodata_default);
        loadingView = (LinearLayout) rootView.findViewById(R.id.appLoadingProgressBar);
        loadingView.setVisibility(View.VISIBLE);
        refreshButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
        // Retry hides the prompt, shows loading and asks for the current page again.
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                networkPromptView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                retrieveData();
            }
        });
        noDataView.setText(getString(R.string.user_home_self_no_replies));
        listView.setOnItemClickListener(itemClickListener);
    }
    
    private void initListView() {
       
        // A new, empty adapter is created each time the view is built, and it fills on the first
        // successful response.
        adapter = new ReplyAdapter(getActivity());
        ((ListView) listView.getRefreshableView()).setDividerHeight(0);
        listView.setAdapter(adapter);
        // With only pull from the end enabled, pulling up fetches the next page, and the pull-down
        // handler is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(pullListener);
        
    }
    
  
    /**
     * When offline or when BookInfoStore.requestFailed is set, the network prompt replaces the
     * list and both this fragment's and the host's loading views are hidden. The page is left
     * unchanged on this path.
     */
    private void retrieveData() {
        if (NetworkChecker.isNetworkAvailable(activity)
                && !BookInfoStore.requestFailed) {
            HomeClient.getInstance().getCommentReply(activity, activity.getEmail(), page,
                    commentCallback);
        } else {
            networkPromptView.setVisibility(View.VISIBLE);
            activity.loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header row, so positions are shifted by one
            position = position - 1;
            // For example, a tap on the first reply arrives as position 1, becomes 0 and selects
            // the first item.
            CommentJsonTO commentTO = adapter.getReplies().get(position);
            Intent intent = new Intent(activity, CommentDetailActivity.class);
            Bundle extras = new Bundle();
            // The reply is passed as a Serializable, together with its book name and the adjusted
            // position.
            extras.putSerializable("comment", commentTO);
            extras.putString("commentBookName", commentTO.getBookName());
            extras.putInt("position", position);
            extras.putBoolean("BookIsBack", false);
            extras.putBoolean("isReplyEnter", true);
            intent.putExtras(extras);
            // Started for a result with request code 1.
            startActivityForResult(intent, 1);

        }
    };
    
    private PullToRefreshBase.OnRefreshListener2<ListView> pullListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            page++;
            retrieveData();
        }
    };
    
    private CommentCallback commentCallback = new CommentCallback() {

        @Override
        public void onError(Exception e) {
            // The toast shows on every error, whatever the page.
            ToastUtils.showLongToastRes(context, R.string.default_txt);
            // Errors on later pages show a toast, keep the current list and step the page back.
            if(page ==1){
                // A failed first page shows the no-data view, not the network prompt.
                networkPromptView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            } else {
                // For example, a pull-up moves page from 2 to 3; if page 3 fails, it goes back to
                // 2 so the next pull-up asks for 3 again.
                page--;
                if (listView.isRefreshing()) {
                    listView.onRefreshComplete();
                }
            }
        }

        @Override
        public void onSuccess(CommentJsonTO response) {

            loadingView.setVisibility(View.GONE);
            // The refresh animation ends before the result is handled, whether or not it holds
            // replies.
            if (listView.isRefreshing()) {
                listView.onRefreshComplete();
            }
            // Only an empty first page is treated as having no replies; later pages go to the else
            // branch.
            if ((response.getChild() == null || response.getChild().size() == 0)
                    && page == 1) {
                networkPromptView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            } else {
                List<CommentJsonTO> comments = response.getChild();
                for (CommentJsonTO comment : comments) {
                    // Each reply's praise flag is set to "0" before it is shown.
                    comment.setCommentPraiseOk("0");
                }
                if (page == 1) {
                    adapter.setReplies(comments);
                    adapter.notifyDataSetChanged();
                    // A nonzero ID from the host names a reply to scroll to, and 0 means none.
                    if (activity.getBundleCommentDetailId() != 0) {
                        int i = 0;
                        for (CommentJsonTO comment : comments) {
                            if (comment.getCommentDetailId() == activity
                                    .getBundleCommentDetailId()) {
                                // i + 1 skips the header row, so the third reply, at index 2, is
                                // selected as row 3. The host's ID is then cleared to 0.
                                listView.setSelection(i + 1);
                                activity.setBundleCommentDetailId(0);
                            }
                            i++;
                        }
                    }
                } else {
                    // Later pages extend the list without checking the scroll target.
                    adapter.addReplies(comments);
                }
                // Any non-empty result ends with only the list showing.
                listView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                networkPromptView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            }
        }
    };
}
