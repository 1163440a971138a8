package ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One platform's entry in an ad slot: the platform's app id, the ad id and the weight with which
 * AdSlot2.calc draws it. The banner slot also collects further ad ids of the same platform.
 */
public class AdItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String adId;
    private int weight;
    private List<String> adIdLst = new ArrayList<String>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Appends an ad id and returns this item, so it can be set in the same expression.
     */
    public AdItem addAdIdToLst(String adId) {
        adIdLst.add(adId);
        return this;
    }

    /**
     * Usable for a draw: app id and ad id given and a weight above 0. A closed config (weight 0)
     * is never drawn, and a slot whose items all weigh 0 draws nothing.
     */
    public boolean isValid() {
        return appId != null && appId.trim().length() > 0
                && adId != null && adId.trim().length() > 0
                && weight > 0;
    }

    /**
     * @return 同一广告位可轮换的多个广告id
     */
    public List<String> getAdIdLst() {
        return adIdLst;
    }
}
