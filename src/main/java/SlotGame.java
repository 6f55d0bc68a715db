/*
 * Runs a small screen-state machine for slot screens, with all state held in static fields. Key
 * events are mapped by mapKeyCode and then change that state through handleKeyPressed and
 * handleKeyReleased. tick runs tickState once per frame; tickState drives updateAnim, and when an
 * animation ends, finishAnim calls advanceState, which calls setState. setState resets the tick
 * count and position and starts the new state's animation, and paint draws from the same fields.
 * Slots 0 to 3 are built by initSlots, and enterSlot loads a user record into slot 4. Records are
 * edited with the message functions, listed by the option-table builders and stored by saveState
 * and loadState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 화면 상태별 애니메이션, 선택 메뉴, 메시지 목록과 그 저장을 처리한다.
 */
public final class SlotGame {
	/**
	 * Shared generator. nextInt() % n can be negative, so most callers wrap it in Math.abs to get
	 * 0..n-1.
	 */
	public static final Random random = new Random();
	/**
	 * Mapped code of the last key release. Only state 25 reads it across ticks, and every key
	 * press sets it back to zero.
	 */
	public static int lastAction = 0;
	private static int pressedAction = 0;
	/**
	 * Ticks since the last setState, counted up before each tick's work, so the first tick sees 1.
	 * State 25 overwrites it: 0 on a tick where the action is active, 20 when it is not.
	 */
	private static int stateTicks = 0;
	/**
	 * Index into the slot arrays, 0 to 4; enterSlot sets it to 4 for every record.
	 */
	private static int stage;
	private static int screenState;
	/**
	 * promptNeedsWrap and entryNeedsWrap make states 10 and 30 call wrapPanelText only on their
	 * first entry after state 1, or after state 25 for entryNeedsWrap.
	 */
	private static boolean promptNeedsWrap = true;
	private static boolean entryNeedsWrap = true;
	/**
	 * In state 25, counts consecutive ticks with the action active; past 160 the action is
	 * dropped.
	 */
	private static int timer = 0;
	public static Image backgroundImage;
	private static int borderWidth = 3;
	private static int panelHeight = 38;
	/**
	 * Sprite position in 1/128-pixel units. paint draws at (4480 + offset) >> 7, so the defaults
	 * 3712 and 5760 give 64 and 80.
	 */
	private static int offsetX;
	private static int offsetY;
	/**
	 * Added to the position every tick in state 25; setCell sets them for the moving cells.
	 */
	private static int velocityX = 0;
	private static int velocityY = 0;
	/**
	 * spriteId and frame are passed to SpriteRenderer, and a frame of -1 from advanceFrame is what
	 * ends an animation step.
	 */
	private static int spriteId;
	private static int frame;
	private static int animSet;
	private static int animWait;
	private static int animPhase;
	/**
	 * Each row holds three phases: intro, held loop and outro. A -1 entry is skipped. Rows 0 to 2
	 * have only a loop, rows 3 to 12 have all three phases, and rows 13 to 22 have no loop.
	 */
	private static int[][] animFrames = {
		{-1, 0, -1},
		{-1, 17, -1},
		{-1, 13, -1},
		{18, 19, 20},
		{21, 22, 23},
		{24, 25, 26},
		{27, 28, 29},
		{30, 31, 32},
		{33, 34, 35},
		{36, 37, 38},
		{39, 40, 41},
		{42, 43, 44},
		{45, 46, 47},
		{19, -1, 20},
		{22, -1, 23},
		{25, -1, 26},
		{28, -1, 29},
		{31, -1, 32},
		{34, -1, 35},
		{37, -1, 38},
		{40, -1, 41},
		{43, -1, 44},
		{46, -1, 47}
	};
	/**
	 * Current cell of the state-25 machine, 0 to 11, used as an index into cellSprites and
	 * cellMoving.
	 */
	private static int cellType;
	private static boolean isMoving;
	private static int[] cellSprites = {
		1, 48, 8, 11, 6, 7, 4, 5,
		2, 3, 12, 14
	};
	/**
	 * True exactly for cells 2, 4, 6 and 8, the cells to which setCell gives velocities.
	 */
	private static boolean[] cellMoving = {
		false, false, true, false, true, false, true, false, true, false, false, false
	};
	/**
	 * Counts a moving cell's passes through the middle range; when it reaches 3, chooseNextCell
	 * picks a new cell.
	 */
	private static int passCount = 0;
	public static int selectedLevel;
	/**
	 * Nine menu items laid out three per row, so the menu cursor moves by 3 between rows.
	 */
	private static int menuItemCount = 9;
	public static int menuCursor;
	/**
	 * Chosen by advanceState when leaving state 25; indexes slotSequences[stage] and, for slot 4,
	 * messageLines.
	 */
	private static int sequenceIndex = 0;
	/**
	 * Always 4 plus the number of records, so 4 means no records; the 10 title buffers cap it at
	 * 14.
	 */
	private static int slotCount = 4;
	private static int[] slotNameText = new int[5];
	private static int[] slotPromptText = new int[5];
	/**
	 * For each slot, the normal entries come first, then the bonus entries, then the extra
	 * entries; advanceState picks from these ranges.
	 */
	private static int[][] slotSequences = new int[5][50];
	private static int[] slotLength = new int[5];
	private static int[] slotNormalCount = new int[5];
	/**
	 * slotChance and slotChanceB are thresholds on a roll of 0..99, and slotExtraCount is the
	 * number of extra entries.
	 */
	private static int[] slotChance = new int[5];
	private static int[] slotBonusCount = new int[5];
	private static int[] slotChanceB = new int[5];
	private static int[] slotExtraCount = new int[5];
	private static int[] slotExtraChance = new int[5];
	public static int selectedSlot;
	public static int spareCounter;
	/**
	 * Line of the chosen record being edited: set by option kind 314, read by 313 and 315.
	 */
	public static int messageLineIndex;
	/**
	 * Record index shown while stage is 4.
	 */
	private static int recordIndex;
	private static int[] messageCounts = new int[10];
	/**
	 * Indexed as [record][line]. The buffers are created once and edited in place with
	 * setLength(0) and append.
	 */
	public static StringBuffer[][] messageLines = new StringBuffer[10][10];
	public static StringBuffer[] titleLines = new StringBuffer[10];
	public static String saveName = "";
	public static int backgroundId;
	/**
	 * Path used instead of a numbered image when backgroundId is -1.
	 */
	public static String backgroundOverride = "";

