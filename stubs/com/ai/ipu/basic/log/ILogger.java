/*
 * Stand-in for the logger interface of a library of the code's maker, which no registry serves.
 */
package com.ai.ipu.basic.log;

public interface ILogger {
    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable t);
}
