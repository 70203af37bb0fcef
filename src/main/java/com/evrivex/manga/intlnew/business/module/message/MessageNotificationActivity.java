/*
 * Shows the signed-in user's notifications as a paged pull-to-refresh list and opens
 * NewReplyActivity with the tapped entry. Pulling down, the action-bar refresh icon and the retry
 * button all go through retrieveData, which asks NotificationManager for the current page and
 * reports to notificationCallback. The shared page field is raised before a pull-up request and
 * lowered again when that request returns nothing or fails, so the next pull-up repeats the same
 * page. The callback decides which of four views is visible: a placeholder layout, the list, a
 * no-data text or a network prompt.
 */
package com.evrivex.manga.intlnew.business.module.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.message.adapter.NotificationAdapter;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.usertools.common.to.NotificationJsonTO;
import com.evrivex.manga.intlnew.usertools.notification.NotificationCallback;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;

import java.util.ArrayList;
import java.util.List;

public class MessageNotificationActivity extends BaseActivity {
    private LinearLayout defaultNetworkPromptView;
    private Button refreshButton;
    private TextView noDataView;
    private RelativeLayout createImageLayout;

    private PullToRefreshListView messageListView;
    private NotificationAdapter adapter;

    /**
     * One-based page to request next; it holds the page of the request in flight, not only the
     * last page that loaded.
     */
    private int page = 1;

    @Override
    protected int setContentLayout() {
        return R.layout.activity_message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBarRightIcon(true, false, false, false);
        setActionTile(getString(R.string.notifications));

        // Starts over from page 1, the same as pulling down.
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                retrieveData();
            }
        });

        // initParams must run first because initListView and retrieveData use the views it looks
        // up.
        initParams();
        initListView();

        retrieveData();
    }

    private void initParams() {
        layoutInflater = LayoutInflater.from(getActivity());

        messageListView = (PullToRefreshListView) findViewById(R.id.ptr_message);

        defaultNetworkPromptView = (LinearLayout) findViewById(R.id.message_default_network_prompt_view);
        refreshButton = (Button) defaultNetworkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
        noDataView = (TextView) findViewById(R.id.message_default_nodata_default);
        createImageLayout = (RelativeLayout) findViewById(R.id.rel_create_mangaUpdatesImageRL);
        // Visible from the start and hidden by the first response, whether it brings data, no data
        // or an error.
        createImageLayout.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current page without resetting it; the callback decides which view
                // to show once it answers.
                defaultNetworkPromptView.setVisibility(View.GONE);
                messageListView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                createImageLayout.setVisibility(View.VISIBLE);
                retrieveData();
            }
        });
    }

    private void initListView() {
        // Rows are turned into emoji spans by the adapter, so the emoji pages are loaded once here
        // if nothing is loaded yet.
        if (EmojiManager.getInstance().getPages().size() == 0) {
            EmojiManager.getInstance().loadPages(MessageNotificationActivity.this);
        }

        // The guard keeps a second call from replacing an adapter that already holds rows; it
        // starts with an empty list so getCount is 0 until data arrives.
        if (adapter == null) {
            adapter = new NotificationAdapter(MessageNotificationActivity.this);

            List<NotificationJsonTO> list = new ArrayList<>();
            adapter.setNotifications(list);

            messageListView.setAdapter(adapter);
        }

        ListView notificationListView = messageListView.getRefreshableView();
        notificationListView.setDividerHeight(0);

        // BOTH turns on pull-down and pull-up, which refreshListener maps to reloading page 1 and
        // loading the next page.
        messageListView.setMode(PullToRefreshBase.Mode.BOTH);
        messageListView.setOnRefreshListener(refreshListener);
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // the pull-to-refresh header occupies the first list position
                NotificationJsonTO notification = adapter.getNotifications().get(position - 1);

                Intent intent = new Intent(MessageNotificationActivity.this,
                        NewReplyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("messagenotification", notification);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Handles the result of each retrieveData request and uses runOnUiThread for every view
     * change, so it also works if the result arrives on another thread.
     */
    private NotificationCallback notificationCallback = new NotificationCallback() {
        @Override
        public void onNotifications(NotificationJsonTO message) {
            // The pull indicator is stopped a second later; the null check covers the view being
            // gone by then.
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageListView != null) {
                        messageListView.onRefreshComplete();
                    }
                }
            }, 1000);

            // A null message, null child list or empty list counts as no data.
            if (message == null || message.getChild() == null
                    || message.getChild().size() == 0) {
                // A pull-up that finds nothing undoes its increment: page 3 returning empty sets
                // page back to 2, so the next pull-up asks for 3 again.
                if (page > 1) {
                    page--;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noDataView.setVisibility(View.VISIBLE);
                            createImageLayout.setVisibility(View.GONE);
                            messageListView.setVisibility(View.VISIBLE);
                            defaultNetworkPromptView.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // Only page 1 switches from the placeholder to the list; later pages already have
                // it showing.
                if (page == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createImageLayout.setVisibility(View.GONE);
                            defaultNetworkPromptView.setVisibility(View.GONE);
                            noDataView.setVisibility(View.GONE);
                            messageListView.setVisibility(View.VISIBLE);
                        }
                    });

                }

                final List<NotificationJsonTO> notifications = message.getChild();
                if (notifications != null && notifications.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultNetworkPromptView.setVisibility(View.GONE);
                            // page is read when this runnable runs. Later pages are appended, and
                            // addNotifications notifies the list itself; page 1 replaces the rows
                            // and needs the explicit notifyDataSetChanged because setNotifications
                            // does not notify. The adapter keeps this same list object, so later
                            // pages are appended into it.
                            if (page > 1) {
                                adapter.addNotifications(notifications);
                            } else {
                                adapter.setNotifications(notifications);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (page == 1) {
                                noDataView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

            }
        }

        @Override
        public void onError(Exception e) {
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageListView != null) {
                        messageListView.onRefreshComplete();
                    }
                }
            }, 1000);

            // When rows are already showing they stay, and only a toast reports the failure; a
            // failed pull-up from page 3 sets page back to 2.
            if (adapter.getNotifications().size() > 0) {
                // 提示错误信息
                if (page > 1) {
                    page = page - 1;
                }
                ToastUtils
                                .showToast(MessageNotificationActivity.this,
                                        getString(R.string.default_network_connection_failed_txt));
            } else {
                // With nothing to show, the list is swapped for the network prompt, whose button
                // retries.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createImageLayout.setVisibility(View.GONE);
                        defaultNetworkPromptView.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);
                        messageListView.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * Pull-down restarts at page 1; pull-up moves to the next page before asking for it.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            page = 1;
            retrieveData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            page++;
            retrieveData();
        }
    };

    private void retrieveData() {
        // Hides the network prompt before each request so a stale failure message does not stay up
        // while loading.
        defaultNetworkPromptView.setVisibility(View.GONE);
        NotificationManager.getInstance().getNotificationList(MessageNotificationActivity.this,
                page, notificationCallback);
    }

}
