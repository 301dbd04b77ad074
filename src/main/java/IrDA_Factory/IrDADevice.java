package IrDA_Factory;

import gnu.io.SerialPort;

/**
 * An IrDA dongle on a serial port.
 */
public interface IrDADevice {
	/**
	 * brings the dongle to baud_rate, answers NetOReturn.OK.toInt() on success
	 */
	public int SetBaudRate(int baud_rate, SerialPort port);
}
