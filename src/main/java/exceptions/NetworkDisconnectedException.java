/*
 * Checked exception with only a message and no cause attached.
 */
package exceptions;

/**
 * 网络已断开
 */
public class NetworkDisconnectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkDisconnectedException(String message) {
        super(message);
    }
}
