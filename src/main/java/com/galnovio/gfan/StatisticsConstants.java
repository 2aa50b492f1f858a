/*
 * Holds the numeric ids and label strings that statistics calls use to name pages and user events.
 * Page ids are grouped by thousands per screen family: home 1xxx, app 2xxx, game 3xxx, manager
 * 8xxx. Event ids use their own ranges, and the two sets share numbers; for example PAGE_BANNER
 * and EVENT_WHITELIST_CLICK are both 7001. An id therefore only has meaning once it is known to be
 * a page or an event. As interface fields they are implicitly public static final, so an
 * implementing class can use the names unqualified.
 */
package com.galnovio.gfan;

/**
 * These are compile-time constants, so their values are inlined into the classes that read them.
 * Changing a number here takes effect in a caller only once that caller is recompiled.
 */
public interface StatisticsConstants {

	// RECOMMEND
	public static final String APPLICATION_DETAIL_STRING = "应用详情>";
	/**
	 * The three path segments each end in '>', so joining them gives a '>'-separated path.
	 * RECOMMEND_STRING + APPLICATION_DETAIL_STRING gives "推荐位>应用详情>", always with a trailing '>'.
	 */
	public static final String APPLICATION_DOWNLOAD_STRING = "应用下载>";
	public static final String RECOMMEND_STRING = "推荐位>";

	/**
	 * Unlike the labels around it, this is a dotted key name rather than display text, and its
	 * value contains no '>' separator.
	 */
	public static final String DOWNLOAD_PAGE_PATH = "download.page.path";

	// page

	public static final int PAGE_HOME = 1001;
	/**
	 * Where a label exists, each page id is paired with a _STRING constant on the next line
	 * holding its display text. The pairing is by name only; nothing here links the two.
	 */
	public static final String PAGE_HOME_STRING = "精品";
	public static final int PAGE_HOME_RECOMMEND = 1002;
	public static final String PAGE_HOME_RECOMMEND_STRING = "精品推荐";
	public static final int PAGE_HOME_HOT = 1003;
	public static final String PAGE_HOME_HOT_STRING = "今日热门";
	public static final int PAGE_HOME_LATEST = 1004;
	public static final String PAGE_HOME_LATEST_STRING = "最新上架";
	public static final int PAGE_HOME_REQUIRE = 1005;
	public static final String PAGE_HOME_REQUIRE_STRING = "装机必备";
	/**
	 * PAGE_HOME_GFAN_FORUM and its click id have no label constant, unlike the home page ids 1001
	 * to 1005.
	 */
	public static final int PAGE_HOME_GFAN_FORUM = 1006;
	public static final int PAGE_HOME_GFAN_FORUM_CLICK = 1007;
	/**
	 * Game ids use the thousands digit 3: 3001 is the game page itself, and its sub-pages run
	 * upward to 3007.
	 */
	public static final int PAGE_GAME = 3001;
	public static final String PAGE_GAME_STRING = "游戏";
	public static final int PAGE_GAME_RECOMMEND = 3002;
	public static final String PAGE_GAME_RECOMMEND_STRING = "游戏推荐";
	public static final int PAGE_GAME_LOCALIZATION = 3003;
	public static final String PAGE_GAME_LOCALIZATION_STRING = "游戏汉化";
	public static final int PAGE_GAME_CATEGORY = 3004;
	public static final String PAGE_GAME_CATEGORY_STRING = "游戏分类";
	public static final int PAGE_GAME_HOT = 3005;
	public static final String PAGE_GAME_HOT_STRING = "游戏热门";
	public static final int PAGE_GAME_LARGE = 3006;
	public static final String PAGE_GAME_LARGE_STRING = "游戏大作";
	public static final int PAGE_GAME_H5_GAME_CLICK = 3007;
	/**
	 * PAGE_DESKTOP and PAGE_E_BOOK sit alone in their own thousands blocks, 11001 and 14001, with
	 * no label strings.
	 */
	public static final int PAGE_DESKTOP = 11001;
	
