/*
 * Handles an incoming MQTT PUBLISH by building a MessageEntity from the packet's headers, payload
 * and sender channel, then branching on QoS. Each accepted message goes through retainMessage.
 * That method caches the message under the sender id, stores or clears the sender's retained copy,
 * and starts the sender's MESSAGE observers. It then forwards the message as JSON to each
 * configured cluster node over RPC, using tasks handed to CommonUtils.exec. Only QoS 1 yields a
 * reply: a PUBACK with the packet id. The Netty payload is released in the finally block on every
 * exit path.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import com.google.gson.Gson;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.ClusterEntity;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.PubAckEntity;
import cool.taomu.framework.service.mqtt.broker.impl.PublishObservable;
import cool.taomu.framework.service.mqtt.broker.impl.response.PubAckResponse;
import cool.taomu.framework.service.mqtt.broker.inter.IPublishObserver;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.rpc.Gateway;
import cool.taomu.framework.service.rpc.Response;
import cool.taomu.framework.service.rpc.TRpcClient;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;
import cool.taomu.framework.utils.spi.ServiceLoader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.ReferenceCountUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.thrift.protocol.TProtocol;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理 PUBLISH 报文：缓存消息，按 RETAIN 标志保存或清空保留数据，
 * 并把消息转发给集群中的其它节点。
 */
@Alias("PUBLISH")
public class PublishRequest implements IRequest {
  
  private final Logger LOG = LoggerFactory.getLogger(PublishRequest.class);
  
  /**
   * Shared cache in which a message is kept under the plain sender id and under the key
   * CommonUtils.retain builds from it.
   */
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  /**
   * Loaded once per handler instance; its MQTT cluster list drives both RPC fan-outs below.
   */
  private final ConfigureEntity config = ConfigureManage.loadConfig();
  