	/**
	 * The buffers must exist before any message function, any stage-4 paint or loadState touches
	 * them.
	 */
	public SlotGame(GameMidlet midlet) {
		resetState();
		initMessageBuffers();
	}

	// --- 입력 정규화 ---------------------------------------------------

	private static int mapKeyCode(int code) {
		// Codes 299 and 304 both map to 700, 300 to 303 map to 701 to 704, and 305 maps to 705.
		// Any other code passes through unchanged and matches no case below.
		switch (code) {
		case 299:
		case 304:                 return 700;
		case 300:                 return 701;
		case 301:                 return 702;
		case 302:                 return 703;
		case 303:                 return 704;
		case 305:                 return 705;
		default:                  return code;
		}
	}

	// --- 입력 처리 -----------------------------------------------------

	public static void clearActions() {
		lastAction = 0;
		pressedAction = 0;
	}

	public static void handleKeyReleased(int code) {
		lastAction = mapKeyCode(code);
		// 705 leaves the screen. In state 100 it restarts the game, in state 105 it is ignored,
		// and elsewhere it resumes. Input is cleared in every case.
		if (lastAction == 705) {
			if (screenState == 100) {
				GameCanvas.restartGame();
			} else if (screenState != 105) {
				GameCanvas.resumeGame();
			}
			clearActions();
			return;
		}
		if (lastAction != 0) {
			switch (screenState) {
			case 0:
				switch (lastAction) {
				case 700:
					// In state 0, 700 ends any wait. If the intro is still playing it jumps
					// straight to the outro phase.
					animWait = -1;
					lastAction = 0;
					if (animPhase == 0) {
						animPhase = 2;
						spriteId = animFrames[animSet][animPhase];
						frame = 0;
					}
					break;
				}
				break;

			case 10:
				switch (lastAction) {
				case 700:
					// In state 10 any key restarts the 160-tick wait, and 700 also moves on to
					// state 25.
					animWait = 160;
					setState(25);
					break;
				default:
					animWait = 160;
				}
				break;

			case 20:
			case 40:
				// A key ends the loop only in phase 1; with animWait at -1, the next decrement
				// drops below zero.
				if (animPhase == 1) {
					animWait = -1;
				}
				break;

			case 30:
				switch (lastAction) {
				case 700:
					animWait = 160;
					setState(10);
					break;
				default:
					animWait = 160;
				}
				break;

			case 100:
				switch (lastAction) {
				case 700:
					// Picking the level already in use restarts without reloading; any other level
					// goes through state 105, which loads and saves it.
					if (menuCursor == selectedLevel) {
						GameCanvas.restartGame();
						clearActions();
					} else {
						advanceState();
					}
					break;
				case 701:
					// Moves up one row and wraps, so cursor 1 becomes -2 and then 7.
					menuCursor -= 3;
					if (menuCursor < 0) {
						menuCursor += menuItemCount;
					}
					clearActions();
					break;
				case 702:
					menuCursor += 3;
					if (menuCursor >= menuItemCount) {
						menuCursor -= menuItemCount;
					}
					clearActions();
					break;
				case 703:
					// From column 0, wraps to column 2 of the same row, so 3 becomes 5; the clamp
					// keeps it at 8 or below.
					if (menuCursor % 3 == 0) {
						menuCursor += 2;
						if (menuCursor >= menuItemCount) {
							menuCursor = menuItemCount - 1;
						}
					} else {
						menuCursor--;
					}
					clearActions();
					break;
				case 704:
					// From column 2, wraps to column 0, so 5 becomes 3.
					if (menuCursor % 3 == 2) {
						menuCursor -= 2;
						if (menuCursor < 0) {
							menuCursor = 0;
						}
					} else {
						menuCursor++;
					}
					clearActions();
					break;
				}
				break;
			}
			// Only pressedAction is reset here; lastAction stays set unless a branch above cleared
			// it.
			pressedAction = 0;
		}
	}

	public static void handleKeyPressed(int code) {
		pressedAction = mapKeyCode(code);
		if (pressedAction != 0) {
			switch (screenState) {
			case 25:
				// In state 25, pressing 700 ends the current action run: timer restarts and
				// stateTicks 20 marks the action inactive.
				if (pressedAction == 700) {
					timer = 0;
					stateTicks = 20;
					clearActions();
				}
				break;
			}
			// Zeroed for every mapped press, so tickState in state 25 stops treating the action as
			// active until the next release.
			lastAction = 0;
		}
	}

	// --- 게임 루프 -----------------------------------------------------

	public static void tick() {
		tickState();
	}

	public static void enterSlot(int index) {
		stage = index;
		// For index 4 and above, record index-4 is copied into the slot-4 template. All sequence
		// entries are 10000, and chance 100 makes every roll pick a normal index, which is the
		// record's line number. For example, index 6 gives recordIndex 2 and messageCounts[2]
		// entries.
		if (index >= 4) {
			recordIndex = stage - 4;
			slotNameText[4] = 10000;
			slotPromptText[4] = 10000;
			slotLength[4] = messageCounts[recordIndex];
			slotNormalCount[4] = slotLength[4];
			slotChance[4] = 100;
			slotBonusCount[4] = 0;
			slotChanceB[4] = -1;
			slotExtraCount[4] = 0;
			slotExtraChance[4] = -1;
			int pos = 0;
			for (int k = 0; k < slotNormalCount[4]; ++k) {
				slotSequences[4][pos++] = 10000;
			}
			stage = 4;
		}
		// Every entry starts in state 1, the opening transition.
		setState(1);
	}

	private static void setState(int newState) {
		screenState = newState;
		// The tick count and position are reset before the per-state setup, so every state starts
		// from tick 0 at the resting position.
		stateTicks = 0;
		resetMotion();
		switch (screenState) {
		case 0:
			clearActions();
			break;
		case 1:
			// Starts a fresh round. cellType 0 makes resetMotion use the centre, and the two flags
			// let the texts be wrapped again.
			cellType = 0;
			promptNeedsWrap = true;
			entryNeedsWrap = true;
			resetMotion();
			startAnimation();
			// 105번과 같이 입력을 지운다
		case 105:
			clearActions();
			break;
		case 10:
			clearActions();
			if (promptNeedsWrap) {
				wrapPanelText(slotPromptText[stage]);
				promptNeedsWrap = false;
			}
			updatePanelHeight();
			startAnimation();
			break;
		case 20:
			clearActions();
			startAnimation();
			break;
		case 25:
			// tickState runs once at once, so the first state-25 tick happens on entry with
			// stateTicks at 1.
			passCount = 0;
			timer = 0;
			entryNeedsWrap = true;
			startAnimation();
			tickState();
			break;
		case 30:
			clearActions();
			if (entryNeedsWrap) {
				wrapPanelText(slotSequences[stage][sequenceIndex]);
				entryNeedsWrap = false;
			}
			updatePanelHeight();
			startAnimation();
			break;
		case 40:
			clearActions();
			startAnimation();
			break;
		case 100:
			clearActions();
			break;
		}
	}

