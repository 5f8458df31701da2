/*
 * Stand-in for the data map interface of a library of the code's maker, which no registry serves.
 */
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {
    String getString(String name);

    int getInt(String name);
}
