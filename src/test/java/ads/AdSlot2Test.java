/*
 * Checks the weighted draw of AdSlot2 placements built from JSON ad plans. placements parses an
 * open, shown plan with Gson and converts it, and each test draws from one slot many times or once
 * to see which platform and ad id come out.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ads.mediation.AdPlatform;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdSlot2Test {

    private static AdPlacements placements(String configs) {
        // Gson's fromJson parses leniently, so the unquoted keys and single-quoted values are
        // accepted.
        return new Gson().fromJson("{isOpen:true,isShow:true,configs:[" + configs + "]}", AdPlan.class).toAdvPosResult();
    }

    @Test
    public void drawFollowsTheWeightsAndSkipsClosedConfigs() {
        // Only t1 comes out for getKaiPin, so the open position 0 config with source 2 is the
        // splash; gdt g2 and tt t2 share position 2, which getChapterEnd draws from.
        AdPlacements p = placements(
                "{adPosition:0,adSource:0,appId:'g',adId:'g1',weight:5,isOpen:false},"
                        + "{adPosition:0,adSource:2,appId:'t',adId:'t1',weight:5},"
                        + "{adPosition:2,adSource:0,appId:'g',adId:'g2',weight:1},"
                        + "{adPosition:2,adSource:2,appId:'t',adId:'t2',weight:3}");
        Set<AdPlatform> chapterEnd = EnumSet.noneOf(AdPlatform.class);
        // With weights 1 and 3, missing gdt in 200 draws has chance 0.75^200, so both platforms
        // are expected to appear.
        for (int i = 0; i < 200; i++) {
            AdSlot2.AdSelection splash = p.getKaiPin().calc();
            assertEquals(AdPlatform.tt, splash.getAdv_type());
            assertEquals("t1", splash.getAdvPos().getAdId());
            chapterEnd.add(p.getChapterEnd().calc().getAdv_type());
        }
        assertEquals(EnumSet.of(AdPlatform.gdt, AdPlatform.tt), chapterEnd);
    }

    @Test
    public void allZeroWeightsDrawNothing() {
        // The gdt config has weight 0 and the tt one is closed, so nothing in this slot can be
        // drawn.
        AdPlacements p = placements(
                "{adPosition:4,adSource:0,appId:'g',adId:'g1',weight:0},"
                        + "{adPosition:4,adSource:2,appId:'t',adId:'t1',weight:3,isOpen:false}");
        AdSlot2.AdSelection selection = p.getChapterContent().calc();
        assertEquals(AdPlatform.none, selection.getAdv_type());
        assertNull(selection.getAdvPos());
        // getPage has no config in this plan at all and also yields none.
        assertTrue(p.getPage().calc().getAdv_type() == AdPlatform.none);
    }
}
