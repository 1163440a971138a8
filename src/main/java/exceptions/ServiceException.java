package exceptions;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务接口的错误：统计事件id、服务端错误信息、引起它的异常和统计附加数据
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String eventId;
    private final String errMsg;
    private final Exception exception;
    private final HashMap<String, String> extras = new HashMap<String, String>();

    public ServiceException(String eventId, String errMsg, Exception exception) {
        super(errMsg, exception);
        this.eventId = eventId;
        this.errMsg = errMsg;
        this.exception = exception;
    }

    public String getEventId() {
        return eventId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Exception getException() {
        return exception;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
