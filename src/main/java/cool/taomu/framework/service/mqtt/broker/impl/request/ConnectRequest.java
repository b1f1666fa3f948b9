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
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("CONNECT")
@SuppressWarnings("all")
public class ConnectRequest implements IRequest {
  private final Logger LOG = LoggerFactory.getLogger(ConnectRequest.class);
  
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  private ChannelHandlerContext ctx = null;
  
  public boolean checkVersion(final int mqttVersion) {
    boolean _switchResult = false;
    switch (Integer.valueOf(mqttVersion)) {
      case 3:
        _switchResult = true;
        break;
      case 4:
        _switchResult = true;
        break;
      default:
        _switchResult = false;
        break;
    }
    return _switchResult;
  }
  
  public boolean checkClientId(final String clientId) {
    final String _clientId = CommonUtils.getClientId(this.ctx.channel());
    final boolean sameId = _clientId.equals(clientId);
    if (sameId) {
      return true;
    }
    return false;
  }
  
  public boolean checkAuthorized(final String addr, final String clientId) {
    return true;
  }
  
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
  
  public boolean keepAlive(final String clientId, final ChannelHandlerContext ctx, final int heatbeatSec) {
    this.LOG.info("设置keep alive");
    // allow one and a half keep-alive periods, in milliseconds, before the reader counts as idle
    final long keepAlive = (heatbeatSec * 1500L);
    final List<String> ids = ctx.pipeline().names();
    final boolean hasIdleHandler = ids.contains("idleStateHandler");
    if (hasIdleHandler) {
      ctx.pipeline().remove("idleStateHandler");
    }
    final ChannelPipeline pipeline = ctx.pipeline();
    final IdleStateHandler idleHandler = new IdleStateHandler(keepAlive, 0, 0, TimeUnit.MILLISECONDS);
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
    CommonUtils.setClientId(ctx.channel(), clientId);
    final String userName = connectMessage.payload().userName();
    final byte[] password = connectMessage.payload().passwordInBytes();
    boolean sessionPresent = false;
    this.LOG.info("clientId:{},cleanSession:{}", clientId, Boolean.valueOf(cleanSession));
    ConnackEntity entity = null;
    try {
      this.ctx = ctx;
      final boolean _checkVersion = this.checkVersion(mqttVersion);
      final boolean _tmp = (!_checkVersion);
      if (_tmp) {
        final ConnackEntity _connackEntity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, sessionPresent);
        entity = _connackEntity;
      } else {
        final boolean _checkClientId = this.checkClientId(clientId);
        final boolean _tmp_1 = (!_checkClientId);
        if (_tmp_1) {
          final ConnackEntity _connackEntity_1 = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, sessionPresent);
          entity = _connackEntity_1;
        } else {
          final String _remoteAddr = CommonUtils.getRemoteAddr(ctx.channel());
          final boolean _checkAuthorized = this.checkAuthorized(_remoteAddr, clientId);
          final boolean _tmp_2 = (!_checkAuthorized);
          if (_tmp_2) {
            final ConnackEntity _connackEntity_2 = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED, sessionPresent);
            entity = _connackEntity_2;
          } else {
            final boolean _checkUserAuth = this.checkUserAuth(clientId, userName, password);
            final boolean _tmp_3 = (!_checkUserAuth);
            if (_tmp_3) {
              final ConnackEntity _connackEntity_3 = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, sessionPresent);
              entity = _connackEntity_3;
            } else {
              final int heartbeatSec = connectMessage.variableHeader().keepAliveTimeSeconds();
              final boolean _keepAlive = this.keepAlive(clientId, ctx, heartbeatSec);
              final boolean _tmp_4 = (!_keepAlive);
              if (_tmp_4) {
                final String failure = String.format("set heartbeat failure clientId:%s,heartbeatSec:%d", clientId, Integer.valueOf(heartbeatSec));
                Exception _exception = new Exception(failure);
                throw _exception;
              }
              Boolean _createSession = this.createSession(clientId, ctx, cleanSession);
              sessionPresent = (_createSession).booleanValue();
              this.storeWill(connectMessage, clientId);
              final ConnackEntity _connackEntity_4 = new ConnackEntity(MqttConnectReturnCode.CONNECTION_ACCEPTED, sessionPresent);
              entity = _connackEntity_4;
            }
          }
        }
      }
    } catch (final Throwable _t) {
      if (_t instanceof Exception) {
        final Exception ex = (Exception)_t;
        this.LOG.info("Service Unavailable:", ex);
        final ConnackEntity _connackEntity_5 = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, sessionPresent);
        entity = _connackEntity_5;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    final ConnackResponse connackResponse = new ConnackResponse();
    final MqttMessage response = connackResponse.response(entity);
    return Collections.<MqttMessage>unmodifiableList(CollectionLiterals.<MqttMessage>newArrayList(response));
  }
  
  protected String storeWill(final MqttConnectMessage connectMessage, final String clientId) {
    String result = null;
    final boolean willFlag = connectMessage.variableHeader().isWillFlag();
    if (willFlag) {
      String storedKey = null;
      this.LOG.info("保存Will消息 ： clientId:{}", clientId);
      final WillEntity will = new WillEntity();
      will.setClientId(clientId);
      final boolean _isWillRetain = connectMessage.variableHeader().isWillRetain();
      will.setRetain(_isWillRetain);
      final int _willQos = connectMessage.variableHeader().willQos();
      final MqttQoS _valueOf = MqttQoS.valueOf(_willQos);
      will.setQos(_valueOf);
      final String _willTopic = connectMessage.payload().willTopic();
      will.setTopic(_willTopic);
      will.setWill(true);
      final byte[] _willMessageInBytes = connectMessage.payload().willMessageInBytes();
      will.setPayload(_willMessageInBytes);
      final String _will = CommonUtils.will(clientId);
      final String _store = this.cache.store(_will, will);
      storedKey = _store;
      result = storedKey;
    }
    return result;
  }
  
  protected Boolean createSession(final String clientId, final ChannelHandlerContext ctx, final boolean cleanSession) {
    ClientSessionEntity mqttSession = new ClientSessionEntity();
    boolean sessionPresent = false;
    final ClientSessionEntity _clientSessionEntity = new ClientSessionEntity();
    mqttSession = _clientSessionEntity;
    mqttSession.setClientId(clientId);
    mqttSession.setCtx(ctx);
    mqttSession.setCleanStatus(cleanSession);
    // a session is present when the client's last connection also kept its session
    final ClientSessionEntity stored = (ClientSessionEntity) this.cache.get(CommonUtils.session(clientId));
    if ((!cleanSession) && stored != null && !stored.isCleanStatus()) {
      sessionPresent = true;
    }
    final String _session = CommonUtils.session(clientId);
    this.cache.<ClientSessionEntity>store(_session, mqttSession);
    return Boolean.valueOf(sessionPresent);
  }
}
