/*
 * Groups one AdSlot2 per ad location plus an update timestamp. AdPlan.toAdvPosResult creates every
 * slot before filling them, so a result built there never holds a null slot. Each slot field is
 * filled from configs carrying the position code noted on it.
 */
package ads;

import java.io.Serializable;

public class AdPlacements implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled from configs with position code 0; each source has one entry, and the last matching
     * config wins.
     */
    private AdSlot2 kaiPin;
    /**
     * Filled from configs with position code 20.
     */
    private AdSlot2 kaiPin2;
    /**
     * Filled from configs with position code 1; the only slot where repeated configs for one
     * source add their ad ids to a list instead of replacing the entry.
     */
    private AdSlot2 banner;
    /**
     * Filled from configs with position code 2.
     */
    private AdSlot2 chapterEnd;
    /**
     * Filled from configs with position code 17.
     */
    private AdSlot2 page;
    /**
     * Filled from configs with position code 11.
     */
    private AdSlot2 bookDetail;
    /**
     * Filled from configs with position code 8.
     */
    private AdSlot2 bookCity_banner;
    /**
     * Filled from configs with position code 9.
     */
    private AdSlot2 bookCity_notice;
    /**
     * Filled from configs with position code 10.
     */
    private AdSlot2 bookCity_card;
    /**
     * Filled from configs with position code 5.
     */
    private AdSlot2 bookShelfBD;
    /**
     * Filled from configs with position code 6.
     */
    private AdSlot2 bookShelfMF;
    /**
     * Filled from configs with position code 7.
     */
    private AdSlot2 bookShelfBanner;
    /**
     * Filled from configs with position code 4.
     */
    private AdSlot2 chapterContent;
    /**
     * Filled from configs with position code 14.
     */
    private AdSlot2 bookSearch_result;
    /**
     * Filled from configs with position code 12.
     */
    private AdSlot2 readTopBanner;
    /**
     * Filled from configs with position code 13.
     */
    private AdSlot2 bookListAd;
    /**
     * Filled from configs with position code 23.
     */
    private AdSlot2 unlockChapterVideo;
    /**
     * Filled from configs with position code 19.
     */
    private AdSlot2 videoReward;
    /**
     * Filled from configs with position code 21.
     */
    private AdSlot2 videoFreeReadReward;
    /**
     * Filled from configs with position code 18.
     */
    private AdSlot2 videoPage;
    /**
     * AdPlan.toAdvPosResult leaves this at 0; callers set it through setUpdateTime.
     */
    private long updateTime;

    public AdSlot2 getKaiPin() {
        return kaiPin;
    }

    public void setKaiPin(AdSlot2 kaiPin) {
        this.kaiPin = kaiPin;
    }

    public AdSlot2 getBanner() {
        return banner;
    }

    public void setBanner(AdSlot2 banner) {
        this.banner = banner;
    }

    public AdSlot2 getChapterEnd() {
        return chapterEnd;
    }

    public void setChapterEnd(AdSlot2 chapterEnd) {
        this.chapterEnd = chapterEnd;
    }

    public AdSlot2 getPage() {
        return page;
    }

    public void setPage(AdSlot2 page) {
        this.page = page;
    }

    public AdSlot2 getBookDetail() {
        return bookDetail;
    }

    public void setBookDetail(AdSlot2 bookDetail) {
        this.bookDetail = bookDetail;
    }

    public AdSlot2 getBookCity_banner() {
        return bookCity_banner;
    }

    public void setBookCity_banner(AdSlot2 bookCity_banner) {
        this.bookCity_banner = bookCity_banner;
    }

    public AdSlot2 getBookCity_notice() {
        return bookCity_notice;
    }

    public void setBookCity_notice(AdSlot2 bookCity_notice) {
        this.bookCity_notice = bookCity_notice;
    }

    public AdSlot2 getBookCity_card() {
        return bookCity_card;
    }

    public void setBookCity_card(AdSlot2 bookCity_card) {
        this.bookCity_card = bookCity_card;
    }

    public AdSlot2 getBookShelfBD() {
        return bookShelfBD;
    }

    public void setBookShelfBD(AdSlot2 bookShelfBD) {
        this.bookShelfBD = bookShelfBD;
    }

    public AdSlot2 getBookShelfMF() {
        return bookShelfMF;
    }

    public void setBookShelfMF(AdSlot2 bookShelfMF) {
        this.bookShelfMF = bookShelfMF;
    }

    public AdSlot2 getBookShelfBanner() {
        return bookShelfBanner;
    }

    public void setBookShelfBanner(AdSlot2 bookShelfBanner) {
        this.bookShelfBanner = bookShelfBanner;
    }

    public AdSlot2 getChapterContent() {
        return chapterContent;
    }

    public void setChapterContent(AdSlot2 chapterContent) {
        this.chapterContent = chapterContent;
    }

    public AdSlot2 getBookSearch_result() {
        return bookSearch_result;
    }

    public void setBookSearch_result(AdSlot2 bookSearch_result) {
        this.bookSearch_result = bookSearch_result;
    }

    public AdSlot2 getReadTopBanner() {
        return readTopBanner;
    }

    public void setReadTopBanner(AdSlot2 readTopBanner) {
        this.readTopBanner = readTopBanner;
    }

    public AdSlot2 getBookListAd() {
        return bookListAd;
    }

    public void setBookListAd(AdSlot2 bookListAd) {
        this.bookListAd = bookListAd;
    }
    public AdSlot2 getUnlockChapterVideo() {
        return unlockChapterVideo;
    }

    public void setUnlockChapterVideo(AdSlot2 unlockChapterVideo) {
        this.unlockChapterVideo = unlockChapterVideo;
    }

    public AdSlot2 getKaiPin2() {
        return kaiPin2;
    }

    public void setKaiPin2(AdSlot2 kaiPin2) {
        this.kaiPin2 = kaiPin2;
    }

    public AdSlot2 getVideoPage() {
        return videoPage;
    }

    public void setVideoPage(AdSlot2 videoPage) {
        this.videoPage = videoPage;
    }

    public AdSlot2 getVideoReward() {
        return videoReward;
    }

    public AdSlot2 getVideoFreeReadReward() {
        return videoFreeReadReward;
    }

    public void setVideoFreeReadReward(AdSlot2 videoFreeReadReward) {
        this.videoFreeReadReward = videoFreeReadReward;
    }

    public void setVideoReward(AdSlot2 videoReward) {
        this.videoReward = videoReward;
    }


    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
