/*
 * Removes a connected MQTT client's subscription to a topic in the same way the subscribe action
 * adds one: it looks up the client's channel through the shared server manager and reports the
 * outcome in X_RESULT_INFO.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class UnsubscribeAction implements IPushAction
{

    @Override
    public IData doAction(IData data)
    {
        String clientId = data.getString("client_id");
        String topic = data.getString("topic");
        
        if (topic == null)
        {
            IpuUtility.error("参数异常：取消订阅主题为空!");
        }
        
        IData result = new DataMap();
        
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        
        // When the manager has no entity for client_id, nothing is unsubscribed and the result
        // text only says the client has no connection.
        if (clientMappedEntity == null)
        {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        }
        else
        {
            mqttServerManager.unsubscribe(clientMappedEntity.getChannel(), topic);
            result.put("X_RESULT_INFO", clientId + "取消订阅主题成功:" + topic);
        }
        
        return result;
    }
    
}
