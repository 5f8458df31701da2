/*
 * Serves the push server's HTTP API by turning each aggregated request into a parameter map,
 * mapping its action parameter to a configured class and writing that class's doAction result back
 * as plain text. channelRead dispatches on the query alone or on query plus body, appends results
 * to responseBody, then writes the response on the last content; channelReadComplete flushes it.
 */
package com.ai.ipu.push.server.http.action;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;

import org.apache.log4j.Logger;

@ChannelHandler.Sharable
public class HttpActionHandler extends ChannelInboundHandlerAdapter {
    private static final transient Logger logger = Logger.getLogger(HttpActionHandler.class);

    public static final String ACTION = "action";
    public static final String DATA = "data";
    /**
     * Set on each HttpRequest and read later for the body URI, keep-alive and cookies.
     */
    private HttpRequest currentRequest;

    /**
     * Holds the response text; cleared at the start of each request.
     */
    private final StringBuilder responseBody = new StringBuilder();

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpRequest) {
            // Behind HttpObjectAggregator the message is a full request, so in the same call it
            // also passes the HttpContent and LastHttpContent checks below.
            HttpRequest request = this.currentRequest = (HttpRequest) msg;

            if (HttpUtil.is100ContinueExpected(request)) {
                sendContinue(ctx);
            }

            responseBody.setLength(0);

            HttpMethod method = request.method();
            boolean isGet = method.equals(HttpMethod.GET);
            // A GET carries all its parameters in the query string, so it is dispatched at once
            // unless decoding failed, in which case the failure text becomes the body.
            if (isGet) {
                Map<String, String> params = NettyHttpUtil.parseQuery(request);

                if (checkDecoderResult(responseBody, request)) {
                    dispatchAction(ctx, params);
                }
            } else {
                // With a body, the query is read together with it below.
                Map<String, String> params = NettyHttpUtil.parseQuery(request);
                // A query-only request is dispatched here; one with a readable body is left to the
                // content branch so the action runs once. Example: POST /x?action=a with an empty
                // body dispatches here, but with body data=1 it does not.
                if (checkDecoderResult(responseBody, request) &&
                        params != null && params.size() > 0 && !((HttpContent) msg).content().isReadable()) {
                    dispatchAction(ctx, params);
                }
            }
        }

        if (msg instanceof HttpContent) {
            HttpContent httpContent = (HttpContent) msg;

            ByteBuf content = httpContent.content();
            if (content.isReadable()) {
                String bodyString = content.toString(CharsetUtil.UTF_8);

                // Treats the body as extra query parameters, using & when the URI already has a
                // query: /push?action=a with body data=1 parses as /push?action=a&data=1, and
                // /push with body action=a as /push?action=a.
                Map<String, String> params = NettyHttpUtil.parseQuery(currentRequest.uri() + (currentRequest.uri().contains("?") ? "&" : "?") + bodyString);
                dispatchAction(ctx, params);
            }

            if (msg instanceof LastHttpContent) {
                LastHttpContent trailer = (LastHttpContent) msg;

                // A failed decode gives 400 with the decoder text already in the body, otherwise
                // 200; writeResponse returns false when the client did not ask for keep-alive.
                if (!writeResponse(ctx, trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST)) {
                    logger.error(".................CLOSE HTTP...............");
                    // If keep-alive is off, close the connection once the content is fully written.
                    ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
            }
        }
        // The message is not passed further down the pipeline, so its reference is released here.
        ReferenceCountUtil.release(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("[exceptionCaught]:" + cause.getMessage());
        ctx.close();
    }

    /**
     * Builds the full response from responseBody and only queues it with write; the flush comes
     * from channelReadComplete. Returns the keep-alive flag so the caller can close other
     * connections.
     */
    private boolean writeResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
        // Decide whether to close the connection or not.
        boolean keepAlive = HttpUtil.isKeepAlive(currentRequest);
        // Build the response object.
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(responseBody.toString(), CharsetUtil.UTF_8));

        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");

        if (keepAlive) {
            // Add 'Content-Length' header only for a keep-alive connection.
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            // Add keep alive header.
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }

        // Encode the cookie.
        NettyHttpUtil.setCookies(currentRequest, response);

        // Write the response.
        ctx.write(response);

        return keepAlive;
    }

    /**
     * An empty map adds nothing to the body. A missing or unconfigured action goes through
     * IpuUtility.error; otherwise the class is loaded by reflection, data, when present, is passed
     * to the DataMap constructor, and a non-null result gets X_STATUS_CODE 1. Any exception
     * instead yields a DataMap with X_STATUS_CODE -1 and IpuUtility.getBottomMessage's text.
     */
    private void dispatchAction(ChannelHandlerContext ctx, Map<String, String> params) {
        if (params.isEmpty()) {
            return;
        }
        String action = params.get(ACTION);
        String data = params.get(DATA);

        IData result = null;
        try {
            if (action == null) {
                IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
            } else {
                String className = PushActionConfig.getClass(action);
                IpUtil.getRemoteHost(ctx.channel());

                if(className == null) {
                    IpuUtility.error(MqttServer.getHttpPort() + "[" + action + "]数据接口配置异常");
                } else {
                    Class<?> clazz = Class.forName(className);

                    IData param = data == null ? new DataMap() : new DataMap(data);
                    IPushAction pushAction = PushActionManager.createPushAction((Class) clazz);
                    result = pushAction.doAction(param);
                    if (result != null) {
                        result.put("X_STATUS_CODE", 1);
                    }
                }

            }

        } catch (Exception e) {
            logger.error(MqttServer.getHttpPort(), e);
            result = new DataMap();
            result.put("X_STATUS_CODE", -1);
            result.put("X_RESULT_INFO", "异常错误:" + IpuUtility.getBottomMessage(e));
        }

        // The result's string form is appended; a null result appends the text null, as
        // StringBuilder does for null objects.
        responseBody.append(result);
    }

    /**
     * On failure the cause is written into buf, so the client sees it in the response body.
     */
    private static boolean checkDecoderResult(StringBuilder buf, HttpObject o) {
        DecoderResult result = o.decoderResult();
        if (result.isSuccess()) {
            return true;
        }

        buf.append("decoder failure: ");
        buf.append(result.cause());

        return false;
    }

    private static void sendContinue(ChannelHandlerContext ctx) {
        // Answers Expect: 100-continue with an empty 100 response, which is only queued and goes
        // out with the next flush.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        ctx.write(response);
    }
}
