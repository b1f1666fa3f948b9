/*
 * Builds the reply to a PINGREQ: a bare PINGRESP made of a fixed header only.
 */
package cool.taomu.framework.service.mqtt.broker.impl.response;

import cool.taomu.framework.service.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Builds PINGRESP, the reply to a PINGREQ; it carries nothing, so the entity is unused.
 */
public class PingRespResponse implements IResponse<Void> {

	@Override
	public MqttMessage response(Void entity) {
		// PINGRESP has no variable header or payload, so every flag is zero and the remaining
		// length is 0. The entity argument is never read and may be null.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
		return new MqttMessage(header);
	}

}
