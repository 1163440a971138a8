package com.pelverix.nanohttpd;

/**
 * WiFi传书的回调：电脑上传、删除、下载书时由传书服务调用（收下、删除在主线程上，其余在服务的线程上）
 */
public interface ServerListener {

    /**
     * 收下了一个文件
     *
     * @param bookTitle 文件名
     * @param path      存下的路径
     */
    void onFileImported(String bookTitle, String path);

    /**
     * @return 已传上来的书（JSON），没有时为null
     */
    String getWifiUploadBookList();

    /**
     * 电脑上删了一本传上来的书
     */
    void onBookDeletedByWifi(String bookTitle);

    /**
     * @return 电脑要下载的文件的本地路径，没有时为null
     */
    String getBookFilePath(String bookTitle);
}
