package com.wellevik.lib.net;

import com.wellevik.lib.service.PushClientManager;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

public abstract class ChannelEventHandler extends
		IdleStateAwareChannelUpstreamHandler {

	protected abstract void onMessage(final MessageFrame messageFrame, final ChannelHolder channelHolder);

	protected abstract void onConnected(final ChannelHolder channelHolder);

	protected abstract void onDisconnected(final ChannelHolder channelHolder);

	protected abstract void onIdle(final IdleStateEvent event);

	protected abstract void onError(final Throwable t, final ChannelHolder channelHolder);

	@Override
	public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		/**
		 * SSL 설정
		 */
		if (PushClientManager.mConnectTLS) {// SSL 사용하는 경우에만...
			final SslHandler sslHandler = (SslHandler) ctx.getPipeline().get(SslHandler.class);
			sslHandler.handshake();
		}// end if

		final ChannelHolder channelHolder = new ChannelHolder(e.getChannel());
		onConnected(channelHolder);
	}// end void channelConnected(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e)

	@Override
	public void channelIdle(final ChannelHandlerContext ctx, final IdleStateEvent e) throws Exception {
		final ChannelHolder channelHolder = new ChannelHolder(e.getChannel());
		onIdle(e);
	}// end void channelIdle(final ChannelHandlerContext ctx, final
		// IdleStateEvent e) throws Exception

	@Override
	public void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		final ChannelHolder channelHolder = new ChannelHolder(e.getChannel());
	}// end void channelInterestChanged(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e)

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
		final MessageFrame recvMsg = (MessageFrame) e.getMessage();
		final ChannelHolder channelHolder = new ChannelHolder(e.getChannel());
		onMessage(recvMsg, channelHolder);
	}// end void messageReceived(final ChannelHandlerContext ctx, final
		// MessageEvent e)

	@Override
	public void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		final ChannelHolder channelHolder = new ChannelHolder(e.getChannel());
		onDisconnected(channelHolder);
	}// end void channelDisconnected(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e) throws Exception

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		final ChannelHolder channelHolder = new ChannelHolder(e.getChannel());
		onError(e.getCause(), channelHolder);
	}// end void exceptionCaught(final ChannelHandlerContext ctx, final
		// ExceptionEvent e)

	@Override
	public void channelBound(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		super.channelBound(ctx, e);
	}// end void channelBound(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e) throws Exception

	@Override
	public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		super.channelClosed(ctx, e);
	}// end void channelClosed(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e) throws Exception

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		super.channelOpen(ctx, e);
	}// end void channelOpen(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e) throws Exception

	@Override
	public void channelUnbound(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		super.channelUnbound(ctx, e);
	}// end void channelUnbound(final ChannelHandlerContext ctx, final
		// ChannelStateEvent e) throws Exception

	@Override
	public void childChannelClosed(final ChannelHandlerContext ctx, final ChildChannelStateEvent e) throws Exception {
		super.childChannelClosed(ctx, e);
	}// end void childChannelClosed(final ChannelHandlerContext ctx, final
		// ChildChannelStateEvent e) throws Exception

	@Override
	public void childChannelOpen(final ChannelHandlerContext ctx, final ChildChannelStateEvent e) throws Exception {
		super.childChannelOpen(ctx, e);
	}// end void childChannelOpen(final ChannelHandlerContext ctx, final
		// ChildChannelStateEvent e) throws Exception

}// end abstract class ChannelEventHandler extends
	// IdleStateAwareChannelUpstreamHandler
