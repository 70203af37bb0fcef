/*
 * Client-side gateway to the community web service. Read calls build a GET URL and pass it to
 * fetchTopics or fetchVideos, which run it asynchronously and report through a callback. Write
 * calls (topic, reply, like, unlike) fill a CommunityJsonTO, add the session email and token in
 * sendRequest, and POST it as JSON on a new thread through CommunityFetchTask. Group lists and
 * group counts are returned at once from a local cache while a background thread refreshes that
 * cache, at most about once an hour per process. The user's likes are mirrored in a local file
 * that like and unlike update right away, and image uploads run as FileUploader threads kept in
 * uploadTasks so they can be cancelled.
 */
package com.evrivex.manga.intlnew.usertools.upload;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.to.PostInfo;
import com.evrivex.manga.intlnew.business.module.community.util.FileStorageUtil;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.StringUtil;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityGroupJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityVideoJsonTo;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance obtained through getInstance; upload tracking and the stale flag are per
 * instance, while the group cache and the refresh timestamps are static.
 */
public class CommunityHandler {
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static CommunityHandler instance;
	/**
	 * Group id to group entry, built by getGroupMap; null until the first call and rebuilt
	 * whenever groupsStale is true.
	 */
	private static Map<String, PostInfo> groupCache = null;
	/**
	 * FileUploader keyed by the caller's index; putting an index that is already present replaces
	 * the entry without cancelling the earlier uploader.
	 */
	private Map<Integer, FileUploader> uploadTasks = new HashMap<Integer, FileUploader>();
	/**
	 * Set by updateLanguage and by the background group download after it saves a new file;
	 * getGroupMap clears it once it has rebuilt the map.
	 */
	private boolean groupsStale = false;
	/**
	 * Milliseconds of the last group-count refresh start; it begins at 0, so the first call in a
	 * process always refreshes.
	 */
	private static long lastGroupCountsTime = 0;
	/**
	 * Same rule as lastGroupCountsTime, but for the group list downloaded in loadGroups.
	 */
	private static long lastGroupsTime = 0;

	public static CommunityHandler getInstance() {
		if (instance == null) {
			instance = new CommunityHandler();
		}

		return instance;
	}

	/**
	 * Load all the new topics for this group.
	 */
	public void loadAllNewTopics(Context context, String group, int page,
                                 String sort, final CommunityCallback callback) {
		// Group and page are path segments, and sort is appended without encoding; for example
		// group "bug", page 2, sort "hot" with no session gives .../getAllNew/bug/2?sort=hot,
		// while a session puts currentEmail first and sort after an ampersand.
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getAllNew/"
				+ group + "/" + page;
		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			url = url + "?" + "currentEmail=" + StringUtil.encodeParam(loginParam.getEmail());
			url = url + "&" + "sort=" + sort;
		} else {
			url = url + "?" + "sort=" + sort;
		}
		System.out.println("=======url" + url);

