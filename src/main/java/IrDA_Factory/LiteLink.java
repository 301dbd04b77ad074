package IrDA_Factory;

import gnu.io.SerialPort;

import java.util.Arrays;
import java.util.List;

import neto.NetOReturn;

/**
 * Parallax LiteLink: a pulse on RTS resets it to 115200, each further pulse steps it one speed down.
 */
public class LiteLink implements IrDADevice {
	private static final List<Integer> SPEEDS=Arrays.asList(115200, 57600, 38400, 19200, 9600);

	public int SetBaudRate(int baud_rate, SerialPort port) {
		int steps=SPEEDS.indexOf(baud_rate);
		if (steps==-1)
			return NetOReturn.PROTOCOL_CANNOT_START.toInt();
		try {
			port.setDTR(true);	// power
			port.setRTS(true);
			PulseRTS(port, steps+1);	// the first pulse is the reset
		} catch (InterruptedException ex) {
			return NetOReturn.PROTOCOL_CANNOT_START.toInt();
		}
		return NetOReturn.OK.toInt();
	}

	/**
	 * turns RTS off and on again, pulses times
	 */
	static void PulseRTS(SerialPort port, int pulses) throws InterruptedException {
		for (int pulse=0; pulse<pulses; pulse++){
			port.setRTS(false);
			Thread.sleep(1);
			port.setRTS(true);
			Thread.sleep(1);
		}
	}
}
