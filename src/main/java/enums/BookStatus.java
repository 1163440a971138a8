/*
 * Three file states, with ordinals 0 to 2 in declaration order.
 */
package enums;

/**
 * 书籍文件是否存在
 */
public enum BookStatus {
    unknow, exists, unexists
}