  @Override
  public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
    try {
    // PUBLISH 报文的可变报头包含主题名和报文标识符
    MqttPublishMessage publishMessage = (MqttPublishMessage) mqttMessage;
    
    MessageEntity message = new MessageEntity();
    message.setSenderId(CommonUtils.getClientId(ctx.channel()));
    String senderId = message.getSenderId();
    String logMessage = "执行了MQTT Publish 命令 : " + senderId;
    LOG.info(logMessage);
    message.setQos(publishMessage.fixedHeader().qosLevel());
    message.setTopic(publishMessage.variableHeader().topicName());
    ByteBuf payload = publishMessage.payload();
    message.setPayload(payload);
    message.setType(mqttMessage.fixedHeader().messageType().value());
    message.setDup(publishMessage.fixedHeader().isDup());
    message.setRetain(publishMessage.fixedHeader().isRetain());
    message.setMsgId(publishMessage.variableHeader().packetId());
    // The channel is kept in the entity so later handlers, such as PubRelRequest, can write back
    // to this publisher.
    message.setSenderChannel(ctx.channel());
    MqttQoS qosLevel = message.getQos();
    // A null QoS ends handling with no reply, but the finally block still releases the payload.
    if (qosLevel == null) {
      LOG.info(String.format("Wrong mqtt message,clientId=%s", message.getSenderId()));
      return null;
    }
    switch (qosLevel) {
      // QoS 0 and QoS 2 both only go through retainMessage and fall through to return null, so the
      // caller gets no reply message for either.
      case AT_MOST_ONCE:
      case EXACTLY_ONCE:
        LOG.info(String.format("Qos0 message,clientId=%s", message.getSenderId()));
        retainMessage(message);
        break;
      // QoS 1 is answered with a PUBACK carrying the packet id, for example packet id 7 gives
      // PUBACK 7, returned as a one-element read-only list.
      case AT_LEAST_ONCE:
        LOG.info(String.format("Qos1 message,clientId=%s", message.getSenderId()));
        retainMessage(message);
        int messageId = message.getMsgId();
        PubAckEntity entity = new PubAckEntity(messageId);
        PubAckResponse response = new PubAckResponse();
        MqttMessage pubAck = response.response(entity);
        return Collections.unmodifiableList(CollectionLiterals.newArrayList(pubAck));
      // Any other level, such as FAILURE, is only logged and dropped.
      default:
        LOG.info(String.format("Wrong mqtt message,clientId=%s", message.getSenderId()));
        break;
    }
    } catch (Throwable t) {
      // Exceptions are logged at debug level and swallowed, so control reaches return null; Errors
      // and other Throwables are rethrown unchecked.
      if (t instanceof Exception) {
        final Exception ex = (Exception) t;
        LOG.debug("执行了MQTT Publish 命令出错了 : ", ex);
      } else {
        throw Exceptions.sneakyThrow(t);
      }
    } finally {
      //we must release
      ReferenceCountUtil.release(mqttMessage.payload());
    }
    return null;
  }
  
  
  
  /**
   * Synchronized on the handler, so on one instance the cache writes and retain decisions of two
   * messages are not interleaved; the RPC work is only submitted here through CommonUtils.exec.
   */
  protected synchronized void retainMessage(final MessageEntity message) {
    byte[] payloadBytes = message.getPayload();
    String payloadString = new String(payloadBytes);
    LOG.debug("clientId 为 {} 是否存在 Retain 数据 {}, 接受到的数据为 {} ", message.getSenderId(), message.isRetain(), payloadString);
    // The latest message is stored under the plain sender id whatever its retain flag.
    cache.store(message.getSenderId(),message);
    boolean retainFlag = message.isRetain();
    if (retainFlag) {
      MqttQoS qos = message.getQos();
      byte[] payload = message.getPayload();
      // Retained data is kept only for QoS above 0 with a non-empty payload: retain with QoS 1 and
      // payload "on" is stored, while retain with QoS 0 or an empty payload takes the else branch
      // and clears the sender's retained entry.
      if (qos != MqttQoS.AT_MOST_ONCE && payload != null && payload.length != 0) {
        LOG.info("保存 clientId 为 {} 的Retain数据", message.getSenderId());
        cache.store(CommonUtils.retain(message.getSenderId()), message);
        // 通知集群中的每个节点刷新保留数据
        final Runnable refreshTask = () -> {
          // Null entries in the cluster list are skipped; each remaining node is asked to refresh,
          // and is passed its own configured hostname.
          IterableExtensions.<ClusterEntity> filterNull(config.getMqtt().getCluster()).forEach(new Consumer<ClusterEntity>() {
            @Override
            public void accept(final ClusterEntity addr) {
              Runnable refreshCall = () -> {
                String host = null;
                // A blank hostname is dialed as localhost, but refresh still receives the raw
                // blank value from the entry.
                if (!addr.getHostname().equals("")) {
                  host = addr.getHostname();
                } else {
                  host = "localhost";
                }
                TRpcClient.client(host, addr.getPort(), 600, new TRpcClient() {
                    @Override
                    public <T> void call(TProtocol protocol) {
                      try {
                        ServiceLoader client = ServiceLoader.load(Gateway.Iface.class,protocol);
                        Response resp = ((Gateway.Iface)client.get("Client")).refresh(addr.getHostname());
                        LOG.info(resp.toString());
                      } catch (Throwable _t) {
                        throw Exceptions.sneakyThrow(_t);
                      }
                    }
                  });
              };
              // Each node's refresh call is submitted separately through CommonUtils.exec, from
              // inside the outer task submitted at the end of this branch.
              CommonUtils.exec(refreshCall);
            }
          });
        };
        CommonUtils.exec(refreshTask);
      } else {
        LOG.info("清空 clientId 为 {} 的Retain数据", message.getSenderId());
        cache.remove(CommonUtils.retain(message.getSenderId()));
      }
    }
    // Starts the MESSAGE-type observers registered under the sender id; this happens for every
    // message, retained or not.
    PublishObservable.getInstance().start(message.getSenderId(), IPublishObserver.Type.MESSAGE);
    Runnable publishTask = () -> {
      // Forwards the message to each non-null cluster node as Gson JSON, tagged with this node's
      // configured MQTT hostname.
      IterableExtensions.<ClusterEntity> filterNull(config.getMqtt().getCluster()).forEach(new Consumer<ClusterEntity>() {
        @Override
        public void accept(final ClusterEntity addr) {
          Runnable publishCall = () -> {
            // The configuration is reloaded inside the task, and it is this node's hostname, not
            // the target's, that is sent as the origin.
            final ConfigureEntity config = ConfigureManage.loadConfig();
            Consumer<ClusterEntity> _function = new Consumer<ClusterEntity>() {
              @Override
              public void accept(final ClusterEntity cluster) {
                String host = null;
                if (!cluster.getHostname().equals("")) {
                  host = cluster.getHostname();
                } else {
                  host = "localhost";
                }
                TRpcClient.client(host, cluster.getPort(), 600, new TRpcClient() {
                    @Override
                    public <T> void call(TProtocol protocol) {
                      try {
                        ServiceLoader client = ServiceLoader.load(Gateway.Iface.class,protocol);
                        Response resp = ((Gateway.Iface)client.get("Client")).publish(config.getMqtt().getHostname(),new Gson().toJson(message));
                        LOG.info(resp.toString());
                      } catch (Throwable _t) {
                        throw Exceptions.sneakyThrow(_t);
                      }
                    }
                  });
              }
            };
            // The consumer is applied only to the current node, so each node gets one publish call
            // per message.
            _function.accept(addr);
          };
          CommonUtils.exec(publishCall);
        }
      });
    };
    CommonUtils.exec(publishTask);
  }
}
