/*
 * Handles PUBCOMP from a client. It finds the QoS 2 entries stored under that client's qos2 key
 * with the same message id. It sends a PUBCOMP carrying that id to each entry's sender channel,
 * then removes the entry from SetCache.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.cache.SetCache;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.PubCompEntity;
import cool.taomu.framework.service.mqtt.broker.impl.response.PubCompResponse;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("PUBCOMP")
@SuppressWarnings("all")
public class PubCompRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(PubCompRequest.class);
  
  private SetCache<MessageEntity> cache = SetCache.getInstance();
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = CommonUtils.getClientId(ctx.channel());
    this.LOG.info(("执行了MQTT PubComp 命令 : " + clientId));
    final int msgId = CommonUtils.getMessageId(mqttMessage);
    final Set<MessageEntity> qos2 = this.cache.get(CommonUtils.qos2Message(clientId));
    // Only entries with this PUBCOMP's message id remain; with no match the loop does nothing.
    qos2.removeIf((MessageEntity q) -> (q.getMsgId() != msgId));
    for (final MessageEntity msg : qos2) {
      final PubCompResponse pubCompResponse = new PubCompResponse();
      final PubCompEntity pubCompEntity = new PubCompEntity(msgId);
      final MqttMessage resp = pubCompResponse.response(pubCompEntity);
      msg.getSenderChannel().writeAndFlush(resp);
      this.cache.remove(CommonUtils.qos2Message(clientId), msg);
    }
    // Returns null: nothing is answered on this channel, because the PUBCOMP goes to each stored
    // sender channel instead.
    return null;
  }
}
