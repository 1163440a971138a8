package enums;

/**
 * 加载方式：读本地文件 / 自动（本地没有时从网络）
 */
public enum LoadType {
    load_by_file, load_by_auto
}
