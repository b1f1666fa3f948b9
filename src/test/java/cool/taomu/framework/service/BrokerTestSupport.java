package cool.taomu.framework.service;

import cool.taomu.framework.configure.ConfigureManage;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Starts the broker as TaomuServer does, with a settings file from the test resources, and
 * connects paho clients to it. Each test class runs in its own JVM.
 */
public abstract class BrokerTestSupport {

	protected static final String URI = "tcp://127.0.0.1:21883";

	protected static void startBroker(String settings, int port) throws Exception {
		// getPath needs the resource to be a plain file, as it is when tests run from compiled
		// class folders. The property must be set before main reads the settings.
		System.setProperty(ConfigureManage.CONFIG_PROPERTY, BrokerTestSupport.class.getResource(settings).getPath());
		Thread server = new Thread(() -> TaomuServer.main(new String[0]));
		// The thread is a daemon, so the blocking server does not keep the test JVM alive.
		server.setDaemon(true);
		server.start();
		waitForPort(port);
		// port + 1 is the RPC gateway, which MqttEntity places one above the MQTT port.
		waitForPort(port + 1);
	}

	protected static void waitForPort(int port) throws InterruptedException {
		// Makes 100 tries 100 ms apart, about 10 s in all, before giving up.
		for (int i = 0; i < 100; i++) {
			// A connection that opens and then closes at once shows that the port accepts
			// connections.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	protected static MqttConnectOptions options(String password, int keepAlive) {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName("taomu");
		options.setPassword(password.toCharArray());
		options.setKeepAliveInterval(keepAlive);
		return options;
	}

	protected static MqttClient connect(String uri, String clientId, MqttConnectOptions options) throws MqttException {
		MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
		// Blocking calls such as connect and publish throw after 5 s without a reply.
		client.setTimeToWait(5000);
		client.connect(options);
		return client;
	}

	protected static MqttClient connect(String clientId) throws MqttException {
		return connect(URI, clientId, options("secret", 60));
	}

	/**
	 * Each message arrives in the queue as "topic payload".
	 */
	protected static BlockingQueue<String> subscribe(MqttClient client, String topic, int qos) throws MqttException {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// a callback, not a listener on the filter, so the client drops nothing the broker sends
		client.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			// The payload is decoded with the platform charset, which is enough for the ASCII test
			// strings.
			public void messageArrived(String name, MqttMessage message) {
				received.add(name + " " + new String(message.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		client.subscribe(topic, qos);
		return received;
	}
}
