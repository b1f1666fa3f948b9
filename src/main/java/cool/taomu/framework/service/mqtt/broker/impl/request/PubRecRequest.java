/*
 * Handles PUBREC from a subscriber for a QoS 2 message that Publish relayed. It looks up the
 * matching entry under the subscriber's qos2 key. The entry is moved to the original sender's key,
 * with its sender id and channel swapped to point at this subscriber. The PUBREC is then forwarded
 * to the original sender.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.cache.SetCache;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.PubRecEntity;
import cool.taomu.framework.service.mqtt.broker.impl.response.PubRecResponse;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("PUBREC")
@SuppressWarnings("all")
public class PubRecRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(PubRecRequest.class);
  
  private SetCache<MessageEntity> cache = SetCache.getInstance();
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = CommonUtils.getClientId(ctx.channel());
    this.LOG.info(("执行了MQTT PubRec 命令 : " + clientId));
    final MqttMessageIdVariableHeader variableHeader = ((MqttMessageIdVariableHeader) mqttMessage.variableHeader());
    final int msgId = variableHeader.messageId();
    final Set<MessageEntity> qos2 = this.cache.get(CommonUtils.qos2Message(clientId));
    // The ids match because Publish sends QoS 2 messages with the sender's own message id.
    qos2.removeIf((MessageEntity q) -> (q.getMsgId() != msgId));
    for (final MessageEntity msg : qos2) {
      final PubRecResponse pubRecResponse = new PubRecResponse();
      final PubRecEntity pubRecEntity = new PubRecEntity(msgId);
      final MqttMessage entity = pubRecResponse.response(pubRecEntity);
      // Read now, because the lines below overwrite it with this client's channel.
      final Channel senderChannel = msg.getSenderChannel();
      // Removed while the entry still holds the id and channel it was added with.
      this.cache.remove(CommonUtils.qos2Message(clientId), msg);
      // re-queue the message under the original sender, now pointing back at this client
      msg.setSenderChannel(ctx.channel());
      String senderId = msg.getSenderId();
      msg.setSenderId(clientId);
      this.cache.add(CommonUtils.qos2Message(senderId), msg);
      // sent once the message is re-queued, where the sender's PUBREL looks for it
      senderChannel.writeAndFlush(entity);
    }
    return null;
  }
}
