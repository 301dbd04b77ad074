/*
 * Runs transfers between NetO on /tmp/tty90 and the terminal program stubs/MobileTerminal.java on
 * /tmp/tty91, the two ends of a socat pty pair started once for the class. The terminal runs in
 * its own JVM process. One NetO instance and its event lists are shared by all tests. Each test
 * clears the events, starts the terminal, starts a NetO run, and calls waitForEnd until NetO
 * reports no run and the port is free. The terminal processes are then destroyed. Assertions check
 * the files written and the recorded messages, polls and progress.
 */
package neto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NetO's transfers with the terminal stand-in (stubs/MobileTerminal.java) at the other end of a
 * socat pty pair: NetO on /tmp/tty90, the terminal on /tmp/tty91.
 */
public class NetOTransferTest {
	static Process socat;
	static NetO neto;
	/**
	 * Listeners add to these lists from NetO's threads while tests read them, hence synchronized
	 * lists; iterating still needs the list's lock, as hasMessage takes it.
	 */
	static final List<ProtocolMessageEvent> messages=Collections.synchronizedList(new ArrayList<ProtocolMessageEvent>());
	static final List<ProgressEvent> progress=Collections.synchronizedList(new ArrayList<ProgressEvent>());
	static final List<ShowPollEvent> polls=Collections.synchronizedList(new ArrayList<ShowPollEvent>());
	/**
	 * Processes of the current test, destroyed in endTerminals so that a failed test leaves none
	 * holding tty91.
	 */
	static final List<Process> terminals=new ArrayList<Process>();

	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	@BeforeClass
	public static void startLine() throws Exception {
		// raw and echo=0 keep the ptys from altering or echoing bytes, and link gives them fixed
		// names; the loop waits up to about five seconds for both links to appear.
		socat=new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/tty90", "pty,raw,echo=0,link=/tmp/tty91").inheritIO().start();
		for (int tries=0; tries<50 && !(new File("/tmp/tty90").exists() && new File("/tmp/tty91").exists()); tries++)
			Thread.sleep(100);
		neto=new NetO();
		neto.addProtocolMessageListener(messages::add);
		neto.addProgressListener(progress::add);
		neto.addShowPollListener(polls::add);
	}

	@AfterClass
	public static void endLine() {
		neto.Destroy();
		socat.destroy();
	}

	@Before
	public void clearEvents() {
		messages.clear();
		progress.clear();
		polls.clear();
	}

	@After
	public void endTerminals() {
		for (Process terminal : terminals)
			terminal.destroy();
		terminals.clear();
	}

	static Process terminal(String... args) throws Exception {
		List<String> command=new ArrayList<String>();
		// Runs the single source file with the current JVM's launcher; the first argument is the
		// terminal's end of the pair, and the rest are the id, the mode and the files or folder.
		Collections.addAll(command, System.getProperty("java.home")+"/bin/java", "stubs/MobileTerminal.java", "/tmp/tty91");
		Collections.addAll(command, args);
		Process terminal=new ProcessBuilder(command).inheritIO().start();
		terminals.add(terminal);
		return terminal;
	}

	// until the run has ended and NetO has let go of the port
	static void waitForEnd() throws Exception {
		// Gives a run up to about 30 seconds, after which the assert fails a run still going; the
		// second loop then allows up to five seconds for the port to be released, so the next run
		// can open it.
		for (int tries=0; tries<300 && neto.IsProtocolRunning()==NetOReturn.OK.toInt(); tries++)
			Thread.sleep(100);
		assertEquals(NetOReturn.PROTOCOL_NOT_RUNNING.toInt(), neto.IsProtocolRunning());
		for (int tries=0; tries<50 && portOwned(); tries++)
			Thread.sleep(100);
	}

	static boolean portOwned() {
		try {
			return CommPortIdentifier.getPortIdentifier("/tmp/tty90").isCurrentlyOwned();
		} catch (NoSuchPortException ex) {	// while the port closes
			return true;
		}
	}

	/**
	 * Matches on the code, a piece of the text and the port name, which NetO reports as tty90
	 * rather than /tmp/tty90.
	 */
	static boolean hasMessage(int msgcode, String message) {
		synchronized (messages) {
			for (ProtocolMessageEvent e : messages)
				if (e.getMsgcode()==msgcode && e.getMessage().contains(message) && e.getPort().equals("tty90"))
					return true;
		}
		return false;
	}

