/*
 * Shows one comment with its likers and a paged list of replies, and lets a logged-in user like
 * it, reply to it or to one of its replies, and share it. onCreate builds the action bar, a header
 * filled from the comment passed in the intent (or re-fetched by its id), the reply list carrying
 * that header, and the reply input. It then requests the first reply page and the liker list.
 * Because the header can be filled late, both responses are parked in pending fields until
 * detailLoaded is true, and prepareDetailsData then replays them. Like and reply counts go back to
 * the caller as the result on back, and a tap on the book name returns -2.
 */
package com.evrivex.manga.intlnew.business.module.comment.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.input.LengthLimitWatcher;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.common.pla.internal.PLA_AbsListView;
import com.evrivex.manga.intlnew.business.common.pla.view.XListView;
import com.evrivex.manga.intlnew.business.module.comment.adapter.ReplyAdapter;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.business.util.CountBadgeUtil;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.custom.share.CustomSharePanel;
import com.evrivex.manga.intlnew.custom.share.ShareContent;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the action bar, header and input views, and as the list's pull
 * listener, so onClick routes all those clicks by view id and onRefresh/onLoadMore drive paging.
 */
public class CommentDetailActivity extends BaseActivity implements OnClickListener, XListView.IXListViewListener {

    private XListView listView;
    private ReplyAdapter replyAdapter = null;
    /**
     * Reply page currently requested, starting at 1. onLoadMore raises it, and the fetch callbacks
     * lower it again when a page comes back empty or fails, so a later load-more asks for the same
     * page again.
     */
    private int pageIndex = 1;

    private RelativeLayout rootLayout;
    private TextView replyCountText;
    private ImageView praiseIcon;
    private TextView praiseCountText;
    private LinearLayout likeAvatarContainer;
    /**
     * Like count shown beside the praise icon and returned to the caller. It is set from the
     * comment detail and raised by one on a local like.
     */
    private int likeCount = 0;
    /**
     * Reply total, taken from the detail or the latest reply page and returned to the caller on
     * back.
     */
    private int replyCount = 0;
    private CommentJsonTO comment;

    private TextView replyEntryView;
    private RelativeLayout replyInputLayout;
    private EditText replyEditText;
    private TextView replySendButton;

    private boolean replyingToMain = true;
    private long commentId;

    private LoginParam loginUser;
    /**
     * People shown as like avatars. The current user is put first when already liked or after a
     * new like, and likeSet appends the server list.
     */
    private List<LikeUser> likeUsers;
    private String currentUserName;
    private String currentUserImageUrl;
    private String currentUserEmail;
    private String commentBookName;
    private String shareTitle;
    private String commentText;
    private String shareImageUrl;
    private String commentLanguage;

    private LayoutInflater inflater;
    /**
     * Set when a touch outside the input hid it, so the reply event raised by that same tap is
     * ignored once instead of reopening the input.
     */
    private boolean inputJustHidden = false;
    /**
     * True while the text-selection menu of the reply field is open; isShouldHideInput then keeps
     * the input visible.
     */
    private boolean actionModeActive = false;
    /**
     * Login request codes; onActivityResult matches them by their literal values 0 and 2.
     */
    private final int replyLoginRequestCode = 2;
    private final int praiseLoginRequestCode = 0;
    /**
     * Holds the liker response that arrived before the header was filled; prepareDetailsData
     * replays it through likeSet.
     */
    private CommentJsonTO pendingCommentDetail;
    /**
     * Holds a reply page that arrived before the header was filled; prepareDetailsData replays it
     * through replySet.
     */
    private CommentJsonTO pendingReplies;
    /**
     * Becomes true once prepareDetailsData has filled the header. Until then both fetch callbacks
     * queue their data instead of applying it.
     */
    private boolean detailLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. The action bar must exist before initViewPageLayout enables its share
        // icon. The header built there must exist before initPLA adds it to the list. commentId
        // must be read from the intent before any fetch below.
        prepareActionBar();
        initViewPageLayout();
        initPLA();
        initParams();
        AnalyticsReporter.reportAction(this, "page", "comment", 1, "read");
        // Fetches page 1 of replies; the result reaches replySet now or later through
        // pendingReplies.
        getCommentReply(pageIndex, false);
        // Caps the shown count at 9999, so 12345 shows as "9999". When the detail is being
        // re-fetched, likeCount is still 0 here, and that callback sets the text again.
        praiseCountText.setText(likeCount > 9999 ? "9999" : likeCount + "");
        likeUsers = new ArrayList<CommentDetailActivity.LikeUser>();
        loginUser = UserApi.getCachedUserSession(this);
        // 当前用户是否尚未点赞（已点赞时先把自己加入likeUsers容器）
        boolean isFirstToPraise = true;
        if (loginUser != null) {
            /***** 是否点赞了该评论 *****/
            UserInfoEntity userInfo = UserApi.getCurrentUser(this);
            if (userInfo != null) {
                currentUserName = userInfo.getUserName();
                currentUserImageUrl = userInfo.getImageUrl();
                currentUserEmail = userInfo.getEmail();
            }
            // When this comment id is among the locally known liked ids, the icon shows as liked,
            // further taps are disabled and the current user becomes the first avatar.
            if (CommentApi.getInstance().getLikedCommentIds(this).contains(commentId)) {
                praiseIcon.setImageResource(R.drawable.praise);
                praiseIcon.setClickable(false);
                LikeUser user = new LikeUser();
                user.imageUrl = currentUserImageUrl;
                user.userName = currentUserName;
                user.email = currentUserEmail;
                likeUsers.add(user);
                isFirstToPraise = false;
            }
        }

