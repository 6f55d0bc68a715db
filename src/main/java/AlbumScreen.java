/*
 * Runs an animated screen where a sprite idles and reacts to keys. Holding the confirm action runs
 * a sequence that moves the sprite and jitters the background, then shows a randomly drawn text
 * item in a framed panel. The same class also runs a 3×3 picker board and a short loading step.
 * All state is static: handleHold, handleTap and hitTestCell turn input into action codes and
 * state changes, tick advances the current state once per frame, and render draws what screenState
 * and the animation fields describe. setState enters a state, advanceState chooses the next one,
 * and stepAnimation plays sprite phases and calls finishAnimation when a phase sequence ends. Item
 * pools come from initSlotTables or, for user folders, from enterSlot, and folders are edited,
 * turned into GameCanvas menu rows, and saved and loaded in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so any instance shares one screen; the constructor only resets
 * counters and allocates the folder buffers.
 */
public final class AlbumScreen {

    /**
     * Shared by the item draw, the animation choice and the jitter in render, so each of these
     * uses advances one common sequence.
     */
    public static final Random randomSource = new Random();
    /**
     * Mapped action of the key being held (700..705, or an unmapped code as is); 0 means nothing
     * is held.
     */
    public static int heldAction = 0;
    private static int tappedAction = 0;
    /**
     * Counts ticks since the last setState. In state 25 it is instead forced to 0 on ticks where
     * 700 is held and to 20 otherwise, and the wheel logic reads it that way.
     */
    private static int frameTick = 0;
    private static int currentSlot;
    /**
     * Current screen state. The code uses 0, 1, 10, 20, 25, 30, 40, 100 and 105, and setState is
     * the only place that changes it.
     */
    private static int screenState;
    /**
     * Make the panel text be wrapped only on the first entry into state 10 after enterSlot, and
     * into state 30 after each draw, not on every return from 20 or 40.
     */
    private static boolean FIRST_ENTRY = true;
    private static boolean FIRST_PHASE = true;
    /**
     * Ticks that 700 has been held during state 25; past 160 the press is treated as released.
     */
    private static int spinCounter;

    public static Image backgroundImage;
    /**
     * Overwritten from the size of frame sprite 11 each time drawFrame runs.
     */
    private static int borderWidth = 10;
    /**
     * Height of the text panel in pixels, set by updateLayoutHeight and never below 200.
     */
    private static int panelHeight = 200;

    /**
     * Sprite position in fixed point with 7 fraction bits, plus the per-tick step added in state
     * 25; render draws at (12800 + offset) >> 7, so 10240, 28160 lands on 180, 320.
     */
    private static int offsetX, offsetY, deltaX,  deltaY;
    /**
     * Animation cursor: animSet is the animTable row, animStep the phase 0..2, spriteFrame the
     * sprite for that phase, animFrame its frame, and delayTimer the ticks left in the loop phase.
     */
    private static int spriteFrame, animFrame, animSet, delayTimer, animStep;

    // Per animation: start, loop and end sprite; -1 skips that phase.
    private static int[][] animTable = {
            {-1, 0, -1}, {-1, 17, -1}, {-1, 13, -1}, {18, 19, 20}, {21, 22, 23},
            {24, 25, 26}, {27, 28, 29}, {30, 31, 32}, {33, 34, 35}, {36, 37, 38},
            {39, 40, 41}, {42, 43, 44}, {45, 46, 47}, {19, -1, 20}, {22, -1, 23},
            {25, -1, 26}, {28, -1, 29}, {31, -1, 32}, {34, -1, 35}, {37, -1, 38},
            {40, -1, 41}, {43, -1, 44}, {46, -1, 47}
    };
    /**
     * Index into wheelFrames and wheelFlags for the state 25 sequence. Value 10 also changes the
     * start position and forces animation 2 in the idle states.
     */
    private static int wheelType;
    private static boolean wheelFlagged;
    /**
     * Sprite per wheelType, 0..11; setWheel copies the entry into spriteFrame.
     */
    private static int[] wheelFrames = {1, 48, 8, 11, 6, 7, 4, 5, 2, 3, 12, 14};
    /**
     * True only for the moving types 2, 4, 6 and 8, whose sprite is stepped with mode 0 like a
     * loop phase.
     */
    private static boolean[] wheelFlags = {false, false, true, false, true, false, true, false, true, false, false, false};
    /**
     * Counts presses during a move; at 3, nextWheelStep switches to another direction.
     */
    private static int attemptCount = 0;

    /**
     * Board cell that prepareScreen last loaded; confirming this cell again just restores the
     * screen.
     */
    public static int lastCursor;
    private static int cellCount = 9;
    /**
     * Selected cell of the 3×3 board, 0..8 row by row.
     */
    public static int cursor;

    /**
     * Index into slotItems of the drawn item, set by the draw in advanceState.
     */
    private static int itemIndex = 0;
    /**
     * Four fixed slots plus one per user folder, so slotCount - 4 is the folder count everywhere
     * below.
     */
    private static int slotCount = 4;
    /**
     * Per-slot tables with room for slots 0..3 and slot 4, which enterSlot rebuilds from whichever
     * folder is opened.
     */
    private static int[] slotStartIds = new int[5];
    private static int[] slotImageIds = new int[5];
    /**
     * Text ids of each slot's items, with the normal pool first, then the second pool, then the
     * third; advanceState indexes it by those counts.
     */
    private static int[][] slotItems = new int[5][50];
    private static int[] slotTotals = new int[5];
    private static int[] slotNormalCounts = new int[5];
    /**
     * Upper roll bounds: a roll 0..99 up to slotChances takes the normal pool, up to
     * slotSecondChances the second, anything higher the third.
     */
    private static int[] slotChances = new int[5];
    private static int[] slotSecondCounts = new int[5];
    private static int[] slotSecondChances = new int[5];
    private static int[] slotThirdCounts = new int[5];
    private static int[] slotExtras = new int[5];

    public static int selectedFolder;
    public static int spareCounter;
    /**
     * Folder index behind slot 4 while it is in use; render reads entry and folder texts with it.
     */
    private static int activeSlot;
    /**
     * Entry count per user folder, at most 10 because entryTexts has ten buffers per folder.
     */
    private static int[] folderSizes = new int[10];
    /**
     * Preallocated buffers that are edited in place with setLength and append, never replaced, so
     * they must exist (initFolders) before any edit or load.
     */
    public static StringBuffer[][] entryTexts = new StringBuffer[10][10];
    public static StringBuffer[] folderNames = new StringBuffer[10];
    public static String playerName = "";
    /**
     * Background id kept for saving; -1 means the external image at savedImagePath.
     */
    public static int savedState;
    public static String savedImagePath = "";

    /**
     * initFolders must run before addFolder, load or render touch folderNames or entryTexts.
     */
    public AlbumScreen(GameHost host) {
        init();

        initFolders();
    }

    // Maps key codes to the action codes 700..705.
    private static int mapKey(int code) {
        // Cases return char literals, so the int result is the action code; both 299 and 304 give
        // 700.
        switch (code) {
            case 299:
            case 304:
                return '\u02bc';

            case 300:
                return '\u02bd';

            case 301:
                return '\u02be';

            case 302:
                return '\u02bf';

            case 303:
                return '\u02c0';

            case 305:
                return '\u02c1';

            // Unmapped codes pass through unchanged and stay non-zero, so they reach the default
            // branches of the state switches.
            default:
                return code;
        }
    }

    public static void clearKeys() {
        heldAction = 0;
        tappedAction = 0;
    }

