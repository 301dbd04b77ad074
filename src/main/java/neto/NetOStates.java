package neto;

/**
 * Fixed set of protocol states, each carrying a display name and an integer taken from
 * construction order.
 */
public class NetOStates {

	private static int enum_count=0;
	private int enum_val;
	private String name;

	/**
	 * Constants are numbered 0 to 9 in the order declared here.
	 */
	protected static final NetOStates CLOSED = new NetOStates("Closed");
	protected static final NetOStates POLLING = new NetOStates("Polling");
	protected static final NetOStates RECEIVING_REQUEST = new NetOStates("Receiving Request");
	protected static final NetOStates SENDING_FILE_STRUCTURE = new NetOStates("Sending File Structure");
	protected static final NetOStates SENDING_SENDFILE_REQ = new NetOStates("Sending Sendfile Request");
	protected static final NetOStates RECEIVING = new NetOStates("Receiving");
	protected static final NetOStates DECRYPTING_FILE_INFO = new NetOStates("Decrypting File Info");
	protected static final NetOStates DECRYPTING_FILE_CONTENT = new NetOStates("Decrypting File Content");
	protected static final NetOStates SENDING_FILE_INFO = new NetOStates("Sending File Info");
	protected static final NetOStates SENDING_FILE_CONTENTS = new NetOStates("Sending File Contents");

	private NetOStates(String state_name) {
		name = state_name;
		enum_val = enum_count;
		enum_count++;
	}

	/**
	 * the number of states declared above
	 */
	public static int MetaData_GetNumberOfStates() {
		return enum_count;
	}

	public int toInt() {
		return enum_val;
	}

	public String toString() {
		return name;
	}

}
