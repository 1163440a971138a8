package tracking;

/**
 * Page identifiers for tracking records. A constant's name() is its string form, so renaming one
 * changes that string. Entries without a trailing comment carry no description here. Their meaning
 * comes only from where they are used.
 */
public enum AppPage {

    launcher, // 启动界面
    background, // 后台切换
    page_self, // 我的tab页面
    page_end, // 我的tab页面>底部页面
    ge_ren_zhong_xin, // 个人中心
    login, // 登录
    tui_song, // 推送
    kai_pin, // 开屏
    shu_jia, // 书架
    qian_dao, // 签到
    qian_dao_tui_jian, // 签到>推荐
    jin_xuan, // 精选
    mian_fei, // 免费
    xin_yuan_shu_dan, // 心愿书单
    xiang_qing, // 详情
    yu_du, //阅读
    pub_book_list, //公版书列表
    man_hua_yu_du, // 漫画阅读
    fen_lei, // 分类
    tan_chuang, // 弹窗
    jin_ri_bi_du, // 今日必读
    shou_suo_jie_guo, // 搜索结果
    shou_suo_lian_xiang, // 搜索联想
    shou_suo, // 搜索
    shu_dan_xiang_qing, // 书单详情
    vip_shu_ku, // vip书库
    vip_zhu_ye, // vip主页
    vip_open, // vip开通
    xiao_xi_zhong_xin, // 消息中心
    yun_shu_jia_fen_lei,
    shu_ku, // 书库
    fa_xian, // 发现
    main, // 主页
    h5, // h5页面
    xin_shou_ren_wu, // 新手任务
    jin_ri_bi_du_added_for_book_shelf, // 书架上的今日必读
    shu_wei_tui_jiang,
    widget, // 桌面小部件
    zuo_zhe_zhu_ye, // 作者主页

    recharge,
    recharge_dialog,
    signle_buy,
    mfyd_banner_advert,//免费阅读的banner广告位
    batch_buy_dialog,

    ting_shu_bo_fang,
    bo_fang_lie_biao,
    ting_shu_bo_fang_ye_xuan_fu_ru_kou,
    ke_hu_duan_yao_qing_ye,//客户端邀请页
    shequ,
    wo_de_jin_dou,
    zhao_shu_shen_qi,
    pian_hao_xuan_zhe,
    sou_suo_pi_pei_shang_chuan_shu_lie_biao,
    ge_ren_zhu_ye,
    si_ren_shu_ku,
    single_chat,
    xuan_ze_shu_you,
    signle_buy_new,
    exit_app,
    my_book_reading_record,//我的阅读记录页面
    book_feed_pool, //书荒池
    screen_shot_window, //截屏弹窗
    qi_dong_fang_shi, //启动方式

}
