/*
 * Downloads files from a mobile terminal, or uploads files to it, printing NetO's events.
 *
 *   java -cp "target/classes:target/dependency/*" -Dgnu.io.rxtx.SerialPorts=PORT example/NetOExample.java PORT ID download DIR
 *   java -cp "target/classes:target/dependency/*" -Dgnu.io.rxtx.SerialPorts=PORT example/NetOExample.java PORT ID upload FILE...
 *
 * With -c before PORT the events go to the C handlers of example/NetO.c, built into .\NetO.dll
 * in the working folder, instead of the Java listeners.
 */
import java.util.Arrays;

import neto.NetO;
import neto.NetOReturn;

public class NetOExample {

	public static void main(String[] args) throws InterruptedException {
		boolean c_events=args[0].equals("-c");
		if (c_events)
			args=Arrays.copyOfRange(args, 1, args.length);
		NetO neto=new NetO();
		neto.setSerial_port(args[0]);
		neto.addProgressListener(e -> System.out.println("Progress "+e.getCurrent_percent()+"% of the file, "+e.getTotal_percent()+"% of all, on "+e.getPort()));
		neto.addProtocolMessageListener(e -> System.out.println("ProtocolMessage "+e.getMsgcode()+" "+e.getMessage()+", ends protocol "+e.getEnds_protocol()+", on "+e.getPort()));
		neto.addShowPollListener(e -> System.out.println("ShowPoll "+e.getTerminal_id()+" on "+e.getPort()));

		if (c_events)
			neto.addCEventListener();

		int result;
		if (args[2].equals("download"))
			result=neto.Download(args[1], args[3], NetO.DOWN_NEW);
		else result=neto.Upload(args[1], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Started: "+result);

		while (neto.IsProtocolRunning()==NetOReturn.OK.toInt())
			Thread.sleep(100);
		neto.Destroy();
	}
}