	public static final int PAGE_E_BOOK = 14001;

	/**
	 * App ids 2001 to 2006 follow the game block's order for recommend, localization, category and
	 * hot, so the last digits 002 to 005 name the same kind of sub-page in both blocks.
	 */
	public static final int PAGE_APP = 2001;
	public static final String PAGE_APP_STRING = "应用";
	public static final int PAGE_APP_RECOMMEND = 2002;
	public static final String PAGE_APP_RECOMMEND_STRING = "应用推荐";
	public static final int PAGE_APP_LOCALIZATION = 2003;
	public static final String PAGE_APP_LOCALIZATION_STRING = "应用汉化";
	public static final int PAGE_APP_CATEGORY = 2004;
	public static final String PAGE_APP_CATEGORY_STRING = "应用分类";
	public static final int PAGE_APP_HOT = 2005;
	public static final String PAGE_APP_HOT_STRING = "应用热门";
	public static final int PAGE_APP_FENGSHENBANG = 2006;
	public static final String PAGE_APP_FENGSHENBANG_STRING = "应用锋神榜";

	/**
	 * 4000 is one below PAGE_TOPIC_LIST's 4001, so this id falls in the topic block's thousands
	 * range.
	 */
	public static final int PAGE_GFAN_HAPPY = 4000;
	public static final String PAGE_GFAN_HAPPY_STRING = "机锋乐";
	// ......机锋乐

	public static final int PAGE_USER_CENTER = 10001;
	// ........用户登录、用户中心、用户统计等
	public static final int PAGE_USER_CENTER_REGISTER = 10002;

	/**
	 * Search results have two ids, 6002 for apps and 6003 for annex results, but they share the
	 * one label in PAGE_SEARCH_RESULT_STRING.
	 */
	public static final int PAGE_SEARCH = 6001;
	public static final String PAGE_SEARCH_STRING = "搜索页";
	public static final int PAGE_SEARCH_APP_RESULT = 6002;
	public static final int PAGE_SEARCH_ANNEX_RESULT = 6003;
	public static final String PAGE_SEARCH_RESULT_STRING = "搜索结果页";

	/**
	 * The 7xxx block is declared out of numeric order, with 7002 before 7001. Only the values
	 * matter, not the order of declaration; the block ends with PAGE_GFAN_CARD_BOX at 7006.
	 */
	public static final int PAGE_MENU = 7002;// 菜单(客户端)
	public static final int PAGE_BANNER = 7001;
	public static final String PAGE_BANNER_STRING = "BANNER";
	public static final int PAGE_CATEGORY = 7003;
	public static final int PAGE_HOME_WINDOW_ICON = 7004; // 客户端角标
	public static final int PAGE_GFAN_CARD = 7005;
	// ......机锋卡
	public static final int PAGE_GFAN_CARD_BOX = 7006;
	// .... 机锋卡盒子
	
	/*******专题***********/
	public static final int PAGE_TOPIC_LIST = 4001;
	public static final String PAGE_TOPIC_LIST_STRING = "专题列表"; 
	/**
	 * Detail is 4002, one past the list id. Campaign pages below follow the same list-then-detail
	 * pattern at 5001 and 5002.
	 */
	public static final int PAGE_TOPIC_DETAIL = 4002;
	public static final String PAGE_TOPIC_DETAIL_STRING = "专题详情";
	
	/*********活动***********/
	public static final int PAGE_CAMPAIGN_LIST = 5001;
	public static final String PAGE_CAMPAIGN_LIST_STRING = "活动列表";
	public static final int PAGE_CAMPAIGN_DETAIL = 5002;
	public static final String PAGE_CAMPAIGN_DETAIL_STRING = "活动详情";
	
