/*
 * Answers SUBSCRIBE: it registers the channel for every requested topic through the shared manager
 * and builds a SUBACK with the request's message id. The SUBACK holds one granted QoS per topic,
 * in request order, so the client can match each grant to its topic.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

/**
 * SUBSCRIBE: each topic through the manager; SUBACK with the QoS granted.
 */
public class SubscribeProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) msg;
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        MqttMessageBuilders.SubAckBuilder subAck = MqttMessageBuilders.subAck()
                .packetId(subscribeMessage.variableHeader().messageId());
        for (MqttTopicSubscription subscription : subscribeMessage.payload().topicSubscriptions()) {
            // A QoS 2 request is granted as 1. Topics are stored as given, and publishing matches
            // exact topics only, so a filter such as a/# receives only publishes to the literal
            // topic a/#.
            subAck.addGrantedQos(mqttServerManager.subscribe(ctx.channel(), subscription.topicName(), subscription.qualityOfService()));
        }
        return subAck.build();
    }
}
