/*
 * Fans out one PUBLISH to every channel subscribed to exactly its topic. Each subscriber gets its
 * own buffer copy, QoS and message id. QoS 1 copies are recorded in redis before they are written.
 * The sender gets a PUBACK only when it published at QoS 1.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.registry.MqttConnectionRegistry;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.CharsetUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PUBLISH: a copy to each channel subscribed to exactly the topic, at the lower of the two QoS; a
 * QoS 1 copy stays pending in the redis cache "ssn", map "clientId_qos1", until its PUBACK. A QoS 1
 * sender gets its PUBACK.
 */
public class PublishProcesser implements IMqttProcesser {

    /**
     * One counter serves all publishes and all subscribers, so message ids repeat after 65535
     * copies.
     */
    private static final AtomicInteger messageIds = new AtomicInteger();

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        String topic = publishMessage.variableHeader().topicName();
        MqttQoS qos = publishMessage.fixedHeader().qosLevel();
        for (Map.Entry<Channel, MqttQoS> subscriber : MqttConnectionRegistry.getSubscribers(topic).entrySet()) {
            // For example, a QoS 1 publish to a subscriber granted QoS 0 goes out at QoS 0. Since
            // grants are capped at 1, a copy never goes above QoS 1.
            MqttQoS copyQos = MqttQoS.valueOf(Math.min(qos.value(), subscriber.getValue().value()));
            // floorMod keeps ids in the range 1 to 65535 even after the counter wraps to negative
            // values. For example, a counter of 65534 gives 65535, and 65535 gives 0 + 1 = 1. QoS
            // 0 copies use id 0.
            int messageId = copyQos == MqttQoS.AT_MOST_ONCE ? 0 : Math.floorMod(messageIds.getAndIncrement(), 65535) + 1;
            // 每个订阅者一份拷贝：MqttChannelHandler处理完后会释放收到的消息
            MqttPublishMessage copy = new MqttPublishMessage(new MqttFixedHeader(MqttMessageType.PUBLISH, false, copyQos, false, 0),
                    new MqttPublishVariableHeader(topic, messageId), Unpooled.copiedBuffer(publishMessage.payload()));
            if (copyQos == MqttQoS.AT_LEAST_ONCE) {
                IRedisCache cache = (IRedisCache) CacheFactory.getCache(CacheFactory.CacheType.redis, "ssn");
                // Field is the message id and value is the payload as UTF-8 text. The entry is
                // stored before the write, so it already exists once the copy can be on the wire.
                cache.setMapElement(NettyAttrUtil.takeClientId(subscriber.getKey()) + "_qos1", String.valueOf(messageId),
                        publishMessage.payload().toString(CharsetUtil.UTF_8));
            }
            subscriber.getKey().writeAndFlush(copy);
        }
        if (qos == MqttQoS.AT_LEAST_ONCE) {
            return MqttMessageBuilders.pubAck().packetId(publishMessage.variableHeader().packetId()).build();
        }
        return null;
    }
}
