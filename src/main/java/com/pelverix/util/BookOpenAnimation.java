/*
 * Plays a book-opening transition from a shelf cover to a full-screen loading view, and back
 * again. open passes the parent and listener to doOpen, which copies the cover's drawing cache
 * into a new overlay of four layered views, computes target scales and offsets from the screen and
 * cover sizes, and starts 17 animators through animateProperty. All animators share one listener
 * that uses animationState and the two counters: it fires the open listener once the opening
 * animators end, or removes the overlay and fires the close listener once the closing ones end.
 * Closing only runs after an open, because it reuses the views, offsets and scales that doOpen
 * stored in fields.
 */
package com.pelverix.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import common.DensityUtil;
import common.FileUtil;
import common.StringUtil;
import theme.ThemeManager;

import com.core.sdk.core.Logger;
import com.pelverix.R;

import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 打开书籍的动屏 1.执行动画效果所需的配置 2.删除动屏所产生的图层
 */
public class BookOpenAnimation {

    /**
     * Callback run after the closing animators finish and the overlay has been removed.
     */
    public static interface OnCloseFinishedListener {
        public void onFinished();
    }

    /**
     * 开书动画执行完成后触发
     */
    public static interface OnOpenFinishedListener {
        public void onFinished();
    }

    private static final String TAG = BookOpenAnimation.class.getSimpleName();
    // 初始旋转角度
    private final float initialRotation = -180;
    // 封面帧和背景的目标偏移量
    private float coverOffsetX = 0;
    /**
     * doOpen sets both offsets only when scaleX < scaleY; otherwise they keep their earlier
     * values, which are 0 on a new instance.
     */
    private float coverOffsetY = 0;
    // 封面背景的横向缩放量
    private float coverScale;
    // 封面背景的纵向缩放量
    private float coverScaleY;
    // 封面帧的纵向缩放量
    private float loadingScale;
    /**
     * Target position of the loading image after opening: centred horizontally and raised above
     * the vertical centre by the slogan margins.
     */
    private float loadingOffsetX = 0;
    private float loadingOffsetY = 0;
    // 封面在窗口中的坐标
    private int[] coverLocation = new int[2];
    /**
     * Target position of the slogan view, centred on its measured text width; the view is taller
     * than the text, which is drawn at its bottom edge.
     */
    private float sloganOffsetX = 0;
    private float sloganOffsetY = 0;
    // 裁剪后的封面帧
    Bitmap bitmap;
    // 封面原图
    Bitmap sourceBitmap;
    // 已结束的动画计数，线程安全的累加器
    private AtomicInteger pendingAnimations = new AtomicInteger(0);
    // 封面背景资源id
    private int backgroundRes = -1;
    // 封面背景视图对象
    private ImageView backgroundView;
    // 封面对应的书籍标识，用于查找本地缓存路径
    private String coverPath;
    // 闪屏特效view的父视图
    private ViewGroup parentView;
    // 封面视图对象
    ImageView coverView;
    // 全局浮动层
    private FrameLayout overlayContainer;
    // 旋转180度的帧对象动画
    private ImageView frameView;

    // 封面帧的横向缩放量
    private float frameScale;

