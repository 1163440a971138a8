/*
 * Holds one award: its type code, its days, count and coupon numbers, its name, image and expiry
 * text, and optional book and landing data. Every field except bookInfo is read-only.
 */
package ads;

import com.pelverix.model.LandInfo;
import com.pelverix.model.BookDetail;

import java.io.Serializable;

public class AwardItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int awardType;
    private int days;
    private int count;
    private int coupon;
    private String name;
    private String img;
    private String expire;
    private String bookId;

    private BookDetail bookInfo;
    private LandInfo land;

    public String getName() {
        return name;
    }

    public String getImg(){
        return img;
    }

    public String getExpire() {
        return expire;
    }

    public int getAwardType() {
        return awardType;
    }

    public LandInfo getLand() {
        return land;
    }

    public int getCount() {
        return count;
    }

    public int getCoupon() {
        return coupon;
    }

    public String getBookId() {
        return bookId;
    }

    public int getDays() {
        return days;
    }

    public BookDetail getBookInfo() {
        return bookInfo;
    }

    /**
     * bookInfo is the one field with a setter, so book details can be attached after the rest of
     * the award is filled.
     */
    public void setBookInfo(BookDetail bookInfo) {
        this.bookInfo = bookInfo;
    }
}
