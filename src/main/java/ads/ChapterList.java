/*
 * Pairs a Chapter list with a separately stored count, which is not computed from the list's size.
 */
package ads;

import com.pelverix.model.Chapter;

import java.io.Serializable;
import java.util.List;

public class ChapterList implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<Chapter> chapters;
    private int count;

    public List<Chapter> getChapters() {
        return chapters;
    }

    public int getCount() {
        return count;
    }
}
