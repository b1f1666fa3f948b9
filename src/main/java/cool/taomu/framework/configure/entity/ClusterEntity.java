/*
 * Gson fills these fields from one entry of the mqtt cluster list; the class exposes only getters,
 * so it is read-only after parsing.
 */
package cool.taomu.framework.configure.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * A peer broker: its host (empty means localhost) and the port of its RPC gateway.
 */
@Accessors
public class ClusterEntity {
  private String hostname;
  
  private int port;
  
  @Pure
  public String getHostname() {
    return this.hostname;
  }
  
  @Pure
  public int getPort() {
    return this.port;
  }
}
