/*
 * Debug logging that runs only when PushConfig's enableLog is on, plus a disconnect line that is
 * always written at info level with the client's statistics from MetricsManager.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.metrics.MetricsManager;

import io.netty.channel.Channel;

public class LogUtil {

    /**
     * Written only when enableLog is on.
     */
    public static void debug(ILogger log, String msg) {
        if (PushConfig.getEnableLog()) {
            log.debug(msg);
        }
    }

    public static void debug(ILogger log, Channel channel, String code, String msg) {
        if (PushConfig.getEnableLog()) {
            // Each line carries the code, the client id and the channel, so all entries of one
            // connection share a common prefix.
            log.debug("[" + code + "][ClientId]:" + NettyAttrUtil.takeClientId(channel) + ",channel:" + channel + " " + msg);
        }
    }

    /**
     * 记录断开连接的客户端及其流量统计
     */
    public static void logDisconnect(ILogger log, Channel channel) {
        // Statistics are looked up by client id, not by channel.
        String clientId = NettyAttrUtil.takeClientId(channel);
        log.info("[disconnect][ClientId]:" + clientId + ",channel:" + channel + ",statistics:" + MetricsManager.takeClientStatistics(clientId));
    }
}
