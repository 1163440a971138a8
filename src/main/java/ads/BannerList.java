/*
 * Wraps a list of CarouselItem banners; getBanners returns the stored list itself, or null if it
 * was never set.
 */
package ads;

import com.pelverix.model.CarouselItem;

import java.io.Serializable;
import java.util.List;

public class BannerList implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<CarouselItem> banners;

    public List<CarouselItem> getBanners() {
        return banners;
    }
}
