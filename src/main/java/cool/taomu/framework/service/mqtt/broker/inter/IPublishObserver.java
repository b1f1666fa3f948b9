/*
 * Callback that receives a batch of message entities, tagged as ordinary or retained messages.
 */
package cool.taomu.framework.service.mqtt.broker.inter;

import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;

import java.util.List;

public interface IPublishObserver {

    void update(List<MessageEntity> msgs, Type type);
    
    public static enum Type {
        MESSAGE,
        RETAIN
    }
}
