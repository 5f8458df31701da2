/*
 * Checks that SessionManager, reached through getInstance(), keeps every session when four threads
 * add 40,000 distinct keys at the same time.
 */
package com.ai.ipu.push.server.session;

import static org.junit.Assert.assertNotNull;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class SessionManagerTest {

    @Test
    public void sessionsAddedFromSeveralThreadsAreAllKept() throws Exception {
        // All sessions share one embedded-channel context, because only their storage is checked.
        ChannelHandlerContext ctx = new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Thread t adds keys c(t*10000) to c(t*10000+9999); for example, thread 2 adds c20000
            // to c29999, so no key is added twice.
            int first = t * 10000;
            threads[t] = new Thread(() -> {
                for (int i = first; i < first + 10000; i++) {
                    SessionManager.getInstance().addSession("c" + i, new PushSession(ctx));
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            // The wait is at most 10 seconds per thread, and any key still missing then fails the
            // check below.
            thread.join(10000);
        }
        for (int i = 0; i < 40000; i++) {
            assertNotNull("c" + i, SessionManager.getInstance().getSession("c" + i));
        }
    }
}
