/*
 * Reads push-config.xml from the classpath and serves its settings through static accessors backed
 * by one lazily created instance. The constructor caches the limit-host attribute list, while
 * getValue lookups go through the inherited getAttrValue; loadConfig, an override of the base
 * class hook, indexes config entries by their name attribute. datasMap also serves as a mutable
 * cache for the log switch, so getEnableLog and setEnableLog share it.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushConfig extends AbstractConfig
{

    protected static final ILogger log = IpuLoggerFactory.createLogger(PushConfig.class);

    private static final String ROOT_PATH = "configs";

    private static final String PUSH_CONFIG_FILE = "push-config.xml";

    // 配置节点
    private static final String CONFIG_PATH = "config";// 配置属性节点(不确定节点名称时用)

    private static final String ATTR_NAME = "name";// 关键属性

    private static final String ATTR_VALUE = "value";// 值属性

    // push配置属性节点
    private static final String LIMIT_HOST_PATH = "/limit-hosts/limit-host"; // 主机限制

   
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PushConfig config = null;

    private Map<String, Object> datasMap = null;

    /**
     * 构造器
     * 功能：
     */
    protected PushConfig() throws Exception
    {
        // 1、加载配置xml文件
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_CONFIG_FILE));

        // 2、根据节点信息初始化
        datasMap = new HashMap<String, Object>();
        // The lookup path is ROOT_PATH + LIMIT_HOST_PATH, i.e. "configs/limit-hosts/limit-host",
        // but the list is stored under LIMIT_HOST_PATH alone, which is the key getLimitHosts reads
        // back.
        datasMap.put(LIMIT_HOST_PATH, dh.getAttributes(ROOT_PATH + LIMIT_HOST_PATH));

    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, ?> loadConfig() throws Exception
    {
        // /1.加载xml配置文件
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_CONFIG_FILE));
        
        Map<String, Object> originData = dh.getAll();
        List<Map<String, Object>> configs = (List<Map<String, Object>>) originData.get(ROOT_PATH);
        Map<String, Object> attrsMap = null; // 单元配置map
        Map<String, Object> configsMap = new HashMap<String, Object>(); // 配置属性信息map
        // Only entries carrying a config_attr map are kept, keyed by their name attribute; if two
        // entries share a name the later one replaces the earlier.
        for (Map<String, Object> config : configs)
        {    
            attrsMap = (Map<String, Object>) config.get("config_attr");
            if (null != attrsMap)
            {
                configsMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
            }
        }

        return configsMap;
    }

    /**
     * 生成唯一的config对象
     */
    protected static PushConfig getInstance() throws Exception
    {
       
        if (config == null)
        {
            config = new PushConfig();
        }
        
        return config;
    }

    public Map<String, Object> getDatasMap()
    {
        return datasMap;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getLimitHosts() throws Exception
    {
        return (List<Map<String, String>>) getInstance().getDatasMap().get(LIMIT_HOST_PATH);
    }

    /**
     * 获得push配置值按属性的value
     */
    public static String getValue(String name, String _default) throws Exception
    {
        String value = getValue(name);

        // Falls back to _default only when the lookup returns null, so an empty string is returned
        // as is.
        return (value == null) ? _default : value;
    }

    /**
     * 获得push配置值按属性的value
     */
    public static String getValue(String name) throws Exception
    {
        return getInstance().getAttrValue(name, ATTR_VALUE);
    }

    /**
     * 获取push-config属性map
     */
    public static Map<String, ?> getConfig() throws Exception
    {
        getInstance();
        return configsMap.get(PushConfig.class.getSimpleName());
    }

    public static boolean isCluster() throws Exception
    {
        // Clustering is on unless the value is exactly "false"; a missing setting (null) counts as
        // true.
        return !"false".equals(getValue("isCluster"));
    }

    public static boolean getEnableLog()
    {
        boolean result = false;
        try
        {
            // The first call copies enableLog from the config into datasMap; later calls read only
            // this cache, so setEnableLog can switch logging at runtime. A cached null still
            // counts as enabled, since only "false" disables.
            if(!getInstance().getDatasMap().containsKey("enableLog"))
            {
                getInstance().getDatasMap().put("enableLog", getValue("enableLog"));
            }
            result = !"false".equals(getInstance().getDatasMap().get("enableLog"));
        }
        catch (Exception e)
        {
            // Any lookup failure is logged and leaves logging reported as off.
            log.error("pushconfig 提取日志开发异常：" + e.getMessage());
        }
        
        return result;
    }
    
    public static void setEnableLog(String enableLog)
    {
        try
        {
            getInstance().getDatasMap().put("enableLog", enableLog);
        }
        catch (Exception e)
        {
            log.error("pushconfig 设置日志开关异常：" + e.getMessage());
        }
    }

}
