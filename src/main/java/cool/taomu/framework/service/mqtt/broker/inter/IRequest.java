/*
 * Contract for handling one incoming MQTT message on a channel and returning the replies.
 */
package cool.taomu.framework.service.mqtt.broker.inter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;

public interface IRequest {
	
	List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage msg);

}
