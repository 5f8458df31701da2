/*
 * Holds server-wide counters as static AtomicLong values, so updates from many channel threads
 * need no locking and no instance. Each counter is atomic on its own, but reading several of them
 * does not give a consistent set.
 */
package com.ai.ipu.push.server.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class ServerMetrics {
    private static AtomicLong bizReadCount = new AtomicLong();
    private static AtomicLong bizWriteCount = new AtomicLong();
    private static AtomicLong bizReadByteCount = new AtomicLong();
    private static AtomicLong bizWriteByteCount = new AtomicLong();
    /**
     * Live connections: MetricsHandler raises it on channel activation and lowers it on
     * deactivation.
     */
    private static AtomicLong channelCount = new AtomicLong();
    /**
     * Total connections ever opened; no method here lowers it.
     */
    private static AtomicLong channelAllCount = new AtomicLong();
    private static AtomicLong exceptionCount = new AtomicLong();

    public static void incrementBizReadCount() {
        bizReadCount.incrementAndGet();
    }

    public static long getBizReadCount() {
        return bizReadCount.get();
    }

    public static void incrementBizWriteCount() {
        bizWriteCount.incrementAndGet();
    }

    public static long getBizWriteCount() {
        return bizWriteCount.get();
    }

    /**
     * Adds any long as given, so a negative value would lower the total.
     */
    public static void addBizReadBytes(long bizReadByte) {
        bizReadByteCount.addAndGet(bizReadByte);
    }

    public static long getBizReadByteCount() {
        return bizReadByteCount.get();
    }

    public static void addBizWriteBytes(long bizWriteByte) {
        bizWriteByteCount.addAndGet(bizWriteByte);
    }

    public static long getBizWriteByteCount() {
        return bizWriteByteCount.get();
    }

    public static void incrementChannelCount() {
        channelCount.incrementAndGet();
    }

    public static void decrementChannelCount() {
        channelCount.decrementAndGet();
    }

    public static long getChannelCount() {
        return channelCount.get();
    }

    public static void incrementChannelAllCount() {
        channelAllCount.incrementAndGet();
    }

    public static long getChannelAllCount() {
        return channelAllCount.get();
    }

    public static void incrementExceptionCount() {
        exceptionCount.incrementAndGet();
    }

    public static long getExceptionCount() {
        return exceptionCount.get();
    }
}
