/*
 * Represents one client connection bound to a Netty channel and identified by the channel's long
 * id text. Account and heartbeat are kept both in fields and as channel attributes, so code
 * holding only the Channel can read them; arbitrary named attributes live on the channel alone.
 * Host and device details are plain fields that callers fill in after construction.
 */
package com.ai.ipu.push.server.session;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PushSession implements IClientMappedEntity
{
    protected static final ILogger log = IpuLoggerFactory.createLogger(PushSession.class);
    
    /**
     * AttributeKey.valueOf returns the same key for the same name, so getAttribute("account")
     * reads the value stored by setAccount.
     */
    public static final AttributeKey<String> ACCOUNT_ATTR_KEY = AttributeKey.valueOf("account");
    public static final AttributeKey<Long> HEARTBEAT_ATTR_KEY = AttributeKey.valueOf("heartbeat");
    public static final AttributeKey<Long> BIND_TIME_ATTR_KEY = AttributeKey.valueOf("bindtime");
    private Channel channel;
    private String sessionId;
    private Long heartbeat;
    private String host;
    private String account;
    private Long bindTime;
    private String deviceId;
    private String deviceType;
    private String deviceModel;
    
    public PushSession(ChannelHandlerContext ctx)
    {
        this.channel = ctx.channel();
        // asLongText gives a unique string for the channel; the session manager uses it as the key
        // of its session-id-to-account index.
        this.sessionId = channel.id().asLongText();
    }
    
    public Channel getChannel()
    {
        return channel;
    }

    public String getSessionId()
    {
        return this.sessionId;
    }

    public Long getHeartbeat()
    {
        return heartbeat;
    }

    public void setHeartbeat(Long heartbeat)
    {
        if (channel != null)
        {
            // Mirrored onto the channel so handlers that see only the Channel get the latest
            // heartbeat; the field is updated regardless of the channel.
            Attribute<Long> attribute = this.channel.attr(HEARTBEAT_ATTR_KEY);  
            attribute.set(heartbeat);
        }
        this.heartbeat = heartbeat;
    }

    public Object getAttribute(String key)
    {
        if (channel != null)
        {
            // Keys come from Netty's shared name pool, so any string works and repeated calls
            // reuse one key.
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);  
            return attribute.get();
        }
        
        return null;
    }

    public void setAttribute(String key, Object value)
    {
        if (channel != null)
        {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);  
            attribute.set(value);
        }
    }
    
    public void removeAttribute(String key)
    {
        if (channel != null)
        {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);  
            // Setting null instead of removing the key is enough for contains to report false
            // afterwards.
            attribute.set(null);
        }
    }
    
    public boolean contains(String key)
    {
        if (channel != null)
        {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);  
            return attribute.get() != null;
        }
        return false;
    }
    
    public boolean isLocalHost()
    {
        try
        {
            // Compares this machine's primary address with host; an unset host, or host holding
            // another of the machine's addresses, gives false.
            String ip = InetAddress.getLocalHost().getHostAddress();  
            return ip.equals(host);
        }
        catch (UnknownHostException e)
        {
            log.error("pushSession 获取ip异常：" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PushSession)
        {
            PushSession t = (PushSession)obj;
            // A session whose host is not this machine's address never equals another session, not
            // even itself.
            if (!t.isLocalHost())
            {
                return false;
            }
            if (t.getSessionId() == this.sessionId && t.getHost().equals(host))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getAccount()
    {
        return this.account;
    }

    public void setAccount(String account)
    {
        if (channel != null)
        {
            // Stored under ACCOUNT_ATTR_KEY so the account can be recovered from the channel
            // alone.
            Attribute<String> attribute = this.channel.attr(ACCOUNT_ATTR_KEY);  
            attribute.set(account);
        }
        this.account = account;
    }
    
    public Long getBindTime()
    {
        return this.bindTime;
    }

    /**
     * Unlike account and heartbeat, bind time is kept only in the field.
     */
    public void setBindTime(Long bindTime)
    {
        this.bindTime = bindTime;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId; 
    }
    
    public String getDeviceId()
    {
        return deviceId;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }
    
}
