/*
 * Subscribes a connected MQTT client to a topic: it reads client_id, topic and qos from the
 * request, finds the client's channel through the shared server manager, and returns a map whose
 * X_RESULT_INFO says whether the subscription was made.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.handler.codec.mqtt.MqttQoS;

public class SubscribeAction implements IPushAction
{

    @Override
    public IData doAction(IData data)
    {
        String clientId = data.getString("client_id");
        String topic = data.getString("topic");
        String qos = data.getString("qos");
        
        // A missing topic is reported through IpuUtility.error; client_id gets no such check here.
        if (topic == null)
        {
            IpuUtility.error("参数异常：订阅主题为空!");
        }
        
        IData result = new DataMap();
        
        MqttQoS mqttQoS;
        // qos must be an MqttQoS constant name such as AT_LEAST_ONCE; a null value or a numeric
        // string like "1" makes valueOf throw, so the subscription falls back to AT_MOST_ONCE.
        try
        {
            mqttQoS = MqttQoS.valueOf(qos);
        }
        catch (Exception e)
        {
            mqttQoS = MqttQoS.AT_MOST_ONCE;
        }
        
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        
        // An unknown client yields an informational result text, not an error.
        if (clientMappedEntity == null)
        {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        }
        else
        {
            mqttServerManager.subscribe(clientMappedEntity.getChannel(), topic, mqttQoS);
            result.put("X_RESULT_INFO", clientId + "订阅主题成功:" + topic);
        }
        
        return result;
    }
    
}
