/*
 * Serves the MsgSendable interface over MessagePack RPC, answering requests that arrive from the
 * connector side. Each sendMsg runs the target on the executor, with the request bytes as the
 * context's InputStream and an in-memory buffer as its OutputStream, then returns the buffer's
 * contents in the same Message. The RPC thread waits on a future until the task finishes. Port,
 * executor and target must be set before init, and init must run before start or stop, since both
 * use the server it creates.
 */
package mirevel.comm.tcp;

import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.msgpack.rpc.Server;

import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.engine.endpoint.IEndPoint;
import mirevel.exception.TdWrapException;
import mirevel.log.ILog;
import mirevel.rpc.msgpack.MsgPackServer;

public class TdSystemChannelListener implements MsgSendable, IEndPoint {
	private Callable target;
	private Executor executor;
	private MsgPackServer packServer;
	private Server rpcServer = null;
	private int port;

	@Inject
	private ILog logger;

	public void setLocalPort(int port) {
		this.port = port;
	}

	@Init
	public void init() {
		// The port is read here, so setLocalPort after init has no effect.
		packServer = new MsgPackServer();
		packServer.setPort(port);
		// Registers this instance so remote MsgSendable calls land on sendMsg and
		// sendHeartbeatMsg.
		packServer.serve(MsgSendable.class, this);
	}

	@Start
	public void start() throws IOException {
		packServer.listen();
	}

	@Stop
	public void stop() {
		packServer.close();
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setTarget(Callable target) {
		this.target = target;
	}

	@Override
	public Message sendMsg(final Message message) {
		// The future hands the executor task's result or exception back to the waiting RPC thread.
		final SettableFuture<Message> f = SettableFuture.create();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				byte[] pkmsg = message.getData();
				logger.info("[%s]收到请求报文,msgid=[%d],data=[%d][%s]", Msg.getMessageId(), message.getMsgid(), pkmsg.length,
						new String(pkmsg));

				// The target's response is collected here in memory and returned once the target
				// completes.
				final ByteArrayOutputStream pos = new ByteArrayOutputStream();
				Context.pushInstance(OutputStream.class, pos);
				Context.pushInstance(InputStream.class, new ByteArrayInputStream(pkmsg));

				try {
					target.call();
					byte[] rmsg = pos.toByteArray();
					logger.info("[%s]发送响应报文,msgid=[%d],data=[%d][%s]", Msg.getMessageId(), message.getMsgid(), rmsg.length,
							new String(rmsg));
					// Reusing the incoming Message keeps its msgId, so the caller sees the reply
					// under the id it sent.
					message.setData(rmsg);
					f.set(message);
				} catch (Exception e) {
					// The exception is set on the future first so the waiting caller is released
					// before the task rethrows.
					f.setException(e);
					throw TdWrapException.wrap(e);
				} finally {
					Context.popInstance(InputStream.class);
					Context.popInstance(OutputStream.class);
					Msg.clear();
				}
			}
		});

		try {
			// Blocks until the task completes; a target failure comes back wrapped in an
			// ExecutionException and is wrapped again here.
			return f.get();
		} catch (Exception e) {
			throw TdWrapException.wrap(e);
		}
	}

	@Override
	public Message sendHeartbeatMsg(Message message) {
		logger.info("接收到心跳请求,心跳包id=[%d],心跳内容=[%s]!", message.getMsgid(),
				message.getData() == null ? "" : new String(message.getData()));
		// The heartbeat is echoed back unchanged, id and payload included.
		return message;
	}
}
