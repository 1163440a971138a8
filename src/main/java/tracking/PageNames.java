/*
 * Maps page identifiers and Activity class names to the text used in reports. Two static tables
 * are filled once when the class loads. texts maps AppPage constant names to Chinese labels, and
 * classPages maps Activity simple names to AppPage names. getPageTextByAuto and getPage return
 * null only for null input; otherwise an unknown input comes back unchanged, with getPage cutting
 * it to a simple name first.
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面标识与其上报文字（取自 AppPage 的注释）
 */
public class PageNames {

    /**
     * Keys are AppPage.name() values, so each key is the constant's own spelling, for example
     * "shu_jia".
     */
    private static final Map<String, String> texts = new HashMap<>();

    static {
        texts.put(AppPage.launcher.name(), "启动界面");
        texts.put(AppPage.background.name(), "后台切换");
        texts.put(AppPage.page_self.name(), "我的tab页面");
        texts.put(AppPage.page_end.name(), "我的tab页面>底部页面");
        texts.put(AppPage.ge_ren_zhong_xin.name(), "个人中心");
        texts.put(AppPage.login.name(), "登录");
        texts.put(AppPage.tui_song.name(), "推送");
        texts.put(AppPage.kai_pin.name(), "开屏");
        texts.put(AppPage.shu_jia.name(), "书架");
        texts.put(AppPage.qian_dao.name(), "签到");
        texts.put(AppPage.qian_dao_tui_jian.name(), "签到>推荐");
        texts.put(AppPage.jin_xuan.name(), "精选");
        texts.put(AppPage.mian_fei.name(), "免费");
        texts.put(AppPage.xin_yuan_shu_dan.name(), "心愿书单");
        texts.put(AppPage.xiang_qing.name(), "详情");
        texts.put(AppPage.yu_du.name(), "阅读");
        texts.put(AppPage.pub_book_list.name(), "公版书列表");
        texts.put(AppPage.man_hua_yu_du.name(), "漫画阅读");
        texts.put(AppPage.fen_lei.name(), "分类");
        texts.put(AppPage.tan_chuang.name(), "弹窗");
        texts.put(AppPage.jin_ri_bi_du.name(), "今日必读");
        texts.put(AppPage.shou_suo_jie_guo.name(), "搜索结果");
        texts.put(AppPage.shou_suo_lian_xiang.name(), "搜索联想");
        texts.put(AppPage.shou_suo.name(), "搜索");
        texts.put(AppPage.shu_dan_xiang_qing.name(), "书单详情");
        texts.put(AppPage.vip_shu_ku.name(), "vip书库");
        texts.put(AppPage.vip_zhu_ye.name(), "vip主页");
        texts.put(AppPage.vip_open.name(), "vip开通");
        texts.put(AppPage.xiao_xi_zhong_xin.name(), "消息中心");
        texts.put(AppPage.shu_ku.name(), "书库");
        texts.put(AppPage.fa_xian.name(), "发现");
        texts.put(AppPage.main.name(), "主页");
        texts.put(AppPage.h5.name(), "h5页面");
        texts.put(AppPage.xin_shou_ren_wu.name(), "新手任务");
        texts.put(AppPage.jin_ri_bi_du_added_for_book_shelf.name(), "书架上的今日必读");
        texts.put(AppPage.widget.name(), "桌面小部件");
        texts.put(AppPage.zuo_zhe_zhu_ye.name(), "作者主页");
        texts.put(AppPage.mfyd_banner_advert.name(), "免费阅读的banner广告位");
        texts.put(AppPage.ke_hu_duan_yao_qing_ye.name(), "客户端邀请页");
        texts.put(AppPage.my_book_reading_record.name(), "我的阅读记录页面");
        texts.put(AppPage.book_feed_pool.name(), "书荒池");
        texts.put(AppPage.screen_shot_window.name(), "截屏弹窗");
        texts.put(AppPage.qi_dong_fang_shi.name(), "启动方式");
    }

    /**
     * @return 页面标识对应的文字；不是已知标识时原样返回
     */
    public static String getPageTextByAuto(String page) {
        // Null in gives null out, rather than the fallback to the input used for unknown strings.
        if (page == null) {
            return null;
        }
        String text = texts.get(page);
        // For example, "shu_jia" gives "书架", while an unknown "foo" is returned as "foo".
        return text != null ? text : page;
    }

    /**
     * 界面（按类的简单名）对应的页面标识
     */
    private static final Map<String, String> classPages = new HashMap<>();

    static {
        classPages.put("GuideActivity", AppPage.launcher.name());
        classPages.put("MainActivity", AppPage.main.name());
        classPages.put("BookDetailsActivity", AppPage.xiang_qing.name());
        classPages.put("BookReadingActivityNew", AppPage.yu_du.name());
        // Both comic reader Activities report the same page, man_hua_yu_du.
        classPages.put("CartoonReadingActivity", AppPage.man_hua_yu_du.name());
        classPages.put("CartoonReadingH5Activity", AppPage.man_hua_yu_du.name());
        classPages.put("BookSearchActivity", AppPage.shou_suo.name());
        classPages.put("LoginActivityNew", AppPage.login.name());
        classPages.put("SignDetailActivity", AppPage.qian_dao.name());
        classPages.put("FreeLimitActivity", AppPage.mian_fei.name());
        classPages.put("TodayReadingActivity", AppPage.jin_ri_bi_du.name());
        classPages.put("MyReadingRecordActivity", AppPage.my_book_reading_record.name());
        classPages.put("BookFeedListActivity", AppPage.book_feed_pool.name());
        classPages.put("SpecialBookDetailsActivity", AppPage.shu_dan_xiang_qing.name());
        classPages.put("VIPZoneActivity", AppPage.vip_zhu_ye.name());
        // recharge, signle_buy and pian_hao_xuan_zhe have no entry in texts, so getPageTextByAuto
        // returns these names unchanged.
        classPages.put("R1Activity", AppPage.recharge.name());
        classPages.put("SignleBuyActivity", AppPage.signle_buy.name());
        classPages.put("PreferenceChoiceActivityNew", AppPage.pian_hao_xuan_zhe.name());
        classPages.put("WebViewActivity", AppPage.h5.name());
    }

    /**
     * @param clsName 界面的类名
     * @return 界面的页面标识；不认得的界面为类的简单名
     */
    public static String getPage(String clsName) {
        if (clsName == null) {
            return null;
        }
        // When the name has no dot, lastIndexOf returns -1 and the substring starts at 0, so the
        // whole name is kept.
        String simple = clsName.substring(clsName.lastIndexOf('.') + 1);
        int inner = simple.indexOf('$');
        // The test is > 0, not >= 0, so a name that starts with "$" is kept whole. For example,
        // "a.b.MainActivity$1" becomes "MainActivity$1", then "MainActivity", then "main".
        if (inner > 0) {
            simple = simple.substring(0, inner);
        }
        String page = classPages.get(simple);
        // An Activity missing from classPages reports its simple name, so "x.FooActivity" gives
        // "FooActivity".
        return page != null ? page : simple;
    }
}