    private ImageView loadingView;
    private TextView sloganView;
    /**
     * Width comes from the display metrics and height from the parent view, both as measured in
     * doOpen.
     */
    int screenWidth,screenHeight;
    // 已启动的动画数量
    private int pendingCounter;
    /**
     * Shared AccelerateInterpolator, created on first use by animateProperty and reused for every
     * later animator.
     */
    AccelerateInterpolator interpolator = null;
    /**
     * One listener is shared by every animator. While opening, each end counts up, and the open
     * listener fires once the count reaches pendingCounter. While closing, each closing animator's
     * end counts down, and at zero the overlay is removed before the close listener runs. Opening
     * and closing each start 17 animators, and closing sets the count to the animators it starts.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (animationState == 1) {
                // pendingAnimations is 0 on a new instance and after a completed close, so the
                // open listener fires at the 17th end.
                if (pendingAnimations.incrementAndGet() >= pendingCounter) {
                    if (openListener != null) {
                        openListener.onFinished();
                    }
                }
            } else if (animationState == 2) {
                // Opening animators have no start delay and closing ones have 500 ms, so an
                // opening animator that ends after closing has begun is ignored rather than
                // counted down.
                if (animation.getStartDelay() == 0L) {
                    return;
                }
                int curr = pendingAnimations.decrementAndGet();
                if (curr <= 0) {
                    // The overlay is removed before the callback, so the close listener runs after
                    // the parent no longer holds it.
                    removeOverlay();
                    if (closeListener != null) {
                        closeListener.onFinished();
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    // 进入阅读页时
    private OnOpenFinishedListener openListener;
    // 退出阅读页时
    private OnCloseFinishedListener closeListener;

    /**
     * True while closing as well as when idle; only an open in progress counts as busy, so doOpen
     * refuses only a second open and startCloseAnimation runs only from the opening state.
     */
    public boolean isIdle() {
        return animationState != 1;
    }

    // 0：空闲中，1打开中，2关闭中
    private int animationState = 0;

    public static BookOpenAnimation newInstance() {
        return new BookOpenAnimation();
    }

    public BookOpenAnimation() {

    }

    /**
     * Storing the listener also starts the closing animation; nothing happens unless an opening is
     * in progress.
     */
    public synchronized void setCloseListener(OnCloseFinishedListener closeListener) {
        startCloseAnimation(closeListener);
    }

    /**
     * 开始开书动画
     *
     * @param context      上下文
     * @param parent       是视图的父容器
     * @param sourceIV     是命中的书架项视图
     * @param coverPath    封面对应的书籍标识
     * @param backgroundRs 背景资源id
     * @param listener     开书动画完成的回调
     * @return 返回状态 0成功 -1正在打开中 -2未找到封面视图
     */
    public synchronized int open(Context context, ViewGroup parent, View sourceIV, String coverPath, int backgroundRs,
                                 OnOpenFinishedListener listener) {


        // The parent is taken only from the first call that passes a non-null value; later calls
        // keep that first parent, which doOpen uses to host the overlay and to measure the height.
        if (this.parentView == null) {
            if (parent != null) {
                this.parentView = parent;
            }
        }

        // Background, book identifier and listener are replaced on every call, even when doOpen
        // then refuses with -1.
        this.backgroundRes = backgroundRs;
        this.coverPath = coverPath;
        this.openListener = listener;

        int status = doOpen(context, sourceIV);


        return status;
    }

