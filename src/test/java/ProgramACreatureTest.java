/*
 * Drives one start of program A through the creature screen, game state 3, in name order on shared
 * emulator state: a first Continue, a slot that animates and shakes while SELECT is held, a second
 * slot that asks for a name, and an exit from the exit page without a link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The creature screen (GameView, state 3) opened from the slot list, shaken and left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramACreatureTest extends ProgramATest {

	static int mode() throws Exception {
		return (Integer) Phone.get(GameView.class, "mode");
	}

	@Test
	public void a_continueOnAFirstStartThenOkAtOnceGoesOnToIdle() throws Exception {
		startAndAnswerPrompts();
		// The loop thread is fetched before the taps so the test can check it is still running
		// afterwards.
		Thread loop = (Thread) Phone.get(GameMain.class, "gameLoop");
		choose(109);
		Phone.tap(Phone.SELECT);
		Phone.waitUntil("the idle mode", () -> mode() == 10);
		assertTrue("the loop runs", loop.isAlive());
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("back to the menu", 2, GameMain.gameState);
	}

	@Test
	public void b_slotOpensTheCreatureWhichAnimatesShakesWhileHeldAndGoesBack() throws Exception {
		choose(302);
		assertEquals(14, top());
		choose(1000);
		assertEquals("the creature screen", 3, GameMain.gameState);

		Set<String> frames = new HashSet<>();
		// Ten samples 60 ms apart span about twelve 50 ms frames; more than three distinct id/step
		// pairs show the frames move.
		for (int i = 0; i < 10; i++) {
			frames.add(Phone.get(GameView.class, "frameId") + "/" + Phone.get(GameView.class, "frameStep"));
			Thread.sleep(60);
		}
		assertTrue("it animates: " + frames, frames.size() > 3);

		Phone.waitUntil("the prompt (mode 10)", () -> mode() == 10);
		Phone.press(Phone.SELECT);
		// 600 ms of holding is about twelve frames, long enough for the counter to pass 5 while
		// the mode stays 25.
		Thread.sleep(600);
		assertEquals("held: the shake", 25, mode());
		assertTrue("the shake goes on while held", (Integer) Phone.get(GameView.class, "counter") > 5);
		Phone.release(Phone.SELECT);
		long released = System.currentTimeMillis();
		Phone.waitUntil("the shake to end", () -> mode() != 25);
		assertTrue("it ends on the release, not at the 8 s limit", System.currentTimeMillis() - released < 5000);
		assertEquals("an answer shows", 30, mode());

		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("back to the menu", 2, GameMain.gameState);
		assertEquals(0, top());
	}

	@Test
	public void c_secondSlotAsksTheNameFirst() throws Exception {
		choose(302);
		choose(1001);
		assertEquals("the name editor", 27, top());
		// Key 7 gives P on its first tap.
		type("7");
		Phone.tap(Phone.SELECT);
		assertEquals("P", GameView.playerName);
		assertEquals("then the creature", 3, GameMain.gameState);
	}

	@Test
	public void z_backOnTheExitPageExitsWithoutALink() throws Exception {
		// Leaves the creature screen first, so row 107 is chosen from the start menu.
		Phone.tap(Phone.RIGHT_SOFT);
		choose(107);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitUntil("the program to end", () -> !GameMain.running);
		assertFalse("no link opened", GameMain.wapRequested);
	}
}
