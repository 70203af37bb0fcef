/*
 * Shows one reply notification, passed in as the "messagenotification" extra, as a list header
 * holding the notifier, a two-line excerpt of the original post and the reply text. Below the
 * header it lists that reply thread page by page, and it lets a logged-in user answer with text,
 * emoji and photos. onCreate binds the views, then setListViewHead starts the first fetch and,
 * when the network is usable, initPLA builds the list. Init then resets the shared ImageCompressor
 * selection and Init_Data builds the emoji pager. Fetch callbacks post to the main looper before
 * they touch views, and pageIndex is shared by onRefresh, onLoadMore, getCommunityReply and
 * replySet.
 */
package com.evrivex.manga.intlnew.business.module.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.pla.internal.PLA_AbsListView;
import com.evrivex.manga.intlnew.business.common.pla.view.XListView;
import com.evrivex.manga.intlnew.business.input.LengthLimitWatcher;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityDetailActivity;
import com.evrivex.manga.intlnew.business.module.community.activity.PictrueListActivity;
import com.evrivex.manga.intlnew.business.module.community.activity.PictrueSelectShowActivity;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiPagerAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.PictureAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.ReplyAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.EmojiItem;
import com.evrivex.manga.intlnew.business.module.community.to.ImageSelection;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiPanel;
import com.evrivex.manga.intlnew.business.module.community.util.FileStorageUtil;
import com.evrivex.manga.intlnew.business.module.community.util.ImageCompressor;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DensityUtil;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.PhotoChooseDialog;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.NotificationJsonTO;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Handles its own clicks and the XListView pull callbacks. actionListener receives the events sent
 * by the emoji panel, the picture adapter and the reply adapter.
 */
