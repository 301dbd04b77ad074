package neto;

import java.util.EventObject;

/**
 * Progress in percent of the current file and of all files, on a serial port.
 */
public class ProgressEvent extends EventObject {
	private int current_percent, total_percent;
	private String port;

	public ProgressEvent(Object source, int current_percent, int total_percent, String port) {
		super(source);
		this.current_percent = current_percent;
		this.total_percent = total_percent;
		this.port = port;
	}

	public int getCurrent_percent() {
		return current_percent;
	}

	public int getTotal_percent() {
		return total_percent;
	}

	public String getPort() {
		return port;
	}
}
