/*
 * Turns a SubAckEntity into a Netty SUBACK whose payload lists one return code per requested topic
 * filter, taken from each TopicEntity's qos.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.SubAckEntity;
import cool.taomu.framework.service.mqtt.broker.entity.TopicEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;

/**
 * Builds SUBACK with the packet id of the SUBSCRIBE and one granted QoS per requested topic.
 */
public class SubAckResponse implements IResponse<SubAckEntity> {

	@Override
	public MqttMessage response(SubAckEntity entity) {
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		// The SUBACK echoes the SUBSCRIBE packet id so the client can match the reply to its
		// request.
		MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
		// The codes are positional, so the list must keep SUBSCRIBE order. For example, topic a at
		// QoS 1 followed by topic b at QoS 0 gives [1, 0].
		int[] grantedQos = entity.getQos().stream().mapToInt(TopicEntity::getQos).toArray();
		return new MqttSubAckMessage(header, varHeader, new MqttSubAckPayload(grantedQos));
	}

}
