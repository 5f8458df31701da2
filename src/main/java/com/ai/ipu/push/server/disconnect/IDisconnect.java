package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * Told of each connected channel that goes.
 */
public interface IDisconnect {
    /**
     * Called once for each channel that goes.
     */
    void sendLog(Channel channel);
}
