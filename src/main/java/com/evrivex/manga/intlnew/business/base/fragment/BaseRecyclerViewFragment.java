/*
 * Shows a paged list in a RefreshRecyclerView, wrapped in a PageStateLayout that swaps between
 * loading, empty, error, success and requesting views. onCreateView builds the views and wires
 * pull-to-refresh and load-more through RecyclerViewManager. It then fetches page 1, or shows the
 * error view when offline. Every fetch passes through retrieveData, which checks the loading and
 * hasMore flags and hands a callback to the subclass's prepareData. Results return through
 * notifyDataChange or onRequestFailedProcess, which run on the UI thread, adjust pageNumber, the
 * page state and the adapter, and clear the flags. Page-state switches are sent as handler
 * messages 0 to 4.
 */
package com.evrivex.manga.intlnew.business.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.MyLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.adapter.BaseRecyclerAdapter;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.recyclerview.RefreshRecyclerView;
import com.evrivex.manga.intlnew.custom.recyclerview.adapter.RefreshRecyclerViewAdapter;
import com.evrivex.manga.intlnew.custom.recyclerview.enums.PageState;
import com.evrivex.manga.intlnew.custom.recyclerview.listener.OnBothRefreshListener;
import com.evrivex.manga.intlnew.custom.recyclerview.listener.TagDeleteListener;
import com.evrivex.manga.intlnew.custom.recyclerview.manager.RecyclerMode;
import com.evrivex.manga.intlnew.custom.recyclerview.manager.RecyclerViewManager;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.helper.PageStateLayout;
import com.evrivex.manga.intlnew.usertools.DataCallback;

/**
 * T is the result type of one page request; the subclass turns it into adapter rows in
 * processData.
 */
public abstract class BaseRecyclerViewFragment<T> extends Fragment {
    // Activity传递过来的
    public MainActivity mainActivity;

