/*
 * Mutable selected flag for one reading background shown in a list.
 */
package state;

/**
 * 阅读背景在列表中的状态：是否选中
 */
public class ThemeState {

    private boolean selected;

    public ThemeState(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
