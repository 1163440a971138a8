/*
 * Routes messages to subscribers on the main thread. post wraps a Message in an EventEnvelope that
 * carries its topic, and MainHandler later unwraps it and calls the subscriber whose registration
 * key equals the topic's uri. Because register keys each subscriber by its fully qualified class
 * name, a topic reaches a subscriber only when its uri is that class name, and each class has at
 * most one registered subscriber. The bus is a lazily created singleton.
 */
package app.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 插件总线架构
 * 业务模块基于插拔的方式接入，彼此模块之间通过消息中心及通道来通信
 * 
 */
public class EventBus {

	private static final String TAG = EventBus.class.getSimpleName();
	
	/**
	 * Holder delays creating the bus until the first getInstance call, and JVM class
	 * initialization ensures it is created once.
	 */
	private static final class Holder {
		private static final EventBus INSTANCE = new EventBus();
	}
	
	public static EventBus getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * EventHandler for ui thread
	 * 
	 *
	 */
	private static class MainHandler extends Handler {
		public MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// check 
			// callback null, discard
			if(msg == null || msg.obj == null){
				return;
			}
			
			EventEnvelope env = (EventEnvelope) msg.obj;
			// find subscriber by uri
			String uri = env.getTopic().getUri();
			EventBus bus = EventBus.getInstance();
			EventSubscriber subscriber = bus.findSubscriber(uri);
			if(subscriber != null){
				// The subscriber receives the original Message taken from the envelope, not the
				// outer message that carried it.
				subscriber.onMessage((Message) env.getData());
			}
		}
	}

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

		private final AtomicLong counter = new AtomicLong(1);

		@Override
		public Thread newThread(Runnable target) {
			if (target == null) {
				return null;
			}
			// Threads are numbered from 1 in the order they are created.
			Thread result = new Thread(target, "T2-MainThread#"
					+ counter.getAndIncrement());
			return result;
		}

	};

	/**
	 * 主消息
	 */
	private volatile MainHandler mainHandler = null;

	/**
	 * 耗时处理线程池
	 */
	private volatile ScheduledExecutorService scheduler = null;

	/**
	 * 订阅者集合 uri:subscriber
	 */
	private volatile ConcurrentHashMap<String, EventSubscriber> subscribers = null;
	
	/**
	 * 组件间通讯任务待执行队列
	 */
	private volatile ConcurrentHashMap<String, List<Runnable>> pendingTasks = null;

	
	private EventBus() {
		subscribers = new ConcurrentHashMap<String, EventSubscriber>();
		mainHandler = new MainHandler(Looper.getMainLooper());
		// The pool size is the processor count plus one, for example 5 threads with 4 processors.
		scheduler = Executors.newScheduledThreadPool(Math.max(
				Runtime.getRuntime().availableProcessors(), 0) + 1,
				THREAD_FACTORY);
		pendingTasks = new ConcurrentHashMap<String, List<Runnable>>();
	}

	/**
	 * 查找订阅者, 未找到，返回NULL
	 * 
	 * @param uri
	 * @return
	 */
	private EventSubscriber findSubscriber(String uri) {
		return subscribers.get(uri);
	}

	
	/**
	 * Post a EventEnvelope to target subscribers
	 * 
	 * @param topic
	 * @param message
	 */
	public void post(EventTopic topic, Message message){
		// The outer message copies message.what, so a null message throws NullPointerException
		// here.
		dispatch(createEnvelopeMessage(topic, message, message.what), 0L);
	}

	/**
	 * 订阅
	 * 
	 * @param subscriber
	 */
	public void register(EventSubscriber subscriber) {
		// Registering another instance of the same class replaces the earlier one.
		subscribers.put(subscriber.getClass().getName(), subscriber);
	}
	
	
	/**
	 * Dispatch
	 * 
	 * @param env
	 * @param relativeDelay
	 */
	private void dispatch(Message env, long relativeDelay) {
		// Zero or negative delays send at once; post always passes 0.
		if (relativeDelay <= 0L) {
			getHandler().sendMessage(env);
		} else {
			getHandler().sendMessageDelayed(env, relativeDelay);
		}
	}
	
	/**
	 * Create message
	 * 
	 * @param topic
	 * @param object
	 * @param type
	 * @return
	 */
	private Message createEnvelopeMessage(EventTopic topic, Message object, int type) {

		EventEnvelope mEnvelope = new EventEnvelope(topic).setData(object);
		Message msg = new Message();
		msg.what = type;
		msg.obj = mEnvelope;
		return msg;
	}


	/**
	 * Get default handler
	 * 
	 * @return
	 */
	private Handler getHandler() {
		return mainHandler;
	}
}
