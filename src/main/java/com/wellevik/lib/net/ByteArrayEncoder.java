package com.wellevik.lib.net;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * byte[] 메시지를 ChannelBuffer 로 인코딩한다.<br>
 * ChannelBuffer 는 그대로 전달한다.
 * 
 * @see HeaderDecoder
 */
public final class ByteArrayEncoder extends OneToOneEncoder {

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.handler.codec.oneone.OneToOneEncoder#encode(org.
	 *      jboss.netty.channel.ChannelHandlerContext,
	 *      org.jboss.netty.channel.Channel, java.lang.Object)
	 */
	@Override
	protected final Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object message) throws Exception {

		byte[] bytes = null;
		
		if (message instanceof byte[]) {
			bytes = (byte[]) message;
		} else if (message instanceof ChannelBuffer) {
			// Channel Buffer 이면 encoding 하지 않는다.
			return message;
		}

		final ChannelBuffer channelBuffer = ChannelBuffers.dynamicBuffer();
		channelBuffer.writeBytes(bytes);

		return channelBuffer;
	}// end Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object message)

}// end class ByteArrayEncoder extends OneToOneEncoder
