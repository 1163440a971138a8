/*
 * Receives, on the main thread, the inner messages that EventBus delivers.
 */
package app.event;

import android.os.Message;

public interface EventSubscriber {
	
	/**
	 * 操作系统消息
	 * 
	 * @param msg
	 */
	public void onMessage(Message msg);
	
}
