/*
 * Handles a PUBACK from a client by logging the client id bound to the channel; it keeps no
 * delivery state and builds no reply.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("PUBACK")
@SuppressWarnings("all")
public class PubAckRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(PubAckRequest.class);
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = CommonUtils.getClientId(ctx.channel());
    this.LOG.info(("执行了MQTT PubAck 命令 : " + clientId));
    // Returns null because there is no packet to send back for a PUBACK.
    return null;
  }
}