        // Not logged in, or logged in without having liked it: the icon stays tappable.
        if (isFirstToPraise) {
            praiseIcon.setImageResource(R.drawable.praisenormol);
            praiseIcon.setClickable(true);
        }

        /***** 获取点赞人列表 *****/
        CommentApi.getInstance().fetchCommentLikes(this, commentId, new CommentCallback() {
            @Override
            public void onSuccess(CommentJsonTO data) {
                // 详情还没准备好，排队
                if (detailLoaded == false) {
                    pendingCommentDetail = data;
                } else {
                    likeSet(data);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Appends the server likers after any entry already in likeUsers and redraws the avatars. A
     * null response or a null child list still redraws what is already there.
     */
    private void likeSet(CommentJsonTO data) {
        if (data != null && data.getChild() != null) {
            for (CommentJsonTO json : data.getChild()) {
                // 存储点赞列表时，去掉第一个点赞为自己的情形，因为这之前已经添加了自己到列表
                if ((currentUserName == null || !currentUserName.equals(json.getUserName()))) {
                    LikeUser user = new LikeUser();
                    user.imageUrl = json.getUserImageUrl();
                    user.userName = json.getUserName();
                    user.email = json.getEmail();
                    likeUsers.add(user);
                }
            }
        }

        showPhotos();
    }

    /**
     * Rebuilds the avatar row from scratch on each call, so it can run again after likeUsers
     * changes without duplicating views.
     */
    private void showPhotos() {
        likeAvatarContainer.removeAllViews();
        for (int i = 0; i < likeUsers.size(); i++) {
            // Only indexes 0 to 6 get a view, so at most seven avatars show. With ten likers, for
            // example, the last three are not drawn.
            if (i <= 6) {
                /* 从xml布局文件形式生成的头像view */
                View view = inflater.inflate(R.layout.round_image_view, likeAvatarContainer, false);

                RoundImageView imageView = (RoundImageView) view.findViewById(R.id.riv_comment_detail_like_user_img);
                ImageLoaderHelper.getInstance().displayWithFallback(likeUsers.get(i).imageUrl, imageView, R.drawable.avatar);

                likeAvatarContainer.addView(view);
                // Copies the loop index into a final local, so the click handler opens the profile
                // of the liker at that position when it fires.
                final int index = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getIsNeedOpenManga()) {
                            LikeUser user = likeUsers.get(index);
                            Intent intent = new Intent(CommentDetailActivity.this, UserHomeActivity.class);
                            intent.putExtra("email", user.email);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * isPullRefresh is passed unchanged to replySet and on to the adapter. onRefresh passes true;
     * onLoadMore and onCreate pass false.
     */
    private void getCommentReply(int page, final boolean isPullRefresh) {
        CommentApi.getInstance().fetchReplies(this, commentId, page, new CommentCallback() {
            @Override
            public void onSuccess(CommentJsonTO data) {
                // An empty or missing page steps pageIndex back, but never below 1. For example, a
                // load-more to page 3 that returns nothing resets it to 2, so the next load-more
                // asks for 3 again.
                if (data == null || data.getChild() == null || (data.getChild().size() == 0)) {
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }

                // 详情还没准备好，排队
                if (detailLoaded == false) {
                    pendingReplies = data;
                } else {
                    replySet(data, isPullRefresh);
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the page number is rolled back the same way, and the list's load-more
                // indicator is stopped.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                listView.stopLoadMore();
            }
        });
    }

    /**
     * Applies one reply page: it updates the count, decides whether load-more stays available, and
     * hands non-empty pages to the adapter.
     */
    private void replySet(CommentJsonTO data, boolean isPullRefresh) {
        if (data != null && data.getChild() != null) {
            // replyCount is taken from the page response, replacing the value from the detail.
            replyCount = data.getReplyCount();
            if (data.getChild().size() == 0) {
                listView.stopLoadMore();
            }

            if (data.getChild().size() == 20) {// 每页最多20条数据，够20条时允许加载更多
                listView.setPullLoadEnable(true);
            } else {// 不够默认不进行下拉加载，隐藏加载下拉布局
                listView.setPullLoadEnable(false);
            }

            // Only a non-empty page reaches the adapter, so an empty page leaves the shown replies
            // as they are.
            if (data.getChild().size() > 0)
                replyAdapter.updateReplies(data.getChild(), isPullRefresh);
        }

        // Runs even when data or its child list is null, and then shows the previously known
        // replyCount.
        replyCountText.setText(getString(R.string.reply, replyCount));
    }

    /**
     * Inflates the comment header into rootLayout and reads the comment and book name from the
     * intent. It then fills the header either directly or after re-fetching the detail.
     */
    private void initViewPageLayout() {
        rootLayout = new RelativeLayout(this);
        inflater = LayoutInflater.from(this);

        View pagerView = inflater.inflate(R.layout.activity_comment_detail_main, rootLayout, false);
        // 头像
        final RoundImageView profileImageView = (RoundImageView) pagerView.findViewById(R.id.riv_comment_detail_main_user_profile_image);
        // ******用户姓名
        final TextView userNameView = (TextView) pagerView.findViewById((R.id.tv_comment_detail_main_user_name));
        // ******时间
        final TextView timeView = (TextView) pagerView.findViewById(R.id.tv_comment_detail_main_user_time);
        // ******书名
        final TextView bookView = (TextView) pagerView.findViewById(R.id.tv_comment_detail_main_book);
        // ******内容
        final TextView contentView = (TextView) pagerView.findViewById(R.id.tv_comment_detail_main_content);
        // ******点赞
        praiseIcon = (ImageView) pagerView.findViewById(R.id.iv_comment_detail_main_praise);
        // ******点赞数量
        praiseCountText = (TextView) pagerView.findViewById(R.id.tv_comment_detail_main_praise);
        // ******点赞人头像
        likeAvatarContainer = (LinearLayout) pagerView.findViewById(R.id.ll_comment_detail_main_praise);
        // ******回复
        replyCountText = (TextView) pagerView.findViewById(R.id.tv_comment_detail_main_reply);

        comment = (CommentJsonTO) getIntent().getSerializableExtra("comment");
        commentBookName = getIntent().getStringExtra("commentBookName");

        // When "isReplyEnter" is true, the passed comment is used only for its id, and the header
        // waits for the detail from the network.
        boolean isGoDetail = getIntent().getBooleanExtra("isReplyEnter", false);
        if (comment != null) {
            commentId = comment.getCommentDetailId();
            if (isGoDetail) {
                // 从回复入口进入时，重新获取评论详情
                CommentApi.getInstance().fetchCommentDetail(this, commentId, new CommentCallback() {

                    @Override
                    public void onError(Exception e) {
                        // On failure the header stays empty and detailLoaded stays false, so
                        // likers and replies that arrive stay queued in the pending fields.
                        detailLoaded = false;
                    }

                    @Override
                    public void onSuccess(CommentJsonTO data) {
                        prepareDetailsData(profileImageView, userNameView, timeView, bookView, contentView, data);
                        // Redraws the like count now that prepareDetailsData has set likeCount
                        // from the fetched detail.
                        praiseCountText.setText(likeCount > 9999 ? "9999" : likeCount + "");
                    }
                });

            } else {
                prepareDetailsData(profileImageView, userNameView, timeView, bookView, contentView, comment);
            }
            // 启用分享按钮
            getActivity().shareIcon.setClickable(true);
            getActivity().shareIcon.setEnabled(true);
        }

        praiseIcon.setOnClickListener(this);
        // The book tap is wired only when the "BookIsBack" extra is true or absent.
        if (getIntent().getBooleanExtra("BookIsBack", true)) {
            bookView.setOnClickListener(this);
        }

        // The header uses the list's own layout params because initPLA adds it as a list header.
        rootLayout.setLayoutParams(new PLA_AbsListView.LayoutParams(PLA_AbsListView.LayoutParams.FILL_PARENT,
                PLA_AbsListView.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(pagerView);
    }

    /**
     * Fills the header views and stores the text, language, counts and share title that share,
     * reply and like use later. data must not be null.
     */
    private void prepareDetailsData(final RoundImageView profileImageView, final TextView userNameView, final TextView timeView,
                                    final TextView bookView, final TextView contentView, final CommentJsonTO data) {
        // Set first, so any fetch callback from here on applies its data directly instead of
        // queuing it.
        detailLoaded = true;
        ImageLoaderHelper.getInstance()
                .displayWithFallback(data.getUserImageUrl(), profileImageView, R.drawable.avatar);
        userNameView.setText(data.getUserName());
        timeView.setText(data.getCreateCommentDateStr());
        if (bookView != null) {
            bookView.setText(commentBookName + " >");
        }

        contentView.setText(EmojiManager.getInstance().toSpannable(this, data.getCommentDetail()));
        shareTitle = commentBookName;
        commentText = data.getCommentDetail();
        commentLanguage = data.getLanguage();
        likeCount = data.getLikeCount();
        replyCount = data.getReplyCount();
        /********************* 点击头像，跳转用户详情 *********************/
        profileImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIsNeedOpenManga()) {
                    // 主用户回复的用户信息
                    Intent userIntent = new Intent(CommentDetailActivity.this, UserHomeActivity.class);
                    userIntent.putExtra("email", data.getEmail());
                    startActivity(userIntent);
                }
            }
        });

        /********************* 点击用户昵称，跳转用户详情 *********************/
        userNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIsNeedOpenManga()) {
                    Intent userIntent = new Intent(CommentDetailActivity.this, UserHomeActivity.class);
                    userIntent.putExtra("email", data.getEmail());
                    startActivity(userIntent);
                }
            }
        });

        // Replays data that arrived while detailLoaded was false. In the direct path this runs
        // from initViewPageLayout before onCreate starts either fetch, so both fields are still
        // null at that point.
        if (pendingCommentDetail != null) {
            likeSet(pendingCommentDetail);
        }

        if (pendingReplies != null) {
            // Queued replies are always applied as a non-refresh page.
            replySet(pendingReplies, false);
        }
    }

    /**
     * Must run after initViewPageLayout, because rootLayout becomes the list header.
     * Pull-to-refresh and load-more start off, and replySet turns load-more on when a full page of
     * 20 arrives.
     */
    private void initPLA() {
        listView = (XListView) findViewById(R.id.pla_comment_detail);
        listView.setColumnNumber(1);// 每行一项
        listView.addHeaderView(rootLayout);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(CommentDetailActivity.this);
        listView.setSelector(R.drawable.selector);
        replyAdapter = new ReplyAdapter(this, listView);
        // Reply rows report taps through eventListener with event types 10001 and 10002.
        replyAdapter.setListener(eventListener);
        listView.setAdapter(replyAdapter);

        listView.setPadding(0, 0, 0, 0);
    }

    /**
     * Wires the reply entry label, the input row, the edit field and the send button. The input
     * row is shown and hidden by onClick, eventListener and dispatchTouchEvent.
     */
    private void initParams() {
        replyEntryView = (TextView) findViewById(R.id.tv_comment_detail_reply); // "回复"
        replyInputLayout = (RelativeLayout) findViewById(R.id.rl_comment_detail_reply);
        replyEditText = (EditText) findViewById(R.id.et_comment_detail_reply);
        replySendButton = (TextView) findViewById(R.id.tv_comment_detail_reply_btn);

        replyEntryView.setOnClickListener(this);
        replySendButton.setOnClickListener(this);

        // 输入框变化事件
        LengthLimitWatcher lengthLimitWatcher = new LengthLimitWatcher(this, replyEditText, ExtraKeys.DELAY_ONE_SECOND_MS,
                replySendButton, true);
        // Sets the send button state for the current empty text before any typing, because a
        // TextWatcher only reacts to changes.
        lengthLimitWatcher.updateButtonState(replyEditText.getText().toString(), replySendButton);
        replyEditText.addTextChangedListener(lengthLimitWatcher);

        // 记录文字选择菜单是否显示，显示时不隐藏输入框
        replyEditText.setCustomSelectionActionModeCallback(new return_false());
    }

    @Override
    public void onRefresh() {// 下拉刷新
        // Starts over at page 1 and marks the load as a refresh; this also runs after a reply is
        // sent successfully.
        pageIndex = 1;
        getCommentReply(pageIndex, true);
    }

    @Override
    public void onLoadMore() {
        // Requests the next page; getCommentReply's callbacks undo this step if that page is empty
        // or fails.
        pageIndex++;
        getCommentReply(pageIndex, false);
    }

    private void prepareActionBar() {
        String title = getResources().getString(R.string.comment_detail);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
        backIcon.setOnClickListener(this); // 返回建
        shareIcon.setVisibility(View.VISIBLE);
        // Share stays disabled until initViewPageLayout finds a comment in the intent.
        shareIcon.setClickable(false);
        shareIcon.setEnabled(false);
        shareIcon.setOnClickListener(this);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_comment_detail;
    }

    @Override
    public void onClick(final View view) {
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        switch (view.getId()) {
            case R.id.showBack:
                // The result code is the caller's list position (default -1), with the current
                // like and reply counts as extras. onKeyDown sends the same result for the back
                // key.
                int position = getIntent().getIntExtra("position", -1);
                Intent intentOpt = new Intent();
                intentOpt.putExtra("likeCount", likeCount);
                intentOpt.putExtra("replyCount", replyCount);
                setResult(position, intentOpt);
                finish();
                break;
            case R.id.showShareIcon:
                // A share is built only when a comment exists. The title falls back to a default
                // string when no book name was set.
                if (comment != null) {
                    ShareContent shareContent = new ShareContent();
                    shareContent.setPanelMode(ShareContent.SharePanelMode.Normal);
                    shareContent.setContentMode(ShareContent.ShareContentMode.link);
                    if (TextUtils.isEmpty(shareTitle)) {
                        shareTitle = getString(R.string.share_app_content_title);
                    }
                    shareContent.setTitle(shareTitle);

                    // commentText is null only when the header was never filled, for example while
                    // a re-fetch is pending or after it failed. The passed comment's text is then
                    // used, or an empty string.
                    if (commentText == null) {
                        commentText = comment.getCommentDetail() == null ? "" : comment.getCommentDetail();
                    }
                    // 评论内容长度的限制
                    if (commentText.length() >= 200) {
                        commentText = commentText.substring(0, 190);
                    }
                    shareContent.setDescription(getString(R.string.share_content_description_comment, commentText));

                    shareContent.setLink(getString(R.string.share_app_content_url));

                    // The image comes from the "commentBookImgUrl" extra, or from a default image
                    // string when that extra is empty.
                    shareImageUrl = getIntent().getStringExtra("commentBookImgUrl");

                    if (TextUtils.isEmpty(shareImageUrl)) {
                        shareImageUrl = getString(R.string.share_app_imageurl_icon);
                    }

                    shareContent.setImageUrl(shareImageUrl);
                    new CustomSharePanel(this, this, shareContent, R.string.share_comment, null).show();
                }
                break;

            /*********************** 点击回复，跳转输入 ***********************/
            case R.id.tv_comment_detail_reply:
                /*****检查登录*****/
                if (loginUser == null) {
                    // Starts login with request code 2; onActivityResult refreshes the like state
                    // when it returns.
                    goLogin(replyLoginRequestCode);
                } else {
                    // Replying to the main comment sends no target. The input row replaces the
                    // entry label and the keyboard opens on the field.
                    replyingToMain = true;

                    replyEntryView.setVisibility(View.GONE);
                    replyInputLayout.setVisibility(View.VISIBLE);
                    replyEditText.requestFocus();
                    manager.showSoftInput(replyEditText, 0);
                    replyEditText.setHint(getString(R.string.comment_reply));
                }
                break;

            /*********************** 输入回复 ***********************/
            case R.id.tv_comment_detail_reply_btn:
                // The input is hidden and the entry label shown before the text is read. The text
                // itself stays in the field until a send succeeds.
                if (manager != null) {
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    replyEntryView.setVisibility(View.VISIBLE);
                    replyInputLayout.setVisibility(View.GONE);
                }

                String replyText = replyEditText.getText().toString();
                String replyTo = null;
                if (!replyingToMain) {
                    // When replying to a reply, the hint set by eventListener, for example
                    // "@Alice", is sent as the target.
                    replyTo = replyEditText.getHint() + "";
                }

                // Text that is empty or only whitespace is not sent: the field is cleared and a
                // toast is shown.
                if (!TextUtils.isEmpty(replyText.trim())) {
                    final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.loading_sending));
                    loadingDialog.show(getSupportFragmentManager(), "");
                    // The dialog cannot be cancelled, so it stays until one of the callbacks
                    // dismisses it.
                    loadingDialog.setCancelable(false);
                    CommentApi.getInstance().addReply(this, commentBookName, commentLanguage, replyText.trim(), commentId, replyTo, new CommentCallback() {

                        @Override
                        public void onSuccess(CommentJsonTO data) {
                            // Any exception in this block, including from dismissing the dialog,
                            // is ignored.
                            try {
                                loadingDialog.dismiss();
                                // Only status "1" counts as success; then replies reload from page
                                // 1 and the field is cleared. Any other status just closes the
                                // dialog.
                                if (data != null && "1".equals(data.getStatus())) {
                                    onRefresh();// 刷新最新回复
                                    replyEditText.setText("");
                                }
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            try {
                                loadingDialog.dismiss();
                                ToastUtils.showLongToastRes(CommentDetailActivity.this, R.string.default_txt);
                            } catch (Exception e2) {
                                // do nothing
                            }
                        }
                    });

                } else {
                    replyEditText.setText("");
                    ToastUtils.showLongToastRes(this, R.string.CommentNoEdit);

                }
                break;

            case R.id.tv_comment_detail_main_book:
                // 点击书名，返回-2并关闭详情页
                setResult(-2);
                finish();
                break;
            case R.id.iv_comment_detail_main_praise:
                if (loginUser == null) {
                    goLogin(praiseLoginRequestCode);
                } else {
                    // The like is shown locally first. The count goes up by one, CountBadgeUtil
                    // displays it with a cap of 9999, and the passed comment is updated. Further
                    // taps are disabled and the current user is put first among the avatars. The
                    // server call has no callback, so nothing here reacts to its outcome.
                    likeCount++;

                    CountBadgeUtil.showLikeCount(praiseIcon, praiseCountText, likeCount, 9999);
                    comment.setLikeCount(likeCount);
                    praiseIcon.setClickable(false);

                    LikeUser user = new LikeUser();
                    user.imageUrl = currentUserImageUrl;
                    user.userName = currentUserName;
                    user.email = currentUserEmail;
                    likeUsers.add(0, user);// 把新点赞的人插入集合首位
                    showPhotos();
                    CommentApi.getInstance().addLike(this, commentBookName, commentLanguage, commentId, null);// 向服务器提交点赞
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first KEYCODE_BACK event (repeat count 0) sets the result and finishes; super
        // still handles the key afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            int position = getIntent().getIntExtra("position", -1);
            Intent intentOpt = new Intent();
            intentOpt.putExtra("likeCount", likeCount);
            intentOpt.putExtra("replyCount", replyCount);
            setResult(position, intentOpt);
            finish();

        }
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On ACTION_DOWN, a tap outside the focused input hides the keyboard, swaps the input back to
     * the entry label and sets inputJustHidden, then dispatches normally. Other actions go to the
     * window first and fall back to onTouchEvent when the window does not consume them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
                if (manager != null) {
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    replyEntryView.setVisibility(View.VISIBLE);
                    replyInputLayout.setVisibility(View.GONE);

                    // Lets eventListener skip the reply event raised by this same tap, once.
                    this.inputJustHidden = true;
                }
            }
            return super.dispatchTouchEvent(ev);
        } else {
            boolean superDTE = getWindow().superDispatchTouchEvent(ev);
            if (superDTE) {
                return true;
            }
            return onTouchEvent(ev);
        }
    }

