/*
 * Turns a ConnackEntity into a Netty CONNACK message. The return code and the session-present flag
 * come from the entity, and nothing else in the message varies.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.entity.ConnackEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Builds the CONNACK reply to a CONNECT with the return code and the session-present flag.
 */
public class ConnackResponse implements IResponse<ConnackEntity> {

	@Override
	public MqttMessage response(ConnackEntity entity) {
		// MQTT fixes the CONNACK header flags: no DUP, QoS 0 and no RETAIN.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		MqttConnAckVariableHeader varHeader = new MqttConnAckVariableHeader(entity.getCode(), entity.isSessionPresent());
		return new MqttConnAckMessage(header, varHeader);
	}

}
