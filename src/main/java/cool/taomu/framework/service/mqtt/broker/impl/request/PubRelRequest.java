package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.cache.SetCache;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.PubRelEntity;
import cool.taomu.framework.service.mqtt.broker.impl.response.PubRelResponse;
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

/**
 * <br/>客户端到服务端	Qos2消息的回复：操作&Qos2消息发布释放，PUBREL 报文
 */
@Alias("PUBREL")
public class PubRelRequest implements IRequest {
  
  
  private final Logger LOG = LoggerFactory.getLogger(PubRelRequest.class);
  
  private SetCache<MessageEntity> cache = SetCache.getInstance();
  
  /**
   *	PUBREL 报文可变报头包含与 PUBREC 相同的报文标识符
   */
  @Override
  public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
    String clientId = CommonUtils.getClientId(ctx.channel());
    LOG.info("执行了MQTT PubRel 命令 : "+clientId);
    Object variableHeader = mqttMessage.variableHeader();
    MqttMessageIdVariableHeader idVariableHeader = ((MqttMessageIdVariableHeader)variableHeader);
    int msgId = idVariableHeader.messageId();
    // Only the messages cached under this client's QoS 2 key whose id matches msgId are released.
    Set<MessageEntity> qos2 = cache.get(CommonUtils.qos2Message(clientId));
    qos2.removeIf(q -> q.getMsgId() != msgId);
    for (final MessageEntity msg : qos2) {
      PubRelResponse pubRelResponse = new PubRelResponse();
      PubRelEntity pubRelEntity = new PubRelEntity(msgId);
      MqttMessage entity = pubRelResponse.response(pubRelEntity);
      // This is sent on the channel stored in the entry before that channel is replaced below, so
      // it reaches the earlier sender, once the entry is re-queued where its PUBCOMP looks for it.
      Channel senderChannel = msg.getSenderChannel();
      cache.remove(CommonUtils.qos2Message(clientId),msg);
      msg.setSenderChannel(ctx.channel());
      // The sender id is read before it is overwritten. The entry then moves to the earlier
      // sender's QoS 2 key and points at this client.
      String senderId = msg.getSenderId();
      msg.setSenderId(clientId);
      cache.add(CommonUtils.qos2Message(senderId),msg);
      senderChannel.writeAndFlush(entity);
    }
    // The PUBREL goes out through writeAndFlush, so nothing is returned for the caller to send.
    return null;
  }

}
