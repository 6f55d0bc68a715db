/*
 * Drives one start of program A through its chapter screens with emulator keys: test a creates a
 * chapter from node 20, renames it, adds and edits lines at node 21, checks the slot list at node
 * 14, then blanks in-memory text and runs loader step 2 to read the record back. The tests run in
 * name order on shared state, so b begins at the start menu and c at node 21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapters and their lines, typed with multi-tap keys, shown in nodes 14/20/21 and saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramAChaptersTest extends ProgramATest {

	static String title(int chapter) {
		return GameView.historyTitles[chapter].toString();
	}

	static String line(int chapter, int line) {
		return GameView.historyLines[chapter][line].toString();
	}

	@Test
	public void a_chapterCreatedRenamedGivenLinesEditedAndSaved() throws Exception {
		startAndAnswerPrompts();
		choose(300);
		assertEquals(20, top());
		choose(305);
		assertEquals("the new-chapter editor", 23, top());
		// Without the wait, the next 2 taps would keep cycling the A's key instead of starting a
		// second letter.
		type("2 22"); // A, then B by a second tap of the same key
		Phone.tap(Phone.SELECT);
		assertEquals(20, top());
		assertEquals("AB", title(0));
		assertEquals("node 20: add row and the chapter", 2, GameMain.nodeItemCounts[20]);
		assertEquals(301, GameMain.nodeItemTypes[20][1]);

		choose(301);
		assertEquals(21, top());
		choose(308);
		assertEquals("the rename editor", 24, top());
		type("3");
		Phone.tap(Phone.SELECT);
		assertEquals("ABD", title(0));
		// Keys 4 and 5 add the lines "G" and then "J"; the asserts below show the newest one at
		// index 0.
		for (String keys : new String[] {"4", "5"}) {
			choose(311);
			assertEquals("the new-line editor", 25, top());
			type(keys);
			Phone.tap(Phone.SELECT);
			assertEquals(21, top());
		}
		assertEquals("the newest line first", "J", line(0, 0));
		assertEquals("G", line(0, 1));
		assertEquals("node 21: add, two lines, rename, delete", 5, GameMain.nodeItemCounts[21]);

		moveTo(2); // the second line row
		Phone.tap(Phone.SELECT);
		assertEquals("the line editor", 26, top());
		// Key 6 appends M to the chosen "G", giving "GM", while "J" at index 0 stays untouched.
		type("6");
		Phone.tap(Phone.SELECT);
		assertEquals("the chosen line is edited", "GM", line(0, 1));
		assertEquals("J", line(0, 0));

		Phone.tap(Phone.RIGHT_SOFT);
		Phone.tap(Phone.RIGHT_SOFT);
		choose(302);
		assertEquals(14, top());
		assertEquals("node 14: four slots and the chapter", 5, GameMain.nodeItemCounts[14]);
		assertEquals("a chapter with lines plays", 1004, GameMain.nodeItemTypes[14][4]);
		Phone.tap(Phone.RIGHT_SOFT);

		// Clearing memory first means the values asserted after loader step 2 can only have come
		// from the saved record.
		GameView.resetState();
		GameView.historyTitles[0].setLength(0);
		GameView.historyLines[0][1].setLength(0);
		GameMain.runLoadStep(2);
		assertEquals("read back", "ABD", title(0));
		assertEquals("GM", line(0, 1));
		assertEquals("J", line(0, 0));
		Phone.call(GameView.class, "registerPrimaryList");
		assertEquals(2, GameMain.nodeItemCounts[20]);
	}

	@Test
	public void b_emptyingALineAndGoingBackDeletesThatLine() throws Exception {
		choose(300);
		choose(301);
		moveTo(1); // line 0, "J"
		Phone.tap(Phone.SELECT);
		assertEquals(26, top());
		Phone.tap(Phone.RIGHT_SOFT); // deletes the letter
		assertEquals(26, top());
		Phone.tap(Phone.RIGHT_SOFT); // nothing typed: drops the line
		assertEquals(21, top());
		assertEquals("GM", line(0, 0));
		assertEquals(4, GameMain.nodeItemCounts[21]);
	}

	@Test
	public void c_chapterDeleted() throws Exception {
		choose(308);
		type("4567892");
		// ABD plus the seven letters of 4567892 makes ten; the extra 3 tap must neither add a
		// letter nor replace the final A.
		type("3");
		Phone.tap(Phone.SELECT);
		assertEquals("a full title takes no more letters and keeps its last one", "ABDGJMPTWA", title(0));
		choose(22);
		assertEquals("the delete page", 22, top());
		Phone.tap(Phone.SELECT);
		assertEquals("back at the chapter list", 20, top());
		assertEquals("only the add row", 1, GameMain.nodeItemCounts[20]);
		// Reading the record back and rebuilding node 14 shows the deletion was saved: four slot
		// rows and no chapter row.
		GameMain.runLoadStep(2);
		Phone.call(GameView.class, "registerHistoryList");
		assertEquals("saved without the chapter", 4, GameMain.nodeItemCounts[14]);
	}
}
