/*
 * Represents one recommendation used as a RecyclerItem, with an image URL, a title, landing info
 * and an id. The id falls back to a hash of the image URL when none is given.
 */
package ads;

import com.google.gson.annotations.SerializedName;
import com.pelverix.adapter.RecyclerItem;
import com.pelverix.model.LandInfo;
import common.HashUtil;
import common.StringUtil;

import java.io.Serializable;

public class RecommendItem implements RecyclerItem, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Gson fills this field from either the JSON key imageUrl or img, and writes it back as
     * imageUrl.
     */
    @SerializedName(value = "imageUrl",alternate = {"img"})
    private String imageUrl;
    private String recommendId;

    private String title;

    private LandInfo land;

    public String getRecommendId() {
        // When StringUtil.isEmpty reports no recommendId, the id is HashUtil.toMd5 of imageUrl, so
        // items with the same image URL get the same id.
        return StringUtil.isEmpty(recommendId)?HashUtil.toMd5(this.imageUrl):recommendId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public LandInfo getLand() {
        return land;
    }

    public void setLand(LandInfo land) {
        this.land = land;
    }

}