	private static void tickState() {
		++stateTicks;
		switch (screenState) {
		case 0:
			updateAnim();
			break;
		case 1:
			// Leaves after 8 ticks; paint's opening transition reaches 160 at tick 7.
			if (stateTicks > 7) {
				clearActions();
				advanceState();
			}
			break;
		case 10:
			updateAnim();
			break;
		case 20:
			updateAnim();
			break;
		case 25:
			// A 700 left by a key release stays active on every tick, vibrating and zeroing
			// stateTicks, until the next press or until timer passes 160.
			switch (lastAction) {
			case 700:
				GameCanvas.vibrate();
				stateTicks = 0;
				++timer;
				break;
			default:
				timer = 0;
				stateTicks = 20;
				clearActions();
			}
			updateAnim();
			// After 161 active ticks the action is treated as ended.
			if (timer > 160) {
				timer = 0;
				stateTicks = 20;
				clearActions();
			}
			break;
		case 30:
			updateAnim();
			break;
		case 40:
			updateAnim();
			break;
		case 100:
			break;
		case 105:
			// One step per tick, in this order: load the chosen level's animation, save, then
			// leave through advanceState, which restarts the game.
			if (stateTicks == 2) {
				loadLevelAnim(menuCursor, false);
			}
			if (stateTicks == 3) {
				GameCanvas.saveState();
			}
			if (stateTicks == 4) {
				advanceState();
			}
		}
	}

	private static void advanceState() {
		// Cycles: 1 goes to 0, 0 to 10, 10 and 20 alternate, 25 goes to 30, 30 and 40 alternate,
		// 100 goes to 105, and 105 restarts. Key handlers move from 10 to 25 and from 30 to 10.
		switch (screenState) {
		case 0:
			setState(10);
			break;
		case 1:
			setState(0);
			break;
		case 10:
			setState(20);
			break;
		case 20:
			setState(10);
			break;
		case 25:
			int normalCount = slotNormalCount[stage];
			int bonusCount = slotBonusCount[stage];
			int extraCount = slotExtraCount[stage];
			int chance = slotChance[stage];
			int chanceB = slotChanceB[stage];
			// Roll is 0..99. For slot 0 (chance 50, chanceB 75), rolls 0–50 pick index 0–9, 51–75
			// pick 10–14, and 76–99 pick 15–19. Slots 1 to 4 have chance 100, so they always pick
			// a normal entry.
			int roll = Math.abs(random.nextInt() % 100);
			if (roll <= chance) {
				sequenceIndex = Math.abs(random.nextInt() % normalCount);
			} else if (roll <= chanceB) {
				sequenceIndex = normalCount + Math.abs(random.nextInt() % bonusCount);
			} else {
				sequenceIndex = normalCount + bonusCount + Math.abs(random.nextInt() % extraCount);
			}
			setState(30);
			break;
		case 30:
			setState(40);
			break;
		case 40:
			setState(30);
			break;
		case 100:
			setState(105);
			break;
		case 105:
			GameCanvas.restartGame();
			screenState = 100;
			clearActions();
		}
	}

