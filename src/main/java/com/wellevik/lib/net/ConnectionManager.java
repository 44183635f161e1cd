package com.wellevik.lib.net;

import android.content.Context;

import com.wellevik.lib.connect.ConnectionEventListener;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;

/**
 * Netty 채널 연결, 전송, 종료를 관리하는 싱글턴 클래스.
 */
public final class ConnectionManager {

	private ChannelGroup channelGroup = new DefaultChannelGroup();
	private static volatile Object lock = new Object();
	private static volatile ConnectionManager instance = null;

	private Channel channel = null;
	private ConnectionEventListener eventListener = null;
	private OioClientSocketChannelFactory channelFactory = null;
	private ClientBootstrap bootstrap = null;

	/**
	 * @return instance of {@link ConnectionManager}
	 */
	public static ConnectionManager getInstance() {
		if (null == instance) {
			synchronized (lock) {
				if (null == instance) {
					synchronized (lock) {
						instance = InstanceHolder.instance;
					}// end synchronized
				}// end if
			}// end synchronized
		}// end if

		return instance;
	}// end ConnectionManager getInstance()

	/**
	 * 싱글턴: getInstance() 를 사용한다.
	 */
	private ConnectionManager() {
		;
	}// end ConnectionManager()

	/**
	 * @return the eventListener
	 */
	public final ConnectionEventListener getEventListener() {
		Logger.d(getClass(), "NettyEventListener = " + eventListener);
		return eventListener;
	}// end final ConnectionEventListener getEventListener()

	/**
	 * 이벤트 리스너를 설정한다.
	 * 
	 * @param eventListener
	 *            the eventListener to set
	 */
	public final void setEventListener(final ConnectionEventListener eventListener) {
		this.eventListener = eventListener;
	}// end void setEventListener(final ConnectionEventListener eventListener)

	public final void setChannel(final Channel channel) {
		this.channel = channel;
		channelGroup.add(channel);
	}// end void setChannel(final Channel channel)

	public final void close() {
		channelGroup.close().awaitUninterruptibly(10000);
	}// end void close()

	/**
	 * 채널을 리턴한다
	 * 
	 * @return the channel
	 */
	public final Channel getChannel() {
		return channel;
	}// end final Channel getChannel()

	/**
	 * 소켓이 연결되어 있는지 여부를 알린다
	 * 
	 * @return true/false true 연결됨 false 연결안됨
	 */
	public final boolean isConnected() {
		if (null == instance) {
			return false;
		}// end if

		if (null == channel) {
			return false;
		}// end if

		if (Utils.isLbServer(channel)) {
			return false;
		}// end if

		return channel.isConnected();
	}// end public final boolean isConnected()

	/**
	 * 실제 데이터를 전송한다.
	 * 
	 * @param message
	 *            실제 보낼 데이터
	 * @return true/ false send 성공/실패
	 */
	public final boolean send(final byte[] message) {
		try {
			if (null != message && null != channel) {
				if (channel.isConnected()) {
					Logger.d(getClass(), "소켓이 연결 중이며 데이터 전송 요청");
					channel.write(message);
					return true;
				} else {Logger.d(getClass(), "소켓이 미 연결 중");
					return false;
				}// end if~else 
			}// end if

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}// end try~catch
	}// end final boolean send(final byte[] message)

	public final void connect(final Context context, final String ipAddress, final int port, final ChannelFutureListener channelFutureListener) {
		try {
			if (null != channel) {// 이전 channel 을 닫고 관련 자원을 해제한다.
				try {
					channel.close().awaitUninterruptibly();
					channel.getCloseFuture().awaitUninterruptibly();
				} catch (Exception e) {
					Logger.e(getClass(), e);
				}// end try~catch 

				if (null != bootstrap) {
					try {
						bootstrap.releaseExternalResources();
					} catch (Exception e) {
						Logger.e(getClass(), e);
					}// end try~catch 

					bootstrap = null;
				}// end if

				if (null != channelFactory) {
					try {
						channelFactory.releaseExternalResources();
					} catch (Exception e) {
						Logger.e(getClass(), e);
					}// end try~catch

					channelFactory = null;
				}// end if
			}// end if

			try {
				channelFactory = new OioClientSocketChannelFactory(Executors.newCachedThreadPool());
			} catch (Exception e) {
				Logger.e(getClass(), e);

				try {
					channelFactory = new OioClientSocketChannelFactory(Executors.newCachedThreadPool());
				} catch (Exception e2) {
					Logger.e(getClass(), e2);
				}// end try~catch 
			}// end try~catch 

			final String decoderClassName = "com.wellevik.lib.net.HeaderDecoder";
			final String handlerClassName = "com.wellevik.lib.net.MessageHandler";

			bootstrap = new ClientBootstrap(channelFactory);
			final boolean connectTLS = PushClientManager.mConnectTLS;
			bootstrap.setPipelineFactory(new PipelineFactory(decoderClassName, handlerClassName));
			bootstrap.connect(new InetSocketAddress(ipAddress, port)).addListener(channelFutureListener);
		} catch (Exception e) {
			Logger.e(getClass(), e);

			try {
				DbMsgLog.getInstance().putMsgLogForDeveloper(context, e.toString());
			} catch (Exception e2) {
				Logger.e(getClass(), e2);
			}// end try~catch 
		}// end try~catch
	}// end void connect(final Context context, final String ipAddress, final int port, final ChannelFutureListener channelFutureListener)

	public static void resetInstance() {
		instance = null;
	}// end static void resetInstance()

	static final class InstanceHolder {
		static final ConnectionManager instance = new ConnectionManager();
	}// end static final class InstanceHolder

}// end public final class ConnectionManager
