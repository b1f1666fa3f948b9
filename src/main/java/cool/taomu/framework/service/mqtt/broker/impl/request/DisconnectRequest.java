/*
 * Handles a client's DISCONNECT packet. It finds the client id bound to the channel, deletes that
 * client's stored Will entry, then closes the channel without building a reply.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理 DISCONNECT 报文：丢弃该客户端的 Will 消息并关闭连接。
 */
@Alias("DISCONNECT")
public class DisconnectRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(DisconnectRequest.class);
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = CommonUtils.getClientId(ctx.channel());
    this.LOG.info(("执行了MQTT Disconnect 命令 : " + clientId));
    // The removal happens before close, so the Will is already gone when the channel goes down.
    // Removing a key that is absent does nothing.
    KeyValueCache.getInstance().remove(CommonUtils.will(clientId));
    ctx.close();
    return null;
  }
}
