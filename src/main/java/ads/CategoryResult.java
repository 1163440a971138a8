/*
 * Serializable holder for a list of Category objects, read through getCategroys; it has no setter.
 */
package ads;

import com.pelverix.model.Category;

import java.io.Serializable;
import java.util.List;

public class CategoryResult implements Serializable{

    private static final long serialVersionUID = 1L;

    private List<Category> categroys;

    public List<Category> getCategroys() {
        return categroys;
    }
}
