/*
 * Checked exception for push failures that carries only a message.
 */
package com.wellevik.lib.exception;

/**
 * 푸시 예외처리
 */
public final class PushException extends Exception {
	public PushException(final String msg) {
		super(msg);
	}
}
