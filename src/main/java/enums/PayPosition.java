/*
 * Three purchase entries, with ordinals 0 to 2 in declaration order.
 */
package enums;

/**
 * 购买入口：单章、批量、整本
 */
public enum PayPosition {
    signle_buy, batch_buy, zenben_buy
}
