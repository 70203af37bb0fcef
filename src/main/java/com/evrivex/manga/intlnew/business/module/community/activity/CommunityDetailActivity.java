/*
 * Builds the screen in onCreate: initViews puts the topic header and ReplyAdapter into an
 * XListView, initEmoji prepares the emoji pager, and loadTopic either shows the topic from the
 * intent or fetches it by id. showTopic fills the header and starts the first reply page;
 * onRefresh and onLoadMore move pageIndex, and loadReplies fetches that page. Server callbacks may
 * arrive off the main thread, so each one moves its work into runOnUiThread. A like shows at once
 * and is undone when the server refuses it. Like, reply and block changes gather in topic and the
 * block fields, and finish() hands them back.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.pla.internal.PLA_AbsListView;
import com.evrivex.manga.intlnew.business.common.pla.view.XListView;
import com.evrivex.manga.intlnew.business.input.LengthLimitWatcher;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiPagerAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.ReplyAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.EmojiItem;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiPanel;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.business.util.BlockReportDialog;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.CountBadgeUtil;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.PhotoChooseDialog;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.io.Serializable;
import java.util.List;

/**
 * One community topic above its replies, with the like toggle, the block/report menu and a reply
 * box with emoji. The topic comes in the "community" extra; with "isReplyEnter" only its id is
 * known and the topic is loaded first. On leaving, the "position" extra is returned as the result
 * code with the like and reply counts and block flags the list screens read.
 */
