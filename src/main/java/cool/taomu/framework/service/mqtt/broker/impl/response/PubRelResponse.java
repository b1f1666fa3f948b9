/*
 * Builds the PUBREL, the second step of the QoS 2 handshake after a PUBREC, carrying the entity's
 * message id.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.PubRelEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PubRelResponse implements IResponse<PubRelEntity> {

	@Override
	public MqttMessage response(PubRelEntity entity) {
		// This is the only reply in this group whose header passes a QoS other than AT_MOST_ONCE.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 0);
		// MQTT 3.1.1 requires the flags 0010 (QoS 1) on PUBREL. The id must match the PUBREC being answered.
		MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
		// The peer is expected to answer with PUBCOMP, which PubCompResponse builds from the same
		// id.
		return new MqttMessage(header, varHeader);
	}

}
