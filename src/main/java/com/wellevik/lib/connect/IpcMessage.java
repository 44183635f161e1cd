package com.wellevik.lib.connect;

import com.wellevik.lib.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * <pre>
 * 1. 개요 : IPC message (이름 100바이트 + 본문)
 * </pre>
 */
public final class IpcMessage {

	private static int BUFFER_SIZE = 2048;
	private static int NAME_SIZE = 100;
	private static int BODY_SIZE = BUFFER_SIZE - NAME_SIZE;

	private byte[] buffer = new byte[BUFFER_SIZE];
	private byte[] sendBuffer = null;

	public String name = "";
	public String body = "";

	/**
	 * <pre>
	 * 1. 개요 : IPC byte[] Write
	 * 2. 처리내용 : IPC byte[] Write
	 * </pre>
	 * @param out OutputStream
	 * @return int
	 * @exception IOException 
	 */
	public final int write(final OutputStream out) throws IOException {
		try {
			final int totalSize = NAME_SIZE + this.body.getBytes().length;
			this.sendBuffer = new byte[totalSize];

			System.arraycopy(this.name.getBytes(), 0, sendBuffer, 0, this.name.length());

			System.arraycopy(this.body.getBytes(), 0, sendBuffer, NAME_SIZE, this.body.getBytes().length);

			out.write(sendBuffer, 0, totalSize);
			out.flush();
			return 0;
		} catch (Exception ex) {
			Logger.e(getClass(), ex);
		}
		return -1;
	}

	/**
	 * <pre>
	 * 1. 개요 : IPC byte[] Read
	 * 2. 처리내용 : IPC byte[] Read
	 * </pre>
	 * @param in InputStream
	 * @return int
	 * @exception IOException 
	 */
	public final int read(final InputStream in) throws IOException {
		int dataSize = 0;

		try {
			dataSize = in.read(this.buffer, 0, BUFFER_SIZE);
			byte[] nameBuffer = new byte[NAME_SIZE];
			byte[] bodyBuffer = new byte[BODY_SIZE];

			System.arraycopy(this.buffer, 0, nameBuffer, 0, NAME_SIZE);
			System.arraycopy(this.buffer, NAME_SIZE, bodyBuffer, 0, BODY_SIZE);

			this.name = new String(nameBuffer).trim();
			this.body = new String(bodyBuffer).trim();
		} catch (SocketException ex) {
			Logger.e(getClass(), ex);
			return -1;
		}
		if (dataSize == -1) {
			return -1;
		}
		return 0;
	}
}
