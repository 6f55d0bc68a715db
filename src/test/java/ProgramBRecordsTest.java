/*
 * Creates a user record with multi-tap typing, renames it, adds, edits and deletes its lines, then
 * deletes the record. It also checks that records, lines and the slot name survive restarts, and
 * that a record appears in the slot list. The tests run in name order on one started program, and
 * each one uses the record left by the one before: title "BG9" with lines "P" and "MT" until the
 * record is deleted. The last test leaves through the exit page without opening a link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** User records (chapters of lines) edited with keys, shown in screens 14, 20, 21, kept over restarts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramBRecordsTest extends ProgramBBaseTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("GameMidlet");
		answerPrompts();
	}

	static String line(int record, int line) {
		// Text of line number `line` in user record number `record`.
		return SlotGame.messageLines[record][line].toString();
	}

	@Test
	public void a1RecordIsAddedAndRenamedWithMultiTap() throws Exception {
		choose(300);
		waitTop(20);
		// With no records the list holds only the add row, and code 305 opens the new-record
		// editor (node 23).
		assertEquals("only the add row", 1, GameCanvas.optionCounts[20]);
		choose(305);
		waitTop(23);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals("nothing typed: OK keeps the editor", 23, top());
		keys("223");
		assertEquals("2 twice is B, then 3 is D", "BD", typed());
		Phone.tap(Phone.LEFT_SOFT);
		waitTop(20);
		assertEquals(2, GameCanvas.optionCounts[20]);
		assertEquals("BD", SlotGame.titleLines[0].toString());

		choose(301);
		waitTop(21);
		choose(308);
		waitTop(24);
		assertEquals("BD", typed());
		// The right soft key first deletes the "D". Then 4 adds "G", and 9 held for a second gives
		// the digit 9.
		Phone.tap(Phone.RIGHT_SOFT);
		keys("4");
		Phone.press('9');
		Thread.sleep(1000);
		Phone.release('9');
		Thread.sleep(200);
		assertEquals("right soft deletes, a held key gives its digit", "BG9", typed());
		Phone.tap(Phone.LEFT_SOFT);
		waitTop(21);
		assertEquals("BG9", SlotGame.titleLines[0].toString());

		home();
		choose(302);
		waitTop(14);
		assertEquals(5, GameCanvas.optionCounts[14]);
		// A record with no lines gives its slot-list row code 30, the empty-chapter page.
		assertEquals("a record without lines opens the empty-chapter page", 30, GameCanvas.optionKinds[14][4]);
		choose(30);
		waitTop(30);
		home();
	}

	@Test
	public void a2LinesAreAddedTheChosenOneEditedAndOneDeleted() throws Exception {
		choose(300);
		waitTop(20);
		choose(301);
		waitTop(21);
		// Keys 5, 6 and 7 give "J", "M" and "P"; each new line goes first, so the order is P, M,
		// J, and the list has those three lines plus three fixed rows.
		for (String key : new String[] {"5", "6", "7"}) {
			choose(311);
			waitTop(25);
			keys(key);
			Phone.tap(Phone.LEFT_SOFT);
			waitTop(21);
		}
		assertEquals("new lines go first", "P", line(0, 0));
		assertEquals(3 + 3, GameCanvas.optionCounts[21]);

		select(314);
		Phone.tap(Phone.DOWN); // row 2: line 1, "M"
		Phone.tap(Phone.SELECT);
		waitTop(26);
		assertEquals(1, SlotGame.messageLineIndex);
		assertEquals("M", typed());
		// One tap of 8 appends "T", giving "MT".
		keys("8");
		Phone.tap(Phone.LEFT_SOFT);
		waitTop(21);
		assertEquals("P", line(0, 0));
		assertEquals("the chosen line changes", "MT", line(0, 1));
		assertEquals("J", line(0, 2));

		select(314);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT); // row 3: line 2, "J"
		waitTop(26);
		// The first right-soft tap deletes the only letter; the second, on empty text, deletes the
		// line.
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("", typed());
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(21);
		assertEquals("an emptied line is deleted", 2 + 3, GameCanvas.optionCounts[21]);
		assertEquals("P", line(0, 0));
		assertEquals("MT", line(0, 1));
		home();
	}

	@Test
	public void a3RecordsSurviveARestartAndShowInTheSlotList() throws Exception {
		restart();
		assertEquals("BG9", SlotGame.titleLines[0].toString());
		assertEquals("P", line(0, 0));
		assertEquals("MT", line(0, 1));
		choose(300);
		waitTop(20);
		assertEquals(2, GameCanvas.optionCounts[20]);
		choose(301);
		waitTop(21);
		assertEquals(2 + 3, GameCanvas.optionCounts[21]);
		home();
		choose(302);
		waitTop(14);
		// Once the record has lines its slot row uses code 1004, which opens slot 4 with length 2,
		// one per line.
		assertEquals(1004, GameCanvas.optionKinds[14][4]);
		choose(1004);
		Phone.waitUntil("record slot", () -> GameCanvas.screenState == 3);
		assertEquals(4, Phone.get(SlotGame.class, "stage"));
		assertEquals(2, ((int[]) Phone.get(SlotGame.class, "slotLength"))[4]);
		home();
	}

	@Test
	public void a4RecordIsDeletedAfterConfirmation() throws Exception {
		choose(300);
		waitTop(20);
		choose(301);
		waitTop(21);
		choose(308);
		waitTop(24);
		// "BG9" plus seven letters from keys 2 to 8 makes ten characters; one more key changes
		// nothing, so ten is the limit.
		keys("2345678");
		Phone.tap('2');
		assertEquals("a full title takes no more letters and keeps its last one", "BG9ADGJMPT", typed());
		Phone.tap(Phone.LEFT_SOFT);
		waitTop(21);
		// Code 22 opens the delete confirmation, and SELECT deletes the record, leaving only the
		// add row.
		choose(22);
		waitTop(22);
		Phone.tap(Phone.SELECT);
		waitTop(20);
		assertEquals(1, GameCanvas.optionCounts[20]);
		restart();
		choose(302);
		waitTop(14);
		assertEquals("gone after a restart too", 4, GameCanvas.optionCounts[14]);
		home();
	}

	@Test
	public void b1SlotTwoAsksForANameFirst() throws Exception {
		choose(302);
		waitTop(14);
		// Slot 1 first asks for a name (editor 27); tapping 6 twice gives "N", which is kept over
		// a restart.
		choose(1001);
		waitTop(27);
		keys("66");
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitUntil("slot 1", () -> GameCanvas.screenState == 3);
		assertEquals(1, Phone.get(SlotGame.class, "stage"));
		assertEquals("N", SlotGame.saveName);
		home();
		restart();
		assertEquals("N", SlotGame.saveName);
	}

	@Test
	public void z9RightSoftOnStartAndExitPagesClosesWithoutALink() throws Exception {
		home();
		Thread loop = (Thread) Phone.get(GameCanvas.class, "gameLoop");
		// The right soft key on the start menu opens the exit page, and the right soft key there
		// quits without setting the link flag.
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(8);
		Phone.tap(Phone.RIGHT_SOFT);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertFalse(GameCanvas.openWapLink);
	}
}
