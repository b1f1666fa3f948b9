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

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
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
  
  private IResponse<PublishEntity> reponse;
  
  private static AtomicInteger count = new AtomicInteger(0);
  
  private int number = 0;
  
  public Publish(final TopicEntity topic, final IResponse<PublishEntity> reponse) {
    this.number = Publish.count.incrementAndGet();
    this.topic = topic;
    this.reponse = reponse;
  }
  
  @Override
  public void update(final List<MessageEntity> messages, final IPublishObserver.Type type) {
    this.publishMessage(messages, type);
  }
  
  private void publishMessage(final List<MessageEntity> messages, final IPublishObserver.Type type) {
    try {
      final Consumer<MessageEntity> _function = (MessageEntity msg) -> {
        final Perl5Util p5 = new Perl5Util();
        // turn the MQTT wildcards "+" and "#" of the subscription into a Perl5 regex
        final String subTopicName = this.toTopicPattern(this.topic.getName());
        this.LOG.info("订阅者id : {},  Topic : {}", this.topic.getClientId(), subTopicName);
        this.LOG.info("发送者id : {},  Topic : {}", msg.getSenderId(), msg.getTopic());
        final boolean matched = p5.match(("/^" + subTopicName + "$/"), msg.getTopic());
        if (matched) {
          this.LOG.info("匹配到订阅 ： {}", subTopicName);
          final int qos = msg.getQos().value();
          final int minQos = CommonUtils.getQos(qos, this.topic.getQos());
          if ((minQos == 2)) {
            final MessageEntity cloneMsg = SerializationUtils.<MessageEntity>clone(msg);
            Channel _senderChannel = msg.getSenderChannel();
            cloneMsg.setSenderChannel(_senderChannel);
            final String _qos2Message = CommonUtils.qos2Message(this.topic.getClientId());
            SetCache.<MessageEntity>getInstance().add(_qos2Message, cloneMsg);
          }
          final String _session = CommonUtils.session(this.topic.getClientId());
          final Serializable cached = this.cache.get(_session);
          final ClientSessionEntity clientSession = ((ClientSessionEntity) cached);
          Assert.assertNotNull(clientSession);
          Assert.assertNotNull(this.topic);
          Assert.assertNotNull(this.topic.getName());
          Assert.assertNotNull(msg);
          final byte[] payload = msg.getPayload();
          String _string = new String(payload);
          this.LOG.info("订阅者id : {},  Topic : {}, 发送 ： {}", this.topic.getClientId(), subTopicName, _string);
          final MqttQoS qosValue = MqttQoS.valueOf(minQos);
          String _name = msg.getTopic();
          // the QoS 2 handshake is relayed between the two clients, so both legs use the sender's id
          final int messageId = (minQos == 2) ? msg.getMsgId() : clientSession.generateMessageId();
          byte[] _payload = msg.getPayload();
          final PublishEntity entity = new PublishEntity(qosValue, _name, messageId, _payload, false);
          final MqttMessage _response = this.reponse.response(entity);
          clientSession.getCtx().writeAndFlush(_response);
        }
      };
      IterableExtensions.<MessageEntity>filterNull(messages).forEach(_function);
    } catch (final Throwable _t) {
      if (_t instanceof Exception) {
        final Exception ex = (Exception)_t;
        this.LOG.debug("publishMessage 方法出现错误 : ", ex);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
  
  private String toTopicPattern(final String name) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      final char next = (i + 1) < name.length() ? name.charAt(i + 1) : 0;
      if (c == '/' && next == '+') {
        sb.append("\\/[^\\/]+");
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
  public IResponse<PublishEntity> getReponse() {
    return this.reponse;
  }
  
  @SuppressWarnings("hiding")
  public void setReponse(final IResponse<PublishEntity> reponse) {
    this.reponse = reponse;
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
