/*
 * Shows a user's home page: the avatar, the name, follower and following counts, a profile
 * summary, and rows of favorite covers, comments and community posts, either for the signed-in
 * user or for the user named by the "email" extra. onCreate binds the views in initParams and then
 * calls retrieveData, which checks the network and asks HomeClient for the page. Its callback
 * either fills the section layouts or shows a network prompt whose retry button clears the
 * sections and loads again. On your own home, favorites come from the local FavoritesManager and
 * the profile text from the cached current user. On another user's home, everything comes from the
 * server response, and a follow button is toggled through UserRelationManager. onClick sends taps
 * to child activities, the avatar picker and follow actions, and onActivityResult handles their
 * returns by request code.
 */
package com.evrivex.manga.intlnew.business.module.userhome.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.favorites.activity.FavoritesActivity;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.setting.activity.AccountSettingActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.ProfileDetailActivity;
import com.evrivex.manga.intlnew.business.module.setting.dialog.UploadFaceDialog;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.PhotoChooseDialog;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.util.ViewSizer;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserHomeJsonTO;
import com.evrivex.manga.intlnew.usertools.social.StringCallback;
import com.evrivex.manga.intlnew.usertools.social.UserRelationManager;
import com.evrivex.manga.intlnew.usertools.home.HomeCallback;
import com.evrivex.manga.intlnew.usertools.home.HomeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the header, profile and "more" views, so onClick dispatches
 * on the id of the tapped view. The retry button uses the separate BtnClickListener.
 */
public class UserHomeActivity extends BaseActivity implements OnClickListener {
	private RoundImageView profileImage;
	private TextView nameText;
	private Button followButton;
	private LinearLayout followersLayout;
	private LinearLayout followingLayout;
	private TextView followersCountText;
	private TextView followingCountText;
	private TextView personalInfoText;
	private TextView introductionText;
	private LinearLayout favoritesLayout;
	private LinearLayout commentLayout;
	private LinearLayout communityLayout;
	private TextView favoritesEmptyText;
	private TextView commentEmptyText;
	private TextView communityEmptyText;
	private TextView favoritesMoreText;
	private TextView commentMoreText;
	private TextView communityMoreText;
	private ImageView memberBadgeImage;

