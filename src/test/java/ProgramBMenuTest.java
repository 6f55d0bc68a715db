/*
 * Drives one started copy of program B from start to exit, so each test depends on the screen and
 * data the previous one leaves. The first test follows the splash, the loading count, the
 * first-run bank chooser and the music prompt. Later tests move through menus, open a creature
 * slot, change the creature with the picker, and reset it. Every test before the last one ends on
 * the start menu (node 0), and the last one closes the program through the exit page's link.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Program B from its start to its exit: one program start, the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramBMenuTest extends ProgramBBaseTest {

	@Test
	public void a1StartShowsSplashLoadingAndPrompts() throws Exception {
		// Samples the canvas every 5 ms until state 2, noting each state change once, the splash
		// frames seen in state 0 and the progress values seen in state 1.
		Phone.start("GameMidlet");
		List<Integer> states = new ArrayList<>();
		Set<Integer> frames = new HashSet<>();
		List<Integer> progress = new ArrayList<>();
		while (GameCanvas.screenState != 2) {
			int state = GameCanvas.screenState;
			// Appends only when the state differs from the last entry, so [0, 1] means splash then
			// loading with no return to the splash.
			if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
			if (state == 0) frames.add(GameCanvas.currentFrame);
			int p = GameCanvas.loadProgress;
			if (state == 1 && (progress.isEmpty() || progress.get(progress.size() - 1) != p)) progress.add(p);
			Thread.sleep(5);
		}
		assertEquals(Arrays.asList(0, 1), states);
		assertEquals("the three splash frames of /s", new HashSet<>(Arrays.asList(0, 1, 2)), frames);
		// Sampling can skip values but must never see one repeat or fall; the last value seen is
		// 10.
		for (int i = 1; i < progress.size(); i++) assertTrue("progress rises: " + progress, progress.get(i) > progress.get(i - 1));
		assertEquals(10, (int) progress.get(progress.size() - 1));

		// first run: the bank chooser (one row a bank) over the music prompt
		assertEquals(1, typeOf(top()));
		// The bank chooser gets one row per bank, so two rows means two banks.
		assertEquals(2, GameCanvas.optionCounts[top()]);
		// DOWN then SELECT takes row 1, so bank 1 is chosen and the music prompt (node 5) follows.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		waitTop(5);
		assertEquals(1, GameCanvas.savedLevel);
		RecordStore store = RecordStore.openRecordStore("FUTRZAK2", false);
		// Reads the record with the highest ID so far, which holds a boolean, a byte and then the
		// bank number.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
		store.closeRecordStore();
		record.readBoolean();
		record.readByte();
		assertEquals("the bank is saved", 1, record.readInt());
		// The right soft key answers the music prompt with silence, so music stays off.
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
		assertFalse((Boolean) Phone.get(GameCanvas.class, "musicOn"));
	}

	@Test
	public void b2KeysMoveThroughMenusWithAnAnimatedCursor() throws Exception {
		long frame = (Long) Phone.get(GameCanvas.class, "frameCounter");
		Thread.sleep(200);
		// The frame counter keeps rising with no key pressed, so the idle cursor keeps animating.
		assertTrue("idle cursor animates", (Long) Phone.get(GameCanvas.class, "frameCounter") > frame);
		assertEquals(0, GameCanvas.selectedIndex[0]);

		Phone.press(Phone.DOWN);
		Phone.waitUntil("row 1", () -> GameCanvas.selectedIndex[0] == 1);
		Phone.release(Phone.DOWN);
		Set<Integer> steps = new HashSet<>();
		while ((Integer) Phone.get(GameCanvas.class, "selectionMove") == 1) steps.add((Integer) Phone.get(GameCanvas.class, "selectionFrame"));
		assertTrue("cursor steps through its move animation: " + steps, steps.size() >= 3);
		Thread.sleep(200);
		assertEquals("a short tap moves one row", 1, GameCanvas.selectedIndex[0]);

		Phone.press(Phone.UP);
		Phone.release(Phone.UP);
		// Press and release with no pause between them still move exactly one row.
		Thread.sleep(300);
		assertEquals("a press and its release back to back move one row", 0, GameCanvas.selectedIndex[0]);
		Phone.tap(Phone.UP);
		assertEquals("up from the first row wraps to the last", GameCanvas.optionCounts[0] - 1, GameCanvas.selectedIndex[0]);
		// Row code 4 opens Settings, and that node's back action returns to the start menu.
		choose(4);
		waitTop(4);
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
	}

	@Test
	public void b4ContinueOnAFirstStartThenOkAtOnceGoesOnToIdle() throws Exception {
		Thread loop = (Thread) Phone.get(GameCanvas.class, "gameLoop");
		// Code 109 is the Continue row; on this first start it must reach the creature's idle
		// state 10 while the loop thread stays alive.
		choose(109);
		Phone.tap(Phone.SELECT);
		Phone.waitUntil("the idle state", () -> slotState() == 10);
		assertTrue("the loop runs", loop.isAlive());
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
	}

	@Test
	public void c3SlotOpensAndTheCreatureShakesWhileSelectIsHeld() throws Exception {
		// Code 302 opens the slot list, which has four rows while there are no user records; code
		// 1002 opens slot 2.
		choose(302);
		waitTop(14);
		assertEquals(4, GameCanvas.optionCounts[14]);
		choose(1002);
		Phone.waitUntil("creature screen", () -> GameCanvas.screenState == 3);
		assertEquals(2, Phone.get(SlotGame.class, "stage"));
		Set<String> looks = new HashSet<>();
		// 50 samples taken 20 ms apart, about a second in all, must show at least five
		// sprite/frame pairs.
		for (int i = 0; i < 50; i++, Thread.sleep(20)) looks.add(Phone.get(SlotGame.class, "spriteId") + "/" + Phone.get(SlotGame.class, "frame"));
		assertTrue("creature animates: " + looks, looks.size() >= 5);

		Phone.waitUntil("prompt", () -> slotState() == 10);
		Phone.press(Phone.SELECT);
		// Holding SELECT keeps state 25. The timer sampled 300 ms apart must be above zero and
		// rising, and only the release brings state 30.
		Phone.waitUntil("shake", () -> slotState() == 25);
		Thread.sleep(300);
		int timer = (Integer) Phone.get(SlotGame.class, "timer");
		Thread.sleep(300);
		assertEquals(25, slotState());
		assertTrue("shaking while held", (Integer) Phone.get(SlotGame.class, "timer") > timer && timer > 0);
		Phone.release(Phone.SELECT);
		Phone.waitUntil("answer after release", () -> slotState() == 30);
		home();
	}

	@Test
	public void d6PickerChangesTheCreatureAndResetReturnsToCellZero() throws Exception {
		// The creature's colours are copied before the picker changes them, for later comparison.
		int[] cellZero = SpriteRenderer.spriteColors[1].clone();
		choose(350);
		Phone.waitUntil("picker", () -> GameCanvas.screenState == 3 && slotState() == 100);
		assertEquals(0, SlotGame.menuCursor);
		Phone.tap(Phone.UP);
		// In the 3x3 picker cell = row * 3 + column. UP from cell 0 wraps to cell 6 (bottom row,
		// left column), and LEFT from 6 wraps to cell 8.
		assertEquals("up wraps to the bottom row", 6, SlotGame.menuCursor);
		Phone.tap(Phone.LEFT);
		assertEquals("left wraps to the right column", 8, SlotGame.menuCursor);
		Phone.tap(Phone.SELECT);
		waitTop(0);
		assertEquals(8, SlotGame.selectedLevel);
		int[] cellEight = SpriteRenderer.spriteColors[1].clone();
		assertFalse("the creature takes cell 8's look", Arrays.equals(cellZero, cellEight));
		choose(109);
		// Continue now opens the picker with the cursor on the chosen cell 8.
		Phone.waitUntil("Continue shows the picker", () -> GameCanvas.screenState == 3 && slotState() == 100);
		assertEquals(8, SlotGame.menuCursor);
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
		restart();
		assertEquals("kept over a restart", 8, SlotGame.selectedLevel);
		assertArrayEquals(cellEight, SpriteRenderer.spriteColors[1]);

		// Settings, then Reset (node 31), then SELECT confirms and returns to Settings; the
		// colours must go back to cell 0's.
		choose(4);
		waitTop(4);
		choose(31);
		waitTop(31);
		Phone.tap(Phone.SELECT);
		waitTop(4);
		Phone.waitUntil("cell 0's look", () -> Arrays.equals(cellZero, SpriteRenderer.spriteColors[1]));
		assertEquals(0, SlotGame.selectedLevel);
		home();
	}

	@Test
	public void z7ExitShowsTheLinkPageThenClosesWithTheLink() throws Exception {
		Thread loop = (Thread) Phone.get(GameCanvas.class, "gameLoop");
		// Code 107 opens the exit page (type 55) with a link. SELECT opens the link and ends the
		// loop, which is joined for at most 2 s.
		choose(107);
		waitTop(8);
		assertEquals(55, typeOf(8));
		assertNotEquals(null, GameCanvas.wapLinks[GameCanvas.linkIndex]);
		Phone.tap(Phone.SELECT);
		loop.join(2000);
		assertFalse("loop ended and the MIDlet finished", loop.isAlive());
		assertFalse(GameCanvas.running);
		assertTrue(GameCanvas.openWapLink);
	}
}
