package neto;

/**
 * Fixed set of return codes of NetO's public calls, each carrying a display name and an integer
 * taken from construction order.
 */
public class NetOReturn {

	private static int enum_count=1;
	private int enum_val;
	private String name;

	/**
	 * Constants are numbered from 1 in the order declared here: OK gives 1, which callers
	 * of IsProtocolRunning and StartListNeto compare with.
	 */
	public static final NetOReturn OK = new NetOReturn("OK");
	public static final NetOReturn PROTOCOL_ALREADY_RUNNING = new NetOReturn("Protocol already running");
	public static final NetOReturn PROTOCOL_NOT_RUNNING = new NetOReturn("Protocol not running");
	public static final NetOReturn PROTOCOL_CANNOT_START = new NetOReturn("Protocol cannot start");
	public static final NetOReturn LISTNUM_OUT_OF_RANGE = new NetOReturn("List number out of range");
	public static final NetOReturn ID_NOT_SET = new NetOReturn("ID not set");
	public static final NetOReturn RCVDIR_NOT_FILLED_IN = new NetOReturn("Receive directory not filled in");
	public static final NetOReturn DOWNTYPE_NOT_PROPERLY = new NetOReturn("Download type not properly set");
	public static final NetOReturn COMTYPE_PARAM_NOT_SET = new NetOReturn("Communication type not set");
	public static final NetOReturn PORT_NOT_AVAILABLE = new NetOReturn("Port not available");
	public static final NetOReturn NO_ITEMS_AVAILABLE = new NetOReturn("No items available");
	public static final NetOReturn FILES_PARAM_NOT_SET = new NetOReturn("Files parameter not set");

	private NetOReturn(String return_name) {
		name = return_name;
		enum_val = enum_count;
		enum_count++;
	}

	public int toInt() {
		return enum_val;
	}

	public String toString() {
		return name;
	}

}
