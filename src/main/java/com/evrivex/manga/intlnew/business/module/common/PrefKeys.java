/*
 * Lists the string keys under which settings and cached state are stored. Only the string value
 * identifies the stored entry, so a field can be renamed freely, but changing a string loses
 * access to anything saved under the old one. Every value in the class is distinct. A new key must
 * not reuse an existing string, or the two settings would overwrite each other.
 */
package com.evrivex.manga.intlnew.business.module.common;

/** Keys for preferences */
public class PrefKeys {
	// 数据key
	// 是否是第一次进入本程序
	public static String KEY_FIRST_IN = "isFirstIn";
	/**
	 * 是否锁定屏幕的横屏显示 true : 锁定 false : 不锁定
	 */
	public static String KEY_LANDSCAPE = "isLandsacpe";
	/**
	 * 屏幕上次亮度
	 */
	public static String KEY_BRIGHTNESS = "brightness";
	/**
	 * This class fixes only the key strings, not the type or default of any value.
	 */
	public static String KEY_READ_PAGE_MODE_LEFT_RIGHT = "isReadPageMode_LeftRight";
	public static String KEY_READ_CURRENT_PAGE = "read_current_page";
	public static String KEY_PULL_LTR = "isPullLTR";
	public static String KEY_CHECKED = "isChecked";
	public static String KEY_LEFT_HAND = "isLeftHand";
	/**
	 * UpdateTotal, UpdateTime and UpdateFlag below are three separate entries despite their shared
	 * prefix.
	 */
	public static String KEY_UPDATE_TOTAL = "UpdateTotal";
	public static String KEY_UPDATE_TIME = "UpdateTime";

	/**
	 * 广播更新标志
	 */
	public static String KEY_UPDATE_FLAG = "UpdateFlag";

	/**
	 * 语言设置key
	 */
	public static String KEY_LANGUAGE = "language";

	/**
	 * 手机语言
	 */
	public static String KEY_PHONE_LANGUAGE = "phoneLanguage";

	/**
	 * 书架排序标志
	 */
	public static String KEY_FAVORITES_SORT = "favoritesSortKey";

	/**
	 * 判断是否是第一次进入我的收藏页面
	 */
	public static String KEY_FIRST_FAVORITES = "isFirstFavorites";
	/**
	 * 版本名称保存
	 */
	public static String KEY_VERSION_NAME = "versionName";
	/**
	 * 系统样式模式key
	 */
	public static String KEY_MODE = "mode";

	/**
	 * 列表样式模式key
	 */
	public static String KEY_LIST_VIEW = "isListView";
	/**
	 * 底部导航是否显示（是否要显示悬浮按钮）
	 */
	public static String KEY_SHOW_NAVIGATION_BAR = "isShowNavigationBar";
	/**
	 * 是否同步账号
	 */
	public static String KEY_SYNC_READING_RECORD = "isSynchronousReadingRecord";

	/**
	 * 设置页面选中的分组信息
	 */
	public static String KEY_CHECKED_SOURCE = "manga.source.checked.source";
	/**
	 * 搜索页面选中的分组key
	 */
	public static String KEY_SOURCE = "source.key";

	/**
	 * 搜索页面源对应的语言code
	 */
	public static String KEY_CHECKED_SOURCE_LANGUAGE_CODE = "manga.source.checked.source.language.code";

	/**
	 * 搜索框中加referer头key
	 */
	public static String KEY_CHECKED_SOURCE_ADD_REFERER = "manga.source.checked.source.isadd.referer";

	/**
	 * 进入阅读页面的次数
	 */
	public static String KEY_ENTER_COUNT = "enterCount";

	/**
	 * 书籍阅读页面是否显示分享popwindow
	 */
	public static String KEY_POPUP_SHARE_SHOW = "isPopupShareShow";
	/**
	 * 阅读页面是否搜寻同书籍的不同来源
	 */
	public static String KEY_SEARCH_OTHER_MANGA = "isSearchOtherManga";
	/**
	 * 是否纠正最近阅读的章节信息
	 */
	public static String KEY_FIX_RECENT_INFO = "fixRecentInfo";

	/**
	 * Separate keys, so the two cache times are stored and read independently.
	 */
	public static String KEY_MAIN_CACHE_TIME = "mainCacheSystemTime";
	public static String KEY_SP_CACHE_TIME = "spCacheSystemTime";
	public static String KEY_EXCEPTION_INFO = "exceptionInfo";
	public static String KEY_USER_PROFILE_AVATAR = "userProfileAvatar";

	/**
	 * The sp prefix is part of the stored string, so it must be kept when reading these entries.
	 */
	public static String KEY_INMOBI_INIT_ERROR = "spInmobiInitError";
	public static String KEY_SYNC_LOGIN = "syncLogin";
	public static String KEY_SYNC_DIALOG = "syncDialog";

	public static String KEY_APPLOVIN_ACTIVE = "spApplovinActive";
	/**
	 * The stored string keeps the spelling Persent; correcting it would lose saved values.
	 */
	public static String KEY_APPLOVIN_READ_PERCENT = "spApplovinReadPersent";
	public static String KEY_INMOBI_ACTIVE = "spInmobiActive";

	public static String KEY_COMMUNITY_POST_TIME = "spCommunityPostTime";
	public static String KEY_COMMUNITY_GROUP_COUNT = "spCommunityGroupCount";
	public static String KEY_HAS_NEW_NOTIFICATION = "spHasNewNotification";
	/**
	 * This is a different string from KEY_FAVORITES_SORT, so the two sort choices are saved apart.
	 */
	public static String KEY_DOWNLOADED_SORT = "spDownloadedSortKey";
	
	
	//搜索页面内部保存筛选的key
	public  static String KEY_GENRES_SETTING="genresSettingKey"; 

	// 是否打开弹幕功能
	public static String KEY_DANMU_OPEN_SETTING = "danmuOpenSetting";

	//社区筛选条件
	public static String KEY_COMMUNITY_ALL_SORT = "communityAllSort";
	/**
	 * Stored as communityDetailySort. As with isLandsacpe, the spelling is the key itself and must
	 * not change.
	 */
	public static String KEY_COMMUNITY_DETAIL_SORT = "communityDetailySort";
}
