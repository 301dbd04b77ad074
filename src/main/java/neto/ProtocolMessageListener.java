package neto;

/**
 * Gets the messages and errors of the protocol.
 */
public interface ProtocolMessageListener extends java.util.EventListener {
	public void ProtocolMessage(ProtocolMessageEvent e);
}
