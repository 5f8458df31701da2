package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Subscriptions of the connected clients.
 */
public interface IMqttServerManager
{
    /**
     * The connected client's entity, null when it has no connection here.
     */
    IClientMappedEntity getClientMappedEntity(String clientId);

    /**
     * Subscribes the channel to the topic and returns the QoS granted, at most 1.
     */
    MqttQoS subscribe(Channel channel, String topic, MqttQoS qos);

    /**
     * In MqttServerManager, an unknown topic or a channel not subscribed to it is ignored.
     */
    void unsubscribe(Channel channel, String topic);
}
