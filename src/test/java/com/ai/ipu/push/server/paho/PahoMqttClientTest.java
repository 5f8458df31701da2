package com.ai.ipu.push.server.paho;

import static org.junit.Assert.assertNull;

import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.registry.MqttConnectionRegistry;
import com.ai.ipu.push.server.session.SessionManager;

import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.BeforeClass;
import org.junit.Test;

public class PahoMqttClientTest {
    private static final List<String> logged = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Logger.getLogger(PahoMqttClient.class.getPackage().getName()).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
    }

    private static PahoMqttClient client(String clientId, String topic, boolean reconnect) throws Exception {
        PahoMqttClient client = new PahoMqttClient("tcp://127.0.0.1:" + MqttServer.getMqttPort(), clientId, new String[] {topic});
        client.setCallback(reconnect ? new ReconnectCallback(client) : new ReceiveCallback(client));
        client.connect();
        client.subscribe();
        return client;
    }

    private static Channel channelOf(String clientId) {
        return SessionManager.getInstance().getSession(clientId).getChannel();
    }

    @Test
    public void reconnectingClientSubscribesAgainAfterTheServerClosesIt() throws Exception {
        PahoMqttClient p1 = client("p1", "news", true);
        Channel first = channelOf("p1");
        first.close();
        TestServer.await("p1 is subscribed again on a new connection", () -> SessionManager.getInstance().getSession("p1") != null
                && channelOf("p1") != first && MqttConnectionRegistry.getSubscribers("news").containsKey(channelOf("p1")));

        MqttClient publisher = TestServer.connect("publisher1");
        publisher.publish("news", "again".getBytes(), 1, false);
        TestServer.await("the message arrives", () -> logged.contains("接收消息内容:again"));
        publisher.disconnect();
        p1.close();
    }

    @Test
    public void receivingClientLogsMessagesAndStaysDownOnceClosed() throws Exception {
        client("p2", "weather", false);
        MqttClient publisher = TestServer.connect("publisher2");
        publisher.publish("weather", "sunny".getBytes(), 1, false);
        TestServer.await("the message arrives", () -> logged.contains("接收消息主题:weather") && logged.contains("接收消息内容:sunny"));

        channelOf("p2").close();
        TestServer.await("p2 closes", () -> logged.contains("服务端主动断开连接，关闭客户端连接"));
        Thread.sleep(500);
        assertNull(SessionManager.getInstance().getSession("p2"));
        publisher.disconnect();
    }
}