	public static void paint(Graphics g) {
		g.setColor(0, 0, 0);
		// Clears the whole 128 by 160 screen; anchor 3 below centres the background on 64, 80.
		g.fillRect(0, 0, 128, 160);
		if (backgroundImage != null) {
			int dx = 0;
			int dy = 0;
			if (screenState == 25) {
				// 셀 종류에 따라 배경을 흔든다
				switch (cellType) {
				// Cell 0 jitters the background by -3..3 on each axis. Cells 3 and 7 push it 2 or
				// 3 pixels left, cells 5 and 9 push it 2 or 3 right, and cells 7 and 9 also move
				// it vertically.
				case 0:
					dx = random.nextInt() % 4;
					dy = random.nextInt() % 4;
					break;
				case 2:
					dx = -1;
					break;
				case 3:
					dx = -2 - Math.abs(random.nextInt() % 2);
					break;
				case 4:
					dx = 1;
					break;
				case 5:
					dx = 2 + Math.abs(random.nextInt() % 2);
					break;
				case 6:
					dx = -1;
					dy = 1;
					break;
				case 7:
					dx = -2 - Math.abs(random.nextInt() % 2);
					dy = 2 + Math.abs(random.nextInt() % 2);
					break;
				case 8:
					dx = 1;
					dy = -1;
					break;
				case 9:
					dx = 2 + Math.abs(random.nextInt() % 2);
					dy = -2 - Math.abs(random.nextInt() % 2);
				}
				g.drawImage(backgroundImage, dx + 64, dy + 80, 3);
			} else {
				g.drawImage(backgroundImage, 64, 80, 3);
			}
		}
		switch (screenState) {
		case 0:
		case 1:
		case 10:
		case 20:
		case 25:
		case 30:
		case 40:
			// Cell and animation sprites share one position, (4480 + offset) >> 7; with cellType
			// 10 the offsets 0, 11520 place it at 35, 125.
			SpriteRenderer.drawFrame(
					1, spriteId, frame,
					4480 + offsetX >> 7, 4480 + offsetY >> 7, 0, g);
			break;
		case 100:
		case 105:
			switch (screenState) {
			case 100:
				int col = 0;
				int row = 0;
				// Columns land at x 28, 64 and 100 and rows at y 44, 80 and 116; the cursor item
				// also jitters by -2..2 on each frame.
				for (int item = 0; item < menuItemCount; ++item) {
					SpriteRenderer.drawFrame(1, item + 49, 0,
							64 + (col - 1 << 1) * 18 + (item == menuCursor ? random.nextInt() % 3 : 0),
							80 + (row - 1 << 1) * 18 + (item == menuCursor ? random.nextInt() % 3 : 0), 0, g);
					++col;
					if (col >= 3) {
						col = 0;
						++row;
					}
				}
				GameCanvas.drawPanel(0, g);
				break;
			case 105:
				GameCanvas.drawProgress(stateTicks, 4, 7, 80, 115, 8, g);
			}
		}
		switch (screenState) {
		case 0:
			GameCanvas.drawPanel(3, g);
			GameCanvas.drawPanel(8, g);
			break;
		case 1:
		default:
			break;
		case 10:
			paintPanel(g);
			if (stage != 4) {
				// For a record in state 10, the record title goes on the first line and slot 1's
				// text below it. The block is centred: top = 14 + (panelHeight - lineHeight *
				// lines) / 2.
				GameCanvas.drawText(slotPromptText[stage], 0, 0, 14, 14, 100, panelHeight, g, 3);
			} else {
				int font = GameCanvas.charGroupIndex[1];
				int lineHeight = GameCanvas.glyphHeight[font] + GameCanvas.glyphGap[font];
				int text = slotPromptText[1];
				int lines = 1 + GameCanvas.glyphTable[GameCanvas.currentFont][text].length;
				int top = 14 + ((panelHeight - lineHeight * lines) >> 1);
				GameCanvas.drawLabel(-1, titleLines[recordIndex].toString(), -1, font, 0, top, 14, 14, 100, panelHeight, g, 1);
				GameCanvas.drawText(text, 0, top + lineHeight, 14, 14, 100, panelHeight, g, 1);
			}
			GameCanvas.drawPanel(3, g);
			GameCanvas.drawPanel(8, g);
			break;
		case 20:
			break;
		case 25:
			GameCanvas.drawPanel(8, g);
			break;
		case 30:
			paintPanel(g);
			// For slot 1, saveName is drawn as a label above the chosen entry's text, using the
			// same centring.
			if (stage == 1) {
				int font = GameCanvas.charGroupIndex[1];
				int lineHeight = GameCanvas.glyphHeight[font] + GameCanvas.glyphGap[font];
				int text = slotSequences[stage][sequenceIndex];
				int lines = 1 + GameCanvas.glyphTable[GameCanvas.currentFont][text].length;
				int top = 14 + ((panelHeight - lineHeight * lines) >> 1);
				GameCanvas.drawLabel(-1, saveName, -1, font, 0, top, 14, 14, 100, panelHeight, g, 1);
				GameCanvas.drawText(text, 0, top + lineHeight, 14, 14, 100, panelHeight, g, 1);
			} else if (stage != 4) {
				GameCanvas.drawText(slotSequences[stage][sequenceIndex], 0, 0, 14, 14, 100, panelHeight, g, 3);
			} else {
				// For a record, the chosen line's own text is drawn.
				GameCanvas.drawLabel(-1, messageLines[recordIndex][sequenceIndex].toString(),
						-1, GameCanvas.charGroupIndex[1], 0, 0, 14, 14, 100, panelHeight, g, 3);
			}
			GameCanvas.drawPanel(3, g);
			GameCanvas.drawPanel(8, g);
		}
		switch (screenState) {
		case 1:
			// The opening transition grows with the tick count: tick 3 gives 160 * 3 / 7 = 68.
			GameCanvas.drawBackground(0, (160 * stateTicks) / 7, true, g);
		default:
		}
	}

	private static void paintPanel(Graphics graphics) {
		drawPanel(14, 14, 100, panelHeight, true, graphics);
	}

	/**
	 * Draws the white panel body extending borderWidth above and below, side strips, a 2-pixel
	 * black outline, the corner frames 11 to 14 and, if asked, tail frame 15 aligned to the right
	 * edge. borderWidth is reread from frame 11's entry on every call.
	 */
	public static void drawPanel(int x, int y, int width, int height, boolean showTail, Graphics graphics) {
		borderWidth = SpriteRenderer.spriteWidths[0][11];
		graphics.setColor(255, 255, 255);
		graphics.fillRect(14, 14 - borderWidth, 100, height + 2 * borderWidth);
		graphics.fillRect(14 - borderWidth, 14, borderWidth, height);
		graphics.fillRect(114, 14, borderWidth, height);
		graphics.setColor(0);
		graphics.fillRect(14, 14 - borderWidth, 100, 2);
		graphics.fillRect(14, 14 + height + borderWidth - 2, 100, 2);
		graphics.fillRect(14 - borderWidth, 14, 2, height);
		graphics.fillRect(114 + borderWidth - 2, 14, 2, height);
		SpriteRenderer.drawSprite(0, 11, 14 - borderWidth, 14 - borderWidth, 0, graphics);
		SpriteRenderer.drawSprite(0, 12, 114, 14 - borderWidth, 0, graphics);
		SpriteRenderer.drawSprite(0, 13, 114, 14 + height, 0, graphics);
		SpriteRenderer.drawSprite(0, 14, 14 - borderWidth, 14 + height, 0, graphics);
		if (showTail) {
			SpriteRenderer.drawSprite(0, 15, 114 - SpriteRenderer.spriteWidths[0][15], 14 + height + borderWidth - 2, 0, graphics);
		}
	}

	private static void resetMotion() {
		// Cell 10 rests at the lower-left end, x 0 and y 11520; every other cell rests at the
		// centre.
		if (cellType == 10) {
			offsetX = 0;
			offsetY = 11520;
		} else {
			offsetX = 3712;
			offsetY = 5760;
		}
		velocityX = 0;
		velocityY = 0;
	}

	private static void startAnimation() {
		int set;
		switch (screenState) {
		case 0:
			break;
		case 1:
			// The opening state uses rows 13 to 22, which have no held phase, so the 10000 wait is
			// never counted down.
			set = 13 + Math.abs(random.nextInt() % 10);
			startAnim(set, 10000);
			break;
		case 10:
		case 30:
			if (cellType == 10) {
				// abs(x % 1) is always 0, so cell 10 always uses row 2.
				set = 2 + Math.abs(random.nextInt() % 1);
			} else {
				set = 0 + Math.abs(random.nextInt() % 2);
			}
			startAnim(set, 160);
			break;
		case 20:
		case 40:
			if (cellType == 10) {
				set = 2 + Math.abs(random.nextInt() % 1);
			} else {
				// Other cells use rows 3 to 12, which have all three phases, held for 800 ticks.
				set = 3 + Math.abs(random.nextInt() % 10);
			}
			startAnim(set, 800);
			break;
		case 25:
			if (cellType == 10) {
				setCell(8);
			} else {
				chooseNextCell(-1);
			}
			break;
		default:
			break;
		}
	}

