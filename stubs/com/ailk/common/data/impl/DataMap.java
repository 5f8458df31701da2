/*
 * Stand-in for the data map of a library of the code's maker, which no registry serves: read from
 * and written as JSON through fastjson.
 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData {

    private static final long serialVersionUID = 1L;

    public DataMap() {
    }

    public DataMap(String json) {
        super(JSON.parseObject(json));
    }

    @Override
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
