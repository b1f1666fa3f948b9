/*
 * Static helpers shared by the broker. They read a peer's address, store a client id on a Netty
 * channel attribute, extract message ids and pick a QoS. They also build prefixed storage keys and
 * run tasks on one shared cached thread pool. The attribute key and the executor are static, so
 * every caller shares the same state.
 */
package cool.taomu.framework.service.utils;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 通用工具类
 *
 */
public class CommonUtils {
	
	/**
	 * AttributeKey.valueOf returns the same key for the same name, so setClientId and getClientId
	 * use one attribute per channel.
	 */
	private static final AttributeKey<String> clientIdAttr = AttributeKey.valueOf("CLIENT_ID");

	/**
	 * 获取客户端地址
	 * 
	 * @param channel
	 * @return
	 */
	public static String getRemoteAddr(Channel channel) {
		if (null == channel) {
			return "";
		}
		SocketAddress remote = channel.remoteAddress();
		String remoteText = null;
		if (remote != null) {
			remoteText = remote.toString();
		} else {
			remoteText = "";
		}
		String addr = remoteText;
		int length = addr.length();
		if (length > 0) {
			int index = addr.lastIndexOf("/");
			if (index >= 0) {
				return addr.substring((index + 1));
			}
			return addr;
		}
		return "";
	}

	/**
	 * 设置clientId属性
	 * 
	 * @param channel
	 * @param clientId
	 */
	public static void setClientId(Channel channel, String clientId) {
		channel.attr(clientIdAttr).set(clientId);
	}

	/**
	 * 获取clientId
	 * 
	 * @param channel
	 * @return
	 */
	public static String getClientId(Channel channel) {
		// Returns null if setClientId was never called on this channel.
		return channel.attr(clientIdAttr).get();
	}

	/**
	 * 获取消息id
	 * 
	 * @param mqttMessage
	 * @return
	 */
	public static int getMessageId(MqttMessage mqttMessage) {
		Object variableHeader = mqttMessage.variableHeader();
		// The cast throws ClassCastException when the variable header is not a message-id header.
		// A null header passes the cast but throws NullPointerException on the next line.
		MqttMessageIdVariableHeader varHeader = (MqttMessageIdVariableHeader) variableHeader;
		return varHeader.messageId();
	}

	/**
	 * 按照qos规则获取实际应该使用的qos
	 * 
	 * @param qos1
	 * @param qos2
	 * @return
	 */
	public static int getQos(int qos1, int qos2) {
		// Returns the lower of the two, so getQos(2, 1) gives 1. When both are equal, qos2 is
		// returned.
		if (qos1 < qos2) {
			return qos1;
		}
		return qos2;
	}

	/**
	 * @return mqtt-will-{id}
	 */
	public static String will(String id) {
		return "mqtt-will-" + id;
	}

	/**
	 * @return mqtt-session-{id}
	 */
	public static String session(String id) {
		return "mqtt-session-" + id;
	}

	/**
	 * @return mqtt-retain-{id}
	 */
	public static String retain(String id) {
		return "mqtt-retain-" + id;
	}

	/**
	 * @return mqtt-qos2-message{id}
	 */
	public static String qos2Message(String id) {
		// For example, id 7 gives "mqtt-qos2-message7".
		return "mqtt-qos2-message" + id;
	}

	/**
	 * Shared by exec and submit. The cached pool creates threads on demand and reuses idle ones.
	 * The factory adds no names or settings to the threads.
	 */
	private static ExecutorService exec = Executors.newCachedThreadPool(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r);
		}
	});

	public static void exec(Runnable r) {
		exec.execute(r);
	}

	public static Future<?> submit(Runnable r) {
		// The returned Future lets callers wait or cancel, and it holds any exception thrown by r.
		return exec.submit(r);
	}

	public static void shutdown() {
		// Once the pool is shut down, exec and submit throw RejectedExecutionException, while
		// tasks already running go on.
		boolean isShutdown = exec.isShutdown();
		boolean _not = !isShutdown;
		if (_not) {
			exec.shutdown();
		}
	}

}
