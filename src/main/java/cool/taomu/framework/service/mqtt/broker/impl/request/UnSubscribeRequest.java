/*
 * Handles UNSUBSCRIBE. It unregisters the client from PublishObservable by its client id, then
 * answers with one UNSUBACK that carries the packet id of the request.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.service.mqtt.broker.entity.UnSubAckEntity;
import cool.taomu.framework.service.mqtt.broker.impl.PublishObservable;
import cool.taomu.framework.service.mqtt.broker.impl.response.UnSubAckResponse;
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

/**
 * 处理 UNSUBSCRIBE 报文：注销该客户端的发布观察者，并回复 UNSUBACK。
 */
@Alias("UNSUBSCRIBE")
public class UnSubscribeRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(UnSubscribeRequest.class);
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = CommonUtils.getClientId(ctx.channel());
    this.LOG.info(("执行了MQTT UnSubscribe 命令 : " + clientId));
    // The lookup is keyed by client id only: the topic filters listed in the packet are not read,
    // so every observer of this client is removed.
    PublishObservable.getInstance().unregister(clientId);
    // The UNSUBACK must echo the UNSUBSCRIBE packet id so that the client can match the reply to
    // its request.
    final UnSubAckEntity entity = new UnSubAckEntity(CommonUtils.getMessageId(mqttMessage));
    final MqttMessage response = new UnSubAckResponse().response(entity);
    // Returns a one-element, unmodifiable list holding the UNSUBACK.
    return Collections.<MqttMessage>unmodifiableList(CollectionLiterals.<MqttMessage>newArrayList(response));
  }
}
