// Stand-in for the ColorOS push SDK's CommandMessage (the app imports it from package "message"):
// the result of a push command, as the push service sends it.
package message;

public class CommandMessage {

    private final String content;

    public CommandMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
