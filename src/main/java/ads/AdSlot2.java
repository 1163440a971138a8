/*
 * Holds up to three candidate ad entries for one location, one per source, and picks one of them
 * at random in proportion to its weight. calc returns an AdSelection that pairs the chosen AdItem
 * with the AdPlatform value matching the field it came from. When nothing is usable, it returns
 * AdPlatform.none with no item.
 */
package ads;

import com.ads.mediation.AdPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdSlot2 implements Serializable {

    private static final long serialVersionUID = 1L;
    private AdItem adGdt;
    private AdItem adTt;
    private AdItem adBaiDu;

    public AdItem getAdBaiDu() {
        return adBaiDu;
    }

    public void setAdBaiDu(AdItem adBaiDu) {
        this.adBaiDu = adBaiDu;
    }

    public AdItem getAdGdt() {
        return adGdt;
    }

    public void setAdGdt(AdItem adGdt) {
        this.adGdt = adGdt;
    }

    public AdItem getAdTt() {
        return adTt;
    }

    public void setAdTt(AdItem adTt) {
        this.adTt = adTt;
    }

    public AdSelection calc() {
        AdSelection selection = new AdSelection();
        selection.setAdv_type(AdPlatform.none);

        // Only non-null entries whose isValid holds take part, in the fixed order gdt, baidu, tt,
        // which sets how the number range is split among them.
        List<AdItem> canUseList = new ArrayList<AdItem>();
        if (adGdt != null && adGdt.isValid()) {
            canUseList.add(adGdt);
        }
        if (adBaiDu != null && adBaiDu.isValid()) {
            canUseList.add(adBaiDu);
        }
        if (adTt != null && adTt.isValid()) {
            canUseList.add(adTt);
        }
        if (canUseList.size() == 0) {
            return selection;
        }

        int weightCount = 0;
        for (AdItem pos : canUseList) {
            weightCount += pos.getWeight();
        }
        // nextInt needs a positive bound, so the usable entries' weights must sum to more than 0;
        // pc then falls in the range 1 to weightCount.
        int pc = new Random().nextInt(weightCount) + 1;
        int t = 0;
        AdItem tempAdv = null;
        AdPlatform platform = AdPlatform.none;
        // Walks the cumulative weights until they reach pc. With weights 30, 50 and 20, pc 45
        // passes 30 and is reached at 80, so the second entry is picked; each entry wins with
        // chance weight divided by the total.
        for (AdItem pos : canUseList) {
            t += pos.getWeight();
            if (t >= pc) {
                tempAdv = pos;
                // An identity comparison maps the chosen item back to its field to set the
                // platform.
                if (pos == adGdt) {
                    platform = AdPlatform.gdt;
                } else if (pos == adBaiDu) {
                    platform = AdPlatform.bai_du;
                } else if (pos == adTt) {
                    platform = AdPlatform.tt;
                }
                break;
            }
        }
        selection.setAdvPos(tempAdv);
        selection.setAdv_type(platform);
        return selection;
    }

    public static class AdSelection {

        private AdItem advPos;
        private AdPlatform adv_type;

        public AdPlatform getAdv_type() {
            return adv_type;
        }

        public void setAdv_type(AdPlatform adv_type) {
            this.adv_type = adv_type;
        }

        public AdItem getAdvPos() {
            return advPos;
        }

        public void setAdvPos(AdItem advPos) {
            this.advPos = advPos;
        }
    }


}