	/*********管理页面************/
	public static final int PAGE_MANAGER = 8001;
	public static final String PAGE_MANAGER_STRING = "管理页";
	/**
	 * Manager sub-pages run from 8002 upward, and each has a label except the two update lists at
	 * 8005 and 8006.
	 */
	public static final int PAGE_MANAGER_ALERADE_INSTALL = 8002;
	public static final String PAGE_MANAGER_ALERADE_INSTALL_STRING = "已安装管理页";
	public static final int PAGE_MANAGER_DOWNLOADING = 8003;
	public static final String PAGE_MANAGER_DOWNLOADING_STRING = "管理页下载中";
	public static final int PAGE_MANAGER_LOCAL_FILE = 8004;
	public static final String PAGE_MANAGER_LOCAL_FILE_STRING = "管理页本地文件";
	public static final int PAGE_MANAGER_CAN_UPDATE = 8005; //可升级应用
	public static final int PAGE_MANAGER_IGNORE_UPDATE = 8006; //忽略应用
	
	/********product*************/
	public static final int PAGE_PRODUCT = 9001;
	public static final int PAGE_PRODUCT_DETAIL = 9002;
	public static final int PAGE_PRODUCT_RECOMMOND = 9003;

	/**
	 * The remaining pages each open their own thousands block: 12001, 13001 and 15001 to 19001.
	 * They are declared out of numeric order, and none has a label string.
	 */
	public static final int PAGE_APK_MANAGE = 12001;

	public static final int PAGE_FUZZY_SEARCH = 15001;
	/** Notification page. */
	public static final int PAGE_NOTIFICATION = 13001;
	/** card detail */
	public static final int PAGE_CARD_DETAIL = 17001;
	
	/** Setting page. */
	public static final int PAGE_PREFERENCE = 18001;
	
	public static final int PAGE_WHITE_LIST  = 19001;
	
	public static final int PAGE_DETAIL_WINODW = 16001;

	// * **************************************************************************************************
	// event
	// * ************************************************************************************************
	// WHITELIST PAGE
	public static final int EVENT_WHITELIST_CLICK = 7001;
	/**
	 * The whitelist and settings events run 7001 to 7012 without gaps.
	 */
	public static final int EVENT_WHITELIST_YES_CLICK = 7002;
	public static final int EVENT_WHITELIST_NO_CLICK = 7003;
	// NO_IMAGE PAGE
	public static final int EVENT_NO_IMAGE_CLICK = 7004;
	// download install;
	public static final int EVENT_DOWNLOAD_INSTALL_CLICK = 7005;
	// delate apk
	public static final int EVENT_DELATE_APK_CLICK = 7006;
	// root install
	public static final int EVENT_ROOT_INSTALL_CLICK = 7007;
	// /install_location
	public static final int EVENT_INSTALL_LOCATION_CLICK = 7008;

	// /auto update
	public static final int EVENT_AUTO_UPDATE_CLICK = 7009;
	// backgound update
	public static final int EVENT_BACKGROUND_UPDATE_CLICK = 7010;

	public static final int EVENT_UPDATE_REMIND_CLICK = 7011;
	
	public static final int EVENT_WINDOW_CLICK = 7012;

	/*****************************************************************************************
	 * homepage
	 **/
	public static final int EVENT_HOME_BOUTIQUE_CLICK = 3001;
	/**
	 * Home clicks run 3001 to 3006 without gaps.
	 */
	public static final int EVENT_HOME_GAME_CLICK = 3002;
	public static final int EVENT_HOME_GFANL_CLICK = 3003;
	public static final int EVENT_HOME_APP_CLICK = 3004;
	public static final int EVENT_HOME_SEARCH_CLICK = 3005;
	public static final int EVENT_HOME_WINDOW_ICON_CLICK = 3006;
	/**
	 * speed
	 */
	public static final int EVENT_HOME_SPEED_CLICK = 2901;

	// SHORTCUTS
	public static final int EVENT_DESKTOP_SHORT_APP_CLICK = 2902;

	/**
	 * The 29xx block collects speed, desktop shortcut, desktop window and notification events,
	 * from 2901 to 2919.
	 */
	public static final int EVENT_DESKTOP_SHORT_SEARCH_CLICK = 2903;

