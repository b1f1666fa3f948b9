/*
 * Answers an MQTT PINGREQ with a single PINGRESP and touches no shared state.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.service.mqtt.broker.impl.response.PingRespResponse;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.Collections;
import java.util.List;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("PINGREQ")
@SuppressWarnings("all")
public class PingEqRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(PingEqRequest.class);
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = CommonUtils.getClientId(ctx.channel());
    this.LOG.debug(("执行了MQTT PingEq 命令 : " + clientId));
    final PingRespResponse pingRespResponse = new PingRespResponse();
    // null is passed because PINGRESP carries no variable header or payload.
    final MqttMessage response = pingRespResponse.response(null);
    return Collections.<MqttMessage>unmodifiableList(CollectionLiterals.<MqttMessage>newArrayList(response));
  }
}