    /**
     * 开始开书过程
     *
     * @param mContext 上下文
     * @param fromView 书架项视图
     * @return 返回状态 0成功 -1正在打开中 -2未找到封面视图
     */
    private int doOpen(Context mContext, View fromView) {
        // A second open while the first is still running is refused; an open during closing is
        // allowed.
        if (animationState == 1) {
            return -1;
        }
        ViewGroup cellLayout = null;

        // The shelf item must be a ViewGroup holding the cover ImageView; anything else returns -2
        // before any view is created.
        if (fromView instanceof ViewGroup) {
            cellLayout = (ViewGroup) fromView;
        }

        if (cellLayout == null) {
            return -2;
        }
        coverView = (ImageView) cellLayout.findViewById(R.id.item_book_shelf_iv);

        if (coverView == null) {
            return -2;
        }
        // The cover's window coordinates become the start position of every layer.
        coverView.getLocationInWindow(coverLocation);
        // Without a translucent status bar, the y coordinate is shifted up by the status bar
        // height, so it is measured from below the bar.
        if (!AppUtils.isTranslucentStatusBar()) {
            coverLocation[1] -= DensityUtil.getStatusBarHeightByContext(mContext);
        }
        // A new overlay is created on each open and added to fill the parent; removeOverlay
        // detaches it again.
        overlayContainer = new FrameLayout(mContext);
        this.parentView.addView(overlayContainer, createOverlayParams());


        // 封面原图的缩放方式
        ImageView.ScaleType scaleType = coverView.getScaleType();
        // 像素处理后的帧对象动画
        frameView = new ImageView(mContext);
        // The frame copies the cover's scale type and falls back to CENTER_CROP when the cover has
        // none.
        frameView.setScaleType(scaleType == null ? ImageView.ScaleType.CENTER_CROP : scaleType);
        frameView.setBackgroundColor(Color.parseColor("#000000"));
        frameView.setX(coverLocation[0]);
        frameView.setY(coverLocation[1]);

        // 取封面的绘制缓存并裁掉四周边距
        coverView.destroyDrawingCache();
        // Dropping the old cache first makes buildDrawingCache capture the cover as it looks now.
        coverView.setDrawingCacheEnabled(true);
        coverView.buildDrawingCache();
        sourceBitmap = coverView.getDrawingCache();
        // The cached bitmap loses a 6 dp margin on every side; with an 18 px inset, a 180x240
        // cache becomes a 144x204 copy that starts at (18, 18).
        int target = DensityUtil.dip2px(mContext, 6);
        bitmap = Bitmap.createBitmap(sourceBitmap, target, target, sourceBitmap.getWidth() - target * 2, sourceBitmap.getHeight() - target * 2);
        // 绘制缓存归封面视图所有，不在此处保留
        sourceBitmap = null;
        frameView.setImageBitmap(bitmap);

        // A theme name equal to "night" selects the dark colours for the background, the loading
        // image and the slogan.
        boolean isNight = ThemeManager.getInstance().getCurrentTheme().equals("night");

        // 封面背景
        backgroundView = new ImageView(mContext);
        backgroundView.setScaleType(scaleType == null ? ImageView.ScaleType.CENTER_CROP : scaleType);
        if (isNight) {// 夜间
            backgroundView.setBackgroundColor(mContext.getResources().getColor(R.color.col_101418));
        } else {
            // In the day theme, the background uses the resource passed to open.
            backgroundView.setBackgroundResource(backgroundRes);
        }
        backgroundView.setX(coverLocation[0]);
        backgroundView.setY(coverLocation[1]);

        // 加载中视图
        int targetWidth = DensityUtil.dip2px(mContext, 98);
        int targetHeight = DensityUtil.dip2px(mContext, 62);
        int sloganMargin = DensityUtil.dip2px(mContext, 30);
        // The slogan view's height is the loading height plus 30 dp, and its default width is the
        // loading width plus 30 dp until the text is measured.
        int loadingTargetBottomMargin = targetHeight + sloganMargin;
        int sloganTextWidth = targetWidth + sloganMargin;
        // A further 35 dp lifts both the loading image and the slogan above the screen centre.
        int sloganTaggetMargin=DensityUtil.dip2px(mContext,35);
        loadingView = new ImageView(mContext);
        loadingView.setScaleType(scaleType == null ? ImageView.ScaleType.CENTER_CROP : scaleType);
        if (isNight) {
            loadingView.setImageResource(R.drawable.book_read_loading_night);
        } else {
            loadingView.setImageResource(R.drawable.book_read_loading);
        }

        FrameLayout.LayoutParams loadingViewLayoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);

        // slogan视图
        sloganView = new TextView(mContext);
        String slogan = mContext.getResources().getString(R.string.app_slogan);
        sloganView.setText(slogan);
        if (isNight) {// 夜间
            sloganView.setTextColor(mContext.getResources().getColor(R.color.col_1c232c));
        } else {
            sloganView.setTextColor(Color.parseColor("#4D252728"));
        }
        sloganView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        sloganView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Measuring the text gives the slogan view its exact width; a zero width or any exception
        // keeps the default set above.
        try {
            Paint paint = sloganView.getPaint();
            if (paint != null) {
                float sw = paint.measureText(slogan, 0, slogan.length());
                if (sw > 0) {
                    sloganTextWidth = (int) sw;
                }
            }
        } catch (Exception e) {

        }


