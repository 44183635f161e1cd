// Host stand-in: Android's local sockets under Robolectric; see README, "stubs/".
package com.wellevik.stubs;

import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in for Android's abstract-namespace local sockets, which Robolectric lacks. Each
 * bound name is a loopback TCP server of this JVM: binding a name already bound fails, connect
 * reaches the bound server's accept, the streams carry the bytes both ways and close frees the
 * name. Registered for every Robolectric run in robolectric.properties.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

	private static final Map<String, ServerSocket> BOUND = new ConcurrentHashMap<String, ServerSocket>();

	private volatile Socket socket;
	private ServerSocket server;
	private String boundName;
	private int soTimeout;

	/** Frees every bound name (between tests). */
	public static void reset() {
		for (ServerSocket server : BOUND.values()) {
			try {
				server.close();
			} catch (IOException e) {
				// closed already
			}
		}
		BOUND.clear();
	}

	/**
	 * The socket type is ignored in this shadow and nothing is opened until bind or connect,
	 * whereas Android opens a socket descriptor here.
	 */
	@Implementation
	protected void create(int sockType) {
	}

	@Implementation
	protected void connect(LocalSocketAddress address, int timeout) throws IOException {
		// Only the name is looked up and the address namespace is ignored here, unlike Android,
		// which keeps the abstract, reserved and filesystem namespaces apart.
		ServerSocket target = BOUND.get(address.getName());
		if (target == null) {
			throw new IOException("Connection refused: " + address.getName());
		}
		Socket connected = new Socket(InetAddress.getLoopbackAddress(), target.getLocalPort());
		connected.setSoTimeout(soTimeout);
		socket = connected;
	}

	@Implementation
	protected void bind(LocalSocketAddress endpoint) throws IOException {
		ServerSocket bound = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		if (BOUND.putIfAbsent(endpoint.getName(), bound) != null) {
			bound.close();
			throw new IOException("Address already in use: " + endpoint.getName());
		}
		server = bound;
		boundName = endpoint.getName();
	}

	@Implementation
	protected void listen(int backlog) {
	}

	@Implementation
	protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
		if (server == null) {
			throw new IOException("not bound");
		}
		ShadowLocalSocketImpl shadow = Shadow.extract(accepted);
		shadow.socket = server.accept();
	}

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return connected().getInputStream().read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return connected().getInputStream().read(b, off, len);
			}

			@Override
			public void close() throws IOException {
				ShadowLocalSocketImpl.this.close();
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				connected().getOutputStream().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				connected().getOutputStream().write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				ShadowLocalSocketImpl.this.close();
			}
		};
	}

	@Implementation
	protected int available() throws IOException {
		return connected().getInputStream().available();
	}

	@Implementation
	protected void shutdownInput() throws IOException {
		connected().shutdownInput();
	}

	@Implementation
	protected void shutdownOutput() throws IOException {
		connected().shutdownOutput();
	}

	@Implementation
	protected Object getOption(int optID) {
		return optID == SocketOptions.SO_TIMEOUT ? soTimeout : 0;
	}

	@Implementation
	protected void setOption(int optID, Object value) throws IOException {
		if (optID == SocketOptions.SO_TIMEOUT) {
			soTimeout = (Integer) value;
			if (socket != null) {
				socket.setSoTimeout(soTimeout);
			}
		}
	}

	/**
	 * Each call gives a new descriptor that belongs to no socket, unlike Android, which returns
	 * the socket's own descriptor.
	 */
	@Implementation
	protected FileDescriptor getFileDescriptor() {
		return socket != null || server != null ? new FileDescriptor() : null;
	}

	@Implementation
	protected void close() throws IOException {
		if (server != null) {
			BOUND.remove(boundName, server);
			server.close();
		}
		if (socket != null) {
			socket.close();
		}
	}

	private Socket connected() throws IOException {
		Socket connected = socket;
		if (connected == null) {
			throw new IOException("socket not connected");
		}
		return connected;
	}
}