	private static void setCell(int cell) {
		// Resets frame and sets the deltas for a moving cell. From the centre, one tick reaches an
		// edge, since 3712 - 3714 = -2.
		cellType = cell;
		isMoving = cellMoving[cellType];
		spriteId = cellSprites[cellType];
		frame = 0;
		switch (cellType) {
		case 0:
		case 11:
			resetMotion();
			break;
		case 2:
			velocityX = -3714;
			velocityY = 0;
			break;
		case 4:
			velocityX = 3714;
			velocityY = 0;
			break;
		case 6:
			velocityX = -3714;
			velocityY = 5762;
			break;
		case 8:
			velocityX = 3714;
			velocityY = -5762;
			break;
		default:
			velocityX = 0;
			velocityY = 0;
		}
	}

	private static void startAnim(int set, int wait) {
		animSet = set;
		animWait = wait;
		animPhase = 0;
		frame = 0;
		spriteId = animFrames[animSet][animPhase];
		// Skips leading -1 phases. Row 13 starts at phase 0 with sprite 19, and row 1 starts at
		// phase 1 with sprite 17.
		if (spriteId == -1) {
			++animPhase;
			spriteId = animFrames[animSet][animPhase];
			if (spriteId == -1) {
				++animPhase;
				spriteId = animFrames[animSet][animPhase];
				if (spriteId == -1) {
					System.out.println("BUG startFutrzakAnimation");
				}
			}
		}
	}

	private static void chooseNextCell(int fromCell) {
		int next;
		// With -1 it picks a random start cell: abs(%5) * 2 gives 0, 2, 4, 6 or 8. Any other
		// cell is acted on only once passCount has reached 3.
		if (fromCell == -1) {
			next = (Math.abs(random.nextInt() % 5)) * 2;
			resetMotion();
			setCell(next);
			passCount = 0;
		}
		if (passCount == 3) {
			next = fromCell;
			int roll;
			switch (cellType) {
			case 0:
				// From cell 0 it adds 2 to 8, so the next cell is one of the moving cells 2, 4, 6
				// or 8.
				next += 2 * (Math.abs(random.nextInt() % 4) + 1);
				if (next >= 10) {
					next -= 10;
				}
				break;
			case 2:
				// From cell 2, two of the three rolls lead to 6 and the third to 0; cells 4, 6 and
				// 8 follow the same pattern.
				roll = Math.abs(random.nextInt() % 3);
				if (roll == 0) {
					next = 6;
				} else if (roll == 1) {
					next = 6;
				} else {
					next = 0;
				}
				break;
			case 4:
				roll = Math.abs(random.nextInt() % 3);
				if (roll == 0) {
					next = 8;
				} else if (roll == 1) {
					next = 8;
				} else {
					next = 0;
				}
				break;
			case 6:
				roll = Math.abs(random.nextInt() % 3);
				if (roll == 0) {
					next = 2;
				} else if (roll == 1) {
					next = 2;
				} else {
					next = 0;
				}
				break;
			case 8:
				roll = Math.abs(random.nextInt() % 3);
				if (roll == 0) {
					next = 4;
				} else if (roll == 1) {
					next = 4;
				} else {
					next = 0;
				}
			}
			resetMotion();
			setCell(next);
			passCount = 0;
		}
	}

	private static void updateAnim() {
		switch (screenState) {
		// State 25 runs the cell machine. stateTicks 0 means the action is active on this tick,
		// and 2 or more means it is not.
		case 25:
			offsetX += velocityX;
			offsetY += velocityY;
			frame = SpriteRenderer.advanceFrame(1, spriteId, frame, isMoving ? 0 : 1);
			switch (cellType) {
			case 0:
				if (frame == -1) {
					frame = 0;
					if (stateTicks == 0) {
						passCount = 3;
						chooseNextCell(0);
					} else {
						setCell(1);
						resetMotion();
					}
				}
				break;
			case 1:
				if (frame == -1) {
					finishAnim();
				} else if (stateTicks == 0) {
					chooseNextCell(-1);
				}
				break;
			case 2:
				// Reaching the left edge clamps x to 0 and plays edge cell 3, after which cell 4
				// moves right: 3714, then 7428, clamped to 7424.
				if (offsetX <= 0) {
					offsetX = 0;
					setCell(3);
				} else if (stateTicks == 0 && offsetX > -2 && offsetX <= 7426) {
					++passCount;
					chooseNextCell(2);
				} else if (stateTicks >= 2 && offsetX >= -2 && offsetX <= 7426) {
					setCell(11);
				}
				break;
			case 3:
				if (frame == -1) {
					setCell(4);
				}
				break;
			case 4:
				if (offsetX >= 7424) {
					offsetX = 7424;
					setCell(5);
				} else if (stateTicks == 0 && offsetX >= -2 && offsetX < 7426) {
					++passCount;
					chooseNextCell(4);
				} else if (stateTicks >= 2 && offsetX >= -2 && offsetX <= 7426) {
					setCell(11);
				}
				break;
			case 5:
				if (frame == -1) {
					setCell(2);
				}
				break;
			case 6:
				// Diagonal moves clamp both axes at the corner reached, here 0, 11520.
				if (offsetX <= 0 || offsetY >= 11520) {
					offsetX = 0;
					offsetY = 11520;
					setCell(7);
				} else if (stateTicks == 0 && offsetX > -2 && offsetX <= 7426) {
					++passCount;
					chooseNextCell(6);
				} else if (stateTicks >= 2 && offsetX >= -2 && offsetX <= 7426) {
					setCell(0);
				}
				break;
			case 7:
				if (frame == -1) {
					// When the corner animation ends, an inactive action goes to cell 10, which
					// finishes; an active one carries on with cell 8.
					if (stateTicks >= 2) {
						setCell(10);
					} else {
						setCell(8);
					}
				}
				break;
			case 8:
				if (offsetX >= 7424 || offsetY <= 0) {
					offsetX = 7424;
					offsetY = 0;
					setCell(9);
				} else if (stateTicks == 0 && offsetX >= -2 && offsetX < 7426) {
					++passCount;
					chooseNextCell(8);
				} else if (stateTicks >= 2 && offsetX >= -2 && offsetX <= 7426) {
					setCell(0);
				}
				break;
			case 9:
				if (frame == -1) {
					setCell(6);
				}
				break;
			case 10:
				if (frame == -1) {
					finishAnim();
				} else if (stateTicks == 0) {
					setCell(8);
				}
				break;
			case 11:
				if (frame == -1) {
					finishAnim();
				} else if (stateTicks == 0) {
					chooseNextCell(-1);
				}
			}
			break;
		default:
			// Outside state 25, the three phases of animFrames run. The last argument is 0 only
			// for the held phase.
			frame = SpriteRenderer.advanceFrame(1, spriteId, frame, animPhase == 1 ? 0 : 1);
			switch (animPhase) {
			case 0:
				if (frame == -1) {
					++animPhase;
					spriteId = animFrames[animSet][animPhase];
					frame = 0;
					if (spriteId == -1) {
						++animPhase;
						spriteId = animFrames[animSet][animPhase];
						frame = 0;
						if (spriteId == -1) {
							finishAnim();
						}
					}
				}
				break;
			case 1:
				// Holds the loop animWait + 1 ticks, so 160 gives 161.
				--animWait;
				if (animWait < 0) {
					++animPhase;
					spriteId = animFrames[animSet][animPhase];
					frame = 0;
					if (spriteId == -1) {
						finishAnim();
					}
				}
				break;
			case 2:
				if (frame == -1) {
					frame = 0;
					finishAnim();
				}
			}
		}
	}

