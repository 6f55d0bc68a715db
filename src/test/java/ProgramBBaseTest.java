import static org.junit.Assert.assertEquals;

/**
 * Key walks shared by program B's test classes (abstract: surefire runs only its subclasses).
 * Screens are named by the node numbers the code fixes and rows by their row codes, as in
 * tools/MakeMenu.java.
 */
abstract class ProgramBBaseTest {
	static short top() throws Exception {
		short depth = (Short) Phone.get(GameCanvas.class, "stackDepth");
		return ((short[]) Phone.get(GameCanvas.class, "screenStack"))[depth - 1];
	}

	static short typeOf(int screen) throws Exception {
		return ((short[]) Phone.get(GameCanvas.class, "screenTypes"))[screen];
	}

	static void waitTop(int screen) throws Exception {
		Phone.waitUntil("screen " + screen, () -> GameCanvas.screenState == 2 && top() == screen);
	}

	static int slotState() throws Exception {
		return (Integer) Phone.get(SlotGame.class, "screenState");
	}

	/** Moves the selection of the list on top to the row with that code, one tap a row. */
	static void select(int code) throws Exception {
		short s = top();
		int row = -1;
		for (int i = GameCanvas.optionCounts[s] - 1; i >= 0; i--) if (GameCanvas.optionKinds[s][i] == code) row = i;
		if (row < 0) throw new AssertionError("no row " + code + " on screen " + s);
		while (GameCanvas.selectedIndex[s] != row) {
			int before = GameCanvas.selectedIndex[s];
			Phone.tap(Phone.DOWN);
			assertEquals("one tap, one row", (before + 1) % GameCanvas.optionCounts[s], GameCanvas.selectedIndex[s]);
		}
	}

	static void choose(int code) throws Exception {
		select(code);
		Phone.tap(Phone.SELECT);
	}

	/** Taps the keypad keys of a string of digits (multi-tap). */
	static void keys(String digits) throws Exception {
		for (char c : digits.toCharArray()) Phone.tap(c);
	}

	static String typed() throws Exception {
		return Phone.get(GameCanvas.class, "inputText").toString();
	}

	/** Back to the start menu (node 0), from a menu or the creature screen. */
	static void home() throws Exception {
		for (int i = 0; i < 10 && !(GameCanvas.screenState == 2 && top() == 0); i++) Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
	}

	/** Answers the start-up prompts: the first bank, and no music. */
	static void answerPrompts() throws Exception {
		Phone.waitUntil("menus", () -> GameCanvas.screenState == 2);
		if (typeOf(top()) == 1) Phone.tap(Phone.SELECT);
		waitTop(5);
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
	}

	/**
	 * A restart within this JVM: the in-memory state of records, picture and creature is wiped,
	 * then the loop runs the program's own loader from step 0, which reads the record store back.
	 */
	static void restart() throws Exception {
		GameCanvas.screenState = -1;
		Thread.sleep(100);
		for (int i = 0; i < 10; i++) {
			SlotGame.titleLines[i].setLength(0);
			for (int j = 0; j < 10; j++) SlotGame.messageLines[i][j].setLength(0);
		}
		java.util.Arrays.fill((int[]) Phone.get(SlotGame.class, "messageCounts"), 0);
		SlotGame.resetState();
		SlotGame.saveName = "";
		SlotGame.backgroundOverride = "";
		SlotGame.backgroundImage = null;
		SlotGame.selectedLevel = 0;
		GameCanvas.savedLevel = -1;
		GameCanvas.loadProgress = 0;
		GameCanvas.setState((byte) 1);
		Phone.waitUntil("menus", () -> GameCanvas.screenState == 2);
		assertEquals("a later start asks only about music, the bank is saved", 5, top());
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(0);
	}
}
