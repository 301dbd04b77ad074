package IrDA_Factory;

import gnu.io.SerialPort;

import java.util.Arrays;
import java.util.List;

import neto.NetOReturn;

/**
 * ACTiSYS IR-220L+: a pulse on DTR resets it to 9600, each pulse on RTS steps it one speed on.
 */
public class Actisys implements IrDADevice {
	private static final List<Integer> SPEEDS=Arrays.asList(9600, 19200, 57600, 115200, 38400);

	public int SetBaudRate(int baud_rate, SerialPort port) {
		int steps=SPEEDS.indexOf(baud_rate);
		if (steps==-1)
			return NetOReturn.PROTOCOL_CANNOT_START.toInt();
		try {
			port.setDTR(true);	// power
			port.setRTS(true);
			Thread.sleep(50);
			port.setDTR(false);	// reset
			Thread.sleep(1);
			port.setDTR(true);
			LiteLink.PulseRTS(port, steps);
		} catch (InterruptedException ex) {
			return NetOReturn.PROTOCOL_CANNOT_START.toInt();
		}
		return NetOReturn.OK.toInt();
	}
}