public class NewReplyActivity extends BaseActivity implements View.OnClickListener,
        XListView.IXListViewListener {
    /**
     * Pager of emoji pages whose first and last pages only bounce back to their inner neighbour
     * (see Init_Data).
     */
    private ViewPager emojiPager; // emoji
    private LinearLayout emojiIndicator; // emoji
    /**
     * Builds the emoji pages and indicators and moves the indicator highlight on page change.
     * Emoji taps come back to actionListener as event 1004.
     */
    private EmojiPanel emojiController;
    /**
     * Returned by EmojiPanel.build. The page listener indexes it with page numbers, so index 1
     * marks the first page the user can stay on.
     */
    private ArrayList<ImageView> emojiIndicatorViews; // emoji
    /**
     * Page index minus one. It picks which EmojiAdapter in the 1004 event supplies the tapped
     * icon, so page 1 maps to adapter 0.
     */
    private int selectedEmojiIndex;

    private View emojiPanel; // 表情面板
    private View photoPanel; // 照片选择面板
    private GridView photoGrid; // 图片列表面板
    private PictureAdapter photoGridAdapter;// 选择后的图片列表面板适配器

    private ReplyAdapter replyListAdapter = null;

    /**
     * Swapped with photoGrid: it is shown on event 1001 and on restart with pending paths, and
     * hidden again on event 1005.
     */
    private RelativeLayout photoGridContainer;
    private TextView photoCountText; // 图片数量

    private TextView selectedPhotoCountText; // 已选择照片数量文本
    private LinearLayout selectedPhotoLayout; // 已选择照片的面板

    /**
     * Set by the first fetch. It keeps its earlier value when that fetch returns null.
     */
    private CommunityJsonTO communityDetail = null; // 帖子详情
    /**
     * Every request and header field uses its topic id, reply id, user name and e-mail, and
     * initPLA reads it directly, so onCreate must find it in the intent.
     */
    private NotificationJsonTO notification; // 通知

    private TextView replyTrigger; // 回复
    private RelativeLayout replyInputLayout; // 回复输入层
    private EditText replyInput; // 回复文本输入框
    private TextView replySendButton; // 评论发送按钮

    private RelativeLayout headerView;
    private LayoutInflater inflater;
    private XListView replyListView;// 显示回复的列表
    private LinearLayout imageListContainer;// 加载图片显示view
    private RelativeLayout loadingLayout;// 数据载入中 View
    private LinearLayout replyBottomLayout;
    private LinearLayout networkPromptLayout;// 网络加载提示页面
    /**
     * Set at the start of setListViewHead. getCommunityReply hands page results to replySet only
     * once it is true.
     */
    private boolean headerLoaded = false;
    /**
     * Timestamp string made in initPLA and given to the picture adapter as its upload tag. Init
     * and onRestart read it, so initPLA has to run before them.
     */
    private String sessionTime;
    /**
     * Target file of the last camera launch. It is added to the pending selection when that
     * capture returns RESULT_OK.
     */
    private String photoFilePath = "";
    /**
     * Time of the last accepted 1008 event. Taps within 1000 ms of it are ignored.
     */
    private long lastPhotoClickTime = 0;
    /**
     * Refreshed from the cached session each time the reply trigger is tapped and after login
     * returns.
     */
    private LoginParam userSession;
    /**
     * Request code for LoginActivity. onActivityResult stops early on it when no session has been
     * cached.
     */
    private final int loginRequestCode = 2; // 登录请求码
    private Button networkRefreshButton;
    /**
     * 1-based page of replies last requested. onLoadMore raises it, and failed or empty loads
     * lower it again, never below 1.
     */
    private int pageIndex = 1;
    private RelativeLayout removePostLayout;// 帖子被删除
    /**
     * Written in the image loop of prepareDetailsData and read by the GIF block, which runs within
     * the same loop iteration.
     */
    private String currentImageUrl;
    /**
     * Created anew for each send and dismissed only by the postReply callbacks.
     */
    private Dialog loadingDialog;// dialog加载中

    @Override
    protected int setContentLayout() {
        return R.layout.activity_community_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification extra is read before any view setup because initPLA and every request
        // depend on it.
        notification = (NotificationJsonTO) getIntent().getSerializableExtra(
                "messagenotification");
        prepareActionBar();
        // initParams must run before setListViewHead, which uses networkPromptLayout,
        // loadingLayout and replyListView. Init comes after it, because the picture adapter's
        // upload tag is made in initPLA.
        initParams();

        setListViewHead(); // 获取网络数据
        Init();
        Init_Data();
    }

    private void prepareActionBar() {
        setActionTile(getResources().getString(R.string.newreply));
        setupActionBarRightIcon(true, false, false);
    }

    /**
     * Called from setListViewHead once headerView exists. Each call makes a new ReplyAdapter and
     * attaches the current header to the list.
     */
    @SuppressLint("SimpleDateFormat")
    private void initPLA() {
        // Second-precision stamp of the moment the list is built, in yyyyMMddHHmmss form.
        sessionTime = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date(System.currentTimeMillis()));
        replyListView.setColumnNumber(1);
        replyListView.addListHeader(headerView);
        // Pull-to-load stays off until replySet sees a full page of 20. Pull-to-refresh is never
        // enabled in this class, so onRefresh runs only after a successful send.
        replyListView.setPullLoadEnable(false);// 初始设置为不加载
        replyListView.setPullRefreshEnable(false);// 初始设置为不刷新
        replyListView.setXListViewListener(this);
        replyListView.setSelector(R.drawable.selector);
        replyListAdapter = new ReplyAdapter(this, replyListView);
        replyListAdapter.setListener(actionListener);
        replyListView.setAdapter(replyListAdapter);
        replyListAdapter.setMode(1);
        replyListAdapter.setAtName(notification.getUserName());
        replyListView.setPadding(0, 0, 0, 0);
    }

    /**
     * Binds views, wires clicks and sets the loading state: the spinner is on, while the reply
     * bar, list and network prompt stay off until replySet or the fetch handlers change them.
     */
    private void initParams() {

        emojiPager = (ViewPager) findViewById(R.id.community_detail_vp_emoji);
        emojiIndicator = (LinearLayout) findViewById(R.id.community_detail_iv_emojibottom);
        emojiPanel = findViewById(R.id.community_detail_Re_emojichoose);
        photoPanel = findViewById(R.id.community_detail_Re_photochoose);
        photoGridContainer = (RelativeLayout) findViewById(R.id.mangaUpdatesImageRL);
        photoCountText = (TextView) findViewById(R.id.selectimgnumber);

        selectedPhotoCountText = (TextView) findViewById(R.id.community_detail_reply_choosepictruetext);
        selectedPhotoLayout = (LinearLayout) findViewById(R.id.community_detail_reply_bbs_writes_choosepictrue);

        replyTrigger = (TextView) findViewById(R.id.tv_community_detail_reply);
        replyInputLayout = (RelativeLayout) findViewById(R.id.rl_community_detail_reply);
        replyInput = (EditText) findViewById(R.id.et_community_detail_reply);
        replySendButton = (TextView) findViewById(R.id.tv_community_detail_reply_btn);

        replyListView = (XListView) findViewById(R.id.pla_community_detail);

        removePostLayout = (RelativeLayout) findViewById(R.id.rel_remove_post);

        replyBottomLayout = (LinearLayout) findViewById(R.id.ll_community_detail_reply);
        loadingLayout = (RelativeLayout) findViewById(R.id.rel_create_mangaUpdatesImageRL);

        networkPromptLayout = (LinearLayout) findViewById(R.id.default_network_prompt_view);
        networkRefreshButton = (Button) networkPromptLayout
                .findViewById(R.id.default_network_prompt_refresh_btn); // 网络失败
                                                                        // 点击刷新
        networkRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadingLayout.setVisibility(View.VISIBLE); // 加载中

                networkPromptLayout.setVisibility(View.GONE);
                setListViewHead();

            }
        });
        networkPromptLayout.setVisibility(View.GONE);

        replyBottomLayout.setVisibility(View.GONE);// 加载中隐藏回复按钮
        loadingLayout.setVisibility(View.VISIBLE); // 加载中
        replyListView.setVisibility(View.GONE);

        findViewById(R.id.btn_community_detail_reply_photochose)
                .setOnClickListener(this);
        findViewById(R.id.btn_community_detail_reply_face)
                .setOnClickListener(this);
        findViewById(R.id.et_community_detail_reply).setOnClickListener(this);
        replyTrigger.setOnClickListener(this);
        replySendButton.setOnClickListener(this);

        LengthLimitWatcher watcher = new LengthLimitWatcher(this, replyInput,
                ExtraKeys.DELAY_LONG_MS, replySendButton, true);
        // Called once so the send button reflects the current text before the first keystroke.
        watcher.updateButtonState(replyInput.getText().toString(),
                replySendButton);
        replyInput.addTextChangedListener(watcher);
        // The custom selection mode adds no menu items and handles none. onCreateActionMode
        // returns true, so the mode still starts.
        replyInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu m) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu m) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode,
                    MenuItem item) {
                return false;

            }
        });
    }

    /**
     * Clears the static ImageCompressor selection, its maxCount and the formats directory, then
     * gives the grid an empty picture list. Any previous selection therefore never shows in a new
     * screen, and actionListener receives the adapter's events.
     */
    private void Init() {
        photoGrid = (GridView) findViewById(R.id.community_detail_gv_photoshow);
        photoGrid.setSelector(new ColorDrawable(0));
        // 每次选择器初始化时，清除所有旧选择文件
        ImageCompressor.selectedUris.clear();
        ImageCompressor.selectedPaths.clear();
        ImageCompressor.maxCount = 0;
        FileStorageUtil.clearFormatsDir();
        photoGridAdapter = new PictureAdapter(this);
        ArrayList<ImageSelection> pictures = new ArrayList<ImageSelection>(); // 照片列表
        photoGridAdapter.setUploadTag(sessionTime);
        photoGridAdapter.setPictures(pictures);
        photoGridAdapter.setListener(actionListener);
        photoGrid.setAdapter(photoGridAdapter);
    }

    /**
     * Builds the emoji pages from EmojiPanel and opens on page 1, with selectedEmojiIndex at 0 to
     * match.
     */
    private void Init_Data() {
        emojiController = new EmojiPanel(getActivity(), emojiIndicator,
                actionListener);
        emojiIndicatorViews = emojiController.build();

        ArrayList<View> pages = emojiController.getPages();
        emojiPager.setAdapter(new EmojiPagerAdapter(pages));
        emojiPager.setCurrentItem(1);
        selectedEmojiIndex = 0;

        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Example with pages 0 to 4 and five indicators: selecting page 3 sets
                // selectedEmojiIndex to 2. Selecting page 4 bounces back to page 3 and marks
                // indicator 3, and selecting page 0 bounces to page 1.
                selectedEmojiIndex = arg0 - 1;
                emojiController.selectIndicator(arg0); // 在页面改变监听中动态变化底部点图片
                // The first and last pages act as edges. Landing on either moves one page inward
                // and gives that page's indicator the d2 background.
                if (arg0 == emojiIndicatorViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        emojiPager.setCurrentItem(arg0 + 1);
                        emojiIndicatorViews.get(1).setBackgroundResource(
                                R.drawable.d2);
                    } else {
                        emojiPager.setCurrentItem(arg0 - 1);
                        emojiIndicatorViews.get(arg0 - 1).setBackgroundResource(
                                R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Launches the camera, not the album. It writes a JPEG named by the current milliseconds in
     * the external storage root and keeps the path in photoFilePath, and onActivityResult matches
     * request code 123.
     */
    private void goPhotoAblum() {
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), String.valueOf(System
                .currentTimeMillis()) + ".jpg");
        photoFilePath = file.getPath();
        // The file is exposed through PhotoChooseDialog.shareableUri, and the capturing app is
        // granted write permission on it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoChooseDialog.shareableUri(this, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 123);
    }

    /**
     * 点击事件处理，包括发送回复
     */
    @SuppressLint("InflateParams")
    @Override
    public void onClick(View v) {
        // imm is shared by every branch below and is also captured by the send success runnable.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
        case R.id.btn_community_detail_reply_photochose:
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            // The panel toggles 250 ms later so the keyboard has time to close first.
            // hidePhotoPanelTask shows the photo panel if it is hidden and hides it if it is
            // shown.
            new Handler().postDelayed(
                    hidePhotoPanelTask, 250);
            break;
        case R.id.btn_community_detail_reply_face:
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            // Same delay as the photo button, but here the emoji panel is toggled and the photo
            // panel closed.
            new Handler().postDelayed(hideEmojiPanelTask, 250);
            break;
        case R.id.et_community_detail_reply:
            // Tapping the input closes both panels before asking for the keyboard, so the keyboard
            // never opens on top of a panel.
            photoPanel.setVisibility(View.GONE);
            emojiPanel.setVisibility(View.GONE);
            imm.showSoftInput(replyInput, 0);
            break;
        case R.id.tv_community_detail_reply:
            // Opening the input needs a cached session. Without one, LoginActivity starts with
            // loginRequestCode and the input stays hidden.
            userSession = UserApi.getCachedUserSession(this);
            if (userSession != null) {
                replyTrigger.setVisibility(View.GONE);
                replyInputLayout.setVisibility(View.VISIBLE);
                emojiPanel.setVisibility(View.GONE);
                photoPanel.setVisibility(View.GONE);
                replyInput.requestFocus();
                imm.showSoftInput(replyInput, 0);
                replyInput.setHint(getString(R.string.comment_reply));
            } else {
                goLogin(loginRequestCode);
            }
            break;
        case R.id.tv_community_detail_reply_btn:
            // The text is trimmed, so a draft of only spaces counts as empty and is refused.
            String content = replyInput.getText().toString().trim();
            if (content.equals("")) {
                ToastUtils.showLongToastRes(getActivity(),
                        R.string.CommentNoEdit);
                return;
            }
            List<ImageSelection> pictures = photoGridAdapter
                    .getPictures();
            // A picture counts as uploaded once isChecked is true, and event 1007 clears that
            // flag. Any unchecked picture, or any path still pending in
            // ImageCompressor.selectedPaths, blocks the send with a try-later toast.
            boolean unfinished = false;// 看看所选图片是否上传完毕
            for (int pos = 0; pos < pictures.size(); pos++) {
                if (!pictures.get(pos).isChecked()) {
                    unfinished = true;
                    break;
                }
            }
            if (ImageCompressor.selectedPaths.size() > 0) {
                unfinished = true;
            }
            if (unfinished) {
                ToastUtils.showLongToastRes(getActivity(),
                        R.string.community_write_back_later);
                return;
            }

            // URLs are looked up by local path in the adapter's uploaded-title map, so imageUrls
            // follows the grid order. A path with no entry in the map adds null.
            List<String> imageUrls = new ArrayList<String>();
            final Map<String, String> titleMap = photoGridAdapter
                    .getUploadedTitles();

            pictures = photoGridAdapter.getPictures();

            for (int j = 0; j < pictures.size(); j++) {
                String group = titleMap.get(pictures.get(j).getPath());
                imageUrls.add(group);
            }
            /**
             * 发布所选图片Url字段
             */

            loadingDialog = new Dialog(this, R.style.dialog);
            // Builds a blocking progress dialog from dialog_loading. It is made non-cancelable
            // below, and only the postReply callbacks dismiss it.
            View v2 = getLayoutInflater().inflate(
                    R.layout.dialog_loading, null);
            TextView tipTextView = (TextView) v2
                    .findViewById(R.id.tv_dialog_loading);
            tipTextView.setText(R.string.community_write_post_dialog);
            loadingDialog.setContentView(v2);
            loadingDialog.show();
            loadingDialog.setCancelable(false);

            String curDevice = DeviceInfo.getDeviceId(getActivity());

            // Posts the reply against the notification's topic id and reply id, addressed by the
            // notifier's e-mail, together with the device id and the uploaded image URLs.
            CommunityHandler.getInstance().postReply(getActivity(),
                    notification.getTopicId(), content, curDevice, imageUrls,
                    notification.getUserEmail(), notification.getReplyId(), new CommunityCallback() {
                        @Override
                        public void onFailure(Exception e) {
                        	// On failure the dialog closes with a toast, and the text and pictures
                        	// stay so the user can send again.
                        	try{
                        		 loadingDialog.dismiss();// 关闭dialog

                                 ToastUtils.showLongToastRes(getActivity(),
                                         R.string.default_txt);
                        	}catch(Exception exception){
                        		
                        	}
                        }

                        @Override
                        public void onSuccess(CommunityJsonTO param) {
                        	try{
                    			loadingDialog.dismiss();// 关闭dialog

                                // Only status "1" counts as posted. Any other answer just closes
                                // the dialog and keeps the draft.
                                if (param != null && "1".equals(param.getStatus())) {
                                    // The reset runs on the main looper. It clears the shared
                                    // selection and formats directory and frees the grid bitmaps,
                                    // then reloads page 1 so the new reply appears. Finally it
                                    // empties the input and counters, closes the keyboard and
                                    // restores the reply trigger.
                                    new Handler(getActivity().getMainLooper()).post(new Runnable() {

                                        @Override
                                        public void run() {
                                            ImageCompressor.selectedUris.clear();
                                            ImageCompressor.selectedPaths.clear();
                                            ImageCompressor.maxCount = 0;
                                            FileStorageUtil.clearFormatsDir();
                                            photoGridAdapter.recycleAllBitmaps();

                                            onRefresh(); // 插入数据

                                            ArrayList<ImageSelection> pictures = new ArrayList<ImageSelection>();
                                            photoGridAdapter.setPictures(pictures);
                                            photoGridAdapter.notifyDataSetChanged();
                                            replyInput.setText("");
                                            photoCountText.setText("0");
                                            selectedPhotoLayout.setVisibility(View.GONE);
                                            selectedPhotoCountText.setText("0");
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                                replyTrigger.setVisibility(View.VISIBLE);
                                                replyInputLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });

                                }
                        	}catch(Exception e){
                        		
                        	}
                        }

                    });

            break;
        case R.id.tv_community_detail_main_user_name:
        case R.id.riv_community_detail_main_user_profile_ige:
            // The header's name and avatar both open the notifier's home page, keyed by e-mail.
            Intent intent = new Intent(this, UserHomeActivity.class);
            intent.putExtra("email", notification.getUserEmail());
            startActivity(intent);
            break;
        case R.id.tv_community_detail_main_originalPost:
            // Only the topic id is filled in. CommunityDetailActivity gets isReplyEnter set to
            // true and is started for result with request code 1.
            CommunityJsonTO postId = new CommunityJsonTO();
            postId.setTopicId(notification.getTopicId());
            Intent intentDetail = new Intent(getActivity(),
                    CommunityDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("community", postId);// 帖子的ID
            bundle.putBoolean("isReplyEnter", true);
            intentDetail.putExtras(bundle);
            startActivityForResult(intentDetail, 1);
            break;
        }
    }

    /**
     * The result comes back to onActivityResult under the given request code.
     */
    private void goLogin(int requestCode) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Posted from onClick after the keyboard delay. It closes the photo panel and flips the emoji
     * panel.
     */
    Runnable hideEmojiPanelTask = new Runnable() {
        @Override
        public void run() {
            hideView();
        }
    };

    Runnable hidePhotoPanelTask = new Runnable() {
        @Override
        public void run() {
            hideView2();
        }
    };

    /**
     * Toggles rather than only hides: the photo panel is closed if it is open, and the emoji panel
     * switches between shown and gone.
     */
    private void hideView() {
        if (photoPanel.getVisibility() == View.VISIBLE) {
            photoPanel.setVisibility(View.GONE);
        }
        if (emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
        } else {
            emojiPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of hideView with the two panels swapped.
     */
    private void hideView2() {
        if (emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
        }
        if (photoPanel.getVisibility() == View.VISIBLE) {
            photoPanel.setVisibility(View.GONE);
        } else {
            photoPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the emoji pages into the shared EmojiManager only while it has none, before onResume
     * renders emoji codes in the draft.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (EmojiManager.getInstance().getPages().size() == 0) {
            EmojiManager.getInstance().loadPages(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String content = replyInput.getText().toString();
        // Re-renders a non-empty draft so the emoji codes in its text show as images again. append
        // leaves the cursor at the end.
        if (!content.equals("")) {
            // 对字符串中的表情进行转义
            SpannableString sprContent = EmojiManager.getInstance().toSpannable(
                    getActivity(), content);
            replyInput.setText("");
            replyInput.append(sprContent);
        }

        // Pending paths only show the selected-photo bar. With none pending, files already in the
        // storage directory set both counters and open the photo panel; for example, three stored
        // files show 3 in both counters.
        if (ImageCompressor.selectedPaths.size() > 0) {
            selectedPhotoLayout.setVisibility(View.VISIBLE);
            selectedPhotoCountText.setVisibility(View.VISIBLE);
        } else {
            List<String> paths = FileStorageUtil.listFilePaths();
            if (paths != null && paths.size() != 0) {
                selectedPhotoLayout.setVisibility(View.VISIBLE);
                selectedPhotoCountText.setText(paths.size() + "");
                photoCountText.setText(paths.size() + "");
                photoPanel.setVisibility(View.VISIBLE);
                photoGridAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // With pending paths, the grid is swapped for photoGridContainer and the adapter refreshes
        // under the current upload tag. Event 1005 swaps them back.
        if (ImageCompressor.selectedPaths.size() > 0) {
            photoGridContainer.setVisibility(View.VISIBLE);
            photoGrid.setVisibility(View.GONE);
            photoGridAdapter.setUploadTag(sessionTime);
            photoGridAdapter.refresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from login without a session ends the handling here.
        if (requestCode == loginRequestCode) {
            userSession = UserApi.getCachedUserSession(this);
            if (userSession == null) {
                return;
            }
        }
        switch (requestCode) {
        case 123:
            // A camera photo joins the pending paths only on RESULT_OK and only while fewer than 8
            // are pending. For example, with 8 already pending the capture is dropped.
            if (ImageCompressor.selectedPaths.size() < 8) {
                if (resultCode == RESULT_OK) {
                    ImageCompressor.selectedPaths.add(photoFilePath);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a new header container and starts the page-1 fetch of the reply thread when the
     * network check passes and BookInfoStore.requestFailed is false. Otherwise it shows the
     * network prompt. The list is set up only when the prompt stayed hidden, and the header's
     * name, avatar and original-post views send their clicks to onClick.
     */
    public void setListViewHead() {
        // 生成头headView的view容器
        headerLoaded = true;
        headerView = new RelativeLayout(this);
        // 生成标题block
        inflater = LayoutInflater.from(this);
        View header = inflater.inflate(
                R.layout.activity_community_detail_notification, headerView,
                false);
        final RoundImageView avatarImage = (RoundImageView) header
                .findViewById(R.id.riv_community_detail_main_user_profile_ige);
        final TextView userNameText = (TextView) header
                .findViewById(R.id.tv_community_detail_main_user_name); // 用户名
        final TextView timeText = (TextView) header
                .findViewById(R.id.tv_community_detail_main_user_time); // 时间
        final TextView titleText = (TextView) header
                .findViewById(R.id.tv_community_detail_main_title); // 题名
        final TextView contentText = (TextView) header
                .findViewById(R.id.tv_community_detail_main_content); // 内容
        final TextView originalPostText = (TextView) header
                .findViewById(R.id.tv_community_detail_main_originalPost);
        imageListContainer = (LinearLayout) header
                .findViewById(R.id.ll_community_detail_main_imglist);

        /**
         * 加载数据
         */
        if (NetworkChecker.isNetworkAvailable(getActivity())
                && !BookInfoStore.requestFailed) {
            // Page 1 is fetched here directly rather than through getCommunityReply, so
            // headerLoaded is not checked and the result goes to prepareDetailsData.
            NotificationManager.getInstance().fetchReplies(getActivity(), 1,
                    notification.getTopicId(), notification.getReplyId(),
                    new CommunityCallback() {

                        @Override
                        public void onFailure(Exception e) {
                            // Only a failure without a message is shown as a removed post. Any
                            // other failure leaves the spinner showing.
                            if (e.getMessage() == null) {
                                new Handler(getActivity().getMainLooper())
                                        .post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removePostLayout
                                                        .setVisibility(View.VISIBLE);
                                                loadingLayout
                                                        .setVisibility(View.GONE);
                                            }
                                        });

                            }
                        }

                        @Override
                        public void onSuccess(CommunityJsonTO param) {
                            // A null result leaves communityDetail unchanged, and
                            // prepareDetailsData still runs with it. Null details skip both the
                            // image list and replySet.
                            if (param != null) {
                                communityDetail = param;
                            }
                            new Handler(getActivity().getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Argument order matters. The user-name view fills the
                                            // title parameter, the title view fills content, and
                                            // the content view fills headerReplyButton.
                                            prepareDetailsData(avatarImage,
                                                    userNameText, timeText,
                                                    titleText, contentText,
                                                    communityDetail);
                                        }
                                    });
                        }
                    });
        } else {
            // Offline, or after a failed request, everything is hidden except the prompt, whose
            // retry button reruns this method.
            replyBottomLayout.setVisibility(View.GONE);// 加载中隐藏回复按钮
            loadingLayout.setVisibility(View.GONE); // 加载中
            replyListView.setVisibility(View.GONE);

            networkPromptLayout.setVisibility(View.VISIBLE); // 网络不佳
        }

        headerView.setLayoutParams(new PLA_AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.addView(header);
        // initPLA depends on the visibility set just above, so it is skipped while the prompt is
        // showing.
        if (networkPromptLayout.getVisibility() == View.GONE) {
            initPLA();
        }

        userNameText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        originalPostText.setOnClickListener(this);

    }

    /**
     * 对界面上的控件显示数据
     * 
     * @param loadImage
     *            :用户头像Image
     * @param title
     *            :用户名
     * @param loadTime
     *            ：表述时间
     * @param content
     *            :内容
     * @param headerReplyButton
     *            ：回复内容
     * @param details
     *            ：帖子详情
     */
    private void prepareDetailsData(final RoundImageView loadImage,
            final TextView title, final TextView loadTime,
            final TextView content, final TextView headerReplyButton,
            final CommunityJsonTO details) {
        // Does nothing without a notification. Otherwise it fills the header from the notification
        // fields, builds one view per image in details, and finally passes details to replySet as
        // a page-1 refresh.
        if (notification != null) {

            // The avatar falls back to R.drawable.avatar when the photo cannot be shown.
            ImageLoaderHelper.getInstance().displayWithFallback(
                    notification.getUserPhotoUrl(), loadImage,
                    R.drawable.avatar);
            // With a floor such as "5", the created time is followed by " | #5". A null or empty
            // floor shows the time alone.
            if (notification.getFloor() != null
                    && !"".equals(notification.getFloor())) { // 该条通知有楼层
                loadTime.setText(notification.getCreatedDt() + " | #"
                        + notification.getFloor()); // 时间
            } else {
                loadTime.setText(notification.getCreatedDt()); // 时间
            }

            // Builds "name message" with the name in bold. Example: name "Ann" (3 chars) and a
            // 10-char message give size spans [0,3) and [3,14), the second covering the space and
            // the message. CU uses 17dp for the name, other types 15dp.
            if ("CU".equals(notification.getMainType())) { // cu类型的通知
                String message = getResources().getString(
                        R.string.notifications_cu);
                android.text.SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString style1 = new SpannableString(
                        notification.getUserName());
                style1.setSpan(new StyleSpan(Typeface.BOLD), 0, notification
                        .getUserName().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(style1);
                builder.append(" ");
                // Spans on the builder index into the text appended so far, so the name length
                // bounds both the bold run and this size span.
                builder.setSpan(new AbsoluteSizeSpan(DensityUtil.dpToPx(
                        getActivity(), 17)), 0, (notification.getUserName())
                        .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(message);
                AbsoluteSizeSpan sp = new AbsoluteSizeSpan(DensityUtil.dpToPx(
                        getActivity(), 15));
                builder.setSpan(sp, notification.getUserName().length(),
                        notification.getUserName().length() + 1
                                + message.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(builder);
            } else {
                String message = getResources().getString(
                        R.string.notifications_cur);
                android.text.SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString style1 = new SpannableString(
                        notification.getUserName());
                style1.setSpan(new StyleSpan(Typeface.BOLD), 0, notification
                        .getUserName().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(style1);
                builder.append(" ");
                builder.setSpan(new AbsoluteSizeSpan(DensityUtil.dpToPx(
                        getActivity(), 15)), 0, (notification.getUserName())
                        .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(message);
                AbsoluteSizeSpan sp = new AbsoluteSizeSpan(DensityUtil.dpToPx(
                        getActivity(), 15));
                builder.setSpan(sp, notification.getUserName().length(),
                        notification.getUserName().length() + 1
                                + message.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(builder);
            }

            // 原帖内容
            android.text.SpannableStringBuilder builderSecond = new SpannableStringBuilder();
            // The original post is shown wrapped in double quotes, with its emoji codes rendered.
            SpannableString sprContentSecond = EmojiManager.getInstance()
                    .toSpannable(getActivity(),
                            notification.getMainContent());
            builderSecond.append("\"");
            builderSecond.append(sprContentSecond);
            builderSecond.append("\"");
            content.setText(builderSecond);
            // The line count is known only after layout, so truncation waits for the first global
            // layout. The listener removes itself at once so that its own setText does not run it
            // again.
            content.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            content.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            int maxLine = 2;
                            int contentLineCount =
                            content.getLineCount();
                            if (contentLineCount
                                    > maxLine) {
                                Layout layout =
                                content.getLayout();
                                int subLength = 5;
                                int index = layout
                                        .getLineEnd(maxLine - 1);
                                String tempContent = content
                                        .getText()
                                        .subSequence(
                                                0,
                                                index
                                                        - 1)
                                        .toString();
                                String cutString = tempContent
                                        .substring(tempContent
                                                .length() - subLength);
                                int lastImage = cutString
                                        .lastIndexOf("[");
                                // A tail that ends in "]" is left as it is, even when it contains
                                // "[".
                                if (!cutString.endsWith("]")
                                        && lastImage > -1) { // 如果最后几位因为被截取掉了，而包含不完整的表情字符，则去掉
                                    tempContent = tempContent
                                            .substring(
                                                    0,
                                                    tempContent
                                                            .length()
                                                            - subLength
                                                            + lastImage);
                                }
                                // The leading quote survives because the cut starts at 0, and the
                                // closing quote follows the ellipsis.
                                android.text.SpannableStringBuilder builderSecond = new SpannableStringBuilder();
                                SpannableString sprContentSecond = EmojiManager
                                        .getInstance().toSpannable(
                                                getActivity(),
                                                tempContent);
                                builderSecond.append(sprContentSecond);
                                builderSecond.append("...\"");
                                content.setText(builderSecond);
                            }
                        }
                    });

            // 回复内容
            SpannableString sprReplyContent = EmojiManager.getInstance()
                    .toSpannable(getActivity(),
                            notification.getReplyContent());
            // Non-CU replies show the current user's name, prefixed by "@" and coloured with
            // color_at, before the reply text. CU replies show the reply alone.
            if (!"CU".equals(notification.getMainType())) {
                android.text.SpannableStringBuilder builderSpecially = new SpannableStringBuilder();
                String noUsernameContent = "@"
                        + UserApi.getCurrentUser(getActivity())
                                .getUserName();
                SpannableString useName = new SpannableString(
                        noUsernameContent);
                ForegroundColorSpan span = new ForegroundColorSpan(
                        getActivity().getResources().getColor(
                                R.color.color_at)); // 文字颜色
                useName.setSpan(span, 0, noUsernameContent.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builderSpecially.append(useName);
                builderSpecially.append(" ");
                builderSpecially.append(sprReplyContent);
                headerReplyButton.setText(builderSpecially);
            } else {
                headerReplyButton.setText(sprReplyContent);
            }

            // Each URL gets its own view in order. The view id is set to the URL's position, so
            // the viewer opens on that image.
            if (details != null && details.getImageUrls() != null
                    && details.getImageUrls().size() > 0) { // 处理图片列表
                imageListContainer.setVisibility(View.VISIBLE);
                for (int position = 0; position < details.getImageUrls()
                        .size(); position++) {
                    currentImageUrl = details.getImageUrls().get(position);
                    // URLs containing ".gif" are shown in a WebView; all others go to an ImageView
                    // through the image loader.
                    if (currentImageUrl.contains(".gif")) {
                        final int index = position;
                        // runOnUiThread runs the block at once on the main thread, where this
                        // method runs after being posted. currentImageUrl therefore still holds
                        // this iteration's URL when the block reads it.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final WebView webViewAdd = new WebView(
                                        getActivity());
                                LinearLayout.LayoutParams layoutParamsNew = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParamsNew.bottomMargin = getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.display_image_item_marginLeft);
                                webViewAdd.setLayoutParams(layoutParamsNew);
                                webViewAdd.setId(index);
                                // The listener consumes every touch, so the WebView never scrolls
                                // by itself. An up within 6 px of the down counts as a click and
                                // opens the viewer: a down at 100 and an up at 103 is a click,
                                // while an up at 180 is only consumed.
                                webViewAdd
                                        .setOnTouchListener(new View.OnTouchListener() {
                                            private float downX = 0.0f;
                                            private float upX = 0.0f;

                                            @SuppressLint("ClickableViewAccessibility")
                                            @Override
                                            public boolean onTouch(View v,
                                                    MotionEvent event) {
                                                // 1.获取用户按下去X的坐标
                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                    downX = event.getX();
                                                }
                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    upX = event.getX();
                                                    if (Math.abs(downX - upX) < 6.0f) { // click
                                                        Intent intent = new Intent(
                                                                getActivity(),
                                                                PictrueSelectShowActivity.class);
                                                        intent.putExtra(
                                                                "List",
                                                                (Serializable) details
                                                                        .getImageUrls());
                                                        intent.putExtra(
                                                                "ID",
                                                                webViewAdd
                                                                        .getId());
                                                        startActivity(intent);
                                                        return true;
                                                    } else if (Math.abs(downX
                                                            - upX) > 60.0f) {
                                                        return true;
                                                    }
                                                }
                                                return true;
                                            }
                                        });
                                imageListContainer.addView(webViewAdd);
                                WebViewUtils.loadCartoonPicture(getActivity(),
                                        webViewAdd, currentImageUrl);
                            }
                        });
                    } else {
                        /**
                         * 不是gif图片
                         */
                        ImageView andLoadImageView = new ImageView(
                                getActivity());
                        andLoadImageView.setId(position);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams
                                .bottomMargin = getResources()
                                .getDimensionPixelSize(
                                        R.dimen.display_image_item_marginLeft);
                        andLoadImageView.setLayoutParams(layoutParams);

                        andLoadImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        NewReplyActivity.this,
                                        PictrueSelectShowActivity.class);
                                intent.putExtra("List",
                                        (Serializable) details.getImageUrls());
                                intent.putExtra("ID",
                                        andLoadImageView.getId());
                                startActivity(intent);
                            }
                        });
                        imageListContainer.addView(andLoadImageView);
                        // The target width is the screen width minus 78dp, and the height is
                        // scaled to keep the bitmap's aspect ratio.
                        int widthPx = ImageLoaderHelper.getScreenWidth(this)
                                - DensityUtil.dpToPx(this, 78);
                        ImageLoaderHelper.getInstance().display(
                                currentImageUrl,
                                andLoadImageView,
                                R.drawable.ic_img_loading_bigeye,
                                R.drawable.ic_img_loading_bigeye,
                                new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri,
                                            View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri,
                                            View view,
                                            FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri,
                                            View view,
                                            Bitmap loadedImage) {
                                        int originalWidth = loadedImage
                                                .getWidth();
                                        int originalHeight = loadedImage
                                                .getHeight();
                                        // Example: a 600x400 bitmap at widthPx 1000 gives 400 *
                                        // 1000 / 600 + 1 = 667.
                                        int heightPx = (originalHeight * widthPx)
                                                / originalWidth + 1;
                                        view.getLayoutParams().width = widthPx;
                                        view.getLayoutParams().height = heightPx;
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri,
                                            View view) {
                                    }
                                });
                    }
                }
            } else {
                imageListContainer.setVisibility(View.GONE);
            }

            // details goes to replySet as a refresh while pageIndex is 1, which reveals the reply
            // bar and the list.
            if (null != details) {
                replySet(details, true);
            }
        }
    }

    /**
     * 下拉刷新调用的方法
     */
    @Override
    public void onRefresh() {
        // Resets to page 1 and replaces the list contents. It is also called after a successful
        // send.
        pageIndex = 1;
        getCommunityReply(pageIndex, true);
    }

    /**
     * 加载更多的
     */
    @Override
    public void onLoadMore() {
        // Advances the page before the request. getCommunityReply undoes the step on failure or on
        // an empty result.
        pageIndex++;
        getCommunityReply(pageIndex, false);
    }

    /**
     * Requests the pageIndex field rather than the page argument; every call passes pageIndex, so
     * the two match. refreshOrAppend tells replySet whether to replace or append.
     */
    private void getCommunityReply(int page, final boolean refreshOrAppend) {
        NotificationManager.getInstance().fetchReplies(getActivity(),
                pageIndex, notification.getTopicId(), notification.getReplyId(), new CommunityCallback() {

                    @Override
                    public void onFailure(Exception e) {
                        // A failure steps back one page so the next pull asks for the same page
                        // again. Page 1 stays at 1.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        replyListView.stopLoading();
                    }

                    @Override
                    public void onSuccess(final CommunityJsonTO response) {
                        new Handler(getActivity().getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Example: on page 3, an empty child list lowers pageIndex
                                        // to 2, and replySet then stops the loading indicator.
                                        if (response == null
                                                || response.getChild() == null
                                                || response.getChild().size() == 0) {
                                            if (pageIndex > 1) {
                                                pageIndex--;
                                            }
                                        }
                                        if (headerLoaded) {
                                            replySet(response, refreshOrAppend);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * A null response or null child list changes nothing. Otherwise it updates pull-to-load,
     * passes non-empty pages to the adapter and, on page 1, swaps the spinner for the list and the
     * reply bar.
     */
    private void replySet(CommunityJsonTO response, boolean refreshOrAppend) {
        if (response != null && response.getChild() != null) {
            if (response.getChild().size() == 0) {// 没获取到数据
                replyListView.stopLoading();
            }
            // For example, 20 rows enable pull-to-load and 7 rows disable it.
            if (response.getChild().size() == 20) {// 每页20条数据，如果本次返回满20条，则可能有更多数据
                replyListView.setPullLoadEnable(true);
            } else {
                replyListView.setPullLoadEnable(false);// 更多加载不可用
            }
            if (response.getChild().size() > 0) { // 获取到数据解析
                replyListAdapter.updateData(response.getChild(),
                        refreshOrAppend, 0);
            }
            if (pageIndex == 1) { // 第一进来是加载中转圈
                replyBottomLayout.setVisibility(View.VISIBLE);// 显示底部回复栏
                loadingLayout.setVisibility(View.GONE); // 加载中隐藏
                replyListView.setVisibility(View.VISIBLE); // 显示列表
            }
        }
    }

    /**
     * Event hub shared by EmojiPanel, the picture adapter and the reply adapter. Each case reads
     * params by position and casts them, so senders must pass the types shown.
     */
    private ModuleEventHandler actionListener = new ModuleEventHandler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleEvent(int eventCode, Object... params) {
            switch (eventCode) {
            case 1004:
                // Event 1004 is an emoji tap. params[0] is the list of per-page adapters and
                // params[1] is the icon position, while selectedEmojiIndex picks the page.
                List<EmojiAdapter> emojiAdapters = (List<EmojiAdapter>) params[0];
                int iconPosition = (Integer) params[1];
                EmojiItem icon = (EmojiItem) emojiAdapters.get(
                        selectedEmojiIndex).getItem(iconPosition);
                int resId = icon.getResId();
                // The delete icon removes text before the cursor, and it returns early only when
                // it removed a whole code. Example: "hi[smile]" with the cursor at 9 finds "[" at
                // 2 and deletes 2 to 9, leaving "hi".
                if (resId == R.drawable.face_del_icon) {
                    int selectionStart = replyInput.getSelectionStart();// 获取光标所在位置
                    String body = replyInput.getText().toString();
                    if (selectionStart > 0) {
                        // When the character before the cursor is "]" and a "[" comes before
                        // it, the whole code from that "[" up to the cursor is deleted; in any
                        // other case one character is deleted.
                        String tempStr = body.substring(selectionStart - 1, selectionStart);
                        if ("]".equals(tempStr) && body.lastIndexOf("[", selectionStart - 1) > -1) {
                            int start = body.lastIndexOf("[", selectionStart - 1);
                            int end = selectionStart;
                            replyInput.getText().delete(start, end);
                            return;
                        }
                        replyInput.getText().delete(selectionStart - 1,
                                selectionStart);
                    }
                }

                // Icons with a code are inserted at the cursor. Into empty text or at the end they
                // are appended; otherwise the text is rebuilt as left + icon + right with emoji
                // rendered on both sides. Example: "ab|cd" becomes "ab", the icon, then "cd", with
                // the cursor right after the icon.
                if (!TextUtils.isEmpty(icon.getCode())) {
                    int selectionStart = replyInput.getSelectionStart();// 获取光标所在位置
                    SpannableString spannableString = EmojiManager
                            .getInstance().createIconText(getActivity(),
                                    icon.getResId(), icon.getCode());
                    String content = replyInput.getText().toString();
                    if (content.equals("")) {
                        replyInput.append(spannableString);
                    } else {
                        if (content.length() == selectionStart) {
                            replyInput.append(spannableString);
                        } else {
                            String contentLeft = content.substring(0,
                                    selectionStart);
                            String contentRight = content.substring(
                                    selectionStart, content.length());
                            SpannableString contentLeftSpa = EmojiManager
                                    .getInstance().toSpannable(getActivity(),
                                            contentLeft);
                            SpannableString contentRightSpa = EmojiManager
                                    .getInstance().toSpannable(getActivity(),
                                            contentRight);
                            replyInput.setText("");
                            replyInput.append(contentLeftSpa);
                            replyInput.append(spannableString);
                            // The length after the icon becomes the new cursor position, so it is
                            // read before the right part is appended.
                            selectionStart = replyInput.getText().toString()
                                    .length();
                            replyInput.append(contentRightSpa);
                            replyInput.setSelection(selectionStart);
                        }
                    }
                }
                break;
            case 1005:
                // Event 1005 shows the grid again in place of photoGridContainer.
                photoGridContainer.setVisibility(View.GONE);
                photoGrid.setVisibility(View.VISIBLE);
                break;
            case 1003:
                // 删除对应的文件
                final String cancelPath = (String) params[0];
                // Event 1003 deletes the file off the main thread. The list removal, bitmap
                // release and both counters then update on the main looper. cancelIndex is an int,
                // so remove drops the entry by index.
                final int cancelIndex = (Integer) params[1];
                final List<ImageSelection> toDeleteFiles = photoGridAdapter
                        .getPictures();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileStorageUtil.deleteFile(cancelPath);
                        new Handler(getActivity().getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        toDeleteFiles.remove(cancelIndex);
                                        photoGridAdapter
                                                .recycleBitmapAt(cancelIndex);
                                        selectedPhotoCountText
                                                .setText(toDeleteFiles.size()
                                                        + "");
                                        photoCountText
                                                .setText(toDeleteFiles.size()
                                                        + "");
                                        photoGridAdapter
                                                .setPictures(toDeleteFiles);
                                        photoGridAdapter
                                                .notifyDataSetChanged();
                                    }
                                });
                    }
                });
                t.start();
                break;
            case 1008:
                // Event 1008 opens the choose-source dialog at most once per second. The dialog's
                // 1001 opens the picture list with the current count as "number", and its 1002
                // opens the camera.
                if (System.currentTimeMillis() - lastPhotoClickTime > 1000) {
                    PhotoChooseDialog photoChooseDialog = new PhotoChooseDialog(
                            getActivity(),
                            "0",
                            new ModuleEventHandler() {
                                @Override
                                public void handleEvent(int eventCode,
                                        Object... params) {
                                    switch (eventCode) {
                                    case 1001:
                                        Intent intent = new Intent(
                                                getActivity(),
                                                PictrueListActivity.class);
                                        intent.putExtra(
                                                "number",
                                                photoGridAdapter.getPictures()
                                                        .size());
                                        startActivity(intent);
                                        break;
                                    case 1002:
                                        goPhotoAblum();
                                        break;
                                    }
                                }

                            });
                    photoChooseDialog.show();
                    lastPhotoClickTime = System.currentTimeMillis();
                }
                break;
            case 1006:
                // 打开 PictrueSelectShowActivity
                int num = (Integer) params[0];
                // Event 1006 opens the viewer on image num of the given list.
                List<String> list = (List<String>) params[1];
                Intent intent = new Intent(getActivity(),
                        PictrueSelectShowActivity.class);
                intent.putExtra("List", (Serializable) list);
                intent.putExtra("ID", num);
                startActivity(intent);
                break;
            case 1001:
                // Event 1001 shows count in both counters and swaps the grid for
                // photoGridContainer.
                int count = (Integer) params[0];
                selectedPhotoLayout.setVisibility(View.VISIBLE);
                photoCountText.setVisibility(View.VISIBLE);
                selectedPhotoCountText.setText("" + count);
                photoCountText.setText("" + count);
                photoGridContainer.setVisibility(View.VISIBLE);
                photoGrid.setVisibility(View.GONE);
                break;
            case 1007:
                // 按路径更新对应图片的状态
                ImageSelection updated = (ImageSelection) params[0];
                // Event 1007 marks every picture with a matching path as unchecked and unselected,
                // which the send check treats as unfinished, and sets the adapter to load mode
                // "0".
                List<ImageSelection> files = photoGridAdapter.getPictures();
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getPath().equals(updated.getPath())) {
                        files.get(i).setChecked(false);
                        files.get(i).setSelected(false);
                    }
                }
                photoGridAdapter.setLoadMode("0");
                photoGridAdapter.notifyDataSetChanged();
                break;

            }
        }
    };

}
