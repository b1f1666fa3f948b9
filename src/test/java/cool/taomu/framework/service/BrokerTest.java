/*
 * Starts a real broker from broker.json on port 21883 once for the whole class and checks it with
 * paho clients. The tests cover password checks on CONNECT, delivery at QoS 0 and 1, empty client
 * ids, and keep-alive pings.
 */
package cool.taomu.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrokerTest extends BrokerTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		// The broker keeps running across tests, so each test uses its own client ids and topics.
		startBroker("/broker.json", 21883);
	}

	@Test
	public void connectIsAccepted() throws Exception {
		MqttClient client = connect("connect-ok");
		assertTrue(client.isConnected());
		client.disconnect();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			connect(URI, "connect-bad", options("wrong", 60));
			fail("connected with a wrong password");
		} catch (MqttException e) {
			// The broker must refuse with the bad-credentials return code, which paho reports as
			// this reason code.
			assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
		}
	}

	@Test
	public void publishAtQos0AndQos1ReachesSubscriber() throws Exception {
		BlockingQueue<String> received = subscribe(connect("build-sub"), "build/topic", 1);
		MqttClient publisher = connect("build-pub");
		publisher.publish("build/topic", "zero".getBytes(), 0, false);
		// returns once the PUBACK is in, and throws when none comes within the client's wait
		publisher.publish("build/topic", "one".getBytes(), 1, false);
		// The two messages may arrive in either order, so they are compared as a set. A missing
		// message polls as null and fails the match.
		HashSet<String> messages = new HashSet<>(Arrays.asList(received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS)));
		assertEquals(new HashSet<>(Arrays.asList("build/topic zero", "build/topic one")), messages);
	}

	@Test
	public void clientsWithoutIdGetOneEach() throws Exception {
		// Both clients connect with an empty id. The subscriber receiving the publisher's message
		// shows that the two connections were kept apart.
		BlockingQueue<String> received = subscribe(connect(""), "anonymous/topic", 1);
		connect("").publish("anonymous/topic", "mine".getBytes(), 1, false);
		assertEquals("anonymous/topic mine", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void pingRequestIsAnswered() throws Exception {
		// with a keep-alive of 2 s, paho pings every 2 s and drops the connection when a
		// PINGRESP does not come
		MqttClient client = connect(URI, "ping", options("secret", 2));
		// 5.5 s covers two ping rounds.
		Thread.sleep(5500);
		assertTrue(client.isConnected());
	}
}
