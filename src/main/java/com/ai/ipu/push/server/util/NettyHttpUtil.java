package com.ai.ipu.push.server.util;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NettyHttpUtil {

    public static Map<String, String> parseQuery(HttpRequest request) {
        return parseQuery(request.uri());
    }

    /**
     * The first value of each query parameter, decoded.
     */
    public static Map<String, String> parseQuery(String uri) {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> param : new QueryStringDecoder(uri).parameters().entrySet()) {
            params.put(param.getKey(), param.getValue().get(0));
        }
        return params;
    }

    /**
     * The request's cookies are set on the response.
     */
    public static void setCookies(HttpRequest request, HttpResponse response) {
        String cookieHeader = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookieHeader != null) {
            for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookieHeader)) {
                response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
            }
        }
    }
}
