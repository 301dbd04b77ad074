/*
 * Checks that looking up an event the current state handles returns that transition's action and
 * moves the state, that an unhandled or unknown event returns the default action and leaves the
 * state as it is, and that the machine can return to its begin state.
 */
package std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class STDTest {
	/**
	 * Its run does nothing, so the test tells the actions apart only by identity through
	 * assertSame.
	 */
	private static class Action extends StateAction {
		public void run() {
		}
	}

	@Test
	public void transitionsAndDefaultAction() {
		Action default_action=new Action(), open=new Action(), close=new Action();
		STD std=new STD(2, default_action, 0);
		std.AddTransition(0, 1, 1, open);
		std.AddTransition(1, 2, 0, close);

		assertSame(default_action, std.LookUp(2));	// state 0 does not handle event 2
		assertEquals(0, std.GetState());
		assertSame(open, std.LookUp(1));
		assertEquals(1, std.GetState());
		assertSame(default_action, std.LookUp(99));	// an event made on the fly
		assertEquals(1, std.GetState());
		std.GotoBeginState();
		assertEquals(0, std.GetState());
	}
}
