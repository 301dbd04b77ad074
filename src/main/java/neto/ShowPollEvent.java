package neto;

import java.util.EventObject;

/**
 * The id of the terminal polled, on a serial port.
 */
public class ShowPollEvent extends EventObject {
	private String terminal_id, port;

	public ShowPollEvent(Object source, String terminal_id, String port) {
		super(source);
		this.terminal_id = terminal_id;
		this.port = port;
	}

	public String getTerminal_id() {
		return terminal_id;
	}

	public String getPort() {
		return port;
	}
}
