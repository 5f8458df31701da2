package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.mqtt.MqttServer;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PushServerTest {

    @Test
    public void startWithoutLicenceIsRefusedAndBindsNoPort() throws Exception {
        File output = File.createTempFile("push-server", ".log");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), PushServer.class.getName())
                .redirectErrorStream(true).redirectOutput(output).start();
        assertTrue("the start ends", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertTrue(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).contains("非法的证书~，请联系ipu"));
        for (int port : new int[] {MqttServer.getMqttPort(), MqttServer.getHttpPort()}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                throw new AssertionError("port " + port + " is bound");
            } catch (ConnectException refused) {
                // nothing listens
            }
        }
    }
}
