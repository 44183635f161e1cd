/*
 * Thin wrapper over AesCipher. decrypt uses the key returned by getFixedKey, while encryptB64
 * takes its key from the caller, and each call logs its input length.
 */
package com.wellevik.lib.util;

public final class NativeUtil
{
	/**
	 * Builds a new 32-byte array on each call, so a caller that changes it does not affect later
	 * calls.
	 */
	public static byte[] getFixedKey() throws Exception {
        Logger.d(NativeUtil.class, "NativeUtil::getFixedKey()");
        // Placeholder key material
        return new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
    }

    public static byte[] decrypt( byte[] input ) throws Exception {
        Logger.d(NativeUtil.class, "NativeUtil::decrypt() len = " + input.length);
        return AesCipher.decrypt( input, getFixedKey());
    }

    /**
     * Unlike decrypt, this uses a key supplied by the caller.
     */
    public static String encryptB64(
        byte[]   key,
        byte[]   input,
        int      inputLen  ) throws Exception
    {
        Logger.d(NativeUtil.class, "NativeUtil::encryptB64() len = " + inputLen);
        // inputLen appears only in the log line, and AesCipher.encrypt receives the whole input
        // array.
        return AesCipher.encrypt( input, key );
    }
}
