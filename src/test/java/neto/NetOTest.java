/*
 * Tests NetO's poll list and line setters, none of which opens a port. List calls answer with
 * NetOReturn codes and are checked item by item. Each setter, given a value outside what it
 * allows, keeps the value it had. Both list tests leave the list empty, so their order does not
 * matter.
 */
package neto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.io.SerialPort;

import org.junit.Test;

/**
 * The poll list and the line settings, which need no terminal.
 */
public class NetOTest {
	/**
	 * One instance is shared by all tests, so the list and settings carry over from one test to
	 * the next.
	 */
	private static final NetO neto=new NetO();
	private static final String DIR=System.getProperty("java.io.tmpdir");

	@Test
	public void pollList() {
		String[] files={"a.txt"};
		assertEquals(NetOReturn.OK.toInt(), neto.DeleteAllListItems());
		// An empty list cannot be started.
		assertEquals(NetOReturn.NO_ITEMS_AVAILABLE.toInt(), neto.StartListNeto());
		assertEquals(NetOReturn.OK.toInt(), neto.AddToList("T2", files, DIR, NetO.DOWN_NEW, NetO.COM_BOTH));
		// Inserting at 0 puts T1 ahead of T2, so T2 is now at index 1.
		assertEquals(NetOReturn.OK.toInt(), neto.InsertToList(0, "T1", files, DIR, NetO.DOWN_APPEND, NetO.COM_UPLOAD));
		assertEquals(2, neto.GetNumberOfListItems());

		// One-element arrays serve as out parameters that GetListItem fills.
		String[] id=new String[1], rcv_dir=new String[1];
		String[][] got_files=new String[1][];
		short[] down_type=new short[1], com_type=new short[1];
		assertEquals(NetOReturn.OK.toInt(), neto.GetListItem(1, id, got_files, rcv_dir, down_type, com_type));
		assertEquals("T2", id[0]);
		assertArrayEquals(files, got_files[0]);
		assertEquals(DIR, rcv_dir[0]);
		assertEquals(NetO.DOWN_NEW, down_type[0]);
		assertEquals(NetO.COM_BOTH, com_type[0]);
		// Valid indexes run from 0 to size-1, so with two items both 2 and -1 are refused.
		assertEquals(NetOReturn.LISTNUM_OUT_OF_RANGE.toInt(), neto.GetListItem(2, id, got_files, rcv_dir, down_type, com_type));
		assertEquals(NetOReturn.LISTNUM_OUT_OF_RANGE.toInt(), neto.GetListItem(-1, id, got_files, rcv_dir, down_type, com_type));

		// Removing index 0 leaves T2 alone at index 0, so index 1 is now out of range.
		assertEquals(NetOReturn.OK.toInt(), neto.DeleteListItem(0));
		assertEquals(NetOReturn.LISTNUM_OUT_OF_RANGE.toInt(), neto.DeleteListItem(1));
		assertEquals(NetOReturn.OK.toInt(), neto.GetListItem(0, id, got_files, rcv_dir, down_type, com_type));
		assertEquals("T2", id[0]);
		assertEquals(NetOReturn.OK.toInt(), neto.DeleteAllListItems());
		assertEquals(0, neto.GetNumberOfListItems());
	}