	private static void finishAnim() {
		// State 1 is not advanced here; it leaves on its own tick count.
		switch (screenState) {
		case 0:
		case 10:
		case 20:
		case 25:
		case 30:
		case 40:
			advanceState();
		case 1:
		default:
		}
	}

	// --- 메뉴 ---

	public static void loadLevelAnim(int level, boolean loadAnimation) {
		// Stores the level. "f.ani" is passed only when loadAnimation is true, otherwise null;
		// "f.bgs" is always passed.
		selectedLevel = level;
		SpriteRenderer.loadAnimFile(loadAnimation ? "f.ani" : null, "f.bgs", 1);
	}

	public static void beginSelection() {
		// The cursor starts on the level in use, so confirming at once restarts without reloading.
		menuCursor = selectedLevel;
		setState(100);
	}

	public static void openMenu() {
		// Goes straight to state 105 with cursor 0, which loads level 0, saves and restarts.
		menuCursor = 0;
		setState(105);
	}

	public static void initSlots() {
		int pos;
		int k;
		int base;
		slotCount = 4;
		// Ids are allocated in sequence. Slot 0 has name 43, prompt 44, normal 45–54, bonus 55–59
		// and extra 60–64, 20 entries in all.
		slotNameText[0] = 43;
		slotPromptText[0] = 44;
		slotNormalCount[0] = 10;
		slotChance[0] = 50;
		slotBonusCount[0] = 5;
		slotChanceB[0] = 75;
		slotExtraCount[0] = 5;
		slotExtraChance[0] = 100;
		slotLength[0] = slotNormalCount[0] + slotBonusCount[0] + slotExtraCount[0];
		pos = 0;
		for (k = 0; k < slotNormalCount[0]; ++k) {
			slotSequences[0][pos++] = 43 + k + 2;
		}
		for (k = 0; k < slotBonusCount[0]; ++k) {
			slotSequences[0][pos++] = 43 + k + 2 + slotNormalCount[0];
		}
		for (k = 0; k < slotExtraCount[0]; ++k) {
			slotSequences[0][pos++] = k + 60;
		}
		// base = 43 + 22 = 65. Slot 1 gets 65, 66 and 67–76; slot 2 gets 77, 78 and 79–88; slot 3
		// gets 89, 90 and 91–100.
		base = 43 + (slotLength[0] + 2);
		slotNameText[1] = base;
		slotPromptText[1] = base + 1;
		slotNormalCount[1] = 10;
		slotChance[1] = 100;
		slotBonusCount[1] = 0;
		slotChanceB[1] = -1;
		slotExtraCount[1] = 0;
		slotExtraChance[1] = -1;
		slotLength[1] = slotNormalCount[1] + slotBonusCount[1] + slotExtraCount[1];
		pos = 0;
		for (k = 0; k < slotNormalCount[1]; ++k) {
			slotSequences[1][pos++] = base + k + 2;
		}
		base = base + (slotNormalCount[1] + 2);
		slotNameText[2] = base;
		slotPromptText[2] = base + 1;
		slotNormalCount[2] = 10;
		slotChance[2] = 100;
		slotBonusCount[2] = 0;
		slotChanceB[2] = -1;
		slotExtraCount[2] = 0;
		slotExtraChance[2] = -1;
		slotLength[2] = slotNormalCount[2] + slotBonusCount[2] + slotExtraCount[2];
		pos = 0;
		for (k = 0; k < slotNormalCount[2]; ++k) {
			slotSequences[2][pos++] = base + k + 2;
		}
		base = base + (slotNormalCount[2] + 2);
		slotNameText[3] = base;
		slotPromptText[3] = base + 1;
		slotNormalCount[3] = 10;
		slotChance[3] = 100;
		slotBonusCount[3] = 0;
		slotChanceB[3] = -1;
		slotExtraCount[3] = 0;
		slotExtraChance[3] = -1;
		slotLength[3] = slotNormalCount[3] + slotBonusCount[3] + slotExtraCount[3];
		pos = 0;
		for (k = 0; k < slotNormalCount[3]; ++k) {
			slotSequences[3][pos++] = base + k + 2;
		}
	}

	private static void wrapPanelText(int text) {
		// Slots 0 to 3 wrap their own text. A record wraps slot 1's heading, and only in state 10.
		if (stage != 4) {
			GameCanvas.wrapText(text, 100, GameCanvas.savedLevel);
		} else if (screenState == 10) {
			GameCanvas.wrapText(slotPromptText[1], 100, GameCanvas.savedLevel);
		}
	}

