package com.wellevik.lib.net;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class HeaderDecoder extends FrameDecoder {

	/**
	 * 헤더를 1, 4, 4 바이트로 나누어 마지막 4바이트에서 바디 길이를 구한다.
	 * 
	 * @param header
	 * @return 바디 길이
	 */
	protected int getBodylength(final byte[] header) {
		int bodylength = 0;

		final int lens[] = { 1, 4, 4 };
		byte[][] list = AppHelper.splitBytes(header, lens);
		bodylength = AppHelper.bytesToInt(list[list.length - 1]);

		return bodylength;
	}// end int getBodylength(final byte[] header)

	protected int getHeaderlength() {
		int headerlength = 9;

		return headerlength;
	}// end int getHeaderlength()

	@Override
	protected Object decode(final ChannelHandlerContext ctx, final Channel channel, final ChannelBuffer buffer) throws Exception {

		final byte[] tempBytes = new byte[buffer.readableBytes()]; 	// peek all
		buffer.getBytes(buffer.readerIndex(), tempBytes); 			// peek all

		final String check = tempBytes.length < 2 ? null : ByteUtils.bytesToHex(tempBytes).substring(0, 4);
		if (null != check && check.equals("0abe")) {
			buffer.skipBytes(tempBytes.length);

			final MessageFrame messageFrame = new MessageFrame();
			messageFrame.data = tempBytes;

			return messageFrame;
		} // end if

		if (buffer.readableBytes() < getHeaderlength()) {
			return null;// return null 하면 메시지가 들어올 떄까지 waiting.
		}// end if

		buffer.markReaderIndex();

		final byte[] header = new byte[getHeaderlength()];
		buffer.readBytes(header);

		/**
		 * length of body
		 */
		final int length = getBodylength(header);
		if (0 == length) {
			final MessageFrame messageFrame = new MessageFrame();
			messageFrame.data = null;

			return messageFrame;
		}// end if

		/**
		 * 바디를 다 받지 못했으면 헤더 읽기를 되돌리고 기다린다.
		 */
		if (buffer.readableBytes() < length) {
			buffer.resetReaderIndex();
			return null;
		}// end if

		final byte[] tempBody = new byte[length];
		buffer.readBytes(tempBody);

		/**
		 * 헤더 뺀 바디만 들어옴
		 */
		final MessageFrame messageFrame = new MessageFrame();
		messageFrame.data = tempBody;

		return messageFrame;
	}// end Object decode(final ChannelHandlerContext ctx, final Channel
		// channel, final ChannelBuffer buffer) throws Exception

}// end class HeaderDecoder extends FrameDecoder