    /**
     * Reacts to a held key by state; action 705 is handled first for every state, and any handled
     * key clears tappedAction at the end.
     */
    public static void handleHold(int key)
    {
        heldAction = mapKey(key);

        // Action 705 leaves the board through restoreScreen, goes back from the other states, and
        // is ignored in 105 apart from clearing the keys.
        if (heldAction == '\u02c1') {
            if (screenState == 100) {
                GameCanvas.restoreScreen();
            } else if (screenState != 105) {
                GameCanvas.goBack();
            }

            clearKeys();
            return;
        }

        // break keys leaves the whole state switch; a plain break inside state 100 falls to the
        // clearKeys below it.
        if (heldAction != 0) {
            keys:
            switch (screenState) {
                case 0:
                    switch (heldAction) {
                        case 700:
                            // In the idle state, confirm ends the wait. If the start phase is
                            // still playing, it jumps straight to the end phase; otherwise the -1
                            // makes the loop end on the next tick.
                            delayTimer = -1;
                            heldAction = 0;
                            if (animStep == 0) {
                                animStep = 2;
                                spriteFrame = animTable[animSet][animStep];
                                animFrame = 0;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 10:
                    switch (heldAction) {
                        case 0:
                            break;

                        default:
                            // Any other key restarts the 160-tick wait, so the sprite keeps idling
                            // while keys arrive.
                            delayTimer = 160;
                            break;

                        // Confirm from the idle state starts the draw sequence in state 25.
                        case 700:
                            delayTimer = 160;
                            setState(25);
                            break;
                    }
                    break;

                case 100:
                    switch (heldAction) {
                        default:
                            break keys;

                        case 701:
                            // Up wraps within the column: from cell 1, 1 - 3 = -2, then 9 - 2 = 7.
                            if ((cursor -= 3) < 0) {
                                cursor = cellCount + cursor;
                            }
                            clearKeys();
                            break keys;

                        case 702:
                            // Down wraps the same way: 7 + 3 = 10, then 10 - 9 = 1; its break
                            // reaches the shared clearKeys.
                            if ((cursor += 3) >= cellCount) {
                                cursor -= cellCount;
                            }
                            break;

                        case 703:
                            // Left from the first column wraps to the last column of the same row,
                            // e.g. 3 → 5.
                            if (cursor % 3 == 0) {
                                if ((cursor += 2) >= cellCount) {
                                    cursor = cellCount - 1;
                                }
                            } else {
                                cursor--;
                            }
                            clearKeys();
                            break keys;

                        case 704:
                            // Right from the last column wraps to the first column of that row,
                            // e.g. 5 → 3.
                            if (cursor % 3 == 2) {
                                if ((cursor -= 2) < 0) {
                                    cursor = 0;
                                }
                            } else {
                                cursor++;
                            }
                            clearKeys();
                            break keys;

                        case 700:
                            // Confirming the cell that is already loaded just restores the screen;
                            // any other cell enters state 105, which loads it.
                            if (cursor == lastCursor) {
                                GameCanvas.restoreScreen();
                                break;
                            }
                            advanceState();
                            break keys;
                    }
                    clearKeys();
                    break;

                case 30:
                    switch (heldAction) {

                        case 0:
                            break;

                        default:
                            delayTimer = 160;
                            break;

                        case 700:
                            delayTimer = 160;
                            setState(10);
                            break;
                    }
                    break;

                case 40:
                    switch (heldAction) {

                        case 0:
                            break;

                        default:
                            // In the alternating idle states a key only cuts the loop phase short;
                            // start and end phases still play out.
                            if (animStep == 1) {
                                delayTimer = -1;
                            }
                            break;
                    }
                    break;

                case 20:
                    switch (heldAction) {
                        case 0:
                            break;

                        default:
                            if (animStep == 1) {
                                delayTimer = -1;
                            }
                            break;
                    }
                    break;
            }

            // A handled hold cancels any pending tap.
            tappedAction = 0;
        }
    }

    /**
     * Only state 25 reacts: action 700 here ends the current press by resetting the spin count and
     * setting frameTick to 20 as on release; heldAction is then cleared for every non-zero key.
     */
    public static void handleTap(int key) {
        tappedAction = mapKey(key);

        if (tappedAction != 0) {
            switch (screenState) {
                case 25:
                    if (tappedAction == 700) {
                        spinCounter = 0;
                        frameTick = 20;
                        clearKeys();
                    }
            }

            heldAction = 0;
        }
    }

    /**
     * Returns -6 when the selected cell is touched again, otherwise 0; in states 20 and 40 a touch
     * ends the loop wait like a key.
     */
    public static int hitTestCell(int x, int y) {
        int col = 0;
        int row = 0;

        switch (screenState) {
            default:
                break;

            case 20:
            case 40:
                if (animStep == 1) {
                    delayTimer = -1;
                }
                break;

            case 100:
                for (int index = 0; index < cellCount; index++) {
                    // Cell rectangles are 104 pixels square around the sprite centres: column 0
                    // spans x 24..128 (180 - 104 - 52), column 1 spans 128..232, and rows start at
                    // y 164, 268 and 372.
                    if (GameCanvas.pointInRect(x, y,
                            180 + ((col - 1) << 1) * 52 - 52,
                            320 + ((row - 1) << 1) * 52 - 52, 104, 104)) {
                        if (cursor == index) {
                            // A second touch on the same cell returns -6; the first touch only
                            // moves the cursor.
                            return -6;
                        }
                        cursor = index;
                        return 0;
                    }
                    if (++col >= 3) {
                        col = 0;
                        row++;
                    }
                }
                break;
        }
        return 0;
    }

    public static void tick()
    {
        tickState();
    }

    /**
     * Slots 0..3 use the tables from initSlotTables; a value of 4 or more opens user folder slot -
     * 4 by rebuilding slot 4, then the intro state 1 starts.
     */
    public static void enterSlot(int slot)
    {
        currentSlot = slot;

        // Slot 4 gets one pool holding every entry of the folder, with chance 100, so the roll
        // always picks from it; items carry the 10000 marker and render reads the text from
        // entryTexts instead.
        if (slot >= 4) {
            // Slot 4 is filled from the user folder
            int index = activeSlot = currentSlot - 4;
            slotStartIds[4] = 10000;
            slotImageIds[4] = 10000;
            slotTotals[4] = folderSizes[index];
            slotNormalCounts[4] = slotTotals[4];
            slotChances[4] = 100;
            slotSecondCounts[4] = 0;
            slotSecondChances[4] = -1;
            slotThirdCounts[4] = 0;
            slotExtras[4] = -1;
            int fill = 0;
            for (int index1 = 0; index1 < slotNormalCounts[4]; index1++) {
                slotItems[4][fill++] = 10000;
            }

            // From here on currentSlot is 4 while activeSlot keeps the folder index.
            currentSlot = 4;
        }
        setState(1);
    }

    /**
     * Resets frameTick and the sprite position, then does the entry work of the new state, which
     * may pick an animation, wrap text or run one tick.
     */
    private static void setState(int newState)
    {
        screenState = newState;
        frameTick = 0;
        resetScroll();

        switch (screenState) {
            case 1:
                // Entering the intro resets the sequence to type 0 and rearms both wrap flags;
                // state 1 then falls through into the clearKeys of case 105.
                wheelType = 0;
                FIRST_ENTRY = true;
                FIRST_PHASE = true;
                resetScroll();
                startRandomAnim();

            case 105:
                clearKeys();
                break;
            case 25:
                // Each draw sequence starts with no presses counted and rearms the wrap for the
                // item shown next; the tickState call runs the first step at once.
                attemptCount = 0;
                spinCounter  = 0;
                FIRST_PHASE = true;
                startRandomAnim();
                tickState();
                break;
            case 20:
                clearKeys();
                startRandomAnim();
                break;
            case 40:
                clearKeys();
                startRandomAnim();
                break;
            case 100:
                clearKeys();
                break;
            case 10:
                clearKeys();

                // Text is wrapped to width 280 only on the first entry, then the panel height is
                // fitted to it before the idle animation starts.
                if (FIRST_ENTRY) {
                    showFaceCard(slotImageIds[currentSlot]);
                    FIRST_ENTRY = false;
                }

                updateLayoutHeight();
                startRandomAnim();
                break;
            default:
                break;
            case 30:
                clearKeys();

                // FIRST_PHASE was rearmed by state 25, so each newly drawn item is wrapped once,
                // not again on each return from state 40.
                if (FIRST_PHASE) {
                    showFaceCard(slotItems[currentSlot][itemIndex]);
                    FIRST_PHASE = false;
                }

                updateLayoutHeight();
                startRandomAnim();
                break;
            case 0:
                clearKeys();
                break;
        }
    }

    /**
     * Runs one frame of the current state; stepAnimation does the work in the animated states,
     * while states 1 and 105 are driven by frameTick alone.
     */
    private static void tickState()
    {
        frameTick++;

        switch (screenState) {
            case 0:
                stepAnimation();
                break;
            case 1:
                // The intro lasts 8 ticks (frameTick 1..8), matching the 0..640 sweep in render,
                // then moves to state 0.
                if (frameTick > 7) {
                    clearKeys();
                    advanceState();
                    return;
                }
                break;
            case 105:
                // Loading runs one step per tick: load the selected cell on tick 2, save on tick
                // 3, leave on tick 4.
                if (frameTick == 2) {
                    prepareScreen(cursor, false);
                }

                if (frameTick == 3) {
                    GameCanvas.saveState();
                }

                if (frameTick == 4) {
                    advanceState();
                }
                break;
            case 25:
                // heldAction 0 also takes this default branch, so on every tick without 700 the
                // press count resets and frameTick becomes 20. Only ticks with 700 held see
                // frameTick 0, which stepAnimation reads as "held".
                switch (heldAction) {
                    default:
                        spinCounter = 0;
                        frameTick = 20;
                        clearKeys();
                        break;
                    case 700:
                        GameCanvas.vibrate();
                        frameTick = 0;
                        spinCounter++;
                        break;
                }

                stepAnimation();

                // A press longer than 160 ticks is treated as released.
                if (spinCounter > 160) {
                    spinCounter = 0;
                    frameTick = 20;
                    clearKeys();
                }
                break;
            case 10:
                stepAnimation();
                break;
            case 30:
                stepAnimation();
                break;
            case 20:
                stepAnimation();
                break;
            case 40:
                stepAnimation();
                break;
            case 100:
            default:
                break;
        }
    }

    /**
     * Chooses the next state. The idle pair 10 and 20 alternate, the result pair 30 and 40
     * alternate, and 25 draws the item before showing it.
     */
    private static void advanceState()
    {
        switch (screenState) {
            case 1:
                setState(0);
                break;
            case 105:
                GameCanvas.restoreScreen();
                clearKeys();
                break;
            case 100:
                setState(105);
                break;
            case 25: {
                // Draw an item from one of the three pools by chance
                int normalCount = slotNormalCounts[currentSlot];
                int secondCount = slotSecondCounts[currentSlot];
                int thirdCount = slotThirdCounts[currentSlot];
                int chance = slotChances[currentSlot];
                int secondChance = slotSecondChances[currentSlot];
                // Roll is 0..99. For slot 0 (chances 50 and 75) rolls 0..50 pick from the 10
                // normal items, 51..75 from the 5 second items, 76..99 from the 5 third items.
                int roll = Math.abs(randomSource.nextInt() % 100);
                if (roll <= chance) {
                    itemIndex = Math.abs(randomSource.nextInt() % normalCount);
                } else if (roll <= secondChance) {
                    // Pools follow each other in slotItems, so the second pool starts at index
                    // normalCount and the third at normalCount + secondCount.
                    itemIndex = normalCount + Math.abs(randomSource.nextInt() % secondCount);
                } else {
                    itemIndex = normalCount + secondCount + Math.abs(randomSource.nextInt() % thirdCount);
                }
                // State 30 wraps the drawn text on entry because state 25 rearmed FIRST_PHASE.
                setState(30);
                break;
            }
            case 30:
                setState(40);
                break;
            case 40:
                setState(30);
                break;
            case 20:
                setState(10);
                break;
            case 10:
                setState(20);
                break;
            // The idle state 0 left by the intro leads into the panel state 10; the fall through
            // into default does nothing.
            case 0:
                setState(10);
            default:
                break;
        }
    }

    /**
     * Draws in layers: black clear, background, then the sprite or board, then the panel text for
     * the state, and last the intro overlay.
     */
    public static void render(Graphics g)
    {
        g.setColor(0x000000);
        // The screen is treated as a fixed 360×640 area centred on 180, 320.
        g.fillRect(0, 0, 360, 640);

        // If no background was loaded, only the black clear shows behind the rest.
        if (backgroundImage != null) {
            if (screenState == 25) {
                int shakeX = 0;
                int shakeY = 0;
                switch (wheelType) {
                    default:
                        break;
                    // Type 0 jitters the background by -15..15 on each axis every frame. Types 3,
                    // 5, 7 and 9 push it 8..15 pixels toward the side the sprite reached, and
                    // types 2, 4, 6 and 8 shift it by one pixel.
                    case 0:
                        shakeX = AlbumScreen.randomSource.nextInt() % 16;
                        shakeY = AlbumScreen.randomSource.nextInt() % 16;
                        break;
                    case 2:
                        shakeX = -1;
                        break;
                    case 3:
                        shakeX = -8 - Math.abs(AlbumScreen.randomSource.nextInt() % 8);
                        break;
                    case 4:
                        shakeX = 1;
                        break;
                    case 5:
                        shakeX = 8 + Math.abs(AlbumScreen.randomSource.nextInt() % 8);
                        break;
                    case 6:
                        shakeX = -1;
                        shakeY = 1;
                        break;
                    case 7:
                        shakeX = -8 - Math.abs(AlbumScreen.randomSource.nextInt() % 8);
                        shakeY = 8 + Math.abs(AlbumScreen.randomSource.nextInt() % 8);
                        break;
                    case 8:
                        shakeX = 1;
                        shakeY = -1;
                        break;
                    case 9:
                        shakeX = 8 + Math.abs(AlbumScreen.randomSource.nextInt() % 8);
                        shakeY = -8 - Math.abs(AlbumScreen.randomSource.nextInt() % 8);
                        break;
                }
                // Anchor 3 is HCENTER | VCENTER in the MIDP Graphics API, so the image is centred
                // on the point.
                g.drawImage(backgroundImage, 180 + shakeX, 320 + shakeY, 3);
            } else {
                g.drawImage(backgroundImage, 180, 320, 3);
            }
        }

        switch (screenState) {
            case 100:
            case 105:
                switch (screenState) {
                    case 100:
                        int col = 0;
                        int row = 0;
                        for (int cell = 0; cell < cellCount; cell++) {
                            // Board sprites 49..57 are drawn at x 76, 180, 284 and y 216, 320,
                            // 424; only the selected cell gets a random -2..2 wobble.
                            SpriteRenderer.drawSprite(1, 49 + cell, 0,
                                    180 + ((col - 1) << 1) * 52 + (cell == cursor ? AlbumScreen.randomSource.nextInt() % 3 : 0),
                                    320 + ((row - 1) << 1) * 52 + (cell == cursor ? AlbumScreen.randomSource.nextInt() % 3 : 0),
                                    0, g);
                            if (++col >= 3) {
                                col = 0;
                                row++;
                            }
                        }
                        GameCanvas.drawTopBottomBars(0, g);
                        break;
                    case 105:
                        GameCanvas.drawGrid(frameTick, 4, 18, 320, 324, 32, g);
                        break;
                }
                break;
            case 0:
            case 1:
            case 40:
            case 10:
            case 20:
            case 25:
            case 30:
                // Addition binds tighter than the shift, so this is (12800 + offset) >> 7. The
                // centre 10240, 28160 gives 180, 320, and the far corner 20480, 56320 gives 260,
                // 540.
                SpriteRenderer.drawSprite(1, spriteFrame, animFrame,
                        12800 + offsetX >> 7, 12800 + offsetY >> 7, 0, g);
                break;
        }

        switch (screenState) {
            case 30:
                renderPanel(g);
                if (currentSlot == 1) {
                    int fontId = GameCanvas.fontIndexes[1];
                    int lineHeight = GameCanvas.fontHeight[fontId] + GameCanvas.spaceWidth[fontId];
                    int textId = slotItems[currentSlot][itemIndex];
                    int lineCount = 1 + GameCanvas.glyphSequences[GameCanvas.currentLayer][textId].length;
                    int textTop = 40 + (panelHeight - lineHeight * lineCount >> 1);
                    GameCanvas.drawLabel(-1, playerName, -1, GameCanvas.fontIndexes[1], 0, textTop, 40, 40, 280, panelHeight, g, 1);
                    GameCanvas.drawText(textId, 0, textTop + lineHeight, 40, 40, 280, panelHeight, g, 1);
                } else if (currentSlot != 4) {
                    GameCanvas.drawText(slotItems[currentSlot][itemIndex], 0, 0, 40, 40, 280, panelHeight, g, 3);
                } else {
                    // Folder items are plain strings taken from the active folder by itemIndex,
                    // not text ids.
                    GameCanvas.drawLabel(-1, entryTexts[activeSlot][itemIndex].toString(), -1, GameCanvas.fontIndexes[1], 0, 0, 40, 40, 280, panelHeight, g, 3);
                }
                GameCanvas.drawTopBottomBars(3, g);
                GameCanvas.drawTopBottomBars(8, g);
                break;
            case 0:
            case 25:
            case 40:
            case 10:
            case 20:
            default:
                switch (screenState) {
                    case 0:
                        GameCanvas.drawTopBottomBars(3, g);
                        GameCanvas.drawTopBottomBars(8, g);
                        break;
                    case 25:
                        GameCanvas.drawTopBottomBars(8, g);
                        break;
                    case 10:
                        renderPanel(g);
                        if (currentSlot != 4) {
                            GameCanvas.drawText(slotImageIds[currentSlot], 0, 0, 40, 40, 280, panelHeight, g, 3);
                        } else {
                            // For a folder the folder name heads the panel, placed the same way as
                            // the name in slot 1.
                            int fontId = GameCanvas.fontIndexes[1];
                            int lineHeight = GameCanvas.fontHeight[fontId] + GameCanvas.spaceWidth[fontId];
                            int textId = slotImageIds[1];
                            int lineCount = 1 + GameCanvas.glyphSequences[GameCanvas.currentLayer][textId].length;
                            int textTop = 40 + (panelHeight - lineHeight * lineCount >> 1);
                            GameCanvas.drawLabel(-1, folderNames[activeSlot].toString(), -1, GameCanvas.fontIndexes[1], 0, textTop, 40, 40, 280, panelHeight, g, 1);
                            GameCanvas.drawText(textId, 0, textTop + lineHeight, 40, 40, 280, panelHeight, g, 1);
                        }
                        GameCanvas.drawTopBottomBars(3, g);
                        GameCanvas.drawTopBottomBars(8, g);
                        break;
                }
                break;
        }

        switch (screenState) {
            case 1:
                // The overlay position moves from 0 to 640 over the intro's ticks: frameTick 7
                // gives 640 * 7 / 7 = 640.
                GameCanvas.drawMenuBackground(0, 640 * frameTick / 7, true, g);
                break;
        }
    }

    private static void renderPanel(Graphics g)
    {
        drawFrame(40, 40, 280, panelHeight, true, g);
    }

    /**
     * Draws a white panel with a 4-pixel black rim and corner sprites 11..14 around a fixed area
     * 280 wide at x 40, y 40; only the height parameter and the flag change the result.
     */
    public static void drawFrame(int x, int y, int width, int height, boolean flag, Graphics g)
    {
        // The border thickness follows the width of corner sprite 11, so the corners and edges
        // line up.
        borderWidth = SpriteRenderer.spriteSizes[0][11];

        g.setColor(255, 255, 255);
        // White fills the panel plus the border above and below: with border 10 and height 200
        // this covers y 30..250.
        g.fillRect(40, 40 - borderWidth, 280, height + 2 * borderWidth);
        g.fillRect(40 - borderWidth, 40, borderWidth, height);
        g.fillRect(320, 40, borderWidth, height);

        g.setColor(0x000000);
        // Black 4-pixel strips sit on the outer edge of each border.
        g.fillRect(40, 40 - borderWidth, 280, 4);
        g.fillRect(40, 40 + height + borderWidth - 4, 280, 4);
        g.fillRect(40 - borderWidth, 40, 4, height);
        g.fillRect(320 + borderWidth - 4, 40, 4, height);

        SpriteRenderer.drawSpriteAt(0, 11, 40 - borderWidth, 40 - borderWidth, 0, g);
        SpriteRenderer.drawSpriteAt(0, 12, 320, 40 - borderWidth, 0, g);
        SpriteRenderer.drawSpriteAt(0, 13, 320, 40 + height, 0, g);
        SpriteRenderer.drawSpriteAt(0, 14, 40 - borderWidth, 40 + height, 0, g);

        // With the flag set, sprite 15 is drawn at the bottom right edge of the frame.
        if (flag) {
            SpriteRenderer.drawSpriteAt(0, 15, 320 - SpriteRenderer.spriteSizes[0][15], 40 + height + borderWidth - 4, 0, g);
        }
    }

    /**
     * Puts the sprite back at its start point and stops movement: centre 180, 320 normally, or
     * 100, 540 when the sequence ended in type 10.
     */
    private static void resetScroll()
    {
        if (wheelType == 10) {
            offsetX = 0;
            offsetY = 56320;
        } else {
            offsetX = 10240;
            offsetY = 28160;
        }
        deltaX = 0;
        deltaY = 0;
    }

    /**
     * Picks an animation for the state just entered and starts it with that state's loop delay in
     * ticks.
     */
    private static void startRandomAnim()
    {
        switch (screenState) {
            default:
                break;

            case 1:
                // The intro uses one of the sets 13..22, which have only start and end phases;
                // state 0 keeps this set, since it starts no animation of its own.
                int anim = 13 + Math.abs(randomSource.nextInt() % 10);
                startAnimation(anim, 10000);
                break;

            case 10:
                // After a type 10 ending the idle states always use set 2; the nextInt call still
                // advances the shared random sequence.
                if (wheelType == 10) {
                    randomSource.nextInt();
                    anim = 2 + Math.abs(0);
                } else {
                    anim = 0 + Math.abs(randomSource.nextInt() % 2);
                }

                startAnimation(anim, 160);
                break;

            case 20:
                if (wheelType == 10) {
                    randomSource.nextInt();
                    anim = 2 + Math.abs(0);
                } else {
                    // Sets 3..12 have all three phases; here the loop waits 800 ticks.
                    anim = 3 + Math.abs(randomSource.nextInt() % 10);
                }
                startAnimation(anim, 800);
                break;

            // A sequence that ended in type 10 restarts as type 8, otherwise nextWheelStep picks a
            // random start.
            case 25:
                if (wheelType == 10) {
                    setWheel(8);
                } else {
                    nextWheelStep(-1);
                }
                break;

            case 30:
                if (wheelType == 10) {
                    randomSource.nextInt();
                    anim = 2 + Math.abs(0);
                } else {
                    anim = 0 + Math.abs(randomSource.nextInt() % 2);
                }
                startAnimation(anim, 160);
                break;

            case 40:
                if (wheelType == 10) {
                    randomSource.nextInt();
                    anim = 2 + Math.abs(0);
                } else {
                    anim = 3 + Math.abs(randomSource.nextInt() % 10);
                }
                startAnimation(anim, 800);
                break;

        }
    }

    /**
     * Switches the sequence type, restarts its sprite and sets its per-tick step. Types 0 and 11
     * re-centre the sprite, and all types not listed stand still.
     */
    private static void setWheel(int wheel)
    {
        wheelType = wheel;
        // Moving types loop their sprite; the rest play once and report the end with -1.
        wheelFlagged = wheelFlags[wheelType];
        spriteFrame = wheelFrames[wheelType];
        animFrame = 0;

        switch (wheelType) {
            default:
                deltaX = 0;
                deltaY = 0;
                break;

            case 0:
            case 11:
                // Types 0 and 11 start from the centre even when a move left the sprite at an
                // edge.
                resetScroll();
                break;

            case 2:
                // A step of 10242 is about 80 pixels, so a move from the 10240 centre passes an
                // edge in one tick and a move from an edge takes two.
                deltaX = -10242;
                deltaY = 0;
                break;

            case 6:
                deltaX = -10242;
                deltaY = 28162;
                break;

            case 8:
                deltaX = 10242;
                deltaY = -28162;
                break;

            case 4:
                deltaX = 10242;
                deltaY = 0;
                break;
        }
    }

    /**
     * Starts a set at its first phase that has a sprite, skipping -1 entries, so a loop-only set
     * like {-1, 0, -1} begins in phase 1 with sprite 0.
     */
    private static void startAnimation(int set, int delay) {
        animSet = set;
        delayTimer = delay;
        animStep = 0;
        animFrame = 0;

        spriteFrame = animTable[animSet][animStep];
        if (spriteFrame == -1) {
            animStep++;
            spriteFrame = animTable[animSet][animStep];
            if (spriteFrame == -1) {
                animStep++;
                spriteFrame = animTable[animSet][animStep];
                if (spriteFrame == -1) {
                    System.out.println("BUG startFutrzakAnimation");
                }
            }
        }
    }

    /**
     * With -1 it restarts the sequence on a random even type 0..8 at the centre. Otherwise it only
     * acts once three presses were counted, switching from the current type to another.
     */
    private static void nextWheelStep(int step) {
        if (step == -1) {
            // |nextInt % 5| is 0..4, doubled to 0, 2, 4, 6 or 8.
            int wheel = Math.abs(randomSource.nextInt() % 5) * 2;
            resetScroll();
            setWheel(wheel);
            attemptCount = 0;
        }

        // Calls from the moving types keep the current type until the third press; the type 0 case
        // sets the count to 3 itself.
        if (attemptCount == 3) {
            int next = step;

            switch (wheelType) {
                case 0:
                    // From 0 this adds 2, 4, 6 or 8; the wrap keeps the result below 10.
                    if ((next += 2 * (Math.abs(randomSource.nextInt() % 4) + 1)) >= 10) {
                        next -= 10;
                    }
                    break;

                case 2: {
                    int roll = 0;
                    // Rolls 0 and 1 give the same target, so each direction switches with chance
                    // 2/3 and falls back to type 0 with chance 1/3.
                    if ((roll = Math.abs(randomSource.nextInt() % 3)) == 0) {
                        next = 6;
                        break;
                    }

                    if (roll == 1) {
                        next = 6;
                    } else {
                        next = 0;
                    }
                    break;
                }

                case 4: {
                    int roll = 0;
                    if ((roll = Math.abs(randomSource.nextInt() % 3)) == 0) {
                        next = 8;
                        break;
                    }

                    if (roll == 1) {
                        next = 8;
                    } else {
                        next = 0;
                    }
                    break;
                }

                case 8: {
                    int roll = 0;
                    if ((roll = Math.abs(randomSource.nextInt() % 3)) == 0) {
                        next = 4;
                        break;
                    }

                    if (roll == 1) {
                        next = 4;
                    } else {
                        next = 0;
                    }
                    break;
                }

                case 6: {
                    int roll = 0;
                    if ((roll = Math.abs(randomSource.nextInt() % 3)) == 0) {
                        next = 2;
                        break;
                    }

                    if (roll == 1) {
                        next = 2;
                    } else {
                        next = 0;
                    }
                    break;
                }
            }

            // The new type starts from the centre with the press count cleared.
            resetScroll();
            setWheel(next);
            attemptCount = 0;
        }
    }

    /**
     * Outside state 25 it plays the animTable phases and calls finishAnimation when the set ends.
     * In state 25 it moves the sprite and switches sequence types; there frameTick 0 means 700 is
     * held this tick and 20 means it is not.
     */
    private static void stepAnimation()
    {
        switch (screenState) {
            default:
                // The loop phase steps with mode 0; start and end phases use mode 1, and their end
                // shows as -1.
                animFrame = SpriteRenderer.stepFrame(1, spriteFrame, animFrame, animStep == 1 ? 0 : 1);

                switch (animStep) {
                    default:
                        break;
                    case 0:
                        // When the start phase ends, the next phase that has a sprite begins; if
                        // both later phases are -1 the set is done.
                        if (animFrame == -1) {
                            animStep++;
                            spriteFrame = animTable[animSet][animStep];
                            animFrame = 0;
                            if (spriteFrame == -1) {
                                animStep++;
                                spriteFrame = animTable[animSet][animStep];
                                animFrame = 0;
                                if (spriteFrame == -1) {
                                    finishAnimation();
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        // Each tick in the loop uses one unit of delay: a delay of 160 allows 161
                        // ticks before the end phase, and -1 from a key ends it on the next tick.
                        delayTimer--;
                        if (delayTimer < 0) {
                            animStep++;
                            spriteFrame = animTable[animSet][animStep];
                            animFrame = 0;
                            if (spriteFrame == -1) {
                                finishAnimation();
                                break;
                            }
                        }
                        break;
                    case 2:
                        // The end phase finishing completes the set and moves the state on.
                        if (animFrame == -1) {
                            animFrame = 0;
                            finishAnimation();
                        }
                        break;
                }
                break;
            case 25:
                // The position moves before any edge test, so an edge is detected on the tick it
                // is crossed.
                offsetX += deltaX;
                offsetY += deltaY;
                animFrame = SpriteRenderer.stepFrame(1, spriteFrame, animFrame, !wheelFlagged ? 1 : 0);

                switch (wheelType) {
                    default:
                        break;

                    // Types 1 and 11 close the sequence when their sprite ends, which leads to the
                    // item draw; a press before that restarts the sequence at random.
                    case 1:
                        if (animFrame == -1) {
                            finishAnimation();
                            break;
                        }

                        if (frameTick == 0) {
                            nextWheelStep(-1);
                        }
                        break;
                    case 0:
                        // When the type 0 sprite ends while 700 is held, a move type is chosen at
                        // once. If it is not held, the closing type 1 starts from the centre.
                        if (animFrame == -1) {
                            animFrame = 0;
                            if (frameTick == 0) {
                                attemptCount = 3;
                                nextWheelStep(0);
                            } else {
                                setWheel(1);
                                resetScroll();
                            }
                        }
                        break;
                    case 2:
                        // Leftward move: reaching x 0 clamps and plays type 3. A press mid-move
                        // counts toward a change of direction, and a release mid-move closes
                        // through type 11.
                        if (offsetX <= 0) {
                            offsetX = 0;
                            setWheel(3);
                        } else if (frameTick == 0 && offsetX > -2 && offsetX <= 20482) {
                            attemptCount++;
                            nextWheelStep(2);
                        } else if (frameTick >= 2 && offsetX >= -2 && offsetX <= 20482) {
                            setWheel(11);
                        }
                        break;
                    case 11:
                        if (animFrame == -1) {
                            finishAnimation();
                            break;
                        }

                        if (frameTick == 0) {
                            nextWheelStep(-1);
                        }
                        break;
                    // Edge types 3 and 5 hand over to the opposite move, so types 2 and 4 bounce
                    // left and right until a press count or release ends it.
                    case 3:
                        if (animFrame == -1) {
                            setWheel(4);
                        }
                        break;
                    case 4:
                        if (offsetX >= 20480) {
                            offsetX = 20480;
                            setWheel(5);
                        } else if (frameTick == 0 && offsetX >= -2 && offsetX < 20482) {
                            attemptCount++;
                            nextWheelStep(4);
                        } else if (frameTick >= 2 && offsetX >= -2 && offsetX <= 20482) {
                            setWheel(11);
                        }
                        break;
                    case 5:
                        if (animFrame == -1) {
                            setWheel(2);
                        }
                        break;
                    case 6:
                        // The diagonal pair 6 and 8 works like 2 and 4 between the corners 0,
                        // 56320 and 20480, 0. A release mid-move goes back to type 0 instead of
                        // closing.
                        if (offsetX <= 0 || offsetY >= 56320) {
                            offsetX = 0;
                            offsetY = 56320;
                            setWheel(7);
                        } else if (frameTick == 0 && offsetX > -2 && offsetX <= 20482) {
                            attemptCount++;
                            nextWheelStep(6);
                        } else if (frameTick >= 2 && offsetX >= -2 && offsetX <= 20482) {
                            setWheel(0);
                        }
                        break;
                    // After the lower corner, holding keeps bouncing through type 8, while a
                    // release ends in type 10, which also moves the sprite's later start point to
                    // that corner.
                    case 7:
                        if (animFrame == -1) {
                            if (frameTick < 2) {
                                setWheel(8);
                            } else {
                                setWheel(10);
                            }
                        }
                        break;
                    case 8:
                        if (offsetX >= 20480 || offsetY <= 0) {
                            offsetX = 20480;
                            offsetY = 0;
                            setWheel(9);
                        } else if (frameTick == 0 && offsetX >= -2 && offsetX < 20482) {
                            attemptCount++;
                            nextWheelStep(8);
                        } else if (frameTick >= 2 && offsetX >= -2 && offsetX <= 20482) {
                            setWheel(0);
                        }
                        break;
                    case 9:
                        if (animFrame == -1) {
                            setWheel(6);
                        }
                        break;
                    // Type 10 closes the sequence when its sprite ends, unless a press sends it
                    // back into the diagonal move first.
                    case 10:
                        if (animFrame == -1) {
                            finishAnimation();
                        } else if (frameTick == 0) {
                            setWheel(8);
                        }
                        break;
                }
        }
    }

    /**
     * Every animated state moves on through advanceState; the intro state 1 and the board states
     * never get here, since stepAnimation is not called for them.
     */
    private static void finishAnimation() {
        switch (screenState) {
            case 10:
                advanceState();
                break;
            case 20:
                advanceState();
                break;
            case 25:
                advanceState();
                break;
            case 30:
                advanceState();
                break;
            case 40:
                advanceState();
                break;
            case 0:
                advanceState();
            default:
                break;
        }
    }

    /**
     * Records the loaded cell as lastCursor so that confirming it again on the board only restores
     * the screen.
     */
    public static void prepareScreen(int index, boolean useAnimation)
    {
        lastCursor = index;
        // The animation file is passed only when asked for; the background file is always loaded.
        SpriteRenderer.loadAnimations(useAnimation ? "f.ani" : null, "f.bgs", 1);
        return;
    }

    /**
     * The board opens on the cell that was loaded last.
     */
    public static void openBoard()
    {
        cursor = lastCursor;
        setState(100);
        return;
    }

    /**
     * Loading starts from cell 0; tick 2 of state 105 loads it and stores it as lastCursor.
     */
    public static void openSummary()
    {
        cursor = 0;
        setState(105);
        return;
    }

    /**
     * Lays out text ids for the four fixed slots one after another. Each slot has a start id, its
     * image id one after it, and its items after that, e.g. slot 0 starts at 43, has image 44 and
     * items 45..64.
     */
    public static void initSlotTables()
    {
        slotCount = 4;
        int index = 0;

        slotStartIds[index] = 43;
        slotImageIds[index] = 43 + 1;
        slotNormalCounts[index] = 10;
        slotChances[index] = 50;
        slotSecondCounts[index] = 5;
        slotSecondChances[index] = 75;
        slotThirdCounts[index] = 5;
        slotExtras[index] = 100;
        // Slot 0 has 20 items: 10 normal, 5 second, 5 third.
        slotTotals[index] = slotNormalCounts[index] + slotSecondCounts[index] + slotThirdCounts[index];

        int fill = 0;
        for (int count = 0; count < slotNormalCounts[index]; count++) {
            slotItems[index][fill++] = 43 + 2 + count;
        }

        for (int count = 0; count < slotSecondCounts[index]; count++) {
            slotItems[index][fill++] = 43 + 2 + slotNormalCounts[index] + count;
        }

        // The third pool does not continue the run: it uses ids 60..64, which follow the 45..59 of
        // the first two pools.
        for (int count = 0; count < slotThirdCounts[index]; count++) {
            slotItems[index][fill++] = 60 + count;
        }

        // Slot 1
        index = 1;
        // Slot 1 starts after slot 0's 20 items plus two ids: 43 + 20 + 2 = 65, so its image is 66
        // and its items 67..76.
        slotStartIds[1] = slotStartIds[0] + slotTotals[0] + 2;
        slotImageIds[1] = slotStartIds[1] + 1;
        slotNormalCounts[index] = 10;
        slotChances[index] = 100;
        slotSecondCounts[index] = 0;
        slotSecondChances[index] = -1;
        slotThirdCounts[index] = 0;
        slotExtras[index] = -1;
        slotTotals[index] = slotNormalCounts[index] + slotSecondCounts[index] + slotThirdCounts[index];

        int fill2 = 0;
        for (int count = 0; count < slotNormalCounts[index]; count++) {
            slotItems[index][fill2++] = slotStartIds[index] + count + 2;
        }

        // Slot 2
        index = 2;
        // Slots 2 and 3 add only the previous normal count plus two, giving starts 77 and 89 and
        // items 79..88 and 91..100.
        slotStartIds[index] = slotStartIds[index - 1] + slotNormalCounts[index - 1] + 2;
        slotImageIds[index] = slotStartIds[index] + 1;
        slotNormalCounts[index] = 10;
        slotChances[index] = 100;
        slotSecondCounts[index] = 0;
        slotSecondChances[index] = -1;
        slotThirdCounts[index] = 0;
        slotExtras[index] = -1;
        slotTotals[index] = slotNormalCounts[index] + slotSecondCounts[index] + slotThirdCounts[index];

        int fill3 = 0;
        for (int count = 0; count < slotNormalCounts[index]; count++) {
            slotItems[index][fill3++] = slotStartIds[index] + count + 2;
        }

        // Slot 3
        index = 3;
        slotStartIds[index] = slotStartIds[index - 1] + slotNormalCounts[index - 1] + 2;
        slotImageIds[index] = slotStartIds[index] + 1;
        slotNormalCounts[index] = 10;
        slotChances[index] = 100;
        slotSecondCounts[index] = 0;
        slotSecondChances[index] = -1;
        slotThirdCounts[index] = 0;
        slotExtras[index] = -1;
        slotTotals[index] = slotNormalCounts[index] + slotSecondCounts[index] + slotThirdCounts[index];

        int fill5 = 0;
        for (int count = 0; count < slotNormalCounts[index]; count++) {
            slotItems[index][fill5++] = slotStartIds[index] + count + 2;
        }
    }

    /**
     * Wraps the given text id to 280 pixels for the fixed slots. For a folder only the heading in
     * state 10 is wrapped, since its items are plain strings.
     */
    private static void showFaceCard(int textId)
    {
        if (currentSlot != 4) {
            GameCanvas.wrapText(textId, 280, GameCanvas.levelIndex);
            return;
        }

        if (screenState == 10) {
            GameCanvas.wrapText(slotImageIds[1], 280, GameCanvas.levelIndex);
        }
    }

    // Fits the panel height to the shown text, at least 200.
    private static void updateLayoutHeight()
    {
        // Sizes the panel from the wrapped text: text ids use measureTextHeight, and the
        // name-plus-text layouts use one line per wrapped line plus one for the name.
        switch (screenState) {
            case 10: {
                if (currentSlot != 4) {
                    panelHeight = GameCanvas.measureTextHeight(slotImageIds[currentSlot]);
                    break;
                }
                int fontId = GameCanvas.fontIndexes[1];
                int lineHeight = GameCanvas.fontHeight[fontId] + GameCanvas.spaceWidth[fontId];
                int textId = slotImageIds[1];
                int lineCount = 1 + GameCanvas.glyphSequences[GameCanvas.currentLayer][textId].length;
                // With 3 wrapped lines of height 20 this gives (1 + 3) × 20 = 80 before the
                // minimum is applied.
                panelHeight = lineCount * lineHeight;
                break;
            }
            case 30: {
                if (currentSlot == 1) {
                    int fontId = GameCanvas.fontIndexes[1];
                    int lineHeight = GameCanvas.fontHeight[fontId] + GameCanvas.spaceWidth[fontId];
                    int textId = slotItems[currentSlot][itemIndex];
                    int lineCount = 1 + GameCanvas.glyphSequences[GameCanvas.currentLayer][textId].length;
                    panelHeight = lineCount * lineHeight;
                    break;
                }
                if (currentSlot != 4) {
                    panelHeight = GameCanvas.measureTextHeight(slotItems[currentSlot][itemIndex]);
                    break;
                }
                int fontId = GameCanvas.fontIndexes[1];
                panelHeight = (GameCanvas.fontHeight[fontId] + GameCanvas.spaceWidth[fontId]) * 1;
                break;
            }
            default:
                break;
        }

        // Small results become 200, so 80 → 200; larger ones get one extra pixel, so 240 → 241.
        if (panelHeight < 200) {
            panelHeight = 200;
            return;
        }
        panelHeight++;
    }

    /**
     * Re-wraps the text of the panel on show in states 10 and 30 without changing the panel
     * height.
     */
    public static void refreshFaceCard()
    {
        switch (screenState) {
            case 10:
                showFaceCard(slotImageIds[currentSlot]);
                return;
            case 30:
                showFaceCard(slotItems[currentSlot][itemIndex]);
                break;
            default:
                break;
        }
    }

    // -1 selects the user's own image.
    public static void loadBackground(int backgroundId, boolean remember)
    {
        // With remember set the id is stored for saving, even when the image later fails to load.
        if (remember) {
            savedState = backgroundId;
        }

        // For -1 the external image at savedImagePath is tried first; on success the method
        // returns without touching backgroundImage.
        if (backgroundId == -1) {
            GameCanvas.externalImagePath = savedImagePath;
            if (GameCanvas.loadExternalImage("")) {
                return;
            }

            // If the external image fails, a remembered choice falls back to background 0.
            if (remember) {
                savedState = 0;
                backgroundId = 0;
            }
        }

        try {
            // The old image is released and collected before the new one is created, so both are
            // never held at once.
            backgroundImage = null;
            System.gc();
            // The resource name is "/b" followed by the id, e.g. id 3 gives "/b3";
            // GameCanvas.prepareImage may return a different image from the one created.
            backgroundImage = GameCanvas.prepareImage(backgroundImage = Image.createImage(new StringBuffer().append("/b").append(backgroundId).toString()));
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Allocates all ten folder names and ten entries per folder once; later code edits only the
     * contents.
     */
    private static void initFolders()
    {
        for (int index = 0; index < 10; index++) {
            folderNames[index] = new StringBuffer();
            for (int index2 = 0; index2 < 10; index2++) {
                entryTexts[index][index2] = new StringBuffer();
            }
        }
    }

    // Inserts a new empty folder at the front.
    public static void addFolder(String name)
    {
        // Shifts folders down by one from the last, copying contents rather than buffers, so each
        // index keeps its own buffer. It needs fewer than ten folders, which buildFolderMenu
        // enforces by hiding its add row.
        int count = slotCount - 4;
        for (int index = count - 1; index >= 0; index--) {
            folderNames[index + 1].setLength(0);
            folderNames[index + 1].append(folderNames[index].toString());
            folderSizes[index + 1] = folderSizes[index];

            // Only the moved folder's own entry count is copied; buffers beyond it keep older text
            // that is never read.
            for (int index2 = 0; index2 < folderSizes[index + 1]; index2++) {
                entryTexts[index + 1][index2].setLength(0);
                entryTexts[index + 1][index2].append(entryTexts[index][index2].toString());
            }
        }

        // The new folder goes to index 0 and starts empty.
        folderNames[0].setLength(0);
        folderNames[0].append(name);
        folderSizes[0] = 0;
        // One more folder means one more slot and menu row.
        slotCount++;
    }

    public static void renameFolder(String name, int folder)
    {
        folderNames[folder].setLength(0);
        folderNames[folder].append(name);
    }

    /**
     * Shifts the later folders up over the removed one; the last folder's buffers keep their text
     * but fall outside the new count.
     */
    public static void removeFolder(int folder)
    {
        int count = slotCount - 4;
        for (int index = folder; index < count - 1; index++) {
            folderNames[index].setLength(0);
            folderNames[index].append(folderNames[index + 1].toString());
            folderSizes[index] = folderSizes[index + 1];

            for (int index2 = 0; index2 < folderSizes[index]; index2++) {
                entryTexts[index][index2].setLength(0);
                entryTexts[index][index2].append(entryTexts[index + 1][index2].toString());
            }
        }
        slotCount--;
    }

    // Inserts a new entry at the front of the folder.
    public static void addEntry(String text, int folder)
    {
        // Moves entries down one place from the end, then writes the new text at index 0. The
        // folder must hold fewer than ten, which buildEntryMenu ensures by hiding its add row.
        int count = folderSizes[folder];
        for (int index = count - 1; index >= 0; index--) {
            entryTexts[folder][index + 1].setLength(0);
            entryTexts[folder][index + 1].append(entryTexts[folder][index].toString());
        }

        entryTexts[folder][0].setLength(0);
        entryTexts[folder][0].append(text);
        folderSizes[folder]++;
    }

    /**
     * Shifts later entries up over the removed one; the last buffer is left as it was but lies
     * past the new size.
     */
    public static void removeEntry(int folder, int entry)
    {
        int count = folderSizes[folder];
        for (int index = entry; index < count - 1; index++) {
            entryTexts[folder][index].setLength(0);
            entryTexts[folder][index].append(entryTexts[folder][index + 1].toString());
        }
        folderSizes[folder]--;
    }

    public static void setEntry(String text, int folder, int entry)
    {
        entryTexts[folder][entry].setLength(0);
        entryTexts[folder][entry].append(text);
    }

    /**
     * Sizes the menu arrays once: menu 14 holds 4 slots plus up to 10 folders, menu 20 up to 10
     * rows, and menu 21 up to 10 entries plus 2 fixed rows.
     */
    public static void allocateMenus()
    {
        GameCanvas.itemOptionCount[14] = 4;
        GameCanvas.itemOptions[14] = new short[14];
        GameCanvas.itemActions[14] = new short[14];
        GameCanvas.itemEnabled[14] = new boolean[14];

        GameCanvas.itemOptionCount[20] = 1;
        GameCanvas.itemOptions[20] = new short[10];
        GameCanvas.itemActions[20] = new short[10];
        GameCanvas.itemEnabled[20] = new boolean[10];

        GameCanvas.itemOptionCount[21] = 3;
        GameCanvas.itemOptions[21] = new short[12];
        GameCanvas.itemActions[21] = new short[12];
        GameCanvas.itemEnabled[21] = new boolean[12];
    }

    // Menu of the four fixed slots followed by the user folders.
    public static void buildSlotMenu()
    {
        // Row count equals slotCount, so the folder rows follow the four fixed rows in folder
        // order.
        short count = (short) slotCount;
        GameCanvas.itemOptionCount[14] = count;

        for (int index = 0; index < 4; index++) {
            GameCanvas.itemOptions[14][index] = (short) slotStartIds[index];
            GameCanvas.itemActions[14][index] = (short) (index + 1000);
            GameCanvas.itemEnabled[14][index] = true;
        }

        for (int index = 4; index < slotCount; index++) {
            GameCanvas.itemOptions[14][index] = 10000;
            // Fixed rows and non-empty folders get action 1000 + row; an empty folder gets action
            // 30, so it never opens as slot 4 with no items.
            GameCanvas.itemActions[14][index] = (short) (folderSizes[index - 4] > 0 ? index + 1000 : 30);
            GameCanvas.itemEnabled[14][index] = true;
        }

        GameCanvas.itemCursor[14] = 0;
        GameCanvas.recalcItemWidth(14);
    }

    /**
     * Fills menu 20 with an add row (option 33) unless ten folders exist, then one row per folder
     * marked 10000 with action 301.
     */
    public static void buildFolderMenu()
    {
        // At ten folders the add row is left out, so the row count stays at ten: 3 folders give 4
        // rows, 10 folders give 10.
        boolean full = slotCount - 4 == 10;
        int count = full ? 10 : slotCount - 4 + 1;
        GameCanvas.itemOptionCount[20] = (short) count;

        int idx = 0;
        if (!full) {
            GameCanvas.itemOptions[20][0] = 33;
            GameCanvas.itemActions[20][0] = 305;
            GameCanvas.itemEnabled[20][0] = true;
            idx++;
        }

        for (int index = 0; index < slotCount - 4; index++) {
            GameCanvas.itemOptions[20][idx] = 10000;
            GameCanvas.itemActions[20][idx] = 301;
            GameCanvas.itemEnabled[20][idx] = true;
            idx++;
        }

        GameCanvas.itemCursor[20] = 0;
        GameCanvas.recalcItemWidth(20);
    }

    /**
     * Fills menu 21 for a folder: an add row if there is room, one row per entry, then two fixed
     * rows.
     */
    public static void buildEntryMenu(int folder)
    {
        int total = 0;
        int full = 0;

        selectedFolder = folder;
        total = folderSizes[selectedFolder];

        int k = 0;
        if (total == 10) {
            full = 1;
        }
        if (full != 0) {
            k = 12;
        } else {
            // Entries + add row + two fixed rows: 3 entries give 6 rows, while a full folder gives
            // 10 + 2 = 12.
            k = total + 3;
        }

        GameCanvas.itemOptionCount[21] = (short) k;
        int idx = 0;
        if (full == 0) {
            GameCanvas.itemOptions[21][idx] = 34;
            GameCanvas.itemActions[21][idx] = 311;
            GameCanvas.itemEnabled[21][idx] = true;
            idx++;
        }

        for (int index1 = 0; index1 < total; index1++) {
            GameCanvas.itemOptions[21][idx] = 10000;
            GameCanvas.itemActions[21][idx] = 314;
            GameCanvas.itemEnabled[21][idx] = true;
            idx++;
        }

        // The two trailing rows always follow the entries, whether or not the add row is present.
        GameCanvas.itemOptions[21][idx] = 35;
        GameCanvas.itemActions[21][idx] = 308;
        GameCanvas.itemEnabled[21][idx] = true;
        idx++;

        GameCanvas.itemOptions[21][idx] = 36;
        GameCanvas.itemActions[21][idx] = 22;
        GameCanvas.itemEnabled[21][idx] = true;

        GameCanvas.itemCursor[21] = 0;
        GameCanvas.recalcItemWidth(21);
        return;
    }

    /**
     * Resets only the folder count and background choice; folder texts and other fields keep their
     * values.
     */
    public static void init()
    {
        slotCount = 4;
        savedState = 0;
    }

    /**
     * Writes the player name, folder count, each folder's size, name and entries, then the
     * background id and lastCursor; load reads the same order.
     */
    public static void save(DataOutputStream stream)
    {
        try {
            stream.writeUTF(playerName);
            // slotCount is written as is, including the four fixed slots, and load uses it to know
            // how many folders follow.
            stream.writeInt(slotCount);

            for (int index = 0; index < slotCount - 4; index++) {
                stream.writeInt(folderSizes[index]);
                stream.writeUTF(folderNames[index].toString());

                for (int index2 = 0; index2 < folderSizes[index]; index2++) {
                    stream.writeUTF(entryTexts[index][index2].toString());
                }
            }
        } catch (Exception e) {
        }

        try {
            // Each group has its own try, so a failure in an earlier group does not stop the later
            // ones from being tried.
            stream.writeInt(savedState);
            stream.writeInt(lastCursor);
        } catch (Exception e) {
        }

        try {
            // The image path is written only for the external-image choice and only when it is
            // non-empty.
            if (savedState == -1 && savedImagePath.length() > 0) {
                stream.writeUTF(savedImagePath);
            }
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Reads the fields in the order save writes them, overwriting the folder buffers in place;
     * errors end the current group without leaving the method.
     */
    public static void load(DataInputStream dis)
    {
        try {
            playerName = dis.readUTF();
            // The folder count is set before the folders are read, so a stream that ends early
            // leaves the count at the new value.
            slotCount = dis.readInt();

            for (int index = 0; index < slotCount - 4; index++) {
                folderSizes[index] = dis.readInt();
                folderNames[index].setLength(0);
                folderNames[index].append(dis.readUTF());

                for (int index2 = 0; index2 < folderSizes[index]; index2++) {
                    entryTexts[index][index2].setLength(0);
                    entryTexts[index][index2].append(dis.readUTF());
                }
            }
        } catch (Exception e) {
        }

        try {
            // If the stream ends here, savedState and lastCursor keep their previous values.
            savedState = dis.readInt();
            lastCursor = dis.readInt();
        } catch (Exception e) {
        }

        try {
            // The path is read only for the external-image choice; if no string follows, the
            // exception is swallowed and the previous path stays.
            if (savedState == -1) {
                savedImagePath = dis.readUTF();
            }
        } catch (Exception e) {
        }
        return;
    }
}
