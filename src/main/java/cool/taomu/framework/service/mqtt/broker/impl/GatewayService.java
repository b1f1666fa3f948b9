/*
 * Serves the Thrift Gateway interface for peer brokers. publish parses a forwarded JSON message,
 * stores it and any retained copy in KeyValueCache, then asks PublishObservable to deliver it.
 * refresh asks PublishObservable to send retained messages again. Both methods always answer with
 * code 200.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import com.google.gson.Gson;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IPublishObserver;
import cool.taomu.framework.service.rpc.Gateway;
import cool.taomu.framework.service.rpc.Response;
import cool.taomu.framework.service.utils.CommonUtils;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群网关：把其它节点转发来的消息发布给本节点的订阅者，不再向外转发。
 */
public class GatewayService implements Gateway.Iface {
  private final Logger LOG = LoggerFactory.getLogger(GatewayService.class);
  
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  @Override
  public Response publish(final String hostname, final String message) {
    final MessageEntity entity = new Gson().fromJson(message, MessageEntity.class);
    this.LOG.info("收到节点 {} 转发的消息 : clientId {}, Topic {}", hostname, entity.getSenderId(), entity.getTopic());
    // The message is stored under the sender id, which is the same key handed to start below, so
    // each new message from a sender replaces that sender's previous one.
    this.cache.store(entity.getSenderId(), entity);
    if (entity.isRetain()) {
      // 与 PublishRequest.retainMessage 相同：QoS 大于 0 且有数据时保存，否则清空 Retain 数据
      final byte[] payload = entity.getPayload();
      // For example, a retained QoS 1 message with payload hello is stored under retain(senderId).
      // The same message with an empty payload, or sent at QoS 0, removes that entry instead.
      if (entity.getQos() != MqttQoS.AT_MOST_ONCE && payload != null && payload.length != 0) {
        this.cache.store(CommonUtils.retain(entity.getSenderId()), entity);
      } else {
        this.cache.remove(CommonUtils.retain(entity.getSenderId()));
      }
    }
    PublishObservable.getInstance().start(entity.getSenderId(), IPublishObserver.Type.MESSAGE);
    return new Response(200, "published " + entity.getTopic() + " from " + hostname);
  }
  
  @Override
  public Response refresh(final String hostname) {
    this.LOG.info("节点 {} 请求刷新Retain数据", hostname);
    PublishObservable.getInstance().start(hostname, IPublishObserver.Type.RETAIN);
    return new Response(200, "retained messages sent again for " + hostname);
  }
}
