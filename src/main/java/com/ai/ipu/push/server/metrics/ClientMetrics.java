/*
 * Keeps per-client traffic counters in a shared map keyed by client id and capped at 50000
 * entries. The update methods create a client's TrafficCounter on first use, while the get methods
 * only look it up and report 0 for an unknown or evicted client.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.counter.TrafficCounter;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public class ClientMetrics {
    /**
     * LRUMap drops the least recently used client when a 50001st id arrives, so that client's
     * counts restart from zero on its next update; the synchronized wrapper serializes single get
     * and put calls.
     */
    private static final Map metricsMap = Collections.synchronizedMap(new LRUMap(50000));

    /**
     * Class-level synchronization makes the lookup and the insert one step, so two threads meeting
     * a new id at once still share one counter.
     */
    private static synchronized TrafficCounter getOrCreateMetrics(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        if (metrics == null) {
            metrics = new TrafficCounter();
            metricsMap.put(clientId, metrics);
        }

        return metrics;
    }

    /**
     * Counts every received message; the separate biz read counter is updated by
     * incrementReadCount.
     */
    public static void markReceived(String clientId) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.incrementReadCount();
    }

    public static long getReadCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getReadCount();
    }

    public static void markSent(String clientId) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.incrementWriteCount();
    }

    public static long getWriteCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getWriteCount();
    }

    /**
     * Updates the biz read counter that getBizReadCount reports, not the one getReadCount reports.
     */
    public static void incrementReadCount(String clientId) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.incrementBizReadCount();
    }

    public static long getBizReadCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getBizReadCount();
    }

    /**
     * Updates the biz write counter that getBizWriteCount reports, not the one getWriteCount
     * reports.
     */
    public static void incrementWriteCount(String clientId) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.incrementBizWriteCount();
    }

    public static long getBizWriteCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getBizWriteCount();
    }

    public static void addBizReadBytes(String clientId, long bizReadByte) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.addBizReadBytes(bizReadByte);
    }

    public static long getBizReadByteCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getBizReadByteCount();
    }

    public static void addBizWriteBytes(String clientId, long bizWriteByte) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.addBizWriteBytes(bizWriteByte);
    }

    public static long getBizWriteByteCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getBizWriteByteCount();
    }

    public static void incrementExceptionCount(String clientId) {
        TrafficCounter metrics = getOrCreateMetrics(clientId);
        metrics.incrementExceptionCount();
    }

    public static long getExceptionCount(String clientId) {
        TrafficCounter metrics = (TrafficCounter)metricsMap.get(clientId);
        return metrics == null ? 0 : metrics.getExceptionCount();
    }
}
