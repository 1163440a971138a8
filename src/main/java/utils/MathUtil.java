/*
 * Rounds half-up to two decimals and returns a Float, for example 2.345 gives 2.35 and 2.344 gives
 * 2.34.
 */
package utils;

import java.math.BigDecimal;

/**
 * 数字格式
 */
public class MathUtil {

    /**
     * @return 保留两位小数（四舍五入）
     */
    public static Float formatNumber(double value) {
        return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
