/*
 * Builds the PUBREC sent when a QoS 2 publish arrives, the first reply of that handshake. It takes
 * both the message id and the dup flag from the entity.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.PubRecEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PubRecResponse implements IResponse<PubRecEntity> {

	@Override
	public MqttMessage response(PubRecEntity entity) {
		// The Boolean is unboxed into the header's boolean dup argument, so a null from getIsDup
		// throws NullPointerException.
		Boolean isDup = entity.getIsDup();
		// Apart from dup, the header sets QoS 0 and no retain.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBREC, isDup, MqttQoS.AT_MOST_ONCE, false, 0);
		MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
		return new MqttMessage(header, varHeader);
	}

}
