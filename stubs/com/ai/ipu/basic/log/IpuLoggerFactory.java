/*
 * Stand-in for the logger factory of a library of the code's maker, which no registry serves: each
 * ILogger hands on to a log4j Logger of the same name.
 */
package com.ai.ipu.basic.log;

import org.apache.log4j.Logger;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        return createLogger(clazz.getName());
    }

    public static ILogger createLogger(String name) {
        final Logger logger = Logger.getLogger(name);
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.error(message, t);
            }
        };
    }
}
