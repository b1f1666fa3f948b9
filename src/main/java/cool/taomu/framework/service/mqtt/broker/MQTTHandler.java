/*
 * Turns each decoded MQTT packet into a call on the IRequest registered under the packet type's
 * name and writes back whatever packets that call returns. Work runs through CommonUtils.exec
 * rather than inline. Each packet's task leaves a future on its channel, so that when the
 * connection drops, will publication and session cleanup wait for the most recent packet's task to
 * finish.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.service.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.framework.service.mqtt.broker.entity.WillEntity;
import cool.taomu.framework.service.mqtt.broker.impl.PublishObservable;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.ServiceLoader;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Required because MQTTBroker adds this single instance to every connection; per-connection state
 * has to live in channel attributes, as LAST_TASK does.
 */
@ChannelHandler.Sharable
public class MQTTHandler extends ChannelInboundHandlerAdapter {
	private final Logger LOG = LoggerFactory.getLogger(MQTTHandler.class);

	/**
	 * Holds the future of the latest packet's task; each read replaces it, so only the newest one
	 * is awaited.
	 */
	private static final AttributeKey<CompletableFuture<Void>> LAST_TASK = AttributeKey.valueOf("LAST_TASK");

	public void channelRead(ChannelHandlerContext ctx, Object obj) {
		final MqttMessage mqttMessage = (MqttMessage) obj;
		// Only a successfully decoded, non-null packet is dispatched; anything else closes the
		// connection.
		if (mqttMessage != null && mqttMessage.decoderResult().isSuccess()) {//解码完成
			final MqttMessageType messageType = mqttMessage.fixedHeader().messageType();
			final String typeName = messageType.name();
			LOG.debug("收到请求类型：{}", typeName);
			// Lookup uses the enum name, so a CONNECT packet goes to the IRequest registered as
			// "CONNECT".
			final IRequest msg = ServiceLoader.load(IRequest.class).get(typeName);
			Runnable task = () -> {
				// A null reply list sends nothing, null entries are skipped by filterNull, and
				// each reply is flushed on its own.
				final List<MqttMessage> msgs = msg.request(ctx, mqttMessage);
				if(msgs !=null) {
					Consumer<MqttMessage> writer = (r)->{
						Assert.assertNotNull(r);
						ctx.writeAndFlush(r);
					};
					IterableExtensions.filterNull(msgs).forEach(writer);
				}
			};
			// the connection-lost task waits for the last packet's task, e.g. a DISCONNECT
			final CompletableFuture<Void> done = new CompletableFuture<>();
			// Stored before the task is handed off, so a close that follows this read already
			// finds this packet's future.
			ctx.channel().attr(LAST_TASK).set(done);
			CommonUtils.exec(() -> {
				try {
					task.run();
				} finally {
					done.complete(null);
				}
			});
		} else {//没有解码结果
			ctx.close();
		}
	}

	/**
	 * A reader that stays idle past the keep-alive closes the connection.
	 */
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Only READER_IDLE closes; every other event, including other idle states, is passed on
		// unchanged.
		if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
			LOG.info("心跳超时，关闭连接 : {}", CommonUtils.getClientId(ctx.channel()));
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

	/**
	 * A will still stored when the connection closes is published as the client's own PUBLISH to
	 * the will topic, then dropped; a clean session's publish observers are unregistered.
	 */
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		final String clientId = CommonUtils.getClientId(ctx.channel());
		final CompletableFuture<Void> lastTask = ctx.channel().attr(LAST_TASK).get();
		// With no client id nothing is cleaned up, though the event is still propagated below.
		if (clientId != null) {
			Runnable task = () -> {
				// Waiting first means the will and session read below reflect whatever that last
				// packet left in the cache.
				lastTask.join();
				final KeyValueCache cache = KeyValueCache.getInstance();
				final WillEntity will = (WillEntity) cache.get(CommonUtils.will(clientId));
				if (will != null) {
					LOG.info("发布Will消息 ： clientId:{}", clientId);
					MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, false, will.getQos(), will.isRetain(), 0);
					// Packet id is fixed at 1, and the payload is wrapped rather than copied into
					// the buffer handed to the PUBLISH handler.
					MqttPublishVariableHeader varHeader = new MqttPublishVariableHeader(will.getTopic(), 1);
					ServiceLoader.load(IRequest.class).get(MqttMessageType.PUBLISH.name()).request(ctx, new MqttPublishMessage(header, varHeader, Unpooled.wrappedBuffer(will.getPayload())));
					// Removed after publishing so the will is sent once.
					cache.remove(CommonUtils.will(clientId));
				}
				final ClientSessionEntity session = (ClientSessionEntity) cache.get(CommonUtils.session(clientId));
				if (session != null && session.isCleanStatus()) {
					PublishObservable.getInstance().unregister(clientId);
				}
			};
			CommonUtils.exec(task);
		}
		// Propagated at once, while the cleanup task above may still be running.
		super.channelInactive(ctx);
	}
}
