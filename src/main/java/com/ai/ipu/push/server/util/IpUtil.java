/*
 * Address helpers: the local host's address, and the peer IP of a channel, both as text.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class IpUtil {

    /**
     * 本机地址
     */
    public static String getHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * 连接对端地址
     */
    public static String getRemoteHost(Channel channel) {
        // The cast works only for channels whose remote address is an InetSocketAddress; any other
        // kind throws ClassCastException.
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }
}
