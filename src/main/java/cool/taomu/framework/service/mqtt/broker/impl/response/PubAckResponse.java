/*
 * Builds the PUBACK that answers a QoS 1 publish. It copies the entity's message id into Netty's
 * MqttPubAckMessage, so the client can match the ack to its publish.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.PubAckEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PubAckResponse implements IResponse<PubAckEntity> {

	@Override
	public MqttMessage response(PubAckEntity entity) {
		// The fixed header sets no dup flag, QoS 0 and no retain. The last argument is the
		// remaining length, passed as 0.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
		return new MqttPubAckMessage(header, varHeader);
	}

}
