/*
 * Builds the PUBCOMP that ends a QoS 2 exchange. It echoes the entity's message id in a plain
 * MqttMessage.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.PubCompEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PubCompResponse implements IResponse<PubCompEntity> {

	@Override
	public MqttMessage response(PubCompEntity entity) {
		// Flags stay zero: no dup, QoS 0, no retain.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0);
		// The id must equal that of the PUBREL being answered, since the client pairs the two by
		// id alone.
		MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
		MqttMessage mqttMessage = new MqttMessage(header, varHeader);
		return mqttMessage;
	}

}