	/**
	 * Email of the profile owner, read from the "email" extra. It goes into the home request, into
	 * every child-activity intent, and into follow and unfollow calls.
	 */
	private String userEmail;
	/**
	 * Set from the "isSelf" extra, which defaults to false. It picks the branch in retrieveData,
	 * whether the avatar can be tapped, the action bar icons, and how the back key behaves.
	 */
	private boolean viewingSelf;
	private LinearLayout userHomeLayout;
	private ScrollView mainScrollView;
	private LinearLayout networkPromptView;
	private Button networkRefreshButton;
	/**
	 * Holds 0 when not following and 1 when following. It is set from the server's followingStatus
	 * and flipped after a successful follow or unfollow, and it decides which action the follow
	 * button starts.
	 */
	private int followStatus;
	private ProgressBar followProgressBar;
	/**
	 * Taken from the local user on your own home, or from the server response on another user's
	 * home, and passed on as the "name" extra. On another user's page it stays null until the
	 * response arrives.
	 */
	private String userName;
	/**
	 * Time of the last unfollow confirmation dialog. It is used to drop follow-button taps that
	 * come within one second of it.
	 */
	private long lastFollowClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loading view stays visible until retrieveData hides it, either in its offline branch
		// or in one of the request callbacks.
		loadingView.setVisibility(View.VISIBLE);
		// Views must be bound before retrieveData runs, because retrieveData and its callbacks
		// write straight into these fields.
		initParams();
		retrieveData();
	}
	

	private void initParams() {
		profileImage = (RoundImageView) findViewById(R.id.riv_user_home_profile_img);
		nameText = (TextView) findViewById(R.id.tv_user_home_name);
		followButton = (Button) findViewById(R.id.btn_user_home_follow);
		followersLayout = (LinearLayout) findViewById(R.id.lin_user_home_followes);
		followingLayout = (LinearLayout) findViewById(R.id.lin_user_home_following);
		followersCountText = (TextView) findViewById(R.id.tv_user_home_followes);
		followingCountText = (TextView) findViewById(R.id.tv_user_home_following);
		favoritesLayout = (LinearLayout) findViewById(R.id.ll_user_home_favorites_item);
		commentLayout = (LinearLayout) findViewById(R.id.ll_user_home_comment_item);
		communityLayout = (LinearLayout) findViewById(R.id.ll_user_home_community_item);
		favoritesEmptyText = (TextView) findViewById(R.id.tv_user_home_favorites_nodiscuss);
		commentEmptyText = (TextView) findViewById(R.id.tv_user_home_comment_nodiscuss);
		communityEmptyText = (TextView) findViewById(R.id.tv_user_home_community_nodiscuss);
		favoritesMoreText = (TextView) findViewById(R.id.tv_user_home_favorites_more);
		commentMoreText = (TextView) findViewById(R.id.tv_user_home_comment_more);
		communityMoreText = (TextView) findViewById(R.id.tv_user_home_community_more);
		followProgressBar = (ProgressBar) findViewById(R.id.followLoadingProgressBar);
		personalInfoText = (TextView) findViewById(R.id.tv_user_home_per_information);
		introductionText = (TextView) findViewById(R.id.tv_user_home_introdution);
		memberBadgeImage = (ImageView) findViewById(R.id.riv_user_home_members_img);
		favoritesMoreText.setOnClickListener(this);
		commentMoreText.setOnClickListener(this);
		communityMoreText.setOnClickListener(this);
		followButton.setOnClickListener(this);
		followersLayout.setOnClickListener(this);
		followingLayout.setOnClickListener(this);
		personalInfoText.setOnClickListener(this);
		introductionText.setOnClickListener(this);
		// Both values come from the starting intent. A missing "isSelf" extra makes the page
		// behave as another user's home.
		userEmail = getIntent().getStringExtra("email");
		viewingSelf = getIntent().getBooleanExtra("isSelf",
				false);
		// Only your own avatar opens the photo chooser. On other pages the avatar has no click
		// listener, so its id never reaches onClick.
		if (viewingSelf) {
			profileImage.setOnClickListener(this);
		}
		// Your own home and other homes get different action bar icon setups, and only your own
		// home unlocks the drawer.
		if (viewingSelf) {
			setupActionBarRightIcon(false, false, true);
			setDrawerLockModeUnlocked();
		} else {
			setupActionBarRightIcon(true, false, false);
		}
		userHomeLayout = (LinearLayout) findViewById(R.id.user_home);
		mainScrollView = (ScrollView) findViewById(R.id.user_home_main);
		networkPromptView = (LinearLayout) findViewById(R.id.user_home_network_prompt_view);
		// The whole page stays hidden until retrieveData either shows the content or shows the
		// network prompt.
		userHomeLayout.setVisibility(View.GONE);
		networkRefreshButton = (Button) networkPromptView
				.findViewById(R.id.default_network_prompt_refresh_btn);
		// Retry reloads through BtnClickListener, which clears the section rows before calling
		// retrieveData again.
		networkRefreshButton.setOnClickListener(new BtnClickListener());
	}

	/**
	 * Builds the profile line from gender, age and location, joined by ", ", and shows the
	 * introduction separately. For example, gender "Male", an age that parses to 25 and location
	 * "Paris" give "Male, 25, " followed by the from string, a space, and the emoji-converted
	 * location.
	 */
	private void setProfileInfo(String gender, String age, String location,
			String introduction) {
		String genderAge = "";
		// Counts how many parts are already in genderAge, so a separator is added only between
		// parts and never at the start.
		int count = 0;
		if (!TextUtils.isEmpty(gender)) {
			genderAge += gender;
			count++;
		}
		if (!TextUtils.isEmpty(age)) {
			// Only a parsed age above -1 is shown. Any other result is skipped and adds no
			// separator.
			int ageNumber = DateFormatter.parseAge(age);
			if (ageNumber > -1) {
				if (count > 0) {
					genderAge += ", ";
				}
				genderAge += ageNumber;
				count++;
			}
		}
		// The spannable form is used only when there is a location, so emoji conversion applies
		// just to the location. A gender-and-age line is set as plain text.
		SpannableStringBuilder genderAgeLocation = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(location)) {
			if (count > 0) {
				genderAge += ", ";
			}
			SpannableString locationSpan = EmojiManager.getInstance()
					.toSpannable(getActivity(), location);
			genderAgeLocation.append(genderAge);
			genderAgeLocation.append(getString(R.string.from) + " ");
			genderAgeLocation.append(locationSpan);
			// The location is also added to the plain string so the length check below counts a
			// location-only profile as non-empty, even though the spannable is what gets
			// displayed.
			genderAge += location;
		}
		if (genderAge.length() > 0) {
			personalInfoText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(location)) {
				personalInfoText.setText(genderAgeLocation);
			} else {
				personalInfoText.setText(genderAge);
			}
		} else {
			personalInfoText.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(introduction)) {
			introductionText.setVisibility(View.GONE);
		} else {
			introductionText.setVisibility(View.VISIBLE);
			SpannableString introSpan = EmojiManager.getInstance().toSpannable(
					getActivity(), introduction);
			introductionText.setText(introSpan);
		}
		// If both the profile line and the introduction ended up hidden, the introduction view
		// shows a placeholder instead. The placeholder text differs between your own page and
		// another user's page.
		if (personalInfoText.getVisibility() == View.GONE
				&& introductionText.getVisibility() == View.GONE) {
			introductionText.setVisibility(View.VISIBLE);
			if (viewingSelf) {
				introductionText.setText(R.string.noprofile);
			} else {
				introductionText.setText(R.string.noprofileother);
			}
		}
	}

	/**
	 * Shortens a count for display, treating null as 0. Values from 10,000 up are cut to four
	 * characters of the decimal result plus a suffix: 12345 becomes "12.3k", 123456 becomes
	 * "123k", 1234567 becomes "1.23m", 1000000 becomes "1.0m", and 100000000 becomes "100m".
	 * Smaller values such as 9999 are shown as they are.
	 */
	private String convertCount(Integer count) {
		if (count == null) {
			count = 0;
		}
		String countString = "";
		// Above 99,999,999, integer division by a million keeps only whole millions, so
		// 123,456,789 shows as "123m".
		if (count > 99999999) {
			countString = count / 1000000 + "m";
		} else if (count > 999999) {
			String tempString = (count / 1000000.0) + "";
			// The four-character cut truncates instead of rounding: 1,999,999 gives "1.99" and
			// then "1.99m".
			if (tempString.length() > 4) {
				tempString = tempString.substring(0, 4);
			}
			countString = tempString + "m";
		} else if (count > 99999) {
			countString = count / 1000 + "k";
		} else if (count > 9999) {
			String tempString = (count / 1000.0) + "";
			if (tempString.length() > 4) {
				tempString = tempString.substring(0, 4);
			}
			countString = tempString + "k";
		} else {
			countString = (count + "");
		}
		return countString;
	}

	private void retrieveData() {
		// With no network, no request is made. The page is shown with only the network prompt,
		// whose retry button calls this method again.
		if (!NetworkChecker.isNetworkAvailable(this)) {
			userHomeLayout.setVisibility(View.VISIBLE);
			networkPromptView.setVisibility(View.VISIBLE);
			mainScrollView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		} else {
			// The cached current user fills the header on your own home, and it is read again in
			// the callback for the profile text.
			UserInfoEntity userInfo = UserApi.getCurrentUser(getActivity());
			if (viewingSelf) {
				followButton.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				settingsIcon.setOnClickListener(this);
				setActionTile(getResources().getString(R.string.user_home));
				// The cached session supplies the token for the getMyHome request below.
				LoginParam userSessionId = UserApi
						.getCachedUserSession(UserHomeActivity.this);
				ImageLoaderHelper.getInstance().displayWithFallback(
						userInfo.getImageUrl(), profileImage, R.drawable.avatar);
				nameText.setText(userInfo.getUserName());
				userName = userInfo.getUserName();
				if (UserApi.isVerified(getActivity())) {
					memberBadgeImage.setVisibility(View.VISIBLE);
				} else {
					memberBadgeImage.setVisibility(View.GONE);
				}
				// local favorites: up to 15 covers of the first type, then topped up with the second type
				FavoritesManager favoritesManager = new FavoritesManagerImpl(
						UserHomeActivity.this);
				// Queries local favorites of the manga type, sorted by TITLE. At most 15 cover
				// URLs are taken from this first query.
				List<BookTO> cursorBookList = favoritesManager.query(null,
						"TYPE=?", new String[] { AppConfig.mangaType }, null,
						null, "TITLE", null);
				List<String> bookCoverList = new ArrayList<String>();
				if (cursorBookList != null && cursorBookList.size() > 0) {
					for (BookTO bookCover : cursorBookList) {
						bookCoverList.add(bookCover.getImageUrl());
						if (bookCoverList.size() >= 15) {
							break;
						}
					}
				}

				// When fewer than 15 covers were collected, every original-type favorite is
				// appended with no cap. For example, 10 manga plus 8 originals gives 18 URLs, and
				// the display loop below trims that to 15.
				if (bookCoverList.size() < 15) {
					cursorBookList = favoritesManager
							.query(null, "TYPE=?",
									new String[] { AppConfig.originalType },
									null, null, "TITLE", null);
					if (cursorBookList != null && cursorBookList.size() > 0) {
						for (BookTO bookCover : cursorBookList) {
							bookCoverList.add(bookCover.getImageUrl());
						}
					}
				}
				if (bookCoverList != null && bookCoverList.size() > 0) {
					favoritesLayout.setVisibility(View.VISIBLE);
					favoritesEmptyText.setVisibility(View.GONE);
					int imageCount = 0;
					// Caps the displayed covers at 15, whatever the two queries returned in total.
					if (bookCoverList.size() > 15) {
						imageCount = 15;
					} else {
						imageCount = bookCoverList.size();
					}
					for (int i = 0; i < imageCount; i++) {
						View convertView = layoutInflater.inflate(
								R.layout.display_image_item, favoritesLayout,
								false);
						LinearLayout singleImgItem = (LinearLayout) convertView
								.findViewById(R.id.singleImgItem);
						ImageView singleImgItemIV = (ImageView) convertView
								.findViewById(R.id.singleImgItemIV);
						TextView singleImgItemTV = (TextView) convertView
								.findViewById(R.id.singleImgItemTV);
						singleImgItemTV.setVisibility(View.GONE);
						// Only covers after the first get a left margin, so the row starts flush
						// and the covers are spaced apart.
						if (i != 0) {
							LayoutParams layoutMargin = (LayoutParams) singleImgItem
									.getLayoutParams();
							layoutMargin.leftMargin = getResources()
									.getDimensionPixelSize(
											R.dimen.display_image_item_marginLeft);
							singleImgItem.setLayoutParams(layoutMargin);
						}
						ViewSizer.setSizeByColumns(this, singleImgItemIV, 4, 0,
								3.0);
						ImageLoaderHelper.getInstance().display(
								bookCoverList.get(i), singleImgItemIV,
								R.drawable.ic_img_loading_book,
								R.drawable.ic_no_image);
						favoritesLayout.addView(convertView);
						// Tapping any cover opens the same own-favorites screen as the "more"
						// link, with isUserHome set.
						singleImgItemIV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(UserHomeActivity.this,FavoritesActivity.class);
								intent.putExtra("isUserHome",true);
								startActivity(intent);
							}
						});
					}
				} else {
					favoritesLayout.setVisibility(View.GONE);
					favoritesEmptyText.setVisibility(View.VISIBLE);
					favoritesEmptyText.setText(getString(R.string.user_home_no_favorite));
				}
				// Counts, comments and community posts come from the server. Favorites were filled
				// locally above, before this request.
				HomeClient.getInstance().getMyHome(this, userEmail,
						userSessionId.getToken(), new HomeCallback() {

							@Override
							public void onHomeFailed(Exception e) {
								userHomeLayout.setVisibility(View.VISIBLE);
								networkPromptView.setVisibility(View.VISIBLE);
								mainScrollView.setVisibility(View.GONE);
								loadingView.setVisibility(View.GONE);
							}

							@Override
							public void onHomeLoaded(
									final UserHomeJsonTO userHomeJsonTO) {
								userHomeLayout.setVisibility(View.VISIBLE);
								networkPromptView.setVisibility(View.GONE);
								mainScrollView.setVisibility(View.VISIBLE);
								loadingView.setVisibility(View.GONE);
								Integer followers = userHomeJsonTO
										.getFollowerCount();
								followersCountText
										.setText(convertCount(followers));
								Integer following = userHomeJsonTO
										.getFollowingCount();
								followingCountText
										.setText(convertCount(following));
								// On your own home, the profile text comes from the cached current
								// user, not from the server response.
								UserInfoEntity userEntity = UserApi
										.getCurrentUser(getActivity());
								String gender = userEntity.getGender();
								String age = userEntity.getAge();
								String location = userEntity.getLocation();
								String introduction = userEntity
										.getIntroduction();
								setProfileInfo(gender, age, location,
										introduction);
								// Adds one text row per comment. The rows are appended to
								// commentLayout, which only onActivityResult's reload and
								// BtnClickListener clear.
								if (userHomeJsonTO.getComments() != null
										&& userHomeJsonTO.getComments().size() > 0) {
									commentLayout.setVisibility(View.VISIBLE);
									commentEmptyText.setVisibility(View.GONE);
									for (int i = 0; i < userHomeJsonTO
											.getComments().size(); i++) {
										View convertView = layoutInflater
												.inflate(
														R.layout.user_home_text,
														commentLayout, false);
										TextView userHomeTextView = (TextView) convertView
												.findViewById(R.id.user_home_text);
										final UserHomeJsonTO comment = userHomeJsonTO
												.getComments().get(i);
										setTextView(commentLayout, convertView,
												userHomeTextView, comment);
										userHomeTextView
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														Intent intent = new Intent(
																UserHomeActivity.this,
																UserHomeCommentActivity.class);
														intent.putExtra(
																"email",
																userEmail);
														intent.putExtra(
																"name",
																userName);
														intent.putExtra(
																"isSelf",
																viewingSelf);
														// A "detail" item opens the comment screen at tab
														// index 0 and a "reply" item opens it at index 2,
														// both with the detail id. Any other type opens it
														// with neither extra.
														if ("detail"
																.equalsIgnoreCase(comment
																		.getType())) {
															intent.putExtra(
																	"commentDetailId",
																	comment.getDetailId());
															intent.putExtra(
																	ExtraKeys.EXTRA_INDEX,
																	0);

														} else if ("reply"
																.equalsIgnoreCase(comment
																		.getType())) {
															intent.putExtra(
																	"commentDetailId",
																	comment.getDetailId());
															intent.putExtra(
																	ExtraKeys.EXTRA_INDEX,
																	2);
														}
														startActivity(intent);
													}
												});

									}
								} else {
									commentLayout.setVisibility(View.GONE);
									commentEmptyText.setVisibility(View.VISIBLE);
									commentEmptyText.setText(getResources()
											.getString(
													R.string.user_home_self_no_comment));
								}

								if (userHomeJsonTO.getCommunities() != null
										&& userHomeJsonTO.getCommunities()
												.size() > 0) {
									communityLayout.setVisibility(View.VISIBLE);
									communityEmptyText.setVisibility(View.GONE);
									for (int i = 0; i < userHomeJsonTO
											.getCommunities().size(); i++) {
										View convertView = layoutInflater
												.inflate(
														R.layout.user_home_text,
														communityLayout, false);
										TextView communityTextView = (TextView) convertView
												.findViewById(R.id.user_home_text);
										final UserHomeJsonTO community = userHomeJsonTO
												.getCommunities().get(i);
										setTextView(communityLayout,
												convertView, communityTextView,
												community);
										communityTextView
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														Intent communityIntent = new Intent(
																UserHomeActivity.this,
																UserHomeCommunityActivity.class);
														communityIntent
																.putExtra(
																		"email",
																		userEmail);
														communityIntent
																.putExtra(
																		"name",
																		userName);
														communityIntent
																.putExtra(
																		"isSelf",
																		viewingSelf);
														// Detail items pass the topic id and reply items
														// pass the reply topic id as "communityId". The
														// index is 0 or 2, as for comments.
														if ("detail"
																.equalsIgnoreCase(community
																		.getType())) {
															communityIntent
																	.putExtra(
																			"communityId",
																			community
																					.getTopicId());
															communityIntent
																	.putExtra(
																			ExtraKeys.EXTRA_INDEX,
																			0);

														} else if ("reply"
																.equalsIgnoreCase(community
																		.getType())) {
															communityIntent
																	.putExtra(
																			"communityId",
																			community
																					.getReplyTopicId());
															communityIntent
																	.putExtra(
																			ExtraKeys.EXTRA_INDEX,
																			2);
														}
														startActivity(communityIntent);
													}
												});
									}
								} else {
									communityLayout.setVisibility(View.GONE);
									communityEmptyText
											.setVisibility(View.VISIBLE);
									communityEmptyText.setText(getResources()
											.getString(
													R.string.user_home_self_no_community));
								}
							}
						});
			} else {
				// On another user's page the name view stays hidden, and the name appears in the
				// action bar title once loaded. The profile text waits for the response.
				settingsIcon.setVisibility(View.GONE);
				followButton.setVisibility(View.VISIBLE);
				nameText.setVisibility(View.GONE);
				personalInfoText.setVisibility(View.GONE);
				introductionText.setVisibility(View.GONE);
				HomeClient.getInstance().getOtherHome(this, userEmail,
						new HomeCallback() {

							@Override
							public void onHomeFailed(Exception e) {
								userHomeLayout.setVisibility(View.VISIBLE);
								networkPromptView.setVisibility(View.VISIBLE);
								mainScrollView.setVisibility(View.GONE);
								loadingView.setVisibility(View.GONE);
								// On failure the follow button is hidden too, so no follow can be
								// attempted without a loaded status.
								followButton.setVisibility(View.GONE);
							}

							@Override
							public void onHomeLoaded(
									final UserHomeJsonTO userHomeJsonTO) {
								userHomeLayout.setVisibility(View.VISIBLE);
								networkPromptView.setVisibility(View.GONE);
								mainScrollView.setVisibility(View.VISIBLE);
								loadingView.setVisibility(View.GONE);
								// The member badge shows when the server's userStatus equals "v",
								// ignoring case.
								if ("v"
										.equalsIgnoreCase(userHomeJsonTO
												.getUserStatus())) {
									memberBadgeImage.setVisibility(View.VISIBLE);
								} else {
									memberBadgeImage.setVisibility(View.GONE);
								}
								ImageLoaderHelper.getInstance()
										.displayWithFallback(
												userHomeJsonTO.getImageUrl(),
												profileImage, R.drawable.avatar);
								Integer followers = userHomeJsonTO
										.getFollowerCount();
								followersCountText
										.setText(convertCount(followers));
								Integer following = userHomeJsonTO
										.getFollowingCount();
								followingCountText
										.setText(convertCount(following));
								// Any non-null, non-zero followingStatus counts as following. Null
								// or 0 shows the plain follow button.
								if (userHomeJsonTO.getFollowingStatus() != null
										&& userHomeJsonTO.getFollowingStatus() != 0) {
									followStatus = 1;
									followButton
											.setBackgroundResource(R.drawable.shape_follow_org);
									followButton.setText(R.string.followingUp);

								} else {
									followStatus = 0;
									followButton
											.setBackgroundResource(R.drawable.shape_follow);
									followButton.setText(R.string.follow);
								}
								String gender = userHomeJsonTO.getGender();
								String age = userHomeJsonTO.getAge();
								String location = userHomeJsonTO.getLocation();
								String introduction = userHomeJsonTO
										.getIntroduction();
								setProfileInfo(gender, age, location,
										introduction);
								LoginParam loginInfo = UserApi
										.getCachedUserSession(getActivity());

								// If this page turns out to belong to the signed-in user, the
								// follow button is hidden.
								if (loginInfo != null
										&& loginInfo.getEmail().equals(
												userHomeJsonTO.getEmail())) {
									followButton.setVisibility(View.GONE);
								}
								userName = userHomeJsonTO.getUserName();
								setActionTile(userHomeJsonTO.getUserName());
								if (userHomeJsonTO.getFavorites() != null
										&& userHomeJsonTO.getFavorites().size() > 0) {
									favoritesLayout.setVisibility(View.VISIBLE);
									favoritesEmptyText
											.setVisibility(View.GONE);
									// Unlike your own home, every favorite in the response is
									// shown here, with no 15-cover cap.
									for (int i = 0; i < userHomeJsonTO
											.getFavorites().size(); i++) {
										View convertView = layoutInflater
												.inflate(
														R.layout.display_image_item,
														favoritesLayout, false);
										LinearLayout singleImgItem = (LinearLayout) convertView
												.findViewById(R.id.singleImgItem);
										ImageView singleImgItemIV = (ImageView) convertView
												.findViewById(R.id.singleImgItemIV);
										TextView singleImgItemTV = (TextView) convertView
												.findViewById(R.id.singleImgItemTV);
										singleImgItemTV
												.setVisibility(View.GONE);
										if (i != 0) {
											LayoutParams layoutMargin = (LayoutParams) singleImgItem
													.getLayoutParams();
											layoutMargin.leftMargin = getResources()
													.getDimensionPixelSize(
															R.dimen.display_image_item_marginLeft);
											singleImgItem
													.setLayoutParams(layoutMargin);
										}
										ViewSizer.setSizeByColumns(
												UserHomeActivity.this,
												singleImgItemIV, 4, 0, 3.0);
										ImageLoaderHelper.getInstance()
												.display(
														userHomeJsonTO
																.getFavorites()
																.get(i)
																.getImageUrl(),
														singleImgItemIV,
														R.drawable.ic_img_loading_book,
														R.drawable.ic_no_image);
										favoritesLayout.addView(convertView);
										// Covers open OtherFavoritesActivity for this user's email
										// and name instead of the own-favorites screen.
										singleImgItemIV.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														UserHomeActivity.this,
														OtherFavoritesActivity.class);
												intent.putExtra(
														"email",
														userEmail);
												intent.putExtra(
														"name",
														userName);
												startActivity(intent);
											}
										});
									}
								} else {
									favoritesLayout.setVisibility(View.GONE);
									favoritesEmptyText
											.setVisibility(View.VISIBLE);
									favoritesEmptyText
											.setText(getString(R.string.user_home_no_favorite));
								}
								if (userHomeJsonTO.getComments() != null
										&& userHomeJsonTO.getComments().size() > 0) {
									commentLayout.setVisibility(View.VISIBLE);
									commentEmptyText.setVisibility(View.GONE);
									for (int i = 0; i < userHomeJsonTO
											.getComments().size(); i++) {
										View convertView = layoutInflater
												.inflate(
														R.layout.user_home_text,
														commentLayout, false);
										TextView textViewComment = (TextView) convertView
												.findViewById(R.id.user_home_text);
										final UserHomeJsonTO comment = userHomeJsonTO
												.getComments().get(i);
										setTextView(commentLayout, convertView,
												textViewComment, comment);
										textViewComment
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														Intent intent = new Intent(
																UserHomeActivity.this,
																UserHomeCommentActivity.class);
														intent.putExtra(
																"email",
																userEmail);
														intent.putExtra(
																"name",
																userName);
														intent.putExtra(
																"isSelf",
																viewingSelf);
														if ("detail"
																.equalsIgnoreCase(comment
																		.getType())) {
															intent.putExtra(
																	"commentDetailId",
																	comment.getDetailId());
															intent.putExtra(
																	ExtraKeys.EXTRA_INDEX,
																	0);
														} else if ("reply"
																.equalsIgnoreCase(comment
																		.getType())) {
															intent.putExtra(
																	"commentDetailId",
																	comment.getDetailId());
															intent.putExtra(
																	ExtraKeys.EXTRA_INDEX,
																	2);
														}
														startActivity(intent);
													}
												});

									}
								} else {
									commentLayout.setVisibility(View.GONE);
									commentEmptyText.setVisibility(View.VISIBLE);
									commentEmptyText.setText(getResources()
											.getString(
													R.string.user_home_self_no_comment));
								}
								if (userHomeJsonTO.getCommunities() != null
										&& userHomeJsonTO.getCommunities()
												.size() > 0) {
									communityLayout.setVisibility(View.VISIBLE);
									communityEmptyText.setVisibility(View.GONE);
									for (int i = 0; i < userHomeJsonTO
											.getCommunities().size(); i++) {
										View convertView = layoutInflater
												.inflate(
														R.layout.user_home_text,
														communityLayout, false);
										TextView communityTextView = (TextView) convertView
												.findViewById(R.id.user_home_text);
										final UserHomeJsonTO community = userHomeJsonTO
												.getCommunities().get(i);
										setTextView(communityLayout,
												convertView, communityTextView,
												community);
										communityTextView
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														Intent communityIntent = new Intent(
																UserHomeActivity.this,
																UserHomeCommunityActivity.class);
														communityIntent
																.putExtra(
																		"email",
																		userEmail);
														communityIntent
																.putExtra(
																		"name",
																		userName);
														communityIntent
																.putExtra(
																		"isSelf",
																		viewingSelf);
														if ("detail"
																.equalsIgnoreCase(community
																		.getType())) {
															// In this branch the topic id is passed as a String
															// made with String.valueOf.
															communityIntent
																	.putExtra(
																			"communityId",
																			String.valueOf(community
																					.getTopicId()));
															communityIntent
																	.putExtra(
																			ExtraKeys.EXTRA_INDEX,
																			0);

														} else if ("reply"
																.equalsIgnoreCase(community
																		.getType())) {
															communityIntent
																	.putExtra(
																			"communityId",
																			community
																					.getReplyTopicId());
															communityIntent
																	.putExtra(
																			ExtraKeys.EXTRA_INDEX,
																			2);
														}
														startActivity(communityIntent);
													}
												});
									}
								} else {
									communityLayout.setVisibility(View.GONE);
									communityEmptyText
											.setVisibility(View.VISIBLE);
									communityEmptyText.setText(getResources()
											.getString(
													R.string.user_home_self_no_community));
								}
							}
						});
			}
		}
	}

	/**
	 * Formats one comment or community row as a bullet, the optional mention in the mention color,
	 * and then the emoji-converted content, and adds the row to the given container. The layout
	 * parameter shadows the field of the same name, so rows go to the container that was passed
	 * in.
	 */
	protected void setTextView(LinearLayout userHomeLayout, View convertView,
			TextView textViewComment, UserHomeJsonTO comment) {
		String content = comment.getContent();
		String ait = comment.getAitUser();

		SpannableStringBuilder style = new SpannableStringBuilder();
		style.append("\u00B7 ");
		if (!TextUtils.isEmpty(ait)) {
			SpannableString aitSpannable = new SpannableString(ait);
			// The color span covers exactly the mention text. It is added before the trailing
			// space, so the space is not colored.
			aitSpannable.setSpan(new ForegroundColorSpan(getResources()
					.getColor(R.color.color_at)), 0, ait.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.append(aitSpannable);
			style.append(" ");
		}
		SpannableString contentSpannable = EmojiManager.getInstance()
				.toSpannable(UserHomeActivity.this, content);
		style.append(contentSpannable);
		textViewComment.setText(style);
		// Adding the row here means callers must not add convertView themselves, or it would be
		// attached twice.
		userHomeLayout.addView(convertView);
	}

	@Override
	protected int setContentLayout() {
		// Layout resource that BaseActivity inflates for this screen.
		return R.layout.activity_user_home;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.showsettings:
			Intent intent = new Intent(this, AccountSettingActivity.class);
			// Request code 2001 makes onActivityResult refresh the avatar, the name and the
			// profile text after account settings close.
			startActivityForResult(intent, 2001);
			break;
		case R.id.riv_user_home_profile_img:
			if (NetworkChecker.isNetworkAvailable(this)) {
				// In mode "0" the dialog reports event 1001 to open the camera and 1002 to open
				// the gallery. Neither event is sent without a network connection, because the
				// dialog is never shown then.
				PhotoChooseDialog dialog = new PhotoChooseDialog(
						UserHomeActivity.this,
						"0",
						new ModuleEventHandler() {
							@Override
							public void handleEvent(int eventType,
									Object... objects) {
								switch (eventType) {
								case 1001:
									PhotoChooseDialog
											.openCamera(UserHomeActivity.this);
									break;
								case 1002:
									PhotoChooseDialog
											.openGallery(UserHomeActivity.this);
									break;
								default:
									break;
								}
							}
						});
				dialog.show();
			}
			break;
		case R.id.lin_user_home_followes:
		case R.id.lin_user_home_following:
			// Followers open the follow list at index 0 and following at index 1. Request 2101
			// triggers a reload on return if the signed-in user owns this page.
			Intent followIntent = new Intent(getActivity(), FollowActivity.class);
			if (view.getId() == R.id.lin_user_home_followes) {
				followIntent.putExtra(ExtraKeys.EXTRA_INDEX, 0);
			} else {
				followIntent.putExtra(ExtraKeys.EXTRA_INDEX, 1);
			}
			followIntent.putExtra("email", userEmail);
			followIntent.putExtra("name", userName);			
			startActivityForResult(followIntent, 2101);
			break;
		case R.id.btn_user_home_follow:
			// Without a cached session, login opens with request 1230. On return, onActivityResult
			// reloads the page only if the new session's email matches the viewed user.
			if (UserApi.getCachedUserSession(getActivity()) == null) {
				startActivityForResult(new Intent(getActivity(),LoginActivity.class),1230);
			} else {
				if (followStatus == 0) {
					// The button is swapped for a progress bar until the result callback runs,
					// which blocks repeated follow taps meanwhile.
					followProgressBar.setVisibility(View.VISIBLE);
					followButton.setVisibility(View.GONE);
					UserRelationManager.getInstance().addFollowing(getActivity(),userEmail, new StringCallback() {

								@Override
								public void onResult(final String result) {
									// The result is posted to the main looper because the UI is
									// changed here, and the callback thread is not known.
									Handler mainHandler = new Handler(getActivity().getMainLooper());
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											followProgressBar.setVisibility(View.GONE);
											followButton.setVisibility(View.VISIBLE);
											// Only the result "1" counts as success. Anything else
											// restores the button unchanged and shows the
											// network-unavailable toast.
											if ("1".equals(result)) {
												followButton.setBackgroundResource(R.drawable.shape_follow_org);
												followButton.setText(R.string.followingUp);
												followStatus = 1;
												try {
													// The shown follower count goes up by one only when
													// it is a plain integer. Abbreviated text from
													// convertCount throws and is left as it is.
													int followersCount = Integer.valueOf(followersCountText.getText().toString().trim());
													followersCount += 1;
													followersCountText.setText(followersCount + "");
												} catch (NumberFormatException e) {
													// abbreviated counts such as "12.3k" are left as shown
												}
											} else {
												ToastUtils.showLongToastRes(getActivity(),R.string.network_unavailabe);
											}
										}
									});
								}
							});
				} else {
					// ignore repeated taps within one second
					if (System.currentTimeMillis() - lastFollowClickTime > 1000) {
						// Mode "1" asks for confirmation, and only event 1001 starts the unfollow.
						// The button is not swapped for a progress bar here, so repeats are
						// limited only by the one-second guard.
						PhotoChooseDialog dialog = new	PhotoChooseDialog(getActivity(),"1",new ModuleEventHandler() {
									@Override
									public void handleEvent(int eventType,
											Object... objects) {
										switch (eventType) {
										case 1001:
											UserRelationManager.getInstance().removeFollowing(getActivity(),userEmail, new StringCallback() {
														@Override
														public void onResult(final String result) {
															Handler mainHandler = new Handler(getActivity().getMainLooper());
															mainHandler.post(new Runnable() {
																@Override
																public void run() {
																	// On success the button returns to the follow style
																	// and a plain-integer follower count goes down by
																	// one, the reverse of the follow path.
																	if ("1".equals(result)) {
																		followButton.setBackgroundResource(R.drawable.shape_follow);
																		followButton.setText(R.string.follow);
																		followStatus = 0;
																		try {
																			int followersCount = Integer.valueOf(followersCountText.getText().toString().trim());
																			followersCount -= 1;																		
																			followersCountText.setText(followersCount + "");
																		} catch (NumberFormatException e) {
																			// abbreviated counts such as "12.3k" are left as shown
																		}
																	} else {
																		ToastUtils.showLongToastRes(getActivity(),R.string.network_unavailabe);
																	}
																}
															});
														}
													});
											break;
										default:
											break;
										}
									}
								});
						dialog.show();
						// The timestamp is taken after the dialog is shown, so the one-second
						// window starts when the confirmation opens.
						lastFollowClickTime = System.currentTimeMillis();
					}
				}
			}
			break;
		case R.id.tv_user_home_per_information:
		case R.id.tv_user_home_introdution:
			// Profile editing opens only when the cached session's email equals the viewed email.
			// Request 2102 refreshes the profile text on return.
			LoginParam userSessionId = UserApi.getCachedUserSession(getActivity());
			if (userSessionId != null && userSessionId.getEmail().equals(userEmail)) {
				startActivityForResult(new Intent(getActivity(),ProfileDetailActivity.class),2102);
			}
			break;
		case R.id.tv_user_home_favorites_more:
			Intent fvorites;
			// Your own favorites open the local list in user-home mode. Another user's favorites
			// open OtherFavoritesActivity with that user's email and name.
			if (viewingSelf) {
				fvorites = new Intent(this, FavoritesActivity.class);
				fvorites.putExtra("isUserHome", true);
			} else {
				fvorites = new Intent(this, OtherFavoritesActivity.class);
				fvorites.putExtra("email", userEmail);
				fvorites.putExtra("name", userName);
			}
			startActivity(fvorites);
			break;
		case R.id.tv_user_home_comment_more:
			// Unlike a tapped row, the "more" links open the comment and community screens without
			// an item id or tab index.
			Intent commentIntent = new Intent(this,UserHomeCommentActivity.class);
			commentIntent.putExtra("email", userEmail);
			commentIntent.putExtra("name", userName);
			commentIntent.putExtra("isSelf", viewingSelf);
			startActivity(commentIntent);
			break;
		case R.id.tv_user_home_community_more:
			Intent communityIntent = new Intent(this,UserHomeCommunityActivity.class);
			communityIntent.putExtra("email", userEmail);
			communityIntent.putExtra("name", userName);
			communityIntent.putExtra("isSelf", viewingSelf);
			startActivity(communityIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the "path" preference into the saved state under the same key. The same
		// preference is read again when request 3023 returns.
		SharedPreferences sharedPreferences = getSharedPreferences("path",Context.MODE_PRIVATE);
		String path = sharedPreferences.getString("path", "");
		if (outState != null) {
			outState.putString("path", path);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Returns the avatar currently shown, or null if called before initParams has bound the view.
	 * The upload dialog receives it after a crop.
	 */
	public Drawable getFaceDrawable() {
		if (profileImage == null) {
			return null;
		}

		return profileImage.getDrawable();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The cursor is declared outside the switch so the finally block in case 4566 can close
		// it.
		Cursor c = null;
		switch (requestCode) {
		// For 3023, the photo file path is read back from the "path" preference. An existing file
		// is sent to the crop intent, whose result returns as 4566.
		case 3023:
			SharedPreferences sharedPreferences = getSharedPreferences("path",MODE_PRIVATE);
			String path = sharedPreferences.getString("path", "");
			File file = new File(path);
			if (file.exists()) {
				Intent intent = PhotoChooseDialog.buildCropIntent(PhotoChooseDialog.shareableUri(this, file));
				startActivityForResult(intent,4566);
			}
			break;
		case 2102:
		// Both settings (2001) and profile editing (2102) land here. If the session is gone after
		// returning, the activity finishes instead of showing stale data.
		case 2001:
			UserInfoEntity userInfo = UserApi.getCurrentUser(getActivity());
			// the user may have logged out meanwhile
			LoginParam loginInfoBean = UserApi.getCachedUserSession(UserHomeActivity.this);
			if (loginInfoBean == null) {
				finish();
				return;
			}
			// Only a return from settings reloads the avatar and name. Both codes refresh the
			// profile text from the cached user.
			if (requestCode == 2001) {
				ImageLoaderHelper.getInstance().displayWithFallback(userInfo.getImageUrl(), profileImage, R.drawable.avatar);
				nameText.setText(userInfo.getUserName());
			}
			setProfileInfo(userInfo.getGender(), userInfo.getAge(),userInfo.getLocation(), userInfo.getIntroduction());
			break;
		// A crop result carrying a bitmap in "data" is shown at once and offered for upload. A
		// result with only a Uri is resolved to a file path and sent through cropping again.
		case 4566:
			if (data != null) {
				Bitmap bitmap = data.getParcelableExtra("data");
				Uri dataUri = data.getData();
				if (bitmap != null) {
					profileImage.setImageBitmap(bitmap);
					UploadFaceDialog dialog = new UploadFaceDialog();
					dialog.setFaceDrawable(getFaceDrawable());
					dialog.show(getSupportFragmentManager(), "");
				} else if (dataUri != null) {
					// The Uri is resolved through the MediaStore DATA column. Only an existing
					// file at that path is cropped, and otherwise a toast says the image was not
					// found.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					try {
						c = getContentResolver().query(dataUri,filePathColumn, null, null, null);
						if (c != null && c.moveToFirst()) {
							String picturePath = c.getString(c.getColumnIndex(filePathColumn[0]));
							File imgFile = new File(picturePath);
							if (imgFile.exists()) {
								Intent intent = PhotoChooseDialog.buildCropIntent(PhotoChooseDialog.shareableUri(this, imgFile));
								startActivityForResult(intent,4566);
							} else {
								ToastUtils.showLongToast(UserHomeActivity.this, "Image not found");
							}
						}
					} catch (Exception e) {
						// the picked image is ignored if it cannot be resolved
					} finally {
						// The cursor is closed on every path, including when the query or the
						// lookup throws.
						if (c != null) {
							c.close();
						}
					}
				}
			}
			break;
		// After a follow list or a login, the page reloads only when the signed-in user is the one
		// shown. Otherwise the page is left as it is.
		case 2101:
		case 1230:
			LoginParam loginInfo = UserApi.getCachedUserSession(getActivity());			
			if (loginInfo != null
					&& loginInfo.getEmail().equals(userEmail)) {
				followButton.setVisibility(View.GONE);
				// The section containers are cleared first, because retrieveData appends rows
				// without removing the old ones.
				commentLayout.removeAllViews();
				communityLayout.removeAllViews();
				favoritesLayout.removeAllViews();
				retrieveData();
				// The early return skips the break, so the reload is the last step for these
				// codes.
				return;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		// On your own home, the back key calls goHome and consumes the event. Everywhere else,
		// back handling goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && viewingSelf) {
			goHome();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	/**
	 * Retry handler for the network prompt. It hides the page, shows loading, and clears the
	 * favorites, comment and community rows so the reload does not duplicate them.
	 */
	class BtnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			userHomeLayout.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			commentLayout.removeAllViews();
			communityLayout.removeAllViews();
			favoritesLayout.removeAllViews();
			retrieveData();
		}
	}

}
