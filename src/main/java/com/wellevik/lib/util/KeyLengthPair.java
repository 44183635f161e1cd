package com.wellevik.lib.util;

/**
 * Key and value lengths of one entry of a 1.x push payload.
 */
public final class KeyLengthPair {
	public final short keyLength;
	public final short valueLength;

	public KeyLengthPair(short keyLength, short valueLength) {
		this.keyLength = keyLength;
		this.valueLength = valueLength;
	}
}
