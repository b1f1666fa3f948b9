/*
 * Delivers published messages to one subscriber. PublishObservable.start hands each instance a
 * list through update. Every non-null message whose topic matches this subscription's filter,
 * turned into an anchored Perl5 regex by toTopicPattern, is sent at the QoS chosen by
 * CommonUtils.getQos. It goes out as a PUBLISH built by the response, on the channel in the
 * session that ConnectRequest.createSession stored for the subscriber. For QoS 2 a copy is also
 * kept in SetCache under the subscriber's qos2 key, where PubRecRequest and PubCompRequest look it
 * up by message id.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.cache.SetCache;
import cool.taomu.framework.service.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.PublishEntity;
import cool.taomu.framework.service.mqtt.broker.entity.TopicEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IPublishObserver;
import cool.taomu.framework.service.mqtt.broker.inter.IResponse;
import cool.taomu.framework.service.utils.CommonUtils;

import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
@Accessors
public class Publish implements IPublishObserver {
  private final Logger LOG = LoggerFactory.getLogger(Publish.class);
  
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  private TopicEntity topic;
  
  /**
   * Turns each PublishEntity into the MQTT message written to the subscriber; called once per
   * delivered message.
   */
  private IResponse<PublishEntity> response;
  
  /**
   * Shared by all instances, so each new Publish takes the next value: the first gets 1, the
   * second 2.
   */
  private static AtomicInteger count = new AtomicInteger(0);
  
  private int number = 0;
  
  public Publish(final TopicEntity topic, final IResponse<PublishEntity> response) {
    this.number = Publish.count.incrementAndGet();
    this.topic = topic;
    this.response = response;
  }
  
  @Override
  public void update(final List<MessageEntity> messages, final IPublishObserver.Type type) {
    this.publishMessage(messages, type);
  }
  
  /**
   * Any Exception stops the loop, so later messages in the same list are not delivered, and it is
   * only logged at debug level.
   */
  private void publishMessage(final List<MessageEntity> messages, final IPublishObserver.Type type) {
    try {
      final Consumer<MessageEntity> deliver = (MessageEntity msg) -> {
        final Perl5Util p5 = new Perl5Util();
        // turn the MQTT wildcards "+" and "#" of the subscription into a Perl5 regex
        final String subTopicName = this.toTopicPattern(this.topic.getName());
        this.LOG.info("订阅者id : {},  Topic : {}", this.topic.getClientId(), subTopicName);
        this.LOG.info("发送者id : {},  Topic : {}", msg.getSenderId(), msg.getTopic());
        // The pattern is anchored at both ends, so the filter a/+/c (pattern a\/[^\/]+\/c) matches
        // a/b/c but not a/b/c/d or a/b/x/c.
        final boolean matched = p5.match(("/^" + subTopicName + "$/"), msg.getTopic());
        if (matched) {
          this.LOG.info("匹配到订阅 ： {}", subTopicName);
          final int qos = msg.getQos().value();
          // The result sets both the outgoing QoS and whether the QoS 2 bookkeeping below runs.
          final int minQos = CommonUtils.getQos(qos, this.topic.getQos());
          // The copy still carries the sender's id and channel, so PubRecRequest can find it by
          // message id and relay the handshake back to the sender.
          if (minQos == MqttQoS.EXACTLY_ONCE.value()) {
            final MessageEntity cloneMsg = SerializationUtils.<MessageEntity>clone(msg);
            cloneMsg.setSenderChannel(msg.getSenderChannel());
            SetCache.<MessageEntity>getInstance().add(CommonUtils.qos2Message(this.topic.getClientId()), cloneMsg);
          }
          // assertNotNull throws AssertionError, which is an Error, so the Exception handler below
          // does not catch it.
          final ClientSessionEntity clientSession = ((ClientSessionEntity) this.cache.get(CommonUtils.session(this.topic.getClientId())));
          Assert.assertNotNull(clientSession);
          Assert.assertNotNull(this.topic);
          Assert.assertNotNull(this.topic.getName());
          Assert.assertNotNull(msg);
          final byte[] payload = msg.getPayload();
          this.LOG.info("订阅者id : {},  Topic : {}, 发送 ： {}", this.topic.getClientId(), subTopicName, new String(payload));
          final MqttQoS qosValue = MqttQoS.valueOf(minQos);
          // the QoS 2 handshake is relayed between the two clients, so both legs use the sender's id
          final int messageId = (minQos == MqttQoS.EXACTLY_ONCE.value()) ? msg.getMsgId() : clientSession.generateMessageId();
          final PublishEntity entity = new PublishEntity(qosValue, msg.getTopic(), messageId, payload, false);
          clientSession.getCtx().writeAndFlush(this.response.response(entity));
        }
      };
      // Null entries, such as a MESSAGE id with nothing stored under it in
      // PublishObservable.start, are dropped before delivery.
      IterableExtensions.<MessageEntity>filterNull(messages).forEach(deliver);
    } catch (final Exception ex) {
      this.LOG.debug("publishMessage 方法出现错误 : ", ex);
    }
  }
  
  /**
   * Escapes every character except letters and digits, and a wildcard becomes a pattern only when
   * a slash comes right before it. Example: sensors/# becomes sensors\/.*, which matches sensors/
   * and sensors/a/b.
   */
  private String toTopicPattern(final String name) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      // 0 stands for "no following character" and never equals '+' or '#'.
      final char next = (i + 1) < name.length() ? name.charAt(i + 1) : 0;
      if (c == '/' && next == '+') {
        sb.append("\\/[^\\/]+");
        // Skips the wildcard character, already handled together with its slash.
        i++;
      } else if (c == '/' && next == '#') {
        sb.append("\\/.*");
        i++;
      } else if (c == '/') {
        sb.append("\\/");
      } else if (Character.isLetterOrDigit(c)) {
        sb.append(c);
      } else {
        sb.append('\\').append(c);
      }
    }
    return sb.toString();
  }
  
  @Pure
  public Logger getLOG() {
    return this.LOG;
  }
  
  @Pure
  public KeyValueCache getCache() {
    return this.cache;
  }
  
  @SuppressWarnings("hiding")
  public void setCache(final KeyValueCache cache) {
    this.cache = cache;
  }
  
  @Pure
  public TopicEntity getTopic() {
    return this.topic;
  }
  
  public void setTopic(final TopicEntity topic) {
    this.topic = topic;
  }
  
  @Pure
  public IResponse<PublishEntity> getResponse() {
    return this.response;
  }
  
  @SuppressWarnings("hiding")
  public void setResponse(final IResponse<PublishEntity> response) {
    this.response = response;
  }
  
  @Pure
  public int getNumber() {
    return this.number;
  }
  
  @SuppressWarnings("hiding")
  public void setNumber(final int number) {
    this.number = number;
  }
}
