// Stand-in for the ColorOS push SDK's AppMessage (the app imports it from package "message"):
// a message the push service passes to the app (not shown as a notification).
package message;

public class AppMessage {

    private final String content;

    public AppMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
