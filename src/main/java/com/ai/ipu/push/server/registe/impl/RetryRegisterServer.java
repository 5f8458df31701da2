/*
 * Registers this push server with a management service by HTTP POST and retries on failure. Each
 * register call sends the POST on a new thread. A negative X_RESULTCODE or any exception leads to
 * retryRegister, which waits ten seconds, raises the shared failure count and calls register
 * again. Once the count reaches three, the server is shut down and the JVM exits.
 */
package com.ai.ipu.push.server.registe.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.IRegisterServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回了异常的注册方法，进行重连。
 */
public class RetryRegisterServer implements IRegisterServer {

    /** The constant log variable */
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(RetryRegisterServer.class);

    /**
     * The number of failed attempts so far. It is never reset and is raised only in retryRegister,
     * on a worker thread.
     */
    private int count;
    
    private INettyServer nettyServer;
    
    public RetryRegisterServer(INettyServer nettyServer){
    	this.nettyServer = nettyServer;
        this.count = 0;
    }

    @Override
    public void register(final String url, final String host, final int mqttPort, final int httpPort) throws Exception {
        // Trace: the first call posts with count 0. Each failure raises count to 1 and then 2, and
        // each time register posts again. The third failure makes count 3 and lands here, so at
        // most three POSTs are sent.
        if (this.count >= 3) {
            log.error(MqttServer.getMqttPort() + " 推送管理服务注册失败，启动失败");
            try {
				this.nettyServer.shutdown();
			} catch (Exception e1) {
				log.error(MqttServer.getMqttPort() + " " + e1.getMessage());
	    	}
            // The process exits with -1 even if shutdown threw, so the return below is not reached
            // in practice.
            System.exit(-1);
            return;
        }
        final Map<String, Object> param = new HashMap<>();
        param.put("action", "RegisterPushServer");
        IData data = new DataMap();
        data.put("server_register_key", PushConfig.getValue("serverRegisterKey"));
        data.put("host", host);
        data.put("mqttPort", mqttPort);
        data.put("httpPort", httpPort);
        param.put("data", data.toString());
        // The POST runs off the caller's thread, so register returns before the outcome is known.
        // Each retry sleeps on the failed worker thread and then starts a new one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ret = UnirestUtil.requestByPost(url, param);
                    IData result = new DataMap(ret);
                    // A result code below zero means the registration was rejected; zero or above
                    // counts as success.
                    if (result.getInt("X_RESULTCODE") < 0)
                        retryRegister(url, host, mqttPort, httpPort);
                    else {
                        if(PushConfig.getEnableLog())
                            log.info("推送服务[" + host + ":" + mqttPort + "]注册成功:" + result);
                    }
                } catch (Exception e) {
                    retryRegister(url, host, mqttPort, httpPort);
                }
            }
        }).start();
    }

    /**
     * 出现异常，重新尝试注册
     *
     * @param url      URL
     * @param host     Host
     * @param mqttPort Mqtt端口
     * @param httpPort http端口
     */
    @NonJavaDoc
    public void retryRegister(String url, String host, int mqttPort, int httpPort) {
        try {
            // The ten-second pause happens before the count is raised, so a failure is counted
            // only after the delay.
            Thread.sleep(10 * 1000);
            this.count++;
            log.error("推送服务注册失败[" + host + ":" + httpPort + "]，再次尝试");
            this.register(url, host, mqttPort, httpPort);
        } catch (Exception e1) {
            log.error(MqttServer.getMqttPort() + " 注册服务异常", e1);
        }
    }
}
