/*
 * Converts between byte arrays and hexadecimal text. Encoding writes two uppercase digits per byte
 * from lookup tables built once in static initializers. Decoding accepts either case and throws
 * IllegalArgumentException for an odd length or any non-hex character.
 */
package com.wellevik.lib.util;

public final class HexCodec {

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Indexed by the unsigned byte value 0 to 255. Each entry is the digit for that value's high
	 * nibble, and LOW_NIBBLE_CHARS holds the low one, so encoding needs no per-byte shifting.
	 */
	private static final char[] HIGH_NIBBLE_CHARS = new char[256];

	private static final char[] LOW_NIBBLE_CHARS = new char[256];

	static {
		for (int i = 0; i < 256; i++) {
			HIGH_NIBBLE_CHARS[i] = HEX_CHARS[(i >> 4) & 0xf];
			LOW_NIBBLE_CHARS[i] = HEX_CHARS[i & 0xf];
		}
	}

	/**
	 * 바이트 배열을 HEX 표현 문자열로 변환한다. byte[] -> String.
	 */
	public static String toHexString(byte[] bytes) {
		// Exactly two characters per byte: an empty array yields an empty string, and a null array
		// throws NullPointerException.
		char[] chars = new char[bytes.length << 1];
		int position = 0;
		for (int i = 0; i < bytes.length; i++) {
			int byt = bytes[i] & 0xff;
			chars[position++] = HIGH_NIBBLE_CHARS[byt];
			chars[position++] = LOW_NIBBLE_CHARS[byt];
		}
		return new String(chars, 0, position);
	}

	/**
	 * Sized so that 'f' (102), the highest valid character, is the last index, which is why
	 * fromHexString rejects characters above 'f' before any lookup.
	 */
	private static final byte[] HEX_DECODE_TABLE = new byte[103];
	static {
		// every entry is invalid (-1) unless set to a digit value below
		for (int i = 0; i < HEX_DECODE_TABLE.length; i++)
			HEX_DECODE_TABLE[i] = -1;
		for (byte i = 0; i < 10; i++)
			HEX_DECODE_TABLE['0' + i] = i;
		for (byte i = 0; i < 6; i++) {
			HEX_DECODE_TABLE['A' + i] = (byte) (10 + i);
			HEX_DECODE_TABLE['a' + i] = (byte) (10 + i);
		}
	}

	/**
	 * HEX 표현 문자열을 바이트 배열로 변환한다. String -> byte[].
	 */
	public static byte[] fromHexString(String string) {
		int length = string.length(), resulti = 0, resultc = 0, index = 0;
		if ((length & 1) != 0)
			throw new IllegalArgumentException("Odd number of characters.");
		byte[] result = new byte[length >> 1];
		while (index < length) {
			char chigh = string.charAt(index++);
			// Anything above 'f' would index past the table, so "4g" fails on 'g' here while "4F"
			// decodes to 0x4F.
			if (chigh > 'f') {
				resultc = -1;
				break;
			}
			byte roundHigh = HEX_DECODE_TABLE[chigh];
			if (roundHigh == -1) {
				resultc = -1;
				break;
			}
			char clow = string.charAt(index++);
			if (clow > 'f') {
				resultc = -1;
				break;
			}
			byte roundLow = HEX_DECODE_TABLE[clow];
			if (roundLow == -1) {
				resultc = -1;
				break;
			}
			// For "a7", the high value 10 shifted left by 4 is 160, and OR with the low value 7
			// gives 167, stored as (byte) 0xA7.
			result[resulti++] = (byte) ((roundHigh << 4) | roundLow);
		}
		if (resultc == -1)
			throw new IllegalArgumentException("Invalid hexadecimal digit: "
					+ string);
		return result;
	}
}
