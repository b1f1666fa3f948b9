/*
 * Holds per-client state: the client id, the live channel context, the clean-session flag, and a
 * counter for outgoing packet ids.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.channel.ChannelHandlerContext;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * A connected client's session, kept in KeyValueCache under CommonUtils.session(clientId).
 */
@Accessors
public class ClientSessionEntity implements Serializable {
  private String clientId;
  
  /**
   * Marked transient, so serializing a session never writes the channel context.
   */
  transient/*客户端连接*/
  private ChannelHandlerContext ctx;
  
  private boolean cleanStatus;
  
  private int messageId = 0;
  
  /**
   * Packet ids for the PUBLISH packets sent to this client: 1 to 65535, then 1 again.
   */
  public synchronized int generateMessageId() {
    // The counter wraps without ever reaching 0: 0 gives 1, 65534 gives 65535, and 65535 % 65535 =
    // 0 gives 1 again. The method is synchronized so two publishes to one client never get the
    // same id.
    this.messageId = (this.messageId % 65535) + 1;
    return this.messageId;
  }
  
  @Pure
  public String getClientId() {
    return this.clientId;
  }
  
  public void setClientId(final String clientId) {
    this.clientId = clientId;
  }
  
  @Pure
  public ChannelHandlerContext getCtx() {
    return this.ctx;
  }
  
  public void setCtx(final ChannelHandlerContext ctx) {
    this.ctx = ctx;
  }
  
  @Pure
  public boolean isCleanStatus() {
    return this.cleanStatus;
  }
  
  public void setCleanStatus(final boolean cleanStatus) {
    this.cleanStatus = cleanStatus;
  }
}
