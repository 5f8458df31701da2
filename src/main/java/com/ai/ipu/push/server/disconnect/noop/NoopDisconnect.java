/*
 * Implements the disconnect hook with a sendLog that does nothing for any channel.
 */
package com.ai.ipu.push.server.disconnect.noop;

import com.ai.ipu.push.server.disconnect.IDisconnect;

import io.netty.channel.Channel;

public class NoopDisconnect implements IDisconnect {

    @Override
    public void sendLog(Channel channel) {

    }
}
