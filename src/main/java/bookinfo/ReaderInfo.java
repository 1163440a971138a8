/*
 * Wraps the server's discount for the reader. Callers must null-check getDiscount and then call
 * isValid before using the discount.
 */
package bookinfo;

import java.io.Serializable;

/**
 * 服务器给读者的信息：当前的折扣
 */
public class ReaderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Discount discount;

    /**
     * @return 折扣，没有时为 null
     */
    public Discount getDiscount() {
        return discount;
    }
}
