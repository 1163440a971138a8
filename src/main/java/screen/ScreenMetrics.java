/*
 * Immutable screen width and height in pixels, as built by ScreenUtils.getScreenSize.
 */
package screen;

/**
 * 屏幕的宽高（像素）
 */
public class ScreenMetrics {

    private final int width;
    private final int height;

    public ScreenMetrics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
