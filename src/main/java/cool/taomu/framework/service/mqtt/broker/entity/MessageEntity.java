/*
 * Holds one published message: sender, packet id, QoS, topic, duplicate and retain flags, a type
 * number and the payload bytes. It is Serializable with the sender's channel transient, so a
 * serialized copy keeps the sender id but comes back without a channel. The payload can be set
 * from a byte array or drained from a Netty ByteBuf.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class MessageEntity implements Serializable {
  /**
   * A live Netty channel is not serializable, so it is skipped. It is null after deserialization
   * and also left out of toString.
   */
  transient/*发送者Channel*/
  private Channel senderChannel;
  
  private String senderId;
  
  private int msgId;
  
  private MqttQoS qos;
  
  private String topic;
  
  private boolean dup;
  
  private boolean retain = false;
  
  /**
   * Boxed, so it stays null until set.
   */
  private Integer type;
  
  private byte[] payload;
  
  /**
   * Copies every readable byte and advances the buffer's reader index by that count. A ByteBuf
   * with 5 readable bytes yields a 5-byte array and is left with none. The array stored in the
   * field is the one returned.
   */
  public byte[] setPayload(final ByteBuf byteBuf) {
    ByteBuffer bb = ByteBuffer.allocate(byteBuf.readableBytes());
    byteBuf.readBytes(bb);
    byte[] array = bb.array();
    this.payload = array;
    return array;
  }
  
  @Pure
  public Channel getSenderChannel() {
    return this.senderChannel;
  }
  
  public void setSenderChannel(final Channel senderChannel) {
    this.senderChannel = senderChannel;
  }
  
  @Pure
  public String getSenderId() {
    return this.senderId;
  }
  
  public void setSenderId(final String senderId) {
    this.senderId = senderId;
  }
  
  @Pure
  public int getMsgId() {
    return this.msgId;
  }
  
  public void setMsgId(final int msgId) {
    this.msgId = msgId;
  }
  
  @Pure
  public MqttQoS getQos() {
    return this.qos;
  }
  
  public void setQos(final MqttQoS qos) {
    this.qos = qos;
  }
  
  @Pure
  public String getTopic() {
    return this.topic;
  }
  
  public void setTopic(final String topic) {
    this.topic = topic;
  }
  
  @Pure
  public boolean isDup() {
    return this.dup;
  }
  
  public void setDup(final boolean dup) {
    this.dup = dup;
  }
  
  @Pure
  public boolean isRetain() {
    return this.retain;
  }
  
  public void setRetain(final boolean retain) {
    this.retain = retain;
  }
  
  @Pure
  public Integer getType() {
    return this.type;
  }
  
  public void setType(final Integer type) {
    this.type = type;
  }
  
  @Pure
  public byte[] getPayload() {
    return this.payload;
  }
  
  public void setPayload(final byte[] payload) {
    this.payload = payload;
  }
  
  @Override
  @Pure
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    b.add("senderId", this.senderId);
    b.add("msgId", this.msgId);
    b.add("qos", this.qos);
    b.add("topic", this.topic);
    b.add("dup", this.dup);
    b.add("retain", this.retain);
    b.add("type", this.type);
    b.add("payload", this.payload);
    return b.toString();
  }
}
