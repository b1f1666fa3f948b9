/*
 * Handles an MQTT SUBSCRIBE. registerTopics checks each requested topic filter against a fixed
 * pattern and registers a Publish observer under the client id for each one that matches. It
 * returns one TopicEntity per requested topic, with refused topics marked FAILURE. request then
 * starts the client's RETAIN observers and answers with a SUBACK that carries the packet id and
 * that list.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.service.mqtt.broker.entity.SubAckEntity;
import cool.taomu.framework.service.mqtt.broker.entity.TopicEntity;
import cool.taomu.framework.service.mqtt.broker.impl.Publish;
import cool.taomu.framework.service.mqtt.broker.impl.PublishObservable;
import cool.taomu.framework.service.mqtt.broker.impl.response.PublishResponse;
import cool.taomu.framework.service.mqtt.broker.impl.response.SubAckResponse;
import cool.taomu.framework.service.mqtt.broker.inter.IPublishObserver;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * <br/> 处理 SUBSCRIBE 报文：为符合命名规则的主题注册发布观察者，并回复 SUBACK。
 * </p>
 * <p>
 * MQTT 规范使用斜杠（"/"）作为目录树的分隔符（下文皆使用这种表达） 每个级别用一个斜杠分隔
 * </p>
 */
@Alias("SUBSCRIBE")
public class SubscribeRequest implements IRequest {
  
  private final Logger LOG = LoggerFactory.getLogger(SubscribeRequest.class);

  @Override
  public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
    try {
      String clientId = CommonUtils.getClientId(ctx.channel());
      // If the channel has no client id yet, it waits 100 ms and reads it once more; the id can
      // still be null after that.
      if (clientId == null) {
        Thread.sleep(100);
        clientId = CommonUtils.getClientId(ctx.channel());
      }
      LOG.info("执行了MQTT Subscribe 命令 : " + clientId);
      MqttSubscribeMessage subscribeMessage = ((MqttSubscribeMessage) mqttMessage);
      int messageId = subscribeMessage.variableHeader().messageId();
      ArrayList<TopicEntity> validTopicList = registerTopics(ctx, subscribeMessage.payload().topicSubscriptions());
      synchronized (validTopicList) {
        // Since every requested topic is added to the list, it is empty only when the SUBSCRIBE
        // carried no topics, and then no SUBACK is sent.
        if (validTopicList == null || validTopicList.size() == 0) {
          LOG.info(String.format("Valid all subscribe topic failure,messageId:%s", messageId));
          return null;
        }
        SubAckEntity entity = new SubAckEntity(messageId, validTopicList);
        LOG.info(entity.toString());
        // RETAIN observers are started only after registerTopics has added this request's Publish
        // observers.
        PublishObservable.getInstance().start(clientId, IPublishObserver.Type.RETAIN);
        SubAckResponse response = new SubAckResponse();
        MqttMessage subAck = response.response(entity);
        return Collections.unmodifiableList(CollectionLiterals.newArrayList(subAck));
      }
    } catch (Throwable e) {
      // Any failure, including an interrupted sleep, is rethrown unchecked.
      throw Exceptions.sneakyThrow(e);
    }
  }

  /**
   * Locks both the handler and the channel context, so the registrations of one request are not
   * interleaved with another call on the same instance or context.
   */
  public synchronized ArrayList<TopicEntity> registerTopics(ChannelHandlerContext ctx, List<MqttTopicSubscription> topics) {
    synchronized (ctx) {
      String clientId = CommonUtils.getClientId(ctx.channel());
      ArrayList<TopicEntity> topicList = new ArrayList<>();
      for (MqttTopicSubscription subscription : topics) {
        String topicName = subscription.topicName();
        int qos = subscription.qualityOfService().value();
        TopicEntity topic = new TopicEntity(topicName, qos);
        topic.setClientId(clientId);
        Perl5Util perl = new Perl5Util();
        // A filter must start with letters or digits, followed by either a run of slashes,
        // letters, digits and underscores, or "/+", or "/#", or nothing. For example
        // "home/kitchen", "home/+" and "home/#" match, while "/home", "#" and "home/a/+" do not.
        boolean matched = perl.match("/^[A-Za-z0-9]+([\\/A-Za-z0-9_]*|\\/\\+||\\/\\#)$/", topic.getName());
        if (matched) {
          // Each matching topic gets its own Publish pairing the topic with a fresh
          // PublishResponse.
          PublishResponse publishResponse = new PublishResponse();
          Publish publish = new Publish(topic, publishResponse);
          PublishObservable.getInstance().register(clientId, publish);
        }
        // Every topic is added whether or not it matched, so the SUBACK lists each requested
        // topic. Only matching topics get a publish observer; the others are refused with 0x80.
        topicList.add(matched ? topic : new TopicEntity(topicName, MqttQoS.FAILURE.value()));
      }
      return topicList;
    }
  }
}
