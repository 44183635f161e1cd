package com.wellevik.lib.net;

/**
 * One received frame, filled by HeaderDecoder and read by MessageHandler.
 */
public final class MessageFrame {
	public byte[] data;
}
