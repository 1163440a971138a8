// Stand-in for the ColorOS push SDK's SubscribeResult (the app imports it from package
// "message"): one alias, tag or account in a push command's result. The app reads none of it.
package message;

public class SubscribeResult {
}
