/*
 * Forwards requests over one shared, long-lived MessagePack RPC connection to the matching
 * listener. call pushes the cached sender and an empty byte buffer onto the context, runs the
 * target, which writes the request into the buffer and then invokes SendPackMsg to send it and
 * push the reply as an InputStream. The connection is created lazily on the first call and kept
 * alive by a scheduled heartbeat; a failed heartbeat runs stop, which drops the client and cache
 * entry so the next call reconnects. Host, port, timeout and heartbeat settings are read only when
 * the connection is made.
 */
package mirevel.comm.tcp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.msgpack.rpc.Client;
import org.msgpack.rpc.config.TcpClientConfig;

import mirevel.annotations.Stop;
import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.interceptor.Interceptor;
import mirevel.log.ILog;
import mirevel.rpc.msgpack.MsgPackClient;

public class TdSystemChannelConnector implements Interceptor {
	private String host = "127.0.0.1";
	private int port = 0;
	private int timeOut = 30;
	/**
	 * Default payload for heartbeats; setHeartbeat replaces it, but a null argument keeps the
	 * current value.
	 */
	private byte[] heartbeat = "TDS Invoker".getBytes();
	@Inject
	private ILog logger;
	private Callable target;
	private MsgSendable sender;
	/**
	 * Minutes between heartbeats, also used as the delay before the first one.
	 */
	private int heartbeatTime = 5;

	@Stop
	public void stop() {
		// The client is closed before the cache is emptied, so the next call builds a new client
		// rather than reusing a closed one.
		closeClient();
		senderCache.invalidateAll();
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}
	}

	private void closeClient() {
		if (client != null) {
			try {
				client.close();
			} catch (Throwable e) {
				logger.ignore(e);
			}
			client = null;
		}
	}

	private MsgPackClient client = null;
	private ScheduledExecutorService scheduler = null;

	/**
	 * Only the single key Object.class is ever used, so the cache holds at most one sender and the
	 * loader runs only when that entry is missing.
	 */
	private final Cache<Object, MsgSendable> senderCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Object, MsgSendable>() {

				public MsgSendable connect(Object key) throws Exception {
					TcpClientConfig config = new TcpClientConfig();
					config.setRequestTimeout(timeOut);
					logger.info("正在建立由%s %d 的长连接!", host, port);
					// Overwrites the shared client and sender fields that stop and the heartbeat
					// task read.
					client = new MsgPackClient(new Client(host, port, config));
					sender = (MsgSendable) client.proxy(MsgSendable.class);
					logger.info("建立由%s %d 的长连接完成!", host, port);

					scheduler = Executors.newSingleThreadScheduledExecutor();
					// With heartbeatTime 5, the first heartbeat goes 5 minutes after connecting
					// and then every 5 minutes on a single dedicated thread.
					scheduler.scheduleAtFixedRate(new Runnable() {

						public void run() {
							// After stop has cleared the client, the task skips sending.
							if (client == null) {
								return;
							}

							Message msg = new Message(heartbeat);
							try {
								logger.info("发送请求心跳包 %d!", msg.getMsgid());
								msg = sender.sendHeartbeatMsg(msg);
								logger.info("接收响应心跳包 %d!", msg.getMsgid());
							} catch (Throwable e) {
								logger.error(e, "发送心跳%d失败!", msg.getMsgid());
								// Tearing everything down here forces the next call to open a
								// fresh connection through the cache loader.
								stop();
							}
						}
					}, heartbeatTime, heartbeatTime, TimeUnit.MINUTES);
					return sender;
				}

				public MsgSendable load(Object key) throws Exception {
					return connect(key);
				}
			});

	@Override
	public Object call() throws Exception {
		// The first call runs connect; later calls reuse the cached sender until stop invalidates
		// it.
		MsgSendable sender = senderCache.get(Object.class);
		Context.pushInstance(MsgSendable.class, sender);
		// The target writes the request body into this buffer; SendPackMsg later casts the
		// context's OutputStream to ByteArrayOutputStream, so it must be this kind of stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Context.pushInstance(OutputStream.class, out);

		try {
			return target.call();
		} finally {
			// Pops run in reverse push order, even when the target throws.
			Context.popInstance(OutputStream.class);
			Context.popInstance(MsgSendable.class);
		}
	}

	public void setHeartbeat(String heartbeat) {
		if (heartbeat != null)
			this.heartbeat = heartbeat.getBytes();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setHeartbeatTime(int heartbeatTime) {
		this.heartbeatTime = heartbeatTime;
	}

	@Override
	public void setTarget(Callable target) {
		this.target = target;
	}

	@Override
	public ILog getLogger() {
		return logger;
	}

	@Override
	public void setLogger(ILog logger) {
		this.logger = logger;
	}

	@Override
	public Callable getTarget() {
		return target;
	}

	@Named("SendTcpMsg")
	public static int SendTcpMsg() {
		return SendPackMsg();
	}

	@Named("SendPackMsg")
	public static int SendPackMsg() {
		// Requires call to have pushed the sender and buffer first; both are read with peek and
		// stay on the context.
		MsgSendable sender = (MsgSendable) Context.peekInstance(MsgSendable.class);

		ByteArrayOutputStream pos = (ByteArrayOutputStream) Context.peekInstance(OutputStream.class);
		byte[] msg = pos.toByteArray();
		// The constructor assigns the next message id, which is logged with both the request and
		// the response.
		Message m = new Message(msg);

		Log.info("[%s]发送请求报文,msgid=[%d],data=[%d][%s]", Msg.getMessageId(), m.getMsgid(), msg.length, new String(msg));
		m = sender.sendMsg(m);
		byte[] rmsg = m.getData();
		Log.info("[%s]接收响应报文,msgid=[%d],data=[%d][%s]", Msg.getMessageId(), m.getMsgid(), rmsg.length, new String(rmsg));

		// The reply body is left on the context as the InputStream for the steps that follow in
		// the target.
		Context.pushInstance(InputStream.class, new ByteArrayInputStream(m.getData()));
		return 0;
	}
}
