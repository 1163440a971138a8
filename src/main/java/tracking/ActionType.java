package tracking;

/**
 * 上报记录的动作
 */
public enum ActionType {
    view, // 浏览
    click, // 点击
    purchase, // 购买
}
