/*
 * Carries an ad plan made of two visibility flags, a list of AdConfig entries and a list of
 * operating banner items. toAdvPosResult turns the flat config list into an AdPlacements whose
 * slots each hold up to three AdItem entries, one per source. AdSlot2.calc later picks among those
 * entries by weight. isResult and setResult treat the two flags as a single switch.
 */
package ads;

import com.pelverix.model.BannerItem2;

import java.io.Serializable;
import java.util.List;

public class AdPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags must be true for isResult, and setResult always writes them together.
     */
    private boolean isOpen;
    private boolean isShow;

    /**
     * Input to toAdvPosResult; when it is null or empty, that method returns null.
     */
    private List<AdConfig> configs;
    /**
     * Returned as stored by getOperateAds; toAdvPosResult does not read it.
     */
    private List<BannerItem2> operateAds;

    /**
     * True only when isOpen and isShow are both set; for example, open true with show false gives
     * false.
     */
    public boolean isResult() {
        return isShow&&isOpen;
    }

    /**
     * Sets both flags to the same value, so isResult afterwards returns exactly the value passed
     * in.
     */
    public void setResult(boolean open) {
        isOpen = open;
        isShow=open;
    }

    /**
     * Maps each AdConfig to a slot by position code and to an entry within that slot by source
     * code. It returns null rather than an empty placement set when there are no configs, so
     * callers must check for null. For example, configs {position 1, source 2} and {position 12,
     * source 0} fill banner's adTt and readTopBanner's adGdt and leave every other entry null.
     */
    public AdPlacements toAdvPosResult() {
        if (configs == null || configs.size() == 0) {
            return null;
        }
        // Every slot is created first, so the getters in the loop below never return null,
        // whatever positions the configs use.
        AdPlacements advPosResult = new AdPlacements();
        advPosResult.setKaiPin(new AdSlot2());
        advPosResult.setKaiPin2(new AdSlot2());
        advPosResult.setVideoPage(new AdSlot2());
        advPosResult.setVideoReward(new AdSlot2());
        advPosResult.setVideoFreeReadReward(new AdSlot2());
        advPosResult.setBanner(new AdSlot2());
        advPosResult.setReadTopBanner(new AdSlot2());
        advPosResult.setChapterEnd(new AdSlot2());
        advPosResult.setPage(new AdSlot2());
        advPosResult.setChapterContent(new AdSlot2());
        advPosResult.setBookShelfBanner(new AdSlot2());
        advPosResult.setBookShelfMF(new AdSlot2());
        advPosResult.setBookShelfBD(new AdSlot2());
        advPosResult.setBookCity_banner(new AdSlot2());
        advPosResult.setBookCity_card(new AdSlot2());
        advPosResult.setBookCity_notice(new AdSlot2());
        advPosResult.setBookDetail(new AdSlot2());
        advPosResult.setBookSearch_result(new AdSlot2());
        advPosResult.setBookListAd(new AdSlot2());
        advPosResult.setUnlockChapterVideo(new AdSlot2());
        // Each config gets its own AdItem. A config whose position or source matches no branch
        // below builds an item that is dropped; for example, position 3 or source 5 places
        // nothing.
        for (AdConfig dto : configs) {
            // Kept for the banner branch, which appends ids to an entry's list.
            String adId = dto.getAdId();
            AdItem tmsItem = new AdItem();
            tmsItem.setAdId(dto.getAdId());
            tmsItem.setAppId(dto.getAppId());

            if(com.pelverix.model.AppConfig.isDebugModel()){
            }
            {
                // A closed config still gets its slot entry but with weight 0, so AdSlot2.calc
                // never picks it; an open config keeps its configured weight.
                if (dto.isOpen()) {
                    tmsItem.setWeight(dto.getWeight());
                } else {
                    tmsItem.setWeight(0);
                }
            }
            // ad source: 0 = gdt, 1 = baidu, 2 = tt
            if (dto.getAdPosition() == 0) {
                // In single-entry slots, a later config with the same position and source replaces
                // the earlier entry, so with two position 0, source 0 configs only the second
                // survives.
                if (dto.getAdSource() == 0) {
                    advPosResult.getKaiPin().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getKaiPin().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getKaiPin().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 1) {
                // The banner slot gathers several ad ids per source. The first config for a source
                // becomes the entry, after adding its own adId. Later configs for that source only
                // add their adId to the existing entry, so their appId and weight are not used.
                // For example, three source 0 banner configs with ids a, b and c leave one adGdt
                // entry with the first config's weight and the ids a, b and c added in that order.
                AdSlot2 pos = advPosResult.getBanner();
                if (dto.getAdSource() == 0) {
                    if (pos.getAdGdt() != null) {
                        pos.getAdGdt().addAdIdToLst(adId);
                    } else {
                        pos.setAdGdt(tmsItem.addAdIdToLst(adId));
                    }
                } else if (dto.getAdSource() == 1) {
                    if (pos.getAdBaiDu() != null) {
                        pos.getAdBaiDu().addAdIdToLst(adId);
                    } else {
                        pos.setAdBaiDu(tmsItem.addAdIdToLst(adId));
                    }
                } else if (dto.getAdSource() == 2) {
                    if (pos.getAdTt() != null) {
                        pos.getAdTt().addAdIdToLst(adId);
                    } else {
                        pos.setAdTt(tmsItem.addAdIdToLst(adId));
                    }
                }
            } else if (dto.getAdPosition() == 2) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getChapterEnd().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getChapterEnd().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getChapterEnd().setAdTt(tmsItem);
                }
            }
            else if (dto.getAdPosition() == 4) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getChapterContent().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getChapterContent().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getChapterContent().setAdTt(tmsItem);
                }
            }
            else if (dto.getAdPosition() == 5) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookShelfBD().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookShelfBD().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookShelfBD().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 6) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookShelfMF().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookShelfMF().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookShelfMF().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 7) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookShelfBanner().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookShelfBanner().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookShelfBanner().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 8) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookCity_banner().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookCity_banner().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookCity_banner().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 9) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookCity_notice().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookCity_notice().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookCity_notice().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 10) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookCity_card().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookCity_card().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookCity_card().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 11) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookDetail().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookDetail().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookDetail().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 12) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getReadTopBanner().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getReadTopBanner().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getReadTopBanner().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 13) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookListAd().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookListAd().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookListAd().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 14) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getBookSearch_result().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getBookSearch_result().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getBookSearch_result().setAdTt(tmsItem);
                }
            } else if (dto.getAdPosition() == 17) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getPage().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getPage().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getPage().setAdTt(tmsItem);
                }
            }

            // Positions 18 and above use separate if statements instead of the else-if chain, but
            // a config has one position, so at most one slot still receives its item.
            if (dto.getAdPosition() == 18) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getVideoPage().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getVideoPage().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getVideoPage().setAdTt(tmsItem);
                }
            }
            if (dto.getAdPosition() == 19) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getVideoReward().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getVideoReward().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getVideoReward().setAdTt(tmsItem);
                }
            }
            if (dto.getAdPosition() == 20) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getKaiPin2().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getKaiPin2().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getKaiPin2().setAdTt(tmsItem);
                }
            }
            if (dto.getAdPosition() == 21) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getVideoFreeReadReward().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getVideoFreeReadReward().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getVideoFreeReadReward().setAdTt(tmsItem);
                }
            }
            // Position 22, like 3, 15 and 16, has no branch, so configs with these positions are
            // ignored.
            if (dto.getAdPosition() == 23) {
                if (dto.getAdSource() == 0) {
                    advPosResult.getUnlockChapterVideo().setAdGdt(tmsItem);
                } else if (dto.getAdSource() == 1) {
                    advPosResult.getUnlockChapterVideo().setAdBaiDu(tmsItem);
                } else if (dto.getAdSource() == 2) {
                    advPosResult.getUnlockChapterVideo().setAdTt(tmsItem);
                }
            }
        }
        // Slots with no matching config stay as empty AdSlot2 objects, and their calc reports
        // AdPlatform.none.
        return advPosResult;
    }

    public List<BannerItem2> getOperateAds() {
        return operateAds;
    }
}
