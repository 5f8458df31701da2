package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * An HTTP action: takes the request's data and returns the result.
 */
public interface IPushAction
{
    /**
     * Each createPushAction call makes a new instance, so no state carries over between calls.
     */
    IData doAction(IData data);
}
