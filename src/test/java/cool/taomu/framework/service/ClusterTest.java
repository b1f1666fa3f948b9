/*
 * Checks cluster forwarding in both directions. The test stands up a stub peer gateway on RPC port
 * 21886 and starts the broker from cluster.json. It then either calls the broker's own gateway on
 * 21884 as a peer would, or publishes over MQTT and reads what the stub received.
 */
package cool.taomu.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.rpc.Gateway;
import cool.taomu.framework.service.rpc.Response;
import cool.taomu.framework.service.rpc.TRpcClient;
import cool.taomu.framework.service.rpc.TRpcServer;
import cool.taomu.framework.utils.spi.ServiceLoader;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TProtocol;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The broker lists a peer on RPC port 21886 twice (hostname empty, so localhost, and 127.0.0.1);
 * the test serves that peer's gateway and records what reaches it.
 */
public class ClusterTest extends BrokerTestSupport {

	/**
	 * The queue is static and shared by all tests, so each test that expects nothing forwarded
	 * polls it empty. A copy left over by one test would show up in another.
	 */
	private static final BlockingQueue<MessageEntity> peerReceived = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void start() throws Exception {
		Gateway.Iface peer = new Gateway.Iface() {
			public Response publish(String hostname, String message) {
				peerReceived.add(new Gson().fromJson(message, MessageEntity.class));
				return new Response(200, "recorded");
			}

			public Response refresh(String hostname) {
				return new Response(200, "recorded");
			}
		};
		Thread server = new Thread(() -> TRpcServer.server("127.0.0.1", 21886, 1, 1, new Gateway.Processor<>(peer)));
		server.setDaemon(true);
		server.start();
		// The stub is listening before the broker starts, so no forwarded copy can miss it.
		waitForPort(21886);
		startBroker("/cluster.json", 21883);
	}

	@Test
	public void messageFromPeerGatewayReachesSubscriberAndIsNotForwardedAgain() throws Exception {
		BlockingQueue<String> received = subscribe(connect("gateway-sub"), "peer/topic", 1);
		MessageEntity message = new MessageEntity();
		message.setSenderId("client-on-peer");
		message.setTopic("peer/topic");
		message.setQos(MqttQoS.AT_LEAST_ONCE);
		message.setPayload("hello".getBytes());
		assertEquals(200, publishThroughGateway(message).getCode());
		assertEquals("peer/topic hello", received.poll(5, TimeUnit.SECONDS));
		// Nothing reaches the stub within 1 s, which shows the gateway delivered the message
		// locally without forwarding it.
		assertNull(peerReceived.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void retainedMessageFromPeerGatewayIsKeptUntilCleared() throws Exception {
		MessageEntity message = new MessageEntity();
		message.setSenderId("keeper-on-peer");
		message.setTopic("peer/kept");
		message.setQos(MqttQoS.AT_LEAST_ONCE);
		message.setRetain(true);
		message.setPayload("kept".getBytes());
		publishThroughGateway(message);
		assertEquals("peer/kept kept", subscribe(connect("kept-sub1"), "peer/kept", 1).poll(5, TimeUnit.SECONDS));

		// The message is sent again with the same retain flag and QoS but an empty payload.
		// GatewayService treats that as clearing the retained copy, so a new subscriber gets
		// nothing within 1 s.
		message.setPayload(new byte[0]);
		publishThroughGateway(message);
		assertNull(subscribe(connect("kept-sub2"), "peer/kept", 1).poll(1, TimeUnit.SECONDS));
	}

	private static Response publishThroughGateway(MessageEntity message) {
		// A one-element array lets the anonymous callback hand the response back out.
		Response[] response = new Response[1];
		// 21884 is the broker's MQTT port 21883 plus one; the socket timeout is 600 ms.
		TRpcClient.client("127.0.0.1", 21884, 600, new TRpcClient() {
			public <T> void call(TProtocol protocol) {
				try {
					// Passing the protocol makes ServiceLoader build a new object, through a
					// constructor that takes it, for the class matched by the name Client.
					Gateway.Iface client = (Gateway.Iface) ServiceLoader.load(Gateway.Iface.class, protocol).get("Client");
					response[0] = client.publish("peer", new Gson().toJson(message));
				} catch (Throwable e) {
					throw Exceptions.sneakyThrow(e);
				}
			}
		});
		return response[0];
	}

	@Test
	public void publishOnBrokerReachesPeerGateway() throws Exception {
		connect("cluster-pub").publish("cluster/topic", "shared".getBytes(), 1, false);
		// the peer is listed twice, so it gets one copy for each entry
		for (int i = 0; i < 2; i++) {
			MessageEntity forwarded = peerReceived.poll(5, TimeUnit.SECONDS);
			assertEquals("cluster-pub", forwarded.getSenderId());
			assertEquals("cluster/topic", forwarded.getTopic());
			assertEquals("shared", new String(forwarded.getPayload()));
		}
		// After the two expected copies, nothing more may arrive.
		assertNull(peerReceived.poll(1, TimeUnit.SECONDS));
	}
}
