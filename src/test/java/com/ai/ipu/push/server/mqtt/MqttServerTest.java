package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.config.TestConfig;
import com.ai.ipu.push.server.handler.BaseDuplexHandler;
import com.ai.ipu.push.server.metrics.MetricsManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.registry.MqttConnectionRegistry;
import com.ai.ipu.push.server.session.PushSession;
import com.ai.ipu.push.server.session.SessionManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class MqttServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    private static Map<?, ?> pending(String clientId) {
        Object map = CacheFactory.getCache(CacheFactory.CacheType.redis, "ssn").get(clientId + "_qos1");
        return map == null ? Collections.emptyMap() : (Map<?, ?>) map;
    }

    private static BlockingQueue<MqttMessage> subscribe(MqttClient client, String topic, int qos, int granted) throws Exception {
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
        int[] grantedQos = client.subscribeWithResponse(topic, qos, (t, m) -> received.add(m)).getGrantedQos();
        assertEquals(granted, grantedQos[0]);
        return received;
    }

    @Test
    public void publishReachesSubscriberUntilUnsubscribed() throws Exception {
        MqttClient a = TestServer.connect("a");
        AtomicBoolean pendingUntilAcked = new AtomicBoolean();
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
        assertEquals(1, a.subscribeWithResponse("news", 1, (t, m) -> {
            pendingUntilAcked.set(pending("a").containsKey(String.valueOf(m.getId())));
            received.add(m);
        }).getGrantedQos()[0]);
        MqttClient b = TestServer.connect("b");

        b.publish("news", "hello".getBytes(), 1, false);
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", new String(message.getPayload()));
        assertEquals(1, message.getQos());
        assertTrue(message.getId() > 0);
        assertTrue(pendingUntilAcked.get());
        TestServer.await("a's PUBACK removes the pending message", () -> pending("a").isEmpty());

        b.publish("news", "zero".getBytes(), 0, false);
        assertEquals(0, received.poll(5, TimeUnit.SECONDS).getQos());
        assertTrue(MetricsManager.takeServerStatistics().getInt("biz_read_count") >= 2);
        assertTrue(MetricsManager.takeServerStatistics().getInt("channel_count") >= 2);
        assertEquals(2, MetricsManager.takeClientStatistics("a").getInt("biz_write_count"));
        assertEquals(9, MetricsManager.takeClientStatistics("a").getInt("biz_write_byte_count"));
        assertEquals(9, MetricsManager.takeClientStatistics("b").getInt("biz_read_byte_count"));

        a.unsubscribe("news");
        b.publish("news", "gone".getBytes(), 1, false);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        a.disconnect();
        b.disconnect();
    }

    @Test
    public void qosIsGrantedAtMostOneAndCopiesTakeTheLowerQos() throws Exception {
        MqttClient q0 = TestServer.connect("q0");
        MqttClient q2 = TestServer.connect("q2");
        BlockingQueue<MqttMessage> atZero = subscribe(q0, "qos", 0, 0);
        BlockingQueue<MqttMessage> atTwo = subscribe(q2, "qos", 2, 1);

        q0.publish("qos", "m".getBytes(), 1, false);
        assertEquals(0, atZero.poll(5, TimeUnit.SECONDS).getQos());
        assertEquals(1, atTwo.poll(5, TimeUnit.SECONDS).getQos());
        q0.disconnect();
        q2.disconnect();
    }

    @Test
    public void topicsMatchExactly() throws Exception {
        MqttClient t = TestServer.connect("t");
        BlockingQueue<MqttMessage> received = subscribe(t, "sport", 1, 1);
        t.publish("sport/football", "x".getBytes(), 1, false);
        t.publish("spor", "x".getBytes(), 1, false);
        t.publish("other", "x".getBytes(), 1, false);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        t.disconnect();
    }

    @Test
    public void connectingAgainReplacesTheSessionAndTheOldChannelLeavesItAlone() throws Exception {
        MqttClient first = TestServer.connect("r");
        PushSession firstSession = SessionManager.getInstance().getSession("r");
        MqttClient second = TestServer.connect("r");
        PushSession secondSession = SessionManager.getInstance().getSession("r");
        assertTrue(firstSession != secondSession);
        BlockingQueue<MqttMessage> received = subscribe(second, "replaced", 1, 1);

        first.disconnect();
        TestServer.await("the first channel is closed", () -> !firstSession.getChannel().isOpen());
        Thread.sleep(200);
        assertSame(secondSession, SessionManager.getInstance().getSession("r"));
        second.publish("replaced", "still".getBytes(), 1, false);
        assertEquals("still", new String(received.poll(5, TimeUnit.SECONDS).getPayload()));
        second.disconnect();
    }

    private static byte[] connectPacket(String clientId) {
        byte[] id = clientId.getBytes();
        byte[] packet = new byte[14 + id.length];
        byte[] header = {0x10, (byte) (12 + id.length), 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, (byte) id.length};
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(id, 0, packet, header.length, id.length);
        return packet;
    }

    /** Connects a raw socket as clientId, subscribed to "raw", and returns it. */
    private static Socket rawClient(String clientId) throws Exception {
        Socket socket = new Socket("127.0.0.1", MqttServer.getMqttPort());
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(connectPacket(clientId));
        byte[] connAck = new byte[4];
        in.readFully(connAck);
        assertArrayEquals(new byte[] {0x20, 2, 0, 0}, connAck);
        out.write(new byte[] {(byte) 0x82, 8, 0, 1, 0, 3, 'r', 'a', 'w', 1});
        byte[] subAck = new byte[5];
        in.readFully(subAck);
        assertArrayEquals(new byte[] {(byte) 0x90, 3, 0, 1, 1}, subAck);
        return socket;
    }

    private static void assertCleanedUp(Socket socket, String clientId) throws Exception {
        assertEquals(-1, socket.getInputStream().read());
        TestServer.await("the session of " + clientId + " is removed", () -> SessionManager.getInstance().getSession(clientId) == null);
        assertTrue(MqttConnectionRegistry.getSubscribers("raw").isEmpty());
    }

    @Test
    public void pingIsAnsweredAndDisconnectClosesAndCleansUp() throws Exception {
        try (Socket socket = rawClient("p")) {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(new byte[] {(byte) 0xC0, 0});
            byte[] pingResp = new byte[2];
            in.readFully(pingResp);
            assertArrayEquals(new byte[] {(byte) 0xD0, 0}, pingResp);

            out.write(new byte[] {(byte) 0xE0, 0});
            byte[] disconnect = new byte[2];
            in.readFully(disconnect);
            assertArrayEquals(new byte[] {(byte) 0xE0, 0}, disconnect);
            assertCleanedUp(socket, "p");
        }
    }

    @Test
    public void silentClientIsClosedAfterTheIdleTimeoutAndCleanedUp() throws Exception {
        TestConfig.set("channelIdleTimeout", "1");
        try (Socket socket = rawClient("idle")) {
            assertCleanedUp(socket, "idle");
        } finally {
            TestConfig.set("channelIdleTimeout", "180");
        }
    }

    @Test
    public void sslServerPresentsTheConfiguredCertificateAndCarriesTheSameTraffic() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SelfSignedCertificate certificate = new SelfSignedCertificate();
        TestConfig.set("sslCertPath", certificate.certificate().getPath());
        TestConfig.set("sslKeyPath", certificate.privateKey().getPath());
        MqttServer sslServer = new MqttServer(port, true);
        Thread thread = new Thread(() -> {
            try {
                sslServer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate.cert());
        TrustManagerFactory trustOnlyIt = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustOnlyIt.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustOnlyIt.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(context.getSocketFactory());
        options.setHttpsHostnameVerificationEnabled(false);
        MqttClient client = new MqttClient("ssl://127.0.0.1:" + port, "s", new MemoryPersistence());
        TestServer.await("the TLS client connects", () -> {
            try {
                client.connect(options);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        BlockingQueue<MqttMessage> received = subscribe(client, "secure", 1, 1);
        client.publish("secure", "tls".getBytes(), 1, false);
        assertEquals("tls", new String(received.poll(5, TimeUnit.SECONDS).getPayload()));
        client.disconnect();
        sslServer.shutdown();
    }

    @Test(expected = BindException.class)
    public void startOnAPortInUseFails() throws Exception {
        new MqttServer(MqttServer.getMqttPort()).start();
    }

    public static class BlockingProcesser implements IMqttDefineProcesser {
        static final AtomicInteger ends = new AtomicInteger();

        public boolean doStart(ChannelHandlerContext ctx, io.netty.handler.codec.mqtt.MqttMessage msg) {
            return !"blocked".equals(((MqttPublishMessage) msg).variableHeader().topicName());
        }

        public boolean doProcesser(ChannelHandlerContext ctx, io.netty.handler.codec.mqtt.MqttMessage msg,
                io.netty.handler.codec.mqtt.MqttMessage ackMessage) {
            return true;
        }

        public void doEnd(ChannelHandlerContext ctx, io.netty.handler.codec.mqtt.MqttMessage msg,
                io.netty.handler.codec.mqtt.MqttMessage ackMessage) {
            ends.incrementAndGet();
        }
    }

    public static class CountingHandler extends BaseDuplexHandler {
        static final AtomicInteger active = new AtomicInteger();

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            active.incrementAndGet();
            super.channelActive(ctx);
        }
    }

    @Test
    public void callersOwnProcesserAndHandlerNamedInTheConfigAreUsed() throws Exception {
        TestConfig.set("defineProcesser_PUBLISH", BlockingProcesser.class.getName());
        TestConfig.set("defineHandler", CountingHandler.class.getName());
        try {
            MqttClient d = TestServer.connect("d");
            assertEquals(1, CountingHandler.active.get());
            BlockingQueue<MqttMessage> blocked = subscribe(d, "blocked", 0, 0);
            BlockingQueue<MqttMessage> passed = subscribe(d, "passed", 0, 0);
            d.publish("blocked", "x".getBytes(), 0, false);
            d.publish("passed", "y".getBytes(), 0, false);
            assertEquals("y", new String(passed.poll(5, TimeUnit.SECONDS).getPayload()));
            assertNull(blocked.poll(200, TimeUnit.MILLISECONDS));
            assertEquals(1, BlockingProcesser.ends.get());
            d.disconnect();
        } finally {
            TestConfig.set("defineProcesser_PUBLISH", null);
            TestConfig.set("defineHandler", null);
        }
    }
}