		fetchTopics(url, context, callback);
    }

	public void loadHotNewTopics(Context context, String group, int page,
			final CommunityCallback callback) {
		// No sort parameter here, so a query string appears only when a session exists.
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getHotNew/"
				+ group + "/" + page;
		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			url = url + "?" + "currentEmail=" + StringUtil.encodeParam(loginParam.getEmail());
		}

		fetchTopics(url, context, callback);
	}

	/**
	 * Load all the topics for this group in the given language.
	 */
	public void loadAllTopicsByGroup(Context context, String lan,
									 String group, int page, final CommunityCallback callback) {

		// The path order is language, group, page, unlike loadAllNewTopics, which has no language
		// segment.
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getAllByGroup/"
				+ lan
				+ "/"
				+ group
				+ "/"
				+ page;
		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			url = url + "?" + "currentEmail=" + StringUtil.encodeParam(loginParam.getEmail());
		}

		fetchTopics(url, context, callback);
	}

	public void loadHotTopicsByGroup(Context context, String lan, String group,
                                     int page, final CommunityCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getHotByGroup/"
				+ lan
				+ "/"
				+ group
				+ "/"
				+ page;
		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			url = url + "?" + "currentEmail=" + StringUtil.encodeParam(loginParam.getEmail());
		}

		fetchTopics(url, context, callback);
	}

	/**
	 * Load all the replies for this topic.
	 */
	public void loadReplies(Context context, String topicId, int page,
			CommunityCallback callback) {
		// Replies are fetched without any user parameter, even when a session exists.
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getReply/"
				+ topicId + "/" + page;

		fetchTopics(url, context, callback);
	}

	/**
	 * Load the reply ups for this reply.
	 */
	public void loadReplyUps(Context context, String replyId, int page,
			CommunityCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getReplyUp/"
				+ replyId + "/" + page;

		fetchTopics(url, context, callback);
	}

	/**
	 * Load the likes of a comment.
	 */
	public void loadCommentLikes(Context context, String commentId,
										final CommunityCallback callback) {
		// Uses a different host prefix and takes no page, so all likes come back in one response.
		String url = "http://ccdn.comics.example/usermanagerapi/usermanager/community/getCommentLike/"
				+ commentId;

		fetchTopics(url, context, callback);
	}

	/**
	 * Load the topic details.
	 */
	public void loadCommunityDetail(Context context, String topicId,
			final CommunityCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getCommunityDetailNew/"
				+ topicId;

		fetchTopics(url, context, callback);
	}

	/**
	 * Fetch community data from the given url, if the network is available.
	 */
	public void fetchTopics(String url, Context context,
			final CommunityCallback callback) {
		// When no network is available, nothing is sent and the callback is never called, so
		// callers must not rely on a reply arriving.
		if (NetworkChecker.isNetworkAvailable(context)) {
			LiteHttpClient httpClient = LiteHttpClient.a(context);
			HttpAsyncExcutor async = new HttpAsyncExcutor();
			Request request = new Request(url);
			request.a(HttpMethod.Get);
			async.a(httpClient, request,
					new HttpModelHandler<CommunityJsonTO>() {
						@Override
						protected void a(CommunityJsonTO model, Response res) {
							try {

								callback.onSuccess(model);

							} catch (Exception e) {
							}
						}

						@Override
						protected void a(HttpException e, Response res) {
							try {
								callback.onFailure(e);
							} catch (Exception e2) {

							}
						}
					});
		}
	}

	/**
	 * Same flow as fetchTopics, but the body is parsed into CommunityVideoJsonTo and errors go to
	 * onRequestError; with no network nothing is called.
	 */
	public void fetchVideos(String url, Context context,
			final VideoCallback callback) {
		if (NetworkChecker.isNetworkAvailable(context)) {
			LiteHttpClient httpClient = LiteHttpClient.a(context);
			HttpAsyncExcutor async = new HttpAsyncExcutor();
			Request request = new Request(url);
			request.a(HttpMethod.Get);
			async.a(
					httpClient,
					request,
					new HttpModelHandler<CommunityVideoJsonTo>() {
						@Override
						protected void a(CommunityVideoJsonTo model, Response res) {
							try {

								callback.onSuccess(model);
							} catch (Exception e) {
							}
						}

						@Override
						protected void a(HttpException e, Response res) {
							try {
								callback.onRequestError(e);
							} catch (Exception e2) {
							}
						}
					});
		}
	}

	/**
	 * Deletes the whole community folder under the app's storage directory, which is where the
	 * likes file lives; any failure is ignored.
	 */
	public void clearCommunityCache() {
		try {
			FileUtils.deleteDir(new File(BaseApplication.getInstance().getValidStoredValue(),
								"community").getPath());
		} catch (Exception ignored) {}
	}

	// The community follows the language of the chosen manga source; its groups are reloaded.
	public void updateLanguage(Context context, String language) {
		// Only the preference is stored here; marking the groups stale makes the next getGroupMap
		// rebuild its map from the group cache.
		SharedPrefs.putDefaultPreference(context, "communityLanguage", language);
		groupsStale = true;
	}

	//Refresh the likes
	public void refreshLikes(Context context) {
		// Passing a null callback means the cached likes are used when present, and otherwise the
		// server copy is downloaded and saved, with the result discarded.
		syncLikes(context, null);
	}

	/**
	 * Returns only what is already cached for this language, keyed by the count key plus "_" plus
	 * lan. The download started here lands in the cache for a later call, and the result is never
	 * null.
	 */
	public Map<String, String> getGroupCounts(final Context context,
			final String lan) {
		Map<String, String> groupCounts = new HashMap<String, String>();

		try {
			// Check if the data has been retrieved from cache
			String json = (String) SharedPrefs.getDefaultPreference(context,
					PrefKeys.KEY_COMMUNITY_GROUP_COUNT + "_" + lan, "");
			if (!TextUtils.isEmpty(json)) {
				// The parsed map is unchecked, so its values are whatever types the JSON held,
				// despite the declared String type.
				groupCounts = HttpJson
						.parseJson(json, Map.class);
			}

			// If the data doesn't exist or it's been a while since the last
			// update, retrieve it and put it in cache
			if (groupCounts == null
					|| TextUtils.isEmpty(json)
					|| (System.currentTimeMillis() - CommunityHandler.lastGroupCountsTime > 3600000)) { // 1 hr
				// Refetches when the cache is empty or unparsable, or when more than 3600000 ms
				// have passed since the last refresh started; because lastGroupCountsTime starts
				// at 0, the first call after launch always refetches.
				final String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getGroupCounts/"
						+ lan;

				new Thread(new Runnable() {
					public void run() {
						try {
							String json = HttpJson.getText(url);
							Map<String, String> groupCounts = new HashMap<String, String>();
							groupCounts = HttpJson.parseJson(json,
									Map.class);

							// Only put data into cache if it's valid
							if (groupCounts != null) {
								// Only JSON that parses replaces the cached copy, so a failed or
								// garbled download leaves the previous value in place.
								SharedPrefs.putDefaultPreference(context,
										PrefKeys.KEY_COMMUNITY_GROUP_COUNT
												+ "_" + lan, json);
							}
						} catch (Exception e) {

						}
					}
				}).start();

				// The timestamp is set when the thread starts, whatever its outcome, so further
				// calls within the hour start no new download unless the cache is empty.
				lastGroupCountsTime = System.currentTimeMillis();
			}
		} catch (Exception e) {

		}

		// parseJson may give null for bad JSON, and callers are always handed a map.
		if (groupCounts == null) {
			groupCounts = new HashMap<String, String>();
		}

		return groupCounts;
	}

	/**
	 * Titles come from the cached group list; before any group data has been saved, the map falls
	 * back to five built-in group ids with localized titles.
	 */
	public Map<String, String> getGroupTitles(Context context) {
		Map<String, String> titleMap = new HashMap<String, String>();

		List<CommunityGroupJsonTO> groups = loadGroups(context);

		if (groups != null && groups.size() > 0) {
			for (CommunityGroupJsonTO group : groups) {
				titleMap.put(group.getGroupId(), group.getGroupTitle());
			}
		} else {
			titleMap.put("mangadis", context.getResources().getString(R.string.group_manga_discussion_title));
			titleMap.put("originalf", context.getResources().getString(R.string.group_original_fanwork_title));
			titleMap.put("mangarec", context.getResources().getString(R.string.group_mange_recommendation_title));
			titleMap.put("offtopice", context.getResources().getString(R.string.group_offtopic_entertainment_title));
			titleMap.put("bug", context.getResources().getString(R.string.group_bug_advice_title));
		}

		return titleMap;
	}

	/**
	 * Get list of groups in map
	 */
	public Map<String, PostInfo> getGroupMap(Context context) {
		// The map is rebuilt on first use or after groupsStale is set, so a fresh group download
		// or a language change shows up here on the next call.
		if (groupCache == null || groupsStale) {
			groupCache = new HashMap<String, PostInfo>();

			// The PostInfo object has a getUserId, which represents groupId
			List<PostInfo> groups = getGroupList(context);

			// getGroupList never returns null; when two entries share an id, the later one wins in
			// the map.
			for (PostInfo group : groups) {
				String groupId = group.getUserId();
				groupCache.put(groupId, group);
			}

			groupsStale = false;
		}

		return groupCache;
	}

	/**
	 * A null map yields null, and an id with no title yields the id itself; for example, with
	 * {"bug":"Bugs"}, "bug" gives "Bugs" and "xyz" gives "xyz".
	 */
	public String resolveGroupTitle(Map<String, String> titles, String groupId) {
		String groupTitle = groupId;

		if (titles != null) {
			String title = titles.get(groupId);

			if (title != null) {
				groupTitle = title;
			}
		} else {
			groupTitle = null;
		}

		return groupTitle;
	}

	/**
	 * Returns list of group ids
	 */
	public List<String> getGroupIds(Context context) {
		// Empty when no group data has been cached yet; it is not filled from the built-in
		// fallback used by getGroupTitles.
		List<String> groupIdList = new ArrayList<String>();
		List<CommunityGroupJsonTO> groups = loadGroups(context);

		if (groups != null && groups.size() > 0) {
			for (CommunityGroupJsonTO group : groups) {
				groupIdList.add(group.getGroupId());
			}
		}

		return groupIdList;
	}

	/**
	 * Get list of groups in PostInfo objects
	 */
	public List<PostInfo> getGroupList(Context context) {
		// Each group is copied into a PostInfo so that views built for posts can show groups.
		List<PostInfo> groupList = new ArrayList<PostInfo>();
		List<CommunityGroupJsonTO> groups = loadGroups(context);

		if (groups != null && groups.size() > 0) {
			for (CommunityGroupJsonTO group : groups) {
				PostInfo post = new PostInfo();
				post.setUserId(group.getGroupId()); // The PostInfo object has
													// getUserId, which
													// represents groupId
				post.setContent(group.getGroupIco()); // The PostInfo object has
														// getContent, which
														// represents group
														// icon address
				post.setNickname(group.getGroupTitle()); // The PostInfo object
															// has getNickname,
															// which represents
															// group title
				post.setTime(group.getGroupDes()); // The PostInfo object has
													// getTime, which represents
													// group description
				groupList.add(post);
			}
		}

		return groupList;
	}

	/**
	 * Load available groups in topic listing.
	 */
	public List<CommunityGroupJsonTO> loadGroups(final Context context) {
		// Returns the on-disk snapshot from filesDir/communitygroup/group at once; a failed or
		// missing read is treated as no groups.
		List<CommunityGroupJsonTO> groupList = new ArrayList<CommunityGroupJsonTO>();
		CommunityGroupJsonTO groupJsonTO = null;

		try {
			// Get data from cache, regardless of whether it's current -
			// downloading newer data is a background process
			groupJsonTO = (CommunityGroupJsonTO) BookInfoStore
					.readObject(new File(context.getFilesDir()
							+ "/communitygroup", "group"));

			if (groupJsonTO != null) {
				List<CommunityGroupJsonTO> children = groupJsonTO.getChild();
				if (children != null) {
					groupList.addAll(children);
				}
			}
		} catch (Exception ignored) {}

		// If we don't have any data in cache or it's been a while since the
		// last update, retrieve it.
		if (groupList.size() == 0
				|| (System.currentTimeMillis() - CommunityHandler.lastGroupsTime > 3600000)) { // 1
																								// hr
			new Thread(new Runnable() {
				// The downloaded list is written to the same file and flags groupsStale, so it
				// reaches callers only on a later loadGroups or getGroupMap call, never on the
				// current one.
				public void run() {
					try {
						String url = "http://ucdn.comics.example/usermanagerapi/usermanager/community/getAllGroups";
						String json = HttpJson.getText(url);
						CommunityGroupJsonTO groupJsonTO = HttpJson.parseJson(
								json, CommunityGroupJsonTO.class);

						// Only put data into cache if it's valid
						if (groupJsonTO != null) {
							File communityGroupPath = new File(context
									.getFilesDir() + "/communitygroup");
							if (!communityGroupPath.exists()
									|| !communityGroupPath.isDirectory()) {
								// The folder may not exist on the first download, so it is created
								// before the file is written.
								communityGroupPath.mkdirs();
							}

							BookInfoStore.saveBookInfoFile(groupJsonTO,
									new File(communityGroupPath, "group"));
							groupsStale = true;
						}

					} catch (Exception e) {

					}
				}
			}).start();

			// Set when the download thread starts, so a failed download with a non-empty cache is
			// not retried for an hour.
			lastGroupsTime = System.currentTimeMillis();
		}

		return groupList;
	}

	/**
	 * Get the likes for the current user, from cache or else from the server
	 */
	public void syncLikes(final Context context,
						  final CommunityCallback callback) {
		// With no session, nothing happens and the callback is not called.
		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			final CommunityJsonTO cacheJsonTO = loadLikes(context,
					"community", "communityLikeFile");

			// A cached likes file is always preferred, so the server is asked only when no local
			// copy exists.
			if (cacheJsonTO != null) {
				try {
					if (callback != null) {
						callback.onSuccess(cacheJsonTO);
					}
				} catch (Exception e) {

				}
			} else {
				String url = "http://ccdn.comics.example/usermanagerapi/usermanager/community/getUserLikes?email="
						+ StringUtil.encodeParam(loginParam.getEmail());
				LiteHttpClient httpClient = LiteHttpClient.a(context);
				HttpAsyncExcutor async = new HttpAsyncExcutor();
				Request request = new Request(url);
				request.a(HttpMethod.Get);
				async.a(httpClient, request,
						new HttpModelHandler<CommunityJsonTO>() {
							@Override
							protected void a(CommunityJsonTO model, Response res) {
								// The server result is saved before the callback runs, so later
								// calls are answered from the cache.
								saveLikes(context, "community",
                                        "communityLikeFile", model);

								try {
									if (callback != null) {
										callback.onSuccess(model);
									}
								} catch (Exception ignored) {}
							}

							@Override
							protected void a(HttpException e, Response res) {
								try {
									if (callback != null) {
										callback.onFailure(e);
									}
								} catch (Exception ignored) {}
							}
						});
			}
		}
	}

	/**
	 * Empty when logged out or uncached; entries with a null topic id are skipped, and an id
	 * stored twice is listed twice.
	 */
	public List<String> getLikedTopicIds(Context context) {
		List<String> likedTopicIds = new ArrayList<String>();

		CommunityJsonTO cacheJsonTO = getLocalLikes(context);

		if (cacheJsonTO != null) {
			if (cacheJsonTO.getChild() != null
					&& cacheJsonTO.getChild().size() > 0) {
				for (CommunityJsonTO topic : cacheJsonTO.getChild()) {
					String id = topic.getTopicId();

					if (id != null) {
						likedTopicIds.add(id);
					}
				}
			}
		}

		return likedTopicIds;
	}

	/**
	 * Get the likes from cache.
	 */
	public CommunityJsonTO getLocalLikes(Context context) {
		// Null when there is no session or no likes file.
		CommunityJsonTO cacheJsonTO = null;

		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			cacheJsonTO = loadLikes(context, "community",
						"communityLikeFile");
		}

		return cacheJsonTO;
	}

	/**
	 * Save the likes to the cache.
	 */
	private synchronized void saveLikes(Context context, String folderName,
                                        String fileName, CommunityJsonTO model) {
		// Delete any old cache data from before
		clearCommunityCache();

		// clearCommunityCache has just removed the whole community folder, so it is recreated
		// before writing; because the method is synchronized, two writers on this instance cannot
		// interleave the delete and the write.
		File cachedLikes = new File(BaseApplication.getInstance().getValidStoredValue(),
                folderName);

		if (!cachedLikes.exists() || !cachedLikes.isDirectory()) {
			cachedLikes.mkdirs();
		}

		BookInfoStore.saveBookInfoFile(model, new File(cachedLikes, fileName));
	}

	/**
	 * Load the likes from the cache.
	 */
	private CommunityJsonTO loadLikes(Context context, String folderName,
                                      String fileName) {
		// A null read yields null; otherwise the stored object is cast to CommunityJsonTO.
		CommunityJsonTO cacheJsonTO = null;

		File cache = new File(BaseApplication.getInstance().getValidStoredValue(),
                folderName);

		Object obj = BookInfoStore.readObject(new File(cache, fileName));
		if (obj != null) {
			cacheJsonTO = (CommunityJsonTO) obj;
		}

		return cacheJsonTO;
	}

	public void postTopic(Context context, String title, String content,
                          String language, String group, String youtubeUrl,
                          String youtubeThumbnailUrl, String youtubeTime,
                          List<String> imageUrls, CommunityCallback callback) {
		// Email and token are left unset here because sendRequest adds them from the session.
		CommunityJsonTO jsonTO = new CommunityJsonTO();
		jsonTO.setTitle(title);
		jsonTO.setContent(content);
		jsonTO.setLanguage(language);
		jsonTO.setImageUrls(imageUrls);
		jsonTO.setGroup(group);
		jsonTO.setYoutubeUrl(youtubeUrl);
		jsonTO.setYoutubeThumbnailUrl(youtubeThumbnailUrl);
		jsonTO.setYoutubeTime(youtubeTime);

		String url = "http://u.comics.example/usermanagerapi/usermanager/community/addTopic";

		sendRequest(context, jsonTO, callback, url);
	}

	public void postReply(Context context, String topicId, String content,
			String language, List<String> imageUrls, String aitUser,
			String aitReplyId, CommunityCallback callback) {
		CommunityJsonTO jsonTO = new CommunityJsonTO();
		jsonTO.setTopicId(topicId);
		jsonTO.setContent(content);
		jsonTO.setLanguage(language);
		jsonTO.setImageUrls(imageUrls);
		jsonTO.setAitUser(aitUser);
		jsonTO.setAitReplyId(aitReplyId);

		String url = "http://u.comics.example/usermanagerapi/usermanager/community/addReply";

		sendRequest(context, jsonTO, callback, url);
	}

	public void likeTopic(Context context, String topicId, String language,
			CommunityCallback callback) {
		CommunityJsonTO jsonTO = new CommunityJsonTO();
		jsonTO.setTopicId(topicId);
		jsonTO.setLanguage(language);

		String url = "http://u.comics.example/usermanagerapi/usermanager/community/addLike";

		// sendRequest returns after starting its thread, so the local like is recorded at once,
		// whatever the server replies.
		sendRequest(context, jsonTO, callback, url);
		saveLocalLike(context, topicId);
	}

	/**
	 * Save the like to the local cache
	 */
	public void saveLocalLike(Context context, String topicId) {
		// With no cached likes, a new list is started; the id is appended without a duplicate
		// check, so liking twice stores it twice.
		CommunityJsonTO cacheJsonTO = getLocalLikes(context);

		if (cacheJsonTO == null) {
			cacheJsonTO = new CommunityJsonTO();
		}

		List<CommunityJsonTO> likeTopics = cacheJsonTO.getChild();

		if (likeTopics == null) {
			likeTopics = new ArrayList<CommunityJsonTO>();
		}

		CommunityJsonTO newLikeTopic = new CommunityJsonTO();
		newLikeTopic.setTopicId(topicId);
		likeTopics.add(newLikeTopic);

		cacheJsonTO.setChild(likeTopics);

		saveLikes(context, "community", "communityLikeFile", cacheJsonTO);
	}

	public void unlikeTopic(Context context, String topicId, String language,
			CommunityCallback callback) {
		CommunityJsonTO jsonTO = new CommunityJsonTO();
		jsonTO.setTopicId(topicId);
		jsonTO.setLanguage(language);

		String url = "http://u.comics.example/usermanagerapi/usermanager/community/removeLike";

		// As with likeTopic, the local cache is updated at once, independent of the server result.
		sendRequest(context, jsonTO, callback, url);
		removeLocalLike(context, topicId);
	}

	/**
	 * Delete the like from the local cache
	 */
	public void removeLocalLike(Context context, String topicId) {
		CommunityJsonTO cacheJsonTO = getLocalLikes(context);

		if (cacheJsonTO == null) {
			cacheJsonTO = new CommunityJsonTO();
		}

		List<CommunityJsonTO> likeTopics = cacheJsonTO.getChild();

		if (likeTopics == null) {
			likeTopics = new ArrayList<CommunityJsonTO>();
		}

		// Entries whose topic id equals the given id are removed, and the remaining list is saved
		// back over the cache file.
		for (int i = 0; i < likeTopics.size(); i++) {
			if (likeTopics.get(i).getTopicId().equals(topicId)) {
				likeTopics.remove(i);
			}
		}

		cacheJsonTO.setChild(likeTopics);

		saveLikes(context, "community", "communityLikeFile", cacheJsonTO);
	}

	private void sendRequest(Context context, CommunityJsonTO jsonTO,
			final CommunityCallback callback, String url) {
		// The checks run in order, network first and then session, and each reports a bare
		// Exception; a null callback is allowed.
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onFailure(new Exception());
			}
		} else {
			LoginParam loginParam = UserApi.getCachedUserSession(context);
			if (loginParam == null) {
				if (callback != null) {
					callback.onFailure(new Exception());
				}
			} else {
				// Credentials are added last, so callers never set them.
				jsonTO.setEmail(loginParam.getEmail());
				jsonTO.setToken(loginParam.getToken());

				String jsonTxt = toJsonString(jsonTO);

				// The callback will run on this new background thread, not on the calling thread.
				new Thread(new CommunityFetchTask(callback, url, jsonTxt)).start();
			}
		}
	}

	/**
	 * Each key is added once to a fresh object, so accumulate acts like a plain put; imageUrls is
	 * included only when the list is non-empty, and after a JSONException the partly filled object
	 * is still returned.
	 */
	private static String toJsonString(CommunityJsonTO jsonTO) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.accumulate("token", jsonTO.getToken());
			jsonObject.accumulate("email", jsonTO.getEmail());
			jsonObject.accumulate("title", jsonTO.getTitle());
			jsonObject.accumulate("language", jsonTO.getLanguage());
			jsonObject.accumulate("content", jsonTO.getContent());
			jsonObject.accumulate("topicId", jsonTO.getTopicId());
			jsonObject.accumulate("aitUser", jsonTO.getAitUser());
			jsonObject.accumulate("group", jsonTO.getGroup());
			jsonObject.accumulate("youtubeUrl", jsonTO.getYoutubeUrl());
			jsonObject.accumulate("youtubeThumbnailUrl",
					jsonTO.getYoutubeThumbnailUrl());
			jsonObject.accumulate("youtubeTime", jsonTO.getYoutubeTime());
			jsonObject.accumulate("aitReplyId", jsonTO.getAitReplyId());

			if (jsonTO.getImageUrls() != null && jsonTO.getImageUrls().size() > 0) {
				JSONArray jsonArray = new JSONArray();

				for (String id : jsonTO.getImageUrls()) {
					jsonArray.put(id);
				}

				jsonObject.accumulate("imageUrls", jsonArray);
			}
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		}

		return jsonObject.toString();
	}

	/**
	 * Posts the prepared JSON, parses the reply as CommunityJsonTO, and reports onSuccess, or
	 * onFailure when parsing gives null; unlike fetchTopics, exceptions thrown by the callback are
	 * not caught here.
	 */
	class CommunityFetchTask implements Runnable {
		private CommunityCallback callback;
		private String url;
		private String json;

		public CommunityFetchTask(CommunityCallback callback, String url,
				String json) {
			this.callback = callback;
			this.url = url;
			this.json = json;
		}

		/**
		 * The varargs parameter is ignored; the url and body come from the constructor.
		 */
		protected String fetchData(String... param) {
			return HttpJson.postJson(url, json);
		}

		protected void handleResponse(String result) {
			if (callback != null) {
				CommunityJsonTO to = HttpJson.parseJson(result,
						CommunityJsonTO.class);

				if (to != null) {
					callback.onSuccess(to);
				} else {
					callback.onFailure(new Exception());
				}
			}
		}

		@Override
		public void run() {
			handleResponse(fetchData());
		}
	}

	/**
	 * A null index or an unknown index is ignored; otherwise the uploader is cancelled and then
	 * dropped from the map.
	 */
	public void cancelUpload(Integer index) {
		if (index != null && uploadTasks.get(index) != null) {
			try {
				FileUploader uploader = uploadTasks.get(index);
				
				uploader.cancel();
				
				removeUploadTask(index);
			} catch (Exception e) {
			}
		}
	}

	public void cancelAllUploads() {
		try {
			if (uploadTasks != null && uploadTasks.size() != 0) {
				// Iterating over a copy of the keys lets removeUploadTask change the map inside
				// the loop without a ConcurrentModificationException.
				for (Integer key : new ArrayList<Integer>(uploadTasks.keySet())) {
					FileUploader uploader = uploadTasks.get(key);
					// A task that finished after the key copy has already removed itself.
					if (uploader != null) {
						uploader.cancel();
					}
					
					removeUploadTask(key);
				}
			}
		} catch (Exception e) {
		}
	}

	public void removeUploadTask(Integer index) {
		try {
			uploadTasks.remove(index);
		} catch (Exception e) {
		}
	}

	public void uploadImage(Activity activity, String imagePath,
			TextView sizeTv, String tempId, ImageView ivSend, Integer index,
			final CommunityCallback callback) {
		LoginParam loginParam = UserApi.getCachedUserSession(activity);
		if (loginParam == null) {
			if (callback != null) {
				callback.onFailure(new Exception());
			}
		} else {
			// Check the file size before trying to upload
			double size = FileStorageUtil.getSizeInUnit(imagePath, 1);

			// A size of 0 means nothing to upload, and it is reported as a failure before any
			// request is made.
			if (size == 0) {
				if (callback != null) {
					callback.onFailure(new Exception());
				}
			} else {
				String token = loginParam.getToken();
				String email = loginParam.getEmail();
				File file = new File(imagePath);

				// Token and email are encoded, while tempId is appended as given.
				String url = "https://u.comics.example/usermanagerapi/usermanager/community/uploadImage?token="
						+ StringUtil.encodeParam(token) + "&email=" + StringUtil.encodeParam(email) + "&tempId=" + tempId;

				FileUploader uploader = new FileUploader(activity, url, file,
						callback, size, sizeTv, ivSend, index);

				// The thread starts before the uploader is registered, so the map entry is added
				// only after the upload is already running.
				new Thread(uploader).start();

				uploadTasks.put(index, uploader);
			}
		}
	}

	/**
	 * Sends a POST with a 30 s connect timeout and ignores both the response and any error; with
	 * no session, it does nothing.
	 */
	public void cancelUploadRequest(Context context, final String tempId) {
		LoginParam loginParam = UserApi.getCachedUserSession(context);
		if (loginParam != null) {
			String token = loginParam.getToken();
			String email = loginParam.getEmail();

			final String url = "https://u.comics.example/usermanagerapi/usermanager/community/cancelUpload?token="
					+ StringUtil.encodeParam(token) + "&email=" + StringUtil.encodeParam(email) + "&tempId=" + tempId;

			new Thread(new Runnable() {
				public void run() {
					try {
						BasicHttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams,
								30 * 1000);
						HttpClient client = new DefaultHttpClient(httpParams);

						HttpPost post = new HttpPost(url);
						client.execute(post);
					} catch (Exception e) {

					}
				}
			}).start();
		}
	}

	/**
	 * Requires a session, then queries the YouTube Data API videos endpoint for the snippet and
	 * contentDetails parts; videoIds is appended as given and may hold several comma-separated
	 * ids.
	 */
	public void fetchYoutubeVideo(final Activity activity, String videoIds,
			final VideoCallback callback) {
		if (UserApi.getCachedUserSession(activity) == null) {
			if (callback != null) {
				callback.onFailure(new Exception());
			}
		} else {
			String url = "https://www.googleapis.com/youtube/v3/videos?part=contentDetails,snippet&key=YOUR_YOUTUBE_API_KEY"
					+ "&id=" + videoIds;

			fetchVideos(url, activity, callback);
		}
	}

	/**
	 * True when at least 180000 ms (3 min) have passed since the stored post time; a missing value
	 * counts as 0, which gives true, while a time stored 60000 ms ago gives false.
	 */
	public boolean shouldRefreshLikes(Context context) {
		boolean shouldRefresh = false;
		Long lastPostTime = (Long) SharedPrefs.getDefaultPreference(context,
				PrefKeys.KEY_COMMUNITY_POST_TIME, (long) 0);
		if (lastPostTime == null) {
			lastPostTime = (long) 0;
		}

		long currentTime = System.currentTimeMillis();
		long offset = currentTime - lastPostTime;

		// At least 3 minutes have passed since the stored time
		if (offset >= 180000) {
			shouldRefresh = true;
		}

		return shouldRefresh;
	}
}
