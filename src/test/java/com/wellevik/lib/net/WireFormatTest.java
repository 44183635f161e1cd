/*
 * Checks the byte framing of the push protocol. HeaderDecoder must not consume a one-byte
 * fragment. Built frames must state their body length in the header and come back VALID when
 * parsed again.
 */
package com.wellevik.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.net.data.AdaptKeepAliveRequest;
import com.wellevik.lib.net.data.AdaptiveKeepAliveRequest;
import com.wellevik.lib.net.data.PushData;
import com.wellevik.lib.net.data.PushResponse;
import com.wellevik.lib.net.data.ResponseData;
import com.wellevik.lib.util.Prefs;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class WireFormatTest extends HostTestCase {

	@Test
	public void decoderWaitsWhileOnlyOneByteHasArrived() throws Exception {
		ChannelBuffer partial = ChannelBuffers.wrappedBuffer(new byte[] { 0x0a });
		// A null result means more data is needed; the byte is left readable so a later decode
		// sees it together with the bytes that follow.
		assertNull(new HeaderDecoder().decode(null, null, partial));
		assertEquals(1, partial.readableBytes());
	}

	@Test
	public void builtFramesDeclareTheirLengthAndPassTheirOwnChecks() {
		Prefs.setClientId(app, "01234567890123456789");

		byte[] response = new PushResponse(app, APP_ID, (short) 7, ResponseData.ReturnCode.SUCCESS).getBytes();
		// the message length counts what follows the 10-byte header: ids, return code, payload length, payload
		int declared = ByteBuffer.wrap(response, 6, 4).getInt();
		// The length field starts at offset 6 and the payload length at offset 41, which is the 10
		// header bytes plus 20 + 10 + 1. With an empty payload, the declared length would be 33
		// and the frame 43 bytes.
		assertEquals(20 + 10 + 1 + 2 + ByteBuffer.wrap(response, 41, 2).getShort(), declared);
		assertEquals(response.length, 10 + declared);

		// Each keep-alive frame is parsed back through the constructor that takes bytes, and
		// checkValidity must report VALID.
		byte[] adaptive = new AdaptiveKeepAliveRequest(app, false).getBytes();
		assertEquals(PushData.PushValidity.VALID, new AdaptiveKeepAliveRequest(app, adaptive).checkValidity());
		byte[] adapt = new AdaptKeepAliveRequest(app).getBytes();
		assertEquals(PushData.PushValidity.VALID, new AdaptKeepAliveRequest(app, adapt).checkValidity());
	}
}
