/*
 * Stands in for the app's back end: the user API (/usermanagerapi/usermanager/...): accounts and
 * sessions, favourites and reading records, book comments, the community, user homes, follows
 * and blocks, reports, notifications and bullet comments. All state is in memory; it starts
 * from the groups and the seed actions in data/community.json, which are run through the same
 * handlers as the app's requests. Keys starting with "_" are kept back from answers.
 * Refusals answer status "0" and a messageMap of field to code (the app's DeviceInfo.getErrorMessage
 * shows each as its string error_<code>): 101 no session, 300 malformed e-mail, 301 e-mail taken,
 * 302 user name empty or taken, 303 password under 6 characters, 304 Facebook account already
 * linked, 305 too many devices, 401 no account for the e-mail, 403 wrong password.
 */
package backend;

import static backend.BackendServer.empty;
import static backend.BackendServer.json;
import static backend.BackendServer.n;
import static backend.BackendServer.now;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.page;
import static backend.BackendServer.s;
import static backend.BackendServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.Req;
import backend.BackendServer.Resp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class UserApi {
	static final int PAGE = 20, MAX_DEVICES = 3;
	/** An empty 401 answer: the app's JSON parsing gives null, which it treats as a failure. */
	static final Resp DENIED = new Resp(401, BackendServer.TEXT, new byte[0]);
	static final String[] FAVORITE = {"bookId", "bookName", "bookType", "author", "imageUrl", "lastCharpter", "createTime", "updateTime"};
	private final String files;
	private final JsonArray groups;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final List<JsonObject> topics = new ArrayList<>(), replies = new ArrayList<>(), comments = new ArrayList<>(),
			commentReplies = new ArrayList<>();
	/** Per e-mail: favourites and reading records by key, people followed, blocks ("u:" e-mail, "t:" topic). */
	private final Map<String, Map<String, JsonObject>> favorites = new HashMap<>(), records = new HashMap<>();
	private final Map<String, Set<String>> likes = new HashMap<>(), following = new HashMap<>(), blocks = new HashMap<>();
	private final Map<String, List<JsonObject>> notifications = new HashMap<>(), bullets = new HashMap<>();
	private final Map<String, byte[]> uploads = new LinkedHashMap<>();
	private final Map<String, String> pendingUploads = new HashMap<>();
	/** Reports and password-reset mails the server would have sent on. */
	final List<JsonObject> reports = new ArrayList<>(), mails = new ArrayList<>();
	private long seq;

	UserApi(JsonObject data, String files) {
		this.files = files;
		groups = data.getAsJsonArray("groups");
		for (JsonElement e : data.getAsJsonArray("seed")) {
			JsonObject b = e.getAsJsonArray().get(1).getAsJsonObject().deepCopy();
			if (b.has("as")) {
				String as = s(b, "as");
				b.remove("as");
				b.addProperty("email", as);
				b.addProperty("token", session(as));
			}
			answer(e.getAsJsonArray().get(0).getAsString(), null, b);
		}
	}

	byte[] upload(String name) {
		return uploads.get(name);
	}

	Resp handle(Req r) {
		JsonObject b = r.json();
		r.query.forEach((k, v) -> {
			if (!b.has(k)) {
				b.addProperty(k, v);
			}
		});
		return answer(r.seg(0) + "/" + r.seg(1), r, b);
	}

	private Resp answer(String op, Req r, JsonObject b) {
		String me = who(b), email = lower(s(b, "email"));
		JsonObject u = me == null ? null : users.get(me);
		int page = (int) num(s(b, "page"), 1);
		switch (op) {
		// ---- accounts ----
		case "system/loginNewP": {
			JsonObject a = users.get(email);
			if (a == null) {
				// The app reads a login refusal's "result" always: here no code beyond the field's.
				return json(obj("status", "0", "messageMap", obj("email", "401", "result", "")));
			} else if (s(a, "password") == null || !s(a, "password").equals(s(b, "password"))) {
				return fail("result", "403");
			} else if (!device(a, s(b, "deviceId"))) {
				return fail("result", "305");
			}
			return json(account(a));
		}
		case "user/register":
		case "user/registerFacebookUserNewP":
			return register(b, op.endsWith("NewP"));
		case "system/logout":
			tokens.remove(s(b, "token"));
			return json(obj("status", "1"));
		case "user/getUserStatus":
			return text(u == null ? "101" : s(u, "userStatus"));
		case "user/changepassword":
		case "user/updateuser": {
			if (u == null) {
				return fail("result", "101");
			} else if (s(u, "password") != null && !s(u, "password").equals(s(b, "password"))) {
				return fail("password", "403");
			}
			boolean pw = op.endsWith("password");
			String v = pw ? s(b, "newPassword") : trim(s(b, "userName"));
			if (pw ? v == null || v.length() < 6 : empty(v) || taken("userName", v, me)) {
				return fail(pw ? "password" : "userName", pw ? "303" : "302");
			}
			u.addProperty(pw ? "password" : "userName", v);
			return json(obj("status", "1", pw ? "password" : "userName", v));
		}
		case "user/setIntroduction":
		case "user/setGender":
		case "user/setAge":
		case "user/setLocation": {
			String field = op.substring(8, 9).toLowerCase(Locale.ROOT) + op.substring(9);
			if (u == null) {
				return fail("result", "101");
			}
			u.addProperty(field, trim(s(b, field)));
			return json(obj("status", "1", field, s(u, field)));
		}
		case "user/createUserPayment":
			// A purchase is not checked against the store here, so none is ever recorded.
			return u == null ? fail("result", "101") : json(obj("status", "0", "userStatus", s(u, "userStatus")));
		case "user/getUserPaymentList":
			// Always an empty list, since createUserPayment here never records a purchase, whereas
			// a payment list would hold the account's purchases.
			return json(obj("status", "1", "child", new ArrayList<>()));
		case "user/uploadHeadFile": {
			byte[] bytes = r == null ? null : r.filePart();
			if (u == null || bytes == null || bytes.length == 0) {
				return text("0");
			}
			u.addProperty("imageUrl", files + store("avatar", bytes));
			return text(s(u, "imageUrl"));
		}
		case "user/forget":
			if (!users.containsKey(email)) {
				return fail("email", "401");
			}
			mails.add(obj("to", email, "subject", "Reset your password", "time", now()));
			return json(obj("status", "1"));
		// ---- favourites and reading records ----
		case "favorites/sys":
		case "favorites/favorite":
		case "favorites/unfavorite":
		case "readrecord/sys":
		case "readrecord/save": {
			if (u == null) {
				return text("0");
			}
			boolean fav = op.startsWith("favorites");
			Map<String, JsonObject> rows = (fav ? favorites : records).computeIfAbsent(me, k -> new LinkedHashMap<>());
			for (JsonObject row : op.endsWith("sys") ? children(b) : Collections.singletonList(b)) {
				String key = s(row, "bookId") + "_" + s(row, "bookType") + (fav ? "" : "_" + s(row, "lastCharpter"));
				JsonObject old = rows.get(key);
				if (op.endsWith("unfavorite")) {
					rows.remove(key);
				} else if (!fav) {
					rows.put(key, obj("bookId", s(row, "bookId"), "bookID", s(row, "bookId"), "bookType", s(row, "bookType"),
							"lastCharpter", s(row, "lastCharpter"), "chapterID", s(row, "lastCharpter")));
				} else if (old == null || String.valueOf(s(row, "updateTime")).compareTo(String.valueOf(s(old, "updateTime"))) >= 0) {
					JsonObject f = new JsonObject();
					for (String k : FAVORITE) {
						BackendServer.put(f, k, s(row, k));
					}
					rows.put(key, f);
				}
			}
			return text("1");
		}
		case "favorites/getByEmailNew":
		case "readrecord/getByEmail":
			return u == null ? json(obj("status", "0", "child", new ArrayList<>()))
					: json(obj("status", "1", "child", rows(op.startsWith("favorites") ? favorites : records, me)));
		// ---- user homes ----
		case "home/showMyHomeNew":
			return u == null || !me.equals(email) ? DENIED : json(home(me, me));
		case "home/showOthersHomeNew":
			return users.containsKey(email) ? json(home(email, lower(s(b, "currentEmail")))) : DENIED;
		case "home/getUserComments":
			return json(obj("child", map(page(by(comments, email), page, PAGE), this::comment)));
		case "home/getCommentReply":
			return json(obj("child", map(page(by(commentReplies, email), page, PAGE), this::withUser)));
		case "home/getUserCommunityNew":
			return json(obj("child", map(page(by(topics, email), page, PAGE), this::topic)));
		case "home/getCommunityReply":
			return json(obj("child", map(page(by(replies, email), page, PAGE), this::withUser)));
		case "home/getOtherFavorites":
			return json(obj("status", "1", "child", rows(favorites, email)));
		// ---- book comments ----
		case "comment/getComment":
		case "comment/getCommentHot": {
			boolean hot = op.endsWith("Hot");
			String book = hot ? r.seg(2) : s(b, "bookName"), lan = hot ? r.seg(3) : s(b, "language");
			List<JsonObject> l = filter(comments, c -> Objects.equals(s(c, "bookName"), book) && Objects.equals(s(c, "language"), lan));
			Collections.reverse(l);
			if (hot) {
				l.sort(Comparator.comparingInt((JsonObject c) -> -likes("c" + s(c, "commentDetailId")).size()));
			}
			return json(obj("commentCount", l.size(), "child", map(page(l, hot ? r.num(4) : page, PAGE), this::comment)));
		}
		case "comment/getCommentReply": {
			List<JsonObject> l = reversed(filter(commentReplies, c -> s(c, "commentDetailId").equals(r.seg(2))));
			return json(obj("replyCount", l.size(), "child", map(page(l, r.num(3), PAGE), this::withUser)));
		}
		case "comment/getCommentLike":
		case "community/getCommentLike": {
			String key = (op.startsWith("comment") ? "c" : "t") + r.seg(2);
			return json(obj("child", map(new ArrayList<>(likes(key)), e -> card(e, null))));
		}
		case "comment/getCommentDetail": {
			JsonObject c = find(comments, "commentDetailId", r.seg(2));
			return c == null ? DENIED : json(withChild(comment(c)));
		}
		case "comment/getUserAllCommentLike":
			return json(obj("child", map(filter(comments, c -> likes("c" + s(c, "commentDetailId")).contains(email)),
					c -> obj("commentDetailId", n(c, "commentDetailId")))));
		case "comment/addComment":
			if (u == null || empty(s(b, "commentDetail"))) {
				return DENIED;
			}
			return json(comment(add(comments, obj("commentDetailId", comments.size() + 1, "commentDetail", s(b, "commentDetail"),
					"bookName", s(b, "bookName"), "language", s(b, "language"), "email", me, "createCommentDateStr", now(),
					"status", "1"))));
		case "comment/addReply": {
			JsonObject c = find(comments, "commentDetailId", s(b, "commentDetailId"));
			if (u == null || c == null || empty(s(b, "replyDetail"))) {
				return DENIED;
			}
			return json(withUser(add(commentReplies, obj("commentDetailId", n(c, "commentDetailId"), "replyDetail",
					s(b, "replyDetail"), "replyAit", s(b, "replyAit"), "bookName", s(c, "bookName"), "language",
					s(c, "language"), "email", me, "replyDateStr", now(), "status", "1"))));
		}
		case "comment/addLike":
		case "community/addLike":
		case "community/removeLike": {
			boolean topic = op.startsWith("community");
			String id = s(b, topic ? "topicId" : "commentDetailId");
			JsonObject target = find(topic ? topics : comments, topic ? "topicId" : "commentDetailId", id);
			if (u == null || target == null) {
				return DENIED;
			}
			Set<String> who = likes((topic ? "t" : "c") + id);
			boolean changed = op.endsWith("removeLike") ? who.remove(me) : who.add(me);
			return json(obj("status", changed ? "1" : "0", "likeCount", who.size(), topic ? "topicId" : "commentDetailId", id));
		}
		// ---- community ----
		case "community/getAllNew":
		case "community/getHotNew":
		case "community/getAllByGroup":
		case "community/getHotByGroup": {
			boolean byGroup = op.endsWith("ByGroup");
			List<String> keys = byGroup ? java.util.Arrays.asList(r.seg(2), r.seg(3)) : Collections.singletonList(r.seg(2));
			String viewer = lower(s(b, "currentEmail"));
			List<JsonObject> l = reversed(filter(topics, t -> visible(t, viewer) && keys.stream().allMatch(k -> matches(t, k))));
			if (op.contains("Hot")) {
				l.sort(Comparator.comparingLong((JsonObject t) -> -(2L * likes("t" + s(t, "topicId")).size() + count(t))));
			} else if (!"N".equals(s(b, "sort"))) {
				l.sort(Comparator.comparingLong((JsonObject t) -> -n(t, "_last")));
			}
			return json(obj("status", "1", "child", map(page(l, r.num(byGroup ? 4 : 3), PAGE), this::topic)));
		}
		case "community/getReply":
		case "community/getReplyUp": {
			String key = op.endsWith("Up") ? "aitReplyId" : "topicId";
			return json(obj("status", "1", "child", map(page(filter(replies, x -> r.seg(2).equals(s(x, key))), r.num(3), PAGE),
					this::withUser)));
		}
		case "community/getCommunityDetailNew": {
			JsonObject t = find(topics, "topicId", r.seg(2));
			return t == null ? DENIED : json(withChild(topic(t)));
		}
		case "community/getUserLikes":
			return json(obj("child", map(filter(topics, t -> likes("t" + s(t, "topicId")).contains(email)),
					t -> obj("topicId", s(t, "topicId")))));
		case "community/getGroupCounts": {
			JsonObject counts = new JsonObject();
			for (JsonElement g : groups) {
				String id = s(g.getAsJsonObject(), "groupId");
				counts.addProperty(id, String.valueOf(filter(topics, t -> id.equals(s(t, "group")) && matches(t, r.seg(2))).size()));
			}
			return json(counts);
		}
		case "community/getAllGroups":
			return json(obj("child", map(groups, g -> {
				JsonObject o = g.getAsJsonObject().deepCopy();
				o.addProperty("groupIco", files + s(o, "groupIco"));
				return o;
			})));
		case "community/addTopic":
			if (u == null || empty(s(b, "title")) && empty(s(b, "content"))) {
				return DENIED;
			}
			return json(topic(add(topics, obj("topicId", String.valueOf(topics.size() + 1), "title", s(b, "title"),
					"content", s(b, "content"), "group", s(b, "group"), "language", s(b, "language"), "imageUrls",
					b.has("imageUrls") ? b.get("imageUrls") : new JsonArray(), "email", me, "createdDt", now(), "status", "1",
					"youtubeUrl", s(b, "youtubeUrl"), "youtubeThumbnailUrl", s(b, "youtubeThumbnailUrl"),
					"youtubeTime", s(b, "youtubeTime"), "_last", seq + 1))));
		case "community/addReply":
			return reply(me, b);
		case "community/uploadImage":
		case "community/cancelUpload": {
			String key = me + "/" + s(b, "tempId");
			byte[] bytes = r == null || op.endsWith("cancelUpload") ? null : r.filePart();
			if (u == null || (bytes == null || bytes.length == 0) && op.endsWith("uploadImage")) {
				return text("0");
			} else if (bytes == null) {
				uploads.remove(pendingUploads.remove(key));
				return text("1");
			}
			pendingUploads.put(key, store("community", bytes));
			return text(files + pendingUploads.get(key));
		}
		// ---- follows, blocks, reports ----
		case "follow/addFollowing":
		case "follow/removeFollowing": {
			String other = lower(s(b, "followingEmail"));
			if (u == null || !users.containsKey(other) || other.equals(me)) {
				return text("0");
			}
			Set<String> set = following.computeIfAbsent(me, k -> new LinkedHashSet<>());
			if (op.startsWith("follow/add")) {
				set.add(other);
			} else {
				set.remove(other);
			}
			return text("1");
		}
		case "follow/getFollowing":
		case "follow/getFollower": {
			List<String> people = op.endsWith("Following") ? new ArrayList<>(following.getOrDefault(email, Collections.emptySet()))
					: followers(email);
			String viewer = lower(s(b, "currentEmail"));
			return json(obj("status", "1", "child", map(page(people, r.num(2), PAGE), e -> card(e, viewer))));
		}
		case "block/blockUser":
		case "block/blockTopic":
			if (u == null) {
				return text("0");
			}
			blocks.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(op.endsWith("User") ? "u:" + lower(s(b, "blockEmail"))
					: "t:" + s(b, "topicId"));
			return text("1");
		case "report/doReport":
			reports.add(obj("report", b, "time", now()));
			return text("1");
		// ---- notifications ----
		case "notification/getNotificationList": {
			if (u == null) {
				return DENIED;
			}
			List<JsonObject> l = reversed(notifications.getOrDefault(me, new ArrayList<>()));
			List<JsonObject> shown = map(page(l, r.num(2), PAGE), this::pub);
			if (r.num(2) == 1) {
				l.forEach(x -> x.addProperty("_read", true));
			}
			return json(obj("status", "1", "child", shown));
		}
		case "notification/getNotificationCount":
			return u == null ? DENIED : json(obj("notificationCount",
					filter(notifications.getOrDefault(me, new ArrayList<>()), x -> !x.has("_read")).size()));
		case "notification/getReply": {
			JsonObject t = find(topics, "topicId", s(b, "topicId"));
			if (u == null || t == null) {
				return DENIED;
			}
			long from = num(s(b, "replyId"), 0);
			return json(withChild(topic(t), map(page(filter(replies, x -> s(t, "topicId").equals(s(x, "topicId"))
					&& n(x, "replyId") >= from), r.num(2), PAGE), this::withUser)));
		}
		// ---- bullet comments ----
		case "bullet/addBullet":
			if (u == null || empty(s(b, "detail"))) {
				return DENIED;
			}
			return json(pub(add(bullets.computeIfAbsent(String.join("/", s(b, "bookType"), s(b, "bookId"),
					s(b, "bookChapterId"), s(b, "picPosition")), k -> new ArrayList<>()), obj("status", "1", "email", me,
					"bookId", s(b, "bookId"), "bookChapterId", s(b, "bookChapterId"), "bookType", s(b, "bookType"),
					"bookSource", s(b, "bookSource"), "picPosition", s(b, "picPosition"), "detail", s(b, "detail"),
					"fontColor", s(b, "fontColor")))));
		case "bullet/getBullet":
			return json(obj("status", "1", "child", map(bullets.getOrDefault(String.join("/", r.seg(2), r.seg(3), r.seg(4),
					r.seg(5)), new ArrayList<>()), this::pub)));
		default:
			return new Resp(404, BackendServer.TEXT, new byte[0]);
		}
	}

	private Resp register(JsonObject b, boolean facebook) {
		String email = lower(s(b, "email")), name = trim(s(b, "userName")), fb = s(b, "fbaccount");
		JsonObject linked = fb == null ? null : find(new ArrayList<>(users.values()), "fbaccount", fb);
		if (facebook && linked != null) {
			return device(linked, s(b, "deviceId")) ? json(account(linked)) : fail("result", "305");
		}
		JsonObject msg = new JsonObject();
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			msg.addProperty("email", "300");
		} else if (users.containsKey(email)) {
			msg.addProperty("email", "301");
		}
		if (empty(name) || taken("userName", name, null)) {
			msg.addProperty("userName", "302");
		}
		if (!facebook && (s(b, "password") == null || s(b, "password").length() < 6)) {
			msg.addProperty("password", "303");
		}
		if (linked != null) {
			msg.addProperty("FBaccount", "304");
		}
		if (msg.size() > 0) {
			return json(obj("status", "0", "messageMap", msg));
		}
		JsonObject a = obj("email", email, "userName", name, "password", facebook ? null : s(b, "password"), "fbaccount", fb,
				"userStatus", "", "_devices", new JsonArray());
		users.put(email, a);
		device(a, s(b, "deviceId"));
		return json(account(a));
	}

	/** Adds a reply to a topic and tells the topic's author and the author of the reply it answers. */
	private Resp reply(String me, JsonObject b) {
		JsonObject t = find(topics, "topicId", s(b, "topicId"));
		if (me == null || t == null || empty(s(b, "content")) && !b.has("imageUrls")) {
			return DENIED;
		}
		JsonObject to = find(replies, "replyId", s(b, "aitReplyId"));
		int floor = filter(replies, x -> s(t, "topicId").equals(s(x, "topicId"))).size() + 1;
		JsonObject x = add(replies, obj("replyId", String.valueOf(replies.size() + 1), "topicId", s(t, "topicId"), "floor",
				String.valueOf(floor), "content", s(b, "content"), "aitUser", s(b, "aitUser"), "aitReplyId", s(b, "aitReplyId"),
				"subContent", to == null ? null : s(to, "content"), "imageUrls", b.has("imageUrls") ? b.get("imageUrls")
						: new JsonArray(), "language", s(b, "language"), "email", me, "createdDt", now(), "status", "1"));
		t.addProperty("_last", seq);
		notify(s(t, "email"), "CU", s(t, "title"), x);
		if (to != null && !s(to, "email").equals(s(t, "email"))) {
			notify(s(to, "email"), "CUR", s(to, "content"), x);
		}
		return json(withUser(x));
	}

	private void notify(String owner, String type, String main, JsonObject x) {
		JsonObject from = users.get(s(x, "email"));
		if (!owner.equals(s(x, "email"))) {
			notifications.computeIfAbsent(owner, k -> new ArrayList<>()).add(obj("mainType", type, "mainContent", main,
					"replyContent", s(x, "content"), "userName", s(from, "userName"), "userPhotoUrl", s(from, "imageUrl"),
					"userEmail", s(x, "email"), "createdDt", s(x, "createdDt"), "topicId", s(x, "topicId"), "replyId",
					s(x, "replyId"), "floor", s(x, "floor")));
		}
	}

	private JsonObject home(String email, String viewer) {
		JsonObject a = users.get(email);
		List<JsonObject> said = new ArrayList<>(), posted = new ArrayList<>();
		by(comments, email).forEach(c -> said.add(obj("content", s(c, "commentDetail"), "detailId", n(c, "commentDetailId"),
				"type", "detail", "_seq", n(c, "_seq"))));
		by(commentReplies, email).forEach(c -> said.add(obj("content", s(c, "replyDetail"), "detailId",
				n(c, "commentDetailId"), "aitUser", s(c, "replyAit"), "type", "reply", "_seq", n(c, "_seq"))));
		by(topics, email).forEach(t -> posted.add(obj("content", s(t, "title"), "topicId", s(t, "topicId"), "type", "detail",
				"_seq", n(t, "_seq"))));
		by(replies, email).forEach(x -> posted.add(obj("content", s(x, "content"), "replyTopicId", s(x, "topicId"),
				"topicId", s(x, "topicId"), "aitUser", s(x, "aitUser"), "type", "reply", "_seq", n(x, "_seq"))));
		JsonObject h = obj("followerCount", followers(email).size(), "followingCount",
				following.getOrDefault(email, Collections.emptySet()).size(), "followingStatus",
				following.getOrDefault(viewer, Collections.emptySet()).contains(email) ? 1 : 0,
				"comments", latest(said), "communities", latest(posted), "favorites", rows(favorites, email));
		for (String k : new String[] {"userName", "imageUrl", "email", "gender", "age", "location", "introduction", "userStatus"}) {
			BackendServer.put(h, k, s(a, k));
		}
		return h;
	}

	// ---- shapes ----

	private JsonObject account(JsonObject a) {
		JsonObject o = pub(a);
		o.addProperty("status", "1");
		// The app shows the login count as the account's linked devices.
		o.addProperty("loginCount", String.valueOf(Math.max(1, a.getAsJsonArray("_devices").size())));
		o.addProperty("token", session(s(a, "email")));
		return o;
	}

	private JsonObject comment(JsonObject c) {
		JsonObject o = withUser(c);
		o.addProperty("likeCount", likes("c" + s(c, "commentDetailId")).size());
		o.addProperty("replyCount", filter(commentReplies, x -> s(x, "commentDetailId").equals(s(c, "commentDetailId"))).size());
		return o;
	}

	private JsonObject topic(JsonObject t) {
		JsonObject o = withUser(t);
		o.addProperty("likeCount", likes("t" + s(t, "topicId")).size());
		o.addProperty("replayCount", count(t));
		return o;
	}

	/** A copy with the author's current name and picture, under both names the app reads. */
	private JsonObject withUser(JsonObject x) {
		JsonObject o = pub(x), a = users.get(s(x, "email"));
		BackendServer.put(o, "userName", s(a, "userName"));
		BackendServer.put(o, "userImageUrl", s(a, "imageUrl"));
		BackendServer.put(o, "userPhotoUrl", s(a, "imageUrl"));
		return o;
	}

	private JsonObject card(String email, String viewer) {
		JsonObject a = users.get(email);
		return obj("email", email, "userName", s(a, "userName"), "imageUrl", s(a, "imageUrl"), "userImageUrl", s(a, "imageUrl"),
				"userPhotoUrl", s(a, "imageUrl"), "introduction", s(a, "introduction"), "status",
				following.getOrDefault(viewer, Collections.emptySet()).contains(email) ? "1" : "0");
	}

	private JsonObject withChild(JsonObject o, List<JsonObject> child) {
		o.add("child", BackendServer.arr(child));
		return o;
	}

	private JsonObject withChild(JsonObject o) {
		return withChild(o, new ArrayList<>());
	}

	private JsonObject pub(JsonObject x) {
		JsonObject o = new JsonObject();
		x.entrySet().stream().filter(e -> !e.getKey().startsWith("_")).forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
		return o;
	}

	private Resp fail(String key, String code) {
		return json(obj("status", "0", "messageMap", obj(key, code)));
	}

	// ---- state helpers ----

	private String session(String email) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, email);
		return t;
	}

	/** The e-mail of the token's session, if the request names no other e-mail. */
	private String who(JsonObject b) {
		String me = tokens.get(s(b, "token"));
		return me != null && (s(b, "email") == null || me.equalsIgnoreCase(s(b, "email"))) ? me : null;
	}

	private boolean device(JsonObject a, String id) {
		JsonArray d = a.getAsJsonArray("_devices");
		if (id == null || d.toString().contains("\"" + id + "\"")) {
			return true;
		} else if (d.size() >= MAX_DEVICES) {
			return false;
		}
		d.add(id);
		return true;
	}

	private boolean taken(String field, String value, String except) {
		return users.values().stream().anyMatch(a -> value.equalsIgnoreCase(s(a, field)) && !s(a, "email").equals(except));
	}

	private boolean visible(JsonObject t, String viewer) {
		Set<String> bl = blocks.getOrDefault(viewer, Collections.emptySet());
		return !bl.contains("t:" + s(t, "topicId")) && !bl.contains("u:" + s(t, "email"));
	}

	/** A list key is a group or a language; one that names neither a group nor a topic language filters nothing. */
	private boolean matches(JsonObject t, String key) {
		boolean known = topics.stream().anyMatch(x -> key.equals(s(x, "language")))
				|| groups.toString().contains("\"groupId\":\"" + key + "\"");
		return !known || key.equals(s(t, "group")) || key.equals(s(t, "language"));
	}

	private int count(JsonObject t) {
		return filter(replies, x -> s(t, "topicId").equals(s(x, "topicId"))).size();
	}

	private List<String> followers(String email) {
		return following.entrySet().stream().filter(e -> e.getValue().contains(email)).map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	private Set<String> likes(String key) {
		return likes.computeIfAbsent(key, k -> new LinkedHashSet<>());
	}

	private String store(String kind, byte[] bytes) {
		String type = BackendServer.mediaType(bytes);
		String name = kind + "-" + ++seq + (type.endsWith("png") ? ".png" : type.endsWith("jpeg") ? ".jpg" : ".bin");
		uploads.put(name, bytes);
		return name;
	}

	private JsonObject add(List<JsonObject> to, JsonObject x) {
		x.addProperty("_seq", ++seq);
		to.add(x);
		return x;
	}

	private List<JsonObject> latest(List<JsonObject> l) {
		l.sort(Comparator.comparingLong((JsonObject x) -> -n(x, "_seq")));
		return map(page(l, 1, 3), this::pub);
	}

	private static List<JsonObject> rows(Map<String, Map<String, JsonObject>> m, String email) {
		return new ArrayList<>(m.getOrDefault(email, Collections.emptyMap()).values());
	}

	private static List<JsonObject> children(JsonObject b) {
		return map(b.has("child") ? b.getAsJsonArray("child") : new JsonArray(), JsonElement::getAsJsonObject);
	}

	private static JsonObject find(List<JsonObject> l, String key, String value) {
		return l.stream().filter(x -> value != null && value.equals(s(x, key))).findFirst().orElse(null);
	}

	private static List<JsonObject> by(List<JsonObject> l, String email) {
		return reversed(filter(l, x -> s(x, "email").equals(email)));
	}

	private static List<JsonObject> reversed(List<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>(l);
		Collections.reverse(out);
		return out;
	}

	private static <T> List<T> filter(List<T> l, Predicate<T> p) {
		return l.stream().filter(p).collect(Collectors.toList());
	}

	private static <T, R> List<R> map(Iterable<T> l, Function<T, R> f) {
		List<R> out = new ArrayList<>();
		l.forEach(x -> out.add(f.apply(x)));
		return out;
	}

	private static String lower(String v) {
		return v == null ? null : v.trim().toLowerCase(Locale.ROOT);
	}

	private static String trim(String v) {
		return v == null ? null : v.trim();
	}
}
