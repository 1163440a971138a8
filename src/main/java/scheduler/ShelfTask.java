package scheduler;

/**
 * 书架上要弹出的一项（引导、提示）：交给 ShelfTaskManager 排队，一次只弹一个，弹窗关闭时调用 onPopupDismissed 放出下一个
 */
public abstract class ShelfTask {

    /**
     * 显示，在UI线程上调用
     */
    public abstract void run();

    /**
     * 这一项的弹窗已关闭
     */
    public void onPopupDismissed() {
        ShelfTaskManager.getInstance().finish(this);
    }
}
