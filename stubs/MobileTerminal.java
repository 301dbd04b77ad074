/*
 * Stand-in for the mobile terminal, a device: a plain program, not the terminal's own software,
 * that plays the terminal's side of NetO's protocol from the other end of a serial line.
 *
 *   java stubs/MobileTerminal.java PORT ID send FILE...     sends the files when polled for ID
 *   java stubs/MobileTerminal.java PORT ID receive DIR      takes the files NetO sends into DIR
 *
 * It answers the first poll for ID with its request, does the transfer and ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class MobileTerminal {
	static final int DLE=16, STX=2, ETX=3, ENQ=5, ACK=6, EOT=4, NAK=21;
	static final int SEND_FILE_REQUEST_ID=33, RECEIVE_FILE_REQUEST_ID=34, SEND_FILE_INFORMATION_ID=36, SEND_FILE_CONTENTS_ID=37;
	static final int MAX_DATA=1020;	// so that a contents frame stays within 2048 bytes with each DLE doubled

	static InputStream in;
	static OutputStream out;
	static String id;
	static int seq=32;

	public static void main(String[] args) throws Exception {
		in=new FileInputStream(args[0]);
		out=new FileOutputStream(args[0]);
		id=args[1];
		String[] rest=Arrays.copyOfRange(args, 3, args.length);
		if (args[2].equals("send"))
			send(rest);
		else receive(new File(rest[0]));
	}

	// sends the files: request, then per file its information and contents, then EOT
	static void send(String[] files) throws Exception {
		long total=0;
		for (String name : files)
			total+=new File(name).length();
		waitForPoll();
		ByteArrayOutputStream request=new ByteArrayOutputStream();
		request.write(padded(id, 6));
		request.write(128);	// priority
		request.write(1);	// file type
		request.write(number(files.length, 2));
		request.write(number(total, 4));
		exchange(frame(SEND_FILE_REQUEST_ID, request.toByteArray()));
		int[] structure=read();	// NetO's file structure frame (35)
		seq=next(structure[2]);
		for (String name : files){
			byte[] data=Files.readAllBytes(new File(name).toPath());
			ByteArrayOutputStream info=new ByteArrayOutputStream();
			info.write(shortName(new File(name).getName()));
			info.write(number(data.length, 4));
			exchange(frame(SEND_FILE_INFORMATION_ID, info.toByteArray()));
			int offset=0;
			do {
				int length=Math.min(MAX_DATA, data.length-offset);
				ByteArrayOutputStream contents=new ByteArrayOutputStream();
				contents.write(offset+length==data.length ? 255 : 0);
				contents.write(data, offset, length);
				exchange(frame(SEND_FILE_CONTENTS_ID, contents.toByteArray()));
				offset+=length;
			} while (offset<data.length);
		}
		write(new byte[] {DLE, EOT});
	}

	// takes NetO's send-file request, file information and contents until NetO's EOT
	static void receive(File dir) throws Exception {
		waitForPoll();
		exchange(frame(RECEIVE_FILE_REQUEST_ID, padded(id, 6)));
		OutputStream file=null;
		while (true){
			int[] message=read();
			if (message[0]=='P')
				continue;
			if (message.length==2){
				if (message[1]==EOT)
					break;
				continue;
			}
			int bcc=0;
			for (int index=0; index<message.length-1; index++)
				bcc^=message[index];
			if ((bcc&0xff)!=message[message.length-1]){
				write(new byte[] {DLE, NAK});
				continue;
			}
			byte[] payload=undouble(message);
			if (message[3]==SEND_FILE_INFORMATION_ID){
				String name=new String(payload, 0, 8, "US-ASCII").trim(), extension=new String(payload, 8, 3, "US-ASCII").trim();
				if (!extension.isEmpty())
					name+="."+extension;
				file=new FileOutputStream(new File(dir, name));
			} else if (message[3]==SEND_FILE_CONTENTS_ID){
				file.write(payload, 1, payload.length-1);
				if ((payload[0]&0xff)==255)
					file.close();
			}
			write(new byte[] {DLE, ACK});
		}
	}

	static void waitForPoll() throws IOException {
		while (true){
			int[] message=read();
			if ((message[0]=='P') && new String(message, 1, 6).trim().equals(id))
				return;
		}
	}

	// sends a frame until NetO answers it with ACK, again on NAK
	static void exchange(byte[] frame) throws Exception {
		while (true){
			write(frame);
			int[] answer=read();
			while (answer[0]=='P')
				answer=read();
			if (answer[1]==ACK){
				seq=next(seq);
				return;
			}
			if (answer[1]!=NAK)
				throw new IOException("no ACK but "+answer[1]);
		}
	}

	// one message as it came: a poll (P, id, DLE ENQ), a frame (DLE STX ... DLE ETX BCC) or DLE and a control character
	static int[] read() throws IOException {
		int c;
		while (((c=next())!='P') && (c!=DLE))
			;	// a stray byte, such as an IrDA dongle's control byte
		if (c=='P'){
			int[] poll=new int[9];
			poll[0]=c;
			for (int index=1; index<9; index++)
				poll[index]=next();
			return poll;
		}
		ByteArrayOutputStream message=new ByteArrayOutputStream();
		message.write(DLE);
		message.write(c=next());
		if (c==STX){
			boolean dle=false;
			while (true){
				message.write(c=next());
				if (dle && (c==ETX))
					break;
				dle=!dle && (c==DLE);
			}
			message.write(next());
		}
		byte[] bytes=message.toByteArray();
		int[] result=new int[bytes.length];
		for (int index=0; index<bytes.length; index++)
			result[index]=bytes[index]&0xff;
		return result;
	}

	static int next() throws IOException {
		int c=in.read();
		if (c==-1)
			throw new IOException("serial line closed");
		return c;
	}

	static void write(byte[] bytes) throws Exception {
		Thread.sleep(20);	// the terminal's turnaround
		out.write(bytes);
		out.flush();
	}

	// DLE STX seq command, the payload with each DLE doubled, DLE ETX and the XOR of all bytes before it
	static byte[] frame(int command, byte[] payload) {
		ByteArrayOutputStream frame=new ByteArrayOutputStream();
		frame.write(DLE);
		frame.write(STX);
		frame.write(seq);
		frame.write(command);
		for (byte b : payload){
			frame.write(b);
			if (b==DLE)
				frame.write(DLE);
		}
		frame.write(DLE);
		frame.write(ETX);
		int bcc=0;
		for (byte b : frame.toByteArray())
			bcc^=b;
		frame.write(bcc);
		return frame.toByteArray();
	}

	// the payload of a frame, what follows its command, with each doubled DLE made single again
	static byte[] undouble(int[] frame) {
		ByteArrayOutputStream payload=new ByteArrayOutputStream();
		for (int index=4; index<frame.length-3; index++){
			payload.write(frame[index]);
			if ((frame[index]==DLE) && (frame[index+1]==DLE))
				index++;
		}
		return payload.toByteArray();
	}

	static int next(int seq) {
		return seq==255 ? 32 : seq+1;
	}

	static byte[] number(long value, int length) {
		byte[] bytes=new byte[length];
		for (int index=0; index<length; index++)
			bytes[index]=(byte)(value>>>(8*(length-1-index)));
		return bytes;
	}

	static byte[] padded(String text, int length) {
		return String.format("%-"+length+"s", text).getBytes();
	}

	// the 8.3 name: 8 characters of name and 3 of extension, each padded with spaces
	static byte[] shortName(String name) {
		int dot=name.lastIndexOf('.');
		String base=dot<0 ? name : name.substring(0, dot), extension=dot<0 ? "" : name.substring(dot+1);
		base=base.substring(0, Math.min(8, base.length()));
		extension=extension.substring(0, Math.min(3, extension.length()));
		return (String.format("%-8s%-3s", base, extension)).toUpperCase().getBytes();
	}
}
