/*
 * Follows one start of program A in name order on shared state: splash frames in state 0, the
 * loader in state 1 up to progress 10, the first-run bank and music prompts in state 2, menu moves
 * with the sliding cursor, and the exit page, whose SELECT opens a link and ends the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Program A from its start, through its menus, to its exit: one start of AppMidlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramAStartTest extends ProgramATest {

	@Test
	public void a_splashThenLoadingThenFirstRunPrompts() throws Exception {
		Phone.start("AppMidlet");
		Phone.waitUntil("the splash", () -> GameMain.gameState == 0);
		Phone.waitUntil("the second splash frame", () -> GameMain.frameIndex == 1);
		Phone.waitUntil("loading", () -> GameMain.gameState == 1);
		Set<Integer> progress = new TreeSet<>();
		// Sampling every 5 ms, ten times a 50 ms frame, sees the progress at several values; at
		// least three show it climbs step by step instead of jumping to 10.
		while (GameMain.gameState == 1) {
			progress.add(GameMain.loadProgress);
			Thread.sleep(5);
		}
		assertTrue("the loading bar climbs: " + progress, progress.size() >= 3);
		assertEquals(10, GameMain.loadProgress);
		assertEquals(2, GameMain.gameState);

		short[] nodeTypes = (short[]) Phone.get(GameMain.class, "nodeTypes");
		assertEquals("first run: the bank chooser", Phone.get(GameMain.class, "newGameNode"), top());
		assertEquals(1, nodeTypes[top()]);
		// DOWN then SELECT picks row 1, so both the level and the bank become 1.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		assertEquals("bank of the chosen row", 1, GameMain.levelIndex);
		assertEquals(1, GameMain.currentBank);
		assertEquals("then the music prompt", Phone.get(GameMain.class, "musicPromptNode"), top());
		Phone.tap(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(GameMain.class, "musicOn"));
		assertEquals("then the start menu", 0, top());
	}

	@Test
	public void b_keysMoveThroughMenusAndTheCursorFollows() throws Exception {
		long ticks = (Long) Phone.get(GameMain.class, "frameTicks");
		Thread.sleep(200);
		assertTrue("the cursor animates", (Long) Phone.get(GameMain.class, "frameTicks") > ticks);

		assertEquals(0, selection());
		// Held down: the row moves and the cursor slides (scrollDir 1) during the hold, and only
		// one row has passed once the slide ends.
		Phone.press(Phone.DOWN);
		Phone.waitUntil("the next row", () -> selection() == 1);
		assertEquals("the cursor slides with the selection", 1, Phone.get(GameMain.class, "scrollDir"));
		Phone.release(Phone.DOWN);
		Phone.waitUntil("the cursor slide to end", () -> (Integer) Phone.get(GameMain.class, "scrollDir") == 0);
		assertEquals("a short press moves one row", 1, selection());
		Phone.tap(Phone.DOWN);
		assertEquals(2, selection());
		// The release comes straight after the press; GameLoop handles it only once a frame step
		// after the press's own has run, so the row still moves from 2 to 1.
		Phone.press(Phone.UP);
		Phone.release(Phone.UP);
		Thread.sleep(300);
		assertEquals("a press and its release back to back move one row", 1, selection());

		choose(4);
		assertEquals("a row's node is pushed", 4, top());
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("back", 0, top());
	}

	@Test
	public void z_exitShowsTheLinkPageAndOpensTheChosenLink() throws Exception {
		choose(107);
		short[] nodeTypes = (short[]) Phone.get(GameMain.class, "nodeTypes");
		assertEquals("the exit page", 55, nodeTypes[top()]);
		assertTrue(GameMain.running);
		Phone.tap(Phone.SELECT);
		Phone.waitUntil("the program to end", () -> !GameMain.running);
		assertTrue("the link is opened", GameMain.wapRequested);
		assertEquals(-1, GameMain.gameState);
	}
}
