package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Processes one type of MQTT message.
 */
public interface IMqttProcesser {
    /**
     * @return the reply to send, or null
     */
    MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception;
}
