/*
 * Mutable edit-mode and checked flags for one shelf entry. The selected accessors read and write
 * the same checked field, so the two names always report the same state.
 */
package shelf;

/**
 * 书架上一项的状态：是否在编辑模式中、是否被选中
 */
public class ShelfItemState {

    private boolean editing;

    private boolean checked;

    public ShelfItemState(boolean editing, boolean checked) {
        this.editing = editing;
        this.checked = checked;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * 同 isChecked
     */
    public boolean isSelected() {
        return checked;
    }

    /**
     * 同 setChecked
     */
    public void setSelected(boolean selected) {
        this.checked = selected;
    }
}
