/*
 * Event constants, in the style of a hand-built enum: each instance pairs a display name with an
 * integer taken from a shared static counter, so values follow construction order. The constants
 * get 0 (DESTROY_INSTANCE) through 21 (ESCAPE), and equals is not overridden, so two events are
 * equal only when they are the same object.
 */
package neto;

public class NetOEvents {
	protected static final NetOEvents DESTROY_INSTANCE = new NetOEvents("Destroy Instance");
	protected static final NetOEvents CONNECTION_OPENED = new NetOEvents("Connection Opened");
	protected static final NetOEvents STOP_RUNNING = new NetOEvents("Stop Running");
	protected static final NetOEvents DATA_AVAILABLE = new NetOEvents("Data Available");

	protected static final NetOEvents WRONG_REQUEST = new NetOEvents("Wrong Request");
	protected static final NetOEvents SENDFILE_REQUEST = new NetOEvents("Sendfile Request");
	protected static final NetOEvents RECEIVEFILE_REQUEST = new NetOEvents("Receivefile Request");
	protected static final NetOEvents READY_SENDING = new NetOEvents("Ready Sending");
	protected static final NetOEvents RECEIVE_NAK_RETRY_LESS_3 = new NetOEvents("Receive NAK Retries < 3");
	protected static final NetOEvents RECEIVE_NAK_RETRY_MORE_3 = new NetOEvents("Receive NAK Retries > 3");
	protected static final NetOEvents RECEIVE_EOT = new NetOEvents("Receive EOT");
	protected static final NetOEvents COMMAND_ID_NOT_25 = new NetOEvents("CommandID not 25");
	protected static final NetOEvents CORRECT_INFO = new NetOEvents("Correct Info");
	protected static final NetOEvents NO_CORR_INFO_RETRY_LESS_3 = new NetOEvents("No Correct Info Retries < 3");
	protected static final NetOEvents NO_CORR_INFO_RETRY_MORE_3 = new NetOEvents("No Correct Info Retries > 3");
	protected static final NetOEvents COMMAND_ID_EQUALS_25 = new NetOEvents("Command ID == 25");
	protected static final NetOEvents RECEIVE_ACK = new NetOEvents("Receive ACK");
	protected static final NetOEvents RECEIVE_ACK_MORE_DATA = new NetOEvents("Receive ACK More Data");
	protected static final NetOEvents RECEIVE_ACK_MORE_FILES = new NetOEvents("Receive ACK More Files");
	protected static final NetOEvents RECEIVE_ACK_FINISHED = new NetOEvents("Receive ACK Finished");
	protected static final NetOEvents RECEIVE_NAK = new NetOEvents("Receive NAK");

	protected static final NetOEvents ESCAPE = new NetOEvents("Stop protocol from deep inside");


	/**
	 * Has no initializer, so it stays at its default 0 while the constants above are built. An
	 * explicit "= 0" would run after them and reset the count.
	 */
	private static int enum_count;
	private int enum_val;
	private String name;

	/**
	 * The constructor is public, so each new instance made elsewhere takes the next number after
	 * ESCAPE's 21.
	 */
	public NetOEvents(String event_name) {
		name = event_name;
		enum_val = enum_count;
		enum_count++;
	}
	/**
	 * Numbers depend on declaration order, so reordering the constants changes them.
	 */
	public int toInt() {
		return enum_val;
	}

	public String toString() {
		return name;
	}

}
