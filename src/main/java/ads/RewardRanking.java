/*
 * Holds reward ranking data: the current rank, totals of awarding users and coins, user icons as
 * strings, and a gift list, all exposed read-only.
 */
package ads;

import com.pelverix.model.GiftItem;

import java.io.Serializable;
import java.util.List;

public class RewardRanking implements Serializable {

    private static final long serialVersionUID = 1L;

    private int ranking;

    private int awardUserTotal;

    private int awardCoinTotal;

    private List<String> awardUserIcons;

    private List<GiftItem> gifts;

    public int getRanking() {
        return ranking;
    }

    public int getAwardUserTotal() {
        return awardUserTotal;
    }

    public int getAwardCoinTotal() {
        return awardCoinTotal;
    }

    public List<String> getAwardUserIcons() {
        return awardUserIcons;
    }

    public List<GiftItem> getGifts() {
        return gifts;
    }
}
