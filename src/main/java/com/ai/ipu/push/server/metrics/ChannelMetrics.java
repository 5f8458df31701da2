/*
 * Keeps per-channel traffic counters in a concurrent map keyed by ChannelId: init adds a fresh
 * counter, and every increment, add and get method reaches that counter through metrics until
 * release drops it. Calls made before init or after release reach a counter that is not kept.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.counter.TrafficCounter;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One TrafficCounter per open channel, from init to release. A channel without one counts nothing
 * and reads as 0.
 */
public class ChannelMetrics {
    private static final Map<ChannelId, TrafficCounter> metricsMap = new ConcurrentHashMap<ChannelId, TrafficCounter>();

    public static void init(Channel channel) {
        // Calling init again for a channel already present replaces its counter, which resets all
        // of its counts.
        metricsMap.put(channel.id(), new TrafficCounter());
    }

    public static void release(Channel channel) {
        // After this call the getters read from a new counter, so a channel's totals must be read
        // before it is released.
        metricsMap.remove(channel.id());
    }

    private static TrafficCounter metrics(Channel channel) {
        TrafficCounter metrics = metricsMap.get(channel.id());
        // The fallback counter is never stored, so each call gets a new one. An increment on it is
        // lost, and a get returns its starting value.
        return metrics == null ? new TrafficCounter() : metrics;
    }

    public static void incrementReadCount(Channel channel) {
        metrics(channel).incrementReadCount();
    }

    public static long getReadCount(Channel channel) {
        return metrics(channel).getReadCount();
    }

    public static void incrementWriteCount(Channel channel) {
        metrics(channel).incrementWriteCount();
    }

    public static long getWriteCount(Channel channel) {
        return metrics(channel).getWriteCount();
    }

    public static void incrementBizReadCount(Channel channel) {
        metrics(channel).incrementBizReadCount();
    }

    public static long getBizReadCount(Channel channel) {
        return metrics(channel).getBizReadCount();
    }

    public static void incrementBizWriteCount(Channel channel) {
        metrics(channel).incrementBizWriteCount();
    }

    public static long getBizWriteCount(Channel channel) {
        return metrics(channel).getBizWriteCount();
    }

    /**
     * Byte totals are kept in the same counter as the counts, so release drops both at once.
     */
    public static void addBizReadBytes(Channel channel, long bizReadByte) {
        metrics(channel).addBizReadBytes(bizReadByte);
    }

    public static long getBizReadByteCount(Channel channel) {
        return metrics(channel).getBizReadByteCount();
    }

    public static void addBizWriteBytes(Channel channel, long bizWriteByte) {
        metrics(channel).addBizWriteBytes(bizWriteByte);
    }

    public static long getBizWriteByteCount(Channel channel) {
        return metrics(channel).getBizWriteByteCount();
    }

    public static void incrementExceptionCount(Channel channel) {
        metrics(channel).incrementExceptionCount();
    }

    public static long getExceptionCount(Channel channel) {
        return metrics(channel).getExceptionCount();
    }
}
