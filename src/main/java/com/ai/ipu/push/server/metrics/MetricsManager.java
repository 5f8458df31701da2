/*
 * Holds the server's start time and builds snapshots of the counters as IData maps, one each for
 * the whole server, a single channel and a single client id. Each counter is read separately, so a
 * snapshot taken under load may mix values from slightly different moments.
 */
package com.ai.ipu.push.server.metrics;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.Date;

public class MetricsManager {
    private static Date startDate;

    /**
     * Only the first non-null date is kept; once startDate is set, later calls leave it unchanged.
     */
    public static void recordStartDate(Date date) {
        if(startDate == null) {
            startDate = date;
        }
    }

    public static Date takeStartDate() {
        return startDate;
    }

    /**
     * The server snapshot reports live and total channel counts in place of the raw read and write
     * counts that the channel and client snapshots carry.
     */
    public static IData takeServerStatistics() {
        IData statistics = new DataMap();

        statistics.put("biz_read_count", ServerMetrics.getBizReadCount());
        statistics.put("biz_read_byte_count", ServerMetrics.getBizReadByteCount());
        statistics.put("biz_write_count", ServerMetrics.getBizWriteCount());
        statistics.put("biz_write_byte_count", ServerMetrics.getBizWriteByteCount());
        statistics.put("channel_count", ServerMetrics.getChannelCount());
        statistics.put("channel_all_count", ServerMetrics.getChannelAllCount());
        statistics.put("exception_count", ServerMetrics.getExceptionCount());

        return statistics;
    }

    public static IData takeChannelStatistics(Channel channel) {
        IData statistics = new DataMap();

        statistics.put("biz_read_count", ChannelMetrics.getBizReadCount(channel));
        statistics.put("biz_read_byte_count", ChannelMetrics.getBizReadByteCount(channel));
        statistics.put("biz_write_count", ChannelMetrics.getBizWriteCount(channel));
        statistics.put("biz_write_byte_count", ChannelMetrics.getBizWriteByteCount(channel));
        statistics.put("read_count", ChannelMetrics.getReadCount(channel));
        statistics.put("write_count", ChannelMetrics.getWriteCount(channel));
        statistics.put("exception_count", ChannelMetrics.getExceptionCount(channel));

        return statistics;
    }

    /**
     * An unknown or evicted client id yields all zeros, since the ClientMetrics getters return 0
     * for a missing entry.
     */
    public static IData takeClientStatistics(String clientId) {
        IData statistics = new DataMap();

        statistics.put("biz_read_count", ClientMetrics.getBizReadCount(clientId));
        statistics.put("biz_read_byte_count", ClientMetrics.getBizReadByteCount(clientId));
        statistics.put("biz_write_count", ClientMetrics.getBizWriteCount(clientId));
        statistics.put("biz_write_byte_count", ClientMetrics.getBizWriteByteCount(clientId));
        statistics.put("read_count", ClientMetrics.getReadCount(clientId));
        statistics.put("write_count", ClientMetrics.getWriteCount(clientId));
        statistics.put("exception_count", ClientMetrics.getExceptionCount(clientId));

        return statistics;
    }
}
