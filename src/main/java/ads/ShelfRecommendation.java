/*
 * Pairs two RecommendItem values, info and shelfTag, both read-only and null until filled.
 */
package ads;

import java.io.Serializable;

public class ShelfRecommendation implements Serializable {

    private static final long serialVersionUID = 1L;
    private RecommendItem info;
    private RecommendItem shelfTag;

    public RecommendItem getInfo() {
        return info;
    }

    public RecommendItem getShelfTag() {
        return shelfTag;
    }

}
