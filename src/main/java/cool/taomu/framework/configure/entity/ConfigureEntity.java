/*
 * The top-level object that ConfigureManage parses the settings JSON into; sections absent from
 * the file stay null.
 */
package cool.taomu.framework.configure.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * The settings file: the MQTT listener and the NTP server.
 */
@Accessors
public class ConfigureEntity {
  private MqttEntity mqtt;
  
  private HostEntity ntp;
  
  @Pure
  public MqttEntity getMqtt() {
    return this.mqtt;
  }
  
  @Pure
  public HostEntity getNtp() {
    return this.ntp;
  }
}
