/*
 * Identifies an event destination by a trimmed, non-empty uri that is matched against subscriber
 * registrations.
 */
package app.event;

public class EventTopic {

	public static final EventTopic ALL_TOPIC = new EventTopic("-ALL-");

	private String uri = null;

	/**
	 * 处理 主题为特定的一个uri 订阅者
	 * 
	 * @param uri
	 */
	public EventTopic(String uri) {
		// "  a.B " becomes "a.B"; a null or blank uri throws.
		if (uri == null || uri.trim().length() == 0) {
			throw new IllegalArgumentException("uri is null");
		} else {
			this.uri = uri.trim();
		}
	}

	/**
	 * 获取 主题地址
	 * 
	 * @return
	 */
	public String getUri() {
		return uri;
	}
}
