/*
 * Splits a byte array into a flat list of children, each with an unsigned one-byte tag and a
 * length of 0 to 255. The parsed object itself keeps tag 0 and a null value, and an empty array
 * gives no children.
 */
package com.wellevik.lib.net.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of tag-length-value items: a one-byte tag, a one-byte length, then the value (the layout
 * AdaptKeepAliveRequest writes).
 */
public class TLV {

	public static class TLVException extends Exception {
		public TLVException(String msg) {
			super(msg);
		}
	}

	private int tag;
	private byte[] value;
	private final List<TLV> children = new ArrayList<TLV>();

	public TLV(byte[] data) throws TLVException {
		int pos = 0;
		while (pos < data.length) {
			if (pos + 2 > data.length) {
				throw new TLVException("truncated item header at " + pos);
			}
			int childTag = data[pos] & 0xFF;
			int length = data[pos + 1] & 0xFF;
			pos += 2;
			// For {0x01, 0x03, 0xAA, 0xBB}, pos becomes 2 and length is 3; since 2 + 3 > 4, this
			// throws "item 1 needs 3 bytes, 2 left".
			if (pos + length > data.length) {
				throw new TLVException("item " + childTag + " needs " + length + " bytes, " + (data.length - pos) + " left");
			}
			byte[] childValue = new byte[length];
			System.arraycopy(data, pos, childValue, 0, length);
			pos += length;
			TLV child = new TLV();
			child.tag = childTag;
			child.value = childValue;
			children.add(child);
		}
	}

	private TLV() {
	}

	public List<TLV> getChildren() {
		return children;
	}

	public int getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}
}
