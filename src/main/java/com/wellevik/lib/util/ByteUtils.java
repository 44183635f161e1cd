/*
 * Static helpers that turn bytes into lowercase hex text, build big-endian ints and shorts from
 * byte arrays, and log a hex dump of a buffer through Logger.
 */
package com.wellevik.lib.util;

public class ByteUtils {
	
	// Converts a byte to a two-digit hex string
	public static String byteToHex(byte b) {
		StringBuffer buf = new StringBuffer(3);
		// Masking with 0xF0 before the shift keeps a negative byte's sign bits out, so (byte) 0xA7
		// gives "a" then "7".
		buf.append(Integer.toString((b & 0xF0) >> 4, 16));
		buf.append(Integer.toString((b & 0xF), 16));
		return buf.toString();
	}
	
	// bytes to hex String.
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null)
			return null;

		StringBuffer buf = new StringBuffer();

		for (byte b : bytes) {
			buf.append(Integer.toString((b & 0xF0) >> 4, 16));
			buf.append(Integer.toString((b & 0xF), 16));
		}

		return buf.toString();
	}

	/**
	 * Big-endian, with bytes[0] most significant: {0, 0, 1, 2} gives 258. Arrays shorter than four
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static int bytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	/**
	 * A one-byte array gives that byte unsigned; otherwise only the first two bytes are read,
	 * big-endian, and an empty array throws.
	 */
	public static short bytesToShort(byte[] bytes) {
		if (bytes.length == 1)
			return (short) (bytes[0] & 0xFF);
		else
			return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
	}

	public static void dumpBytes(byte[] buffer) {
		
		if ( buffer == null ) 
		{
			return;
		}
			
		try {
			StringBuffer result = new StringBuffer(buffer.length << 1);

			for (int x = 0; x < buffer.length; x++) {
				// Prefixing "0" and keeping the last two characters pads small values, so 0x05
				// becomes "05".
				String byteStr = "0" + Integer.toHexString(buffer[x] & 0xFF);

				// Bytes in a row are separated by spaces, and each row of 16 ends with a newline
				// instead.
				if (x != 0)
					if (x % 16 != 0)
						result.append(' ');

				result.append(byteStr.substring(byteStr.length() - 2)
						.toUpperCase());

				if ((x + 1) % 16 == 0)
					result.append('\n');
			}

			Logger.d(ByteUtils.class,
					"******************** DUMP *********************");
			Logger.d(ByteUtils.class, result.toString());
			Logger.d(ByteUtils.class,
					"***********************************************");
		} catch (Exception e) {
			Logger.e(ByteUtils.class, e);
		}
	}
}
