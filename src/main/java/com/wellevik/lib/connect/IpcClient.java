/*
 * Asks the local IPC server to shut down. requestTerminate connects to the shared socket name and
 * sends one _IPC_CMD_REQ_ message. Its JSON carries this package as ID, an empty MSG_DATA and
 * terminate set to true. The socket is then closed without reading a reply. It returns 0 once the
 * message is written and -1 on any IOException, such as when no server is listening.
 */
package com.wellevik.lib.connect;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.wellevik.lib.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * <pre>
 * 1. 개요 : RequestManager와 통신을 위해 IPC 소켓을 생성 
 * </pre>
 */
public final class IpcClient {
	private Context context;

	public IpcClient(Context context) {
		this.context = context;
	}

	/**
	 * <pre>
	 * 1. 개요 : IPC 소켓 생성 후 종료 명령 전달
	 * 2. 처리내용 : 종료명령을 OUTPUT_STREAM으로 전송
	 * </pre>
	 * @return int 
	 */
	public final int requestTerminate() {

		LocalSocket socket = new LocalSocket();

		try {
			BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
			BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

			// This name must match the one RequestManager binds its LocalServerSocket to.
			socket.connect(new LocalSocketAddress("psw.local.ipc.desc"));

			IpcMessage msg = new IpcMessage();
			String msgData = "";

			JsonMessage jsonData = new JsonMessage();
			try {
				jsonData.setId(this.context.getPackageName());
				jsonData.setMsgData(msgData);
				jsonData.put("terminate", true);

			} catch (JSONException e) {
				Logger.e(getClass(), e);
			} catch (Exception e) {
				Logger.e(getClass(), e);
			}

			msg.body = jsonData.toString();
			msg.name = "_IPC_CMD_REQ_";
			msg.write(outputStream);

			outputStream.close();
			inputStream.close();
			socket.close();
			return 0;
		} catch (IOException e) {
			Logger.e(getClass(), e);
		}
		return -1;
	}
}