	// windows
	public static final int EVENT_DESKTOP_WINDOW_SET_CLICK = 2904;
	public static final int EVENT_DESKTOP_WINDOW_SET_ENABLE_CLICK = 2905;
	/**
	 * 2906 is not assigned; the window events jump from 2905 to 2907.
	 */
	public static final int EVENT_DESKTOP_WINDOW_UPDATA_CLICK = 2907;
	public static final int EVENT_DESKTOP_WINDOW_GAME_CLICK = 2908;
	public static final int EVENT_DESKTOP_WINDOW_APP_CLICK = 2909;
	public static final int EVENT_DESKTOP_WINDOW_BOUTIQUE_CLICK = 2910;	
	public static final int EVENT_DESKTOP_WINDOW_TOPIC_CLICK = 2911;
	public static final int EVENT_DESKTOP_WINDOW_CARD_BOX_CLICK = 2912;
	public static final int EVENT_DESKTOP_WINDOW_SEARCH_CLICK = 2913;
	
	public static final int EVENT_DESKTOP_WINDOW_APP_DETAIL_CLICK = 2914;
	public static final int EVENT_DESKTOP_WINDOW_GFAN_CLICK = 2915;


	/**
	 * notification
	 */
	public static final int EVENT_ALARM_NOTIFACATION_14_CLICK = 2916;
	/**
	 * The notification ids 2916 to 2919 continue straight on from the last desktop window id,
	 * 2915.
	 */
	public static final int EVENT_ALARM_NOTIFACATION_UPDATA_CLICK = 2917;
	public static final int EVENT_ALARM_NOTIFACATION_OTA_CLICK = 2918;
	public static final int EVENT_DESKTOP_NOTIFACATION_UPDATA_CLICK = 2919;

	/**************************************************************************************
	 * CASE : PAGE PODUCT 应用详情页
	 */
	public static final int EVENT_APPLICATION_DETAIL_CLICK = 2101;
	/**
	 * Product detail events fill 2101 to 2122 without gaps, one id per action, with download
	 * start, finish and cancel as separate ids.
	 */
	public static final int EVENT_APPLICATION_DOWNLOAD_CLICK = 2102;
	public static final int EVENT_APPLICATION_DOWNLOAD_FINISH = 2103;
	public static final int EVENT_APPLICATION_DOWNLOAD_CANCLE = 2104;
	public static final int EVENT_APPLICATION_CATEGORY_CLICK = 2105;
	public static final int EVENT_APPLICATION_OPEN_CLICK = 2106;
	public static final int EVENT_APPLICATION_COMMENT_CLICK = 2107;
	public static final int EVENT_APPLICATION_INSTALL_CLICK = 2108;
	public static final int EVENT_APPLICATION_UNINSTALL_CLICK = 2109;
	public static final int EVENT_APPLICATION_IGNORE_CLICK = 2110;
	public static final int EVENT_APPLICATION_ALL_UPDATE_CLICK = 2111;
	public static final int EVENT_APPLICATION_CHECK_IGNORE_CLICK = 2112;
	public static final int EVENT_APPLICATION_REMOVE_ALL_IGNORE_CLICK = 2113;
	public static final int EVENT_APPLICATION_REMOVE_IGNORE_CLICK = 2114;
	public static final int EVENT_APPLICATION_FAVORITE_CLICK = 2115;
	public static final int EVENT_APPLICATION_PUSH_DOWNLOAD_FINISH = 2116;
	public static final int EVENT_APPLICATION_PUSH_OPEN_CLICK = 2117;
	public static final int EVENT_APPLICAITION_PUSH_NOTIFICATION_CLICK = 2118;
	public static final int EVENT_APPLICATION_FAVORITE_YES_CLICK = 2119;
	public static final int EVENT_APPLICATION_FAVORITE_NO_CLICK = 2120;
	public static final int EVENT_APPLICATION_SHARE_CLICK = 2121;
	public static final int EVENT_APPLICATION_GIFT_CLICK = 2122;
	/**************************************************************************************
	 * event : homepage control;
	 */
	public static final int EVENT_HOME_UPDATE_CLICK = 20001;
	/**************************************************************************************
	 * CASE : RECOMMOND 精品推荐
	 */