	File file(String name, int length) throws Exception {
		byte[] data=new byte[length];
		for (int index=0; index<length; index++)
			data[index]=(byte) (index*7);	// holds DLE (0x10) and ETX bytes
		return file(name, data);
	}

	File file(String name, byte[] data) throws Exception {
		File file=folder.newFile(name);
		Files.write(file.toPath(), data);
		return file;
	}

	static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The terminal is started sending before NetO starts the download; both NetO's run and the
	 * terminal process must end before returning.
	 */
	void download(String id, File dir, short down_type, File... files) throws Exception {
		List<String> args=new ArrayList<String>();
		Collections.addAll(args, id, "send");
		for (File file : files)
			args.add(file.getPath());
		Process terminal=terminal(args.toArray(new String[0]));
		// Download only starts the run and answers at once; the transfer goes on in the background
		// until waitForEnd sees it stop.
		assertEquals(NetOReturn.OK.toInt(), neto.Download(id, dir.getPath(), down_type));
		waitForEnd();
		terminal.waitFor();
	}

	@Test
	public void serialPorts() {
		// Listed names leave out the /tmp/ folder.
		assertTrue(neto.GetSerialPortList().contains("tty90"));
		// tty80 does not exist and leaves the port at /tmp/tty90; TTY90 shows that names match
		// regardless of case, and the getter gives the full path.
		neto.setSerial_port("tty80");
		assertEquals("/tmp/tty90", neto.getSerial_port());
		neto.setSerial_port("TTY90");
		assertEquals("/tmp/tty90", neto.getSerial_port());
	}

	@Test
	public void downloadTwoFilesWithListeners() throws Exception {
		// big is two maximum packages plus 100 bytes, so it must span several packages.
		File big=file("big.bin", neto.GetMaxPackageLength()*2+100), small=file("small.txt", 10), dir=folder.newFolder();
		download("T1", dir, NetO.DOWN_NEW, big, small);
		assertArrayEquals(bytes(big), bytes(new File(dir, "big.bin")));
		assertArrayEquals(bytes(small), bytes(new File(dir, "small.txt")));

		// The total is big's length plus small's 10 bytes.
		assertTrue(hasMessage(2000, "Receiving 2 files, with a total of "+(big.length()+10)+" bytes"));
		assertTrue(hasMessage(2040, "Receiving file small.txt complete"));
		assertEquals("T1", polls.get(0).getTerminal_id());
		assertEquals("tty90", polls.get(0).getPort());
		// The event before the last must show both the file and the whole run at 100%.
		ProgressEvent last=progress.get(progress.size()-2);
		assertEquals(100, last.getCurrent_percent());
		assertEquals(100, last.getTotal_percent());
	}

	@Test
	public void downloadTypesOfAFileThatIsThere() throws Exception {
		File small=file("small.txt", 10), dir=folder.newFolder();
		byte[] twice=new byte[20];
		System.arraycopy(bytes(small), 0, twice, 0, 10);
		System.arraycopy(bytes(small), 0, twice, 10, 10);
		// This first run creates small.txt, which the next three runs find already there.
		download("T1", dir, NetO.DOWN_NEW, small);

		// DOWN_NEW with the name taken keeps the old file and writes the copy as small.000.
		download("T1", dir, NetO.DOWN_NEW, small);
		assertArrayEquals(bytes(small), bytes(new File(dir, "small.000")));
		// DOWN_APPEND adds the 10 bytes to small.txt, giving the 20 bytes of twice.
		download("T1", dir, NetO.DOWN_APPEND, small);
		assertArrayEquals(twice, bytes(new File(dir, "small.txt")));
		// DOWN_OVERWRITE replaces the 20 bytes with the 10 sent.
		download("T1", dir, NetO.DOWN_OVERWRITE, small);
		assertArrayEquals(bytes(small), bytes(new File(dir, "small.txt")));
	}

