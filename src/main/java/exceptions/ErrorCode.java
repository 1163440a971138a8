package exceptions;

/**
 * 带错误码的异常的错误码
 */
public enum ErrorCode {
    /**
     * 书的内容需要重新打开
     */
    CODE_001
}
