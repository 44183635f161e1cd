/*
 * Hands out client SSLEngines from one shared instance; each call asks SSLContext.getDefault() for
 * a new engine and passes its NoSuchAlgorithmException to the caller.
 */
package com.wellevik.lib.net;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Gives SSL engines from the JDK's default SSL context.
 */
public final class SslContextProvider {

	private static final SslContextProvider instance = new SslContextProvider();

	public static SslContextProvider getInstance() {
		return instance;
	}

	public SSLEngine createSSLEngine() throws NoSuchAlgorithmException {
		return SSLContext.getDefault().createSSLEngine();
	}
}
