/*
 * Starts a TdEngine from inline properties to test the listener and connector beans over real
 * local sockets. Each test wires beans by name, runs requests through them, and the @After method
 * stops the engine. SameThread runs pool tasks synchronously on the calling thread, so each
 * request is fully handled before execute returns.
 */
package mirevel.comm.tcp;

import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;

import mirevel.comm.io.SocketAtc;
import mirevel.context.Context;
import mirevel.engine.TdEngine;
import mirevel.engine.context.BS;
import mirevel.engine.context.Msg;

public class TcpChannelTest {
	private TdEngine engine;

	public static class SameThread implements Executor {
		@Override
		public void execute(Runnable task) {
			task.run();
		}
	}

	/** Answers "re:" + the request, and the Msg value "last" left by an earlier request. */
	public static class Echo implements Callable {
		@Override
		public Object call() throws Exception {
			String body = new String(BS.readAll());
			BS.write(("re:" + body + "|" + Msg.get("last")).getBytes());
			// Stored for the next call; the tests expect null here, because each request gets a
			// fresh Msg.
			Msg.set("last", body);
			return null;
		}
	}

	public static class TcpExchange implements Callable {
		@Override
		public Object call() throws Exception {
			BS.write("ping".getBytes());
			// The host thread reads to end of stream before replying, so the end of the request
			// must be signalled before reading the answer.
			SocketAtc.SendSocketEOF();
			return new String(BS.readAll());
		}
	}

	public static class ChannelExchange implements Callable {
		@Override
		public Object call() throws Exception {
			BS.write("ping".getBytes());
			TdSystemChannelConnector.SendPackMsg();
			MsgSendable sender = (MsgSendable) Context.peekInstance(MsgSendable.class);
			// Expected result "re:ping|null beat": the echo reply, then the heartbeat reply's
			// data.
			return new String(BS.readAll()) + " " + new String(sender.sendHeartbeatMsg(new Message("beat".getBytes())).getData());
		}
	}

	static int freePort() throws Exception {
		// Binding port 0 picks a free port; closing it lets the engine bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private Object start(String... conf) throws Exception {
		Properties p = new Properties();
		// Arguments alternate key and value, e.g. "x.class" followed by a class name.
		for (int i = 0; i < conf.length; i += 2)
			p.setProperty(conf[i], conf[i + 1]);
		engine = new TdEngine(p);
		engine.start();
		// Returns the bean named "client", or null in tests that define none.
		return engine.getBean("client");
	}

	@After
	public void stop() {
		engine.stop();
	}

	static String pos(int port, String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Request framing is a two-byte big-endian length, then the body; the reply is read
			// until the server closes.
			out.writeShort(body.length());
			out.write(body.getBytes());
			return new String(ByteStreams.toByteArray(s.getInputStream()));
		}
	}

	@Test
	public void posListenerAnswersEachRequestWithFreshMsg() throws Exception {
		int port = freePort();
		start("pool.class", SameThread.class.getName(), "pos.class", TdPosSynListener.class.getName(),
				"pos.localPort", "" + port, "pos.executor", "pool", "pos.target", "echo", "echo.class", Echo.class.getName());
		// A frame announcing 9 bytes but carrying 1, then closed, must not stop the listener from
		// serving later requests.
		Socket cut = new Socket("127.0.0.1", port);
		cut.getOutputStream().write(new byte[] { 0, 9, 'x' });
		cut.close();
		assertEquals("re:<a/>|null", pos(port, "<a/>"));
		// The second answer still shows null, so Msg values do not leak between requests on the
		// same thread.
		assertEquals("re:<b/>|null", pos(port, "<b/>"));
	}

	@Test
	public void tcpConnectorSendsEofAndReadsReply() throws Exception {
		final ServerSocket host = new ServerSocket(0);
		Callable client = (Callable) start("client.class", TdTcpSocketConnector.class.getName(), "client.host", "127.0.0.1",
				"client.port", "" + host.getLocalPort(), "client.target", "x", "x.class", TcpExchange.class.getName());
		new Thread() {
			@Override
			public void run() {
				try (Socket s = host.accept()) {
					s.getOutputStream().write(("re:" + new String(ByteStreams.toByteArray(s.getInputStream()))).getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		assertEquals("re:ping", client.call());
		host.close();
	}

	@Test
	public void systemChannelCarriesMessagesAndHeartbeats() throws Exception {
		String port = "" + freePort();
		Callable client = (Callable) start("pool.class", SameThread.class.getName(), "channel.class",
				TdSystemChannelListener.class.getName(), "channel.localPort", port, "channel.executor", "pool",
				"channel.target", "echo", "echo.class", Echo.class.getName(), "client.class",
				TdSystemChannelConnector.class.getName(), "client.port", port, "client.target", "x", "x.class",
				ChannelExchange.class.getName());
		assertEquals("re:ping|null beat", client.call());
	}
}