	@Test
	public void pollListRefusesWrongItems() {
		String[] files={"a.txt"};
		assertEquals(NetOReturn.LISTNUM_OUT_OF_RANGE.toInt(), neto.InsertToList(-1, "T1", files, DIR, NetO.DOWN_NEW, NetO.COM_BOTH));
		// Insert accepts an index up to the list size, which appends, so size+1 is the first one
		// refused.
		assertEquals(NetOReturn.LISTNUM_OUT_OF_RANGE.toInt(), neto.InsertToList(neto.GetNumberOfListItems()+1, "T1", files, DIR, NetO.DOWN_NEW, NetO.COM_BOTH));
		assertEquals(NetOReturn.ID_NOT_SET.toInt(), neto.AddToList("", files, DIR, NetO.DOWN_NEW, NetO.COM_BOTH));
		// A seven-character id is refused as well as an empty one.
		assertEquals(NetOReturn.ID_NOT_SET.toInt(), neto.AddToList("1234567", files, DIR, NetO.DOWN_NEW, NetO.COM_BOTH));
		assertEquals(NetOReturn.RCVDIR_NOT_FILLED_IN.toInt(), neto.AddToList("T1", files, "", NetO.DOWN_NEW, NetO.COM_BOTH));
		// The receive folder must exist; a non-empty path alone is not enough.
		assertEquals(NetOReturn.RCVDIR_NOT_FILLED_IN.toInt(), neto.AddToList("T1", files, DIR+"/no such folder", NetO.DOWN_NEW, NetO.COM_BOTH));
		assertEquals(NetOReturn.DOWNTYPE_NOT_PROPERLY.toInt(), neto.AddToList("T1", files, DIR, (short) 3, NetO.COM_BOTH));
		assertEquals(NetOReturn.COMTYPE_PARAM_NOT_SET.toInt(), neto.AddToList("T1", files, DIR, NetO.DOWN_NEW, (short) -1));
		assertEquals(NetOReturn.FILES_PARAM_NOT_SET.toInt(), neto.Upload("T1", new String[0]));
		// None of the refused calls may have added an item.
		assertEquals(0, neto.GetNumberOfListItems());
	}

	@Test
	public void eventsMadeOnTheFlyComePastEscape() {
		// A NetOEvents made at run time must get a number above ESCAPE's.
		assertTrue(new NetOEvents("Timeout exceeded").toInt() > NetOEvents.ESCAPE.toInt());
	}

	@Test
	public void lineSettingsKeepOnlyAllowedValues() {
		// Each pair sets an allowed value, then a refused one; the getter must still give the
		// first.
		neto.setBaud_rate(4800);
		neto.setBaud_rate(14400);
		assertEquals(4800, neto.getBaud_rate());

		neto.setData_bits(7);
		neto.setData_bits(6);
		assertEquals(7, neto.getData_bits());

		neto.setParity_bits(SerialPort.PARITY_EVEN);
		neto.setParity_bits(SerialPort.PARITY_MARK);
		assertEquals(SerialPort.PARITY_EVEN, neto.getParity_bits());

		// 0, 1 and 2 map to RXTX's STOPBITS_1, STOPBITS_1_5 and STOPBITS_2, and 3 leaves
		// STOPBITS_2 in place.
		neto.setStop_bits(0);
		assertEquals(SerialPort.STOPBITS_1, neto.getStop_bits());
		neto.setStop_bits(1);
		assertEquals(SerialPort.STOPBITS_1_5, neto.getStop_bits());
		neto.setStop_bits(2);
		neto.setStop_bits(3);
		assertEquals(SerialPort.STOPBITS_2, neto.getStop_bits());

		// Poll speed is kept within 50 to 100000, both ends included.
		neto.setPoll_speed(50);
		neto.setPoll_speed(49);
		assertEquals(50, neto.getPoll_speed());
		neto.setPoll_speed(100000);
		neto.setPoll_speed(100001);
		assertEquals(100000, neto.getPoll_speed());

		// Any negative timeout is stored as -1.
		neto.setPoll_timeout(-5);
		assertEquals(-1, neto.getPoll_timeout());

		// 0 is refused, so the delay stays at 1 or more.
		neto.setRxtx_delay(1);
		neto.setRxtx_delay(0);
		assertEquals(1, neto.getRxtx_delay());

		// Package length is kept within 10 to 4200, both ends included.
		neto.SetMaxPackageLength(10);
		neto.SetMaxPackageLength(9);
		assertEquals(10, neto.GetMaxPackageLength());
		neto.SetMaxPackageLength(4200);
		neto.SetMaxPackageLength(4201);
		assertEquals(4200, neto.GetMaxPackageLength());
	}
}
