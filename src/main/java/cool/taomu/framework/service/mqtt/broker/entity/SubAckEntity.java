/*
 * Pairs a SUBSCRIBE packet id with the per-topic entries used to build a SUBACK. The qos field
 * holds TopicEntity objects rather than bare QoS values.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import java.util.List;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class SubAckEntity {
  private Integer messageId;
  
  private List<TopicEntity> qos;
  
  public SubAckEntity(final Integer messageId,final List<TopicEntity> qos) {
    this.messageId = messageId;
    // The list is kept by reference, so changes the caller makes later show through getQos.
    this.qos = qos;
  }
  
  @Pure
  public Integer getMessageId() {
    return this.messageId;
  }
  
  public void setMessageId(final Integer messageId) {
    this.messageId = messageId;
  }
  
  @Pure
  public List<TopicEntity> getQos() {
    return this.qos;
  }
  
  public void setQos(final List<TopicEntity> qos) {
    this.qos = qos;
  }
  
  @Override
  @Pure
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    b.add("messageId", this.messageId);
    b.add("qos", this.qos);
    return b.toString();
  }
}
