/*
 * Drives one start of program A through settings at node 4, in name order on shared state: the
 * vibration toggle in memory and in the record, a confirmed reset at node 31 that returns the
 * saved picker cell to 0, and the pause overlay shown while the canvas is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Settings (node 4): a saved toggle, the confirmed reset, and the pause overlay. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramASettingsTest extends ProgramATest {

	static boolean vibration() throws Exception {
		return (Boolean) Phone.get(GameMain.class, "vibrateOn");
	}

	/** Flips the in-memory value, then lets loader step 2 read the saved record over it. */
	static boolean savedVibration() throws Exception {
		Field field = GameMain.class.getDeclaredField("vibrateOn");
		field.setAccessible(true);
		// Flipping first means the expected value can only come back if loader step 2 reads the
		// record over the flip.
		field.set(null, !vibration());
		GameMain.runLoadStep(2);
		return vibration();
	}

	@Test
	public void a_toggleChangesAndIsSaved() throws Exception {
		startAndAnswerPrompts();
		choose(4);
		assertTrue(vibration());
		choose(103);
		assertFalse("toggled", vibration());
		assertFalse("and saved", savedVibration());
		int row = selection();
		// RIGHT toggles the row itself, so the value flips back on and the selection does not
		// move.
		Phone.tap(Phone.RIGHT);
		assertTrue("right toggles the row in place", vibration());
		assertEquals(row, selection());
		assertTrue(savedVibration());
		Phone.tap(Phone.RIGHT_SOFT);
	}

	@Test
	public void b_confirmedResetReturnsToCellZero() throws Exception {
		choose(350);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.SELECT);
		Phone.waitUntil("the menu after the commit", () -> GameMain.gameState == 2);
		assertEquals(1, GameView.savedIndex);
		choose(4);
		choose(31);
		assertEquals("the reset question", 31, top());
		Phone.tap(Phone.SELECT);
		Phone.waitUntil("the menu after the reset", () -> GameMain.gameState == 2);
		assertEquals(0, GameView.savedIndex);
		assertEquals(4, top());
		// Set to 1 so a 0 after loader step 2 proves the reset was saved.
		GameView.savedIndex = 1;
		GameMain.runLoadStep(2);
		assertEquals("saved", 0, GameView.savedIndex);
	}

	@Test
	public void c_hidingOpensThePauseOverlayAndKey8ClosesIt() throws Exception {
		Display display = GameMain.midlet.display;
		Object game = display.getCurrent();
		// Showing a blank canvas hides the game's; the wait below checks that the overlay flag
		// turns on.
		display.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		Phone.waitUntil("the pause overlay", () -> (Boolean) Phone.get(GameMain.class, "overlayOpen"));
		display.setCurrent((Canvas) game);
		Thread.sleep(200);
		int row = selection();
		Phone.tap(Phone.DOWN);
		assertEquals("keys are swallowed while paused", row, selection());
		// '8' is key code 56, the keypad 8 that Canvas defines as KEY_NUM8.
		Phone.tap('8');
		assertFalse((Boolean) Phone.get(GameMain.class, "overlayOpen"));
		Phone.tap(Phone.DOWN);
		assertEquals((row + 1) % GameMain.nodeItemCounts[top()], selection());
	}
}
