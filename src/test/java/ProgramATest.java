import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Shared steps of the program A tests: each test class is one start of AppMidlet (one JVM), and
 * these helpers answer its first-run prompts and walk its menus with the emulator's keys.
 */
public abstract class ProgramATest {
	static short top() throws Exception {
		return (Short) Phone.call(GameMain.class, "currentNode");
	}

	static int selection() throws Exception {
		return GameMain.nodeSelection[top()];
	}

	/** Starts the program and waits for the menus. */
	static void startToMenus() throws Exception {
		Phone.start("AppMidlet");
		Phone.waitUntil("menus", () -> GameMain.gameState == 2);
	}

	/** Starts the program and answers the first-run prompts: bank 0, no music. */
	static void startAndAnswerPrompts() throws Exception {
		startToMenus();
		Phone.tap(Phone.SELECT);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("start menu", 0, top());
	}

	/** Row of the node on top whose row code is code. */
	static int rowOf(int code) throws Exception {
		short node = top();
		for (int i = 0; i < GameMain.nodeItemCounts[node]; i++) {
			if (GameMain.nodeItemTypes[node][i] == code) return i;
		}
		throw new AssertionError("no row " + code + " in node " + node);
	}

	/** Moves the selection with DOWN taps to row, one row a tap. */
	static void moveTo(int row) throws Exception {
		short node = top();
		for (int n = 0; selection() != row; n++) {
			assertTrue("row " + row + " of node " + node + " not reached", n < GameMain.nodeItemCounts[node]);
			int before = selection();
			Phone.tap(Phone.DOWN);
			assertEquals("a DOWN tap moves one row", (before + 1) % GameMain.nodeItemCounts[node], selection());
		}
	}

	/** Chooses the row with that code on the node on top. */
	static void choose(int code) throws Exception {
		moveTo(rowOf(code));
		Phone.tap(Phone.SELECT);
	}

	/** Types with multi-tap: each character is a key tap; a space waits until the next tap starts a new letter. */
	static void type(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			if (c == ' ') Phone.waitUntil("the letter to settle", () -> (Integer) Phone.get(GameMain.class, "idleCount") >= 12);
			else Phone.tap(c);
		}
	}
}