	private static void updatePanelHeight() {
		int font;
		int lineHeight;
		int text;
		switch (screenState) {
		case 10:
			if (stage != 4) {
				// The result is raised to at least 38, otherwise grown by 1: a measured 50 becomes
				// 51, and 30 becomes 38.
				panelHeight = GameCanvas.textHeight(slotPromptText[stage]);
			} else {
				font = GameCanvas.charGroupIndex[1];
				lineHeight = GameCanvas.glyphHeight[font] + GameCanvas.glyphGap[font];
				text = slotPromptText[1];
				// One extra line is counted for the label drawn above the text.
				panelHeight = lineHeight * (1 + GameCanvas.glyphTable[GameCanvas.currentFont][text].length);
			}
			break;
		case 30:
			if (stage == 1) {
				font = GameCanvas.charGroupIndex[1];
				lineHeight = GameCanvas.glyphHeight[font] + GameCanvas.glyphGap[font];
				text = slotSequences[stage][sequenceIndex];
				panelHeight = lineHeight * (1 + GameCanvas.glyphTable[GameCanvas.currentFont][text].length);
			} else if (stage != 4) {
				panelHeight = GameCanvas.textHeight(slotSequences[stage][sequenceIndex]);
			} else {
				font = GameCanvas.charGroupIndex[1];
				lineHeight = GameCanvas.glyphHeight[font] + GameCanvas.glyphGap[font];
				// A record line is counted as one line, so it always ends at the 38 minimum unless
				// lineHeight exceeds 37.
				panelHeight = lineHeight * 1;
			}
			break;
		default:
			break;
		}
		if (panelHeight < 38) {
			panelHeight = 38;
		} else {
			++panelHeight;
		}
	}

	public static void rewrapPanelText() {
		// Repeats the prompt for the current panel text without touching the once-per-entry flags.
		switch (screenState) {
		case 10:
			wrapPanelText(slotPromptText[stage]);
			break;
		case 30:
			wrapPanelText(slotSequences[stage][sequenceIndex]);
		}
	}

	public static void loadBackgroundImage(int id, boolean remember) {
		if (remember) {
			backgroundId = id;
		}
		// For -1, a preview loaded from backgroundOverride ends the call and leaves
		// backgroundImage as it was. If it fails and remember is set, image 0 is used and stored
		// instead.
		if (id == -1) {
			GameCanvas.browsePath = backgroundOverride;
			if (GameCanvas.browseFile("")) {
				return;
			}
			if (remember) {
				id = backgroundId = 0;
			}
		}
		try {
			// The old image is dropped before collection so its memory can be reclaimed before the
			// new one loads. If loading fails, the field stays null and paint skips the
			// background.
			backgroundImage = null;
			System.gc();
			backgroundImage = Image.createImage("/b" + id);
		} catch (Exception e) {
		}
	}

	// --- 메시지 편의 함수 -----------------------------------------------

	private static void initMessageBuffers() {
		for (int i = 0; i < 10; ++i) {
			titleLines[i] = new StringBuffer();
			for (int j = 0; j < 10; ++j) {
				messageLines[i][j] = new StringBuffer();
			}
		}
	}

	/** 새 메시지를 맨 앞에 삽입하고 목록을 아래로 민다. */
	public static void pushMessage(String text) {
		// Moves the records down one place, starting from the last. With 2 records, record 1 is
		// copied to 2 and record 0 to 1, and the new title takes place 0 with no lines.
		// buildRecordMenu offers adding only below 10 records.
		int count = slotCount - 4;
		for (int i = count - 1; i >= 0; --i) {
			titleLines[i + 1].setLength(0);
			titleLines[i + 1].append(titleLines[i].toString());
			messageCounts[i + 1] = messageCounts[i];
			for (int j = 0; j < messageCounts[i + 1]; ++j) {
				messageLines[i + 1][j].setLength(0);
				messageLines[i + 1][j].append(messageLines[i][j].toString());
			}
		}
		titleLines[0].setLength(0);
		titleLines[0].append(text);
		messageCounts[0] = 0;
		++slotCount;
	}

	/** 제목 줄을 교체한다. */
	public static void setTitleLine(String text, int index) {
		titleLines[index].setLength(0);
		titleLines[index].append(text);
	}

	/** 메시지와 그 모든 메시지 줄을 삭제한다. */
	public static void removeMessage(int index) {
		// Moves later records up over index. With 3 records, removing 0 copies 1 to 0 and 2 to 1;
		// the old copy at 2 lies beyond the new count.
		int count = slotCount - 4;
		for (int i = index; i < count - 1; ++i) {
			titleLines[i].setLength(0);
			titleLines[i].append(titleLines[i + 1].toString());
			messageCounts[i] = messageCounts[i + 1];
			for (int j = 0; j < messageCounts[i]; ++j) {
				messageLines[i][j].setLength(0);
				messageLines[i][j].append(messageLines[i + 1][j].toString());
			}
		}
		--slotCount;
	}

	/** 메시지 줄을 맨 앞에 삽입한다. */
	public static void insertMessage(String text, int slot) {
		// Moves the lines down one place, so the record must have fewer than 10 lines;
		// buildMessageMenu hides adding when it has 10.
		int count = messageCounts[slot];
		for (int i = count - 1; i >= 0; --i) {
			messageLines[slot][i + 1].setLength(0);
			messageLines[slot][i + 1].append(messageLines[slot][i].toString());
		}
		messageLines[slot][0].setLength(0);
		messageLines[slot][0].append(text);
		++messageCounts[slot];
	}

	/** 메시지 줄을 삭제한다. */
	public static void removeMessageLine(int slot, int index) {
		int count = messageCounts[slot];
		// Moves later lines up over index. The last buffer keeps its text but falls outside the
		// count.
		for (int i = index; i < count - 1; ++i) {
			messageLines[slot][i].setLength(0);
			messageLines[slot][i].append(messageLines[slot][i + 1].toString());
		}
		--messageCounts[slot];
	}

	/** 메시지 줄을 교체한다. */
	public static void setMessageLine(String text, int slot, int index) {
		messageLines[slot][index].setLength(0);
		messageLines[slot][index].append(text);
	}

	// --- 메뉴 테이블 빌더 ---

	/** 14번/20번/21번 옵션 테이블을 만든다. */
	public static void initSlotTables() {
		// The capacities match the maximums: table 14 holds 4 slots plus 10 records, table 20
		// holds 10 records, and table 21 holds 10 lines plus two fixed items.
		GameCanvas.optionCounts[14] = 4;
		GameCanvas.optionIds[14] = new short[14];
		GameCanvas.optionKinds[14] = new short[14];
		GameCanvas.optionEnabled[14] = new boolean[14];
		GameCanvas.optionCounts[20] = 1;
		GameCanvas.optionIds[20] = new short[10];
		GameCanvas.optionKinds[20] = new short[10];
		GameCanvas.optionEnabled[20] = new boolean[10];
		GameCanvas.optionCounts[21] = 3;
		GameCanvas.optionIds[21] = new short[12];
		GameCanvas.optionKinds[21] = new short[12];
		GameCanvas.optionEnabled[21] = new boolean[12];
	}