	@Test
	public void uploadTwoFiles() throws Exception {
		// fits in one package but for its DLEs, each sent twice: it takes two frames
		byte[] data=new byte[1121];
		// Bytes 1 to 1020 are DLE, so the 1121 bytes grow to 2141 once each DLE is doubled.
		Arrays.fill(data, 1, 1021, (byte) 16);
		File small=file("small.md", 10), dle=file("dle.bin", data), dir=folder.newFolder();
		Process terminal=terminal("T1", "receive", dir.getPath());
		assertEquals(NetOReturn.OK.toInt(), neto.Upload("T1", new String[] {small.getPath(), dle.getPath()}));
		waitForEnd();
		terminal.waitFor();
		// The receiving terminal stores the names in upper case.
		assertArrayEquals(bytes(small), bytes(new File(dir, "SMALL.MD")));
		assertArrayEquals(data, bytes(new File(dir, "DLE.BIN")));
		// 1131 is small's 10 bytes plus dle's 1121.
		assertTrue(hasMessage(2020, "Send 2 files, with a total of 1131 bytes"));
		assertTrue(hasMessage(1010, "Upload of file(s) complete!"));
	}

	@Test
	public void upDownload() throws Exception {
		File small=file("small.txt", 10), dir=folder.newFolder();
		Process terminal=terminal("T1", "send", small.getPath());
		// COM_BOTH asks for an upload and a download in one run; only the downloaded copy is
		// checked here.
		assertEquals(NetOReturn.OK.toInt(), neto.UpDownload("T1", new String[] {small.getPath()}, dir.getPath(), NetO.DOWN_NEW, NetO.COM_BOTH));
		waitForEnd();
		terminal.waitFor();
		assertArrayEquals(bytes(small), bytes(new File(dir, "small.txt")));
	}

	@Test
	public void pollListOfTwoTerminalsUntilStopped() throws Exception {
		File small=file("small.txt", 10), dir=folder.newFolder();
		// Each item needs a files array; these items only download, so it holds one empty name.
		String[] none={""};
		assertEquals(NetOReturn.OK.toInt(), neto.DeleteAllListItems());
		// T1 has no terminal answering, so its polls go unanswered while T2's terminal sends.
		assertEquals(NetOReturn.OK.toInt(), neto.AddToList("T1", none, dir.getPath(), NetO.DOWN_NEW, NetO.COM_DOWNLOAD));
		assertEquals(NetOReturn.OK.toInt(), neto.AddToList("T2", none, dir.getPath(), NetO.DOWN_NEW, NetO.COM_DOWNLOAD));
		Process terminal=terminal("T2", "send", small.getPath());
		assertEquals(NetOReturn.OK.toInt(), neto.StartListNeto());
		// While the list runs, a second start and clearing the list are both refused.
		assertEquals(NetOReturn.PROTOCOL_ALREADY_RUNNING.toInt(), neto.StartListNeto());
		assertEquals(NetOReturn.PROTOCOL_ALREADY_RUNNING.toInt(), neto.DeleteAllListItems());
		terminal.waitFor();
		// Waits up to five more seconds for the download message after the terminal process has
		// ended.
		for (int tries=0; tries<50 && !hasMessage(1000, "Download of file(s) complete!"); tries++)
			Thread.sleep(100);
		assertArrayEquals(bytes(small), bytes(new File(dir, "small.txt")));
		assertEquals(NetOReturn.OK.toInt(), neto.IsProtocolRunning());	// polling goes on

		// Stopping a list run is reported as message 140.
		neto.StopRunning();
		waitForEnd();
		assertTrue(hasMessage(140, "ERROR user terminated NetO"));
		boolean t1=false, t2=false;
		synchronized (polls) {
			for (ShowPollEvent e : polls){
				t1|=e.getTerminal_id().equals("T1");
				t2|=e.getTerminal_id().equals("T2");
			}
		}
		// Both ids must have been polled, so the list was cycled through.
		assertTrue(t1 && t2);
	}

