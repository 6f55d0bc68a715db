/*
 * Drives one start of program A through the 3x3 picker in mode 100, in name order on shared state:
 * a committed pick that changes bank 1's palette and is saved, Continue reopening the picker at
 * that cell, and a bank change that leaves the saved cell alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 3x3 creature picker (row 350): the choice, its saving, and a bank change after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramAPickerTest extends ProgramATest {

	@Test
	public void a_pickerChoiceChangesTheCreatureAndIsSaved() throws Exception {
		startAndAnswerPrompts();
		// A copy of the palette from before the pick, compared with the one after the commit.
		int[] look = SpriteRenderer.spriteColors[1].clone();

		choose(350);
		assertEquals("the picker", 100, Phone.get(GameView.class, "mode"));
		assertEquals(0, GameView.cursor);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.DOWN);
		// Cells count row by row: from 0, RIGHT adds 1 and DOWN adds 3, giving 4.
		assertEquals(4, GameView.cursor);
		Phone.tap(Phone.SELECT);
		Phone.waitUntil("the menu after the commit", () -> GameMain.gameState == 2);
		assertEquals(4, GameView.savedIndex);
		assertFalse("the creature's look changed", Arrays.equals(look, SpriteRenderer.spriteColors[1]));

		// Zeroed so a 4 after loader step 2 can only come from the record.
		GameView.savedIndex = 0;
		GameMain.runLoadStep(2);
		assertEquals("the choice is read back", 4, GameView.savedIndex);
	}

	@Test
	public void b_continueAfterTheCommitShowsThePickerWithTheNewCell() throws Exception {
		choose(109);
		assertEquals("the picker", 100, Phone.get(GameView.class, "mode"));
		assertEquals(4, GameView.cursor);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("back to the menu", 2, GameMain.gameState);
	}

	@Test
	public void c_bankChangeThenContinueKeepsTheChosenCreature() throws Exception {
		choose(302);
		choose(1000);
		Thread.sleep(300);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, top());
		choose(4);
		choose(2);
		assertEquals("the bank chooser", 2, top());
		moveTo(1);
		Phone.tap(Phone.SELECT);
		assertEquals(1, GameMain.levelIndex);
		Phone.tap(Phone.RIGHT_SOFT);
		choose(109);
		Thread.sleep(500);
		assertEquals("still the creature screen", 3, GameMain.gameState);
		assertEquals("picker cell 0 not committed over the choice", 4, GameView.savedIndex);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, GameMain.gameState);
	}
}
