package com.ai.ipu.push.server.util;

public class PushConstant {

    /**
     * 日志编码
     */
    public static class LogCode {
        public static final String disconnCode = "DISCONN";
    }
}