	@Test
	public void irdaDongles() throws Exception {
		File small=file("small.txt", 10), dir=folder.newFolder();
		try {
			neto.setIrda_device(NetO.IRDA_PARALLAX_LITELINK);
			// The start fails at once with message 60, before anything is sent.
			neto.setBaud_rate(4800);	// a speed the LiteLink lacks
			assertEquals(NetOReturn.PROTOCOL_CANNOT_START.toInt(), neto.Download("T1", dir.getPath(), NetO.DOWN_NEW));
			assertTrue(hasMessage(60, "ERROR initializing IRDA adapter"));
			waitForEnd();

			neto.setIrda_device(NetO.IRDA_TEKRAM);
			neto.setBaud_rate(19200);
			// tty90's far end is read directly here, before any terminal opens it, to see the
			// first bytes NetO writes.
			try (FileInputStream line=new FileInputStream("/tmp/tty91")) {
				line.read(new byte[line.available()]);	// what earlier runs left on the line
				assertEquals(NetOReturn.OK.toInt(), neto.Download("T1", dir.getPath(), NetO.DOWN_NEW));
				assertEquals(0x13, line.read());	// the control byte for 19200
				assertEquals('P', line.read());	// then the first poll
			}
			Process terminal=terminal("T1", "send", small.getPath());
			waitForEnd();
			terminal.waitFor();
			assertArrayEquals(bytes(small), bytes(new File(dir, "small.txt")));
		} finally {
			// Puts the shared instance back to no dongle even on failure, so later tests run
			// without one.
			neto.setIrda_device(NetO.IRDA_NONE);
		}
	}

	@Test
	public void cEventListener() throws Exception {
		// The example loads .\NetO.dll from the working folder; on Linux that is a file whose name
		// holds the backslash.
		File small=file("small.txt", 10), dir=folder.newFolder(), library=new File(".\\NetO.dll");
		String jdk=System.getProperty("java.home");
		try {
			// Builds example/NetO.c against the JDK's JNI headers; a non-zero exit from gcc fails
			// the test.
			assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-I"+jdk+"/include", "-I"+jdk+"/include/linux",
				"-o", library.getPath(), "example/NetO.c").inheritIO().start().waitFor());
			Process terminal=terminal("T1", "send", small.getPath());
			// The example runs in its own JVM on the same class path, with -c so its events go to
			// the C handlers; the property makes RXTX list the pty as a serial port.
			Process example=new ProcessBuilder(jdk+"/bin/java", "-cp", System.getProperty("java.class.path"), "-Dgnu.io.rxtx.SerialPorts=/tmp/tty90",
				"example/NetOExample.java", "-c", "/tmp/tty90", "T1", "download", dir.getPath()).redirectErrorStream(true).start();
			// With \A as delimiter, next() reads all the output, so this blocks until the example
			// closes it.
			String output=new Scanner(example.getInputStream()).useDelimiter("\\A").next();
			terminal.waitFor();
			assertTrue(output, output.contains("C ShowPoll T1 on port 90"));
			assertTrue(output, output.contains("C ProtocolMessage 2040 Receiving file small.txt complete, ends protocol 1, on port 90"));
			assertTrue(output, output.contains("C Progress 100% of the file, 100% of all, on port 90"));
			assertArrayEquals(bytes(small), bytes(new File(dir, "small.txt")));

			// a start that fails at once, its message going to C, then to the Java listeners again
			neto.setIrda_device(NetO.IRDA_PARALLAX_LITELINK);
			neto.setBaud_rate(4800);
			neto.addCEventListener();
			assertEquals(NetOReturn.PROTOCOL_CANNOT_START.toInt(), neto.Download("T1", dir.getPath(), NetO.DOWN_NEW));
			// While the C listener is added, the message does not reach the Java listeners.
			assertFalse(hasMessage(60, "ERROR initializing IRDA adapter"));
			neto.removeCEventListener();
			assertEquals(NetOReturn.PROTOCOL_CANNOT_START.toInt(), neto.Download("T1", dir.getPath(), NetO.DOWN_NEW));
			assertTrue(hasMessage(60, "ERROR initializing IRDA adapter"));
		} finally {
			library.delete();
			neto.setIrda_device(NetO.IRDA_NONE);
			// Restores the shared instance's dongle and speed for the tests that follow.
			neto.setBaud_rate(19200);
		}
	}

	@Test
	public void pollTimeoutEndsARunWithNoAnswer() throws Exception {
		// No terminal answers T9, so the 500 ms poll timeout must end the run with message 300.
		neto.setPoll_timeout(500);
		try {
			assertEquals(NetOReturn.OK.toInt(), neto.Download("T9", folder.getRoot().getPath(), NetO.DOWN_NEW));
			waitForEnd();
		} finally {
			neto.setPoll_timeout(-1);
		}
		assertTrue(hasMessage(300, "ERROR polling timeout occurred"));
	}
}
