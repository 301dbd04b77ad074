package IrDA_Factory;

import neto.NetOReturn;

/**
 * Creates the device for NetO's IRDA_* values.
 */
public class IrDAFactory {

	public static IrDADevice CreateIrDA(short irda_device) {
		switch (irda_device){
		default:	// IRDA_NONE: no dongle, the port's speed is all there is to set
			return (baud_rate, port) -> NetOReturn.OK.toInt();
		}
	}
}
