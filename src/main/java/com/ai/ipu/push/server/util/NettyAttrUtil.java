package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.session.PushSession;

import io.netty.channel.Channel;

public class NettyAttrUtil {

    /**
     * The client id the channel's session was added under, null before CONNECT.
     */
    public static String takeClientId(Channel channel) {
        return channel.attr(PushSession.ACCOUNT_ATTR_KEY).get();
    }
}