    /**
     * Checks only the vertical position: a touch above or below the focused EditText returns true.
     * For example, top 1500 and height 120 give bottom 1620; y 1550 keeps the input, while y 800
     * or exactly 1500 hides it. No focus, a non-EditText focus, or an open selection menu returns
     * false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {

        if (!this.actionModeActive && v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int top = l[1], bottom = top + (v).getHeight();
            if (!(event.getY() > top && event.getY() < bottom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the login screen for a result; the request code tells onActivityResult which action
     * asked for it.
     */
    private void goLogin(int requestCode) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 点赞、回复登录返回后，刷新点赞状态
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session is read again whatever the request or result code, and only a logged-in user
        // leads to a like refresh.
        loginUser = UserApi.getCachedUserSession(this);
        if (loginUser != null) {
            switch (requestCode) {
                /*****更新点赞*****/
                case 0: //praiseLoginRequestCode
                case 2: //replyLoginRequestCode
                    Activity activity = getActivity();
                    // Both login paths reload the liked ids for this book, and the icon turns to
                    // liked when this comment is among them.
                    CommentApi.getInstance().loadLikesOrFetch(activity, commentBookName, new CommentCallback() {
                        @Override
                        public void onSuccess(CommentJsonTO data) {
                            if (CommentApi.getInstance().getLikedCommentIds(getActivity()).contains(commentId)) {
                                praiseIcon.setImageResource(R.drawable.praise);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Handles reply-row events. data[0] must be the row position as an Integer, used as an index
     * into the adapter's reply list. 10001 opens the input to reply to that row, and 10002 opens
     * the profile of the row's author.
     */
    private ModuleEventHandler eventListener = new ModuleEventHandler() {
        @Override
        public void handleEvent(int eventType, Object... data) {
            int posi = (Integer) data[0];
            switch (eventType) {
                case 10001:// reply_event
                    if (inputJustHidden) { // 规避输入框消失点击回复输入框重现
                        inputJustHidden = false;
                    } else {
                        if (loginUser == null) {
                            goLogin(replyLoginRequestCode);
                        } else {
                            final CommentJsonTO comment = replyAdapter.getReplies().get(posi);
                            if (comment != null) {
                                replyingToMain = false; // 对别人评论回复，回复输入状态改变，输入框变“@某某”

                                InputMethodManager manager =
                                        ((InputMethodManager) CommentDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE));
                                replyEntryView.setVisibility(View.GONE);
                                replyInputLayout.setVisibility(View.VISIBLE);
                                replyEditText.requestFocus();
                                manager.showSoftInput(replyEditText, 0);
                                replyEditText.setHint("@" + comment.getUserName());
                            }
                        }
                    }
                    break;
                case 10002:
                    // As with the avatar and header taps, opening a profile is gated by
                    // getIsNeedOpenManga().
                    if (getIsNeedOpenManga()) {
                        CommentJsonTO comment = replyAdapter.getReplies().get(posi);
                        Intent intent = new Intent(CommentDetailActivity.this, UserHomeActivity.class);
                        intent.putExtra("email", comment.getEmail());
                        startActivity(intent);
                    }
                    break;
            }

        }
    };

    /**
     * Keeps the standard text-selection menu: creating it returns true and sets actionModeActive,
     * and destroying it clears the flag.
     */
    class return_false implements ActionMode.Callback { // 长按将出现复制粘贴

        @Override
        public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
            actionModeActive = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
            actionModeActive = false;
        }

    }

    /**
     * 点赞人的信息
     *
     */
    class LikeUser {
        String imageUrl;
        String userName;
        String email;

        /**
         * The hash uses only the outer activity and userName, matching equals. imageUrl and email
         * are ignored, so two likers with the same name are equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterActivity().hashCode();
            result = prime * result + ((userName == null) ? 0 : userName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LikeUser other = (LikeUser) obj;
            // Entries from different activity instances never compare equal.
            if (!getOuterActivity().equals(other.getOuterActivity()))
                return false;
            if (userName == null) {
                if (other.userName != null)
                    return false;
            } else if (!userName.equals(other.userName))
                return false;
            return true;
        }

        private CommentDetailActivity getOuterActivity() {
            return CommentDetailActivity.this;
        }
    }
}
