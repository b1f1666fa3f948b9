/*
 * A read-only view of the mqtt entry of the settings file. Gson fills it through its fields, and
 * it is exposed only through getters.
 */
package cool.taomu.framework.configure.entity;

import java.util.List;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * MQTT listener settings; the RPC gateway listens on port + 1.
 */
@Accessors
public class MqttEntity {
  private String hostname;
  
  /**
   * This is an Integer, so it stays null when the file gives no port, whereas the boolean fields
   * default to false.
   */
  private Integer port;
  
  /**
   * When this is false, certFile and keyFile are not needed.
   */
  private boolean useSsl;
  
  /**
   * PEM certificate chain and PKCS#8 PEM private key, read when useSsl is true.
   */
  private String certFile;
  
  private String keyFile;
  
  private boolean anonymous;
  
  private String username;
  
  private String password;
  
  /**
   * Peer brokers that published messages are forwarded to.
   */
  private List<ClusterEntity> cluster;
  
  @Pure
  public String getHostname() {
    return this.hostname;
  }
  
  @Pure
  public Integer getPort() {
    return this.port;
  }
  
  @Pure
  public boolean isUseSsl() {
    return this.useSsl;
  }
  
  @Pure
  public String getCertFile() {
    return this.certFile;
  }
  
  @Pure
  public String getKeyFile() {
    return this.keyFile;
  }
  
  @Pure
  public boolean isAnonymous() {
    return this.anonymous;
  }
  
  @Pure
  public String getUsername() {
    return this.username;
  }
  
  @Pure
  public String getPassword() {
    return this.password;
  }
  
  @Pure
  public List<ClusterEntity> getCluster() {
    return this.cluster;
  }
}
