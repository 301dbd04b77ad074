package neto;

import java.util.EventObject;

/**
 * A message of the protocol with its code, and whether it ends the protocol (1) or not (0).
 */
public class ProtocolMessageEvent extends EventObject {
	private int msgcode;
	private String message, port;
	private short ends_protocol;

	public ProtocolMessageEvent(Object source, int msgcode, String message, short ends_protocol, String port) {
		super(source);
		this.msgcode = msgcode;
		this.message = message;
		this.ends_protocol = ends_protocol;
		this.port = port;
	}

	public int getMsgcode() {
		return msgcode;
	}

	public String getMessage() {
		return message;
	}

	public short getEnds_protocol() {
		return ends_protocol;
	}

	public String getPort() {
		return port;
	}
}
