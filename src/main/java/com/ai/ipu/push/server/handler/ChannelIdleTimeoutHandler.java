/*
 * Only READER_IDLE events close the channel; writer-idle and all-idle events, and every other user
 * event, go on to the next handler.
 */
package com.ai.ipu.push.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 读空闲超时后关闭连接，连接状态在channelInactive中清除
 */
public class ChannelIdleTimeoutHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            ctx.close();
        } else {
            // Passing the event on lets later handlers in the pipeline still see it.
            super.userEventTriggered(ctx, evt);
        }
    }
}
