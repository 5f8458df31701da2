/*
 * Gives out one shared IDisconnect, a NoopDisconnect made when the class loads.
 */
package com.ai.ipu.push.server.disconnect;

import com.ai.ipu.push.server.disconnect.noop.NoopDisconnect;

public class DisconnectManager {
    private static final IDisconnect disconnect = new NoopDisconnect();

    public static IDisconnect getDisconnect() {
        return disconnect;
    }
}
