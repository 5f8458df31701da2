/*
 * Keeps no state of its own: client lookups go to the SessionManager singleton, and subscriptions
 * go to the static MqttConnectionRegistry, so every instance sees the same data.
 */
package com.ai.ipu.push.server.mqtt.manager.impl;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.registry.MqttConnectionRegistry;
import com.ai.ipu.push.server.session.SessionManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Clients are found in SessionManager; subscriptions are kept in MqttConnectionRegistry.
 */
public class MqttServerManager implements IMqttServerManager
{
    @Override
    public IClientMappedEntity getClientMappedEntity(String clientId)
    {
        // The PushSession itself is returned as the client's entity.
        return SessionManager.getInstance().getSession(clientId);
    }

    @Override
    public MqttQoS subscribe(Channel channel, String topic, MqttQoS qos)
    {
        // The registry caps the granted QoS at 1, and that capped value is what SubscribeProcesser
        // puts into the SUBACK.
        return MqttConnectionRegistry.subscribe(channel, topic, qos);
    }

    @Override
    public void unsubscribe(Channel channel, String topic)
    {
        MqttConnectionRegistry.unsubscribe(channel, topic);
    }
}
