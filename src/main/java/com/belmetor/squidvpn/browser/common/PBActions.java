/*
 * Holds only public static final String keys for named actions. Each value is its constant's name
 * in lower case, for example SEARCH_CLEAR is "search_clear". Because the names differ, so do all
 * the values, and pairs such as NEW_TAB and HOME_NEW_TAB, or CLEAR_CACHE and MENU_CLEAR_CACHE, are
 * separate keys. Renaming a constant does not change its string unless the value is edited too.
 */
package com.belmetor.squidvpn.browser.common;

/**
 * Declares no methods or state, so it only groups the constants.
 */
public class PBActions
{
    /**
     * 主页
     */
    public static final String HOME = "home";

    /**
     * 服务器界面
     */
    public static final String SERVERS = "servers";

    /**
     * 浏览器主页菜单
     */
    public static final String MENU = "menu";

    /**
     * 书签
     */
    public static final String BOOKMARKS = "bookmarks";

    /**
     * 地址输入区域
     */
    public static final String ADDRESS_BAR = "address_bar";

    /**
     * 搜索输入框
     */
    public static final String SEARCH_BAR = "search_bar";

    /**
     * 点击搜索框进入搜索界面
     */
    public static final String SEARCH_CLICK = "search_click";

    /**
     * 清空搜索框
     */
    public static final String SEARCH_CLEAR = "search_clear";

    /**
     * Has no description here; like every key in the class, its value is the constant's name in
     * lower case.
     */
    public static final String ADDRESS_CANCEL = "address_cancel";

    /**
     * 添加收藏
     */
    public static final String COLLECT_ADD = "collect_add";

    /**
     * 取消添加收藏
     */
    public static final String COLLECT_CANCEL = "collect_cancel";

    /**
     * 编辑收藏
     */
    public static final String EDIT_COLLECT_SHOW = "edit_collect_show";

    /**
     * 关闭编辑收藏
     */
    public static final String COLLECTED_CLOSE = "collected_close";

    /**
     * 编辑收藏内容
     */
    public static final String COLLECTED_EDIT = "collected_edit";

    /**
     * 收藏帮助
     */
    public static final String COLLECTED_TIPS = "collected_tips";

    /**
     * 新增标签
     */
    public static final String NEW_TAB = "new_tab";

    /**
     * 新增标签
     */
    public static final String ADD_TAB = "add_tab";

    /**
     * 添加更多
     */
    public static final String ADD_OTHER = "add_other";

    /**
     * Also has no description; its value differs from SWITCH_TAB only by the trailing "_ad", so
     * each can be matched separately.
     */
    public static final String SWITCH_TAB_AD = "switch_tab_ad";

    /**
     * 切换标签
     */
    public static final String SWITCH_TAB = "switch_tab";

    /**
     * 移除标签
     */
    public static final String REMOVE_TAB = "remove_tab";

    /**
     * 清空网页
     */
    public static final String CLEAR_TAB = "clear_tab";

    /**
     * 关闭补充键盘
     */
    public static final String KEY_CLOSE = "key_close";

    /**
     * 退出关闭
     */
    public static final String QUIT_CLOSE = "quit_close";

    /**
     * 书签界面操作
     */
    public static final String BOOKMARKS_OPER = "bookmarks_oper";

    /**
     * 书签编辑
     */
    public static final String BOOKMARKS_EDIT = "bookmarks_edit";

    /**
     * 书签置顶
     */
    public static final String BOOKMARKS_TOP = "bookmarks_top";

    /**
     * 书签删除
     */
    public static final String BOOKMARKS_DEL = "bookmarks_del";

    /**
     * 清空书签
     */
    public static final String BOOKMARKS_CLEAR = "bookmarks_clear";

    /**
     * 网页打开
     */
    public static final String OPEN = "open";

    /**
     * 网页刷新
     */
    public static final String REFRESH = "refresh";

    /**
     * 网页返回
     */
    public static final String PRE_BACK = "pre_back";

    /**
     * 网页左右滑动后返回
     */
    public static final String SLIDE_BACK = "slide_back";

    /**
     * 网页左右滑动后前进
     */
    public static final String SLIDE_FORWARD = "slide_forward";

    /**
     * 网页预览功能
     */
    public static final String PREVIEW = "preview";

    /**
     * 网页访问其它的
     */
    public static final String OTHER = "other";

    /**
     * Also has no description; its value follows the same lower-case naming as the other keys.
     */
    public static final String LIMIT_TAB = "limit_tab";

    /**
     * 浏览器主页菜单新建标签
     */
    public static final String HOME_NEW_TAB = "home_new_tab";

    /**
     * 浏览器主页菜单清除缓存
     */
    public static final String CLEAR_CACHE = "clear_cache";

    /**
     * 菜单清除缓存
     */
    public static final String MENU_CLEAR_CACHE = "menu_clear_cache";

    /**
     * 打开举报地址
     */
    public static final String REPORT_OPEN = "report_open";
}
