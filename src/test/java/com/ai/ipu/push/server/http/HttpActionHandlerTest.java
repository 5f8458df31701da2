package com.ai.ipu.push.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.http.action.HttpActionHandler;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpActionHandlerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** Sends the request on the socket and returns the response's head and body. */
    private static String[] exchange(Socket socket, String request) throws Exception {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int i = 0; i < 4096 && !head.toString("ISO-8859-1").endsWith("\r\n\r\n"); i++) {
            head.write(in.read());
        }
        String headers = head.toString("ISO-8859-1");
        int length = Integer.parseInt(headers.replaceAll("(?s).*content-length: (\\d+).*", "$1"));
        return new String[] {headers, new String(in.readNBytes(length), StandardCharsets.UTF_8)};
    }

    private static IData get(String action, String data) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", MqttServer.getHttpPort())) {
            socket.setSoTimeout(5000);
            String query = "action=" + action + (data == null ? "" : "&data=" + URLEncoder.encode(data, "UTF-8"));
            return new DataMap(exchange(socket, "GET /?" + query + " HTTP/1.1\r\nHost: localhost\r\n\r\n")[1]);
        }
    }

    /** Posts the form to the uri, its first split characters 100 ms before the rest. */
    private static IData post(String uri, String form, int split) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", MqttServer.getHttpPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("POST " + uri + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + form.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + form.substring(0, split)).getBytes(StandardCharsets.UTF_8));
            Thread.sleep(100);
            return new DataMap(exchange(socket, form.substring(split))[1]);
        }
    }

    private static BlockingQueue<MqttMessage> received(MqttClient client) {
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                received.add(message);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        return received;
    }

    @Test
    public void subscribeAndUnsubscribeAConnectedClient() throws Exception {
        MqttClient h = TestServer.connect("h");
        BlockingQueue<MqttMessage> received = received(h);
        MqttClient publisher = TestServer.connect("publisher");

        IData result = get("Subscribe", "{\"client_id\":\"h\",\"topic\":\"news\",\"qos\":\"AT_LEAST_ONCE\"}");
        assertEquals(1, result.getInt("X_STATUS_CODE"));
        assertEquals("h订阅主题成功:news", result.getString("X_RESULT_INFO"));
        publisher.publish("news", "hello".getBytes(), 1, false);
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", new String(message.getPayload()));
        assertEquals(1, message.getQos());

        result = post("/", "action=Unsubscribe&data=" + URLEncoder.encode("{\"client_id\":\"h\",\"topic\":\"news\"}", "UTF-8"), 0);
        assertEquals("h取消订阅主题成功:news", result.getString("X_RESULT_INFO"));
        publisher.publish("news", "gone".getBytes(), 1, false);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        h.disconnect();
        publisher.disconnect();
    }

    @Test
    public void aPostWithTheActionInItsQueryAndItsBodyInPiecesRunsOnce() throws Exception {
        MqttClient c = TestServer.connect("c");
        String form = "data=" + URLEncoder.encode("{\"client_id\":\"c\",\"topic\":\"pieces\"}", "UTF-8");
        IData result = post("/?action=Subscribe", form, 20);
        assertEquals(1, result.getInt("X_STATUS_CODE"));
        assertEquals("c订阅主题成功:pieces", result.getString("X_RESULT_INFO"));
        c.disconnect();
    }

    @Test
    public void theRequestIsReleased() {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/", Unpooled.copiedBuffer("action=Nope", CharsetUtil.UTF_8));
        new EmbeddedChannel(new HttpActionHandler()).writeInbound(request);
        assertEquals(0, request.refCnt());
    }

    @Test
    public void mistakesAreAnsweredWithTheirReason() throws Exception {
        IData result = get("Subscribe", "{\"client_id\":\"nobody\",\"topic\":\"news\"}");
        assertEquals(1, result.getInt("X_STATUS_CODE"));
        assertEquals("nobody客户端无连接状态", result.getString("X_RESULT_INFO"));

        result = post("/", "data=%7B%7D", 0);
        assertEquals(-1, result.getInt("X_STATUS_CODE"));
        assertTrue(result.getString("X_RESULT_INFO").contains("请求action缺失，请核实"));

        result = get("Publish", "{}");
        assertEquals(-1, result.getInt("X_STATUS_CODE"));
        assertTrue(result.getString("X_RESULT_INFO").contains("[Publish]数据接口配置异常"));

        result = get("Subscribe", "{\"client_id\":\"h\"}");
        assertEquals(-1, result.getInt("X_STATUS_CODE"));
        assertTrue(result.getString("X_RESULT_INFO").contains("订阅主题为空"));
    }

    @Test
    public void anUnknownQosFallsBackToZero() throws Exception {
        MqttClient q = TestServer.connect("q");
        BlockingQueue<MqttMessage> received = received(q);
        get("Subscribe", "{\"client_id\":\"q\",\"topic\":\"fallback\",\"qos\":\"1\"}");
        q.publish("fallback", "x".getBytes(), 1, false);
        assertEquals(0, received.poll(5, TimeUnit.SECONDS).getQos());
        q.disconnect();
    }

    @Test
    public void keepAliveRequestsStayOpenAndCookiesComeBack() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", MqttServer.getHttpPort())) {
            socket.setSoTimeout(5000);
            String request = "GET /?action=Nope HTTP/1.1\r\nHost: localhost\r\nCookie: sid=42\r\n\r\n";
            for (int i = 0; i < 2; i++) {
                String[] response = exchange(socket, request);
                assertTrue(response[0].startsWith("HTTP/1.1 200 OK"));
                assertTrue(response[0].contains("set-cookie: sid=42"));
                assertTrue(response[0].contains("connection: keep-alive"));
            }
        }
    }
}
