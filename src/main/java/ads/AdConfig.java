/*
 * Describes one ad entry that AdPlan.toAdvPosResult turns into an AdItem, using position to pick
 * the slot and source to pick the entry within that slot.
 */
package ads;

import java.io.Serializable;

public class AdConfig implements Serializable{

    private static final long serialVersionUID = 1L;

    private int adSource;
    private String appId;
    private int adPosition;

    private String adId;

    private int weight;
    /**
     * Starts true, so an entry never marked closed keeps its configured weight in AdPlan.
     */
    private boolean isOpen = true;

    public int getAdPosition() {
        return adPosition;
    }

    public int getAdSource() {
        return adSource;
    }

    public String getAppId() {
        return appId;
    }
    public String getAdId() {
        return adId;
    }
    public int getWeight() {
        return weight;
    }

    public boolean isOpen() {
        return isOpen;
    }
}