    /**
     * Page numbers start at 1. Load-more raises this before fetching, and a failed or empty later
     * page lowers it again.
     */
    protected int pageNumber = 1;
    protected PageState pageState = PageState.SUCCEED;
    // 是否上拉还有数据
    protected boolean hasMore = true;
    /**
     * True from the start of a pull or programmatic refresh until its result or failure is
     * handled. It decides whether the adapter is fully rebound and whether the spinner is stopped.
     */
    protected boolean refreshing = false;
    /**
     * Set by retrieveData before calling prepareData and cleared only in the two result paths.
     * While it is true, every further retrieveData call returns at once.
     */
    protected boolean loading;
    protected RefreshRecyclerView recyclerView;
    protected BaseRecyclerAdapter<T> adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected PageStateLayout pageStateLayout;
    protected View footView = null;
    protected String noDataPrompt = "";
    /**
     * Message codes: 0 reloads page 1 behind the loading view, 1 shows empty, 2 shows error, 3
     * shows success, 4 shows requesting. Each code except 0 also records the matching pageState.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // hasMore is not reset here, so after the last page has been reached a reload only
                // shows the no-more-data toast and fetches nothing.
                case 0:
                    pageStateLayout.showLoading();
                    pageNumber = 1;
                    retrieveData();
                    break;

                case 1:
                    pageStateLayout.showEmpty();
                    pageState = PageState.EMPTY;
                    break;

                case 2:
                    pageStateLayout.showError();
                    pageState = PageState.ERROR;
                    break;

                case 3:
                    pageStateLayout.showSucceed();
                    pageState = PageState.SUCCEED;
                    break;

                case 4:
                    pageStateLayout.showRequesting();
                    pageState = PageState.REQEUSTING;
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Tapping the empty view reloads from page 1 through message 0.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
    };
    /**
     * Tapping the error view checks the network again: offline keeps the error state (2), online
     * reloads from page 1 (0).
     */
    private View.OnClickListener networkRetryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Message message = new Message();
            if (!NetworkChecker.isNetworkAvailable(getActivity())) {
                message.what = 2;
            } else {
                message.what = 0;
            }
            handler.sendMessage(message);
        }
    };

    protected String keyword = "";
    protected TagDeleteListener tagDeleteListener;
    /**
     * Default handler ignores module events. The adapter receives it in onCreateView, so a
     * subclass must replace this field before then for its handler to take effect.
     */
    protected ModuleEventHandler moduleListener = new ModuleEventHandler() {
        @Override
        public void handleEvent(int position, Object... params) {
        }
    };

    /**
     * Only takes effect if called before onCreateView. An empty prompt there falls back to
     * R.string.no_content.
     */
    public void setNoDataPrompt(String noDataPrompt) {
        this.noDataPrompt = noDataPrompt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.base_content, null);
        FrameLayout flBaseContent = (FrameLayout) content.findViewById(R.id.fl_base_content);
        View baseContent = inflater.inflate(R.layout.base_recyclerview, null, false);

        recyclerView = (RefreshRecyclerView) baseContent.findViewById(R.id.fragment_works_recyclerview_content);

        // Adapter and layout manager must exist before showRecycler, which passes both to
        // RecyclerViewManager, and the footer must be inflated before it is added there.
        adapter = getAdapter();
        adapter.setCallback(moduleListener);
        layoutManager = getLayoutManager();
        footView = inflater.inflate(R.layout.recycler_foot, null, false);
        showRecycler();
        setRefreshRecyclerView(recyclerView);
        if (TextUtils.isEmpty(noDataPrompt)) {
            noDataPrompt = getString(R.string.no_content);
        }
        // The empty text is set on the shared PageStateConfig before the PageStateLayout is
        // constructed and attached.
        PageStateLayout.PageStateConfig.emptyText(noDataPrompt);
        pageStateLayout = new PageStateLayout(getActivity());
        pageStateLayout.setEmptyClickListener(reloadListener).setErrorClickListener(networkRetryListener)
                .attachTo(flBaseContent, baseContent);

        // Starts on the loading view. Offline, message 2 switches to the error view once the queue
        // is processed; online, page 1 is requested right away.
        pageStateLayout.showLoading();
        if (!NetworkChecker.isNetworkAvailable(getActivity())) {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            retrieveData();
        }
        return content;
    }

    public void setTagDeleteListener(TagDeleteListener tagDeleteListener) {
        this.tagDeleteListener = tagDeleteListener;
    }

    abstract protected void setRefreshRecyclerView(RefreshRecyclerView recyclerView);

    /**
     * Implementations must end every request by calling notifyData or onRequestFailed on the
     * callback. Otherwise loading stays true and every later fetch, refresh and load-more is
     * ignored.
     */
    abstract protected void prepareData(DataCallback<T> callback);

    // Returns the number of added items, or -1 when there is no data
    abstract protected int processData(T t);

    abstract protected BaseRecyclerAdapter<T> getAdapter();

    /**
     * Called twice in showRecycler, once to test for null and once to add it, so it should return
     * the same view each time.
     */
    abstract protected View headView();

    abstract protected RecyclerView.LayoutManager getLayoutManager();

    abstract protected void onViewItemClick(RecyclerView.ViewHolder viewHolder, int position);

    abstract protected String retrieveUrl();

    /**
     * Programmatic refresh. Offline only shows a toast, and it is skipped while a load or refresh
     * is running. refreshing is set at once, so a second call during the 1000 ms delay is ignored.
     * After the delay, paging restarts at page 1 with hasMore restored.
     */
    public void refresh() {
        if (!NetworkChecker.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), getString(R.string.network_unavailabe));
        } else if (!loading && !refreshing) {
            refreshing = true;
            layoutManager.scrollToPosition(0);
            recyclerView.setRefreshing(true);
            recyclerView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pageNumber = 1;
                    hasMore = true;
                    retrieveData();
                }
            }, 1000);
        }
    }

    /**
     * Runs from the swipe gesture, with the spinner already showing. A load-more in progress
     * (loading without refreshing) cancels the refresh by hiding the spinner. Otherwise paging
     * restarts at page 1; if a refresh is already loading, retrieveData returns early and the
     * running request finishes it.
     */
    private void doRefresh() {
        // 下拉刷新
        if (!NetworkChecker.isNetworkAvailable(getActivity())) {
            recyclerView.setRefreshing(false);
            ToastUtils.showToast(getActivity(), getString(R.string.network_unavailabe));
        } else if (loading && !refreshing) {
            recyclerView.setRefreshing(false);
        } else {
            pageNumber = 1;
            refreshing = true;
            hasMore = true;
            retrieveData();
        }
    }

    // Activity传递过来的
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    protected void showRecycler() {
        recyclerView.setColorSchemeResources(R.color.topAndBottomBarBg);
        // 下拉刷新
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefresh();
            }
        });

        if (headView() != null) {
            // With a header view, the header is added ahead of the rows; the load-more and
            // item-click wiring is the same as the branch below.
            RecyclerViewManager.create(adapter, layoutManager).setMode(RecyclerMode.BOTH).setOnBothRefreshListener(new OnBothRefreshListener() {

                @Override
                public void onLoadMore() {
                    // Advances to the next page before fetching; the result paths lower it again
                    // if that page fails or comes back empty.
                    pageNumber = pageNumber + 1;

                    if (footView != null) {
                        footView.setVisibility(View.VISIBLE);
                    }
                    retrieveData();
                }
            }).addFooterView(footView).addHeaderView(headView()).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
                    onViewItemClick(viewHolder, position);
                }
            }).into(recyclerView, getActivity());

        } else {
            // Same wiring without a header view.
            RecyclerViewManager.create(adapter, layoutManager).setMode(RecyclerMode.BOTH).setOnBothRefreshListener(new OnBothRefreshListener() {

                @Override
                public void onLoadMore() {
                    pageNumber = pageNumber + 1;

                    if (footView != null) {
                        footView.setVisibility(View.VISIBLE);
                    }
                    retrieveData();
                }
            }).addFooterView(footView).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
                    onViewItemClick(viewHolder, position);
                }
            }).into(recyclerView, getActivity());
        }
    }

    /**
     * Single entry point for every fetch. Example: with loading false and hasMore true, loading
     * becomes true and prepareData runs. If hasMore is false, the user is told there is no more
     * data, the load-more indicator is finished and nothing is requested.
     */
    protected void retrieveData() {
        if (loading) {
            // 正在加载数据的话 不做处理
            return;
        }
        if (!hasMore) {
            ToastUtils.showLongToastRes(getActivity(), R.string.no_more_data);
            recyclerView.loadMoreComplete();
            if (footView != null) {
                footView.setVisibility(View.GONE);
            }
            // 已经加载了最后一页
            return;
        }
        // Set before prepareData, so a callback that fires at once on the UI thread clears it
        // afterwards rather than having it set again.
        loading = true;
        prepareData(getCallback());
    }

    /**
     * notifyData and onRequestFailed may be called from any thread, since both result paths post
     * their work to the UI thread.
     */
    protected DataCallback getCallback() {
        return new DataCallback<T>() {
            @Override
            public void notifyData(T t) {
                System.out.println("ddd = ");
                notifyDataChange(t);
            }

            @Override
            public void onRequestFailed(Exception e) {
                onRequestFailedProcess(e);
            }
        };
    }

    /**
     * Failure path. Page 1 switches to the error view. A later page rolls pageNumber back, so a
     * failed page 3 leaves 2 and the next load-more asks for 3 again. Then the spinner, load-more
     * indicator, footer and loading flag are all reset.
     */
    protected void onRequestFailedProcess(Exception e) {
        // 无网络如何处理请求数据失败
        try {
            // Exceptions thrown while posting, such as a null getActivity() after the fragment is
            // detached, are swallowed by the catch below, and none of the state here is reset
            // then.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Message message = new Message();
                    if (pageNumber == 1) {
                        // 请求第一页内容失败
                        message.what = 2;
                        handler.sendMessage(message);

                    } else {
                        pageNumber--;
                    }
                    // 下刷新
                    if (refreshing) {
                        recyclerView.setRefreshing(false);
                        refreshing = false;
                    }
                    recyclerView.loadMoreComplete();
                    if (footView != null) {
                        footView.setVisibility(View.GONE);
                    }
                    loading = false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * A null result is handled exactly as a failed request.
     */
    protected void notifyDataChange(final T data) {
        // 无网络如何处理请求数据失败
        if (data == null) {
            onRequestFailedProcess(null);
        } else {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Message message = new Message();
                    // Read before processData appends rows, so the inserted range starts at the
                    // old end: with 20 items and 10 added, items 20 to 29 are announced.
                    int previousSize = adapter.getItemCount();
                    int addCount = processData(data);
                    // -1 means no data. On page 1 that shows the empty view; on a later page it
                    // rolls pageNumber back, clears hasMore and tells the user. Any other count, 0
                    // included, shows the success view.
                    if (addCount != -1) {
                        message.what = 3;
                        handler.sendMessage(message);
                    } else {
                        if (pageNumber == 1) {
                            message.what = 1;
                            handler.sendMessage(message);
                        } else {
                            pageNumber--;
                            hasMore = false;
                            ToastUtils.showLongToastRes(getActivity(), R.string.no_more_data);
                        }
                    }
                    System.out.println("isRefreshing = " + refreshing);
                    // 下刷新
                    if (refreshing) {
                        if (layoutManager instanceof MyLayoutManager) {
                            ((MyLayoutManager) layoutManager).l();
                        }
                        // A refresh reloaded page 1, so all rows are rebound. Without a refresh,
                        // only a positive count is announced as an insert, and 0 or -1 changes
                        // nothing in the adapter.
                        adapter.notifyDataSetChanged();
                    } else if (addCount > 0) {
                        System.out.println("addCount = " + addCount);
                        adapter.notifyItemRangeInserted(previousSize, addCount);
                    }
                    // Cleared before the indicators are reset, so the next refresh or load-more is
                    // accepted.
                    loading = false;
                    // 下刷新
                    if (refreshing) {
                        recyclerView.setRefreshing(false);
                        refreshing = false;
                    }
                    recyclerView.loadMoreComplete();
                    if (footView != null) {
                        footView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Defers entirely to the Fragment implementation; subclasses override it to handle results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
