/*
 * Maps a PublishEntity onto a Netty PUBLISH. QoS and retain go in the fixed header, the topic and
 * packet id go in the variable header, and the payload bytes become the body.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.PublishEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;

/**
 * Builds the PUBLISH that delivers a message to a subscriber.
 */
public class PublishResponse implements IResponse<PublishEntity> {

	@Override
	public MqttMessage response(PublishEntity entity) {
		// DUP is always false, so any PUBLISH built here looks like a first delivery.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, false, entity.getQos(), entity.isRetain(), 0);
		MqttPublishVariableHeader varHeader = new MqttPublishVariableHeader(entity.getTopicName(), entity.getMessageId());
		// wrappedBuffer shares the entity's array rather than copying it.
		return new MqttPublishMessage(header, varHeader, Unpooled.wrappedBuffer(entity.getPayload()));
	}

}
