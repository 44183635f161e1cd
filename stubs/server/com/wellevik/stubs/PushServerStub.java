// Stand-in for the push server and its load balancer (outside servers); see README, "stubs/".
package com.wellevik.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the push server and its load balancer (LB), outside servers that can't be had
 * here. Plain Java: it runs as its own program ({@code java ... PushServerStub <lbPort> <pushPort>
 * [digestPassword] [refusedAppId ...]}, printing what it receives and reading "push <appId>
 * <payload>" or "apush <appId> <msgId> <payload>" lines), or inside a test. It speaks the frames
 * the client's net/data classes build and parse:
 * <ul>
 * <li>LB port: PUSH_INFO_REQUEST gets PUSH_INFO_RESPONSE naming the push port (TLS when started
 * with an SSL context), its payload encrypted the way PushInfoResponse decrypts it.</li>
 * <li>Push port: REGISTER_REQUEST without Authorization gets 401 with a fresh nonce; with it, the
 * digest is checked against this server's password: SUCCESS with a Push Client-ID, or 403. Token
 * requests get a token made from client id and app id, or NOT_EXIST_APPLICATION for a refused
 * app. Keep-alives get their responses; PUSH_RESPONSE return codes are printed.</li>
 * </ul>
 */
public final class PushServerStub implements Closeable {

	public static final String DEFAULT_PASSWORD = "WELLEVIK";
	public static final int KEEP_ALIVE_INTERVAL = 300;

	private static final short DELIMITER = 0x0ABE;
	private static final byte HEADER = 0x11;
	private static final byte PUSH_REQUEST = 0x01, PUSH_RESPONSE = 0x02, ADAPTIVE_PUSH_REQUEST = 0x0e,
			REGISTER_REQUEST = 0x11, REGISTER_RESPONSE = 0x12,
			TOKEN_REQUEST = 0x13, TOKEN_RESPONSE = 0x14,
			ADAPTIVE_TOKEN_REQUEST = 0x1e, ADAPTIVE_TOKEN_RESPONSE = 0x1f,
			KEEP_ALIVE_REQUEST = 0x21, KEEP_ALIVE_RESPONSE = 0x22,
			ADAPTIVE_KEEP_ALIVE_REQUEST = 0x2e, ADAPTIVE_KEEP_ALIVE_RESPONSE = 0x2f,
			PUSH_INFO_REQUEST = (byte) 0xf1, PUSH_INFO_RESPONSE = (byte) 0xf2;
	private static final byte SUCCESS = 0x00, NOT_EXIST_APPLICATION = 0x32, NOT_FOUND_PUSH_CLIENT_ID = 0x33,
			UNAUTHORIZED_401 = (byte) 0xa1, FORBIDDEN_403 = (byte) 0xa2;

	/** Key and IV of the push-info payload encoding (the client's NativeUtil and AesCipher). */
	private static final byte[] INFO_KEY = new byte[32];
	private static final byte[] INFO_IV = { 0x43, 0x6D, 0x22, (byte) 0x9A, 0x22, (byte) 0xF8, (byte) 0xCF, (byte) 0xFE,
			0x15, 0x21, 0x0B, 0x38, 0x01, (byte) 0xA7, (byte) 0xFC, 0x0E };
	private static final String REALM = "push-realm.example";
	private static final String DIGEST_URI = "sip:tta.or.kr";

	private final ServerSocket lbSocket;
	private final ServerSocket pushSocket;
	private final String password;
	private final boolean tls;
	private final Set<String> refusedApps;
	private final Map<String, String> clientIds = new ConcurrentHashMap<String, String>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final List<String> received = new ArrayList<String>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private final AtomicInteger nextTransactionId = new AtomicInteger(1);
	private final SecureRandom random = new SecureRandom();
	private volatile Connection client;

	/**
	 * @param lbPort     LB port, 0 for any free one
	 * @param pushPort   push port, 0 for any free one
	 * @param tlsContext serves the push port with TLS when not null
	 */
	public PushServerStub(int lbPort, int pushPort, String password, SSLContext tlsContext, String... refusedApps)
			throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		this.lbSocket = new ServerSocket(lbPort, 50, loopback);
		this.pushSocket = tlsContext == null ? new ServerSocket(pushPort, 50, loopback)
				: tlsContext.getServerSocketFactory().createServerSocket(pushPort, 50, loopback);
		this.password = password;
		this.tls = tlsContext != null;
		this.refusedApps = new HashSet<String>(Arrays.asList(refusedApps));
		startAccepting(lbSocket, true);
		startAccepting(pushSocket, false);
	}

	public int lbPort() {
		return lbSocket.getLocalPort();
	}

	public int pushPort() {
		return pushSocket.getLocalPort();
	}

	/** Sends PUSH_REQUEST to the registered client; returns its transaction id. */
	public short push(String appId, String payload) throws IOException {
		return push(appId, payload, (short) nextTransactionId.getAndIncrement());
	}

	public short push(String appId, String payload, short transactionId) throws IOException {
		Connection connection = connected();
		connection.write(frame(PUSH_REQUEST, transactionId, pushBody(connection.clientId, appId, payload, null)));
		return transactionId;
	}

	/** Sends ADAPTIVE_PUSH_REQUEST with the message id in the TLV extension (tag 1). */
	public short pushAdaptive(String appId, String msgId, String payload) throws IOException {
		Connection connection = connected();
		short transactionId = (short) nextTransactionId.getAndIncrement();
		connection.write(frame(ADAPTIVE_PUSH_REQUEST, transactionId, pushBody(connection.clientId, appId, payload, msgId)));
		return transactionId;
	}

	/** Lines logged so far, one per frame received ("PUSH_RESPONSE app=... tx=... code=0x00", ...). */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** Waits until a received line starts with the prefix; returns that line or null. */
	public String awaitReceived(String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (received) {
			while (true) {
				for (String line : received) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	@Override
	public void close() throws IOException {
		lbSocket.close();
		pushSocket.close();
		synchronized (sockets) {
			for (Socket socket : sockets) {
				socket.close();
			}
		}
	}

	private Connection connected() throws IOException {
		Connection connection = client;
		if (connection == null) {
			throw new IOException("no registered client");
		}
		return connection;
	}

	private static byte[] pushBody(String clientId, String appId, String payload, String msgId) {
		byte[] data = payload.getBytes(StandardCharsets.UTF_8);
		byte[] id = msgId == null ? new byte[0] : msgId.getBytes(StandardCharsets.UTF_8);
		ByteBuffer body = ByteBuffer.allocate(20 + 10 + 2 + data.length + (msgId == null ? 0 : 2 + id.length));
		body.put(fixed(clientId, 20)).put(fixed(appId, 10)).putShort((short) data.length).put(data);
		if (msgId != null) {
			body.put((byte) 0x01).put((byte) id.length).put(id);
		}
		return body.array();
	}

	private void log(String line) {
		System.out.println("[push-server] " + line);
		synchronized (received) {
			received.add(line);
			received.notifyAll();
		}
	}

	private void startAccepting(final ServerSocket server, final boolean lb) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket socket = server.accept();
						synchronized (sockets) {
							sockets.add(socket);
						}
						Thread connection = new Thread(new Connection(socket, lb), "push-server-connection");
						connection.setDaemon(true);
						connection.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, lb ? "push-server-lb" : "push-server-push");
		thread.setDaemon(true);
		thread.start();
	}

	private final class Connection implements Runnable {
		private final Socket socket;
		private final boolean lb;
		private OutputStream out;
		private volatile String clientId;

		Connection(Socket socket, boolean lb) {
			this.socket = socket;
			this.lb = lb;
		}

		synchronized void write(byte[] frame) throws IOException {
			out.write(frame);
			out.flush();
		}

		public void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					if (in.readShort() != DELIMITER) {
						log("bad delimiter, closing");
						break;
					}
					in.readByte();
					byte type = in.readByte();
					byte operator = type == TOKEN_REQUEST ? in.readByte() : 0;
					short transactionId = in.readShort();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					handle(type, operator, transactionId, ByteBuffer.wrap(body));
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				if (client == this) {
					client = null;
				}
				try {
					socket.close();
				} catch (IOException e) {
					// closed already
				}
			}
		}

		private void handle(byte type, byte operator, short transactionId, ByteBuffer body) throws IOException {
			if (lb) {
				if (type == PUSH_INFO_REQUEST) {
					log("PUSH_INFO_REQUEST");
					String info = "Push-Info:ver=1,connect=" + (tls ? "TLS" : "SOCK") + ",ip="
							+ socket.getLocalAddress().getHostAddress() + ",port=" + pushPort() + ";";
					write(frame(PUSH_INFO_RESPONSE, transactionId, lengthPrefixed(encryptInfo(info))));
				}
				return;
			}
			switch (type) {
			case REGISTER_REQUEST:
				register(transactionId, body);
				break;
			case TOKEN_REQUEST: {
				String id = string(body, 20);
				String appId = string(body, body.remaining());
				log("TOKEN_ALLOCATION_REQUEST app=" + appId);
				byte code = tokenCode(id, appId);
				ByteBuffer response = ByteBuffer.allocate(61).put(fixed(id, 20)).put(fixed(appId, 10)).put(code)
						.put(fixed(code == SUCCESS ? token(id, appId) : "", 30));
				// the token frames carry the operator between type and transaction id
				byte[] frame = frame(TOKEN_RESPONSE, transactionId, response.array());
				write(ByteBuffer.allocate(frame.length + 1).put(frame, 0, 4).put(operator).put(frame, 4, frame.length - 4).array());
				break;
			}
			case ADAPTIVE_TOKEN_REQUEST: {
				String id = string(body, 20);
				String cpId = string(body, body.getShort());
				String packageName = string(body, body.getShort());
				String appId = (cpId + "0000000000").substring(0, 10);
				log("ADAPTIVE_TOKEN_ALLOCATION_REQUEST cp=" + cpId + " package=" + packageName);
				byte code = tokenCode(id, appId);
				byte[] pkg = packageName.getBytes(StandardCharsets.UTF_8);
				ByteBuffer response = ByteBuffer.allocate(63 + pkg.length).put(fixed(id, 20)).put(fixed(appId, 10))
						.put(code).put(fixed(code == SUCCESS ? token(id, appId) : "", 30)).putShort((short) pkg.length)
						.put(pkg);
				write(frame(ADAPTIVE_TOKEN_RESPONSE, transactionId, response.array()));
				break;
			}
			case KEEP_ALIVE_REQUEST:
			case ADAPTIVE_KEEP_ALIVE_REQUEST: {
				String id = string(body, 20);
				Map<String, String> payload = parsePayload(string(body, body.getShort()), ";", ":");
				int interval = KEEP_ALIVE_INTERVAL;
				try {
					interval = Integer.parseInt(payload.get("Keep-Alive-Interval"));
				} catch (NumberFormatException e) {
					// the server's own interval
				}
				log((type == KEEP_ALIVE_REQUEST ? "KEEP_ALIVE_REQUEST" : "ADAPTIVE_KEEP_ALIVE_REQUEST") + " interval="
						+ interval);
				if (type == KEEP_ALIVE_REQUEST) {
					write(frame(KEEP_ALIVE_RESPONSE, transactionId,
							ByteBuffer.allocate(24).put(fixed(id, 20)).putInt(interval).array()));
				} else {
					byte[] reply = ("KeepAliveInterval=" + interval + ";").getBytes(StandardCharsets.UTF_8);
					write(frame(ADAPTIVE_KEEP_ALIVE_RESPONSE, transactionId, ByteBuffer.allocate(22 + reply.length)
							.put(fixed(id, 20)).putShort((short) reply.length).put(reply).array()));
				}
				break;
			}
			case PUSH_RESPONSE: {
				string(body, 20);
				String appId = string(body, 10);
				log("PUSH_RESPONSE app=" + appId + " tx=" + transactionId + " code=" + String.format("%#04x", body.get()));
				break;
			}
			default:
				log("unexpected type " + String.format("%#04x", type));
			}
		}

		private void register(short transactionId, ByteBuffer body) throws IOException {
			Map<String, String> payload = parsePayload(string(body, body.getShort()), ";", ":");
			String authorization = payload.get("Authorization");
			byte code;
			String reply;
			if (authorization == null) {
				String nonce = Long.toHexString(random.nextLong());
				nonces.add(nonce);
				code = UNAUTHORIZED_401;
				reply = "WWW-Authenticate:\"Digest algorithm=MD5,realm=\"" + REALM + "\",nonce=\"" + nonce + "\"\";";
			} else {
				Map<String, String> auth = parsePayload(authorization, ",", "=");
				String user = auth.get("username");
				String nonce = auth.get("nonce");
				if (user != null && nonce != null && nonces.remove(nonce)
						&& digest(user, nonce).equals(auth.get("response"))) {
					clientId = clientIds.computeIfAbsent(user, u -> newClientId());
					client = this;
					code = SUCCESS;
					reply = "Push Client-ID:\"" + clientId + "\";Keep-Alive-Interval:\"" + KEEP_ALIVE_INTERVAL + "\";";
				} else {
					code = FORBIDDEN_403;
					reply = "";
				}
			}
			String gcm = payload.get("GCM_RegiID");
			log("REGISTER_REQUEST " + (authorization == null ? "no authorization" : "authorization")
					+ (gcm == null ? "" : " gcm=" + gcm) + " -> " + String.format("%#04x", code));
			byte[] data = reply.getBytes(StandardCharsets.UTF_8);
			write(frame(REGISTER_RESPONSE, transactionId,
					ByteBuffer.allocate(3 + data.length).put(code).putShort((short) data.length).put(data).array()));
		}

		private byte tokenCode(String id, String appId) {
			if (!id.equals(clientId)) {
				return NOT_FOUND_PUSH_CLIENT_ID;
			}
			return refusedApps.contains(appId) ? NOT_EXIST_APPLICATION : SUCCESS;
		}
	}

	/** HA1 = MD5(user:realm:password), HA2 = MD5(Register:uri), response = MD5(HA1:nonce:HA2). */
	private String digest(String user, String nonce) {
		String ha1 = md5Hex(user + ":" + REALM + ":" + password);
		String ha2 = md5Hex("Register:" + DIGEST_URI);
		return md5Hex(ha1 + ":" + nonce + ":" + ha2);
	}

	private String newClientId() {
		String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder id = new StringBuilder();
		while (id.length() < 20) {
			id.append(digits.charAt(random.nextInt(digits.length())));
		}
		return id.toString();
	}

	private static String token(String clientId, String appId) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest((clientId + ":" + appId).getBytes(StandardCharsets.UTF_8));
			return hex(hash).substring(0, 30);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5Hex(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static byte[] encryptInfo(String info) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(INFO_KEY, "AES"), new IvParameterSpec(INFO_IV));
			return cipher.doFinal(info.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** "k:"v";k2:v2;" into a map; one pair of surrounding quotes is taken off each value. */
	private static Map<String, String> parsePayload(String text, String itemSeparator, String keySeparator) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String item : text.split(itemSeparator)) {
			int at = item.indexOf(keySeparator);
			if (at > 0) {
				String value = item.substring(at + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				map.put(item.substring(0, at).trim(), value);
			}
		}
		return map;
	}

	private static byte[] frame(byte type, short transactionId, byte[] body) {
		return ByteBuffer.allocate(10 + body.length).putShort(DELIMITER).put(HEADER).put(type).putShort(transactionId)
				.putInt(body.length).put(body).array();
	}

	private static byte[] lengthPrefixed(byte[] data) {
		return ByteBuffer.allocate(2 + data.length).putShort((short) data.length).put(data).array();
	}

	private static byte[] fixed(String text, int length) {
		return Arrays.copyOf((text == null ? "" : text).getBytes(StandardCharsets.UTF_8), length);
	}

	private static String string(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[Math.max(0, Math.min(length, buffer.remaining()))];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8).trim();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: PushServerStub <lbPort> <pushPort> [digestPassword] [refusedAppId ...]");
			System.exit(2);
		}
		String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
		String[] refused = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length) : new String[0];
		PushServerStub server = new PushServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), password, null,
				refused);
		System.out.println("[push-server] LB on " + server.lbPort() + ", push on " + server.pushPort());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null) {
			String[] words = line.trim().split(" ", 3);
			try {
				if (words[0].equals("push") && words.length == 3) {
					server.push(words[1], words[2]);
				} else if (words[0].equals("apush") && words.length == 3 && words[2].contains(" ")) {
					String[] rest = words[2].split(" ", 2);
					server.pushAdaptive(words[1], rest[0], rest[1]);
				} else if (!words[0].isEmpty()) {
					System.out.println("[push-server] push <appId> <payload> | apush <appId> <msgId> <payload>");
				}
			} catch (IOException e) {
				System.out.println("[push-server] " + e.getMessage());
			}
		}
		server.close();
	}
}