        // Together with the BOTTOM gravity set above, these params put the text at the bottom of a
        // view taller than the text itself.
        FrameLayout.LayoutParams sloganViewLayoutParams = new FrameLayout.LayoutParams(sloganTextWidth, loadingTargetBottomMargin);
        int sloganVerticalMargin = DensityUtil.dip2px(mContext, 5);
        sloganViewLayoutParams.setMargins(0, sloganVerticalMargin, 0, sloganVerticalMargin);

        // 将封面和背景图添加到全局浮动层中
        overlayContainer.addView(backgroundView, coverView.getLayoutParams());
        overlayContainer.addView(loadingView, loadingViewLayoutParams);
        overlayContainer.addView(sloganView, sloganViewLayoutParams);
        overlayContainer.addView(frameView, coverView.getLayoutParams());

        // 获取屏幕分辨率
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        // Height comes from the parent view, so the animation fills the parent rather than the
        // whole display.
        int height = this.parentView == null ? dm.heightPixels : this.parentView.getHeight();
        this.screenWidth = width;
        this.screenHeight = height;

        // 计算开书时动画各项的缩放值
        float scaleX = width / ((float) coverView.getWidth());
        float scaleY = height / ((float) coverView.getHeight());
        // The larger ratio makes the background cover the area in both directions; for a 1080x1920
        // area and a 180x240 cover, scaleX is 6 and scaleY is 8, so coverScale is 8 and frameScale
        // is about 2.67.
        coverScale = Math.max(scaleX, scaleY);
        coverScaleY = coverScale;
        frameScale = coverScale / 3f;

        loadingScale = coverScale;
        // With those numbers, (1080 - 180 x 8) / 2 gives -180 for the x offset, and the integer
        // expression (1920 - 240) / 2 gives 840 for the y offset.
        if (scaleX < scaleY) {
            coverOffsetX = (width - ((float) coverView.getWidth()) * scaleY) / 2;
            coverOffsetY = (height - coverView.getHeight()) / 2;
        }
        int loadingSloganMargin = DensityUtil.dip2px(mContext, 10);

        // Integer division centres the loading image; at 3 px per dp on a 1080x1920 area it is
        // 294x186 px, so x is 540 - 147 = 393 and y is 960 - 93 - 105 - 15 - 30 = 717.
        loadingOffsetX = (width / 2) - (targetWidth / 2);
        loadingOffsetY = (height / 2) - (targetHeight / 2) - sloganTaggetMargin - sloganVerticalMargin - loadingSloganMargin;

        // With the same numbers and a 276 px tall slogan view, y is 960 - 138 - 105 - 15 = 702;
        // the bottom-aligned text then falls below the loading image, whose bottom is at 903.
        sloganOffsetX = (width / 2) - (sloganTextWidth / 2);
        sloganOffsetY = (height / 2) - (loadingTargetBottomMargin / 2) - sloganTaggetMargin - sloganVerticalMargin;


        // With a translucent status bar, both y targets move down by half the status bar height.
        if (AppUtils.isTranslucentStatusBar()) {
            loadingOffsetY += (DensityUtil.getStatusBarHeightByContext(mContext) / 2);
            sloganOffsetY += (DensityUtil.getStatusBarHeightByContext(mContext) / 2);
        }

