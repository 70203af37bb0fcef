/*
 * Stands in for the app's back end: the content API (/mangaapi/android/...). Every answer is
 * computed from data/catalog.json (sources, books, chapters, novels) and data/extras.json
 * (banners, adverts, fan works, events, game gifts, app version, videos); the only state is
 * which device claimed which gift code.
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.n;
import static backend.BackendServer.obj;
import static backend.BackendServer.page;
import static backend.BackendServer.s;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.Req;
import backend.BackendServer.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class ContentApi {
	static final int PAGE = 12;
	static final String NO_CODE = "no code left";
	final String images;
	final JsonObject app;
	private final JsonObject catalog, extras;
	private final Map<Long, JsonObject> books = new LinkedHashMap<>();
	/** device/giftId to the code handed to that device. */
	private final Map<String, String> claims = new LinkedHashMap<>();

	ContentApi(JsonObject catalog, JsonObject extras) {
		this.catalog = catalog;
		this.extras = extras;
		images = s(catalog, "images");
		app = extras.getAsJsonObject("app");
		for (JsonElement e : catalog.getAsJsonArray("books")) {
			books.put(n(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		}
	}

	Resp handle(Req r) {
		switch (r.seg(0) + "/" + r.seg(1)) {
		case "home/allInOne":
			return json(home(r.seg(2)));
		case "apk/getLatestOneByPackage":
			return json(s(app, "package").equals(r.q("pckName")) ? obj("position", s(app, "versionName"),
					"imageUrl", images + s(app, "file"), "summary", s(app, "summary")) : new JsonObject());
		case "apppublish/getAppStatus":
			// A version not newer than the released one has passed review; a newer one is still in review.
			return json(obj("status", newer(r.q("versionNo"), s(app, "versionName")) ? "N" : "Y", "versionNo", r.q("versionNo")));
		case "source/allSource":
			// Grouped by the language of its type; views is how many books the source has.
			return list(map(all(catalog, "sources"), o -> obj("keyword", s(o, "keyword"), "title", s(o, "title"),
					"type", s(o, "type"), "status", s(o, "status"), "imageUrl", s(o, "referer"),
					"category", new Locale(s(o, "type")).getDisplayLanguage(Locale.ENGLISH),
					"views", String.valueOf(site(s(o, "keyword"), null).size()))));
		case "advert/all":
			return list(map(all(extras, "adverts"), this::advert));
		case "advert/allAdvert":
			return list(map(filter(all(extras, "adverts"), o -> !"home".equals(s(o, "type"))), this::advert));
		case "manga/hotManga":
			return list(items(page(sorted(site(r.seg(2), null), "views"), r.num(3), PAGE)));
		case "manga/lastUpdate":
			return list(items(page(sorted(site(r.seg(2), null), "updateTime"), r.num(3), PAGE)));
		case "manga/categories":
			return list(categories(r.seg(2)));
		case "manga/searchByCategory":
			return list(items(page(sorted(site(r.seg(2), b -> genres(b).contains(r.seg(3).toLowerCase(Locale.ROOT))
					&& (r.q("status") == null || r.q("status").equalsIgnoreCase(s(b, "status")))),
					"hot".equals(r.q("type")) ? "views" : "updateTime"), r.num(4), PAGE)));
		case "common/searchByName":
			return list(search(r.seg(3), b -> r.seg(2).equals(s(b, "source"))));
		case "common/searchInOtherSource":
			return list(search(r.seg(3), b -> s(b, "source") != null && !r.seg(2).equals(s(b, "source"))));
		case "common/book":
			return book(BackendServer.num(r.seg(3), 0));
		case "common/chapter":
			return chapter(BackendServer.num(r.seg(3), 0));
		case "common/bigeye":
			return list(banners(r.seg(2)));
		case "fiction/allFiction":
			return list(items(sorted(filter(books.values(), b -> "fiction".equals(s(b, "type"))), "updateTime")));
		case "original/allOriginal":
			return list(items(page(sorted(filter(books.values(), b -> "original".equals(s(b, "type"))), "updateTime"), r.num(2), PAGE)));
		case "fanwork/allFanwork":
			return list(map(page(sorted(all(extras, "fanworks"), "updateTime"), r.num(2), PAGE), this::fanwork));
		case "fanwork/fanwork":
			return one(byId("fanworks", r.seg(2)), this::fanwork);
		case "special/allEvents":
			return list(map(page(all(extras, "events"), r.num(4), PAGE), this::event));
		case "special/allContents":
			return one(byId("events", r.seg(2)), o -> {
				JsonObject ev = event(o);
				// An event's book carries its page link in views, where SpecialActivity reads the book id.
				ev.add("child", BackendServer.arr(map(o.getAsJsonArray("books"), id -> {
					JsonObject b = item(books.get(id.getAsLong()));
					b.addProperty("views", "http://b.manga.example/mangaapi/android/common/book/" + s(b, "type") + "/" + s(b, "id"));
					return b;
				})));
				return ev;
			});
		case "gift/allGifts":
			return list(map(sorted(all(extras, "gifts"), "updateTime"), g -> gift(r.seg(2), g)));
		case "gift/showMyCodes": // dates as yyyyMMdd, the form GameGiftCodeFragment sorts by
			return list(map(filter(all(extras, "gifts"), g -> claims.containsKey(r.seg(2) + "/" + s(g, "id"))),
					g -> obj("id", n(g, "id"), "title", s(g, "title"), "imageUrl", images + s(g, "image"),
							"category", s(g, "category"), "keyword", claims.get(r.seg(2) + "/" + s(g, "id")),
							"updateTime", s(g, "updateTime").replace("-", ""))));
		case "gift/showGiftDetails":
			return one(byId("gifts", r.seg(3)), g -> gift(r.seg(2), g));
		case "gift/getGiftCode":
			return one(byId("gifts", r.seg(3)), g -> claim(r.seg(2), g));
		default:
			return new Resp(404, BackendServer.TEXT, new byte[0]);
		}
	}

	private JsonObject home(String site) {
		List<JsonObject> hot = sorted(site(site, null), "views"), fresh = sorted(site(site, null), "updateTime");
		String newest = fresh.isEmpty() ? null : s(fresh.get(0), "updateTime");
		long updated = filter(fresh, b -> newest != null && newest.substring(0, 10).equals(s(b, "updateTime").substring(0, 10))).size();
		return obj("child", Arrays.asList(
				obj("type", "bigeye", "child", banners("home")),
				obj("type", "advert", "child", map(filter(all(extras, "adverts"), o -> "home".equals(s(o, "type"))), this::advert)),
				obj("type", "hotManga", "updateTime", newest, "child", items(page(hot, 1, 15))),
				obj("type", "updateManga", "updateTime", newest, "views", updated, "child", items(page(fresh, 1, 15)))));
	}

	private List<JsonObject> categories(String site) {
		List<JsonObject> out = new ArrayList<>();
		int i = 0;
		for (JsonElement c : catalog.getAsJsonArray("categories")) {
			String title = c.getAsString();
			i++;
			long count = site(site, b -> genres(b).contains(title.toLowerCase(Locale.ROOT))).size();
			if (count > 0) {
				out.add(obj("id", i, "title", title, "imageUrl", images + "cover" + (i % 5 + 1) + ".png", "status", "Y",
						"views", count));
			}
		}
		return out;
	}

	/** Books of a source matching every word of the criteria in title, author or genres. */
	private List<JsonObject> search(String criteria, Predicate<JsonObject> where) {
		String[] words = criteria.toLowerCase(Locale.ROOT).split("[+\\s]+");
		List<JsonObject> found = items(sorted(filter(books.values(), b -> where.test(b) && Arrays.stream(words)
				.allMatch(w -> (s(b, "title") + " " + s(b, "author") + " " + s(b, "category")).toLowerCase(Locale.ROOT).contains(w))), "views"));
		for (JsonObject o : found) {
			o.addProperty("views", sourceTitle(s(o, "keyword")));
		}
		return found;
	}

	private Resp book(long id) {
		JsonObject b = books.get(id);
		if (b == null) {
			return json(new JsonObject());
		}
		JsonObject o = item(b);
		List<JsonObject> chapters = new ArrayList<>();
		for (int i = chapterCount(b); i >= 1; i--) {
			long cid = id * 1000 + i;
			chapters.add(obj("id", cid, "chapterID", cid, "bookID", id, "type", s(b, "type"), "title", "Ch." + i,
					"summary", chapterTitle(b, i), "position", "Ch." + i));
		}
		o.add("child", BackendServer.arr(chapters));
		return json(o);
	}

	/** Chapter ids are book id * 1000 + chapter number. */
	private Resp chapter(long cid) {
		JsonObject b = books.get(cid / 1000);
		int i = (int) (cid % 1000);
		if (b == null || i < 1 || i > chapterCount(b)) {
			return json(new JsonObject());
		}
		JsonObject o = obj("id", cid, "chapterID", cid, "bookID", s(b, "id"), "type", s(b, "type"), "title",
				chapterTitle(b, i), "position", "Ch." + i);
		if (b.has("texts")) {
			o.addProperty("fictionContent", s(b.getAsJsonArray("texts").get(i - 1).getAsJsonObject(), "text"));
		} else {
			List<String> pages = new ArrayList<>();
			for (int p = 1; p <= n(b, "pages"); p++) {
				pages.add(images + "p/" + cid + "/" + p + ".png");
			}
			o.add("mangaContent", BackendServer.arr(pages));
		}
		return json(o);
	}

	private JsonObject gift(String device, JsonObject g) {
		String code = claims.get(device + "/" + s(g, "id"));
		String status = code != null ? "GOT" : s(g, "endTime").compareTo(today()) < 0 ? "OVER" : "GET";
		return obj("id", n(g, "id"), "title", s(g, "title"), "imageUrl", images + s(g, "image"), "author", s(g, "game"),
				"category", s(g, "category"), "summary", s(g, "summary"), "type", s(g, "instructions"), "status", status,
				"updateTime", s(g, "updateTime"), "views", left(g) + "/" + g.getAsJsonArray("codes").size(), "keyword", code);
	}

	/** Hands the device one of the gift's unclaimed codes, once; later calls give the same code. */
	private JsonObject claim(String device, JsonObject g) {
		String key = device + "/" + s(g, "id");
		if (!claims.containsKey(key) && s(g, "endTime").compareTo(today()) >= 0) {
			for (JsonElement c : g.getAsJsonArray("codes")) {
				if (!claims.containsValue(c.getAsString())) {
					claims.put(key, c.getAsString());
					break;
				}
			}
		}
		return obj("id", n(g, "id"), "keyword", claims.getOrDefault(key, NO_CODE));
	}

	private long left(JsonObject g) {
		long left = 0;
		for (JsonElement c : g.getAsJsonArray("codes")) {
			left += claims.containsValue(c.getAsString()) ? 0 : 1;
		}
		return left;
	}

	/** The YouTube Data API videos answer for the known ids among a comma-separated list. */
	JsonObject videos(String ids) {
		List<JsonObject> items = new ArrayList<>();
		JsonObject known = extras.getAsJsonObject("videos");
		for (String id : String.valueOf(ids).split(",")) {
			JsonObject v = known.getAsJsonObject(id);
			if (v != null) {
				JsonObject thumbs = new JsonObject();
				for (String size : new String[] {"medium", "high", "standard", "maxres"}) {
					// Every size gets the same banner image and no width or height, unlike the
					// YouTube Data API, which gives each size its own.
					thumbs.add(size, obj("url", images + "banner.png"));
				}
				items.add(obj("id", id, "snippet", obj("title", s(v, "title"), "thumbnails", thumbs),
						"contentDetails", obj("duration", s(v, "duration"))));
			}
		}
		return obj("kind", "youtube#videoListResponse", "items", items);
	}

	// ---- shapes ----

	private List<JsonObject> items(List<JsonObject> bs) {
		return map(bs, this::item);
	}

	/** A book in a list: its fields, its keyword (a novel's own, else its source) and its latest chapter as child[0]. */
	private JsonObject item(JsonObject b) {
		int last = chapterCount(b);
		return obj("id", n(b, "id"), "type", s(b, "type"), "title", s(b, "title"), "author", s(b, "author"),
				"imageUrl", images + s(b, "cover"), "summary", s(b, "summary"), "category", s(b, "category"),
				"status", s(b, "status"), "views", s(b, "views"), "updateTime", s(b, "updateTime"),
				"keyword", b.has("keyword") ? s(b, "keyword") : s(b, "source"), "child", Arrays.asList(obj("id", n(b, "id") * 1000 + last,
						"position", "Ch." + last, "title", chapterTitle(b, last))));
	}

	private JsonObject advert(JsonObject a) {
		return obj("type", s(a, "type"), "title", s(a, "title"), "imageUrl", images + s(a, "image"), "views", s(a, "link"),
				"position", s(a, "percent"), "child", Arrays.asList(obj("imageUrl", images + s(a, "image"))));
	}

	private List<JsonObject> banners(String module) {
		return map(filter(all(extras, "banners"), o -> module.equals(s(o, "module"))),
				o -> obj("title", s(o, "title"), "imageUrl", images + s(o, "image"), "views", s(o, "link")));
	}

	private JsonObject fanwork(JsonObject f) {
		return obj("id", n(f, "id"), "type", "fanwork", "title", s(f, "title"), "imageUrl", images + s(f, "image"),
				"summary", s(f, "summary"), "updateTime", s(f, "updateTime"));
	}

	private JsonObject event(JsonObject e) {
		return obj("id", n(e, "id"), "title", s(e, "title"), "summary", s(e, "summary"), "imageUrl", images + s(e, "image"));
	}

	// ---- helpers ----

	private List<JsonObject> site(String site, Predicate<JsonObject> also) {
		return filter(books.values(), b -> site.equals(s(b, "source")) && (also == null || also.test(b)));
	}

	private static List<String> genres(JsonObject b) {
		return Arrays.asList(s(b, "category").toLowerCase(Locale.ROOT).split(","));
	}

	private static int chapterCount(JsonObject b) {
		return (b.has("texts") ? b.getAsJsonArray("texts") : b.getAsJsonArray("chapters")).size();
	}

	private static String chapterTitle(JsonObject b, int i) {
		JsonElement c = (b.has("texts") ? b.getAsJsonArray("texts") : b.getAsJsonArray("chapters")).get(i - 1);
		return c.isJsonObject() ? s(c.getAsJsonObject(), "title") : c.getAsString();
	}

	private String sourceTitle(String keyword) {
		List<JsonObject> l = filter(all(catalog, "sources"), o -> s(o, "keyword").equals(keyword));
		return l.isEmpty() ? keyword : s(l.get(0), "title");
	}

	/** Whether dotted version a is later than b, part by part (numbers compared as numbers). */
	private static boolean newer(String a, String b) {
		String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? BackendServer.num(x[i], 0) : 0, q = i < y.length ? BackendServer.num(y[i], 0) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Newest or largest first by a field (numbers compared as numbers). */
	private static List<JsonObject> sorted(List<JsonObject> l, String field) {
		Comparator<JsonObject> c = "views".equals(field) ? Comparator.comparingLong(o -> n(o, field))
				: Comparator.comparing(o -> String.valueOf(s(o, field)));
		l.sort(c.reversed());
		return l;
	}

	private List<JsonObject> byId(String list, String id) {
		return filter(all(extras, list), o -> id.equals(s(o, "id")));
	}

	private static List<JsonObject> all(JsonObject root, String key) {
		return map(root.getAsJsonArray(key), JsonElement::getAsJsonObject);
	}

	private static <T> List<T> filter(Iterable<T> in, Predicate<T> p) {
		List<T> out = new ArrayList<>();
		in.forEach(t -> {
			if (t != null && p.test(t)) {
				out.add(t);
			}
		});
		return out;
	}

	private static <T, R> List<R> map(Iterable<T> in, java.util.function.Function<T, R> f) {
		List<R> out = new ArrayList<>();
		in.forEach(t -> out.add(f.apply(t)));
		return out.stream().filter(x -> x != null).collect(Collectors.toList());
	}

	private static Resp one(List<JsonObject> l, java.util.function.UnaryOperator<JsonObject> f) {
		return json(l.isEmpty() ? new JsonObject() : f.apply(l.get(0)));
	}

	private static Resp list(List<JsonObject> children) {
		return json(obj("child", children));
	}
}