	public static final int EVENT_POSITION_PRODUCT_CLICK = 2201;
	/**
	 * Recommend-page events run 2201 to 2206, and 2202 to 2206 all concern the banner.
	 */
	public static final int EVENT_BANNER_CLICK = 2202;
	public static final int EVENT_BANNER_ONSCROLL = 2203;
	public static final int EVENT_BANNER_ADVERT = 2204;
	public static final int EVENT_PASS_BANNER_ADVERT = 2205;
	public static final int EVENT_SHOW_BANNER_ADVERT = 2206;

	/**
	 * 2301 to 2304 are split across declarations: e-book 2303 is listed before topic 2301,
	 * campaign 2302 and card 2304.
	 */
	public static final int EVENT_EBOOK_CLICK = 2303;

	public static final int EVENT_TOPIC_CLICK = 2301;

	public static final int EVENT_CAMPAGIN_CLICK = 2302;

	/**
	 * 2401 and 2402 form a separate small block, declared in reverse order.
	 */
	public static final int EVENT_CATEGORY_CLICK = 2402;

	/**************************************************************************************
	 * CASE : TOPIC 机锋乐
	 */

	public static final int EVENT_REQUIRE_ONEKEY_INSTALL = 2401;

	public static final int EVENT_CARD_CLICK = 2304;

	/**************************************************************************************
	 * CASE : USER_CENTER 用户中心
	 */

	public static final int ENENT_USER_CENTER_REGEISTER_SUCCESS = 2701;
	public static final int ENENT_USER_CENTER_LOGIN_CLICK = 2702;
	public static final int ENENT_USER_CENTER_CHARGE_CLICK = 2703;
	public static final int ENENT_USER_CENTER_PORTRAIT_CLICK = 2704;
	public static final int ENENT_USER_CENTER_FAVORITE_CLICK = 2705;
	public static final int ENENT_USER_CENTER_CAPTURE_CLICK = 2706;
	public static final int ENENT_USER_CENTER_PHOTO_CLICK = 2707;

	/**************************************************************************************
	 * CASE : SEARCH 搜索页
	 */
	public static final int EVENT_SEARCH_CHANG_CLICK = 2801;
	/**
	 * Search events 2801 to 2810 cover tab, button, key-list and item-download clicks for both the
	 * app and annex searches.
	 */
	public static final int EVENT_SEARCH_APP_BUTTON_CLICK = 2802;
	public static final int EVENT_SEARCH_TAG_BUTTON_CLICK = 2803;
	public static final int EVENT_SEARCH_ANNEX_BUTTON_CLICK = 2804;
	public static final int EVENT_SEARCH_ANNEX_ENABLE_CLICK = 2805;
	public static final int EVENT_SEARCH_ANNEX_KEY_LIST_CLICK = 2806;
	public static final int EVENT_SEARCH_APP_KEY_LIST_CLICK = 2807;
	public static final int EVENT_SEARCH_ANNEX_TAB_CLICK = 2808;
	public static final int EVENT_SEARCH_APP_TAB_CLICK = 2809;
	public static final int EVENT_SEARCH_ANNEX_ITEM_DOWNLOAD_CLICK = 2810;

	/**************************************************************************************
	 * CASE : MENU 侧边栏
	 */

