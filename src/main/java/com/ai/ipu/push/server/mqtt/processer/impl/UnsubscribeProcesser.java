/*
 * Answers UNSUBSCRIBE: it removes the channel from each listed topic through the shared manager
 * and returns an UNSUBACK with the request's message id.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

/**
 * UNSUBSCRIBE: each topic through the manager; UNSUBACK.
 */
public class UnsubscribeProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        for (String topic : unsubscribeMessage.payload().topics()) {
            // A topic this channel never subscribed to, or one with no subscribers at all, is
            // skipped without error, and the topic's map stays in the registry even when it is
            // empty.
            mqttServerManager.unsubscribe(ctx.channel(), topic);
        }
        return MqttMessageBuilders.unsubAck().packetId(unsubscribeMessage.variableHeader().messageId()).build();
    }
}
