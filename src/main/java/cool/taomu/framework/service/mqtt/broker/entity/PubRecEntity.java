/*
 * Holds the packet id for a PUBREC, the first reply in the QoS 2 exchange, together with a
 * duplicate flag.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class PubRecEntity {
  private Integer messageId;
  
  /**
   * Starts false, and the constructor sets only the id, so this flag changes only through
   * setIsDup.
   */
  private Boolean isDup = Boolean.valueOf(false);
  
  public PubRecEntity(final Integer messageId) {
    this.messageId = messageId;
  }
  
  @Pure
  public Integer getMessageId() {
    return this.messageId;
  }
  
  public void setMessageId(final Integer messageId) {
    this.messageId = messageId;
  }
  
  @Pure
  public Boolean getIsDup() {
    return this.isDup;
  }
  
  public void setIsDup(final Boolean isDup) {
    this.isDup = isDup;
  }
  
  @Override
  @Pure
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    b.add("messageId", this.messageId);
    b.add("isDup", this.isDup);
    return b.toString();
  }
}
