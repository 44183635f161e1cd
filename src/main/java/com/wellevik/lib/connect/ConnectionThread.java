/*
 * Serves one accepted local-socket connection for RequestManager on its own thread. run reads a
 * fixed-layout IpcMessage, picks a handler by the message name, lets it rewrite the body and
 * writes the same message back as the reply. Pings are answered with the manager's info JSON.
 * Receive-ok and command messages pass their JSON body to RequestManager.sendToNetty and are
 * answered with an ack, while a command with terminate set may stop the server instead. An unknown
 * name, end of stream or any exception closes the socket and ends the loop.
 */
package com.wellevik.lib.connect;

import android.content.Context;
import android.net.LocalSocket;

import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * <pre>
 * 1. 개요 : IPC 연결별 Message Handler 구현
 * </pre>
 */
public final class ConnectionThread extends Thread {
	/**
	 * <pre>
	 * 1. 개요 : IPC Message Handler
	 * </pre>
	 */
	class RequestHandler {
		/**
		 * The base version does nothing; each registered handler overrides it and replies by
		 * assigning msg.body.
		 */
		void handle(IpcMessage msg) {

		}
	}

	private BufferedInputStream inputStream;
	private BufferedOutputStream outputStream;
	/**
	 * Message name to RequestHandler. It is filled only in the constructor, so the three names
	 * registered there are the only ones served.
	 */
	private Map handlers = null;
	private LocalSocket socket = null;
	/**
	 * Cleared by close(); run checks it together with interrupted() before each read.
	 */
	private boolean running = true;
	RequestManager manager;

	private Context context;

	/**
	 * Both streams are opened here, so a socket failure throws IOException back into
	 * RequestManager.run, which ends its accept loop.
	 */
	protected ConnectionThread(LocalSocket socket, RequestManager manager, Context context) throws IOException {
		this.manager = manager;
		this.socket = socket;
		this.context = context;

		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());

		this.handlers = new HashMap();

		this.handlers.put("_IPC_PING_REQ_", new RequestHandler() {
			@Override
			final void handle(IpcMessage msg) {

				Logger.d(ConnectionThread.this.getClass(), "OnPingRequest!!!");

				Logger.d(ConnectionThread.this.getClass(), "OnPingRequest :: GetInfo = " + manager.getInfo());
				// The reply body becomes the info JSON, with STATE_INFO refreshed by getInfo on
				// every call.
				msg.body = manager.getInfo();
			}
		});

		this.handlers.put("_IPC_RECEIVE_OK_", new RequestHandler() {
			@Override
			final void handle(IpcMessage msg) {
				Logger.d(ConnectionThread.this.getClass(), "OnReply!!!");

				JsonMessage jsonData;
				try {
					// A body that is not valid JSON is only logged; the ack is still sent.
					jsonData = new JsonMessage(msg.body);
					manager.sendToNetty(jsonData);
				} catch (JSONException e) {
					Logger.d(ConnectionThread.this.getClass(), "OnReply: " + e.getMessage());
				}
				msg.body = "_IPC_ACK_";
			}
		});

		this.handlers.put("_IPC_CMD_REQ_", new RequestHandler() {
			@Override
			final void handle(IpcMessage msg) {
				processCommand(msg);
			}
		});
	}

	/**
	 * <pre>
	 * 1. 개요 : IPC_CMD_REQ_ 핸들러
	 * 2. 처리내용 : terminate 요청이면 서버 중지, 아니면 RequestManager.sendToNetty() 호출
	 * </pre>
	 * @param msg
	 */
	public final void processCommand(IpcMessage msg) {

		Logger.d(getClass(), "OnRequestCMD!!!");

		JsonMessage jsonData;
		try {
			jsonData = new JsonMessage(msg.body);

			try {
				// getBoolean throws when terminate is absent; the inner catch logs that and the
				// message is then forwarded as an ordinary command.
				final boolean terminate = jsonData.getBoolean("terminate");
				if (terminate) {
					// If this process is the push client, terminate is ignored. The early return
					// leaves msg.body unchanged, so the request body is echoed back.
					if (Utils.isPushClient(this.context)) {
						return;
					}
					try {
						// killSent stops a second stop once the kill connection has already been
						// made.
						if (this.manager.isKillSent()) {
							return;
						}
						this.manager.stopServer();
					} catch (Exception e) {
						Logger.e(getClass(), "OnRequestCMD: RequestManager::StopServer() fail.", e);
					}
					return;
				}
			} catch (JSONException e) {
				Logger.e(getClass(), e);
			}

			manager.sendToNetty(jsonData);

		} catch (JSONException e) {
			Logger.e(getClass(), "OnRequestCMD: " + e.getMessage());
		}
		msg.body = "_IPC_ACK_";
	}

	@Override
	public final void run() {

		while (!interrupted() && this.running) {
			try {

				IpcMessage msg = new IpcMessage();
				// read returns -1 at end of stream or on a socket error, which ends this
				// connection.
				if (msg.read(this.inputStream) == -1) {
					close();
					break;
				}
				RequestHandler handler = (RequestHandler) this.handlers.get(msg.name);
				if (handler != null) {
					handler.handle(msg);
					msg.write(this.outputStream);
				} else {
					// An unknown name gets no reply; close clears running, so the loop exits at
					// its next check.
					close();
				}
			} catch (Exception e) {
				Logger.e(getClass(), e);
				this.running = false;
				close();
			}
		}
	}

	/**
	 * 소켓정리
	 */
	private synchronized void close() {
		this.running = false;
		try {
			if (socket != null) {
				socket.shutdownInput();
				socket.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			Logger.e(getClass(), e);
		}

		this.inputStream = null;
		this.outputStream = null;
		this.socket = null;
	}

}
