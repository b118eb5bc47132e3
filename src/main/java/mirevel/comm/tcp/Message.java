/*
 * Carries a byte payload tagged with a sequence id across MessagePack, packing both into one byte
 * array: the id as 20 zero-padded decimal digits followed by the raw data. readFrom reverses this
 * split, so both ends must use this class.
 */
package mirevel.comm.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.msgpack.MessagePackable;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

public final class Message implements MessagePackable {

	/**
	 * Counter shared by all instances, starting at 1; each Message(byte[]) takes the next value.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong(1);
	private byte[] data;
	private long msgId = 0;

	/**
	 * Leaves the id at 0 and data null until readFrom fills them during unpacking.
	 */
	public Message() {
	}

	public Message(byte[] data) {
		this.data = data;
		this.msgId = NEXT_ID.getAndIncrement();
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public void writeTo(Packer pk) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Fixed width lets readFrom split at byte 20, e.g. id 7 becomes "00000000000000000007".
		String id = String.format("%020d", msgId);
		os.write(id.getBytes());
		os.write(data);
		pk.write(os.toByteArray());
	}

	@Override
	public void readFrom(Unpacker u) throws IOException {
		byte[] buff = u.readByteArray();
		// A packed array shorter than 20 bytes cannot be split here and throws.
		msgId = Long.parseLong(new String(buff, 0, 20));
		data = new byte[buff.length - 20];
		System.arraycopy(buff, 20, data, 0, data.length);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getMsgid() {
		return msgId;
	}
}
