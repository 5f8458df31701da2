package com.ai.ipu.push.server.metrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientMetricsTest {

    @Test
    public void theLatestClientsCountedFromSeveralThreadsAreKept() throws Exception {
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            int first = t * 20000;
            threads[t] = new Thread(() -> {
                for (int i = first; i < first + 20000; i++) {
                    ClientMetrics.markReceived("c" + i);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join(10000);
        }
        int kept = 0;
        for (int i = 0; i < 80000; i++) {
            kept += ClientMetrics.getReadCount("c" + i);
        }
        assertEquals("the 50000 latest clients, each counted once", 50000, kept);
    }
}
