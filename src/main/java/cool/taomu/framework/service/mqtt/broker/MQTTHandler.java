package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.ServiceLoader;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable because MQTTBroker puts one instance into every pipeline; it keeps no per-channel
 * state.
 */
@ChannelHandler.Sharable
public class MQTTHandler extends ChannelInboundHandlerAdapter {
	private final Logger LOG = LoggerFactory.getLogger(MQTTHandler.class);

	public void channelRead(ChannelHandlerContext ctx, Object obj) {
		final MqttMessage mqttMessage = (MqttMessage) obj;
		// Null messages or failed decodes close the connection instead of being dispatched.
		if (mqttMessage != null && mqttMessage.decoderResult().isSuccess()) {//解码完成
			final MqttMessageType messageType = mqttMessage.fixedHeader().messageType();
			final String typeName = messageType.name();
			LOG.debug("收到请求类型：{}", typeName);
			// The IRequest handler is looked up by the type name, e.g. CONNECT or PUBLISH, for
			// each message.
			final IRequest msg = ServiceLoader.load(IRequest.class).get(typeName);
			// Handling runs off the event loop through CommonUtils, and replies are written back
			// through ctx.
			Runnable task = () -> {
				final List<MqttMessage> msgs = msg.request(ctx, mqttMessage);
				if(msgs !=null) {
					Consumer<MqttMessage> writer = (r)->{
						Assert.assertNotNull(r);
						ctx.writeAndFlush(r);
					};
					// Null replies are skipped, and a null list writes nothing.
					IterableExtensions.filterNull(msgs).forEach(writer);
				}
			};
			CommonUtils.exec(task);
		} else {//没有解码结果
			ctx.close();
		}
	}
}
