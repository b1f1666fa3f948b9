/*
 * A read-only holder for the ntp entry of the settings, filled by Gson and exposed only through
 * getters.
 */
package cool.taomu.framework.configure.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * An NTP server; the ip "None" means the local clock is used.
 */
@Accessors
public class HostEntity {
  private String ip;
  
  private int port;
  
  @Pure
  public String getIp() {
    return this.ip;
  }
  
  @Pure
  public int getPort() {
    return this.port;
  }
}
