/*
 * Checks the DTR and RTS sequences that the LiteLink and ACTiSYS devices produce for a speed, by
 * recording each call on a mock port. It also checks that a speed missing from a device's list is
 * refused with PROTOCOL_CANNOT_START before any line is touched.
 */
package IrDA_Factory;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import gnu.io.SerialPort;

import neto.NetO;
import neto.NetOReturn;

import org.junit.Test;

/**
 * The modem-line sequences that bring the dongles to a speed, recorded on a mock port:
 * D1/D0 for DTR on/off, R1/R0 for RTS on/off.
 */
public class IrDADeviceTest {

	static String lines(short irda_device, int baud_rate, int result) {
		StringBuilder lines=new StringBuilder();
		SerialPort port=mock(SerialPort.class, invocation -> {
			// These two devices only call setDTR and setRTS, so charAt(3) gives D or R and the
			// first argument is their boolean.
			lines.append(invocation.getMethod().getName().charAt(3)).append((Boolean) invocation.getArgument(0) ? "1 " : "0 ");
			return null;
		});
		assertEquals(result, IrDAFactory.CreateIrDA(irda_device).SetBaudRate(baud_rate, port));
		return lines.toString().trim();
	}

	@Test
	public void liteLinkResetsThenStepsDown() {
		// 38400 is index 2 of LiteLink's list: power gives D1 R1, then three R0 R1 pulses follow,
		// the first being the reset.
		assertEquals("D1 R1 R0 R1 R0 R1 R0 R1", lines(NetO.IRDA_PARALLAX_LITELINK, 38400, NetOReturn.OK.toInt()));
		assertEquals("D1 R1 R0 R1", lines(NetO.IRDA_PARALLAX_LITELINK, 115200, NetOReturn.OK.toInt()));
		assertEquals("", lines(NetO.IRDA_PARALLAX_LITELINK, 2400, NetOReturn.PROTOCOL_CANNOT_START.toInt()));
	}

	@Test
	public void actisysResetsThenStepsOn() {
		// 38400 is index 4 of ACTiSYS's list: power, the DTR reset, then four RTS pulses.
		assertEquals("D1 R1 D0 D1 R0 R1 R0 R1 R0 R1 R0 R1", lines(NetO.IRDA_ACTISYS_220L_PLUS, 38400, NetOReturn.OK.toInt()));
		assertEquals("D1 R1 D0 D1", lines(NetO.IRDA_ACTISYS_220L_PLUS, 9600, NetOReturn.OK.toInt()));
		assertEquals("", lines(NetO.IRDA_ACTISYS_220L_PLUS, 4800, NetOReturn.PROTOCOL_CANNOT_START.toInt()));
	}
}
