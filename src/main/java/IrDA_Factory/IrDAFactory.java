package IrDA_Factory;

import neto.NetO;
import neto.NetOReturn;

/**
 * Creates the device for NetO's IRDA_* values.
 */
public class IrDAFactory {

	public static IrDADevice CreateIrDA(short irda_device) {
		switch (irda_device){
		case NetO.IRDA_PARALLAX_LITELINK:
			return new LiteLink();
		case NetO.IRDA_TEKRAM:
			return new Tekram();
		case NetO.IRDA_ACTISYS_220L_PLUS:
			return new Actisys();
		case NetO.IRDA_IRU_1300:	// no public facts on how its speed is set: taken to follow the port's speed by itself
		default:	// IRDA_NONE: no dongle, the port's speed is all there is to set
			return (baud_rate, port) -> NetOReturn.OK.toInt();
		}
	}
}
