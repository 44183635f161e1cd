package com.wellevik.lib.net;

import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;

public final class ChannelHolder {
    private Channel channel = null;

    public ChannelHolder(final Channel channel) {
		this.channel = channel;
	}// end ChannelHolder(final Channel channel)

	/**
	 * Channel 을 얻어온다.
	 * 
	 * @return the channel
	 */
	public final Channel getChannel() {
		return channel;
	}// end final Channel getChannel()

	public final SocketAddress getRemoteAddress() {
		return channel.getRemoteAddress();
	}// end final SocketAddress getRemoteAddress()

}// end class ChannelHolder
