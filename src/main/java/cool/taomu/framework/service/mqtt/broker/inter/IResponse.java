/*
 * Contract that turns a typed entity into one outgoing MQTT message.
 */
package cool.taomu.framework.service.mqtt.broker.inter;

import io.netty.handler.codec.mqtt.MqttMessage;

public interface IResponse<T> {
	
	MqttMessage response(T t);

}
