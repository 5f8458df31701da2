package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * A caller's own processing of one message type, named in push-config.xml as
 * defineProcesser_TYPE. Returning false stops the handling of the message.
 */
public interface IMqttDefineProcesser {
    /**
     * Instances are cached by class name and shared by all channels, so any state they keep is
     * seen from every channel.
     */
    boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) throws Exception;

    boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) throws Exception;

    void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) throws Exception;
}
