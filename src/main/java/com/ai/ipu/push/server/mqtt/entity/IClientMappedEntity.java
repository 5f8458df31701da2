package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;

/**
 * What a client id maps to on this server: its channel.
 */
public interface IClientMappedEntity
{
    /**
     * The channel the client is connected on now; after a reconnect it is the new one.
     */
    Channel getChannel();
}