        Logger.e(TAG, "OpenBookAnimation()");
        // The state is set before the animators start, so their end callbacks count toward
        // opening.
        animationState = 1;
        startOpenAnimation();
        return 0;
    }

    /**
     * 启动开书过程的各层动画
     */
    private void startOpenAnimation() {
        // A pivot at x 0 makes rotationY swing each layer around its left edge like a book cover;
        // the y pivot is half the cover height for every layer.
        frameView.setPivotX(0);
        frameView.setPivotY(coverView.getHeight() / 2);

        backgroundView.setPivotX(0);
        backgroundView.setPivotY(coverView.getHeight() / 2);

        loadingView.setPivotX(0);
        loadingView.setPivotY(coverView.getHeight() / 2);

        sloganView.setPivotX(0);
        sloganView.setPivotY(coverView.getHeight() / 2);

        // animateProperty adds one to pendingCounter per animator, so it holds 17 once this method
        // returns.
        pendingCounter = 0;
        // 1.翻转180度
        animateProperty(frameView, "rotationY", 0f, initialRotation, true);
        // 2.x,y拉伸
        animateProperty(frameView, "scaleX", 1f, frameScale, true);
        // The frame widens only to a third of coverScale, while its height grows by the full
        // coverScale.
        animateProperty(frameView, "scaleY", 1f, loadingScale, true);
        // 3.平移封面帧
        animateProperty(frameView, "translationX", coverLocation[0], coverOffsetX, true);
        animateProperty(frameView, "translationY", coverLocation[1], coverOffsetY, true);

        // The loading and slogan layers grow from 30% to full size while they move from the
        // cover's position to their centred targets.
        animateProperty(loadingView, "scaleX", 0.3f, 1f, true);
        animateProperty(loadingView, "scaleY", 0.3f, 1f, true);
        animateProperty(loadingView, "translationX", coverLocation[0], loadingOffsetX, true);
        animateProperty(loadingView, "translationY", coverLocation[1], loadingOffsetY, true);

        animateProperty(sloganView, "scaleX", 0.3f, 1f, true);
        animateProperty(sloganView, "scaleY", 0.3f, 1f, true);
        animateProperty(sloganView, "translationX", coverLocation[0], sloganOffsetX, true);
        animateProperty(sloganView, "translationY", coverLocation[1], sloganOffsetY, true);
        // 4.拉伸backgroundView y,x
        animateProperty(backgroundView, "scaleY", 1f, coverScaleY, true);
        animateProperty(backgroundView, "scaleX", 1f, coverScale, true);
        // 5.平移backgroundView y,x
        animateProperty(backgroundView, "translationX", coverLocation[0], coverOffsetX, true);
        animateProperty(backgroundView, "translationY", coverLocation[1], coverOffsetY, true);
    }

    /**
     * Each call counts itself in pendingCounter, builds a two-value float animator on the named
     * property and starts it at once; opening animators run 700 ms with no delay, and closing ones
     * run 600 ms after a 500 ms delay, which is how the shared listener tells them apart.
     */
    private void animateProperty(View target, String property, float from, float to, boolean open) {
        pendingCounter++;
        float[] values = new float[]{from, to};
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(target, property, values);
        objectAnimator.setDuration(open ? 700L : 600L);
        if (interpolator == null) {
            interpolator = new AccelerateInterpolator();
        }
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.addListener(animatorListener);
        objectAnimator.setStartDelay(open ? 0L : 500L);
        objectAnimator.start();
    }

    /**
     * @param coverLocation 封面在窗口中的坐标
     */
    public void setCoverLocation(int[] coverLocation) {
        // The array reference is kept, and doOpen later writes the cover's window position into
        // it, so it needs at least two elements.
        this.coverLocation = coverLocation;
    }

    /**
     * 是否已经不存在封面图片 null代表已经不存在
     */
    private boolean isBitmapRecycled() {
        // A bitmap that was never created and one freed by removeOverlay both count as recycled.
        return bitmap == null || bitmap.isRecycled();
    }

    private void startCloseAnimation(OnCloseFinishedListener closeListener) {
        // When idle or already closing, the call does nothing and the listener is not stored.
        if (isIdle()) {
            return;
        }
        if (isBitmapRecycled()) {// 封面帧已被回收时从本地缓存重新加载
            // The book identifier maps to a local cover file; if the path is empty, the file is
            // missing or decoding fails, the close still proceeds without a new image.
            String localUrl = AnalyticsUtil.getLocalPath(coverPath);
            if (StringUtil.isNotEmpty(localUrl)) {
                boolean exist = FileUtil.fileExist(localUrl);
                if (exist) {
                    try {
                        FileInputStream in = new FileInputStream(localUrl);
                        try {
                            // The stream is closed in finally even when decoding throws.
                            sourceBitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // This copy skips 20 px at the left and top and removes 35 px from each
                        // dimension, unlike the dp inset used when opening; a null decode result
                        // throws here and lands in the catch.
                        bitmap = Bitmap.createBitmap(sourceBitmap, 10 + 10, 10 + 10, sourceBitmap.getWidth() - 35, sourceBitmap.getHeight() - 35);
                        frameView.setImageBitmap(bitmap);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Switching the state first makes the listener ignore any opening animator that ends from
        // here on.
        animationState = 2;
        this.closeListener = closeListener;
        // Each closing animator mirrors an opening one, running from the opened value back to the
        // cover's position, scale 1 and rotation 0; the loading and slogan layers shrink to zero
        // instead.
        pendingCounter = 0;

        animateProperty(backgroundView, "translationX", coverOffsetX, coverLocation[0], false);
        animateProperty(backgroundView, "translationY", coverOffsetY, coverLocation[1], false);
        animateProperty(backgroundView, "scaleX", coverScale, 1f, false);
        animateProperty(backgroundView, "scaleY", coverScaleY, 1f, false);

        animateProperty(loadingView, "scaleX", 1f, 0f, false);
        animateProperty(loadingView, "scaleY", 1f, 0f, false);
        animateProperty(loadingView, "translationX", loadingOffsetX, coverLocation[0], false);
        animateProperty(loadingView, "translationY", loadingOffsetY, coverLocation[1], false);

        animateProperty(sloganView, "scaleX", 1f, 0f, false);
        animateProperty(sloganView, "scaleY", 1f, 0f, false);
        animateProperty(sloganView, "translationX", sloganOffsetX, coverLocation[0], false);
        animateProperty(sloganView, "translationY", sloganOffsetY, coverLocation[1], false);

        animateProperty(frameView, "translationX", coverOffsetX, coverLocation[0], false);
        animateProperty(frameView, "translationY", coverOffsetY, coverLocation[1], false);
        animateProperty(frameView, "scaleX", frameScale, 1f, false);
        animateProperty(frameView, "scaleY", loadingScale, 1f, false);
        animateProperty(frameView, "rotationY", initialRotation, 0f, false);
        // The count is set only after all 17 closing animators have started; their 500 ms delay
        // keeps any of them from ending before this line.
        pendingAnimations.set(pendingCounter);
    }

    /**
     * 创建覆盖层样式
     */
    private WindowManager.LayoutParams createOverlayParams() {
        // MATCH_PARENT for both sizes makes the overlay fill the parent it is added to.
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, // 宽度
                WindowManager.LayoutParams.MATCH_PARENT, // 高度
                0, // 起始x轴位置
                0, // 起始y轴位置
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, // 窗口类型
                WindowManager.LayoutParams.FLAG_FULLSCREEN, // 全屏
                PixelFormat.RGBA_8888);// 像素格式
    }

    /**
     * Does nothing once the overlay is gone, so a second call has no effect.
     */
    public void removeOverlay() {
        if (overlayContainer != null) {
            // The frame's image is cleared before recycling, so the view never draws a recycled
            // bitmap.
            frameView.setImageBitmap(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // sourceBitmap is non-null here only after a reload in the close path, because doOpen
            // drops its reference to the drawing cache.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
            // Detaching the container removes all four layers at once.
            parentView.removeView(overlayContainer);
            overlayContainer = null;
        }
    }

    /**
     * 封面背景视图
     */
    public ImageView getBackgroundView() {
        // Returns the view from the latest open, or null before the first one.
        return backgroundView;
    }

    /**
     * 加载中文字View
     */
    public TextView getSloganView() {
        return sloganView;
    }

    /**
     * 加载中动画View
     */
    public ImageView getLoadingView() {
        return loadingView;
    }
}
