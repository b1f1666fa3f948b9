/*
 * Runs against a broker started from broker.json to check session behaviour: unsubscribe,
 * subscriptions dropped with a clean session, the session-present flag, wills on abnormal and
 * normal disconnect, and closing a client that stops sending within its keep-alive. Each test uses
 * its own client ids; waits are bounded polls so a failure shows as a timeout, not a hang.
 */
package cool.taomu.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest extends BrokerTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startBroker("/broker.json", 21883);
	}

	@Test
	public void unsubscribeStopsDelivery() throws Exception {
		MqttClient subscriber = connect("unsub-sub");
		BlockingQueue<String> received = subscribe(subscriber, "unsub/topic", 1);
		MqttClient publisher = connect("unsub-pub");
		publisher.publish("unsub/topic", "before".getBytes(), 1, false);
		assertEquals("unsub/topic before", received.poll(5, TimeUnit.SECONDS));
		// returns once the UNSUBACK is in
		subscriber.unsubscribe("unsub/topic");
		publisher.publish("unsub/topic", "after".getBytes(), 1, false);
		// The one-second poll shows that nothing arrives once the unsubscribe has completed.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void cleanSessionSubscribesAnewAfterReconnect() throws Exception {
		MqttClient first = connect("again-sub");
		subscribe(first, "again/topic", 1);
		// the observers of a clean session go when its connection closes
		first.disconnect();
		// Gives the broker time to drop the first connection's subscription before the same client
		// id connects again.
		Thread.sleep(500);
		BlockingQueue<String> received = subscribe(connect("again-sub"), "again/topic", 1);
		connect("again-pub").publish("again/topic", "once".getBytes(), 1, false);
		assertEquals("again/topic once", received.poll(5, TimeUnit.SECONDS));
		// Exactly one copy is expected; a second would mean the first connection's subscription
		// still delivered.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void sessionIsPresentOnlyWhenTheLastConnectionKeptIt() throws Exception {
		MqttConnectOptions keep = options("secret", 60);
		keep.setCleanSession(false);
		MqttClient client = new MqttClient(URI, "kept-session", new MemoryPersistence());
		// With cleanSession false, the first connect finds no stored session, and the reconnect
		// after disconnect finds the one it left.
		assertFalse(client.connectWithResult(keep).getSessionPresent());
		client.disconnect();
		assertTrue(client.connectWithResult(keep).getSessionPresent());

		MqttClient clean = connect("clean-session");
		clean.disconnect();
		// The previous connection of clean-session was a clean one, so even a persistent reconnect
		// must report no session.
		assertFalse(clean.connectWithResult(keep).getSessionPresent());
	}

	@Test
	public void willIsPublishedWhenTheSocketDropsAndNotAfterDisconnect() throws Exception {
		BlockingQueue<String> received = subscribe(connect("will-watch"), "will/+", 1);
		MqttConnectOptions dropping = options("secret", 60);
		dropping.setWill("will/dropped", "gone".getBytes(), 1, false);
		// disconnectForcibly with sendDisconnectPacket false closes the socket without a
		// DISCONNECT packet, which the broker must treat as a drop and publish the will.
		connect(URI, "will-drop", dropping).disconnectForcibly(0, 0, false);
		assertEquals("will/dropped gone", received.poll(5, TimeUnit.SECONDS));

		MqttConnectOptions polite = options("secret", 60);
		polite.setWill("will/polite", "gone".getBytes(), 1, false);
		// A proper DISCONNECT discards the will, so the watcher sees nothing within a second.
		connect(URI, "will-polite", polite).disconnect();
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void silentClientIsClosedAfterItsKeepAlive() throws Exception {
		// a ping sender that never pings, so the client sends nothing after CONNECT
		MqttPingSender silent = new MqttPingSender() {
			public void init(ClientComms comms) {
			}

			public void start() {
			}

			public void stop() {
			}

			public void schedule(long delayInMilliseconds) {
			}
		};
		// Passing the ping sender to the constructor replaces Paho's own keep-alive timer.
		MqttAsyncClient client = new MqttAsyncClient(URI, "silent", new MemoryPersistence(), silent);
		client.connect(options("secret", 1)).waitForCompletion(5000);
		// Polls for at most 50 × 100 ms = 5 seconds, leaving the loop early once the broker has
		// closed the connection.
		for (int i = 0; i < 50 && client.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(client.isConnected());
	}
}
