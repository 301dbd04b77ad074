/*
 * Brings a Tekram dongle to a speed. Toggling DTR and RTS resets it and puts it in programming
 * mode. The port then drops to 9600 to send the control byte for the speed, and RTS returns it to
 * normal mode before the port moves to the wanted speed.
 */
package IrDA_Factory;

import gnu.io.SerialPort;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import neto.NetOReturn;

/**
 * Tekram IR-210B: after a reset it takes a control byte for its speed, sent at 9600 in programming mode.
 */
public class Tekram implements IrDADevice {
	private static final List<Integer> SPEEDS=Arrays.asList(9600, 19200, 38400, 57600, 115200);
	/**
	 * Indexed in step with SPEEDS, so a speed's position in SPEEDS picks its byte.
	 */
	private static final int[] CONTROL_BYTES={0x14, 0x13, 0x12, 0x11, 0x00};

	public int SetBaudRate(int baud_rate, SerialPort port) {
		int speed=SPEEDS.indexOf(baud_rate);
		if (speed==-1)
			return NetOReturn.PROTOCOL_CANNOT_START.toInt();
		try {
			port.setDTR(false);	// reset
			port.setRTS(true);
			Thread.sleep(1);
			port.setDTR(true);
			Thread.sleep(1);
			port.setRTS(false);	// programming mode
			Thread.sleep(1);
			// Only the speed changes; data bits, stop bits and parity stay as the port has them.
			port.setSerialPortParams(9600, port.getDataBits(), port.getStopBits(), port.getParity());
			OutputStream output_stream=port.getOutputStream();
			output_stream.write(CONTROL_BYTES[speed]);
			output_stream.flush();
			Thread.sleep(150);
			port.setRTS(true);	// normal mode
			port.setSerialPortParams(baud_rate, port.getDataBits(), port.getStopBits(), port.getParity());
		} catch (Exception ex) {
			return NetOReturn.PROTOCOL_CANNOT_START.toInt();
		}
		return NetOReturn.OK.toInt();
	}
}
