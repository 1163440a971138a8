// Stand-in for the ColorOS push SDK's SptDataMessage (the app imports it from package "message"):
// a data message of the push service.
package message;

public class SptDataMessage {

    private final String content;

    public SptDataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
