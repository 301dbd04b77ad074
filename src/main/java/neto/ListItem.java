package neto;

/**
 * One entry of the poll list: a terminal and what to transfer with it.
 */
public class ListItem {
	private String id, rcv_dir;
	private String[] files;
	private short down_type, com_type;

	public ListItem(String id, String[] files, String rcv_dir, short down_type, short com_type) {
		this.id = id;
		this.files = files;
		this.rcv_dir = rcv_dir;
		this.down_type = down_type;
		this.com_type = com_type;
	}

	public String GetTerminalID() {
		return id;
	}

	public String[] GetUploadFiles() {
		return files;
	}

	public String GetReceiveDir() {
		return rcv_dir;
	}

	public short GetDownType() {
		return down_type;
	}

	public short GetComType() {
		return com_type;
	}
}
