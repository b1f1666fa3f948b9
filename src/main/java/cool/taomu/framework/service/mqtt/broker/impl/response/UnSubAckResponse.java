/*
 * Builds the UNSUBACK confirming an UNSUBSCRIBE. It reuses the request's message id inside Netty's
 * MqttUnsubAckMessage.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.UnSubAckEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;

public class UnSubAckResponse implements IResponse<UnSubAckEntity> {

	@Override
	public MqttMessage response(UnSubAckEntity entity) {
		// All header flags stay zero: no dup, QoS 0, no retain.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
		// The client links this ack to its UNSUBSCRIBE only through the id, so the id must be
		// copied unchanged.
		return new MqttUnsubAckMessage(header, varHeader);
	}

}
