/*
 * Handles an MQTT CONNECT by running a fixed chain of checks: protocol level, client id,
 * authorization, then user name and password. Each failure maps to its CONNACK refusal code. On
 * acceptance it installs an idle timeout from the keep-alive, stores a ClientSessionEntity holding
 * the channel context, and saves any will message in KeyValueCache. It then answers with a single
 * CONNACK. The session stored here is what Publish later reads to find a subscriber's channel.
 */
package cool.taomu.framework.service.mqtt.broker.impl.request;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.service.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.framework.service.mqtt.broker.entity.ConnackEntity;
import cool.taomu.framework.service.mqtt.broker.entity.WillEntity;
import cool.taomu.framework.service.mqtt.broker.impl.response.ConnackResponse;
import cool.taomu.framework.service.mqtt.broker.inter.IRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.Alias;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("CONNECT")
@SuppressWarnings("all")
public class ConnectRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(ConnectRequest.class);
  
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  /**
   * Set by request before the checks run; checkClientId reads it, so it must be assigned first.
   */
  private ChannelHandlerContext ctx = null;
  
  /**
   * Accepts protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1); any other level, such as 5, is
   * refused with UNACCEPTABLE_PROTOCOL_VERSION.
   */
  public boolean checkVersion(final int mqttVersion) {
    boolean supported = false;
    switch (mqttVersion) {
      case 3:
        supported = true;
        break;
      case 4:
        supported = true;
        break;
      default:
        supported = false;
        break;
    }
    return supported;
  }
  
  /**
   * Compares against the id that request has just attached to this same channel.
   */
  public boolean checkClientId(final String clientId) {
    final boolean sameId = CommonUtils.getClientId(this.ctx.channel()).equals(clientId);
    if (sameId) {
      return true;
    }
    return false;
  }
  
  public boolean checkAuthorized(final String addr, final String clientId) {
    return true;
  }
  
  /**
   * With anonymous access on, credentials are ignored. Otherwise the name and password must equal
   * the configured pair. A CONNECT without a user name throws a NullPointerException here, which
   * request turns into SERVER_UNAVAILABLE.
   */
  public boolean checkUserAuth(final String clientId, final String userName, final byte[] password) {
    final ConfigureEntity config = ConfigureManage.loadConfig();
    final boolean anonymous = config.getMqtt().isAnonymous();
    if (anonymous) {
      return true;
    }
    if ((userName.equals(config.getMqtt().getUsername()) && config.getMqtt().getPassword().equals(new String(password)))) {
      return true;
    }
    return false;
  }
  
  /**
   * Example: a keep-alive of 60 s gives 90000 ms. A keep-alive of 0 gives a zero timeout, which
   * Netty's IdleStateHandler treats as disabled. Always returns true.
   */
  public boolean keepAlive(final String clientId, final ChannelHandlerContext ctx, final int heartbeatSec) {
    this.LOG.info("设置keep alive");
    // allow one and a half keep-alive periods, in milliseconds, before the reader counts as idle
    final long keepAlive = (heartbeatSec * 1500L);
    final List<String> ids = ctx.pipeline().names();
    final boolean hasIdleHandler = ids.contains("idleStateHandler");
    // Removed first because adding a second handler under the same name would throw; this replaces
    // the timeout when CONNECT arrives again on this channel.
    if (hasIdleHandler) {
      ctx.pipeline().remove("idleStateHandler");
    }
    final ChannelPipeline pipeline = ctx.pipeline();
    final IdleStateHandler idleHandler = new IdleStateHandler(keepAlive, 0, 0, TimeUnit.MILLISECONDS);
    // addFirst puts it at the head of the pipeline, so it sees every inbound read.
    pipeline.addFirst("idleStateHandler", idleHandler);
    return true;
  }
  
  @Override
  public List<MqttMessage> request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    this.LOG.info("执行了MQTT Connect 命令");
    final MqttConnectMessage connectMessage = ((MqttConnectMessage) mqttMessage);
    final int mqttVersion = connectMessage.variableHeader().version();
    final boolean cleanSession = connectMessage.variableHeader().isCleanSession();
    final String identifier = connectMessage.payload().clientIdentifier();
    // a zero-length client id (mosquitto_pub's default) gets a unique one from the broker
    final String clientId = identifier.isEmpty() ? UUID.randomUUID().toString() : identifier;
    // Attached before the checks, so checkClientId and later handlers reading the channel see this
    // id, even when the connection is then refused.
    CommonUtils.setClientId(ctx.channel(), clientId);
    final String userName = connectMessage.payload().userName();
    final byte[] password = connectMessage.payload().passwordInBytes();
    boolean sessionPresent = false;
    this.LOG.info("clientId:{},cleanSession:{}", clientId, cleanSession);
    ConnackEntity entity = null;
    try {
      this.ctx = ctx;
      if (!this.checkVersion(mqttVersion)) {
        entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, sessionPresent);
      } else {
        if (!this.checkClientId(clientId)) {
          entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, sessionPresent);
        } else {
          if (!this.checkAuthorized(CommonUtils.getRemoteAddr(ctx.channel()), clientId)) {
            entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED, sessionPresent);
          } else {
            if (!this.checkUserAuth(clientId, userName, password)) {
              entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, sessionPresent);
            } else {
              final int heartbeatSec = connectMessage.variableHeader().keepAliveTimeSeconds();
              if (!this.keepAlive(clientId, ctx, heartbeatSec)) {
                final String failure = String.format("set heartbeat failure clientId:%s,heartbeatSec:%d", clientId, heartbeatSec);
                throw new Exception(failure);
              }
              // The session is stored before the CONNACK is built, so Publish can already reach
              // this client's channel.
              sessionPresent = this.createSession(clientId, ctx, cleanSession);
              this.storeWill(connectMessage, clientId);
              entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_ACCEPTED, sessionPresent);
            }
          }
        }
      }
    } catch (final Exception ex) {
      this.LOG.info("Service Unavailable:", ex);
      entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, sessionPresent);
    }
    final ConnackResponse connackResponse = new ConnackResponse();
    final MqttMessage response = connackResponse.response(entity);
    return Collections.<MqttMessage>unmodifiableList(CollectionLiterals.<MqttMessage>newArrayList(response));
  }
  
  /**
   * Returns what cache.store gives for the will key, or null when the will flag is not set.
   */
  protected String storeWill(final MqttConnectMessage connectMessage, final String clientId) {
    String result = null;
    final boolean willFlag = connectMessage.variableHeader().isWillFlag();
    if (willFlag) {
      this.LOG.info("保存Will消息 ： clientId:{}", clientId);
      final WillEntity will = new WillEntity();
      will.setClientId(clientId);
      will.setRetain(connectMessage.variableHeader().isWillRetain());
      will.setQos(MqttQoS.valueOf(connectMessage.variableHeader().willQos()));
      will.setTopic(connectMessage.payload().willTopic());
      will.setWill(true);
      will.setPayload(connectMessage.payload().willMessageInBytes());
      result = this.cache.store(CommonUtils.will(clientId), will);
    }
    return result;
  }
  
  /**
   * Always replaces the stored session with one holding this ctx, so deliveries go to the newest
   * channel. Example: if the stored session has cleanStatus false and this connect has
   * cleanSession false, the result is true; if either is clean, it is false.
   */
  protected Boolean createSession(final String clientId, final ChannelHandlerContext ctx, final boolean cleanSession) {
    final ClientSessionEntity mqttSession = new ClientSessionEntity();
    boolean sessionPresent = false;
    mqttSession.setClientId(clientId);
    mqttSession.setCtx(ctx);
    mqttSession.setCleanStatus(cleanSession);
    // a session is present when the client's last connection also kept its session
    final String sessionKey = CommonUtils.session(clientId);
    final ClientSessionEntity stored = (ClientSessionEntity) this.cache.get(sessionKey);
    if ((!cleanSession) && stored != null && !stored.isCleanStatus()) {
      sessionPresent = true;
    }
    this.cache.<ClientSessionEntity>store(sessionKey, mqttSession);
    return sessionPresent;
  }
}