	public static final int EVENT_MENU_MANAGER_INSTALLED_CLICK = 2601; // 已安装
	/**
	 * Side menu events run 2601 to 2624 without gaps, and the trailing comments give each entry's
	 * on-screen name.
	 */
	public static final int EVENT_MENU_MANAGER_DOWNLOAING_CLICK = 2602; // 下载中
	public static final int EVENT_MENU_MANAGER_LOCAL_FILE_CLICK = 2603; // 本地文件
	public static final int EVENT_MENU_LOGIN_CLICK = 2604; // 登录
	public static final int EVENT_MENU_CHARGE_CLICK = 2605; // 充值
	public static final int EVENT_MENU_USERCENTER_CLICK = 2606; // 用户中心
	public static final int EVENT_MENU_FEEDBACK_CLICK = 2607; // 意见反馈
	public static final int EVENT_MENU_ABOUT_CLICK = 2608; // 关于
	public static final int EVENT_MENU_UPDATE_CLICK = 2609; // 一键升级
	public static final int EVENT_MENU_CHECKED_UPDATE_CLICK = 2610; // 勾选升级
	public static final int EVENT_MENU_ANDROID_APK_CLICK = 2611; // 安卓APK
	public static final int EVENT_MENU_ANDROID_SPEED_MEMORY_CLICK = 2612;// 一键加速
	public static final int EVENT_MENU_MARK_CLICK = 2613; // 我要评分
	public static final int EVENT_MENU_SETTING_CLICK = 2614; // 设置
	public static final int EVENT_MENU_SHARE_CLICK = 2615; // 分享APK
	public static final int EVENT_MENU_CARD_BOX_CLICK = 2616; // 机锋卡盒子
	public static final int EVENT_MENU_SHARE_DOWNLOAD_CLICK = 2617;
	public static final int EVENT_MENU_SHARE_SUCESS_CLICK = 2618;
	public static final int EVENT_MENU_SHARE_CANCEL_DOWNLOAD_CLICK = 2619;
	public static final int EVENT_MENU_SHARE_INSTALL_CLICK = 2620;
	public static final int EVENT_MENU_CLICK = 2621;
	public static final int EVENT_MENU_EXIT_CLICK = 2622;
	public static final int EVENT_MENU_CHANGE_PWD_CLICK = 2623;
	public static final int EVENT_MENU_GFAN_FORUM_CLICK = 2624;

	/**************************************************************************************
	 * CASE : WINDOW 窗口关闭
	 */
	public static final int EVENT_WINDOW_CLOSE = 6001;

	/***************************************************************************************
	 * APK_MANAGER
	 */

	public static final int EVENT_APK_MANAGE_CHECK_CLICK = 4001;
	/**
	 * APK manager events take 4001 to 4004, and the first two equal the topic list and topic
	 * detail page ids.
	 */
	public static final int EVENT_APK_MANAGE_ALL_CLICK = 4002;
	public static final int EVENT_APK_MANAGE_DELATE_CLICK = 4003;
	public static final int EVENT_APK_MANAGE_STOP_SCAN_CLICK = 4004;
	/**************************************************************************************
	 * CASE : UNINSTALL_APK_DIALOG 删除APK弹出框
	 */

	public static final int EVENT_UNINSTALL_APK_DIALOG_OK_CLICK = 5001;
	/**
	 * The uninstall dialog answers use 5001 and 5002, the same values as the campaign pages. The
	 * lifecycle events that follow use 1001 to 1008, declared starting from 1002, and overlap the
	 * home page ids 1001 to 1007.
	 */
	public static final int EVENT_UNINSTALL_APK_DIALOG_NO_CLICK = 5002;

	/** page damon. */
	/** exit the gfan. */
	public static final int EVENT_GFAN_EXIT = 1002;
	/** upgrade the client. */
	public static final int EVENT_GFAN_UPGRADE = 1003;
	/** begin to use the gfan. */
	public static final int EVENT_GFAN_ENTER = 1001;
	/** Home page started. */
	public static final int EVENT_GFAN_HOME_START = 1004;
	/** installed apk page started. */
	public static final int EVENT_GFAN_MANAGER_START = 1005;
	/** Detail page started. */
	public static final int EVENT_GFAN_DETAIL_START = 1006;
	/** Game speeder */
	public static final int EVENT_GAME_SPEED_START = 1007;
	/** Root install started. */
	public static final int EVENT_ROOT_INSTALL_START = 1008;

}
