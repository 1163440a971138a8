/*
 * Four load states, with ordinals 0 to 3 in declaration order.
 */
package enums;

/**
 * 加载状态
 */
public enum LoadStatus {
    IDLE, LOADING, SUC, FAIL
}
