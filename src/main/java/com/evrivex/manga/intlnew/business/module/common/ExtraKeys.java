/*
 * Holds shared key strings, tag values, page sizes and delays used across modules. Every field is
 * public static but not final, so an assignment anywhere changes it for all readers. Matching is
 * by string value, not by field.
 */
package com.evrivex.manga.intlnew.business.module.common;

public class ExtraKeys {
	public static String EXTRA_TITLE = "title";
	public static String EXTRA_CARTOON_PICTURE_TITLE = "cartoon.picture.title";
	public static String EXTRA_BOOK_SOURCE = "book.source";
	public static String EXTRA_BOOK_ID = "book.id";
	public static String EXTRA_LATEST_UPDATE_CHAPTER = "latest.update.chapter";
	public static String EXTRA_TYPE = "type";
	public static String EXTRA_JSON_TO = "json.to";
	public static String EXTRA_BOOK_TO = "book.to";
	public static String EXTRA_ALL_FANWORK_JSON_TO = "all.fanwork.json.to";
	public static String EXTRA_ALL_FANWORK_BOOK_TO = "all.fanwork.book.to";
	public static String EXTRA_CATEGORY = "category";
	public static int EXTRA_DEFAULT_VALUE = 1;
	public static String EXTRA_PAGE_NUM = "page.num";
	public static String EXTRA_ID = "id";
	public static String EXTRA_POSITION = "position";
	public static String EXTRA_CURRENT_DOWNLOAD_CHAPTER = "currentDownloadChapter";
	public static String EXTRA_INPUT_CRITERIA = "input.criteria";
	public static String EXTRA_INDEX = "index";

	public static String EXTRA_SOURCE_MANGAHERE = "mangahere";
	public static String EXTRA_SOURCE_MANGAREADER = "mangareader";
	public static String EXTRA_SOURCE_MANGAFOX = "mangafox";
	public static String EXTRA_SOURCE_MANGAPANDA = "mangapanda";
	/**
	 * Type tags. EXTRA_TAB_MANGA, EXTRA_TAB_ORIGINAL and EXTRA_TAB_FICTION hold the same strings,
	 * so equals between a type field and its tab field returns true.
	 */
	public static String EXTRA_TYPE_MANGA = "manga";
	public static String EXTRA_TYPE_FICTION = "fiction";
	public static String EXTRA_TYPE_ORIGINAL = "original";
	public static String EXTRA_TYPE_FANWORK = "fanwork";
	public static String EXTRA_TYPE_SPECIAL = "special";

	// 接口:查询的每页显示图片数
	public static int EXTRA_PAGE_SIZE = 30;

	// MainActivity管理module之间跳转的标志
	public static String EXTRA_FROM_MODULE = "from.module";
	/**
	 * Two separate keys: string comparison is case-sensitive, so SearchResultIndex and
	 * search_result_index never match each other.
	 */
	public static String EXTRA_SEARCH_RESULT_INDEX = "SearchResultIndex";
	public static String EXTRA_SEARCH_RESULT_INDEX_KEY = "search_result_index";
	// 点击广告栏头像，根据mangga类型，跳转到相应的列表
	public static String EXTRA_TAB_MANGA = "manga";
	public static String EXTRA_TAB_ORIGINAL = "original";
	public static String EXTRA_TAB_FICTION = "fiction";

	public static String EXTRA_GOTO_DOWNLOADED = "goto_downloaded_where";

	/**
	 * DELAY_ONE_SECOND_MS holds 1000, so these delays are read as milliseconds: 300, 1000 and,
	 * below, 2000.
	 */
	public static int DELAY_SHORT_MS = 300;
	public static int DELAY_ONE_SECOND_MS = 1000;

	public static int QUALITY_PERCENT = 70;

	public static int DELAY_LONG_MS = 2000;
	// 对imageview分块加载时，表示左右滑动的边界
	public static int IMAGE_WIDTH_LIMIT = 140;
	/**
	 * Holds 30 like EXTRA_PAGE_SIZE but is a separate field, so changing one leaves the other
	 * unchanged.
	 */
	public static int LIST_PAGE_SIZE = 30;
}
