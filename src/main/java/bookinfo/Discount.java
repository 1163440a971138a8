/*
 * Holds a percentage rate and an end time in epoch milliseconds. Nothing in this class sets them.
 */
package bookinfo;

import java.io.Serializable;

/**
 * 给读者的折扣：折扣（百分数）与截止时间（毫秒）
 */
public class Discount implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rate;

    private long endTime;

    /**
     * @return 折扣在 1..99 之间且没有过期
     */
    public boolean isValid() {
        // A rate of 0 or 100 is invalid. The time is checked against the device clock, so an
        // endTime that has already passed makes even rate 80 invalid.
        return rate > 0 && rate < 100 && endTime > System.currentTimeMillis();
    }
}
