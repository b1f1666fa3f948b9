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
    Object _variableHeader = mqttMessage.variableHeader();
    final MqttMessageIdVariableHeader variableHeader = ((MqttMessageIdVariableHeader) _variableHeader);
    final int msgId = variableHeader.messageId();
    final String _qos2Message = CommonUtils.qos2Message(clientId);
    final Set<MessageEntity> qos2 = this.cache.get(_qos2Message);
    qos2.removeIf((MessageEntity q) -> (q.getMsgId() != msgId));
    for (final MessageEntity q : qos2) {
      {
        final MessageEntity msg = q;
        final PubRecResponse pubRecResponse = new PubRecResponse();
        final PubRecEntity pubRecEntity = new PubRecEntity(msgId);
        final MqttMessage entity = pubRecResponse.response(pubRecEntity);
        Channel _senderChannel = msg.getSenderChannel();
        final String _qos2Message_1 = CommonUtils.qos2Message(clientId);
        this.cache.remove(_qos2Message_1, msg);
        // re-queue the message under the original sender, now pointing back at this client
        Channel _channel = ctx.channel();
        msg.setSenderChannel(_channel);
        String senderId = msg.getSenderId();
        msg.setSenderId(clientId);
        final String _qos2Message_2 = CommonUtils.qos2Message(senderId);
        this.cache.add(_qos2Message_2, msg);
        // sent once the message is re-queued, where the sender's PUBREL looks for it
        _senderChannel.writeAndFlush(entity);
      }
    }
    return null;
  }
}
