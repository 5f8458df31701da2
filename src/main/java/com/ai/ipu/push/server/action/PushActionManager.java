package com.ai.ipu.push.server.action;

/**
 * Makes the action of a request.
 */
public class PushActionManager
{
    /**
     * A new instance on every call; throws when the class has no accessible no-arg constructor.
     */
    public static IPushAction createPushAction(Class<? extends IPushAction> clazz) throws Exception
    {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
