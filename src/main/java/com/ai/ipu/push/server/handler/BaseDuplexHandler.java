package com.ai.ipu.push.server.handler;

import io.netty.channel.ChannelDuplexHandler;

/**
 * 用于接收请求后或者响应消息前的消息处理，如果没有需求可以不扩展意义
 */
public abstract class BaseDuplexHandler extends ChannelDuplexHandler {

}