public class CommunityDetailActivity extends BaseActivity implements View.OnClickListener,
        XListView.IXListViewListener {
    /**
     * Marks a return from LoginActivity, so onActivityResult syncs likes only after a login.
     */
    private static final int LOGIN_REQUEST_CODE = 2;
    /**
     * Replies per server page; a shorter page means nothing comes after it.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Shared by every step: it comes from the intent, may be replaced by a fetched topic, and is
     * changed by likes and replies before finish reads it.
     */
    private CommunityJsonTO topic;
    private String language;
    /**
     * Once true, a retry from the network prompt shows the held topic instead of fetching it
     * again.
     */
    private boolean topicLoaded = false;
    /**
     * The liked state when the topic was shown; finish compares the final state with it.
     */
    private boolean initiallyLiked = false;
    /**
     * Set to 1 by events 1101 and 1102 just before finish, which returns them.
     */
    private int isBlockPost = 0;
    private int isBlockUser = 0;
    /**
     * The 1-based page of replies last asked for.
     */
    private int pageIndex = 1;
    // Target of a reply to one floor; both stay null when replying to the topic itself.
    private String aitUser;
    private String aitReplyId;

    private XListView replyListView;
    private ReplyAdapter replyAdapter;
    private View loadingLayout;
    private View removedLayout;
    private View networkPromptLayout;
    private View replyBottomLayout;
    private TextView replyTrigger;
    private View replyInputLayout;
    private EditText replyInput;
    private View emojiPanel;
    private ViewPager emojiPager;
    private EmojiPanel emojiController;

    private View header;
    private ImageView praiseIcon;
    private TextView praiseCountText;
    private TextView replyCountText;
    private PhotoChooseDialog menuDialog;

    @Override
    protected int setContentLayout() {
        return R.layout.activity_community_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either a full topic or, with isReplyEnter, one that carries only its id.
        topic = (CommunityJsonTO) getIntent().getSerializableExtra("community");
        language = DeviceInfo.getLanguage(getActivity());
        setActionTile(getString(R.string.community));
        setupActionBarRightIcon(true, false, false);
        initViews();
        initEmoji();
        // Runs after initViews because loadTopic and showTopic use the views and header found
        // there.
        loadTopic();
    }

    private void initViews() {
        replyListView = (XListView) findViewById(R.id.pla_community_detail);
        loadingLayout = findViewById(R.id.rel_create_mangaUpdatesImageRL);
        removedLayout = findViewById(R.id.rel_remove_post);
        networkPromptLayout = findViewById(R.id.default_network_prompt_view);
        replyBottomLayout = findViewById(R.id.ll_community_detail_reply);
        replyTrigger = (TextView) findViewById(R.id.tv_community_detail_reply);
        replyInputLayout = findViewById(R.id.rl_community_detail_reply);
        replyInput = (EditText) findViewById(R.id.et_community_detail_reply);
        TextView sendButton = (TextView) findViewById(R.id.tv_community_detail_reply_btn);
        emojiPanel = findViewById(R.id.community_detail_Re_emojichoose);
        // Replies here carry text and emoji only; the photo picker is left out.
        findViewById(R.id.btn_community_detail_reply_photochose).setVisibility(View.GONE);
        findViewById(R.id.btn_community_detail_reply_face).setOnClickListener(this);
        networkPromptLayout.findViewById(R.id.default_network_prompt_refresh_btn).setOnClickListener(this);
        replyInput.setOnClickListener(this);
        replyTrigger.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // The send button's state follows the text; this first call sets it for the initial text,
        // before any typing.
        LengthLimitWatcher watcher = new LengthLimitWatcher(this, replyInput, ExtraKeys.DELAY_LONG_MS, sendButton, true);
        watcher.updateButtonState(replyInput.getText().toString(), sendButton);
        replyInput.addTextChangedListener(watcher);

        // The topic is shown with the same row layout the community lists use, as the list header.
        RelativeLayout headerView = new RelativeLayout(this);
        // Inflated with the wrapper as parent but not attached, so the row gets RelativeLayout
        // params from its layout before it is added by hand.
        header = LayoutInflater.from(this).inflate(R.layout.user_home_community_item, headerView, false);
        // The wrapper gets list-row params, the type ListView uses for its children.
        headerView.setLayoutParams(new PLA_AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.addView(header);
        praiseIcon = (ImageView) header.findViewById(R.id.iv_user_home_community_item_praiseNormal);
        praiseCountText = (TextView) header.findViewById(R.id.tv_user_home_community_item_praiseNormal);
        replyCountText = (TextView) header.findViewById(R.id.tv_user_home_community_item_comment);
        // One listener takes the like, avatar, name, group, menu and video taps; onClick tells
        // them apart by id.
        for (int id : new int[] { R.id.ll_user_home_community_item_praise, R.id.riv_user_home_community_item_profile,
                R.id.tv_user_home_community_item_name, R.id.community_groupBy,
                R.id.iv_user_home_community_show_dialogIM, R.id.community_item_frame_video_pictrue }) {
            header.findViewById(id).setOnClickListener(this);
        }

        // One column keeps the reply adapter unwrapped.
        replyListView.setColumnNumber(1);
        // Added before setAdapter, so it sits under the refresh header and above the replies.
        replyListView.addListHeader(headerView);
        // Load-more starts off; showReplies turns it on only after a full page.
        replyListView.setPullLoadEnable(false);
        replyListView.setPullRefreshEnable(true);
        replyListView.setXListViewListener(this);
        replyAdapter = new ReplyAdapter(this, replyListView);
        // Replies come oldest first, so floors count up from #1.
        replyAdapter.setMode(2);
        replyAdapter.setListener(eventListener);
        replyListView.setAdapter(replyAdapter);
    }

    private void initEmoji() {
        emojiPager = (ViewPager) findViewById(R.id.community_detail_vp_emoji);
        emojiController = new EmojiPanel(this, (LinearLayout) findViewById(R.id.community_detail_iv_emojibottom),
                eventListener);
        // pageCount includes the blank edge pages; getPages() is read after build() has run.
        final int pageCount = emojiController.build().size();
        emojiPager.setAdapter(new EmojiPagerAdapter(emojiController.getPages()));
        // The first and last pages are blank edges; landing on one steps back to the nearest real
        // page.
        emojiPager.setCurrentItem(1);
        emojiPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // For example, with 5 pages, landing on 0 goes to 1 and landing on 4 goes to 3;
                // the indicator follows only real pages.
                if (position == 0 || position == pageCount - 1) {
                    emojiPager.setCurrentItem(position == 0 ? 1 : position - 1);
                } else {
                    emojiController.selectIndicator(position);
                }
            }
        });
    }

    /**
     * Shows one of the loading, removed-post, network-prompt or list views; the reply bar goes with
     * the list.
     */
    private void showState(View shown) {
        // Exactly one of the four is visible at a time.
        for (View v : new View[] { loadingLayout, removedLayout, networkPromptLayout, replyListView }) {
            v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
        }
        replyBottomLayout.setVisibility(shown == replyListView ? View.VISIBLE : View.GONE);
    }

    private void loadTopic() {
        // BookInfoStore.requestFailed alone shows the network prompt, even when the device is
        // online.
        if (!NetworkChecker.isNetworkAvailable(this) || BookInfoStore.requestFailed) {
            showState(networkPromptLayout);
            return;
        }
        showState(loadingLayout);
        // Without isReplyEnter the intent's topic is complete; after a first load, a retry reuses
        // the held topic.
        if (topicLoaded || !getIntent().getBooleanExtra("isReplyEnter", false)) {
            showTopic();
            return;
        }
        // Opened from a reply, a notification or a link: only the topic id is known.
        CommunityHandler.getInstance().loadCommunityDetail(this, topic.getTopicId(), new CommunityCallback() {
            @Override
            public void onSuccess(final CommunityJsonTO result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result without a topic id is treated as a removed post.
                        if (result == null || TextUtils.isEmpty(result.getTopicId())) {
                            showState(removedLayout);
                        } else {
                            topic = result;
                            showTopic();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Exception e) {
                // As in NewReplyActivity, a failure without a message means the post is gone.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showState(e.getMessage() == null ? removedLayout : networkPromptLayout);
                    }
                });
            }
        });
    }

    private void showTopic() {
        // Set first, so later retries skip the fetch.
        topicLoaded = true;
        // The liked flag comes from the locally stored liked ids, as in the community lists.
        initiallyLiked = CommunityHandler.getInstance().getLikedTopicIds(this).contains(topic.getTopicId());
        // parseok 1 marks the topic as liked for showCounts, toggleLike and finish.
        topic.setParseok(initiallyLiked ? 1 : 0);
        ImageLoaderHelper.getInstance().displayWithFallback(topic.getUserPhotoUrl(),
                (RoundImageView) header.findViewById(R.id.riv_user_home_community_item_profile), R.drawable.avatar);
        ((TextView) header.findViewById(R.id.tv_user_home_community_item_name)).setText(topic.getUserName());
        ((TextView) header.findViewById(R.id.tv_user_home_community_item_time)).setText(topic.getCreatedDt());
        TextView titleView = (TextView) header.findViewById(R.id.tv_user_home_community_item_title);
        titleView.setVisibility(TextUtils.isEmpty(topic.getTitle()) ? View.GONE : View.VISIBLE);
        titleView.setText(EmojiManager.getInstance().toSpannable(this, topic.getTitle()));
        TextView contentView = (TextView) header.findViewById(R.id.tv_user_home_community_item_context);
        // Lifts any line limit the shared row layout sets, so the whole content shows.
        contentView.setMaxLines(Integer.MAX_VALUE);
        contentView.setText(EmojiManager.getInstance().toSpannable(this, topic.getContent()));
        // An empty group is the manga discussion group, as in CommunityAdapter.
        ((TextView) header.findViewById(R.id.community_groupBy)).setText(TextUtils.isEmpty(topic.getGroup())
                ? getString(R.string.group_manga_discussion_title)
                : CommunityHandler.getInstance().resolveGroupTitle(
                        CommunityHandler.getInstance().getGroupTitles(this), topic.getGroup()));
        LoginParam login = UserApi.getCachedUserSession(this);
        // The menu is hidden on one's own posts and on posts of the two fixed accounts in the next
        // condition; without a session no post counts as one's own.
        boolean ownPost = login != null && login.getEmail() != null && login.getEmail().equals(topic.getEmail());
        header.findViewById(R.id.iv_user_home_community_show_dialogIM).setVisibility(ownPost
                || "admin@studio.example".equals(topic.getEmail()) || "support@studio.example".equals(topic.getEmail())
                ? View.GONE : View.VISIBLE);
        showImages();
        showCounts();
        showState(replyListView);
        // A newly shown topic always starts from the first reply page.
        pageIndex = 1;
        loadReplies();
    }

    private void showImages() {
        LinearLayout imagesLayout = (LinearLayout) header.findViewById(R.id.ll_user_home_community_imgs);
        // Cleared first, so a second showTopic does not add the images again.
        imagesLayout.removeAllViews();
        imagesLayout.setOrientation(LinearLayout.VERTICAL);
        final List<String> urls = topic.getImageUrls();
        for (int i = 0; urls != null && i < urls.size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.display_image_item_marginLeft);
            imageView.setAdjustViewBounds(true);
            // The view id is the image's index in urls, which the click passes to showPicture.
            imageView.setId(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicture(v.getId(), urls);
                }
            });
            imagesLayout.addView(imageView, params);
            ImageLoaderHelper.getInstance().display(urls.get(i), imageView, R.drawable.ic_img_loading_bigeye,
                    R.drawable.ic_img_loading_bigeye);
        }
        imagesLayout.setVisibility(imagesLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        FrameLayout videoFrame = (FrameLayout) header.findViewById(R.id.community_item_frame_video_pictrue);
        // The video shows only for topics without images, and only when both a video URL and a
        // thumbnail are present.
        boolean hasVideo = imagesLayout.getChildCount() == 0 && topic.getYoutubeUrl() != null
                && topic.getYoutubeThumbnailUrl() != null;
        videoFrame.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        if (hasVideo) {
            ((TextView) header.findViewById(R.id.community_item_video_time)).setText(topic.getYoutubeTime() + "");
            ImageLoaderHelper.getInstance().display(topic.getYoutubeThumbnailUrl(),
                    (ImageView) header.findViewById(R.id.community_item_video_pictrue), R.drawable.ic_img_loading_bigeye,
                    R.drawable.ic_img_loading_bigeye);
        }
    }

    private void showCounts() {
        if (topic.getParseok() == 1) {
            CountBadgeUtil.showLiked(praiseIcon, praiseCountText, topic.getLikeCount(), 99999);
        } else {
            CountBadgeUtil.showUnliked(praiseIcon, praiseCountText, topic.getLikeCount(), 99999);
        }
        // For example, 123456 replies show as 99999.
        replyCountText.setText(topic.getReplayCount() > 99999 ? "99999" : topic.getReplayCount() + "");
    }

    private void showPicture(int index, List<String> urls) {
        Intent intent = new Intent(this, PictrueSelectShowActivity.class);
        // The viewer gets the whole list and opens at the tapped index.
        intent.putExtra("List", (Serializable) urls);
        intent.putExtra("ID", index);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        loadReplies();
    }

    @Override
    public void onLoadMore() {
        // Raised before the fetch; the failure path in loadReplies and the empty-page check in
        // showReplies step it back.
        pageIndex++;
        loadReplies();
    }

    private void loadReplies() {
        CommunityHandler.getInstance().loadReplies(this, topic.getTopicId(), pageIndex, new CommunityCallback() {
            @Override
            public void onSuccess(final CommunityJsonTO result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReplies(result == null ? null : result.getChild());
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The next load-more asks for the same page again.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        // Ends whichever round was running; the list stays as it was.
                        replyListView.stopLoading();
                    }
                });
            }
        });
    }

    private void showReplies(List<CommunityJsonTO> replies) {
        // Ends the refresh or load-more round whatever the result.
        replyListView.stopLoading();
        int count = replies == null ? 0 : replies.size();
        boolean firstPage = pageIndex == 1;
        // An empty later page steps pageIndex back, so the next load-more asks for that page
        // again.
        if (count == 0 && pageIndex > 1) {
            pageIndex--;
        }
        // A page holds 20 replies; only a full page may have more behind it.
        replyListView.setPullLoadEnable(count == PAGE_SIZE);
        // A first page is passed on even when it is empty, with firstPage set; an empty later page
        // and a null list are not passed.
        if (replies != null && (count > 0 || firstPage)) {
            replyAdapter.updateData(replies, firstPage, 0);
        }
    }

    private void toggleLike() {
        if (UserApi.getCachedUserSession(this) == null) {
            goLogin();
            return;
        }
        // clickStatus 1 keeps repeated taps from sending a second request before the first ends.
        if (!NetworkChecker.isNetworkAvailable(this) || topic.getClickStatus() == 1) {
            return;
        }
        topic.setClickStatus(1);
        // Decided from the current state: unliked becomes liked and liked becomes unliked.
        final boolean like = topic.getParseok() == 0;
        // Shown before the request returns: 10 unliked becomes 11 liked at once, and finishLike
        // puts it back to 10 unliked if the server refuses.
        applyLike(like);
        CommunityCallback callback = new CommunityCallback() {
            @Override
            public void onSuccess(CommunityJsonTO result) {
                // Status "0" means the server refused the change.
                finishLike(like, result != null && !"0".equals(result.getStatus()));
            }

            @Override
            public void onFailure(Exception e) {
                finishLike(like, false);
            }
        };
        if (like) {
            CommunityHandler.getInstance().likeTopic(this, topic.getTopicId(), language, callback);
        } else {
            CommunityHandler.getInstance().unlikeTopic(this, topic.getTopicId(), language, callback);
        }
    }

    private void applyLike(boolean like) {
        topic.setParseok(like ? 1 : 0);
        topic.setLikeCount(topic.getLikeCount() + (like ? 1 : -1));
        showCounts();
    }

    /**
     * Undoes the shown change and the locally stored like when the request did not go through.
     */
    private void finishLike(final boolean like, final boolean done) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!done) {
                    // Applies the opposite change, which restores both the flag and the count.
                    applyLike(!like);
                    if (like) {
                        CommunityHandler.getInstance().removeLocalLike(getActivity(), topic.getTopicId());
                    } else {
                        CommunityHandler.getInstance().saveLocalLike(getActivity(), topic.getTopicId());
                    }
                }
                // Always cleared, so the next tap can send again whether or not this one went
                // through.
                topic.setClickStatus(0);
            }
        });
    }

    private void openReplyInput(String hint) {
        if (UserApi.getCachedUserSession(this) == null) {
            goLogin();
            return;
        }
        // The tap line and the input box swap places until closeReplyInput.
        replyTrigger.setVisibility(View.GONE);
        replyInputLayout.setVisibility(View.VISIBLE);
        replyInput.setHint(hint);
        // Focus comes first because the keyboard is shown for the focused field.
        replyInput.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(replyInput, 0);
    }

    private void closeReplyInput() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
        emojiPanel.setVisibility(View.GONE);
        replyInputLayout.setVisibility(View.GONE);
        replyTrigger.setVisibility(View.VISIBLE);
    }

    private void sendReply() {
        // Text of only spaces counts as empty, because it is trimmed.
        String content = replyInput.getText().toString().trim();
        if (content.equals("")) {
            ToastUtils.showLongToastRes(this, R.string.CommentNoEdit);
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.loading_sending));
        loadingDialog.show(getSupportFragmentManager(), "");
        // Not cancelable, so the dialog stays until a callback dismisses it.
        loadingDialog.setCancelable(false);
        // aitUser and aitReplyId are null for a reply to the topic and are set by event 10001 for
        // a reply to a floor.
        CommunityHandler.getInstance().postReply(this, topic.getTopicId(), content, language, null, aitUser,
                aitReplyId, new CommunityCallback() {
                    @Override
                    public void onSuccess(final CommunityJsonTO result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // Only status "1" counts as sent; otherwise the text stays for a
                                // retry.
                                if (result != null && "1".equals(result.getStatus())) {
                                    replyInput.setText("");
                                    closeReplyInput();
                                    // The count is raised locally, so the header and the result of
                                    // finish show it without fetching the topic again.
                                    topic.setReplayCount(topic.getReplayCount() + 1);
                                    showCounts();
                                    // Reloads page 1 so that the new reply shows.
                                    onRefresh();
                                } else {
                                    ToastUtils.showLongToastRes(getActivity(), R.string.default_txt);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ToastUtils.showLongToastRes(getActivity(), R.string.default_txt);
                            }
                        });
                    }
                });
    }

    private void showMenu() {
        // The handler reads the session when an item is chosen, so a logout while the menu is open
        // sends the user to login.
        menuDialog = new PhotoChooseDialog(this, "2", new ModuleEventHandler() {
            @Override
            public void handleEvent(int eventID, Object... objects) {
                LoginParam login = UserApi.getCachedUserSession(getActivity());
                if (login == null) {
                    menuDialog.dismiss();
                    goLogin();
                    return;
                }
                // 1001 reports the topic, 1002 blocks it and 1003 blocks its author; users cannot
                // block their own posts.
                int type = eventID - 1001;
                if (type > 0 && login.getEmail().equals(topic.getEmail())) {
                    menuDialog.dismiss();
                } else {
                    // The list position and eventListener go with the dialog; eventListener's
                    // cases 1101 and 1102 set the block flags and close this screen.
                    BlockReportDialog.showBlockReportDialog(getActivity(), "CU", topic.getTopicId(), topic.getEmail(),
                            type, getIntent().getIntExtra("position", -1), menuDialog, eventListener);
                }
            }
        });
        menuDialog.show();
    }

    private void openUserHome(String email) {
        // getIsNeedOpenManga() decides whether user homes may be opened from here.
        if (getIsNeedOpenManga()) {
            Intent intent = new Intent(this, UserHomeActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        }
    }

    private void goLogin() {
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.default_network_prompt_refresh_btn:
            loadTopic();
            break;
        case R.id.tv_community_detail_reply:
            // The reply line clears any floor target, so the reply goes to the topic.
            aitUser = null;
            aitReplyId = null;
            openReplyInput(getString(R.string.comment_reply));
            break;
        case R.id.et_community_detail_reply:
            // The emoji panel and the keyboard are not shown together: tapping the field hides the
            // panel, and the face button hides the keyboard.
            emojiPanel.setVisibility(View.GONE);
            break;
        case R.id.btn_community_detail_reply_face:
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
            emojiPanel.setVisibility(emojiPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            break;
        case R.id.tv_community_detail_reply_btn:
            sendReply();
            break;
        case R.id.ll_user_home_community_item_praise:
            toggleLike();
            break;
        case R.id.riv_user_home_community_item_profile:
        case R.id.tv_user_home_community_item_name:
            openUserHome(topic.getEmail());
            break;
        case R.id.community_groupBy:
            Intent groupIntent = new Intent(this, CommunityActivity.class);
            groupIntent.putExtra("communityGroupBy", "group");
            // An empty group opens group key "mangadis", which matches the default group title
            // shown in the header.
            groupIntent.putExtra("groupKey", TextUtils.isEmpty(topic.getGroup()) ? "mangadis" : topic.getGroup());
            startActivity(groupIntent);
            break;
        case R.id.iv_user_home_community_show_dialogIM:
            showMenu();
            break;
        case R.id.community_item_frame_video_pictrue:
            // Opens the video URL with whatever app can view it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(topic.getYoutubeUrl())));
            break;
        }
    }

    /**
     * Receives the events of ReplyAdapter, EmojiPanel and the block/report dialog, keyed by event
     * code.
     */
    private ModuleEventHandler eventListener = new ModuleEventHandler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleEvent(int eventCode, Object... params) {
            switch (eventCode) {
            case 1004:
                // An emoji cell of the visible page; page 0 is the blank edge, so adapters are
                // offset by one.
                List<EmojiAdapter> adapters = (List<EmojiAdapter>) params[0];
                // params[0] holds the adapters of all real pages and params[1] the cell index on
                // the current page.
                EmojiItem icon = (EmojiItem) adapters.get(emojiPager.getCurrentItem() - 1).getItem((Integer) params[1]);
                // getSelectionStart is -1 without a cursor; the Math.max calls below turn that
                // into the start of the text.
                int cursor = replyInput.getSelectionStart();
                if (icon.getResId() == R.drawable.face_del_icon) {
                    // Deletes a whole "[code]" when the cursor follows one, else one character.
                    String before = replyInput.getText().toString().substring(0, Math.max(cursor, 0));
                    // For example, with "hi[smile]" and the cursor at 9, "[" is at 2, so
                    // characters 2 to 9 are deleted and "hi" remains.
                    if (before.endsWith("]") && before.lastIndexOf("[") >= 0) {
                        replyInput.getText().delete(before.lastIndexOf("["), cursor);
                    } else if (cursor > 0) {
                        replyInput.getText().delete(cursor - 1, cursor);
                    }
                } else if (!TextUtils.isEmpty(icon.getCode())) {
                    // Inserts what createIconText builds from the icon's drawable and code at the
                    // cursor.
                    replyInput.getText().insert(Math.max(cursor, 0), EmojiManager.getInstance()
                            .createIconText(getActivity(), icon.getResId(), icon.getCode()));
                }
                break;
            case 1006:
                showPicture((Integer) params[0], (List<String>) params[1]);
                break;
            case 10001:
                // Tapping a floor answers that reply; its author's name is shown as the @ target.
                CommunityJsonTO reply = replyAdapter.getItems().get((Integer) params[0]);
                aitUser = reply.getUserName();
                aitReplyId = reply.getReplyId();
                openReplyInput("@" + reply.getUserName());
                break;
            case 10002:
                // Opens the home of the author of the tapped reply.
                openUserHome(replyAdapter.getItems().get((Integer) params[0]).getEmail());
                break;
            case 1101:
                isBlockPost = 1;
                // finish hands the flag back in the result.
                finish();
                break;
            case 1102:
                isBlockUser = 1;
                finish();
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a login the liked ids of the new account are synced and the like icon follows them.
        if (requestCode == LOGIN_REQUEST_CODE && topicLoaded && UserApi.getCachedUserSession(this) != null) {
            CommunityHandler.getInstance().syncLikes(this, new CommunityCallback() {
                @Override
                public void onSuccess(CommunityJsonTO result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean liked = CommunityHandler.getInstance().getLikedTopicIds(getActivity())
                                    .contains(topic.getTopicId());
                            // Only the like flag follows the synced ids; the count and
                            // initiallyLiked stay as they were.
                            topic.setParseok(liked ? 1 : 0);
                            showCounts();
                        }
                    });
                }

                // A failed sync leaves the icon as it is.
                @Override
                public void onFailure(Exception e) {
                }
            });
        }
    }

    /**
     * Every way out returns the list position as the result code with what changed here:
     * checkClikeStatus 0 unchanged, 1 liked, 2 unliked.
     */
    @Override
    public void finish() {
        // With no topic nothing is set, so the caller gets the default result.
        if (topic != null) {
            boolean liked = topic.getParseok() == 1;
            Intent data = new Intent();
            data.putExtra("likeCount", topic.getLikeCount());
            data.putExtra("replyCount", topic.getReplayCount());
            data.putExtra("isBlockPost", isBlockPost);
            data.putExtra("isBlockUser", isBlockUser);
            // For example, opening unliked and leaving liked gives 1; liking and then unliking
            // again gives 0.
            data.putExtra("checkClikeStatus", liked == initiallyLiked ? 0 : (liked ? 1 : 2));
            // The list position is the result code, -1 when the caller gave none.
            setResult(getIntent().getIntExtra("position", -1), data);
        }
        super.finish();
    }
}
