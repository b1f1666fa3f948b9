/*
 * Holds the packet id for an UNSUBACK, which answers an UNSUBSCRIBE. The id is boxed, so null is
 * accepted and stored as given.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class UnSubAckEntity {
  private Integer messageId;
  
  public UnSubAckEntity(final Integer messageId) {
    this.messageId = messageId;
  }
  
  @Pure
  public Integer getMessageId() {
    return this.messageId;
  }
  
  public void setMessageId(final Integer messageId) {
    this.messageId = messageId;
  }
  
  @Override
  @Pure
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    b.add("messageId", this.messageId);
    return b.toString();
  }
}
