/*
 * Fans published messages out to every registered IPublishObserver. Observers register under a
 * string key, and unregister drops all of that key's observers. start gathers either all retained
 * messages or the single message cached under an id. It then hands each observer its own deep copy
 * through CommonUtils.exec. All of this runs on the single instance.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import com.google.common.collect.ArrayListMultimap;

import cool.taomu.framework.cache.KeyValueCache;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.inter.IPublishObserver;
import cool.taomu.framework.service.utils.CommonUtils;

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
  
  /**
   * One key may hold several observers. ArrayListMultimap is not thread-safe, so every access goes
   * through the synchronized methods of the single instance.
   */
  private static final ArrayListMultimap<String, IPublishObserver> observers = ArrayListMultimap.<String, IPublishObserver>create();
  
  private static final PublishObservable instance = new PublishObservable();
  
  private KeyValueCache cache = KeyValueCache.getInstance();
  
  private PublishObservable() {
  }
  
  public static synchronized PublishObservable getInstance() {
    return PublishObservable.instance;
  }
  
  public synchronized void register(final String key, final IPublishObserver arg) {
    this.LOG.info("register :" + key);
    PublishObservable.observers.put(key, arg);
  }
  
  public synchronized void unregister(final String key) {
    this.LOG.info("unregister :" + key);
    PublishObservable.observers.removeAll(key);
    this.LOG.info("unregister :" + PublishObservable.observers.size());
  }
  
  public void start(final String id, final IPublishObserver.Type type) {
    synchronized (this) {
      this.LOG.info("observers number : {}", PublishObservable.observers.size());
      final Vector<MessageEntity> messages = new Vector<MessageEntity>();
      // RETAIN sends every retained message, and MESSAGE sends the one message stored under id,
      // which is null if nothing is stored there. Any other type notifies the observers with an
      // empty list.
      final boolean isRetain = type.equals(IPublishObserver.Type.RETAIN);
      if (isRetain) {
        final Set<MessageEntity> retains = ((Set<MessageEntity>) this.cache.get(CommonUtils.retain("*")));
        if (retains != null) {
          this.LOG.info("rateins 消息数 : {}", retains.size());
          messages.addAll(retains);
        }
      }
      final boolean isMessage = type.equals(IPublishObserver.Type.MESSAGE);
      if (isMessage) {
        messages.add((MessageEntity) this.cache.get(id));
      }
      // every observer gets its own copy of the messages, delivered asynchronously; the copies
      // keep the sender's channel, which is transient
      final BiConsumer<String, IPublishObserver> notify = (String k, IPublishObserver v) -> {
        final Runnable update = () -> {
          final List<MessageEntity> msgs = SerializationUtils.clone(messages);
          // The clone keeps the list order, so index i in the copy matches index i in the
          // original, including null entries, which are skipped.
          for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i) != null) {
              msgs.get(i).setSenderChannel(messages.get(i).getSenderChannel());
            }
          }
          v.update(msgs, type);
        };
        CommonUtils.exec(update);
      };
      PublishObservable.observers.forEach(notify);
    }
  }
}
