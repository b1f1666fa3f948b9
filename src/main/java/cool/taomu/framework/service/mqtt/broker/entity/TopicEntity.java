/*
 * Carries one subscription; SubAckResponse reports each entity's qos back to the client as the
 * granted QoS.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * One topic filter of a SUBSCRIBE with its requested QoS and the subscribing client.
 */
@Accessors
@ToString
public class TopicEntity {
  private String name;
  
  /**
   * Stored exactly as requested and never lowered in this class, so the SUBACK grants this value.
   */
  private int qos;
  
  /**
   * The constructor does not set this, so it is null until setClientId is called.
   */
  private String clientId;
  
  public TopicEntity(final String name, final int qos) {
    this.name = name;
    this.qos = qos;
  }
  
  @Pure
  public String getName() {
    return this.name;
  }
  
  @Pure
  public int getQos() {
    return this.qos;
  }
  
  @Pure
  public String getClientId() {
    return this.clientId;
  }
  
  public void setClientId(final String clientId) {
    this.clientId = clientId;
  }
  
  @Override
  @Pure
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    b.add("name", this.name);
    b.add("qos", this.qos);
    b.add("clientId", this.clientId);
    return b.toString();
  }
}
