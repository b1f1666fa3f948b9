/*
 * Carries the reply to a CONNECT: the return code to send and whether a session already exists for
 * the client. Both values are set by the constructor and can later be changed through setters.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class ConnackEntity {
  private MqttConnectReturnCode code;
  
  private boolean sessionPresent;
  
  /**
   * No defaults: the caller must supply both values, and a null code is stored as given.
   */
  public ConnackEntity(final MqttConnectReturnCode code, final boolean sessionPresent) {
    this.code = code;
    this.sessionPresent = sessionPresent;
  }
  
  @Pure
  public MqttConnectReturnCode getCode() {
    return this.code;
  }
  
  public void setCode(final MqttConnectReturnCode code) {
    this.code = code;
  }
  
  @Pure
  public boolean isSessionPresent() {
    return this.sessionPresent;
  }
  
  public void setSessionPresent(final boolean sessionPresent) {
    this.sessionPresent = sessionPresent;
  }
  
  @Override
  @Pure
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    b.add("code", this.code);
    b.add("sessionPresent", this.sessionPresent);
    return b.toString();
  }
}
