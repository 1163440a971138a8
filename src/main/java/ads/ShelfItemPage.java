/*
 * Serializable page of ShelfItem entries plus two counters, count and uploadCount, each returned
 * as stored; the class assigns none of its fields itself.
 */
package ads;

import com.pelverix.model.ShelfItem;

import java.io.Serializable;
import java.util.List;

public class ShelfItemPage implements Serializable{

    private static final long serialVersionUID=1L;

    private int count,uploadCount;
    private List<ShelfItem> items;

    public int getUploadCount() {
        return uploadCount;
    }

    public int getCount() {
        return count;
    }

    public List<ShelfItem> getItems() {
        return items;
    }
}
