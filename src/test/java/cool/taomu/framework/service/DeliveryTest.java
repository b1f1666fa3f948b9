/*
 * Starts one broker for the class from the broker.json settings, then drives it with Paho clients
 * to check publish delivery: QoS 2 relaying, single- and multi-level wildcard matching, retained
 * messages and bursts of QoS 1 publishes. Each test connects its own clients under distinct client
 * ids, so tests sharing the broker do not see each other's traffic. Subscriber queues yield
 * entries of the form topic, space, payload, as every assertion compares against that shape.
 */
package cool.taomu.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeliveryTest extends BrokerTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startBroker("/broker.json", 21883);
	}

	@Test
	public void qos2PublishIsRelayedToSubscriberAndCompletes() throws Exception {
		// The subscriber must be in place before anything is published, because a non-retained
		// message sent earlier reaches no one.
		BlockingQueue<String> received = subscribe(connect("qos2-sub"), "exactly/once", 2);
		MqttClient publisher = connect("qos2-pub");
		// returns once the PUBCOMP that the subscriber's PUBCOMP turns into is in
		publisher.publish("exactly/once", "two".getBytes(), 2, false);
		assertEquals("exactly/once two", received.poll(5, TimeUnit.SECONDS));

		// a second publisher's ids start at 1 again, and two of its messages are in flight at once
		MqttAsyncClient second = new MqttAsyncClient(URI, "qos2-pub2", new MemoryPersistence());
		second.connect(options("secret", 60)).waitForCompletion(5000);
		IMqttDeliveryToken a = second.publish("exactly/once", "a".getBytes(), 2, false);
		IMqttDeliveryToken b = second.publish("exactly/once", "b".getBytes(), 2, false);
		// Both publishes were issued before either wait, so the broker handles two QoS 2 flows
		// from one client at the same time; waitForCompletion throws if a flow is not finished
		// within 5000 ms.
		a.waitForCompletion(5000);
		b.waitForCompletion(5000);
		// Arrival order of a and b is not fixed, so the two entries are compared as a set.
		HashSet<String> got = new HashSet<>(Arrays.asList(received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS)));
		assertEquals(new HashSet<>(Arrays.asList("exactly/once a", "exactly/once b")), got);
	}

	@Test
	public void wildcardSubscriberGetsTheMessageUnderItsOwnTopic() throws Exception {
		BlockingQueue<String> plus = subscribe(connect("plus-sub"), "home/+", 1);
		BlockingQueue<String> hash = subscribe(connect("hash-sub"), "home/#", 1);
		BlockingQueue<String> exact = subscribe(connect("exact-sub"), "home", 1);
		MqttClient publisher = connect("home-pub");
		publisher.publish("home/kitchen/light", "on".getBytes(), 1, false);
		publisher.publish("home/kitchen", "warm".getBytes(), 1, false);
		// home/+ matches one level only, so home/kitchen/light is skipped and the first entry here
		// must be the warm message.
		assertEquals("home/kitchen warm", plus.poll(5, TimeUnit.SECONDS));
		HashSet<String> below = new HashSet<>(Arrays.asList(hash.poll(5, TimeUnit.SECONDS), hash.poll(5, TimeUnit.SECONDS)));
		assertEquals(new HashSet<>(Arrays.asList("home/kitchen/light on", "home/kitchen warm")), below);
		// Waiting a further second proves home/+ did not also receive the two-level topic.
		assertNull(plus.poll(1, TimeUnit.SECONDS));
		// A zero wait is enough here because the one-second poll above has already given any stray
		// message time to land; a bare home filter matches neither topic.
		assertNull(exact.poll(0, TimeUnit.SECONDS));

		// a filter outside the subscription rule is refused in the SUBACK
		assertThrows(MqttException.class, () -> connect("deep-sub").subscribe("home/kitchen/#", 1));
	}

	@Test
	public void retainedMessageReachesLaterSubscriberUntilCleared() throws Exception {
		MqttClient publisher = connect("retain-pub");
		publisher.publish("retained/topic", "kept".getBytes(), 1, true);
		// MqttClient.publish blocks until the QoS 1 handshake ends, so the retained copy is stored
		// before retain-sub1 subscribes.
		assertEquals("retained/topic kept", subscribe(connect("retain-sub1"), "retained/+", 1).poll(5, TimeUnit.SECONDS));

		// An empty retained payload removes the stored message for the topic.
		publisher.publish("retained/topic", new byte[0], 1, true);
		assertNull(subscribe(connect("retain-sub2"), "retained/+", 1).poll(1, TimeUnit.SECONDS));

		publisher.publish("retained/topic", "kept".getBytes(), 1, true);
		// The test requires that a QoS 0 retained publish leaves nothing stored, so neither kept
		// nor cleared reaches retain-sub3.
		publisher.publish("retained/topic", "cleared".getBytes(), 0, true);
		assertNull(subscribe(connect("retain-sub3"), "retained/+", 1).poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void messagesSentBackToBackAllArriveOnce() throws Exception {
		BlockingQueue<String> received = subscribe(connect("row-sub"), "row/topic", 1);
		MqttAsyncClient publisher = new MqttAsyncClient(URI, "row-pub", new MemoryPersistence());
		publisher.connect(options("secret", 60)).waitForCompletion(5000);
		HashSet<String> sent = new HashSet<>();
		IMqttDeliveryToken[] tokens = new IMqttDeliveryToken[5];
		// All five publishes go out before any token is awaited, so several QoS 1 messages are in
		// flight together.
		for (int i = 0; i < 5; i++) {
			tokens[i] = publisher.publish("row/topic", ("m" + i).getBytes(), 1, false);
			sent.add("row/topic m" + i);
		}
		for (IMqttDeliveryToken token : tokens) {
			token.waitForCompletion(5000);
		}
		HashSet<String> got = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			got.add(received.poll(5, TimeUnit.SECONDS));
		}
		assertEquals(sent, got);
		// A duplicate among the first five would already have left a message missing from the set;
		// this final poll catches a sixth copy arriving after all five.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}
}
