package cool.taomu.framework.service.mqtt.broker.impl;

import com.google.common.collect.ArrayListMultimap;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IPublishObserver;
import cool.taomu.framework.service.utils.CommonUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public final class PublishObservable {
  private Logger LOG = LoggerFactory.getLogger(PublishObservable.class);
  
  private static final ArrayListMultimap<String, IPublishObserver> observers = ArrayListMultimap.<String, IPublishObserver>create();
  
  private static final PublishObservable instance = new PublishObservable();
  
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  private PublishObservable() {
  }
  
  public static synchronized PublishObservable getInstance() {
    return PublishObservable.instance;
  }
  
  public synchronized void register(final String key, final IPublishObserver arg) {
    String _plus = ("register :" + key);
    this.LOG.info(_plus);
    PublishObservable.observers.put(key, arg);
  }
  
  public synchronized void unregister(final String key) {
    String _plus = ("unregister :" + key);
    this.LOG.info(_plus);
    PublishObservable.observers.removeAll(key);
    final int size = PublishObservable.observers.size();
    final String sizeLog = ("unregister :" + Integer.valueOf(size));
    this.LOG.info(sizeLog);
  }
  
  public void start(final String id, final IPublishObserver.Type type) {
    synchronized (this) {
      int _size = PublishObservable.observers.size();
      this.LOG.info("observers number : {}", Integer.valueOf(_size));
      final Vector<MessageEntity> messages = new Vector<MessageEntity>();
      final boolean isRetain = type.equals(IPublishObserver.Type.RETAIN);
      if (isRetain) {
        final String _retain = CommonUtils.retain("*");
        final Serializable cached = this.cache.get(_retain);
        final Set<MessageEntity> rateins = ((Set<MessageEntity>) cached);
        if ((rateins != null)) {
          int _size_1 = rateins.size();
          this.LOG.info("rateins 消息数 : {}", Integer.valueOf(_size_1));
          messages.addAll(rateins);
        }
      }
      final boolean isMessage = type.equals(IPublishObserver.Type.MESSAGE);
      if (isMessage) {
        final Serializable cachedMessage = this.cache.get(id);
        final MessageEntity message = ((MessageEntity) cachedMessage);
        messages.add(message);
      }
      // every observer gets its own copy of the messages, delivered asynchronously; the copies
      // keep the sender's channel, which is transient
      final BiConsumer<String, IPublishObserver> _function = (String k, IPublishObserver v) -> {
        final Runnable _function_1 = () -> {
          final List<MessageEntity> msgs = SerializationUtils.clone(messages);
          for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i) != null) {
              msgs.get(i).setSenderChannel(messages.get(i).getSenderChannel());
            }
          }
          v.update(msgs, type);
        };
        CommonUtils.exec(_function_1);
      };
      PublishObservable.observers.forEach(_function);
    }
  }
}
