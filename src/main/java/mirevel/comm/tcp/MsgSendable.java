/*
 * Remote call contract for sending a message and getting the reply back, plus a heartbeat
 * exchange.
 */
package mirevel.comm.tcp;

public interface MsgSendable {
	Message sendMsg(Message msg);

	Message sendHeartbeatMsg(Message msg);
}
