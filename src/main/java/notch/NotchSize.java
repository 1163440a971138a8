/*
 * Mutable notch width and height, in whatever units each provider supplies; both stay 0 unless
 * set.
 */
package notch;

public class NotchSize {

    /**
     * 刘海宽度
     */
    private int width;

    /**
     * 刘海高度
     */
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
