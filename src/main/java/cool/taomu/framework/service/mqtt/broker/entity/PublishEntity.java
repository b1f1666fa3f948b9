/*
 * An immutable bundle handed to PublishResponse, which copies each field into the PUBLISH fixed
 * header, variable header and payload.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Values for a PUBLISH that the broker sends to a subscriber.
 */
@Accessors
public class PublishEntity {
  private MqttQoS qos;
  
  private String topicName;
  
  /**
   * Only meaningful when qos is above AT_MOST_ONCE, since MQTT carries no packet id at QoS 0.
   */
  private int messageId;
  
  /**
   * The array is kept as given rather than copied, and PublishResponse wraps it without copying,
   * so it must not change after the entity is built.
   */
  private byte[] payload;
  
  private boolean retain;
  
  public PublishEntity(final MqttQoS qos, final String topicName, final int messageId, final byte[] payload, final boolean retain) {
    this.qos = qos;
    this.topicName = topicName;
    this.messageId = messageId;
    this.payload = payload;
    this.retain = retain;
  }
  
  @Pure
  public MqttQoS getQos() {
    return this.qos;
  }
  
  @Pure
  public String getTopicName() {
    return this.topicName;
  }
  
  @Pure
  public int getMessageId() {
    return this.messageId;
  }
  
  @Pure
  public byte[] getPayload() {
    return this.payload;
  }
  
  @Pure
  public boolean isRetain() {
    return this.retain;
  }
}
