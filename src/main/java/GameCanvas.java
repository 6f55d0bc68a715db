/*
 * Runs the application's screens on a full-screen canvas, switching on screenState: picture frames
 * from the "/s" resource (0), a progress screen (1), a data-driven menu system (2), and the game
 * itself (3), which is delegated to SlotGame. runAction steps read fonts and texts, saved settings
 * and the menu layout from resources. Every menu is described by parallel static arrays indexed by
 * screen and option. Key events are latched into pendingKey by the canvas callbacks and consumed
 * later by update, handleRelease and updateGame. A stack of screen indices decides which menu
 * paint draws, doAction turns an option's kind code into navigation, setting changes, text edits
 * or file browsing, and settings plus SlotGame state are kept as a single record in a record
 * store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also listens to the music player, so player events reach playerUpdate on this canvas.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener {

	/**
	 * Created and started in the constructor with this canvas before any data is loaded.
	 */
	private static GameLoop gameLoop = null;

	public static GameMidlet midlet;
	/**
	 * Set in the constructor; used as the player listener and as the class whose getClass loads
	 * "/mg".
	 */
	private static GameCanvas instance;

	/**
	 * Created once in the constructor; release drops the reference.
	 */
	public static SlotGame slotGame = null;

	/**
	 * Built from application properties in the constructor and drawn on rows 0, 1 and 4 of a type
	 * 51 screen.
	 */
	private static String versionText, appName, vendorName;
	/**
	 * Music starts off until a kind 108 or 102 option turns it on; playMusic returns at once while
	 * this is false.
	 */
	private static boolean musicOn = false;
	/**
	 * Saved by saveState and restored by runAction step 2, so the choice survives restarts.
	 */
	private static boolean vibrateOn = true;
	private static boolean sfxOn = true;

	/**
	 * -1 means no text set has been chosen yet, which makes loadLevel push the language menu;
	 * saved in the record after the two settings.
	 */
	public static int savedLevel = -1;
	/**
	 * Progress value that the state 1 screen passes to drawProgress against a maximum of 10.
	 */
	static int loadProgress = 0;

	/**
	 * Maps a font group to a font index; option ids of 10000 and above pick their group as id
	 * minus 10000, and readImages indexes it by font number, so it needs at least fontCount
	 * entries.
	 */
	public static final int[] charGroupIndex = {0, 1, 0};

	/**
	 * Multi-tap letters for each key, in the same order as keyCodes; typeKey cycles through one
	 * string per repeated press and wraps to its first letter after the last.
	 */
	private static String[] keypadLetters = {
		".,-?\u00bf!\u00a1@:;/()1",
		"ABC\u0104\u0106\u00c0\u00c2\u00c4\u00c1\u00c72",
		"DEF\u0118\u00c9\u00c8\u00cb\u00ca3",
		"GHI\u00ce\u00cf\u00cd\u00cc4",
		"JKL\u01415",
		"MNO\u0143\u00d3\u00d1\u00d4\u00d6\u00d26",
		"PQRS\u015a7",
		"TUV\u00da\u00d9\u00db\u00dc8",
		"WXYZ\u017b\u01799", "+0", "*", " #"
	};

	/**
	 * Position i here selects keypadLetters[i] and keyDigits[i]; updateGame finds heldKey in this
	 * table to get that position.
	 */
	private static int[] keyCodes = {
		KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
		KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0, KEY_STAR, KEY_POUND
	};

	/**
	 * Replaces the current letter when a key stays held for twelve more ticks after its first
	 * letter was typed.
	 */
	private static String[] keyDigits = {
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"
	};

	/**
	 * Key held while editing text; -1000 means none. update sets it and handleRelease and setInput
	 * reset it to -1000.
	 */
	private static int heldKey = -1000;
	/**
	 * Counts consecutive ticks with a letter key held; 0 on the first tick of a press tells
	 * typeKey to start or cycle a letter.
	 */
	private static int repeatCount = 0;
	/**
	 * Counts ticks the delete key stays held; past 12 the whole input is erased.
	 */
	private static int deleteHoldTicks = 0;
	/**
	 * Ticks since the last letter key was released; reaching 12 ends the current multi-tap so the
	 * same key starts a new character.
	 */
	private static int pauseTicks = 1000;
	/**
	 * Key whose letter typeKey last placed; a press of the same key within the multi-tap window
	 * cycles that letter instead of adding one.
	 */
	private static int lastKey = 0;

	/**
	 * Text being edited; typeKey adds at most 10 characters, though setInput may load a longer
	 * string.
	 */
	private static StringBuffer inputText = new StringBuffer("");
	/**
	 * Insertion point in inputText, kept between 0 and its length by the left and right handlers
	 * in updateGame.
	 */
	private static int cursorPos = 0;
	/**
	 * Position inside the held key's letter string; reset to 0 whenever the cursor moves or a new
	 * character starts.
	 */
	private static int letterIndex = 0;
	private static char currentChar;

	/**
	 * -1 before loading and after release or exit, when paint draws nothing but a possible pause
	 * overlay.
	 */
	public static byte screenState = -1;

	/**
	 * mapKey compares the absolute key code, so a negative device code and its positive value give
	 * the same action.
	 */
	private static int keyCodeSoftLeft = Math.abs(-6);
	private static int keyCodeSoftRight = Math.abs(-7);
	private static int keyCodeClear = Math.abs(-8);
	private static int keyCodeSelect = Math.abs(-5);
	private static int keyCodeUp = Math.abs(-1);
	private static int keyCodeDown = Math.abs(-2);
	private static int keyCodeLeft = Math.abs(-3);
	private static int keyCodeRight = Math.abs(-4);

	/**
	 * Action codes returned by mapKey; update, updateGame and doAction compare against these,
	 * while 307 to 313 from the digit keys have no names here.
	 */
	private static final int KEY_SOFT_LEFT = 304;
	private static final int KEY_SOFT_RIGHT = 305;
	private static final int KEY_CLEAR = 306;
	private static final int KEY_CENTER = 299;
	private static final int KEY_UP = 300;
	private static final int KEY_DOWN = 301;
	private static final int KEY_LEFT = 302;
	private static final int KEY_RIGHT = 303;

	/**
	 * Raw code of the latched key press; update, handleRelease and mapKey read it and doAction
	 * clears it to 0 after each action.
	 */
	private static int pendingKey = 0;
	/**
	 * While set, keyPressed ignores further presses, so only the first press is recorded;
	 * resumeGame, restartGame, showNotify and pauseOnHide clear both latches.
	 */
	static boolean keyDownLatch = false;
	static boolean keyUpLatch = false;

	/**
	 * Index of the picture shown on a type 90 screen, wrapped between 0 and pictureCount minus 1 by
	 * left and right.
	 */
	private static int pictureIndex;
	/**
	 * Number of consecutive "/b" resources found by countBitmaps.
	 */
	private static int pictureCount;

	/**
	 * Picture loaded by loadBitmap when the file API or PIM property is present; otherwise
	 * SlotGame holds the picture.
	 */
	private static Image previewImage = null;

	/**
	 * Grows by one per menu tick and serves as the animation frame of the selection icon in paint.
	 */
	private static long frameCounter = 0;

	/**
	 * Allocates two slots in every SpriteRenderer table before anything fills them, then reads
	 * application properties and loads the splash data.
	 */
	public GameCanvas(GameMidlet midlet) {
		setFullScreenMode(true);
		GameCanvas.midlet = midlet;
		instance = this;
		(gameLoop = new GameLoop(this)).start();
		slotGame = new SlotGame(midlet);

		// Each table gets two slots; every drawing call in this class uses slot 0.
		SpriteRenderer.images = new Image[2][];
		SpriteRenderer.spriteWidths = new short[2][];
		SpriteRenderer.spriteHeights = new short[2][];
		SpriteRenderer.partFrames = new short[2][][];
		SpriteRenderer.partSprites = new short[2][][];
		SpriteRenderer.frameCells = new short[2][][];
		SpriteRenderer.cellSprites = new short[2][];
		SpriteRenderer.cellX = new short[2][];
		SpriteRenderer.cellY = new short[2][];
		SpriteRenderer.cellFlags = new short[2][];
		SpriteRenderer.frameDx = new short[2][][];
		SpriteRenderer.frameDy = new short[2][][];
		SpriteRenderer.frameFlags = new short[2][][];
		SpriteRenderer.spriteColors = new int[2][];
		SpriteRenderer.spriteAux = new short[2][];

		// With false, startGame does nothing; the reset path runs only from option kind 106.
		startGame(false);
		// A leading space is added because the version is drawn right after a text row on the same
		// line.
		versionText = new StringBuffer().append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
		appName = new StringBuffer().append("").append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).toString();
		vendorName = new StringBuffer().append("").append(midlet.getAppProperty("MIDlet-Vendor").toUpperCase()).toString();

		// State 0 when the "/s" data loaded; otherwise state 1, where setState also loads the
		// "/ma" and "/mb" tracks.
		setState(loadSplash() ? (byte)0 : (byte)1);
	}

	/**
	 * Drops the loaded sprite tables and the SlotGame reference so memory can be reclaimed;
	 * screenState -1 makes paint skip all screens.
	 */
	public static void release() {
		screenState = -1;
		if (slotGame != null) slotGame = null;

		if (SpriteRenderer.images != null) {
			for (int i = 0; i < SpriteRenderer.images.length; i++) SpriteRenderer.images[i] = null;
			SpriteRenderer.images = null;
		}
		if (SpriteRenderer.partFrames != null) {
			for (int i = 0; i < SpriteRenderer.partFrames.length; i++) SpriteRenderer.partFrames[i] = null;
			SpriteRenderer.partFrames = null;
		}
		if (SpriteRenderer.partSprites != null) {
			for (int i = 0; i < SpriteRenderer.partSprites.length; i++) SpriteRenderer.partSprites[i] = null;
			SpriteRenderer.partSprites = null;
		}
		if (SpriteRenderer.frameCells != null) {
			for (int i = 0; i < SpriteRenderer.frameCells.length; i++) SpriteRenderer.frameCells[i] = null;
			SpriteRenderer.frameCells = null;
		}
		SpriteRenderer.cellSprites = null;
		SpriteRenderer.cellX = null;
		SpriteRenderer.cellY = null;
		SpriteRenderer.cellFlags = null;
		if (SpriteRenderer.frameDx != null) {
			for (int i = 0; i < SpriteRenderer.frameDx.length; i++) SpriteRenderer.frameDx[i] = null;
			SpriteRenderer.frameDx = null;
		}
		if (SpriteRenderer.frameDy != null) {
			for (int i = 0; i < SpriteRenderer.frameDy.length; i++) SpriteRenderer.frameDy[i] = null;
			SpriteRenderer.frameDy = null;
		}
		if (SpriteRenderer.frameFlags != null) {
			for (int i = 0; i < SpriteRenderer.frameFlags.length; i++) SpriteRenderer.frameFlags[i] = null;
			SpriteRenderer.frameFlags = null;
		}
		SpriteRenderer.spriteWidths = null;
		SpriteRenderer.spriteHeights = null;
		// Two collection requests in a row; the first may only mark the dropped arrays.
		System.gc();
		System.gc();
	}

	// Maps soft keys, the joystick and (outside text editing) the number keys to action codes.
	private static int mapKey(int rawKey) {
		// Soft keys and joystick are checked first so they map in both modes; while editing, digit
		// keys pass through unchanged so updateGame can find them in keyCodes.
		boolean isEditMode = textEditing;
		int absKey = Math.abs(rawKey);

		if (absKey == keyCodeSoftLeft) return KEY_SOFT_LEFT;
		if (absKey == keyCodeSoftRight) return KEY_SOFT_RIGHT;
		if (absKey == keyCodeClear) return KEY_CLEAR;
		if (absKey == keyCodeSelect) return KEY_CENTER;
		if (absKey == keyCodeUp) return KEY_UP;
		if (absKey == keyCodeDown) return KEY_DOWN;
		if (absKey == keyCodeLeft) return KEY_LEFT;
		if (absKey == keyCodeRight) return KEY_RIGHT;

		// Outside text entry the digit keys double as a joystick (2, 4, 6, 8, 5) and the rest get
		// their own action codes 307 to 313.
		if (!isEditMode) {
			if (rawKey == KEY_NUM5) return KEY_CENTER;
			if (rawKey == KEY_NUM2) return KEY_UP;
			if (rawKey == KEY_NUM8) return KEY_DOWN;
			if (rawKey == KEY_NUM4) return KEY_LEFT;
			if (rawKey == KEY_NUM6) return KEY_RIGHT;
			if (rawKey == KEY_NUM0) return 307;
			if (rawKey == KEY_STAR) return 308;
			if (rawKey == KEY_POUND) return 309;
			if (rawKey == KEY_NUM1) return 310;
			if (rawKey == KEY_NUM3) return 311;
			if (rawKey == KEY_NUM7) return 312;
			if (rawKey == KEY_NUM9) return 313;
		}
		return rawKey;
	}

	/**
	 * Only the first press is kept until keyDownLatch is cleared; later presses are dropped rather
	 * than queued.
	 */
	public final void keyPressed(int keyCode) {
		if (!keyDownLatch) {
			keyDownLatch = true;
			pendingKey = keyCode;
		}
	}

	/**
	 * Only records that a release happened; the release work itself is done in handleRelease.
	 */
	public final void keyReleased(int keyCode) {
		if (!keyUpLatch) keyUpLatch = true;
	}

	/**
	 * Handles the latched press: the pause overlay, text-entry key tracking, forwarding to
	 * SlotGame in state 3, and menu navigation in state 2.
	 */
	public final void update() {
		// While paused, only the raw 8 key closes the overlay and restarts music; any other key is
		// discarded.
		if (pauseShown) {
			if (pendingKey == KEY_NUM8) {
				resetInput();
				playMusic();
			}
			pendingKey = 0;
			return;
		}

		int key = mapKey(pendingKey);
		// The mapped key becomes heldKey so updateGame can pass it to typeKey on its next call.
		if (textEditing) heldKey = key;

		if (screenState == 3) {
			// The press is forwarded to SlotGame.handleKeyReleased here; handleRelease forwards to
			// handleKeyPressed.
			SlotGame.handleKeyReleased(key);
			return;
		}

		if (screenState == 2) {
			int action = key;
			short screenIdx = topScreen();
			short optionIdx = selectedIndex[screenIdx];

			// Center and the left soft key run the selected option's own kind; the right soft key
			// runs the screen-wide kind in optionTargets, for example 100 to go back.
			if (action == KEY_CENTER || action == KEY_SOFT_LEFT) {
				doAction(optionKinds[screenIdx][optionIdx], action);
			} else if (action == KEY_SOFT_RIGHT) {
				doAction(optionTargets[screenIdx], action);
			} else if (action == KEY_LEFT) {
				// Kinds 102, 103, 113 and 114 are volume, vibration and sound settings in
				// doAction, so left and right change their value instead of navigating.
				if (optionKinds[screenIdx][optionIdx] == 102 || optionKinds[screenIdx][optionIdx] == 103 || optionKinds[screenIdx][optionIdx] == 113 || optionKinds[screenIdx][optionIdx] == 114) {
					doAction(optionKinds[screenIdx][optionIdx], action);
				} else if (screenTypes[screenIdx] == 54) {
					if (--linkIndex < 0) linkIndex = linkTotal - 1;
					if (linkTotal > 1) scrollX = 0;
				} else if (screenTypes[screenIdx] == 80) {
					short targetScreen = (short)(screenIdx - 1);
					if (screenTypes[targetScreen] != 80) targetScreen = (short)(screenIdx + 4);
					popScreen();
					prevOption(topScreen());
					pushScreen(targetScreen);
				}
			} else if (action == KEY_RIGHT) {
				if (optionKinds[screenIdx][optionIdx] == 102 || optionKinds[screenIdx][optionIdx] == 103 || optionKinds[screenIdx][optionIdx] == 113 || optionKinds[screenIdx][optionIdx] == 114) {
					doAction(optionKinds[screenIdx][optionIdx], action);
				} else if (screenTypes[screenIdx] == 54) {
					if (++linkIndex >= linkTotal) linkIndex = 0;
					if (linkTotal > 1) scrollX = 0;
				} else if (screenTypes[screenIdx] == 80) {
					short targetScreen = (short)(screenIdx + 1);
					if (screenTypes[targetScreen] != 80) targetScreen = (short)(screenIdx - 4);
					popScreen();
					nextOption(topScreen());
					pushScreen(targetScreen);
				}
			} else if (action == KEY_UP) {
				// Up sets moveUp; updateGame reads it as scroll content down or select the
				// previous row. The first step comes on the second tick because moveDelay starts
				// at 1.
				moveUp = true;
				moveDown = false;
				moveDelay = 1;
			} else if (action == KEY_DOWN) {
				moveUp = false;
				moveDown = true;
				moveDelay = 1;
			}

			// Picture screens (type 90) step pictureIndex with wraparound and load that picture at
			// once.
			if (screenTypes[screenIdx] == 90) {
				if (action == KEY_LEFT) {
					pendingKey = 0;
					if (--pictureIndex < 0) pictureIndex = pictureCount - 1;
					loadBitmap(pictureIndex);
					pendingKey = 0;
				} else if (action == KEY_RIGHT) {
					pendingKey = 0;
					if (++pictureIndex >= pictureCount) pictureIndex = 0;
					loadBitmap(pictureIndex);
					pendingKey = 0;
				}
			}
		}
	}

	/**
	 * Called when a key goes up: ends the text-entry hold, forwards the key to SlotGame in the
	 * game state, and stops held scrolling in menus.
	 */
	public static void handleRelease() {
		int key = mapKey(pendingKey);
		if (textEditing) heldKey = -1000;
		if (screenState == 3) {
			SlotGame.handleKeyPressed(key);
		} else if (screenState == 2) {
			moveUp = false;
			moveDown = false;
			// Speed restarts at 0 so the next hold scrolls slowly again.
			holdSpeed = 0;
			moveDelay = 1;
		}
	}

	// Multi-tap text entry: -2 is the delete key, -1 means no letter key is held.
	private static void typeKey(int keyIndex) {
		// Delete held: deleteHoldTicks grows on each tick after the first; on the thirteenth tick of
		// holding, the text, cursor and counters are cleared.
		if (keyIndex == -2) {
			if (heldKey != lastKey) {
				lastKey = heldKey;
				repeatCount = 0;
				deleteHoldTicks = 0;
			} else {
				deleteHoldTicks++;
			}

			if (deleteHoldTicks > 12) {
				lastKey = 0;
				heldKey = 0;
				repeatCount = 0;
				deleteHoldTicks = 0;
				cursorPos = 0;
				letterIndex = 0;
				while (inputText.length() > 0) inputText.deleteCharAt(0);
			}
			return;
		}

		// A letter key is held. For a new key with repeatCount 0, the key's first letter goes in
		// at the cursor. For example, pressing 2 gives "A"; releasing and pressing 2 again within
		// 12 ticks gives "B"; holding 2 for twelve more ticks gives "2".
		if (keyIndex != -1 && heldKey != -1000) {
			if (heldKey != lastKey) {
				if (repeatCount == 0) {
					letterIndex = 0;
					currentChar = keypadLetters[keyIndex].charAt(letterIndex);
					// New letters go in only while there are fewer than 10 characters and the
					// cursor is before position 10.
					if (cursorPos < 10 && inputText.length() < 10) {
						if (cursorPos == inputText.length()) {
							inputText.append(currentChar);
							cursorPos++;
						} else {
							inputText.insert(cursorPos, currentChar);
							cursorPos++;
						}
						lastKey = heldKey;
					} else {
						// A letter dropped at the limit ends the tap sequence, so nothing is cycled.
						lastKey = 0;
					}
				}
			} else {
				// With the cursor at the start there is no letter before it to cycle.
				if (heldKey != lastKey || cursorPos <= 0) return;
				if (repeatCount == 0) {
					if (++letterIndex >= keypadLetters[keyIndex].length()) letterIndex = 0;
					currentChar = keypadLetters[keyIndex].charAt(letterIndex);
				} else if (repeatCount == 12) {
					letterIndex = 0;
					currentChar = keyDigits[keyIndex].charAt(letterIndex);
				}
				// Rewrites the character just before the cursor, which is the one the multi-tap is
				// editing.
				if (cursorPos - 1 < inputText.length()) inputText.setCharAt(cursorPos - 1, currentChar);
			}

			// Any held letter key resets the release counter so a tap sequence stays open.
			pauseTicks = 0;
			repeatCount++;
		} else {
			// No letter key held: count release ticks; at exactly 12 the multi-tap ends, so the
			// same key next time adds a new character.
			pauseTicks++;
			repeatCount = 0;
			if (pauseTicks == 12) {
				letterIndex = 0;
				lastKey = 0;
			}
		}
	}

	/**
	 * Advances per-tick state: text entry on type 70 screens, the selection animation, the marquee
	 * of wide text and held scrolling or stepping in menus; in state 3 it ticks SlotGame.
	 */
	public final void updateGame() {
		if (pauseShown) return;

		short screenIdx = topScreen();
		// Text entry is active only while a type 70 screen is on top of the menu stack.
		textEditing = screenState == 2 && screenIdx != -1 && screenTypes[screenIdx] == 70;
		int keyIndex;

		if (textEditing) {
			// The right soft key or clear deletes the character before the cursor, or the first
			// character when the cursor is at 0, and resets the multi-tap counters.
			if (heldKey == KEY_SOFT_RIGHT || heldKey == KEY_CLEAR) {
				if (inputText.length() != 0) {
					SlotGame.spareCounter = 0;
					if (cursorPos != 0) {
						letterIndex = 0;
						cursorPos--;
						inputText.deleteCharAt(cursorPos);
					} else if (inputText.length() > 0) {
						letterIndex = 0;
						inputText.deleteCharAt(cursorPos);
					}
					lastKey = 0;
					repeatCount = 0;
					deleteHoldTicks = 0;
					heldKey = 0;
				}
			} else if (heldKey == KEY_RIGHT) {
				if (cursorPos < inputText.length()) {
					cursorPos++;
					letterIndex = 0;
				}
				heldKey = 0;
			} else if (heldKey == KEY_LEFT) {
				if (cursorPos > 0) {
					cursorPos--;
					letterIndex = 0;
				}
				heldKey = 0;
			}

			// Position of heldKey in keyCodes, or -1 when the key isn't a keypad key.
			keyIndex = -1;
			for (int i = 0; i < keyCodes.length; i++) {
				if (keyCodes[i] == heldKey) {
					keyIndex = i;
					break;
				}
			}

			// Navigation keys never type a letter; the right soft key feeds the clear-all counter,
			// and the others set pauseTicks to 13, past the value 12 at which a multi-tap ends.
			if (heldKey == KEY_CENTER || heldKey == KEY_SOFT_LEFT || heldKey == KEY_SOFT_RIGHT || heldKey == KEY_LEFT || heldKey == KEY_RIGHT) {
				if (heldKey == KEY_SOFT_RIGHT) {
					typeKey(-2);
				} else {
					pauseTicks = 13;
				}
			} else {
				typeKey(keyIndex);
			}
		}

		if (screenState == 2) {
			screenIdx = topScreen();
			frameCounter++;

			// After prevOption or nextOption set selectionMove to -1 or 1, advanceFrame advances
			// the frame in selectionFrame each tick on row 1 (forward) or 2 (back); a negative
			// result ends the animation and paint returns to the idle icon.
			if (selectionMove != 0 && (selectionFrame = SpriteRenderer.advanceFrame(0, selectionMove > 0 ? 1 : 2, selectionFrame, 1)) < 0) {
				selectionFrame = 0;
				selectionMove = 0;
			}

			// Refreshes textWidth first, since the marquee below depends on the width of the
			// current row.
			updateTextWidth();

			// text wider than its area scrolls back and forth
			if (screenTypes[screenIdx] < 50 || screenTypes[screenIdx] == 54 || screenTypes[screenIdx] == 55) {
				short layoutIdx = screenLayout[screenIdx];
				short itemWidthVal = itemWidth[layoutIdx];
				if (textWidth > itemWidthVal) {
					// The marquee speeds up by one pixel per tick up to 3, moving left until the
					// text's right edge meets the area's right edge, then back to 0; each end
					// resets the speed. With text 150 wide in a 100-wide area, scrollX runs
					// between -50 and 0.
					scrollX = (short)(scrollX + (marqueeBack ? scrollStep : -scrollStep));
					if (++scrollStep > 3) scrollStep = 3;
					if (scrollX < -textWidth + itemWidthVal) {
						scrollX = (short)(-textWidth + itemWidthVal);
						marqueeBack = true;
						scrollStep = 0;
					} else if (scrollX > 0) {
						scrollX = 0;
						marqueeBack = false;
						scrollStep = 0;
					}
				}
			}

			if (moveUp || moveDown) {
				// Content screens scroll by holdSpeed, which grows by one each tick up to 16.
				// Offsets are kept between area height minus content height and 0; for content 300
				// high in a 120 area, that is -180 to 0.
				if (screenTypes[screenIdx] >= 50) {
					if (moveUp) {
						if (moveDelay <= 0) scrollOffsets[screenIdx] += holdSpeed;
					} else if (moveDown) {
						if (moveDelay <= 0) scrollOffsets[screenIdx] -= holdSpeed;
					}
					moveDelay--;
					if (++holdSpeed > 16) holdSpeed = 16;

					short layoutIdx = screenLayout[screenIdx];
					short itemHeightVal = itemHeight[layoutIdx];
					if (contentSizes[screenIdx] <= itemHeightVal || scrollOffsets[screenIdx] > 0) {
						scrollOffsets[screenIdx] = 0;
					} else if (scrollOffsets[screenIdx] < itemHeightVal - contentSizes[screenIdx]) {
						scrollOffsets[screenIdx] = (short)(itemHeightVal - contentSizes[screenIdx]);
					}
				} else if (optionCounts[screenIdx] > 1) {
					if (moveUp) {
						if (moveDelay <= 0) {
							prevOption(screenIdx);
							scrollX = 0;
							scrollStep = 1;
							moveDelay = 4;
						}
					} else if (moveDown) {
						if (moveDelay <= 0) {
							nextOption(screenIdx);
							scrollX = 0;
							scrollStep = 1;
							moveDelay = 4;
						}
					}
					moveDelay--;
				}
			}
		} else if (screenState == 3) {
			SlotGame.tick();
		}
	}

	/**
	 * Counts resources "/b0", "/b1" and so on up to the first missing one, at most 1000. With a
	 * single picture the option of kind 342 is removed from type 0 screens, since there is nothing
	 * to choose between.
	 */
	private static void countBitmaps() {
		pictureCount = 0;
		int checked = 0;
		try {
			InputStream stream;
			for (; checked < 1000 && (stream = midlet.getClass().getResourceAsStream(new StringBuffer().append("/b").append(checked).toString())) != null; checked++) {
				stream.close();
				pictureCount++;
			}
		} catch (Exception e) {}

		if (pictureCount == 1) removeLink((short)342);
	}

	/**
	 * Negative indices load picture 0; any failure is ignored, leaving the last successful picture
	 * or null.
	 */
	private static void loadBitmap(int index) {
		if (index < 0) index = 0;
		try {
			if (hasPreviewImage) {
				previewImage = null;
				previewImage = Image.createImage(new StringBuffer().append("/b").append(index).toString());
			} else {
				SlotGame.loadBackgroundImage(index, false);
			}
			System.gc();
		} catch (Exception e) {}
	}

	// Builds an RGB image from palette indices; the two low flag bits pick the orientation, bit 2 the mirroring.
	public static Image decodeImage(int w, int h, byte flags, byte[] pixels, int[] palette, boolean alpha) {
		int[] rgbData = new int[w * h];
		int srcIndex = 0;
		int palSize = palette.length;
		// orientation is 1 when bit 2 is clear. With flags 0, case 0 copies pixels straight
		// across; with bit 2 set each row is reversed, so a row ABC becomes CBA.
		int orientation = (flags & 4) == 0 ? 1 : 0;
		int widthIndex = 0;
		int heightIndex = 0;

		switch (flags & 3) {
			case 0:
				if (orientation != 0) {
					srcIndex = w * h - 1;
					for (int y = srcIndex; y >= 0; y--) {
						int palIdx = pixels[y] & 255;
						// Palette indices past the palette's end become 0, a fully transparent
						// black pixel when alpha is used.
						rgbData[srcIndex--] = palIdx < palSize ? palette[palIdx] : 0;
					}
				} else {
					for (int y = 0; y < h; y++) {
						int dstIndex = (y + 1) * w - 1;
						for (int x = w - 1; x >= 0; x--) {
							int palIdx = pixels[srcIndex++] & 255;
							rgbData[dstIndex--] = palIdx < palSize ? palette[palIdx] : 0;
						}
					}
				}
				break;
			// Cases 1 and 3 write source rows into columns of an output h wide and w high, which
			// is why the final image swaps its dimensions when bit 0 is set.
			case 1:
				if (orientation != 0) {
					for (int x = 0; x < h; x++) {
						widthIndex = h - x - 1;
						for (int y = w - 1; y >= 0; y--) {
							int palIdx = pixels[srcIndex++] & 255;
							rgbData[widthIndex] = palIdx < palSize ? palette[palIdx] : 0;
							widthIndex += h;
						}
					}
				} else {
					for (int x = 0; x < h; x++) {
						widthIndex = x;
						for (int y = w - 1; y >= 0; y--) {
							int palIdx = pixels[srcIndex++] & 255;
							rgbData[widthIndex] = palIdx < palSize ? palette[palIdx] : 0;
							widthIndex += h;
						}
					}
				}
				break;
			// Case 2 writes source rows from the bottom up, reversing each row when orientation is
			// 1, which turns the image half a turn.
			case 2:
				if (orientation != 0) {
					for (int x = h; x > 0; x--) {
						srcIndex = x * w - 1;
						for (int y = w - 1; y >= 0; y--) {
							int palIdx = pixels[heightIndex++] & 255;
							rgbData[srcIndex--] = palIdx < palSize ? palette[palIdx] : 0;
						}
					}
				} else {
					for (int x = h; x > 0; x--) {
						srcIndex = (x - 1) * w;
						for (int y = w - 1; y >= 0; y--) {
							int palIdx = pixels[heightIndex++] & 255;
							rgbData[srcIndex++] = palIdx < palSize ? palette[palIdx] : 0;
						}
					}
				}
				break;
			case 3:
				if (orientation != 0) {
					for (int x = h; x > 0; x--) {
						srcIndex = w * h - x;
						for (int y = w - 1; y >= 0; y--) {
							int palIdx = pixels[widthIndex++] & 255;
							rgbData[srcIndex] = palIdx < palSize ? palette[palIdx] : 0;
							srcIndex -= h;
						}
					}
				} else {
					for (int x = h; x > 0; x--) {
						srcIndex = w * h - (h - x) - 1;
						for (int y = w - 1; y >= 0; y--) {
							int palIdx = pixels[widthIndex++] & 255;
							rgbData[srcIndex] = palIdx < palSize ? palette[palIdx] : 0;
							srcIndex -= h;
						}
					}
				}
				break;
			default:
				break;
		}

		// Bit 0 set means the pixels were laid out with width and height exchanged.
		if ((flags & 1) == 0) {
			return Image.createRGBImage(rgbData, w, h, alpha);
		}
		return Image.createRGBImage(rgbData, h, w, alpha);
	}

	/**
	 * Reads "/p0": a short count followed by that many shorts. Any failure closes the stream and
	 * returns null.
	 */
	private static short[] loadParams(byte level) {
		DataInputStream dis = null;
		short[] data = null;
		int len = 0;

		try {
			dis = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/p").append(0).toString()));
			data = new short[len = dis.readShort()];
			for (int i = 0; i < len; i++) data[i] = dis.readShort();
			dis.close();
		} catch (Exception e) {
			System.out.println("loadParameters Exception: B\u0142\u0105d pliku o nazwie:  0");
			data = null;
			if (dis != null) {
				try { dis.close(); } catch (Exception ex) {}
			}
		}
		return data;
	}

	/**
	 * Expects an int image count, then per image an int length and that many bytes of an encoded
	 * image; a length of 0 or less leaves a null slot. Any failure returns null, which loadLevel
	 * treats as having no link images.
	 */
	private static Image[] loadImages(GameCanvas app, String resourceName) {
		InputStream inputStream = null;
		DataInputStream dis = null;
		Image[] images = null;
		int len = 0;

		try {
			inputStream = app.getClass().getResourceAsStream(resourceName);
			dis = new DataInputStream(inputStream);
			int dataLen = 0;

			images = new Image[len = dis.readInt()];
			for (int i = 0; i < len; i++) {
				if ((dataLen = dis.readInt()) > 0) {
					byte[] data = new byte[dataLen];
					dis.readFully(data);
					images[i] = Image.createImage(data, 0, data.length);
				} else {
					images[i] = null;
				}
			}

			dis.close();
			dis = null;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadImages Exception: B\u0142\u0105d pliku o nazwie:  ").append(resourceName).toString());
			images = null;
			if (inputStream != null) {
				try { inputStream.close(); } catch (Exception ex) {}
			}
			if (dis != null) {
				try { dis.close(); } catch (Exception ex) {}
			}
		}
		return images;
	}

	/**
	 * Performs one numbered loading step. Step 4 (loadLevel) needs the text tables and totalLevels
	 * from step 1 and savedLevel from step 2, and step 6 edits menus built by step 4, so callers
	 * must run them in rising order.
	 */
	public static void runAction(int step) {
		switch (step) {
			case 0:
				SlotGame.initSlots();
				break;

			case 1:
				// showHint stays false while fonts are read, so drawProgress doesn't draw text row
				// 13 from half-loaded tables.
				showHint = false;
				handleRecords(midlet, 0);
				handleRecords(midlet, 1);
				handleRecords(midlet, 2);
				handleRecords(midlet, 3);
				showHint = true;
				break;

			case 2:
				byte[] saveData = null;
				RecordStore store = null;
				DataInputStream dis = null;

				try {
					store = RecordStore.openRecordStore("FUTRZAK2", true);
					if (store.getNumRecords() == 0) break;
					// Only the newest record is read; saveState keeps a single one by deleting
					// before it adds.
					saveData = store.getRecord(store.getNextRecordID() - 1);
				} catch (Exception e) {
				} finally {
					try { store.closeRecordStore(); } catch (Exception e) {}
				}

				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
					dis = new DataInputStream(bais);
					// Fields are read in the order saveState writes them; any read error leaves
					// the remaining settings at their defaults.
					vibrateOn = dis.readBoolean();
					volumeLevel = dis.readByte();
					savedLevel = dis.readInt();
					SlotGame.loadState(dis);
					sfxOn = dis.readBoolean();
				} catch (Exception e) {}
				break;

			case 3:
				SlotGame.loadLevelAnim(SlotGame.selectedLevel, true);
				break;

			case 4:
				loadLevel();
				break;

			case 5:
				SlotGame.loadBackgroundImage(SlotGame.backgroundId, true);
				break;

			case 6:
				countBitmaps();
				break;

			default:
				break;
		}
	}

	/**
	 * Entering state 0 stamps lastTickTime; entering state 1 loads the "/ma" and "/mb" tracks.
	 */
	public static void setState(byte state) {
		if (state == 0) {
			lastTickTime = System.currentTimeMillis();
		} else if (state != 2 && state == 1) {
			SpriteRenderer.loadAnimFile("/ma", "/mb", 0);
		}
		screenState = state;
	}

	/**
	 * Picks a text set by index and re-measures everything that depends on text heights.
	 */
	private static void enterLevel(int levelId) {
		savedLevel = levelId;
		setFont(levelId);
		updateHeaderAreas();
		updateContentSizes();
		SlotGame.rewrapPanelText();
	}

	/**
	 * Needs at least one screen on the stack; with none it would read index -1.
	 */
	private static short topScreen() {
		return screenStack[stackDepth - 1];
	}

	/**
	 * The stack array from loadLevel holds ten entries. Pushing resets the new screen's scroll and
	 * the marquee and selection animation.
	 */
	private static void pushScreen(short screenId) {
		screenStack[stackDepth] = screenId;
		scrollOffsets[screenId] = 0;
		stackDepth++;
		scrollX = 0;
		marqueeBack = false;
		selectionMove = 0;
	}

	private static void popScreen() {
		screenStack[--stackDepth] = -1;
		scrollX = 0;
		marqueeBack = false;
		selectionMove = 0;
	}

	private static void clearStack() {
		while (stackDepth > 0) popScreen();
		scrollX = 0;
	}

	/**
	 * Number of screens on the stack; the top is at stackDepth minus 1.
	 */
	private static short stackDepth;
	private static short[] screenStack;

	/**
	 * Sign gives the direction of the last selection change, and 0 means the change animation has
	 * ended.
	 */
	private static int selectionMove = 0;
	private static int selectionFrame;
	/**
	 * Marquee direction: false moves text left, true moves it back right.
	 */
	private static boolean marqueeBack = false;

	/**
	 * Parses the layout table from loadParams: header values, sprite groups, item areas, link
	 * panels, screen roles and screens. It then builds the language menus, wraps all texts to
	 * their areas and loads the link images. ptr follows the read position throughout.
	 */
	private static void loadLevel() {
		stackDepth = 0;
		screenStack = new short[10];

		short[] levelData = loadParams((byte)0);
		int ptr = 0;

		// Header layout: [0] selection icon, [1..2] skipped, [3..6] soft key sprites, [7] on
		// label, [8] off label, [9] volume label, [10] group count; ptr reaches 11 before the
		// groups.
		ptr++;
		iconId = levelData[0];

		ptr++;
		ptr++;

		for (int i = 0; i < 4; i++) softKeySprites[i] = levelData[ptr++];

		ptr++;
		onLabelId = levelData[7];

		ptr++;
		offLabelId = levelData[8];

		ptr++;
		volumeLabelId = levelData[9];

		ptr++;
		groupCount = levelData[10];
		groupSizes = new short[groupCount];
		groupSprites = new short[groupCount][];
		groupX = new short[groupCount][];
		groupY = new short[groupCount][];
		groupFrames = new short[groupCount][];

		// positions are stored as a scaled part plus an offset
		for (int i = 0; i < groupCount; i++) {
			groupSizes[i] = levelData[ptr++];
			groupSprites[i] = new short[groupSizes[i]];
			groupX[i] = new short[groupSizes[i]];
			groupY[i] = new short[groupSizes[i]];
			groupFrames[i] = new short[groupSizes[i]];

			for (int j = 0; j < groupSizes[i]; j++) {
				groupSprites[i][j] = levelData[ptr++];
				short x1 = levelData[ptr++];
				int x2 = (levelData[ptr++] * 100) / 100;
				// The shift pair leaves x1 unchanged, so x is x1 plus x2, while y is scaled by
				// 160/128. Stored x 64, 3 and y 64, 3 give x 67 and y 83.
				groupX[i][j] = (short)((x1 << 7) >> 7);
				groupX[i][j] = (short)(groupX[i][j] + x2);

				short y1 = levelData[ptr++];
				int y2 = (levelData[ptr++] * 100) / 100;
				groupY[i][j] = (short)((y1 * 160) >> 7);
				groupY[i][j] = (short)(groupY[i][j] + y2);
				groupFrames[i][j] = levelData[ptr++];
			}
		}

		itemCount = levelData[ptr++];
		itemX = new short[itemCount];
		itemY = new short[itemCount];
		itemWidth = new short[itemCount];
		itemHeight = new short[itemCount];
		itemFlags = new short[itemCount];
		itemPadding = new short[itemCount];

		for (int i = 0; i < itemCount; i++) {
			short x1 = levelData[ptr++];
			int x2 = (levelData[ptr++] * 100) / 100;
			itemX[i] = (short)((x1 << 7) >> 7);
			itemX[i] = (short)(itemX[i] + x2);

			short y1 = levelData[ptr++];
			int y2 = (levelData[ptr++] * 100) / 100;
			itemY[i] = (short)((y1 * 160) >> 7);
			itemY[i] = (short)(itemY[i] + y2);

			// Width and height are stored as right and bottom edges, so subtracting the item's own
			// x and y gives sizes. Left 10 and right 118 give width 108.
			short w1 = levelData[ptr++];
			int w2 = (levelData[ptr++] * 100) / 100;
			itemWidth[i] = (short)(w1 << 7 >> 7);
			itemWidth[i] = (short)(itemWidth[i] + w2 - itemX[i]);

			short h1 = levelData[ptr++];
			int h2 = (levelData[ptr++] * 100) / 100;
			itemHeight[i] = (short)((h1 * 160) >> 7);
			itemHeight[i] = (short)(itemHeight[i] + h2 - itemY[i]);

			itemFlags[i] = levelData[ptr++];
			itemPadding[i] = levelData[ptr++];
		}

		// Each panel holds a left and a right corner icon; -1 means that corner stays empty.
		panelCount = levelData[ptr++];
		leftIcons = new short[panelCount];
		rightIcons = new short[panelCount];

		for (int i = 0; i < panelCount; i++) {
			leftIcons[i] = levelData[ptr++];
			rightIcons[i] = levelData[ptr++];
		}

		startScreen = levelData[ptr++];

		ptr++;
		optionsScreen = levelData[ptr++];
		menuScreen = levelData[ptr++];
		backScreen = levelData[ptr++];
		fallbackScreen = levelData[ptr++];
		browseScreen = levelData[ptr++];

		ptr++;
		screenCount = levelData[ptr++];

		screenTypes = new short[screenCount];
		screenBackgrounds = new short[screenCount];
		screenGroups = new short[screenCount];
		screenLayout = new short[screenCount];
		screenPanels = new short[screenCount];
		scrollOffsets = new short[screenCount];
		selectedIndex = new short[screenCount];
		contentSizes = new short[screenCount];
		optionTargets = new short[screenCount];
		optionCounts = new short[screenCount];
		optionIds = new short[screenCount][];
		optionKinds = new short[screenCount][];
		optionEnabled = new boolean[screenCount][];

		// Each screen record holds type, target kind, two parameters, layout, panel and row count.
		// List screens (type below 50) then give an (id, kind) pair per row. Other screens give
		// one value used as every row's kind, followed by the row ids.
		for (int i = 0; i < screenCount; i++) {
			scrollOffsets[i] = selectedIndex[i] = contentSizes[i] = 0;
			screenTypes[i] = levelData[ptr++];
			optionTargets[i] = levelData[ptr++];
			screenBackgrounds[i] = levelData[ptr++];
			screenGroups[i] = levelData[ptr++];
			screenLayout[i] = levelData[ptr++];
			screenPanels[i] = levelData[ptr++];
			optionCounts[i] = levelData[ptr++];
			optionIds[i] = new short[optionCounts[i]];
			optionKinds[i] = new short[optionCounts[i]];
			optionEnabled[i] = new boolean[optionCounts[i]];

			if (screenTypes[i] < 50) {
				for (int j = 0; j < optionCounts[i]; j++) {
					optionIds[i][j] = levelData[ptr++];
					optionKinds[i][j] = levelData[ptr++];
					optionEnabled[i][j] = true;
				}
			} else {
				short spriteId = levelData[ptr++];
				for (int j = 0; j < optionCounts[i]; j++) {
					optionIds[i][j] = levelData[ptr++];
					optionKinds[i][j] = spriteId;
					optionEnabled[i][j] = true;
				}
			}
		}

		// The options screen opens on top of the start screen, so going back from it lands on the
		// start screen.
		pushScreen(startScreen);
		pushScreen(optionsScreen);

		// The language menus get one row per text set, kinds 104 and 105, which select the row
		// index as the new text set.
		short levelCount = (short)totalLevels;
		optionCounts[menuScreen] = levelCount;
		optionIds[menuScreen] = new short[levelCount];
		optionKinds[menuScreen] = new short[levelCount];
		optionEnabled[menuScreen] = new boolean[levelCount];

		for (int j = 0; j < levelCount; j++) {
			optionIds[menuScreen][j] = 0;
			optionKinds[menuScreen][j] = 104;
			optionEnabled[menuScreen][j] = true;
		}
		selectedIndex[menuScreen] = 0;

		optionCounts[backScreen] = levelCount;
		optionIds[backScreen] = new short[levelCount];
		optionKinds[backScreen] = new short[levelCount];
		optionEnabled[backScreen] = new boolean[levelCount];

		for (int j = 0; j < levelCount; j++) {
			optionIds[backScreen][j] = 0;
			optionKinds[backScreen][j] = 105;
			optionEnabled[backScreen][j] = true;
		}
		selectedIndex[backScreen] = 0;

		// With one text set there is nothing to choose, so its link is removed and set 0 is fixed.
		// With no saved choice the language menu opens first; otherwise the saved set is applied.
		if (totalLevels == 1) {
			removeLink(backScreen);
			savedLevel = 0;
		} else if (savedLevel == -1 && totalLevels > 1) {
			pushScreen(menuScreen);
		} else {
			setFont(savedLevel);
		}

		SlotGame.initSlotTables();
		hasPreviewImage = false;

		// without the file API the picture option falls back to the built-in pictures
		if (System.getProperty("microedition.io.file.FileConnection.version") == null && System.getProperty("microedition.pim.version") == null) {
			for (int j = 0; j < optionCounts[4]; j++) {
				if (optionKinds[4][j] == 29) {
					optionKinds[4][j] = 342;
				}
			}
		} else {
			hasPreviewImage = true;
		}

		// Wraps every text row of content screens to its area's width for every text set. Rows 15,
		// 101 and 102 are wrapped to the fixed widths of the pause box and the header rows.
		for (int lvl = 0; lvl < totalLevels; lvl++) {
			for (int s = 0; s < screenCount; s++) {
				if (screenTypes[s] >= 50) {
					short layoutIdx = screenLayout[s];
					for (int k = 0; k < optionCounts[s]; k++) {
						if (optionIds[s][k] < 10000) {
							wrapText(optionIds[s][k], itemWidth[layoutIdx], lvl);
						}
					}
				}
			}
			wrapText(15, 100, lvl);
			wrapText(101, 126, lvl);
			wrapText(102, 126, lvl);
		}

		// Up to five link texts come from the "WAP-n" and "MoreGames-n" application properties and
		// are stored uppercased; missing ones stay null.
		linkTotal = 0;
		wapLinks = new String[5];
		moreGamesLinks = new String[5];

		for (int i = 0; i < 5; i++) {
			wapLinks[i] = midlet.getAppProperty(new StringBuffer().append("WAP-").append(i + 1).toString());
			moreGamesLinks[i] = midlet.getAppProperty(new StringBuffer().append("MoreGames-").append(i + 1).toString());
			if (wapLinks[i] != null) wapLinks[i] = wapLinks[i].toUpperCase();
			if (moreGamesLinks[i] != null) moreGamesLinks[i] = moreGamesLinks[i].toUpperCase();
		}

		dialogImages = loadImages(instance, "/mg");

		// Without link images the link count stays 0 and the fallback screen's entry is removed
		// from type 0 menus.
		if (dialogImages == null) {
			hasDialogImages = false;
		} else {
			linkTotal = dialogImages.length;
		}

		if (!hasDialogImages) removeLink(fallbackScreen);

		updateHeaderAreas();
		updateContentSizes();
		System.gc();
	}

	/**
	 * Fills contentSizes with each screen's content height: row heights plus padding, with one
	 * padding removed on content screens. Three rows 10 high with padding 4 give 42 on a list
	 * screen and 38 on a content screen.
	 */
	private static void updateContentSizes() {
		for (int i = 0; i < screenCount; i++) {
			contentSizes[i] = 0;
			short layoutIdx = screenLayout[i];

			for (int j = 0; j < optionCounts[i]; j++) {
				if (optionIds[i][j] >= 10000) {
					contentSizes[i] += glyphHeight[charGroupIndex[optionIds[i][j] - 10000]] + itemPadding[layoutIdx];
				} else {
					contentSizes[i] += textHeight(optionIds[i][j]) + itemPadding[layoutIdx];
				}
			}

			if (screenTypes[i] >= 50) {
				contentSizes[i] -= itemPadding[layoutIdx];
			}
		}
	}

	/**
	 * The same sum for one screen, used after the browser rebuilds its rows.
	 */
	public static void updateContentSize(int i) {
		contentSizes[i] = 0;
		short layoutIdx = screenLayout[i];

		for (int j = 0; j < optionCounts[i]; j++) {
			if (optionIds[i][j] >= 10000) {
				contentSizes[i] += glyphHeight[charGroupIndex[optionIds[i][j] - 10000]] + itemPadding[layoutIdx];
			} else {
				contentSizes[i] += textHeight(optionIds[i][j]) + itemPadding[layoutIdx];
			}
		}

		if (screenTypes[i] >= 50) {
			contentSizes[i] -= itemPadding[layoutIdx];
		}
	}

	/**
	 * Layouts 3, 4 and 5 sit inside layout 2, below a header row of text 101, 102 or 0 plus a 3 px
	 * gap. With layout 2 at y 20 and height 100 and a header 10 high, layout 3 starts at 33 with
	 * height 87.
	 */
	private static void updateHeaderAreas() {
		itemY[3] = (short)(itemY[2] + (textHeight(101) + 3));
		itemHeight[3] = (short)(itemHeight[2] - (textHeight(101) + 3));

		itemY[4] = (short)(itemY[2] + (textHeight(102) + 3));
		itemHeight[4] = (short)(itemHeight[2] - (textHeight(102) + 3));

		itemY[5] = (short)(itemY[2] + (textHeight(0) + 3));
		itemHeight[5] = (short)(itemHeight[2] - (textHeight(0) + 3));
	}

	/**
	 * Removes rows of the given kind from type 0 screens by moving the following rows up one place
	 * and lowering the count; the arrays keep their length.
	 */
	private static void removeLink(short target) {
		for (int i = 0; i < screenCount; i++) {
			if (screenTypes[i] == 0) {
				for (int j = 0; j < optionCounts[i]; j++) {
					if (optionKinds[i][j] == target) {
						for (int k = j; k < optionCounts[i] - 1; k++) {
							optionIds[i][k] = optionIds[i][k + 1];
							optionKinds[i][k] = optionKinds[i][k + 1];
						}
						optionCounts[i]--;
					}
				}
			}
		}
	}

	/**
	 * Sets textWidth to the selected row's width on list screens, or to the current link text's
	 * width on link screens; the marquee and the selection marker use it.
	 */
	private static void updateTextWidth() {
		short screenIdx = topScreen();
		if (screenTypes[screenIdx] < 50) {
			textWidth = measureOption(screenIdx, selectedIndex[screenIdx]);
		} else if ((screenTypes[screenIdx] == 54 || screenTypes[screenIdx] == 55) && (moreGamesLinks[linkIndex] != null || wapLinks[linkIndex] != null)) {
			textWidth = measureLabel(-1, moreGamesLinks[linkIndex] != null ? moreGamesLinks[linkIndex] : wapLinks[linkIndex], charGroupIndex[0]);
		}
	}

	private static int measureOption(int screen, int option) {
		short optionId = optionIds[screen][option];

		int width = -1;
		// Screens 14, 20 and 21 and browser lists (type 40) show strings held by SlotGame or
		// browseEntries instead of table rows. On 20 and 21 a leading table row shifts the string
		// index down by one, so row 3 shows titleLines[2].
		if (screen == 14 && option >= 4) {
			width = measureLabel(-1, SlotGame.titleLines[option - 4].toString(), charGroupIndex[0]);
		} else if (screen == 20 && optionId >= 10000) {
			width = measureLabel(-1, SlotGame.titleLines[(option + (optionIds[screen][0] < 10000 ? -1 : 0))].toString(), charGroupIndex[0]);
		} else if (screen == 21 && optionId >= 10000) {
			width = measureLabel(-1, SlotGame.messageLines[SlotGame.selectedSlot][(option + (optionIds[screen][0] < 10000 ? -1 : 0))].toString(), charGroupIndex[0]);
		} else if (screenTypes[screen] == 40) {
			width = measureLabel(-1, browseEntries[option].toUpperCase(), charGroupIndex[0]);
		}

		short kind = optionKinds[screen][option];

		if (width >= 0) {
			return width;
		}

		// Volume rows show "label: n" for levels between 0 and the maximum, and a word label at
		// the ends: with a maximum of 5, level 3 measures as "label: 3" and level 5 as "label: "
		// plus the volume label. Kind 114 has no off case.
		if (kind == 102) {
			return measureLabel(optionId, new StringBuffer().append(": ").append((volumeLevel != volumeMax && volumeLevel != 0) ? new StringBuffer().append("").append(volumeLevel).toString() : "").toString(), rowFonts[currentFont][optionId]) + ((volumeLevel != volumeMax && volumeLevel != 0) ? 0 : measureGlyphs(volumeLevel == volumeMax ? volumeLabelId : offLabelId, 0, currentFont));
		} else if (kind == 114) {
			return measureLabel(optionId, new StringBuffer().append(": ").append(volumeLevel != volumeMax ? new StringBuffer().append("").append(volumeLevel).toString() : "").toString(), rowFonts[currentFont][optionId]) + (volumeLevel != volumeMax ? 0 : measureGlyphs(volumeLabelId, 0, currentFont));
		} else if (kind == 103) {
			return measureLabel(optionId, ": ", rowFonts[currentFont][optionId]) + measureGlyphs(vibrateOn ? onLabelId : offLabelId, 0, currentFont);
		} else if (kind == 113) {
			return measureLabel(optionId, ": ", rowFonts[currentFont][optionId]) + measureGlyphs(sfxOn ? onLabelId : offLabelId, 0, currentFont);
		} else if (optionId >= 10000) {
			return 0;
		} else {
			// the language lists show every entry in its own language
			int fontId = screen == menuScreen || screen == backScreen ? option : currentFont;
			return measureGlyphs(optionId, 0, fontId);
		}
	}

	/**
	 * Steps back with wraparound, skipping disabled rows, so at least one row must be enabled or
	 * the loop never ends. Sets selectionMove -1 to start the backward selection animation.
	 */
	private static void prevOption(short screen) {
		do {
			selectedIndex[screen] = selectedIndex[screen] == 0 ? (short)(optionCounts[screen] - 1) : (short)(selectedIndex[screen] - 1);
			scrollX = 0;
		} while (!optionEnabled[screen][selectedIndex[screen]]);
		marqueeBack = false;
		selectionFrame = 0;
		selectionMove = -1;
		updateTextWidth();
	}

	/**
	 * The forward twin of prevOption; selectionMove 1 starts the forward animation.
	 */
	private static void nextOption(short screen) {
		do {
			selectedIndex[screen] = selectedIndex[screen] == optionCounts[screen] - 1 ? 0 : (short)(selectedIndex[screen] + 1);
			scrollX = 0;
		} while (!optionEnabled[screen][selectedIndex[screen]]);
		marqueeBack = false;
		selectionFrame = 0;
		selectionMove = 1;
		updateTextWidth();
	}

	/**
	 * Dispatches an option kind: 0 to 99 open that screen, 100 goes back, 101 to 114 handle text
	 * sets, sound, vibration, start and exit, 300 to 350 edit SlotGame lists, 1000 to 1100 open
	 * SlotGame menus, and 398, 399 and 4000 and above drive the file browser.
	 */
	private static void doAction(int actionId, int keyCode) {
		short screenIdx = topScreen();
		short optionIdx = selectedIndex[screenIdx];

		if (actionId >= 0 && actionId < 100) {
			// On a link screen whose current link has no WAP address, screen-opening kinds do
			// nothing.
			if (!(screenTypes[screenIdx] == 54 && wapLinks[linkIndex] == null)) {
				if (screenTypes[actionId] >= 50) {
					scrollOffsets[actionId] = 0;
				}
				pushScreen((short)actionId);
			}
		} else if (actionId == 100) {
			popScreen();
		} else if (actionId == 104) {
			enterLevel(optionIdx);
			popScreen();
			saveState();
		} else if (actionId == 108) {
			// The right soft key answers the music question with no, which also sets volume 0; any
			// other key turns music on and restores full volume if it was 0.
			if (keyCode == KEY_SOFT_RIGHT) {
				musicOn = false;
				volumeLevel = 0;
				popScreen();
			} else {
				musicOn = true;
				if (volumeLevel == 0) volumeLevel = volumeMax;
				popScreen();
				playMusic();
			}
		} else if (actionId == 114) {
			// This volume option cycles between 1 and volumeMax and never reaches 0.
			if (keyCode == KEY_LEFT) {
				if (--volumeLevel < 1) volumeLevel = volumeMax;
			} else if (++volumeLevel > volumeMax) {
				volumeLevel = 1;
			}
			playMusic();
		} else if (actionId == 101) {
			// Setting the index to 0 and stepping back wraps the selection to the last enabled
			// row.
			selectedIndex[screenIdx] = 0;
			prevOption(screenIdx);
		} else if (actionId == 107) {
			// Exits when already on the browse screen or when there are no link images; otherwise
			// it shows the browse screen with a random link first.
			if (!(screenIdx != browseScreen && hasDialogImages)) {
				exitApp();
			} else {
				clearStack();
				pushScreen(browseScreen);
				linkIndex = Math.abs(SlotGame.random.nextInt() % linkTotal);
				scrollX = 0;
			}
		} else if (actionId == 112 && wapLinks[linkIndex] != null) {
			openWapLink = true;
			exitApp();
		} else if (actionId == 102) {
			if (keyCode == KEY_LEFT) {
				// This volume option cycles between 0 and volumeMax, and music follows: 0 stops
				// it, anything else restarts it at the new level.
				if (--volumeLevel < 0) volumeLevel = volumeMax;
			} else if (++volumeLevel > volumeMax) {
				volumeLevel = 0;
			}
			musicOn = volumeLevel != 0;
			scrollX = 0;
			if (musicOn) playMusic();
			else stopMusic();
		} else if (actionId == 103) {
			vibrateOn = !vibrateOn;
			scrollX = 0;
			vibrate();
			saveState();
		} else if (actionId == 113) {
			sfxOn = !sfxOn;
			scrollX = 0;
			saveState();
		} else if (actionId == 105) {
			enterLevel(optionIdx);
			popScreen();
			saveState();
		} else if (actionId == 106) {
			startGame(true);
			popScreen();
			saveState();
		} else if (actionId == 109) {
			setState((byte)3);
		} else if (actionId == 110) {
			resumeGame();
		} else if (actionId >= 150) {
			int id = actionId;
			// 1001 first asks for a name on screen 27; kind 330 stores it and opens menu 1. Other
			// kinds in this range open SlotGame menu number kind minus 1000 at once.
			if (actionId >= 1000 && id <= 1100) {
				if (id - 1000 == 1) {
					setInput(SlotGame.saveName);
					pushScreen((short)27);
				} else {
					openMenu(id - 1000);
				}
			} else if (id == 350) {
				setState((byte)3);
				SlotGame.beginSelection();
				saveState();
			} else {
				if (id == 300) {
					SlotGame.buildRecordMenu();
					pushScreen((short)20);
				} else if (id == 301) {
					short target = topScreen();
					// A leading table row on the screen shifts the slot index down by one.
					SlotGame.buildMessageMenu(selectedIndex[target] + (optionIds[target][0] < 10000 ? -1 : 0));
					pushScreen((short)21);
				} else if (id == 302) {
					SlotGame.buildSlotMenu();
					pushScreen((short)14);
				} else if (id == 303) {
					SlotGame.removeMessage(SlotGame.selectedSlot);
					popScreen();
					SlotGame.buildRecordMenu();
					popScreen();
					saveState();
				} else if (id == 305) {
					setInput("");
					pushScreen((short)23);
				} else if (id == 306) {
					// The cancel kinds 306, 309, 312 and 331 go back only when the input is empty;
					// paint shows a different panel in that case.
					if (inputText.length() == 0) popScreen();
				} else if (id == 304) {
					if (inputText.length() > 0) {
						SlotGame.pushMessage(inputText.toString());
						SlotGame.buildRecordMenu();
						popScreen();
						saveState();
					}
				} else if (id == 308) {
					setInput(SlotGame.titleLines[SlotGame.selectedSlot].toString());
					pushScreen((short)24);
				} else if (id == 309) {
					if (inputText.length() == 0) popScreen();
				} else if (id == 307) {
					if (inputText.length() > 0) {
						SlotGame.setTitleLine(inputText.toString(), SlotGame.selectedSlot);
						SlotGame.buildRecordMenu();
						popScreen();
						saveState();
					}
				} else if (id == 311) {
					setInput("");
					pushScreen((short)25);
				} else if (id == 312) {
					if (inputText.length() == 0) popScreen();
				} else if (id == 310) {
					if (inputText.length() > 0) {
						SlotGame.insertMessage(inputText.toString(), SlotGame.selectedSlot);
						SlotGame.buildMessageMenu(SlotGame.selectedSlot);
						popScreen();
						saveState();
					}
				} else if (id == 314) {
					short target = topScreen();
					SlotGame.messageLineIndex = selectedIndex[target] + (optionIds[target][0] < 10000 ? -1 : 0);
					setInput(SlotGame.messageLines[SlotGame.selectedSlot][SlotGame.messageLineIndex].toString());
					pushScreen((short)26);
				} else if (id == 315) {
					if (inputText.length() == 0) {
						SlotGame.removeMessageLine(SlotGame.selectedSlot, SlotGame.messageLineIndex);
						SlotGame.buildMessageMenu(SlotGame.selectedSlot);
						popScreen();
						saveState();
					}
				} else if (id == 313) {
					if (inputText.length() > 0) {
						SlotGame.setMessageLine(inputText.toString(), SlotGame.selectedSlot, SlotGame.messageLineIndex);
						SlotGame.buildMessageMenu(SlotGame.selectedSlot);
						popScreen();
						saveState();
					}
				} else if (id == 330) {
					if (inputText.length() > 0) {
						SlotGame.saveName = new StringBuffer().append("").append(inputText.toString()).toString();
						openMenu(1);
						saveState();
						pendingKey = 0;
						return;
					}
				} else if (id == 331) {
					if (inputText.length() == 0) popScreen();
				} else if (id == 342) {
					loadBitmap(pictureIndex = SlotGame.backgroundId < 0 ? 0 : SlotGame.backgroundId);
					pushScreen((short)28);
				} else if (id == 340) {
					// With a preview picture, confirming adopts it as the background. Without one,
					// SlotGame already holds the previewed picture, so only its index is recorded.
					if (hasPreviewImage) {
						if (previewImage != null) {
							SlotGame.backgroundId = pictureIndex;
							SlotGame.backgroundImage = null;
							SlotGame.backgroundImage = previewImage;
						}
					} else if (SlotGame.backgroundImage != null) {
						SlotGame.backgroundId = pictureIndex;
					}
					popScreen();
					saveState();
				} else if (id == 341) {
					// Cancelling reloads the earlier picture when previews replaced SlotGame's own
					// picture.
					if (!hasPreviewImage && SlotGame.backgroundId != pictureIndex) {
						loadBitmap(SlotGame.backgroundId);
					}
					popScreen();
				}

				// file browser: 398 goes one folder up, 399 opens the roots, 4000+ picks an entry
				if (id == 398) {
					// browseDepth 0 is the root list, so going up leaves the browser. At depth 1
					// the roots are listed again. Deeper, browseDir("", false) lists the parent
					// folder.
					if (browseDepth == 0) {
						popScreen();
						playMusic();
					} else if (browseDepth == 1) {
						popScreen();
						if (browseRoots()) {
							pushScreen((short)browseRootIndex);
							updateContentSize(browseRootIndex);
							resetInput();
						} else {
							pushScreen((short)browseDirIndex);
							playMusic();
							resetInput();
						}
					} else {
						popScreen();
						if (browseDir("", false)) {
							pushScreen((short)browseRootIndex);
							updateContentSize(browseRootIndex);
						} else {
							pushScreen((short)browseDirIndex);
							playMusic();
							resetInput();
						}
					}
				} else if (id == 399) {
					stopMusic();
					pushScreen((short)browseDirIndex);
					if (browseRoots()) {
						popScreen();
						pushScreen((short)browseRootIndex);
						updateContentSize(browseRootIndex);
						resetInput();
					} else {
						playMusic();
						resetInput();
					}
				} else if (id >= 4000) {
					// Entries ending in "/" are folders to open; any other entry is treated as a
					// picture file.
					if (browseEntries[id - 4000].endsWith("/")) {
						if (browseDir(browseEntries[id - 4000], true)) {
							popScreen();
							pushScreen((short)browseRootIndex);
							updateContentSize(browseRootIndex);
						} else if (browseEmpty) {
							pushScreen((short)browseErrorIndex);
							browseEmpty = false;
						} else {
							popScreen();
							pushScreen((short)browseDirIndex);
							resetInput();
							playMusic();
						}
					} else if (browseFile(browseEntries[id - 4000])) {
						popScreen();
						pushScreen((short)browseFileIndex);
						playMusic();
					} else {
						pushScreen((short)browseOtherIndex);
					}
				}
			}
		}
		// Clears the press so the action isn't repeated on the next call.
		pendingKey = 0;
	}

	/**
	 * Loads text into the editor with the cursor at its end and no key counted as held.
	 */
	private static void setInput(String text) {
		heldKey = -1000;
		inputText.delete(0, inputText.length());
		inputText.append(text);
		cursorPos = inputText.length();
	}

	private static void openMenu(int state) {
		setState((byte)3);
		SlotGame.enterSlot(state);
	}

	/**
	 * Returns to the menus with a fresh stack holding only the start screen, first row selected,
	 * and all held-key state cleared.
	 */
	public static void resumeGame() {
		setState((byte)2);
		clearStack();
		pushScreen(startScreen);
		selectedIndex[startScreen] = 0;
		scrollOffsets[startScreen] = 0;
		updateTextWidth();
		moveUp = false;
		moveDown = false;
		holdSpeed = 0;
		pendingKey = 0;
		keyDownLatch = false;
		keyUpLatch = false;
	}

	/**
	 * Like resumeGame, but the stack is left as it was.
	 */
	public static void restartGame() {
		setState((byte)2);
		updateTextWidth();
		moveUp = false;
		moveDown = false;
		holdSpeed = 0;
		pendingKey = 0;
		keyDownLatch = false;
		keyUpLatch = false;
	}

	/**
	 * Tiles sprite 10 across the 128 px width, bottom-aligned at 160 minus offsetY: a tile 30 wide
	 * gives 128/30 + 1 = 5 tiles. Group 1 sprites are added when drawWalls is set.
	 */
	public static void drawBackground(int offsetX, int offsetY, boolean drawWalls, Graphics g) {
		short tileW = SpriteRenderer.spriteWidths[0][10];
		short tileH = SpriteRenderer.spriteHeights[0][10];
		if (tileW > 0) {
			int tiles = 128 / tileW + 1;
			int drawY = 160 - offsetY - tileH;
			for (int i = 0; i < tiles; i++) {
				SpriteRenderer.drawSprite(0, 10, 0 + i * tileW, drawY, 0, g);
			}
			if (drawWalls) {
				for (int i = 0; i < groupSizes[1]; i++) {
					SpriteRenderer.drawSprite(0, groupSprites[1][i], 0 + groupX[1][i], -offsetY + groupY[1][i], groupFrames[1][i], g);
				}
			}
		}
	}

	/**
	 * Draws the panel's icons at the bottom-left and bottom-right corners, (0,160) and (128,160);
	 * -1 skips a corner.
	 */
	public static void drawPanel(int panelIdx, Graphics g) {
		short leftIcon = leftIcons[panelIdx];
		short rightIcon = rightIcons[panelIdx];
		if (leftIcon != -1) {
			SpriteRenderer.drawSprite(0, leftIcon, 0, 160, 36, g);
		}
		if (rightIcon != -1) {
			SpriteRenderer.drawSprite(0, rightIcon, 128, 160, 40, g);
		}
	}

	/**
	 * Draws two of the four soft-key sprites from softKeySprites side by side near the bottom center;
	 * -1 skips one.
	 */
	private static void drawSoftKeys(int leftKeyIdx, int rightKeyIdx, Graphics g) {
		if (softKeySprites[leftKeyIdx] != -1) SpriteRenderer.drawSprite(0, softKeySprites[leftKeyIdx], 62, 159, 40, g);
		if (softKeySprites[rightKeyIdx] != -1) SpriteRenderer.drawSprite(0, softKeySprites[rightKeyIdx], 66, 159, 36, g);
	}

	/**
	 * Draws the screen for the current state and then the pause overlay on top when it is shown.
	 */
	public final void paint(Graphics g) {
		if (screenState == 3) {
			SlotGame.paint(g);
		} else if (screenState == 2) {
			Graphics gfx = g;
			short topIdx;

			// keep the scroll offset of the current screen inside its content
			if ((topIdx = topScreen()) != -1) {
				short type = screenTypes[topIdx];
				short layoutIdx = screenLayout[topIdx];
				short flags = itemFlags[layoutIdx];
				short areaH = itemHeight[layoutIdx];
				short contentH = contentSizes[topIdx];

				// List screens keep the selected row near the middle. With rows 12 high in a 60
				// area, five fit; selecting row 7 gives -84 + 24 = -60, then the offset is clamped
				// between 60 minus content height and 0. All rows are assumed as high as the
				// first.
				if (type < 50) {
					if (contentH < areaH) {
						scrollOffsets[topIdx] = 0;
					} else {
						short selected = selectedIndex[topIdx];
						int lineH = textHeight(optionIds[topIdx][0]) + itemPadding[layoutIdx];
						int visibleLines = areaH / lineH;
						scrollOffsets[topIdx] = 0;
						scrollOffsets[topIdx] = (short)(scrollOffsets[topIdx] - (selected * lineH));
						scrollOffsets[topIdx] = (short)(scrollOffsets[topIdx] + (lineH * (visibleLines >> 1)));
						if (scrollOffsets[topIdx] > 0) {
							scrollOffsets[topIdx] = 0;
						} else if (scrollOffsets[topIdx] < lineH * visibleLines - contentH) {
							scrollOffsets[topIdx] = (short)(lineH * visibleLines - contentH);
						}
					}
				} else if (contentH < areaH) {
					if ((flags & 2) > 0) scrollOffsets[topIdx] = (short)((areaH - contentH) >> 1);
					else scrollOffsets[topIdx] = 0;
				} else {
					if (scrollOffsets[topIdx] > 0) scrollOffsets[topIdx] = 0;
					else if (scrollOffsets[topIdx] < areaH - contentH) scrollOffsets[topIdx] = (short)(areaH - contentH);
				}
			}

			short screenIdx = topScreen();
			short itemIdx = selectedIndex[screenIdx];
			short type = screenTypes[screenIdx];
			short group = screenGroups[screenIdx];

			short bgType = screenBackgrounds[screenIdx];
			// Only background type 0 draws the tiled background.
			if (bgType != 2 && bgType == 0) drawBackground(0, 0, false, gfx);

			if (type == 90) {
				if (hasPreviewImage) {
					if (previewImage != null) gfx.drawImage(previewImage, 64, 80, 3);
				} else if (SlotGame.backgroundImage != null) {
					gfx.drawImage(SlotGame.backgroundImage, 64, 80, 3);
				}
			}

			short totalSprites = groupSizes[group];
			for (int i = 0; i < totalSprites; i++) {
				SpriteRenderer.drawSprite(0, groupSprites[group][i], groupX[group][i], groupY[group][i], groupFrames[group][i], gfx);
			}

			short mode = screenLayout[screenIdx];
			short totalItems = optionCounts[screenIdx];
			short flags = itemFlags[mode];
			short itemX0 = itemX[mode];
			short itemYVal = itemY[mode];
			short itemWidthVal = itemWidth[mode];
			short itemHeightVal = itemHeight[mode];
			short totalHeight = contentSizes[screenIdx];
			int currentX = itemX0 + (itemWidthVal >> 1);
			int currentY = scrollOffsets[screenIdx] + itemYVal;

			// Overflowing content screens get a scrollbar whose bar is sized and placed in
			// proportion. An area 100 high with content 250 gets a bar 40 high, and an offset of
			// -75 moves it down 30. Overflowing lists show two soft-key sprites instead.
			if (totalHeight > itemHeightVal) {
				if (type >= 50) {
					int barWidth = Math.max(1, 3);
					int sbWidth = Math.max(barWidth + 2, barWidth + 2);
					gfx.setColor(255, 255, 255);
					gfx.fillRect(itemX0 + itemWidthVal + 1, itemYVal, sbWidth, itemHeightVal);
					gfx.setColor(0);
					int barHeight = itemHeightVal * itemHeightVal / totalHeight;
					int barX = itemX0 + itemWidthVal + 1 - barWidth + (sbWidth + barWidth) / 2;
					int barY = itemYVal + 1 - (scrollOffsets[screenIdx] * itemHeightVal) / totalHeight;
					gfx.fillRect(barX, barY, barWidth, barHeight - 1);
				} else {
					drawSoftKeys(2, 3, gfx);
				}
			} else {
				// Content that fits is centered vertically in the area.
				currentY = (itemHeightVal - totalHeight) / 2 + itemYVal;
			}

			// Layouts 3 to 5 draw a header just above the list area: text 101, text 102, or the
			// selected slot's title.
			if (mode == 3) {
				drawText(101, currentX, itemYVal, itemX0, 0, itemWidthVal,
						(totalHeight > itemHeightVal ? itemYVal : currentY) - 3, gfx, 33);
			} else if (mode == 4) {
				drawText(102, currentX, itemYVal, itemX0, 0, itemWidthVal,
						(totalHeight > itemHeightVal ? itemYVal : currentY) - 3, gfx, 33);
			} else if (mode == 5) {
				drawLabel(-1, SlotGame.titleLines[SlotGame.selectedSlot].toString(), -1, charGroupIndex[0],
						currentX, itemYVal, itemX0, 0, itemWidthVal,
						(totalHeight > itemHeightVal ? itemYVal : currentY) - 3, gfx, 33);
			}

			int selectedY = 0;
			int selectedH = 0;

			if (type != 54 && type != 55) {
				for (int i = 0; i < totalItems; i++) {
					short optId = optionIds[screenIdx][i];
					short optKind = optionKinds[screenIdx][i];
					int scrolling = 0;
					int lineH;
					if (optId < 10000) lineH = textHeight(optId) + itemPadding[mode];
					else lineH = glyphHeight[charGroupIndex[optId - 10000]] + itemPadding[mode];

					// The marker position is recorded only when the selected row is fully visible.
					if (type < 50 && currentY >= itemYVal && currentY + lineH <= itemYVal + itemHeightVal && i == itemIdx) {
						selectedY = currentY;
						selectedH = lineH;
					}

					if (type < 50 && i == itemIdx && textWidth > itemWidthVal) {
						scrolling = 1;
					}

					int textX = currentX;
					short textFlags = flags;

					// List rows are clipped to the area; rows too wide for it are left-aligned,
					// and only the selected one moves by scrollX.
					if (type < 50) {
						gfx.setClip(itemX0, 0, itemWidthVal, 160);
						if (measureOption(screenIdx, i) > itemWidthVal) {
							textFlags = 0;
							textX = itemX0 + (scrolling != 0 ? scrollX : 0);
						}
					}

					// List rows are drawn only when fully inside the area; content screens hand
					// every row to the draw calls, which skip lines outside the area themselves.
					if (type >= 50 || (currentY >= itemYVal && currentY + lineH <= itemYVal + itemHeightVal)) {
						boolean handledText = false;
						if (screenTypes[screenIdx] == 70) {
							// text entry line with the cursor
							if (i == 1) {
								int inputWidth = measureLabel(-1, inputText.toString(), charGroupIndex[0]);
								int cursorOffset = 0;
								if (cursorPos > inputText.length()) {
									cursorOffset = inputWidth;
								} else if (cursorPos > 0) {
									cursorOffset = measureLabel(-1, inputText.toString().substring(0, cursorPos), charGroupIndex[0]);
								}
								drawLabel(-1, inputText.toString(), -1, charGroupIndex[optionIds[screenIdx][i] - 10000], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
								gfx.setClip(itemX0, itemYVal, itemWidthVal, itemHeightVal);
								int cursorLineX = itemX0 + (itemWidthVal - inputWidth) / 2 + cursorOffset - 1;
								gfx.setColor(16711680);
								gfx.drawLine(cursorLineX, currentY - 1, cursorLineX, currentY + 1 + glyphHeight[charGroupIndex[optionIds[screenIdx][i] - 10000]]);
								gfx.setClip(0, 0, 128, 160);
							}
						} else if (screenIdx == 14 && i >= 4) {
							drawLabel(-1, SlotGame.titleLines[i - 4].toString(), -1, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							handledText = true;
						} else if (screenIdx == 20 && optionIds[screenIdx][i] >= 10000) {
							drawLabel(-1, SlotGame.titleLines[i + (optionIds[screenIdx][0] < 10000 ? -1 : 0)].toString(), -1, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							handledText = true;
						} else if (screenIdx == 21 && optionIds[screenIdx][i] >= 10000) {
							drawLabel(-1, SlotGame.messageLines[SlotGame.selectedSlot][i + (optionIds[screenIdx][0] < 10000 ? -1 : 0)].toString(), -1, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							handledText = true;
						} else if (screenTypes[screenIdx] == 40) {
							drawLabel(-1, browseEntries[i].toUpperCase(), -1, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							handledText = true;
						}

						if (!handledText) {
							// Type 1 screens draw row i with text set i, so each entry appears in
							// its own language.
							if (type == 1) {
								drawTextLayout(optId, textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags, i);
							} else if (optKind == 102) {
								drawLabel(optId, new StringBuffer().append(": ").append(volumeLevel != volumeMax && volumeLevel != 0 ? new StringBuffer().append("").append(volumeLevel).toString() : "").toString(), volumeLevel != volumeMax && volumeLevel != 0 ? -1 : (volumeLevel == volumeMax ? volumeLabelId : offLabelId), charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							} else if (optKind == 114) {
								drawLabel(optId, new StringBuffer().append(": ").append(volumeLevel != volumeMax ? new StringBuffer().append("").append(volumeLevel).toString() : "").toString(), volumeLevel != volumeMax ? -1 : volumeLabelId, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							} else if (optKind == 103) {
								drawLabel(optId, ": ", vibrateOn ? onLabelId : offLabelId, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							} else if (optKind == 113) {
								drawLabel(optId, ": ", sfxOn ? onLabelId : offLabelId, charGroupIndex[0], textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							} else if (type == 51 && (i == 0 || i == 1 || i == 4)) {
								if (i == 0) {
									drawLabel(-1, appName, -1, charGroupIndex[optId - 10000], currentX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, flags);
								} else if (i == 1) {
									drawLabel(optId, versionText, -1, rowFonts[currentFont][optId], currentX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, flags);
								} else if (i == 4) {
									drawLabel(-1, vendorName, -1, charGroupIndex[optId - 10000], currentX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, flags);
								}
							} else if (optId < 10000) {
								drawText(optId, textX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
							}
						}
					}

					if (type < 50) {
						gfx.setClip(0, 0, 128, 160);
					}
					currentY += lineH;
				}
			} else {
				// Link screens show the current link's image in a frame, then text row 0 and the
				// link text, which scrolls like a wide row when it overflows.
				if (dialogImages[linkIndex] != null) {
					int imageY = (itemHeightVal - totalHeight - dialogImages[linkIndex].getHeight() - 10) / 2 + itemY[mode];
					gfx.setClip(itemX0, itemYVal - 2, itemWidthVal, itemHeightVal + 4);
					gfx.setColor(148, 146, 148);
					int imgW = dialogImages[linkIndex].getWidth();
					gfx.drawRect(itemX0 + (itemWidthVal >> 1) - (imgW >> 1) - 2, imageY - 2, imgW + 3, dialogImages[linkIndex].getHeight() + 3);
					gfx.drawImage(dialogImages[linkIndex], itemX0 + (itemWidthVal >> 1), imageY, 17);
					currentY = imageY + (dialogImages[linkIndex].getHeight() + 5);
					gfx.setClip(0, 0, 128, 160);
				}

				if (moreGamesLinks[linkIndex] != null || wapLinks[linkIndex] != null) {
					int lineH = textHeight(optionIds[screenIdx][0]) + itemPadding[mode];
					drawText(optionIds[screenIdx][0], currentX, currentY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, flags);
					int linkY = currentY + lineH;
					int textX = currentX;
					short textFlags = flags;
					if (textWidth > itemWidthVal) {
						gfx.setClip(itemX0, itemYVal, itemWidthVal, itemHeightVal);
						textFlags = 0;
						textX = itemX0 + scrollX;
					}
					drawLabel(-1, moreGamesLinks[linkIndex] != null ? moreGamesLinks[linkIndex] : wapLinks[linkIndex], -1, charGroupIndex[0], textX, linkY, itemX0, itemYVal, itemWidthVal, itemHeightVal, gfx, textFlags);
					if (textWidth > itemWidthVal) {
						gfx.setClip(0, 0, 128, 160);
					}
				}

				if (type == 54 && linkTotal > 1) {
					drawSoftKeys(0, 1, gfx);
				}
			}

			// selection marker next to the chosen option
			if (type < 50 && selectedY >= itemYVal && selectedY + selectedH <= itemYVal + itemHeightVal) {
				// While a selection change animates, the marker draws the direction frames;
				// otherwise it draws the icon animated by frameCounter. It sits 14 px left of the
				// text start.
				if (selectionMove != 0) {
					SpriteRenderer.drawFrame(0, selectionMove > 0 ? 1 : 2, selectionFrame, (textWidth > itemWidthVal ? itemX0 : currentX - (textWidth / 2)) - 14, selectedY + (glyphHeight[charGroupIndex[0]] / 2), 0, gfx);
				} else {
					SpriteRenderer.drawFrame(0, iconId, (int)frameCounter, (textWidth > itemWidthVal ? itemX0 : currentX - (textWidth / 2)) - 14, selectedY + (glyphHeight[charGroupIndex[0]] / 2), 0, gfx);
				}
			}

			// Link screens without a WAP address, and editing screens with empty input, show panel
			// 2 or 7 instead of the screen's own panel.
			int drawMenu = 1;
			if (wapLinks != null) {
				if (type == 54 && wapLinks[linkIndex] == null) {
					drawPanel(2, gfx);
					drawMenu = 0;
				} else if (type == 55 && wapLinks[linkIndex] == null) {
					drawPanel(7, gfx);
					drawMenu = 0;
				}
			}
			if (drawMenu != 0) {
				if (screenIdx == 23 || screenIdx == 24 || screenIdx == 25 || screenIdx == 27) {
					if (inputText.length() == 0) {
						drawPanel(2, gfx);
						drawMenu = 0;
					}
				} else if (screenIdx == 26 && inputText.length() == 0) {
					drawPanel(7, gfx);
					drawMenu = 0;
				}
			}
			if (drawMenu != 0) {
				if (type == 80 || type == 90) drawSoftKeys(0, 1, gfx);
				drawPanel(screenPanels[screenIdx], gfx);
			}
		} else if (screenState == 0) {
			// Frame currentFrame fills the screen with its color and draws its pictures; errors
			// are ignored and leave the frame partly drawn.
			try {
				g.setColor(splashColors[currentFrame]);
				g.fillRect(0, 0, 128, 160);
				for (int i = 0; i < splashFrameCounts[currentFrame]; i++) {
					if (splashImages[splashSprites[currentFrame][i]] != null) {
						g.drawImage(splashImages[splashSprites[currentFrame][i]], splashX[currentFrame][i], splashY[currentFrame][i], splashFlags[currentFrame][i]);
					}
				}
			} catch (Exception e) {}
		} else if (screenState == 1) {
			try {
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				drawBackground(0, 0, false, g);
				drawProgress(loadProgress, 10, 7, 80, 115, 8, g);
			} catch (Exception e) {}
		}

		if (pauseShown) drawPause(g);
	}

	/**
	 * Clamps progress to max and draws an icon for each remaining fifth, starting at
	 * progress*5/max: progress 4 of 10 draws icons 2, 3 and 4. Each icon gets a random frame from
	 * 0 to 19.
	 */
	public static final void drawProgress(int progress, int max, int x, int y, int w, int h, Graphics g) {
		if (progress >= max) progress = max;
		if (showHint) {
			drawText(13, 0, 0, 7, 98, 115, 16, g, 3);
		}
		for (int i = progress * 5 / max; i < 5; i++) {
			SpriteRenderer.drawFrame(0, iconId, Math.abs(SlotGame.random.nextInt() % 20), 7 + i * 115 / 5 + 11, 84, 0, g);
		}
	}

	/**
	 * Reads "/s": images stored as in loadImages, then three shorts of which the middle one is the
	 * frame count. Each frame has an id, a color, and an element list with sprite, x pair, y pair
	 * and flags. Returns false on any failure.
	 */
	private static boolean loadSplash() {
		DataInputStream dis = null;
		int imageCount = 0;

		try {
			dis = new DataInputStream(midlet.getClass().getResourceAsStream("/s"));
			int dataLen = 0;

			splashImages = new Image[imageCount = dis.readInt()];
			for (int i = 0; i < imageCount; i++) {
				if ((dataLen = dis.readInt()) > 0) {
					byte[] data = new byte[dataLen];
					dis.read(data);
					splashImages[i] = Image.createImage(data, 0, data.length);
				} else {
					splashImages[i] = null;
				}
			}

			dis.readShort();
			splashCount = (byte)dis.readShort();
			dis.readShort();

			splashIds = new short[splashCount];
			splashColors = new int[splashCount];
			splashFrameCounts = new byte[splashCount];
			splashSprites = new byte[splashCount][];
			splashX = new short[splashCount][];
			splashY = new short[splashCount][];
			splashFlags = new short[splashCount][];

			for (int i = 0; i < splashCount; i++) {
				splashIds[i] = dis.readShort();
				// The three shorts combine as red, green and blue, so 255, 128, 0 give 0xFF8000.
				splashColors[i] = (dis.readShort() << 16) | (dis.readShort() << 8) | dis.readShort();

				splashFrameCounts[i] = (byte)dis.readShort();
				splashSprites[i] = new byte[splashFrameCounts[i]];
				splashX[i] = new short[splashFrameCounts[i]];
				splashY[i] = new short[splashFrameCounts[i]];
				splashFlags[i] = new short[splashFrameCounts[i]];

				for (int j = 0; j < splashFrameCounts[i]; j++) {
					splashSprites[i][j] = (byte)dis.readShort();
					short x1 = dis.readShort();
					short x2 = dis.readShort();
					// Same coordinate rule as loadLevel: x is the sum of both values, while y's
					// first value is scaled by 160/128.
					splashX[i][j] = (short)((x1 << 7) >> 7);
					splashX[i][j] = (short)(splashX[i][j] + x2);

					short y1 = dis.readShort();
					short y2 = dis.readShort();
					splashY[i][j] = (short)((y1 * 160) >> 7);
					splashY[i][j] = (short)(splashY[i][j] + y2);

					splashFlags[i][j] = dis.readShort();
				}
			}

			dis.close();
			dis = null;
			System.gc();
			return true;
		} catch (Exception e) {
			if (dis != null) {
				try { dis.close(); } catch (Exception ex) {}
			}
			return false;
		}
	}

	/**
	 * Drops the splash data once it isn't needed; every array is released together.
	 */
	static void releaseSplash() {
		if (splashImages != null) {
			for (int i = 0; i < splashImages.length; i++) splashImages[i] = null;
			splashImages = null;

			for (int i = 0; i < splashCount; i++) {
				splashSprites[i] = null;
				splashX[i] = null;
				splashY[i] = null;
				splashFlags[i] = null;
			}

			splashIds = null;
			splashColors = null;
			splashFrameCounts = null;
			splashSprites = null;
			splashX = null;
			splashY = null;
			splashFlags = null;
		}
		System.gc();
	}

	/**
	 * Only runs when reset is true: resets SlotGame, goes back to picture 0, and starts the game
	 * at level 0 if another level was selected, then saves.
	 */
	private static void startGame(boolean reset) {
		if (reset) {
			SlotGame.resetState();
			pictureIndex = 0;
			loadBitmap(0);
			SlotGame.backgroundId = 0;
			if (hasPreviewImage) {
				SlotGame.loadBackgroundImage(0, true);
				SlotGame.backgroundImage = previewImage;
			}
			if (SlotGame.selectedLevel != 0) {
				SlotGame.selectedLevel = 0;
				SlotGame.menuCursor = 0;
				setState((byte)3);
				SlotGame.openMenu();
			}
			saveState();
		}
	}

	/**
	 * Writes vibration, volume and savedLevel, then SlotGame state and the sound-effects flag, in
	 * the order runAction step 2 reads them. The previous record is deleted before the new one is
	 * added, so the store holds one. Any error drops the save silently.
	 */
	public static void saveState() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		RecordStore store = null;

		try {
			dos.writeBoolean(vibrateOn);
			dos.writeByte(volumeLevel);
			dos.writeInt(savedLevel);
			SlotGame.saveState(dos);
			dos.writeBoolean(sfxOn);

			store = RecordStore.openRecordStore("FUTRZAK2", true);
			if (store.getNumRecords() != 0) {
				store.deleteRecord(store.getNextRecordID() - 1);
			}
			byte[] saveData = baos.toByteArray();
			store.addRecord(saveData, 0, saveData.length);

			dos.close();
			baos.close();
		} catch (Exception e) {
		} finally {
			try { store.closeRecordStore(); } catch (Exception e) {}
		}
	}

	/**
	 * Plays only in the menu or game states with music on; volume 0 stops it. Each call replaces
	 * the player and restarts the "/0s" MIDI resource from the beginning.
	 */
	private static void playMusic() {
		if (!musicOn || screenState != 3 && screenState != 2) {
			return;
		}
		if (volumeLevel == 0) {
			stopMusic();
			return;
		}

		try {
			stopMusic();
			player = null;
			InputStream stream = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(0).append("s").toString());
			player = Manager.createPlayer(stream, "audio/midi");
			player.addPlayerListener(GameCanvas.instance);
			player.setLoopCount(255);
			player.realize();
			player.prefetch();
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null) {
				// VolumeControl levels run from 0 to 100, so level 5 gives 100 and level 1 gives
				// 20.
				control.setLevel(20 * volumeLevel);
			}
			player.start();
		} catch (Exception e) {}
	}

	/**
	 * When the audio device becomes available it runs the same pause handling as hideNotify.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (event == "deviceAvailable") pauseOnHide();
	}

	public static void stopMusic() {
		try {
			while (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * Vibrates at strength 100 for 300 ms when enabled; an IllegalStateException from the device
	 * is ignored.
	 */
	public static void vibrate() {
		if (vibrateOn) {
			try {
				DeviceControl.startVibra(100, 300L);
			} catch (IllegalStateException e) {}
		}
	}

	/**
	 * Saves first, then clears running, stops music and sets state -1 so paint draws nothing.
	 */
	private static void exitApp() {
		saveState();
		running = false;
		stopMusic();
		setState((byte)-1);
	}

	/**
	 * True while the pause overlay covers the screen; update then only waits for the 8 key.
	 */
	private static boolean pauseShown = false;

	/**
	 * Closes the pause overlay and drops the latched key; every browser attempt ends here whether
	 * it succeeds or not.
	 */
	private static void resetInput() {
		pauseShown = false;
		pendingKey = 0;
		SlotGame.clearActions();
	}

	/**
	 * Dims the screen with a line on every second row, then draws text row 15 in a 100 by 80 box,
	 * the width it was wrapped to.
	 */
	private static void drawPause(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(11184810);
		for (int i = 0; i < 160; i += 2) g.fillRect(0, i, 128, 1);
		SlotGame.drawPanel(14, 14, 100, 80, false, g);
		drawText(15, 0, 0, 14, 14, 100, 80, g, 3);
	}

	/**
	 * Set by showNotify and cleared by pauseOnHide, so the hide handling runs once per time the
	 * canvas is shown.
	 */
	boolean canvasVisible;

	/**
	 * Runs when the canvas is hidden. The pause overlay goes up except on the browser list, error
	 * and other-result screens, and on the folder screen while music is off. It then stops music
	 * and clears held movement; a press of -100 may be latched, which update discards while
	 * paused.
	 */
	protected final void pauseOnHide() {
		if (!canvasVisible) return;
		if (screenState == 3 || screenState == 2) {
			if (screenState == 2) {
				short topScr;
				if ((topScr = topScreen()) == browseRootIndex || topScr == browseErrorIndex || topScr == browseOtherIndex) {
					pauseShown = false;
				} else if (topScr == browseDirIndex && !musicOn) {
					pauseShown = false;
				} else {
					pauseShown = true;
				}
			} else {
				pauseShown = true;
			}
			stopMusic();
			canvasVisible = false;
			moveUp = false;
			moveDown = false;
			holdSpeed = 0;
			pendingKey = 0;
			moveDelay = 1;
			keyReleased(pendingKey);
			if (pendingKey != 0) handleRelease();
			keyPressed(-100);
			keyDownLatch = false;
			keyUpLatch = false;
		}
	}

	protected final void hideNotify() {
		pauseOnHide();
	}

	/**
	 * Marks the canvas visible again and clears held movement and key latches so no stale press
	 * acts.
	 */
	protected final void showNotify() {
		canvasVisible = true;
		moveUp = false;
		moveDown = false;
		holdSpeed = 0;
		pendingKey = 0;
		moveDelay = 1;
		keyDownLatch = false;
		keyUpLatch = false;
	}

	/**
	 * Four stages share recordStream: 0 opens "r" and reads the header, 1 reads glyphs and the
	 * character tables, 2 reads each text set's rows, and 3 closes the stream. An error in one
	 * stage is ignored and the next still runs.
	 */
	private static void handleRecords(MIDlet midlet, int stage) {
		try {
			switch (stage) {
				case 0:
					recordStream = null;
					recordStream = new DataInputStream(midlet.getClass().getResourceAsStream("r"));
					readHeader(recordStream);
					break;

				case 1:
					readImages(recordStream);
					readText(recordStream);
					break;

				case 2:
					for (int i = 0; i < totalLevels; i++) readMessage(recordStream, i);
					break;

				case 3:
					if (recordStream != null) recordStream.close();
					recordStream = null;
					break;

				default:
					break;
			}
		} catch (Exception e) {}
		System.gc();
	}

	private static DataInputStream recordStream = null;

	/**
	 * Skips a byte, reads a table of offset count plus one ints, then the font count, and
	 * allocates the per-font arrays that readImages fills.
	 */
	private static void readHeader(DataInputStream dis) {
		try {
			dis.readByte();
			byte offsetCount;
			(fontOffsets = new int[(offsetCount = dis.readByte()) + 1])[0] = dis.readInt();
			for (short i = 0; i < offsetCount; i++) fontOffsets[i + 1] = dis.readInt();
			glyphImages = new Image[fontCount = dis.readByte()][];
			glyphWidths = new byte[fontCount][];
			glyphAltImages = new Image[fontCount][];
			glyphAltWidth = new byte[fontCount][];
			glyphAltHeight = new byte[fontCount][];
			glyphHeight = new byte[fontCount];
			glyphSpacing = new byte[fontCount];
			glyphGap = new byte[fontCount];
		} catch (Exception e) {}
	}

	// Reads the glyph bitmaps of every font together with their RGB palettes.
	private static void readImages(DataInputStream dis) {
		try {
			for (int font = 0; font < fontCount; font++) {
				// Fonts of group 1 get spacing +1 and the others -1, which the width formulas add
				// per glyph.
				glyphSpacing[font] = (byte)(charGroupIndex[font] == 1 ? 1 : -1);
				glyphGap[font] = 1;
				short glyphTotal = dis.readShort();
				glyphImages[font] = new Image[glyphTotal];
				glyphWidths[font] = new byte[glyphTotal];
				glyphHeight[font] = dis.readByte();
				short paletteSize = dis.readShort();
				dis.read(glyphWidths[font]);
				byte[] paletteData = new byte[paletteSize];
				dis.read(paletteData);
				// Palette entries are byte triples; entry 0 stays fully transparent and the others
				// are opaque, so bytes 255, 0, 0 at index 1 give 0xFFFF0000.
				int[] palette = new int[paletteSize / 3];
				for (int i = 0; i < paletteSize / 3; i++) {
					palette[i] = i > 0 ? -16777216 : 0;
					palette[i] |= (paletteData[i * 3] & 255) << 16 & 0xff0000;
					palette[i] |= (paletteData[i * 3 + 1] & 255) << 8 & 0xff00;
					palette[i] |= paletteData[i * 3 + 2] & 255 & 255;
				}
				for (int i = 0; i < glyphTotal; i++) {
					// Stored widths count one extra column, so each glyph bitmap is width minus 1
					// pixels wide.
					byte[] pixels = new byte[glyphHeight[font] * (glyphWidths[font][i] - 1)];
					dis.read(pixels);
					glyphImages[font][i] = decodeImage(glyphWidths[font][i] - 1, glyphHeight[font], (byte)0, pixels, palette, true);
				}
				short altTotal;
				// A nonzero count adds accent images with their own sizes and palette; composed
				// glyphs draw one over a base glyph.
				if ((altTotal = dis.readShort()) != 0) {
					glyphAltImages[font] = new Image[altTotal];
					glyphAltWidth[font] = new byte[altTotal];
					glyphAltHeight[font] = new byte[altTotal];
					short altPaletteSize = dis.readShort();
					for (int i = 0; i < altTotal; i++) {
						glyphAltWidth[font][i] = dis.readByte();
						glyphAltHeight[font][i] = dis.readByte();
					}
					int[] altPalette = new int[altPaletteSize / 3];
					byte[] altPaletteData = new byte[altPaletteSize];
					dis.read(altPaletteData);
					for (int i = 0; i < altPaletteSize / 3; i++) {
						altPalette[i] = i > 0 ? -16777216 : 0;
						altPalette[i] |= (altPaletteData[i * 3] & 255) << 16 & 0xff0000;
						altPalette[i] |= (altPaletteData[i * 3 + 1] & 255) << 8 & 0xff00;
						altPalette[i] |= altPaletteData[i * 3 + 2] & 255 & 255;
					}
					for (int i = 0; i < altTotal; i++) {
						byte[] pixels = new byte[glyphAltWidth[font][i] * glyphAltHeight[font][i]];
						dis.read(pixels);
						glyphAltImages[font][i] = decodeImage(glyphAltWidth[font][i], glyphAltHeight[font][i], (byte)0, pixels, altPalette, true);
					}
				} else {
					glyphAltImages[font] = null;
				}
			}
		} catch (Exception e) {}
	}

	// Character codes are stored xor-ed with their index.
	private static void readText(DataInputStream dis) {
		try {
			glyphBaseline = new short[fontCount];
			glyphChars = new char[fontCount][];
			glyphCharsAlt = new char[fontCount][];
			glyphAltRefs = new byte[fontCount][][];
			glyphDx = new byte[fontCount][];
			glyphDy = new byte[fontCount][];
			for (short font = 0; font < fontCount; font++) {
				int charTotal = dis.readInt();
				glyphChars[font] = new char[charTotal];
				for (short i = 0; i < charTotal; i++) {
					// glyphChars must end up in ascending order, since layoutChars finds
					// characters by binary search.
					glyphChars[font][i] = (char)(dis.readChar() ^ i);
				}
				byte altTotal = dis.readByte();
				glyphCharsAlt[font] = new char[altTotal];
				glyphAltRefs[font] = new byte[altTotal][2];
				glyphDx[font] = new byte[altTotal];
				glyphDy[font] = new byte[altTotal];
				for (int i = 0; i < altTotal; i++) {
					glyphCharsAlt[font][i] = (char)(dis.readChar() ^ i);
					glyphAltRefs[font][i][0] = dis.readByte();
					glyphAltRefs[font][i][1] = dis.readByte();
					glyphDx[font][i] = dis.readByte();
					glyphDy[font][i] = dis.readByte();
				}
			}
			// Each text set gets a name and a kind; kinds 0 and 1 carry one more string, while
			// other kinds skip their data blocks here.
			totalLevels = dis.readByte();
			for (int i = 0; i < totalLevels; i++) {
				dis.readUTF();
				byte kind;
				if ((kind = dis.readByte()) != 0 && kind != 1) {
					dis.readByte();
					int blockCount = dis.readInt();
					for (int j = 0; j < blockCount; j++) {
						dis.skipBytes(dis.readInt());
					}
				} else {
					dis.readUTF();
				}
			}
			rowFonts = new byte[totalLevels][];
			glyphTable = new byte[totalLevels][][][];
		} catch (Exception e) {}
	}

	/**
	 * Reads one text set's rows. Each row has a font (kind minus 2) and lines of glyph codes;
	 * negative kinds skip an int and take font -kind - 2. Only kinds 2 and above carry lines;
	 * other rows stay null.
	 */
	private static void readMessage(DataInputStream dis, int id) {
		if (id >= totalLevels) return;
		try {
			dis.readUTF();
			int textTotal = dis.readInt();
			rowFonts[id] = new byte[textTotal];
			glyphTable[id] = new byte[textTotal][][];
			for (int i = 0; i < textTotal; i++) {
				byte kind;
				if ((kind = dis.readByte()) < 0) {
					dis.readInt();
					rowFonts[id][i] = (byte)(-kind - 2);
					kind = 1;
				}
				if (kind != 0 && kind != 1) {
					rowFonts[id][i] = (byte)(kind - 2);
					dis.readByte();
					int lineTotal = dis.readInt();
					glyphTable[id][i] = new byte[lineTotal][];
					for (int j = 0; j < lineTotal; j++) {
						int lineLen = dis.readInt();
						glyphTable[id][i][j] = new byte[lineLen];
						dis.read(glyphTable[id][i][j]);
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Indices past the loaded text sets are ignored, keeping the current one.
	 */
	private static void setFont(int fontId) {
		if (fontId >= totalLevels) return;
		currentFont = fontId;
	}

	// Negative glyph codes refer to composed glyphs: a base glyph plus an accent image.
	private static void drawGlyphs(int row, int col, int x, int y, Graphics g, int fontId) {
		// Each glyph is drawn at x - i, one pixel further left per index, and x advances by its
		// width plus spacing. The effective step is width + spacing - 1, matching measureGlyphs.
		byte fontForRow = rowFonts[fontId][row];
		byte spacing = glyphSpacing[fontForRow];
		int width = glyphTable[fontId][row][col].length;
		byte glyphCode = 0;
		int altIndex = 0;

		for (int i = 0; i < width; i++) {
			if ((glyphCode = glyphTable[fontId][row][col][i]) < 0) {
				altIndex = -glyphCode - 1;
				g.drawImage(glyphImages[fontForRow][glyphAltRefs[fontForRow][altIndex][0]], x - i, y, 20);
				g.drawImage(glyphAltImages[fontForRow][glyphAltRefs[fontForRow][altIndex][1]], x - i + glyphDx[fontForRow][altIndex], y + glyphDy[fontForRow][altIndex], 20);
				x += glyphWidths[fontForRow][glyphAltRefs[fontForRow][altIndex][0]] + spacing;
			} else {
				g.drawImage(glyphImages[fontForRow][glyphCode], x - i, y, 20);
				x += glyphWidths[fontForRow][glyphCode] + spacing;
			}
		}
	}

	public static void drawText(int row, int x, int y, int areaX, int areaY, int areaW, int areaH, Graphics g, int flags) {
		drawTextLayout(row, x, y, areaX, areaY, areaW, areaH, g, flags, currentFont);
	}

	/**
	 * Flags pick the layout: bit 2 centers the block vertically and bit 32 bottom-aligns it; bit 8
	 * right-aligns each line and bit 1 centers it. Three lines of height 10 with gap 1 in a
	 * 60-high area at y 20 start at 20 + 27/2 = 33.
	 */
	private static void drawTextLayout(int row, int x, int y, int areaX, int areaY, int areaW, int areaH, Graphics g, int flags, int fontId) {
		byte fontForRow = rowFonts[fontId][row];
		int lines = glyphTable[fontId][row].length;

		int h = glyphHeight[fontForRow] + glyphGap[fontForRow];
		if ((flags & 2) > 0) {
			y = areaY + (areaH - h * lines >> 1);
		} else if ((flags & 32) > 0) {
			y = areaY + areaH - h * lines;
		}

		for (int i = 0; i < lines; i++) {
			int lineX;
			if ((flags & 8) > 0) {
				lineX = areaX + areaW - measureGlyphs(row, i, fontId);
			} else if ((flags & 1) > 0) {
				lineX = areaX + (areaW - measureGlyphs(row, i, fontId) >> 1);
			} else {
				lineX = x;
			}
			// Lines are drawn only when fully inside the area, with one gap of slack at the
			// bottom.
			if (y >= areaY && y + h <= areaY + areaH + glyphGap[fontForRow]) {
				drawGlyphs(row, i, lineX, y, g, fontId);
			}
			y += h;
		}
	}

	/**
	 * Glyph codes of the last text laid out, at most 32; drawLabel draws from here right after
	 * layoutChars, so no other layout may run in between.
	 */
	private static byte[] charIndexBuf = new byte[32];
	private static int charCount = 0;

	// Looks up the glyphs of textBuffer (binary search) and returns the text width.
	private static int layoutChars(int fontId) {
		fontIndex = (byte)fontId;
		charCount = 0;
		// Each character adds its width plus glyphSpacing - 1, and the last spacing is taken off
		// again. Characters found in neither table add only the spacing.
		int spacing = glyphSpacing[fontId] - 1;
		int totalWidth = 0;
		int len;
		if ((len = textBuffer.length()) <= 0) return 0;

		char[] chars = new char[len];
		textBuffer.getChars(0, len, chars, 0);

		for (int i = 0; i < len; i++) {
			int notFound = 1;
			char ch = chars[i];
			int idx = 0;
			byte width = 0;
			int low = 0;
			int high = glyphChars[fontId].length - 1;
			int mid;
			char midCh;

			// Characters above the last entry skip the main search and go straight to the
			// composed-glyph table.
			if (ch <= glyphChars[fontId][high]) {
				while (high - low >= 0) {
					if ((midCh = glyphChars[fontId][mid = (high + low) >> 1]) == ch) {
						notFound = 0;
						charIndexBuf[charCount++] = (byte)mid;
						width = glyphWidths[fontId][mid];
						break;
					} else if (ch < midCh) {
						high = mid - 1;
					} else {
						low = mid + 1;
					}
				}
			}

			if (notFound != 0) {
				low = 0;
				high = glyphCharsAlt[fontId].length - 1;
				while (high - low >= 0) {
					if ((midCh = glyphCharsAlt[fontId][mid = (high + low) >> 1]) == ch) {
						idx = glyphAltRefs[fontId][mid][0];
						charIndexBuf[charCount++] = (byte)(-mid - 1);
						width = glyphWidths[fontId][idx];
						break;
					}
					if (ch < midCh) {
						high = mid - 1;
					} else {
						low = mid + 1;
					}
				}
			}

			totalWidth += width + spacing;
			if (charCount >= 32) break;
		}

		return totalWidth - spacing;
	}

	/**
	 * Draws up to three parts on one line: text row rowIdx, the string in font fontId, and text
	 * row rowIdx2. It returns their total width; row indices of 0 or below are skipped. Alignment
	 * flags work as in drawTextLayout and the line is drawn only when it fits the area.
	 */
	public static int drawLabel(int rowIdx, String text, int rowIdx2, int fontId, int x, int y, int areaX, int areaY, int areaW, int areaH, Graphics g, int flags) {
		int currentX = 0;
		int variableX = 0;
		int rowX = 0;

		if (rowIdx > 0) {
			variableX = currentX = 0 + measureGlyphs(rowIdx, 0, currentFont);
			rowX = currentX;
		}
		if (text != null) {
			textBuffer.setLength(0);
			textBuffer.append(text);
			rowX = currentX += layoutChars(fontId);
		}
		if (rowIdx2 > 0) {
			currentX += measureGlyphs(rowIdx2, 0, currentFont);
		}

		int h = glyphHeight[fontId] + glyphGap[fontId];

		int drawX;
		if ((flags & 8) > 0) {
			drawX = areaX + areaW - currentX;
		} else if ((flags & 1) > 0) {
			drawX = areaX + (areaW - currentX >> 1);
		} else {
			drawX = x;
		}
		if ((flags & 2) > 0) {
			y = areaY + (areaH - h >> 1);
		} else if ((flags & 32) > 0) {
			y = areaY + areaH - h;
		}

		if (y >= areaY && y + h <= areaY + areaH + glyphGap[fontId]) {
			if (rowIdx > 0) {
				drawGlyphs(rowIdx, 0, drawX, y, g, currentFont);
			}
			if (text != null) {
				int baseX = drawX + variableX;
				int baseY = y + glyphBaseline[fontIndex];

				for (int i = 0; i < charCount; i++) {
					byte nextChar;
					if ((nextChar = charIndexBuf[i]) < 0) {
						int altIndex = -nextChar - 1;
						g.drawImage(glyphImages[fontIndex][glyphAltRefs[fontIndex][altIndex][0]], baseX - i, baseY, 20);
						g.drawImage(glyphAltImages[fontIndex][glyphAltRefs[fontIndex][altIndex][1]], baseX - i + glyphDx[fontIndex][altIndex], baseY + glyphDy[fontIndex][altIndex], 20);
						baseX += glyphWidths[fontIndex][glyphAltRefs[fontIndex][altIndex][0]] + glyphSpacing[fontIndex];
					} else {
						g.drawImage(glyphImages[fontIndex][nextChar], baseX - i, baseY, 20);
						baseX += glyphWidths[fontIndex][nextChar] + glyphSpacing[fontIndex];
					}
				}
			}
			if (rowIdx2 > 0) {
				drawGlyphs(rowIdx2, 0, drawX + rowX, y, g, currentFont);
			}
		}
		return currentX;
	}

	/**
	 * Width of an optional text row plus the string; it overwrites textBuffer and charIndexBuf
	 * like drawLabel.
	 */
	private static int measureLabel(int row, String text, int fontId) {
		textBuffer.setLength(0);
		textBuffer.append(text);
		int currentX = 0;
		if (row >= 0) {
			currentX += measureGlyphs(row, 0, currentFont);
		}

		return currentX + layoutChars(fontId);
	}

	/**
	 * Sums width + spacing - 1 per glyph and adds back spacing - 1 at the end. Glyphs 5 and 6 wide
	 * with spacing -1 give 3 + 4 + 2 = 9, the same span drawGlyphs covers.
	 */
	private static int measureGlyphs(int row, int col, int fontId) {
		byte fontForRow = rowFonts[fontId][row];
		byte spacing = glyphSpacing[fontForRow];
		int width = glyphTable[fontId][row][col].length;
		int totalWidth = 0;
		byte glyphCode = 0;
		int altIndex = 0;

		for (int i = width - 1; i >= 0; i--) {
			if ((glyphCode = glyphTable[fontId][row][col][i]) < 0) {
				altIndex = -glyphCode - 1;
				totalWidth += glyphWidths[fontForRow][glyphAltRefs[fontForRow][altIndex][0]] + spacing - 1;
			} else {
				totalWidth += glyphWidths[fontForRow][glyphCode] + spacing - 1;
			}
		}
		return totalWidth - spacing + 1;
	}

	/**
	 * Ids of 10000 and above are single lines in their group's font. Others are lines times glyph
	 * height plus gaps between lines: 3 lines of 10 with gap 1 give 32. Rows with no lines measure
	 * 0.
	 */
	public static int textHeight(int row) {
		if (row >= 10000) {
			return glyphHeight[charGroupIndex[row - 10000]];
		}
		byte fontForRow = rowFonts[currentFont][row];
		int lines = 0;
		if ((lines = glyphTable[currentFont][row].length) > 0) {
			return lines * glyphHeight[fontForRow] + (lines - 1) * glyphGap[fontForRow];
		}
		return 0;
	}

	/**
	 * The same width formula as measureGlyphs, applied to a bare glyph-code array.
	 */
	private static int measureBytes(byte[] row, int fontId, int spacing) {
		int totalWidth = 0;
		int altIndex = 0;
		for (int i = row.length - 1; i >= 0; i--) {
			if (row[i] < 0) {
				altIndex = -row[i] - 1;
				totalWidth += glyphWidths[fontId][glyphAltRefs[fontId][altIndex][0]] + spacing - 1;
			} else {
				totalWidth += glyphWidths[fontId][row[i]] + spacing - 1;
			}
		}
		return totalWidth - spacing + 1;
	}

	// Breaks the lines of a text at spaces so that no line is wider than maxWidth.
	public static void wrapText(int row, int maxWidth, int fontId) {
		// The space glyph's code is looked up in the row's font; it stays -1 when the font has no
		// space.
		byte font = rowFonts[fontId][row];
		byte spaceIndex = -1;
		for (int i = 0; i < glyphChars[font].length; i++) {
			if (glyphChars[font][i] == ' ') {
				spaceIndex = (byte)i;
				break;
			}
		}

		int lineCount = glyphTable[fontId][row].length;
		byte spacing = glyphSpacing[font];
		byte[] spaceSeg = new byte[1];
		spaceSeg[0] = spaceIndex;
		int spaceWidth = measureBytes(spaceSeg, font, spacing);
		Vector lines = new Vector();

		// Lines that fit are kept. Longer ones are split at spaces and rebuilt greedily: with a
		// limit of 50, words 20 wide and a space of 4, two words fit (44) and a third starts a new
		// line. A single word wider than the limit stays as is.
		for (int i = 0; i < lineCount; i++) {
			if (measureBytes(glyphTable[fontId][row][i], font, spacing) <= maxWidth) {
				lines.addElement(glyphTable[fontId][row][i]);
			} else {
				byte[][] segments = splitBytes(glyphTable[fontId][row][i], spaceIndex);
				int segCount = segments.length;
				if (segCount == 1) {
					lines.addElement(glyphTable[fontId][row][i]);
				} else {
					byte[] line = segments[0];
					for (int j = 1; j < segCount; j++) {
						if (measureBytes(line, font, spacing) + measureBytes(segments[j], font, spacing) + spaceWidth <= maxWidth) {
							byte[] joined = new byte[line.length + segments[j].length + 1];
							System.arraycopy(line, 0, joined, 0, line.length);
							joined[line.length] = spaceIndex;
							System.arraycopy(segments[j], 0, joined, line.length + 1, segments[j].length);
							line = new byte[joined.length];
							System.arraycopy(joined, 0, line, 0, joined.length);
						} else {
							lines.addElement(line);
							line = segments[j];
						}
					}
					if (line.length > 0) lines.addElement(line);
				}
			}
		}

		// The wrapped lines replace the row in place, so later measurements and drawing see the
		// new line count.
		glyphTable[fontId][row] = null;
		glyphTable[fontId][row] = new byte[lines.size()][];
		for (int i = lines.size() - 1; i >= 0; i--) {
			glyphTable[fontId][row][i] = (byte[])lines.elementAt(i);
		}
	}

	/**
	 * Ends a segment at each delimiter that follows a non-delimiter. Later segments begin with the
	 * delimiters that preceded them and trailing delimiters are dropped, so "ab cd" splits into
	 * "ab" and " cd".
	 */
	private static byte[][] splitBytes(byte[] data, byte delim) {
		Vector positions = new Vector();
		boolean inSegment = false;
		int textLen = data.length;
		for (int i = 0; i < textLen; i++) {
			if (data[i] != delim) {
				inSegment = true;
			} else {
				if (inSegment && data[i] == delim) {
					positions.addElement(new Integer(i));
				}
				inSegment = false;
			}
		}
		if (textLen > 0 && data[textLen - 1] != delim) {
			positions.addElement(new Integer(textLen));
		}
		byte[][] result = new byte[positions.size()][];
		int start = 0;
		for (int i = 0; i < result.length; i++) {
			int end = ((Integer)positions.elementAt(i)).intValue();
			result[i] = new byte[end - start];
			System.arraycopy(data, start, result[i], 0, result[i].length);
			start = end;
		}
		return result;
	}

	// Opens a folder (or, when leaving, the parent folder) and lists its subfolders and pictures.
	private static boolean browseDir(String name, boolean enter) {
		browseEmpty = false;
		try {
			// Going up strips the trailing slash and cuts after the previous one: "E:/pics/old/"
			// becomes "E:/pics/".
			if (!enter) {
				name = "";
				browsePath = browsePath.substring(0, browsePath.length() - 1);
				int lastSlash = 0;
				boolean searching = true;
				while (searching) {
					int indexOf;
					if ((indexOf = browsePath.indexOf("/", lastSlash + 1)) == -1) {
						searching = false;
						continue;
					}
					lastSlash = indexOf;
				}
				browsePath = browsePath.substring(0, lastSlash + 1);
			}
			// Opens the folder read-only; only subfolders and files ending in PNG, JPG, JPEG, BMP
			// or GIF are listed, at most 1000.
			Enumeration entries = (fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(browsePath).append(name).toString(), 1)).list();
			int found = 0;
			if (entries.hasMoreElements()) {
				found++;
			}
			if (found <= 0) {
				browseEmpty = true;
				resetInput();
				return false;
			}
			browseCount = 0;
			while (entries.hasMoreElements() && browseCount < 1000) {
				String entry = new StringBuffer().append("").append((String)entries.nextElement()).toString();
				String upper = entry.toUpperCase();
				if (!upper.endsWith("/") && !upper.endsWith(".PNG") && !upper.endsWith(".JPG")
						&& !upper.endsWith(".JPEG") && !upper.endsWith(".BMP") && !upper.endsWith(".GIF")) {
					continue;
				}
				browseEntries[browseCount] = new StringBuffer().append("").append(entry).toString();
				browseCount++;
			}
			if (browseCount == 0) {
				browseEmpty = true;
				resetInput();
				return false;
			}
		} catch (Exception e) {
			resetInput();
			return false;
		} finally {
			try { fileConnection.close(); } catch (Exception e) {}
		}
		// Depth and path change only after a listing succeeds, so a failed open leaves the browser
		// where it was.
		if (enter) {
			browseDepth++;
			browsePath = new StringBuffer().append(browsePath).append(name).toString();
		} else {
			browseDepth--;
		}
		// Fills the browser list screen with one row per entry: id 10000 draws browseEntries in
		// the group 0 font, and kind 4000 + i lets doAction find entry i.
		if (browseCount > 0) {
			optionCounts[browseRootIndex] = (short)browseCount;
			if (optionIds[browseRootIndex] == null || optionIds[browseRootIndex].length < browseCount) {
				optionIds[browseRootIndex] = new short[browseCount];
				optionKinds[browseRootIndex] = new short[browseCount];
				optionEnabled[browseRootIndex] = new boolean[browseCount];
			}
			for (int i = 0; i < browseCount; i++) {
				optionIds[browseRootIndex][i] = 10000;
				optionKinds[browseRootIndex][i] = (short)(i + 4000);
				optionEnabled[browseRootIndex][i] = true;
			}
			selectedIndex[browseRootIndex] = 0;
			resetInput();
			return true;
		}
		resetInput();
		return false;
	}

	/**
	 * Lists the file system roots with the same filter, starting the browser again at depth 0 with
	 * an empty path.
	 */
	private static boolean browseRoots() {
		browseCount = 0;
		browseDepth = 0;
		browsePath = "";
		try {
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements() && browseCount < 1000) {
				String entry = new StringBuffer().append("").append((String)roots.nextElement()).toString();
				String upper = entry.toUpperCase();
				if (!upper.endsWith("/") && !upper.endsWith(".PNG") && !upper.endsWith(".JPG")
						&& !upper.endsWith(".JPEG") && !upper.endsWith(".BMP") && !upper.endsWith(".GIF")) {
					continue;
				}
				browseEntries[browseCount] = new StringBuffer().append("").append(entry).toString();
				browseCount++;
			}
		} catch (Exception e) {
			resetInput();
			return false;
		}
		if (browseCount > 0) {
			optionCounts[browseRootIndex] = (short)browseCount;
			if (optionIds[browseRootIndex] == null || optionIds[browseRootIndex].length < browseCount) {
				optionIds[browseRootIndex] = new short[browseCount];
				optionKinds[browseRootIndex] = new short[browseCount];
				optionEnabled[browseRootIndex] = new boolean[browseCount];
			}
			for (int i = 0; i < browseCount; i++) {
				optionIds[browseRootIndex][i] = 10000;
				optionKinds[browseRootIndex][i] = (short)(i + 4000);
				optionEnabled[browseRootIndex][i] = true;
			}
			selectedIndex[browseRootIndex] = 0;
			resetInput();
			return true;
		}
		resetInput();
		return false;
	}

	// Loads a picture from the file system as the background if it is small enough.
	public static boolean browseFile(String name) {
		Image image;
		InputStream stream = null;
		try {
			// Files of 200000 bytes or more are rejected before any decoding.
			if ((fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(browsePath).append(name).toString(), 1)).fileSize() >= 200000L) {
				resetInput();
				return false;
			}
			image = Image.createImage(stream = fileConnection.openInputStream());
		} catch (Exception e) {
			resetInput();
			return false;
		} finally {
			try { stream.close(); } catch (Exception e) {}
			try { fileConnection.close(); } catch (Exception e) {}
		}
		if (image != null) {
			// Only pictures under 192 by 240 become the background; SlotGame gets index -1 and the
			// file path so it can tell this picture from the built-in ones.
			if (image.getWidth() < 192 && image.getHeight() < 240) {
				SlotGame.backgroundImage = null;
				SlotGame.backgroundImage = image;
				SlotGame.backgroundId = -1;
				SlotGame.backgroundOverride = new StringBuffer().append("").append(browsePath).append(name).toString();
				resetInput();
				return true;
			}
			resetInput();
			return false;
		}
		resetInput();
		return false;
	}

	/**
	 * True only while a type 70 screen is on top; switches mapKey and update into text-entry mode.
	 */
	private static boolean textEditing = false;
	/**
	 * Scratch text for measureLabel and drawLabel; layoutChars reads whatever was put here last.
	 */
	private static StringBuffer textBuffer = new StringBuffer();

	private static boolean showHint = false;
	/**
	 * Set by loadLevel when the file-connection or PIM property exists; decides whether picture
	 * previews live in previewImage or in SlotGame.
	 */
	private static boolean hasPreviewImage = false;
	private static boolean hasDialogImages = true;
	private static Image[] dialogImages;
	private static Image[] splashImages;
	public static byte splashCount;
	public static short[] splashIds;
	private static int[] splashColors;
	private static byte[] splashFrameCounts;
	private static byte[][] splashSprites;
	private static short[][] splashX;
	private static short[][] splashY;
	private static short[][] splashFlags;
	static int currentFrame = 0;
	static long lastTickTime = 0;
	private static short iconId;
	private static short[] softKeySprites = new short[4];
	private static short onLabelId;
	private static short offLabelId;
	private static short volumeLabelId;
	/**
	 * Marquee offset of the selected row, between the negative overflow and 0.
	 */
	private static short scrollX;
	private static short scrollStep;
	private static int textWidth = 0;
	/**
	 * Scroll step of a held key, growing to 16 pixels per tick.
	 */
	private static short holdSpeed = 0;
	private static boolean moveUp = false;
	private static boolean moveDown = false;
	/**
	 * Ticks left before the next held step; 1 on a new press, 4 after each list step.
	 */
	private static int moveDelay = 0;
	private static short groupCount;
	private static short[] groupSizes;
	private static short[][] groupSprites;
	private static short[][] groupX;
	private static short[][] groupY;
	private static short[][] groupFrames;
	private static short itemCount;
	private static short[] itemX;
	private static short[] itemY;
	private static short[] itemWidth;
	private static short[] itemHeight;
	private static short[] itemFlags;
	private static short[] itemPadding;
	private static short panelCount;
	private static short[] leftIcons;
	private static short[] rightIcons;
	private static short startScreen;
	private static short optionsScreen;
	private static short menuScreen;
	private static short backScreen;
	private static short fallbackScreen;
	private static short browseScreen;
	private static short[] screenTypes;
	private static short[] screenBackgrounds;
	private static short[] screenGroups;
	private static short[] screenLayout;
	private static short[] screenPanels;
	private static short[] scrollOffsets;
	private static short[] contentSizes;
	public static short[] selectedIndex;
	private static short[] optionTargets;
	public static short[] optionCounts;
	public static short[][] optionIds;
	public static short[][] optionKinds;
	public static boolean[][] optionEnabled;
	public static String[] wapLinks;
	private static String[] moreGamesLinks;
	public static boolean openWapLink = false;
	/**
	 * Current link, used for the image, the link texts and the WAP check on link screens.
	 */
	public static int linkIndex = 0;
	private static int linkTotal = 0;
	/**
	 * Volume runs from 0 to volumeMax; doAction wraps it at both ends.
	 */
	private static byte volumeMax = 5;
	private static byte volumeLevel = 5;
	private static Player player = null;

	public static boolean running = true;

	private static int fontCount = 0;
	private static int fontIndex = 0;
	/**
	 * Font index of each row in each text set, filled by readMessage.
	 */
	private static byte[][] rowFonts;
	private static int[] fontOffsets;
	static int currentFont = 0;
	private static int totalLevels = 0;
	/**
	 * Indexed by text set, row, line and glyph; values of 0 and above are glyph images and
	 * negative values name composed glyphs.
	 */
	public static byte[][][][] glyphTable;
	private static byte[] glyphSpacing;
	static byte[] glyphGap;
	private static char[][] glyphChars;
	private static char[][] glyphCharsAlt;
	private static byte[][][] glyphAltRefs;
	private static byte[][] glyphDx;
	private static byte[][] glyphDy;
	private static Image[][] glyphImages;
	private static byte[][] glyphWidths;
	private static Image[][] glyphAltImages;
	private static byte[][] glyphAltWidth;
	private static byte[][] glyphAltHeight;
	static byte[] glyphHeight;
	private static short[] glyphBaseline;

	private static short screenCount;

	/**
	 * Fixed screen indices used by the file browser: root list, folder, error, file result and
	 * other result.
	 */
	private static int browseRootIndex = 15;
	private static int browseDirIndex = 16;
	private static int browseErrorIndex = 17;
	private static int browseFileIndex = 18;
	private static int browseOtherIndex = 19;
	private static int browseDepth = 0;
	private static int browseCount = 0;
	/**
	 * Capacity matches the 1000-entry limit of the browser listing loops.
	 */
	private static String[] browseEntries = new String[1000];
	public static String browsePath = "";
	private static FileConnection fileConnection;
	private static boolean browseEmpty = false;
}
