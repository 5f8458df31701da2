/*
 * Reads the MQTT server's socket options and idle timeout from the push config, with a default for
 * each unset key: backlog 1024, address reuse, no-delay and keepalive on, and a timeout of 180
 * seconds.
 */
package com.ai.ipu.push.server.config;

/**
 * Netty options of the MQTT server, from push-config.xml.
 */
public class NettyServerConfig
{
    public static int getSoBacklog() throws Exception
    {
        // A value that is not a number throws NumberFormatException rather than falling back to
        // 1024.
        return Integer.parseInt(PushConfig.getValue("soBacklog", "1024"));
    }

    public static boolean getSoReuseaddr() throws Exception
    {
        return Boolean.parseBoolean(PushConfig.getValue("soReuseaddr", "true"));
    }

    public static boolean getTcpNodelay() throws Exception
    {
        return Boolean.parseBoolean(PushConfig.getValue("tcpNodelay", "true"));
    }

    public static boolean getSoKeepalive() throws Exception
    {
        return Boolean.parseBoolean(PushConfig.getValue("soKeepalive", "true"));
    }

    /**
     * 读空闲超时（秒）
     */
    public static int getChannelIdleTimeout() throws Exception
    {
        return Integer.parseInt(PushConfig.getValue("channelIdleTimeout", "180"));
    }
}