	/**
	 * 14번 옵션 테이블을 채운다. 슬롯 0-3 다음에 기록마다 항목이 붙고,
	 * 메시지 줄이 없는 기록은 30번 동작을 받는다.
	 */
	public static void buildSlotMenu() {
		// With 2 records, where record 0 has 3 lines and record 1 has none, items 4 and 5 get
		// kinds 1004 and 30.
		GameCanvas.optionCounts[14] = (short) slotCount;
		for (int i = 0; i < 4; ++i) {
			GameCanvas.optionIds[14][i] = (short) slotNameText[i];
			GameCanvas.optionKinds[14][i] = (short) (i + 1000);
			GameCanvas.optionEnabled[14][i] = true;
		}
		for (int i = 4; i < slotCount; ++i) {
			GameCanvas.optionIds[14][i] = 10000;
			GameCanvas.optionKinds[14][i] = (short) (messageCounts[i - 4] > 0 ? i + 1000 : 30);
			GameCanvas.optionEnabled[14][i] = true;
		}
		GameCanvas.selectedIndex[14] = 0;
		GameCanvas.updateContentSize(14);
	}

	/**
	 * 20번 옵션 테이블을 채운다. 기록이 10개 미만이면 첫 항목은 추가 명령이고,
	 * 그 다음은 기록당 항목이다.
	 */
	public static void buildRecordMenu() {
		int full = 0;
		// With 3 records, count is 4: the add item (33, 305) and three 301 items. With 10 records,
		// only the 10 record items remain.
		if (slotCount - 4 == 10) {
			full = 1;
		}
		int count;
		if (full != 0) {
			count = 10;
		} else {
			count = slotCount - 4 + 1;
		}
		GameCanvas.optionCounts[20] = (short) count;
		int item = 0;
		if (full == 0) {
			GameCanvas.optionIds[20][item] = 33;
			GameCanvas.optionKinds[20][item] = 305;
			GameCanvas.optionEnabled[20][item] = true;
			++item;
		}
		for (int i = 0; i < slotCount - 4; ++i) {
			GameCanvas.optionIds[20][item] = 10000;
			GameCanvas.optionKinds[20][item] = 301;
			GameCanvas.optionEnabled[20][item] = true;
			++item;
		}
		GameCanvas.selectedIndex[20] = 0;
		GameCanvas.updateContentSize(20);
	}

	/**
	 * 슬롯 {@code slot}의 21번 옵션 테이블을 채운다. 메시지 줄이 10개 미만이면
	 * 첫 항목은 추가 명령이고, 그 다음은 줄당 항목과 고정 항목 두 개다.
	 */
	public static void buildMessageMenu(int slot) {
		selectedSlot = slot;
		// With 4 lines, count is 7: the add item (34, 311), four 314 items, then 35/308 and 36/22.
		// With 10 lines it is 12 items without the add item.
		int lineCount = messageCounts[selectedSlot];
		int full = 0;
		if (lineCount == 10) {
			full = 1;
		}
		int count;
		if (full != 0) {
			count = 12;
		} else {
			count = lineCount + 3;
		}
		GameCanvas.optionCounts[21] = (short) count;
		int item = 0;
		if (full == 0) {
			GameCanvas.optionIds[21][item] = 34;
			GameCanvas.optionKinds[21][item] = 311;
			GameCanvas.optionEnabled[21][item] = true;
			++item;
		}
		for (int k = 0; k < lineCount; ++k) {
			GameCanvas.optionIds[21][item] = 10000;
			GameCanvas.optionKinds[21][item] = 314;
			GameCanvas.optionEnabled[21][item] = true;
			++item;
		}
		GameCanvas.optionIds[21][item] = 35;
		GameCanvas.optionKinds[21][item] = 308;
		GameCanvas.optionEnabled[21][item] = true;
		++item;
		GameCanvas.optionIds[21][item] = 36;
		GameCanvas.optionKinds[21][item] = 22;
		GameCanvas.optionEnabled[21][item] = true;
		GameCanvas.selectedIndex[21] = 0;
		GameCanvas.updateContentSize(21);
	}

	// --- 상태 초기화와 저장 ---------------------------------------------

	public static void resetState() {
		// slotCount 4 means the record list is empty; message buffers are left as they are.
		slotCount = 4;
		backgroundId = 0;
	}

	/** 메시지 목록, 배경 id, 선택 레벨을 기록하고 배경 id가 -1이면 경로도 기록한다. */
	public static void saveState(DataOutputStream stream) {
		// The layout is saveName, slotCount, then for each record its line count, title and
		// lines, then backgroundId and selectedLevel, and the override path last. Each section has
		// its own try, so a failure in one still lets the next write.
		try {
			stream.writeUTF(saveName);
			stream.writeInt(slotCount);
			int count = slotCount - 4;
			for (int i = 0; i < count; ++i) {
				stream.writeInt(messageCounts[i]);
				stream.writeUTF(titleLines[i].toString());
				for (int j = 0; j < messageCounts[i]; ++j) {
					stream.writeUTF(messageLines[i][j].toString());
				}
			}
		} catch (Exception e) {
		}
		try {
			stream.writeInt(backgroundId);
			stream.writeInt(selectedLevel);
		} catch (Exception e) {
		}
		try {
			if (backgroundId == -1 && backgroundOverride.length() > 0) {
				stream.writeUTF(backgroundOverride);
			}
		} catch (Exception e) {
		}
	}

	/** saveState 를 거울처럼 반영합니다. */
	public static void loadState(DataInputStream stream) {
		// Reads in the same order as saveState. Each section has its own try, so a failed read
		// keeps the earlier values of any fields not yet read.
		try {
			saveName = stream.readUTF();
			slotCount = stream.readInt();
			int count = slotCount - 4;
			for (int i = 0; i < count; ++i) {
				messageCounts[i] = stream.readInt();
				titleLines[i].setLength(0);
				titleLines[i].append(stream.readUTF());
				for (int j = 0; j < messageCounts[i]; ++j) {
					messageLines[i][j].setLength(0);
					messageLines[i][j].append(stream.readUTF());
				}
			}
		} catch (Exception e) {
		}
		try {
			backgroundId = stream.readInt();
			selectedLevel = stream.readInt();
		} catch (Exception e) {
		}
		try {
			if (backgroundId == -1) {
				backgroundOverride = stream.readUTF();
			}
		} catch (Exception e) {
		}
	}
}
