/*
 * Stand-in for a utility class of a library of the code's maker, which no registry serves.
 */
package com.ai.ipu.basic.util;

public class IpuUtility {

    /**
     * Stops the caller: throws an unchecked exception carrying the message.
     */
    public static void error(String message) {
        throw new RuntimeException(message);
    }

    /**
     * The message of the innermost cause.
     */
    public static String getBottomMessage(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage();
    }
}
