/*
 * Runs a full-screen MIDP canvas with a fixed 240x300 layout that drives the whole application. It
 * loads packed resources (splash frames, bitmap fonts with per-bank text items, and a table of
 * short integers describing the menu layout), walks a data-driven menu tree kept on a node stack,
 * handles multi-tap text entry, draws text glyph by glyph and keeps settings in a record store.
 * Input is latched by KEYPRESSED into pendingKey, turned into action codes by translateKey and
 * dispatched by updateGame. advanceFrame animates scrolling and typing each frame, and paint
 * redraws from the same static fields. The loader steps in runLoadStep build on each other, and in
 * state 3 input, updates and painting are handed to GameView.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the tables built by the loaders are shared by all code paths and by
 * any second instance; the constructor stores itself in instance so loadLevelData can read the
 * link images through its class.
 */
public final class GameMain extends FullCn
{
  private static GameLoop gameLoop = null;
  public static AppMidlet midlet;
  private static GameMain instance;
  public static GameView gameView = null;
  private static String versionText;
  private static String titleText;
  private static String vendorText;
  private static boolean musicOn = false;
  private static boolean vibrateOn = true;
  private static boolean sfxOn = true;
  /**
   * Chosen text bank; stays -1 until a bank is picked or read back from the saved record, and
   * loadLevelData opens the new-game chooser when it is still -1 and several banks exist.
   */
  public static int levelIndex = -1;
  /**
   * Loading progress drawn by paintSparks in state 1, measured against a total of 10.
   */
  static int loadProgress = 0;
  /**
   * Item ids of 10000 and above are plain-text rows: id 10000+k takes its height from font
   * textFonts[k], so id 10001 uses font 1.
   */
  public static final int textFonts[] = new int[] { 0, 1, 0 };
  /**
   * Characters each key cycles through on repeated presses, ending with the key's own digit; entry
   * k belongs to the key whose code is keyCodes[k].
   */
  private static String keyLetters[] = 
    { ".,-?" + (char)191 + "!" + (char)161 + "@:;/()1", 
      "ABC" + (char)260 + (char)262 + (char)192 + (char)194 + (char)196 + (char)193 + (char)199 + "2", 
      "DEF" + (char)280 + (char)201 + (char)200 + (char)203 + (char)202 + "3", 
      "GHI" + (char)206 + (char)207 + (char)205 + (char)204 + "4", "JKL" + (char)321 + "5", 
      "MNO" + (char)323 + (char)211 + (char)209 + (char)212 + (char)214 + (char)210 + "6", 
      "PQRS" + (char)346 + "7", "TUV" + (char)218 + (char)217 + (char)219 + (char)220 + "8", 
      "WXYZ" + (char)379 + (char)377 + "9", "+0", "*", " #" };
  /**
   * Raw codes of the keypad keys 1 to 9, 0, * and #, in the same order as keyLetters and
   * keyDigits; advanceFrame looks lastKey up here to find the letter set.
   */
  private static int keyCodes[] = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
  /**
   * Character that replaces the current letter once the same key has been held for 12 frames.
   */
  private static String keyDigits[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#" };
  /**
   * Code seen by the text editor: -1000 means no key is down and 0 means the key was already
   * consumed.
   */
  private static int lastKey = -1000;
  /**
   * Frames the same key has been held; every idle frame resets it to 0.
   */
  private static int repeatCount = 0;
  /**
   * Consecutive frames the clear key has been held; more than 12 empties the buffer.
   */
  private static int holdCount = 0;
  /**
   * Frames without a letter key; it starts high, so the reset at exactly 12 cannot happen before
   * the first key press zeroes it.
   */
  private static int idleCount = 0x3E8;
  /**
   * Key that produced the letter before the cursor; a press of the same key within 12 idle frames
   * cycles that letter instead of adding one.
   */
  private static int prevKey = 0;
  private static StringBuffer inputText = new StringBuffer("");
  /**
   * Insertion point in inputText, from 0 to its length; the letter being cycled is the one just
   * before it.
   */
  private static int cursorPos = 0;
  private static int letterPos = 0;
  private static char currentLetter;
  /**
   * -1 after release or exit, 0 while the splash frames show, 1 while loading, 2 in the menu tree,
   * 3 while GameView owns input and drawing.
   */
  public static byte gameState = -1;
  /**
   * Stored as positive values because translateKey compares against the absolute device code, so
   * both 21 and -21 map to the same action.
   */
  private static int keyCodeSoftLeft = Math.abs(-21);
  private static int keyCodeSoftRight = Math.abs(-22);
  private static int keyCodeClear = Math.abs(-8);
  private static int keyCodeSelect = Math.abs(-20);
  private static int keyCodeUp = Math.abs(-1);
  private static int keyCodeDown = Math.abs(-6);
  private static int keyCodeLeft = Math.abs(-2);
  private static int keyCodeRight = Math.abs(-5);
  /**
   * Raw code of the latched key press; executeAction and the overlay handling set it back to 0
   * once it is consumed.
   */
  private static int pendingKey = 0;
  /**
   * Let KEYPRESSED keep only the first press until the menu or visibility handlers clear the
   * flags.
   */
  static boolean keyPressedFlag = false;
  static boolean keyReleasedFlag = false;
  /**
   * Backdrop index previewed in a type-90 node, cycling from 0 to backdropCount-1.
   */
  private static int backdropIndex;
  /**
   * Number of consecutive /b resources found by countBackdrops.
   */
  private static int backdropCount;
  /**
   * Incremented every menu frame and used as the animation frame of the selection cursor.
   */
  private static long frameTicks;
  /**
   * True only on a type-70 node in state 2; while it is set, digit keys reach the editor as raw
   * codes.
   */
  private static boolean inputActive;
  private static short cursorIcon;
  private static short[] statusIcons;
  /**
   * Scroll speed in pixels per frame for text pages; it grows by one per held frame up to 16.
   */
  private static short scrollAccel;
  private static boolean scrollingUp;
  private static boolean scrollingDown;
  /**
   * Frames to wait before the next scroll or selection step; a fresh press sets it to 1, so the
   * first frame does not move.
   */
  private static int moveCooldown;
  /**
   * Glyph item ids drawn after the colon of the toggle and volume rows; both come from the
   * parameter table, and volumeLabelId is set equal to onLabelId when the table is read.
   */
  private static short onLabelId;
  private static short offLabelId;
  private static short volumeLabelId;
  /**
   * Decoration layers: layer r has cellsPerRow[r] sprites with screen positions and draw flags,
   * and each node picks one layer through nodeColumns.
   */
  private static short cellCount;
  private static short[] cellsPerRow;
  private static short[][] cellSprites;
  private static short[][] cellX;
  private static short[][] cellY;
  private static short[][] cellFlags;
  /**
   * Text column rectangles in screen pixels; columnStyle doubles as the text anchor, its bit of
   * value 2 centres short text pages vertically, and columnPadding is added after every row.
   */
  private static short columnCount;
  private static short[] columnX;
  private static short[] columnY;
  private static short[] columnWidth;
  private static short[] columnHeight;
  private static short[] columnStyle;
  private static short[] columnPadding;
  /**
   * Soft-key icon pairs indexed by nodeIcons; -1 leaves that corner empty.
   */
  private static short iconCount;
  private static short[] leftIcons;
  private static short[] rightIcons;
  private static short nodeCount;
  /**
   * Horizontal offset of the marquee text, ranging from column width minus text width up to 0;
   * selection and page changes reset it to 0.
   */
  private static short marqueeOffset;
  /**
   * Marquee step in pixels per frame; it grows to 3 and drops to 0 at each turn.
   */
  private static short listSpeed;
  /**
   * Pixel width of the selected row or page text, refreshed by updateDescriptionWidth; a value
   * wider than the column starts the marquee.
   */
  private static int descriptionWidth;
  /**
   * Node ids read from the parameter table; newGameNode and continueNode are refilled with one row
   * per text bank.
   */
  private static short musicPromptNode;
  private static short startNode;
  private static short newGameNode;
  private static short continueNode;
  private static short linkNode;
  private static short exitNode;
  /**
   * Parallel per-node tables indexed by node id. Types below 50 are selectable lists, 50 and above
   * are scrolling text pages, 54 and 55 show the links, 70 is the text editor, 80 nodes form runs
   * that left and right cycle through, and 90 is the backdrop chooser.
   */
  private static short[] nodeTypes;
  private static short[] nodeSprites;
  private static short[] nodeColumns;
  private static short[] nodeColumnIdx;
  private static short[] nodeIcons;
  private static short[] nodeScrollOffsets;
  private static short[] nodeContentHeights;
  /**
   * Selected row of each node; it is kept when the node is left, so returning restores it.
   */
  public static short[] nodeSelection;
  /**
   * Action that executeAction runs when the code 305 arrives on this node.
   */
  private static short[] nodeActions;
  public static short[] nodeItemCounts;
  public static short[][] nodeItemIds;
  public static short[][] nodeItemTypes;
  /**
   * Disabled rows are skipped by selectPrevious and selectNext; every row is enabled when loaded.
   */
  public static boolean[][] nodeItemEnabled;
  /**
   * One image per link from the /mg resource; wapCount is its length and wapIndex the link shown.
   */
  private static Image[] wapImages;
  private static boolean wapAvailable;
  /**
   * Upper-cased values of the WAP-1 to WAP-5 and MoreGames-1 to MoreGames-5 application
   * properties; a null WAP entry hides the link text and blocks the link action.
   */
  public static String[] wapTexts;
  private static String[] moreGamesTexts;
  public static boolean wapRequested;
  public static int wapIndex;
  private static int wapCount;
  /**
   * Menu navigation stack of up to 10 node ids; the top entry is the node on screen and popped
   * slots are set to -1.
   */
  private static short stackDepth;
  private static short[] nodeStack;
  /**
   * Direction of the selection-change animation: 1 after selectNext, -1 after selectPrevious, 0
   * when idle; scrollOffset is its current frame.
   */
  private static int scrollDir;
  private static int scrollOffset;
  private static boolean flicking;
  /**
   * Splash frame drawn in state 0.
   */
  static int frameIndex;
  /**
   * Time state 0 was entered, from System.currentTimeMillis.
   */
  static long startTime;
  /**
   * Splash data from /s: shared images plus, per frame, a fill colour and a list of placed image
   * tiles.
   */
  private static Image[] splashImages;
  public static byte splashCount;
  public static short[] splashIds;
  private static int[] splashColors;
  private static byte[] splashFrameCounts;
  private static byte[][] splashSprites;
  private static short[][] splashX;
  private static short[][] splashY;
  private static short[][] splashFlags;
  /**
   * Music volume from 1 to maxVolume, or 0 for off; it is saved with the settings.
   */
  private static byte maxVolume;
  private static byte volume;
  private static Player player;
  public static boolean running;
  /**
   * Set by showNotify and cleared by pauseGame, so the pause overlay opens once per hide.
   */
  boolean visible;
  /**
   * While true, updateGame only watches for the resume key and advanceFrame does nothing.
   */
  private static boolean overlayOpen;
  /**
   * Scratch text consumed by layoutText; measureText and drawText overwrite it on every call.
   */
  private static StringBuffer textBuffer;
  /**
   * Glyph codes produced by the last layoutText call, at most 32; a negative code -k-1 names
   * composed glyph k.
   */
  private static byte[] glyphIndexes;
  private static int glyphCount;
  private static int glyphFont;
  /**
   * Pre-rendered text as glyph codes, indexed by bank, item id, line and glyph.
   */
  public static byte[][][][] glyphData;
  /**
   * Extra advance per glyph for each font; readImages sets it to -1 for every font.
   */
  private static byte[] glyphSpacing;
  /**
   * Vertical gap added between lines; readImages sets it to 1 for every font.
   */
  static byte[] glyphGap;
  /**
   * Character codes of each font's glyphs in ascending order, which the binary search in
   * layoutText relies on.
   */
  private static char[][] glyphChars;
  /**
   * Characters drawn as a base glyph plus an accent image; altGlyphs holds the pair of indexes and
   * altDx, altDy the accent offset.
   */
  private static char[][] altChars;
  private static byte[][][] altGlyphs;
  private static byte[][] altDx;
  private static byte[][] altDy;
  /**
   * Glyph images; the stored width of each glyph is one more than its image width.
   */
  private static Image[][] glyphImages;
  private static byte[][] glyphWidths;
  private static Image[][] altImages;
  private static byte[][] altWidths;
  private static byte[][] altHeights;
  /**
   * Pixel height of each font's glyphs.
   */
  static byte[] glyphHeight;
  /**
   * Per-font vertical offset that drawText adds when it draws free text.
   */
  private static short[] glyphYOffsets;
  /**
   * Font used by each text item, per bank.
   */
  private static byte[][] glyphSets;
  private static int[] bankOffsets;
  /**
   * Bank whose text drawGlyphRow and itemHeight use; only setCurrentBank changes it, and only to a
   * valid index.
   */
  static int currentBank;
  private static int bankCount;
  private static int fontCount;
  /**
   * Stream shared by the four loadResourceStep phases; phase 0 opens it and phase 3 closes it.
   */
  private static DataInputStream resourceStream = null;
  /**
   * Stays false while the font tables are being read, so paintSparks does not try to draw its
   * heading text before the fonts exist.
   */
  private static boolean fontsReady = false;

  static
  {
    new StringBuffer();
    frameTicks = 0L;
    inputActive = false;
    statusIcons = new short[4];
    scrollAccel = 0;
    scrollingUp = false;
    scrollingDown = false;
    moveCooldown = 0;
    descriptionWidth = 0;
    wapAvailable = true;
    wapRequested = false;
    wapIndex = 0;
    wapCount = 0;
    scrollDir = 0;
    flicking = false;
    frameIndex = 0;
    startTime = 0L;
    maxVolume = 5;
    volume = 5;
    player = null;
    running = true;
    overlayOpen = false;
    textBuffer = new StringBuffer();
    glyphIndexes = new byte[32];
    glyphCount = 0;
    glyphFont = 0;
    currentBank = 0;
    bankCount = 0;
    fontCount = 0;
    resourceStream = null;
    fontsReady = false;
  }

  /**
   * Order matters here: the sprite tables get two slots each before any sequence is loaded, the
   * program properties are read, and only then does setState pick state 0 when the splash resource
   * /s was read, or state 1, which starts loading the menu sprites, when it was not.
   * restartGame(false) changes nothing.
   */
  public GameMain(AppMidlet appmidlet)
  {
    setFullScreenMode(true);
    midlet = appmidlet;
    instance = this;
    gameLoop = new GameLoop(this);
    gameLoop.start();
    gameView = new GameView(appmidlet);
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

    restartGame(false);
    // Text that paint draws in rows 0, 1 and 4 of a type-51 node.
    versionText = (" " + appmidlet.getAppProperty("MIDlet-Version"));
    titleText = ("" + appmidlet.getAppProperty("MIDlet-Name").toUpperCase());
    vendorText = ("" + appmidlet.getAppProperty("MIDlet-Vendor").toUpperCase());

    setState(loadSplash() ? (byte)0 : (byte)1);
  }

  /**
   * Drops the menu view and every sprite table so they can be collected; with gameState -1, paint
   * draws nothing but the pause overlay if it is open.
   */
  public static void releaseResources()
  {
    gameState = -1;
    if (gameView != null)
    {
      gameView = null;
    }
    int i;
    if (SpriteRenderer.images != null)
    {
      i = 0;
      while (i < SpriteRenderer.images.length)
      {
        SpriteRenderer.images[i] = null;
        i+=1;
      }
      SpriteRenderer.images = null;
    }
    if (SpriteRenderer.partFrames != null)
    {
      i = 0;
      while (i < SpriteRenderer.partFrames.length)
      {
        SpriteRenderer.partFrames[i] = null;
        i+=1;
      }
      SpriteRenderer.partFrames = null;
    }
    if (SpriteRenderer.partSprites != null)
    {
      i = 0;
      while (i < SpriteRenderer.partSprites.length)
      {
        SpriteRenderer.partSprites[i] = null;
        i+=1;
      }
      SpriteRenderer.partSprites = null;
    }
    if (SpriteRenderer.frameCells != null)
    {
      i = 0;
      while (i < SpriteRenderer.frameCells.length)
      {
        SpriteRenderer.frameCells[i] = null;
        i+=1;
      }
      SpriteRenderer.frameCells = null;
    }
    SpriteRenderer.cellSprites = null;
    SpriteRenderer.cellX = null;
    SpriteRenderer.cellY = null;
    SpriteRenderer.cellFlags = null;
    if (SpriteRenderer.frameDx != null)
    {
      i = 0;
      while (i < SpriteRenderer.frameDx.length)
      {
        SpriteRenderer.frameDx[i] = null;
        i+=1;
      }
      SpriteRenderer.frameDx = null;
    }
    if (SpriteRenderer.frameDy != null)
    {
      i = 0;
      while (i < SpriteRenderer.frameDy.length)
      {
        SpriteRenderer.frameDy[i] = null;
        i+=1;
      }
      SpriteRenderer.frameDy = null;
    }
    if (SpriteRenderer.frameFlags != null)
    {
      i = 0;
      while (i < SpriteRenderer.frameFlags.length)
      {
        SpriteRenderer.frameFlags[i] = null;
        i+=1;
      }
      SpriteRenderer.frameFlags = null;
    }
    SpriteRenderer.spriteWidths = null;
    SpriteRenderer.spriteHeights = null;
    System.gc();
    System.gc();
  }

  // Maps device key codes to the menu's action codes; digit keys act as navigation unless text is being typed.
  private static int translateKey(int keyCode)
  {
    boolean inputMode = inputActive;

    int absKey = Math.abs(keyCode);

    // Navigation keys are checked first and always win, even while text is being typed.
    if (absKey == keyCodeSoftLeft)
      return 304;
    if (absKey == keyCodeSoftRight)
      return 305;
    if (absKey == keyCodeClear)
    {
      return 306;
    }
    if (absKey == keyCodeSelect)
    {
      return 299;
    }
    if (absKey == keyCodeUp)
    {
      return 300;
    }
    if (absKey == keyCodeDown)
    {
      return 301;
    }
    if (absKey == keyCodeLeft)
    {
      return 302;
    }
    if (absKey == keyCodeRight)
    {
      return 303;
    }
    // Outside the editor the keypad doubles as navigation: 5 acts like 299, 2 like 300, 8 like
    // 301, 4 like 302 and 6 like 303, while 0, *, #, 1, 3, 7 and 9 get the codes 307 to 313.
    if (!inputMode)
    {
      if (keyCode == 53)
      {
        return 299;
      }
      if (keyCode == 50)
      {
        return 300;
      }
      if (keyCode == 56)
      {
        return 301;
      }
      if (keyCode == 52)
      {
        return 302;
      }
      if (keyCode == 54)
      {
        return 303;
      }
      if (keyCode == 48)
      {
        return 307;
      }
      if (keyCode == 42)
      {
        return 308;
      }
      if (keyCode == 35)
      {
        return 309;
      }
      if (keyCode == 49)
      {
        return 310;
      }
      if (keyCode == 51)
      {
        return 311;
      }
      if (keyCode == 55)
      {
        return 312;
      }
      if (keyCode == 57)
      {
        return 313;
      }
    }
    // Unmatched codes, including every digit in input mode, pass through unchanged.
    return keyCode;
  }

  /**
   * Keeps only the first press until keyPressedFlag is cleared elsewhere; presses in between are
   * dropped.
   */
  public final void KEYPRESSED(int keyCode)
  {
    if (!keyPressedFlag)
    {
      keyPressedFlag = true;
      pendingKey = keyCode;
    }
  }

  /**
   * Only records that a release happened; handleKeyRelease does the work, using pendingKey.
   */
  public final void KEYRELEASED(int keyCode)
  {
    if (!keyReleasedFlag)
    {
      keyReleasedFlag = true;
    }
  }

  /**
   * Dispatches the latched key once: the pause overlay has priority, state 3 goes to GameView, and
   * state 2 acts on the menu node on top of the stack.
   */
  public final void updateGame()
  {
    if (overlayOpen)
    {
      // Code 56 is the 8 key in keyCodes; it resumes GameView and the music, and every other key
      // is swallowed while the overlay is open.
      if (pendingKey == 56)
      {
        overlayOpen = false;
        pendingKey = 0;
        GameView.clearPending();
        playMusic();
      }
      pendingKey = 0;
      return;
    }
    int action = translateKey(pendingKey);
    // In the editor digits are not translated, so lastKey receives the raw digit code that
    // advanceFrame feeds to typeLetter.
    if (inputActive)
    {
      lastKey = action;
    }

    if (gameState == 3)
    {
      GameView.onKeyPressed(action);
      return;
    }
    if (gameState == 2)
    {
      int key = action;
      short node = currentNode();
      short i = nodeSelection[node];
      // Codes 299 and 304 activate the selected row through its type, 305 runs the node's own
      // action, and the other codes move within the node.
      if ((key != 299) && (key != 304))
      {
        if (key == 305)
        {
          executeAction(nodeActions[node], key);
        }
        else if (key == 302)
        {
          // On toggle and volume rows, left and right change the value in place instead of moving.
          if ((nodeItemTypes[node][i] == 102) || (nodeItemTypes[node][i] == 103) || (nodeItemTypes[node][i] == 113) || (nodeItemTypes[node][i] == 114))
          {
            executeAction(nodeItemTypes[node][i], key);
          }
          else if (nodeTypes[node] == 54)
          {
            // Steps to the previous link with wrap-around: with 3 links, index 0 becomes 2.
            wapIndex -= 1;
            if (wapIndex < 0)
            {
              wapIndex = (wapCount - 1);
            }
            if (wapCount > 1)
            {
              marqueeOffset = 0;
            }
          }
          else if (nodeTypes[node] == 80)
          {
            // Type-80 nodes come in runs; left moves to node-1, or jumps four ahead when node-1 is
            // not of type 80. If nodes 30 to 34 are type 80 and 29 is not, left from 30 lands on
            // 34.
            short page = (short)(node - 1);
            if (nodeTypes[page] != 80)
            {
              page = (short)(node + 4);
            }
            // The page is swapped rather than stacked: it is popped, the parent's selection is
            // moved to match, and the sibling is pushed, so the stack depth stays the same.
            popNode();
            selectPrevious(currentNode());
            pushNode(page);
          }
        }
        else if (key == 303)
        {
          if ((nodeItemTypes[node][i] == 102) || (nodeItemTypes[node][i] == 103) || (nodeItemTypes[node][i] == 113) || (nodeItemTypes[node][i] == 114))
          {
            executeAction(nodeItemTypes[node][i], key);
          }
          else if (nodeTypes[node] == 54)
          {
            wapIndex += 1;
            if (wapIndex >= wapCount)
            {
              wapIndex = 0;
            }
            if (wapCount > 1)
            {
              marqueeOffset = 0;
            }
          }
          else if (nodeTypes[node] == 80)
          {
            // Mirror of the left case: right from 34 lands on 30 when node 35 is not type 80.
            short page = (short)(node + 1);
            if (nodeTypes[page] != 80)
            {
              page = (short)(node - 4);
            }
            popNode();
            selectNext(currentNode());
            pushNode(page);
          }
        }
        else if (key == 300)
        {
          // Only the direction is recorded; advanceFrame moves while the flag stays set, and
          // handleKeyRelease clears it.
          scrollingUp = true;
          scrollingDown = false;
          moveCooldown = 1;
        }
        else if (key == 301)
        {
          scrollingUp = false;
          scrollingDown = true;
          moveCooldown = 1;
        }
      }
      else
      {
        executeAction(nodeItemTypes[node][i], key);
      }

      // Checked after the branch above, so on a backdrop chooser left and right also page through
      // the backdrops, wrapping at both ends, and load the new preview.
      if (nodeTypes[node] == 90)
      {
        if (key == 302)
        {
          pendingKey = 0;
          backdropIndex -= 1;
          if (backdropIndex < 0)
          {
            backdropIndex = (backdropCount - 1);
          }
          showBackdrop(backdropIndex);
          pendingKey = 0;
        }
        else if (key == 303)
        {
          pendingKey = 0;
          backdropIndex += 1;
          if (backdropIndex >= backdropCount)
          {
            backdropIndex = 0;
          }
          showBackdrop(backdropIndex);
          pendingKey = 0;
        }
      }
    }
  }

  /**
   * Ends any held movement when a key goes up: the editor sees -1000 as no key down, and in the
   * menu scrolling stops with its speed reset.
   */
  public static void handleKeyRelease()
  {
    int i = translateKey(pendingKey);
    if (inputActive)
    {
      lastKey = -1000;
    }

    if (gameState == 3)
    {
      GameView.onSoftKey(i);
      return;
    }
    if (gameState == 2)
    {
      scrollingUp = false;
      scrollingDown = false;
      scrollAccel = 0;
      moveCooldown = 1;
    }
  }

  // Multi-tap text entry: -2 is a held clear key, -1 or no key counts idle frames.
  private static void typeLetter(int keyIndex)
  {
    // Clear key held: holdCount only grows while the same code stays in lastKey, and after 13 such
    // frames the buffer, the cursor and the key memory are wiped.
    if (keyIndex == -2)
    {
      if (lastKey != prevKey)
      {
        prevKey = lastKey;
        repeatCount = 0;
        holdCount = 0;
      }
      else
      {
        holdCount += 1;
      }
      if (holdCount > 12)
      {
        prevKey = 0;
        lastKey = 0;
        repeatCount = 0;
        holdCount = 0;
        cursorPos = 0;
        letterPos = 0;
        while (inputText.length() > 0)
        {
          inputText.deleteCharAt(0);
        }
      }
    }
    else
    {
      // A letter key is down. A key different from prevKey starts a new character on its first
      // frame, while the same key cycles the character before the cursor. Example: pressing 2
      // types A; pressing 2 again before 12 idle frames turns it into B; holding 2 until
      // repeatCount reaches 12 turns it into the digit 2.
      if ((keyIndex != -1) && (lastKey != -1000))
      {
        if (lastKey != prevKey)
        {
          if (repeatCount == 0)
          {
            letterPos = 0;
            currentLetter = keyLetters[keyIndex].charAt(letterPos);
            // The text never exceeds 10 characters; further letters are dropped.
            if ((cursorPos < 10) && (inputText.length() < 10))
            {
              if (cursorPos == inputText.length())
              {
                inputText.append(currentLetter);
                cursorPos+=1;
              }
              else
              {
                inputText.insert(cursorPos, currentLetter);
                cursorPos+=1;
              }
              prevKey = lastKey;
            }
            else
            {
              // A letter dropped at the length limit ends the tap sequence, so it never cycles the
              // character before the cursor.
              prevKey = 0;
            }
          }
        }
        else
        {
          if ((lastKey != prevKey) || (cursorPos <= 0))
          {
            return;
          }
          if (repeatCount == 0)
          {
            letterPos+=1;
            if (letterPos >= keyLetters[keyIndex].length())
            {
              letterPos = 0;
            }
            currentLetter = keyLetters[keyIndex].charAt(letterPos);
          }
          else if (repeatCount == 12)
          {
            letterPos = 0;
            currentLetter = keyDigits[keyIndex].charAt(letterPos);
          }
          // Overwrites the character just before the cursor with the current cycle choice.
          if (cursorPos - 1 < inputText.length())
          {
            inputText.setCharAt(cursorPos - 1, currentLetter);
          }
        }
        idleCount = 0;
        repeatCount+=1;
      }
      else
      {
        // Idle frame; after 12 of them the next press starts a new character, even on the same
        // key.
        idleCount+=1;
        repeatCount = 0;
        if (idleCount == 12)
        {
          letterPos = 0;
          prevKey = 0;
        }
      }
    }
  }

  /**
   * Per-frame update: in state 2 it runs the editor, the selection and marquee animations and held
   * scrolling; in state 3 it runs GameView; nothing runs while paused.
   */
  public final void advanceFrame()
  {
    if (overlayOpen)
    {
      return;
    }
    short node = currentNode();
    // Editor mode is recomputed every frame from the node on top of the stack.
    inputActive = ((gameState == 2) && (node != -1) && (nodeTypes[node] == 70));

    if (inputActive)
    {
      // Codes 305 and 306 delete the character before the cursor, or the first one when the cursor
      // is at 0; lastKey is zeroed, so one press removes one character.
      if ((lastKey == 305) || (lastKey == 306))
      {
        if (inputText.length() != 0)
        {
          GameView.scrollingFlag = 0;

          if (cursorPos != 0)
          {
            cursorPos-=1;
            letterPos = 0;
            inputText.deleteCharAt(cursorPos);
          }
          else if (inputText.length() > 0)
          {
            letterPos = 0;
            inputText.deleteCharAt(cursorPos);
          }
          prevKey = 0;
          repeatCount = 0;
          holdCount = 0;
          lastKey = 0;
        }
      }
      else if (lastKey == 303)
      {
        if (cursorPos < inputText.length())
        {
          cursorPos+=1;
          letterPos = 0;
        }
        lastKey = 0;
      }
      else if (lastKey == 302)
      {
        if (cursorPos > 0)
        {
          cursorPos-=1;
          letterPos = 0;
        }
        lastKey = 0;
      }
      // Position of lastKey in keyCodes, or -1 when it is not a keypad letter key.
      int i = -1;
      int keyIndex = 0;
      while (keyIndex < keyCodes.length)
      {
        if (keyCodes[keyIndex] == lastKey)
        {
          i = keyIndex;
          break;
        }
        keyIndex+=1;
      }
      // Anything other than the navigation codes goes to typeLetter; an unknown code gives index
      // -1 and counts as an idle frame.
      if ((lastKey != 299) && (lastKey != 304) && (lastKey != 305) && (lastKey != 302) && (lastKey != 303))
      {
        typeLetter(i);
      }
      else
      {
        // Code 305 reaches this point only when the buffer was already empty, since a non-empty
        // buffer zeroed lastKey above.
        if (lastKey == 305)
        {
          typeLetter(-2);
        }
        else
        {
          // Pushes idleCount past 12, so the idle reset in typeLetter does not fire until a letter
          // key zeroes it again.
          idleCount = 13;
        }
      }
    }
    if (gameState == 2)
    {
      short node1 = currentNode();
      frameTicks += 1L;
      // Steps the selection-change animation until SpriteRenderer.advanceFrame returns a negative frame,
      // then falls back to the idle cursor.
      if (scrollDir != 0)
      {
        scrollOffset = SpriteRenderer.advanceFrame(0, ((scrollDir > 0) ? 1 : 2), scrollOffset, 1);
        if (scrollOffset < 0)
        {
          scrollOffset = 0;
          scrollDir = 0;
        }
      }
      updateDescriptionWidth();
      // Lists and link pages get a marquee when their text is wider than the column. Example: text
      // 200 wide in a 150-pixel column moves left by 1, 2, 3, 3... pixels until the offset reaches
      // -50, then turns and runs back to 0.
      if ((nodeTypes[node1] < 50) || (nodeTypes[node1] == 54) || (nodeTypes[node1] == 55))
      {
        final short width = columnWidth[nodeColumnIdx[node1]];
        // Text wider than the column scrolls back and forth
        if (descriptionWidth > width)
        {
          if (flicking)
          {
            marqueeOffset += listSpeed;
          }
          else
          {
            marqueeOffset -= listSpeed;
          }
          listSpeed+=1;
          if (listSpeed > 3)
          {
            listSpeed = 3;
          }
          if (marqueeOffset < -descriptionWidth + width)
          {
            marqueeOffset = (short)(-descriptionWidth + width);
            flicking = true;
            listSpeed = 0;
          }
          else if (marqueeOffset > 0)
          {
            marqueeOffset = 0;
            flicking = false;
            listSpeed = 0;
          }
        }
      }
      if (scrollingUp || scrollingDown)
      {
        // Text pages scroll by a growing step while the key is held, and the offset is clamped
        // between column height minus content height and 0. Example: a 100-pixel column with 160
        // pixels of content allows offsets from -60 to 0.
        if (nodeTypes[node1] >= 50)
        {
          if (scrollingUp)
          {
            if (moveCooldown <= 0)
            {
              nodeScrollOffsets[node1] = (short)(nodeScrollOffsets[node1] + scrollAccel);
            }
          }
          else if (scrollingDown && (moveCooldown <= 0))
          {
            nodeScrollOffsets[node1] = (short)(nodeScrollOffsets[node1] - scrollAccel);
          }
          moveCooldown-=1;
          scrollAccel+=1;
          if (scrollAccel > 16)
          {
            scrollAccel = 16;
          }
          short height = columnHeight[nodeColumnIdx[node1]];
          short contentHeight = nodeContentHeights[node1];
          if ((contentHeight <= height) || (nodeScrollOffsets[node1] > 0))
          {
            nodeScrollOffsets[node1] = 0;
          }
          else
          {
            if (nodeScrollOffsets[node1] >= height - contentHeight)
            {
              // The offset is already inside the range, so it is kept; returning here ends the
              // frame's work.
              return;
            }
            nodeScrollOffsets[node1] = (short)(height - contentHeight);
          }
        }
        else if (nodeItemCounts[node1] > 1)
        {
          if (scrollingUp)
          {
            if (moveCooldown <= 0)
            {
              selectPrevious(node1);
              marqueeOffset = 0;
              listSpeed = 1;
              moveCooldown = 4;
            }
          }
          else if (scrollingDown && (moveCooldown <= 0))
          {
            selectNext(node1);
            marqueeOffset = 0;
            listSpeed = 1;
            moveCooldown = 4;
          }
          moveCooldown-=1;
        }
      }
    }
    else if (gameState == 3)
    {
      GameView.tick();
    }
  }

  // Counts the backdrop resources /b0, /b1, ... that exist in the jar.
  private static void countBackdrops()
  {
    // Counts /b0, /b1 and so on, stopping at the first missing index, so backdrops must be
    // numbered without gaps; at most 1000 are counted.
    backdropCount = 0;
    int index = 0;
    try
    {
      InputStream stream;
      while ((index < 1000) && ((stream = midlet.getClass().getResourceAsStream("/b" + index)) != null))
      {
        stream.close();
        backdropCount += 1;
        index += 1;
      }
    }
    catch (Exception e1)
    {
    }
    // With only one backdrop there is nothing to choose, so every menu row of type 342, the
    // chooser command, is removed.
    if (backdropCount == 1)
    {
      removeItemsOf((short)342);
    }
  }

  /**
   * Loads backdrop number index, treating negative numbers as 0; any loading failure is ignored.
   */
  private static void showBackdrop(int index)
  {
    if (index < 0)
    {
      index = 0;
    }
    try
    {
      GameView.loadBackdrop(index, false);
      System.gc();
    }
    catch (Exception localException)
    {
    }
  }

  // Builds an RGB image from palette indexes; the low bits of mode select rotation and bit 2 the scan order.
  public static Image createTileImage(final int width, final int height, final byte mode, final byte[] data, final int[] palette, final boolean overlay)
  {
    // Each source byte is a palette index, and indexes past the end of the palette become 0.
    // Source pixels are read row by row and placed in rgbData according to mode; when bit 0 is
    // set, the result is height wide and width tall.
    final int[] rgbData = new int[width * height];
    int i = 0;
    final int j = palette.length;
    // flag is true when bit 2 of mode is clear; it picks between the two layouts of each case.
    final boolean flag = (mode & 4) == 0;
    switch (mode & 3)
    {
    // Mode 0 copies pixel for pixel; mode 4 mirrors each row left to right.
    case 0:
      if (flag)
      {
        for (int l = width * height - 1; l >= 0; l--)
        {
          final int k = data[l] & 0xFF;
          rgbData[l] = (k < j) ? palette[k] : 0;
        }
        break;
      }
      for (int l = 0; l < height; l++)
      {
        int y = (l + 1) * width - 1;
        for (int x = width - 1; x >= 0; x--)
        {
          final int k = data[i++] & 0xFF;
          rgbData[y--] = (k < j) ? palette[k] : 0;
        }
      }
      break;
    // Mode 1 turns the image a quarter turn clockwise, so source pixel (row r, column c) lands at
    // row c, column height-1-r; mode 5 transposes it to row c, column r.
    case 1:
      if (flag)
      {
        for (int l = 0; l < height; l++)
        {
          int y = height - l - 1;
          for (int x = width - 1; x >= 0; x--)
          {
            final int k = data[i++] & 0xFF;
            rgbData[y] = (k < j) ? palette[k] : 0;
            y += height;
          }
        }
        break;
      }
      for (int l = 0; l < height; l++)
      {
        int y = l;
        for (int x = width - 1; x >= 0; x--)
        {
          final int k = data[i++] & 0xFF;
          rgbData[y] = (k < j) ? palette[k] : 0;
          y += height;
        }
      }
      break;
    // Mode 2 turns the image half a turn; mode 6 flips it top to bottom, keeping the order inside
    // each row.
    case 2:
      if (flag)
      {
        for (int l = height; l > 0; l--)
        {
          int y = l * width - 1;
          for (int x = width - 1; x >= 0; x--)
          {
            final int k = data[i++] & 0xFF;
            rgbData[y--] = (k < j) ? palette[k] : 0;
          }
        }
        break;
      }
      for (int l = height; l > 0; l--)
      {
        int y = (l - 1) * width;
        for (int x = width - 1; x >= 0; x--)
        {
          final int k = data[i++] & 0xFF;
          rgbData[y++] = (k < j) ? palette[k] : 0;
        }
      }
      break;
    // Mode 3 turns the image a quarter turn anticlockwise, sending (r, c) to row width-1-c, column
    // r; mode 7 sends it to row width-1-c, column height-1-r.
    case 3:
      if (flag)
      {
        for (int l = height; l > 0; l--)
        {
          int y = width * height - l;
          for (int x = width - 1; x >= 0; x--)
          {
            final int k = data[i++] & 0xFF;
            rgbData[y] = (k < j) ? palette[k] : 0;
            y -= height;
          }
        }
        break;
      }
      for (int l = height; l > 0; l--)
      {
        int y = width * height - (height - l) - 1;
        for (int x = width - 1; x >= 0; x--)
        {
          final int k = data[i++] & 0xFF;
          rgbData[y] = (k < j) ? palette[k] : 0;
          y -= height;
        }
      }
      break;
    default:
      break;
    }
    // Bit 0 set means a quarter turn, so the image is created with width and height exchanged.
    if ((mode & 1) == 0)
    {
      return Image.createRGBImage(rgbData, width, height, overlay);
    }
    return Image.createRGBImage(rgbData, height, width, overlay);
  }

  /**
   * Reads a short count followed by that many shorts from resource /p0 and returns them, or null
   * when the resource is missing or shorter than its count.
   */
  private static short[] loadParameters(byte fileIndex) {
    DataInputStream stream = null;
    short[] values;
    try {
      stream = new DataInputStream(midlet.getClass().getResourceAsStream("/p" + 0));

      // odczytanie, ile wartości należy pobrać
      short total = stream.readShort();

      // alokacja pamięci na wartości
      values = new short[total];

      // pobranie wartości ze strumienia
      for (int i = 0; i < total; i++) {
        values[i] = stream.readShort();
      }

      // zamknięcie strumienia
      stream.close();
    } catch (Exception e) {
      System.out.println("loadParameters Exception: B\u0142\u0105d pliku o nazwie:  0");
      values = null;
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e2) {
        }
      }
    }
    return values;
  }

  /**
   * Reads an int count, then for each entry an int length followed by that many bytes of an
   * encoded image; a length of 0 gives a null slot. Any failure returns null, which loadLevelData
   * treats as having no links.
   */
  private static Image[] loadImageSet(GameMain game, String name) {
    InputStream stream = null;
    DataInputStream dataStream = null;
    Image[] values;
    try
    {
      stream = game.getClass().getResourceAsStream(name);
      dataStream = new DataInputStream(stream);
      // odczytanie, ile wartości należy pobrać
      int total = dataStream.readInt();

      // alokacja pamięci na wartości
      values = new Image[total];

      // pobranie wartości ze strumienia
      for (int index = 0; index < total; index++) {
        int size = dataStream.readInt();

        if (size > 0) {
          byte[] imageData = new byte[size];
          dataStream.readFully(imageData);
          values[index] = Image.createImage(imageData, 0, imageData.length);
        } else {
          values[index] = null;
        }
      }
      // zamknięcie strumienia
      dataStream.close();
      dataStream = null;
    } catch (Exception e) {
      System.out.println("loadImages Exception: B\u0142\u0105d pliku o nazwie:  " + name);
      values = null;
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e2) {
        }
      }
      if (dataStream != null) {
        try {
          dataStream.close();
        } catch (Exception e2) {
        }
      }
    }
    return values;
  }

  /**
   * Performs one loading step. The steps run in ascending order: step 4 calls loadLevelData, which
   * needs the font tables from step 1 and the levelIndex restored in step 2.
   */
  public static void runLoadStep(int step) {
    switch (step) {
      case 0:
        GameView.initSlotTables();
        return;
      case 1:
        AppMidlet midletLocal = midlet;
        // Keeps the loading screen from drawing text while the font tables are only half built.
        fontsReady = false;
        loadResourceStep(midletLocal, 0);
        loadResourceStep(midletLocal, 1);
        loadResourceStep(midletLocal, 2);
        loadResourceStep(midletLocal, 3);
        fontsReady = true;
        return;
      case 2:
        byte[] data = null;
        RecordStore store = null;
        try {
          // Settings live in the last record of the store; an empty store skips parsing and keeps
          // the defaults.
          store = RecordStore.openRecordStore("FUTRZAK2", true);
          if (store.getNumRecords() == 0) {
            break;
          }
          data = store.getRecord(store.getNextRecordID() - 1);
        } catch (Exception e1) {
        } finally {
          try {
            store.closeRecordStore();
          } catch (Exception e1) {
          }
        }
        // Fields are read in the order saveSettings writes them: vibration flag, volume byte, bank
        // int, GameView's state, then the sound-effects flag. If the record could not be read, data is
        // null and the read fails into the catch, leaving the remaining fields unchanged.
        try {
          ByteArrayInputStream input = new ByteArrayInputStream(data);
          DataInputStream in = new DataInputStream(input);
          vibrateOn = in.readBoolean();
          volume = in.readByte();
          levelIndex = in.readInt();
          GameView.readState(in);
          sfxOn = in.readBoolean();
          break;
        } catch (Exception e1) {
          return;
        }
      case 3:
        GameView.setSavedSelection(GameView.savedIndex, true);
        return;
      case 4:
        loadLevelData();
        return;
      case 5:
        GameView.loadBackdrop(GameView.backdropId, true);
        return;
      case 6:
        countBackdrops();
        break;
      default:
        break;
    }
  }

  /**
   * Enters a state: entering 0 stamps startTime, entering 1 loads the /ma and /mb sprite sequence
   * into slot 0, and 2 and 3 only switch.
   */
  public static void setState(byte newState) {
    if (newState != 0) {
      if (newState != 2) {
        if (newState == 1) {
          SpriteRenderer.loadAnimFile("/ma", "/mb", 0);
        }
      }
    } else {
      startTime = System.currentTimeMillis();
    }
    gameState = newState;
  }

  /**
   * Switches to bank level and lays out the columns and node heights again, since both depend on
   * that bank's wrapped text.
   */
  private static void startLevel(int level) {
    levelIndex = level;
    setCurrentBank(level);
    layoutColumns();
    recalcAllNodeHeights();
    GameView.refreshItem();
  }

  /**
   * Top of the navigation stack; the stack must not be empty.
   */
  private static short currentNode() {
    return nodeStack[stackDepth - 1];
  }

  /**
   * Pushing resets the new node's scroll position and the marquee and selection animation, but
   * keeps its stored selection.
   */
  private static void pushNode(short node) {
    nodeStack[stackDepth] = node;
    nodeScrollOffsets[node] = 0;
    stackDepth += 1;
    marqueeOffset = 0;
    flicking = false;
    scrollDir = 0;
  }

  /**
   * Clears the popped slot to -1 and resets the same animation state as pushNode.
   */
  private static void popNode() {
    stackDepth -= 1;
    nodeStack[stackDepth] = -1;
    marqueeOffset = 0;
    flicking = false;
    scrollDir = 0;
  }

  /**
   * Empties the stack; the caller pushes a new root.
   */
  private static void popAllNodes() {
    while (stackDepth > 0) {
      popNode();
    }
    marqueeOffset = 0;
  }

  /**
   * Builds the menu model from the parameter table, reading its sections in a fixed order: header
   * values, decoration layers, text columns, soft-key icon pairs, special node ids, then the nodes
   * with their rows. It then fills the bank choosers, wraps text to the column widths, loads the
   * link images and sizes the columns and nodes. The font tables and bank count from loading step
   * 1 must already exist.
   */
  private static void loadLevelData() {
    stackDepth = 0;
    nodeStack = new short[10];
    short[] values = loadParameters((byte) 0);
    int index = 0;
    index++;
    // The header takes values 0 to 10, with 1 and 2 skipped; index ends one past value 10, so the
    // layer section starts at value 11.
    cursorIcon = values[0];
    index++;
    index++;
    for (int i = 0; i < 4; i++) {
      statusIcons[i] = values[index++];
    }
    index++;
    onLabelId = values[7];
    index++;
    offLabelId = values[8];
    index++;
    volumeLabelId = values[9];
    volumeLabelId = onLabelId;
    index++;
    cellsPerRow = new short[cellCount = values[10]];
    cellSprites = new short[cellCount][];
    cellX = new short[cellCount][];
    cellY = new short[cellCount][];
    cellFlags = new short[cellCount][];
    for (int row = 0; row < cellCount; row++) {
      cellsPerRow[row] = values[index++];
      cellSprites[row] = new short[cellsPerRow[row]];
      cellX[row] = new short[cellsPerRow[row]];
      cellY[row] = new short[cellsPerRow[row]];
      cellFlags[row] = new short[cellsPerRow[row]];
      for (int cell = 0; cell < cellsPerRow[row]; cell++) {
        cellSprites[row][cell] = values[index++];
        // Positions are stored as 1/128 of the screen size plus a pixel offset
        short relX = values[index++];
        // Example: relX 64 with offset 5 gives (64*240>>7)+5 = 125; relY 64 gives 150 before its
        // offset is added.
        int offX = values[index++] * 100 / 100;
        cellX[row][cell] = (short) ((relX * 240 >> 7) + offX);
        short relY = values[index++];
        int offY = values[index++] * 100 / 100;
        cellY[row][cell] = (short) ((relY * 300 >> 7) + offY);
        cellFlags[row][cell] = values[index++];
      }
    }

    columnX = new short[columnCount = values[index++]];
    columnY = new short[columnCount];
    columnWidth = new short[columnCount];
    columnHeight = new short[columnCount];
    columnStyle = new short[columnCount];
    columnPadding = new short[columnCount];
    for (int col = 0; col < columnCount; col++) {
      short relX = values[index++];
      int offX = values[index++] * 100 / 100;
      columnX[col] = (short) ((relX * 240 >> 7) + offX);
      short relY = values[index++];
      int offY = values[index++] * 100 / 100;
      columnY[col] = (short) ((relY * 300 >> 7) + offY);
      // Width and height come from a second corner stored in the same units, minus the column
      // origin.
      int right = (values[index++] * 240 >> 7) + values[index++] * 100 / 100 - columnX[col];
      columnWidth[col] = (short) right;
      int bottom = (values[index++] * 300 >> 7) + values[index++] * 100 / 100 - columnY[col];
      columnHeight[col] = (short) bottom;
      columnStyle[col] = values[index++];
      columnPadding[col] = values[index++];
    }

    leftIcons = new short[iconCount = values[index++]];
    rightIcons = new short[iconCount];
    for (int i = 0; i < iconCount; i++) {
      leftIcons[i] = values[index++];
      rightIcons[i] = values[index++];
    }

    // Special node ids; the two skipped values are not used.
    startNode = values[index++];
    index++;
    musicPromptNode = values[index++];
    newGameNode = values[index++];
    continueNode = values[index++];
    linkNode = values[index++];
    exitNode = values[index++];
    index++;

    nodeTypes = new short[nodeCount = values[index++]];
    nodeSprites = new short[nodeCount];
    nodeColumns = new short[nodeCount];
    nodeColumnIdx = new short[nodeCount];
    nodeIcons = new short[nodeCount];
    nodeScrollOffsets = new short[nodeCount];
    nodeSelection = new short[nodeCount];
    nodeContentHeights = new short[nodeCount];
    nodeActions = new short[nodeCount];
    nodeItemCounts = new short[nodeCount];
    nodeItemIds = new short[nodeCount][];
    nodeItemTypes = new short[nodeCount][];
    nodeItemEnabled = new boolean[nodeCount][];
    for (int node = 0; node < nodeCount; node++) {
      nodeScrollOffsets[node] = 0;
      nodeSelection[node] = 0;
      nodeContentHeights[node] = 0;
      nodeTypes[node] = values[index++];
      nodeActions[node] = values[index++];
      nodeSprites[node] = values[index++];
      nodeColumns[node] = values[index++];
      nodeColumnIdx[node] = values[index++];
      nodeIcons[node] = values[index++];
      nodeItemCounts[node] = values[index++];
      nodeItemIds[node] = new short[nodeItemCounts[node]];
      nodeItemTypes[node] = new short[nodeItemCounts[node]];
      nodeItemEnabled[node] = new boolean[nodeItemCounts[node]];
      // List nodes store an id and a type per row; text pages store one shared type followed by
      // the row ids.
      if (nodeTypes[node] < 50) {
        for (int item = 0; item < nodeItemCounts[node]; item++) {
          nodeItemIds[node][item] = values[index++];
          nodeItemTypes[node][item] = values[index++];
          nodeItemEnabled[node][item] = true;
        }
      } else {
        short sharedType = values[index++];
        for (int item = 0; item < nodeItemCounts[node]; item++) {
          nodeItemIds[node][item] = values[index++];
          nodeItemTypes[node][item] = sharedType;
          nodeItemEnabled[node][item] = true;
        }
      }
    }

    // The start node sits at the bottom of the stack with the music prompt above it.
    pushNode(startNode);
    pushNode(musicPromptNode);
    // The bank choosers get one row per text bank; paint draws row i of a type-1 node in bank i,
    // and choosing row i calls startLevel(i).
    short rowCount = (short) bankCount;
    nodeItemCounts[newGameNode] = rowCount;
    nodeItemIds[newGameNode] = new short[rowCount];
    nodeItemTypes[newGameNode] = new short[rowCount];
    nodeItemEnabled[newGameNode] = new boolean[rowCount];
    for (int i = 0; i < rowCount; i++) {
      nodeItemIds[newGameNode][i] = 0;
      nodeItemTypes[newGameNode][i] = 104;
      nodeItemEnabled[newGameNode][i] = true;
    }
    nodeSelection[newGameNode] = 0;
    nodeItemCounts[continueNode] = rowCount;
    nodeItemIds[continueNode] = new short[rowCount];
    nodeItemTypes[continueNode] = new short[rowCount];
    nodeItemEnabled[continueNode] = new boolean[rowCount];
    for (int i = 0; i < rowCount; i++) {
      nodeItemIds[continueNode][i] = 0;
      nodeItemTypes[continueNode][i] = 105;
      nodeItemEnabled[continueNode][i] = true;
    }
    nodeSelection[continueNode] = 0;
    // With a single bank there is nothing to choose, so rows opening the continue node are removed
    // and bank 0 is used. With several banks and no saved choice, the new-game chooser opens on
    // top of the menu; otherwise the saved bank becomes current.
    if (bankCount == 1) {
      removeItemsOf(continueNode);
      levelIndex = 0;
    } else if ((levelIndex == -1) && (bankCount > 1)) {
      pushNode(newGameNode);
    } else {
      setCurrentBank(levelIndex);
    }
    GameView.allocateListNodes();
    // Rows of type 29 in node 4 become the backdrop chooser command 342.
    for (int i = 0; i < nodeItemCounts[4]; i++) {
      if (nodeItemTypes[4][i] == 29) {
        nodeItemTypes[4][i] = 342;
      }
    }

    // Every text item on every text page is wrapped for every bank, because each bank has its own
    // glyph widths; item 15 is wrapped to the 188-pixel pause panel, and items 101 and 102 to the
    // width of column 2.
    for (int bank = 0; bank < bankCount; bank++) {
      for (int node = 0; node < nodeCount; node++) {
        if (nodeTypes[node] >= 50) {
          short col = nodeColumnIdx[node];
          for (int item = 0; item < nodeItemCounts[node]; item++) {
            if (nodeItemIds[node][item] < 10000) {
              wrapText(nodeItemIds[node][item], columnWidth[col], bank);
            }
          }
        }
      }
      wrapText(15, 188, bank);
      short width = columnWidth[2];
      wrapText(101, width, bank);
      wrapText(102, width, bank);
    }

    // Link texts come from the application properties; missing ones stay null.
    wapCount = 0;
    wapTexts = new String[5];
    moreGamesTexts = new String[5];
    for (int i = 0; i < 5; i++) {
      wapTexts[i] = midlet.getAppProperty("WAP-" + (i + 1));
      moreGamesTexts[i] = midlet.getAppProperty("MoreGames-" + (i + 1));
      if (wapTexts[i] != null) {
        wapTexts[i] = wapTexts[i].toUpperCase();
      }
      if (moreGamesTexts[i] != null) {
        moreGamesTexts[i] = moreGamesTexts[i].toUpperCase();
      }
    }

    // Without the /mg images the link feature is off, and rows opening linkNode are removed.
    wapImages = loadImageSet(instance, "/mg");
    if (wapImages == null) {
      wapAvailable = false;
    } else {
      wapCount = wapImages.length;
    }

    if (!wapAvailable) {
      removeItemsOf(linkNode);
    }

    // Runs after wrapping, because column heights and node heights are computed from the wrapped
    // line counts.
    layoutColumns();
    recalcAllNodeHeights();
    System.gc();
  }

  /**
   * Computes each node's content height: the sum of row heights plus column padding, where
   * itemHeight supplies the height of an item's lines. Text pages drop the trailing padding.
   * Example: three rows 21 high with padding 4 give 75 for a list and 71 for a page.
   */
  private static void recalcAllNodeHeights() {
    int node = 0;
    while (node < nodeCount) {
      nodeContentHeights[node] = 0;
      short col = nodeColumnIdx[node];
      int item = 0;
      while (item < nodeItemCounts[node]) {
        if (nodeItemIds[node][item] >= 10000) {
          nodeContentHeights[node] += glyphHeight[textFonts[nodeItemIds[node][item] - 10000]] + columnPadding[col];
        } else {
          nodeContentHeights[node] += itemHeight(nodeItemIds[node][item]) + columnPadding[col];
        }
        item += 1;
      }
      if (nodeTypes[node] >= 50) {
        nodeContentHeights[node] -= columnPadding[col];
      }
      node += 1;
    }
  }

  /**
   * Recomputes one node's content height the same way.
   */
  public static void recalcNodeHeight(int node) {
    nodeContentHeights[node] = 0;
    short col = nodeColumnIdx[node];
    int item = 0;
    while (item < nodeItemCounts[node]) {
      if (nodeItemIds[node][item] >= 10000) {
        nodeContentHeights[node] += glyphHeight[textFonts[nodeItemIds[node][item] - 10000]] + columnPadding[col];
      } else {
        nodeContentHeights[node] += itemHeight(nodeItemIds[node][item]) + columnPadding[col];
      }
      item += 1;
    }
    if (nodeTypes[node] >= 50) {
      nodeContentHeights[node] -= columnPadding[col];
    }
  }

  // Columns 3, 4 and 5 sit below the heading drawn at the top of column 2.
  private static void layoutColumns() {
    // Column 3 starts below item 101 plus 6 pixels and loses that much height. Example: column 2
    // at y 40, 200 high, under a heading of two 10-pixel lines with gap 1 (21 pixels), gives
    // column 3 at y 67 with height 173.
    int offset = itemHeight(101) + 6;
    columnY[3] = (short) (columnY[2] + offset);
    columnHeight[3] = (short) (columnHeight[2] - offset);
    offset = itemHeight(102) + 6;
    columnY[4] = (short) (columnY[2] + offset);
    columnHeight[4] = (short) (columnHeight[2] - offset);
    offset = itemHeight(0) + 6;
    columnY[5] = (short) (columnY[2] + offset);
    columnHeight[5] = (short) (columnHeight[2] - offset);
  }

  /**
   * Removes, from every node of type 0, the rows whose type equals target by shifting later ids
   * and types one slot down and lowering the count; the arrays keep their length.
   */
  private static void removeItemsOf(final short target) {
    int node = 0;
    while (node < nodeCount) {
      if (nodeTypes[node] == 0) {
        int item = 0;
        while (item < nodeItemCounts[node]) {
          if (nodeItemTypes[node][item] == target) {
            for (int row = item; row < nodeItemCounts[node] - 1; row+=1) {
              nodeItemIds[node][row] = nodeItemIds[node][row + 1];
              nodeItemTypes[node][row] = nodeItemTypes[node][row + 1];
            }
            nodeItemCounts[node]-=1;
          }
          item+=1;
        }
      }
      node+=1;
    }
  }

  /**
   * Lists measure the selected row; link pages measure the more-games text, or the WAP text when
   * that is null; other nodes keep the last value.
   */
  private static void updateDescriptionWidth() {
    short node = currentNode();

    if (nodeTypes[node] < 50) {
      descriptionWidth = measureItem(node, nodeSelection[node]);
      return;
    }
    if ((nodeTypes[node] == 54 || nodeTypes[node] == 55)
            && (moreGamesTexts[wapIndex] != null || wapTexts[wapIndex] != null)) {
      descriptionWidth = measureText(-1,
              ((moreGamesTexts[wapIndex] != null) ? moreGamesTexts[wapIndex] : wapTexts[wapIndex]), textFonts[0]);
    }
  }

  /**
   * Returns the pixel width of one row as paint draws it, so the marquee and the cursor position
   * match the drawing.
   */
  private static int measureItem(int node, int item) {
    short itemId = nodeItemIds[node][item];
    // Nodes 14, 20 and 21 show user text from GameView: node 14 from row 4 on, nodes 20 and 21 in
    // their plain-text rows, with the index shifted down by one when row 0 is a heading item. -1
    // means none of these cases applies.
    int value = (node == 14 && item >= 4) ? measureText(-1, GameView.historyTitles[item - 4].toString(), textFonts[0])
            : (node == 20 && itemId >= 10000) ? measureText(-1, GameView.historyTitles[item + ((nodeItemIds[node][0] < 10000) ? -1 : 0)].toString(), textFonts[0])
            : (node == 21 && itemId >= 10000) ? measureText(-1, GameView.historyLines[GameView.currentChapter][item + ((nodeItemIds[node][0] < 10000) ? -1 : 0)].toString(), textFonts[0])
            : -1;
    short itemType = nodeItemTypes[node][item];
    if (value >= 0) {
      return value;
    }
    // Volume row: a partial level shows as ": n" with no suffix, full volume adds the volumeLabelId
    // item and zero adds the offLabelId item. Example: volume 3 of 5 measures ": 3".
    if (itemType == 102) {
      return measureText(
              itemId,
              ": " + ((volume != maxVolume && volume != 0) ? ("" + volume) : ""), glyphSets[currentBank][itemId])
              + ((volume != maxVolume && volume != 0) ? 0 : measureSequence((volume == maxVolume) ? volumeLabelId : offLabelId, 0, currentBank));
    }
    // Same as the case above, without a zero level.
    if (itemType == 114) {
      return measureText(itemId,
              ": " + ((volume != maxVolume) ? ("" + volume) : ""),
              glyphSets[currentBank][itemId]) + ((volume != maxVolume) ? 0 : measureSequence(volumeLabelId, 0, currentBank));
    }
    // Toggle rows add the onLabelId item when on and the offLabelId item when off.
    if (itemType == 103) {
      return measureText(itemId, ": ", glyphSets[currentBank][itemId])
              + measureSequence(vibrateOn ? onLabelId : offLabelId, 0, currentBank);
    }
    if (itemType == 113) {
      return measureText(itemId, ": ", glyphSets[currentBank][itemId])
              + measureSequence(sfxOn ? onLabelId : offLabelId, 0, currentBank);
    }
    if (itemId >= 10000) {
      return 0;
    }

    // Bank chooser rows are measured in their own bank, which is the row index; all other rows use
    // the current bank.
    return measureSequence(itemId, 0, (node != newGameNode && node != continueNode) ? currentBank : item);
  }

  /**
   * Moves the selection back one row with wrap-around, skipping disabled rows, and starts the
   * selection animation in the -1 direction. Example: with 4 rows and row 2 disabled, going back
   * from 3 lands on 1.
   */
  private static void selectPrevious(final short node) {
    do {
      nodeSelection[node] = (short) ((nodeSelection[node] == 0) ? (nodeItemCounts[node] - 1) : (nodeSelection[node] - 1));
      marqueeOffset = 0;
    } while (!nodeItemEnabled[node][nodeSelection[node]]);
    flicking = false;
    scrollOffset = 0;
    scrollDir = -1;
    updateDescriptionWidth();
  }

  /**
   * Moves forward one enabled row with wrap-around, e.g. from the last row to 0, and starts the
   * animation in the +1 direction.
   */
  private static void selectNext(final short node) {
    do {
      nodeSelection[node] = (short) ((nodeSelection[node] == nodeItemCounts[node] - 1) ? 0 : (nodeSelection[node] + 1));
      marqueeOffset = 0;
    } while (!nodeItemEnabled[node][nodeSelection[node]]);
    flicking = false;
    scrollOffset = 0;
    scrollDir = 1;
    updateDescriptionWidth();
  }

  // Targets below 100 open another menu node; larger values are commands.
  private static void executeAction(final int target, final int key) {
    // Whatever target does, the latched key is consumed by the reset at the end.
    short node = currentNode();
    short row = nodeSelection[node];
    // Opening a node is refused on a type-54 page whose current link has no WAP text; text pages
    // open at their top.
    if (target >= 0 && target < 100) {
      if (nodeTypes[node] != 54 || wapTexts[wapIndex] != null) {
        if (nodeTypes[target] >= 50) {
          nodeScrollOffsets[target] = 0;
        }
        pushNode((short)target);
      }
    } else if (target == 100) {
      popNode();
    } else if (target == 104) {
      // Choosing a bank chooser row uses the row index as the bank, then closes the chooser and
      // saves.
      startLevel(row);
      popNode();
      saveSettings();
    } else if (target == 108) {
      // Answer to the music prompt: code 305 turns music off with volume 0; any other key turns it
      // on, at full volume if it was 0.
      if (key != 305) {
        musicOn = true;
        if (volume == 0) {
          volume = maxVolume;
        }
        popNode();
        playMusic();
      } else {
        musicOn = false;
        volume = 0;
        popNode();
      }
    } else if (target == 114) {
      // Volume cycles between 1 and maxVolume: with the default maximum, lowering from 1 wraps to
      // 5 and raising from 5 wraps to 1.
      if (key == 302) {
        volume -= 1;
        if (volume < 1) {
          volume = maxVolume;
        }
      }
      else {
        volume += 1;
        if (volume > maxVolume) {
          volume = 1;
        }
      }
      playMusic();
    } else if (target == 101) {
      // Setting 0 and then stepping back selects the last enabled row.
      nodeSelection[node] = 0;
      selectPrevious(node);
    } else if (target == 107) {
      // The first request shows the exitNode page with a random link; a request from that
      // page, or one made without link images, exits instead.
      if (node != exitNode && wapAvailable) {
        popAllNodes();
        pushNode(exitNode);
        wapIndex = Math.abs(GameView.rng.nextInt() % wapCount);
        marqueeOffset = 0;
      } else {
        exitGame();
      }
    } else if (target == 112 && (wapTexts[wapIndex] != null)) {
      wapRequested = true;
      exitGame();
    } else if (target == 102) {
      if (volume == 0) {
        volume = maxVolume;
      } else {
        volume = 0;
      }

      musicOn = (volume != 0);
      marqueeOffset = 0;
      if (musicOn) {
        playMusic();
      } else {
        stopMusic();
      }
    } else if (target == 103) {
      vibrateOn = !vibrateOn;
      marqueeOffset = 0;
      vibrate();
      saveSettings();
    } else if (target == 113) {
      sfxOn = !sfxOn;
      marqueeOffset = 0;
      saveSettings();
    } else if (target == 105) {
      startLevel(row);
      popNode();
      saveSettings();
    } else if (target == 106) {
      restartGame(true);
      popNode();
      saveSettings();
    } else if (target == 109) {
      setState((byte)3);
    } else if (target == 110) {
      openMainMenu();
    } else if (target >= 150) {
      int action = target;
      if (action >= 1000 && action <= 1100) {
        if (action - 1000 == 1) {
          setInputText(GameView.playerName);
          pushNode((short)27);
        } else {
          openSubMenu(action - 1000);
        }
      } else if (action == 350) {
        setState((byte)3);
        GameView.restoreSelection();
        saveSettings();
      } else if (action == 300) {
        GameView.registerPrimaryList();
        pushNode((short)20);
      } else if (action == 301) {
        short parent = currentNode();
        GameView.registerChapterList(nodeSelection[parent] + ((nodeItemIds[parent][0] < 10000) ? -1 : 0));
        pushNode((short)21);
      } else if (action == 302) {
        GameView.registerHistoryList();
        pushNode((short)14);
      } else if (action == 303) {
        GameView.removeHistory(GameView.currentChapter);
        popNode();
        GameView.registerPrimaryList();
        popNode();
        saveSettings();
      } else if (action == 305) {
        setInputText("");
        pushNode((short)23);
      } else if (action == 306) {
        if (inputText.length() == 0)
        {
          popNode();
        }
      } else if (action == 304) {
        if (inputText.length() > 0) {
          GameView.pushHistory(inputText.toString());
          GameView.registerPrimaryList();
          popNode();
          saveSettings();
        }
      } else if (action == 308) {
        setInputText(GameView.historyTitles[GameView.currentChapter].toString());
        pushNode((short)24);
      } else if (action == 309) {
        if (inputText.length() == 0) {
          popNode();
        }
      } else if (action == 307) {
        if (inputText.length() > 0) {
          GameView.setHistoryTitle(inputText.toString(), GameView.currentChapter);
          GameView.registerPrimaryList();
          popNode();
          saveSettings();
        }
      } else if (action == 311) {
        setInputText("");
        pushNode((short)25);
      } else if (action == 312) {
        if (inputText.length() == 0) {
          popNode();
        }
      } else if (action == 310) {
        if (inputText.length() > 0)
        {
          GameView.pushLine(inputText.toString(), GameView.currentChapter);
          GameView.registerChapterList(GameView.currentChapter);
          popNode();
          saveSettings();
        }
      } else if (action == 314) {
        short parent = currentNode();
        GameView.lineIndex = (nodeSelection[parent] + ((nodeItemIds[parent][0] < 10000) ? -1 : 0));
        setInputText(GameView.historyLines[GameView.currentChapter][GameView.lineIndex].toString());
        pushNode((short)26);
      } else if (action == 315) {
        if (inputText.length() == 0)
        {
          GameView.removeLine(GameView.currentChapter, GameView.lineIndex);
          GameView.registerChapterList(GameView.currentChapter);
          popNode();
          saveSettings();
        }
      } else if (action == 313) {
        if (inputText.length() > 0)
        {
          GameView.setLine(inputText.toString(), GameView.currentChapter, GameView.lineIndex);
          GameView.registerChapterList(GameView.currentChapter);
          popNode();
          saveSettings();
        }
      } else if (action == 330) {
        if (inputText.length() > 0)
        {
          GameView.playerName = ("" + inputText.toString());
          openSubMenu(1);
          saveSettings();
        }
      } else if (action == 331) {
        if (inputText.length() == 0) {
          popNode();
        }
      } else if (action == 342) {
        // Backdrop chooser: 342 previews the current backdrop in node 28, 340 keeps the previewed
        // one if it loaded, and 341 restores the current one when the preview differs.
        backdropIndex = (GameView.backdropId < 0) ? 0 : GameView.backdropId;
        showBackdrop(backdropIndex);
        pushNode((short)28);
      } else if (action == 340) {
        if (GameView.backdrop != null) {
          GameView.backdropId = backdropIndex;
        }
        popNode();
        saveSettings();
      } else if (action == 341) {
        if (GameView.backdropId != backdropIndex) {
          showBackdrop(GameView.backdropId);
        }
        popNode();
      }
    }
    // Consumed here so the same key is not handled again.
    pendingKey = 0;
  }

  /**
   * Loads text into the editor with the cursor at its end; lastKey -1000 keeps the key that opened
   * the editor from typing into it.
   */
  private static void setInputText(String text) {
    lastKey = -1000;
    inputText.delete(0, inputText.length());
    inputText.append(text);
    cursorPos = inputText.length();
  }

  /**
   * Hands input and drawing to GameView in the given mode.
   */
  private static void openSubMenu(int index) {
    setState((byte)3);
    GameView.enterLevel(index);
  }

  /**
   * Rebuilds the stack with only the start node and its first row selected, and drops any latched
   * or held key.
   */
  public static void openMainMenu() {
    setState((byte)2);
    popAllNodes();
    pushNode(startNode);
    nodeSelection[startNode] = 0;
    nodeScrollOffsets[startNode] = 0;
    updateDescriptionWidth();
    scrollingUp = false;
    scrollingDown = false;
    scrollAccel = 0;
    pendingKey = 0;
    keyPressedFlag = false;
    keyReleasedFlag = false;
  }

  /**
   * Returns to the menu with the stack unchanged and drops any latched or held key.
   */
  public static void resumeFromPause() {
    setState((byte)2);
    updateDescriptionWidth();
    scrollingUp = false;
    scrollingDown = false;
    scrollAccel = 0;
    pendingKey = 0;
    keyPressedFlag = false;
    keyReleasedFlag = false;
  }

  /**
   * Tiles sprite 10 of set 0 across the width at y = 300 - offsetY - sprite height, with enough
   * copies to cover 240 pixels; for example, a 64-pixel tile gives 240/64+1 = 4 copies. With
   * drawLayer, the layer 1 sprites are drawn shifted up by offsetY. Nothing is drawn when the
   * sprite width is 0.
   */
  public static void paintBackground(int offsetX, int offsetY, boolean drawLayer, Graphics g) {
    short tileW = SpriteRenderer.spriteWidths[0][10];
    short tileH = SpriteRenderer.spriteHeights[0][10];
    if (tileW > 0) {
      int tiles = 240 / tileW + 1;
      int drawY = 300 - offsetY - tileH;
      for (int i = 0; i < tiles; i++) {
        SpriteRenderer.drawSprite(0, 10, 0 + i * tileW, drawY, 0, g);
      }
      if (drawLayer) {
        for (int i = 0; i < cellsPerRow[1]; i++) {
          SpriteRenderer.drawSprite(0, cellSprites[1][i], 0 + cellX[1][i], -offsetY + cellY[1][i], cellFlags[1][i], g);
        }
      }
    }
  }

  /**
   * Draws icon pair iconPair at the bottom corners of the 240x300 screen; -1 leaves a corner empty.
   */
  public static void paintSoftKeys(int iconPair, Graphics g) {
    short l = leftIcons[iconPair];
    short r = rightIcons[iconPair];
    if (l != -1) {
      SpriteRenderer.drawSprite(0, l, 0, 300, 36, g);
    }
    if (r != -1) {
      SpriteRenderer.drawSprite(0, r, 240, 300, 40, g);
    }
  }

  /**
   * Draws two status icons near the bottom centre, at x 118 and 122; callers pass 2 and 3 for an
   * overflowing list, and 0 and 1 for pages with siblings.
   */
  private static void paintCornerIcons(int leftIndex, int rightIndex, Graphics g) {
    if (statusIcons[leftIndex] != -1) {
      SpriteRenderer.drawSprite(0, statusIcons[leftIndex], 118, 295, 40, g);
    }
    if (statusIcons[rightIndex] != -1) {
      SpriteRenderer.drawSprite(0, statusIcons[rightIndex], 122, 295, 36, g);
    }
  }

  /**
   * Draws the current state. In the menu it first normalises the scroll offset, then draws the
   * background, the decoration layer, the column heading, the rows or link page, the cursor and
   * the soft keys; the pause panel is drawn over any state.
   */
  public final void paint(Graphics g) {
    if (gameState == 3) {
      GameView.paint(g);
    } else if (gameState == 2) {
      short node;
      if ((node = currentNode()) != -1) {
        short nodeType = nodeTypes[node];
        short nodeColumn = nodeColumnIdx[node];
        short style = columnStyle[nodeColumn];
        short height = columnHeight[nodeColumn];
        short contentHeight = nodeContentHeights[node];
        // A list that fits stays at offset 0.
        if (nodeType < 50) {
          if (contentHeight < height) {
            nodeScrollOffsets[node] = 0;
          } else {
            // Keep the selected row near the middle of the column
            short selection = nodeSelection[node];
            // All rows are assumed to be as high as row 0. Example: a 100-pixel column of 20-pixel
            // rows fits 5; with row 6 selected the offset is -120 + 40 = -80, putting it in the
            // third visible slot, and then it is clamped between 100 minus the content height and
            // 0.
            int rowHeight = itemHeight(nodeItemIds[node][0]) + columnPadding[nodeColumn];
            int rows = height / rowHeight;
            nodeScrollOffsets[node] = 0;
            nodeScrollOffsets[node] -= selection * rowHeight;
            nodeScrollOffsets[node] += rowHeight * (rows >> 1);
            if (nodeScrollOffsets[node] > 0) {
              nodeScrollOffsets[node] = 0;
            } else if (nodeScrollOffsets[node] < rowHeight * rows - contentHeight) {
              nodeScrollOffsets[node] = (short) (rowHeight * rows - contentHeight);
            }
          }
        } else if (contentHeight < height) {
          // A short text page is centred when its column style has the bit of value 2 and is
          // top-aligned otherwise; a long one is clamped to its scroll range.
          if ((style & 2) > 0) {
            nodeScrollOffsets[node] = (short) (height - contentHeight >> 1);
          } else {
            nodeScrollOffsets[node] = 0;
          }
        } else if (nodeScrollOffsets[node] > 0) {
          nodeScrollOffsets[node] = 0;
        } else if (nodeScrollOffsets[node] < height - contentHeight) {
          nodeScrollOffsets[node] = (short) (height - contentHeight);
        }
      }
      short current = currentNode();
      short selection = nodeSelection[current];
      short type = nodeTypes[current];
      short cellLayer = nodeColumns[current];
      short backgroundMode;
      // Only background mode 0 draws the tiled ground.
      if ((backgroundMode = nodeSprites[current]) != 2 && backgroundMode == 0) {
        paintBackground(0, 0, false, g);
      }
      // The backdrop chooser shows its preview centred on the screen.
      if (type == 90) {
        if (GameView.backdrop != null) {
          g.drawImage(GameView.backdrop, 120, 150, 3);
        }
      }
      short cells = cellsPerRow[cellLayer];
      for (int i = 0; i < cells; i++) {
        SpriteRenderer.drawSprite(0, cellSprites[cellLayer][i], cellX[cellLayer][i], cellY[cellLayer][i], cellFlags[cellLayer][i], g);
      }
      short col = nodeColumnIdx[current];
      short count = nodeItemCounts[current];
      short colStyle = columnStyle[col];
      short colX = columnX[col];
      short colY = columnY[col];
      short colWidth = columnWidth[col];
      short colHeight = columnHeight[col];
      short content = nodeContentHeights[current];
      int centerX = colX + (colWidth >> 1);
      // Rows start at the column top plus the scroll offset, or are centred when the content is
      // shorter than the column.
      int drawY = nodeScrollOffsets[current] + colY;
      if (content > colHeight) {
        if (type >= 50) {
          // Scroll bar at the right edge of the column
          int max;
          // A 5-pixel track with a 3-pixel thumb. The thumb height is the column height squared
          // over the content height, e.g. 100*100/400 = 25, and it moves down by
          // -offset*colHeight/content, e.g. 50 pixels at offset -200.
          int max1 = Math.max((max = Math.max(1, 3)) + 2, max + 2);
          g.setColor(255, 255, 255);
          g.fillRect(colX + colWidth + 1, colY, max1, colHeight);
          g.setColor(0);
          int barHeight = colHeight * colHeight / content;
          g.fillRect(colX + colWidth + 1 - max + (max1 + max) / 2, colY + 1 - nodeScrollOffsets[current] * colHeight / content, max,
                  barHeight - 1);
        } else {
          paintCornerIcons(2, 3, g);
        }
      } else {
        drawY = (colHeight - content) / 2 + colY;
      }
      // Columns 3, 4 and 5 have a heading drawn 6 pixels above the first row, in the space
      // layoutColumns reserved; column 5's heading is the current GameView historyTitles entry.
      if (col == 3) {
        drawGlyphRow(101, centerX, colY, colX, 0, colWidth, ((content > colHeight) ? colY : drawY) - 6, g, 33);
      } else if (col == 4) {
        drawGlyphRow(102, centerX, colY, colX, 0, colWidth, ((content > colHeight) ? colY : drawY) - 6, g, 33);
      } else if (col == 5) {
        drawText(-1, GameView.historyTitles[GameView.currentChapter].toString(), -1, textFonts[0], centerX, colY, colX, 0, colWidth,
                ((content > colHeight) ? colY : drawY) - 6, g, 33);
      }
      // Position and height of the selected row, recorded only when it is fully visible, for the
      // cursor drawn after the loop.
      int selectedY = 0;
      int selectedHeight = 0;
      if (type != 54 && type != 55) {
        for (int item = 0; item < count; item++) {
          short itemId = nodeItemIds[current][item];
          short itemType = nodeItemTypes[current][item];
          boolean marquee = false;
          int rowHeight;
          if (itemId < 10000) {
            rowHeight = itemHeight(itemId) + columnPadding[col];
          } else {
            rowHeight = glyphHeight[textFonts[itemId - 10000]] + columnPadding[col];
          }
          if (type < 50 && drawY >= colY && drawY + rowHeight <= colY + colHeight && item == selection) {
            selectedY = drawY;
            selectedHeight = rowHeight;
          }
          // Only the selected row of a list scrolls as a marquee; other rows that are too wide are
          // drawn left-aligned and clipped.
          if (type < 50 && item == selection && descriptionWidth > colWidth) {
            marquee = true;
          }
          int drawX = centerX;
          short align = colStyle;
          if (type < 50) {
            g.setClip(colX, 0, colWidth, 300);
            if (measureItem(current, item) > colWidth) {
              align = 0;
              drawX = colX + (marquee ? marqueeOffset : 0);
            }
          }
          // List rows are drawn only when fully inside the column; page rows rely on the per-line
          // test in the drawing routines.
          if (type >= 50 || drawY >= colY && drawY + rowHeight <= colY + colHeight) {
            boolean drawn;
            // In the editor only row 1 is drawn, showing inputText and a one-pixel caret at
            // cursorPos; the caret x assumes the text is centred in the column.
            if (nodeTypes[current] == 70) {
              if (item == 1) {
                int textWidth = measureText(-1, inputText.toString(), textFonts[0]);
                int cursorX = 0;
                if (cursorPos > inputText.length()) {
                  cursorX = textWidth;
                } else if (cursorPos > 0) {
                  cursorX = measureText(-1, inputText.toString().substring(0, cursorPos), textFonts[0]);
                }
                drawText(-1, inputText.toString(), -1, textFonts[nodeItemIds[current][item] - 10000], drawX, drawY, colX, colY,
                        colWidth, colHeight, g, align);
                g.setClip(colX, colY, colWidth, colHeight);
                int lineX = colX + (colWidth - textWidth) / 2 + cursorX - 1;
                g.setColor(16711680);
                g.drawLine(lineX, drawY - 1, lineX, drawY + 1 + glyphHeight[textFonts[nodeItemIds[current][item] - 10000]]);
                g.setClip(0, 0, 240, 300);
              }
              drawn = false;
            } else if (current == 14 && item >= 4) {
              drawText(-1, GameView.historyTitles[item - 4].toString(), -1, textFonts[0], drawX, drawY, colX, colY, colWidth, colHeight, g, align);
              drawn = true;
            } else if (current == 20 && nodeItemIds[current][item] >= 10000) {
              drawText(-1, GameView.historyTitles[item + ((nodeItemIds[current][0] < 10000) ? -1 : 0)].toString(), -1, textFonts[0],
                      drawX, drawY, colX, colY, colWidth, colHeight, g, align);
              drawn = true;
            } else if (current == 21 && nodeItemIds[current][item] >= 10000) {
              drawText(-1, GameView.historyLines[GameView.currentChapter][item + ((nodeItemIds[current][0] < 10000) ? -1 : 0)].toString(),
                      -1, textFonts[0], drawX, drawY, colX, colY, colWidth, colHeight, g, align);
              drawn = true;
            } else {
              drawn = false;
            }
            if (!drawn) {
              // Type-1 nodes are the bank choosers: row i is drawn in bank i.
              if (type == 1) {
                drawGlyphRowInBank(itemId, drawX, drawY, colX, colY, colWidth, colHeight, g, align, item);
              } else if (itemType == 102) {
                drawText(itemId, ": " + ((volume != maxVolume && volume != 0) ? "" + volume : ""),
                        (volume != maxVolume && volume != 0) ? -1 : (volume == maxVolume) ? volumeLabelId : offLabelId,
                        textFonts[0], drawX, drawY, colX, colY, colWidth, colHeight, g, align);
              } else if (itemType == 114) {
                drawText(itemId, ": " + ((volume != maxVolume) ? "" + volume : ""), (volume != maxVolume) ? -1 : volumeLabelId,
                        textFonts[0], drawX, drawY, colX, colY, colWidth, colHeight, g, align);
              } else if (itemType == 103) {
                drawText(itemId, ": ", vibrateOn ? onLabelId : offLabelId, textFonts[0], drawX, drawY, colX, colY,
                        colWidth, colHeight, g, align);
              } else if (itemType == 113) {
                drawText(itemId, ": ", sfxOn ? onLabelId : offLabelId, textFonts[0], drawX, drawY, colX, colY,
                        colWidth, colHeight, g, align);
              } else if (type == 51 && ((item == 0) || (item == 1) || (item == 4))) {
                // Rows 0, 1 and 4 of type-51 pages show the application name, version and vendor
                // read in the constructor.
                if (item == 0) {
                  drawText(-1, titleText, -1, textFonts[itemId - 10000], centerX, drawY, colX, colY, colWidth, colHeight, g, colStyle);
                } else if (item == 1) {
                  drawText(itemId, versionText, -1, glyphSets[currentBank][itemId], centerX, drawY, colX, colY, colWidth, colHeight, g, colStyle);
                } else if (item == 4) {
                  drawText(-1, vendorText, -1, textFonts[itemId - 10000], centerX, drawY, colX, colY, colWidth, colHeight, g, colStyle);
                }
              } else if (itemId < 10000) {
                drawGlyphRow(itemId, drawX, drawY, colX, colY, colWidth, colHeight, g, align);
              }
            }
          }
          if (type < 50) {
            g.setClip(0, 0, 240, 300);
          }
          drawY += rowHeight;
        }
      } else {
        // Link page: a framed image centred in the column, then the heading row, then the link
        // text below it, with a marquee when the text is too wide.
        if (wapImages[wapIndex] != null) {
          int imageY = (colHeight - content - wapImages[wapIndex].getHeight() - 10) / 2 + columnY[col];
          g.setClip(colX, colY - 2, colWidth, colHeight + 4);
          g.setColor(148, 146, 148);
          int width = wapImages[wapIndex].getWidth();
          g.drawRect(colX + (colWidth >> 1) - (width >> 1) - 2, imageY - 2, width + 3, wapImages[wapIndex].getHeight() + 3);
          g.drawImage(wapImages[wapIndex], colX + (colWidth >> 1), imageY, 17);
          drawY = imageY + (wapImages[wapIndex].getHeight() + 5);
          g.setClip(0, 0, 240, 300);
        }
        if ((moreGamesTexts[wapIndex] != null) || (wapTexts[wapIndex] != null)) {
          int rowHeight = itemHeight(nodeItemIds[current][0]) + columnPadding[col];
          drawGlyphRow(nodeItemIds[current][0], centerX, drawY, colX, colY, colWidth, colHeight, g, colStyle);
          int textY = drawY + rowHeight;
          int textX = centerX;
          short align = colStyle;
          if (descriptionWidth > colWidth) {
            g.setClip(colX, colY, colWidth, colHeight);
            align = 0;
            textX = colX + marqueeOffset;
          }
          drawText(-1, (moreGamesTexts[wapIndex] != null) ? moreGamesTexts[wapIndex] : wapTexts[wapIndex], -1, textFonts[0], textX,
                  textY, colX, colY, colWidth, colHeight, g, align);
          if (descriptionWidth > colWidth) {
            g.setClip(0, 0, 240, 300);
          }
        }
        if (type == 54 && wapCount > 1) {
          paintCornerIcons(0, 1, g);
        }
      }
      // The cursor sits 14 pixels left of the row text, or of the column edge when the text is
      // wider. While scrollDir is set it shows the selection animation; otherwise it shows
      // cursorIcon animated by frameTicks.
      if (type < 50 && selectedY >= colY && selectedY + selectedHeight <= colY + colHeight) {
        if (scrollDir != 0) {
          SpriteRenderer.drawFrame(0, (scrollDir > 0) ? 1 : 2, scrollOffset,
                  ((descriptionWidth > colWidth) ? colX : centerX - descriptionWidth / 2) - 14,
                  selectedY + glyphHeight[textFonts[0]] / 2, 0, g);
        } else {
          SpriteRenderer.drawFrame(0, cursorIcon, (int) frameTicks,
                  ((descriptionWidth > colWidth) ? colX : centerX - descriptionWidth / 2) - 14,
                  selectedY + glyphHeight[textFonts[0]] / 2, 0, g);
        }
      }
      boolean softKeysDrawn;
      // The labelled block picks a special soft-key set and breaks out; falling through means the
      // node's own icons are used. Editors with an empty buffer show set 2 (set 7 for node 26),
      // and link pages without a WAP text show set 2 or 7.
      softKeys:
      {
        if (wapTexts != null) {
          if (type == 54 && wapTexts[wapIndex] == null) {
            paintSoftKeys(2, g);
            softKeysDrawn = true;
            break softKeys;
          }
          if (type == 55 && wapTexts[wapIndex] == null) {
            paintSoftKeys(7, g);
            softKeysDrawn = true;
            break softKeys;
          }
        }
        if (current != 23 && current != 24 && current != 25 && current != 27) {
          if (current == 26 && inputText.length() == 0) {
            paintSoftKeys(7, g);
            softKeysDrawn = true;
            break softKeys;
          }
        } else if (inputText.length() == 0) {
          paintSoftKeys(2, g);
          softKeysDrawn = true;
          break softKeys;
        }
        if (type == 80 || type == 90) {
          paintCornerIcons(0, 1, g);
        }
        softKeysDrawn = false;
      }
      if (!softKeysDrawn) {
        paintSoftKeys(nodeIcons[current], g);
      }
    } else if (gameState == 0) {
      // Splash: fills with the frame colour, then draws its tiles; failures, such as tables
      // already dropped by releaseSplash, are ignored.
      try {
        g.setColor(splashColors[frameIndex]);
        g.fillRect(0, 0, 240, 300);
        for (int i = 0; i < splashFrameCounts[frameIndex]; i++) {
          if (splashImages[splashSprites[frameIndex][i]] != null) {
            g.drawImage(splashImages[splashSprites[frameIndex][i]], splashX[frameIndex][i], splashY[frameIndex][i], splashFlags[frameIndex][i]);
          }
        }
      } catch (Exception localException1) {
      }
    } else if (gameState == 1) {
      // Loading screen: ground tiles plus a progress bar driven by loadProgress.
      try {
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        paintBackground(0, 0, false, g);
        paintSparks(loadProgress, 10, 12, 150, 216, 15, g);
      } catch (Exception localException2) {
      }
    }
    if (overlayOpen) {
      drawOverlayPanel(g);
    }
  }

  /**
   * Draws the loading bar as 10 slots: slots before progress*10/total are left empty, and each
   * remaining slot shows a random frame of the cursor animation. Example: progress 4 of 10 draws
   * slots 4 to 9, with slot 4 at x 12+4*216/10+10 = 108. The heading item 13 is drawn only once
   * the fonts exist.
   */
  public static final void paintSparks(int progress, int total, int x, int y, int width, int height, Graphics g) {
    if (progress >= total) {
      progress = total;
    }
    if (fontsReady) {
      drawGlyphRow(13, 0, 0, 12, 171, 216, 30, g, 3);
    }
    for (int i = progress * 10 / total; i < 10; i++) {
      SpriteRenderer.drawFrame(0, cursorIcon, Math.abs(GameView.rng.nextInt() % 20), 12 + i * 216 / 10 + 10, 157, 0, g);
    }
  }

  /**
   * Reads the splash resource: an int count of encoded images, each prefixed by its length (0
   * means none), then a short header holding the frame count, then per frame an id, an RGB colour
   * from three shorts and a list of tiles with image index, scaled position and anchor. Returns
   * false on any failure, which makes the constructor skip the splash.
   */
  private static boolean loadSplash() {
    DataInputStream in = null;
    try {
      in = new DataInputStream(midlet.getClass().getResourceAsStream("/s"));
      int count = in.readInt();
      splashImages = new Image[count];
      for (int i = 0; i < count; ++i) {
        int size = in.readInt();
        if (size > 0) {
          byte[] data = new byte[size];
          in.read(data);
          splashImages[i] = Image.createImage(data, 0, data.length);
        } else {
          splashImages[i] = null;
        }
      }
      in.readShort();
      splashCount = (byte)in.readShort();
      in.readShort();
      splashIds = new short[splashCount];
      splashColors = new int[splashCount];
      splashFrameCounts = new byte[splashCount];
      splashSprites = new byte[splashCount][];
      splashX = new short[splashCount][];
      splashY = new short[splashCount][];
      splashFlags = new short[splashCount][];
      for (int i = 0; i < splashCount; ++i) {
        splashIds[i] = in.readShort();
        // Example: shorts 16, 32 and 48 give colour 0x102030.
        splashColors[i] = (in.readShort() << 16 | in.readShort() << 8 | in.readShort());
        splashFrameCounts[i] = (byte)in.readShort();
        splashSprites[i] = new byte[splashFrameCounts[i]];
        splashX[i] = new short[splashFrameCounts[i]];
        splashY[i] = new short[splashFrameCounts[i]];
        splashFlags[i] = new short[splashFrameCounts[i]];
        for (int j = 0; j < splashFrameCounts[i]; ++j) {
          splashSprites[i][j] = (byte)in.readShort();
          short relative = in.readShort();
          short offset = in.readShort();
          // Same 1/128 screen scaling as the menu layout: 128 units span 240 pixels across and 300
          // down.
          splashX[i][j] = (short)((relative * 240 >> 7) + offset);
          relative = in.readShort();
          offset = in.readShort();
          splashY[i][j] = (short)((relative * 300 >> 7) + offset);
          splashFlags[i][j] = in.readShort();
        }
      }
      in.close();
      in = null;
      System.gc();
      return true;
    }
    catch (Exception localException1) {
      if (in != null) {
        try {
          in.close();
        }
        catch (Exception localException) {}
      }
      return false;
    }
  }

  /**
   * Drops all splash data; it acts only while the images are still loaded, so a second call only
   * runs the collector.
   */
  static void releaseSplash() {
    int i;
    if (splashImages != null) {
      i = 0;
      while (i < splashImages.length) {
        splashImages[i] = null;
        i+=1;
      }
      splashImages = null;
      i = 0;
      while (i < splashCount) {
        splashSprites[i] = null;
        splashX[i] = null;
        splashY[i] = null;
        splashFlags[i] = null;
        i+=1;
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
   * With reset true, clears GameView's state, returns to the first backdrop, reopens GameView from
   * the start if a saved position existed, and then saves. With false it does nothing.
   */
  private static void restartGame(boolean reset) {
    if (reset) {
      GameView.resetState();
      backdropIndex = 0;
      showBackdrop(0);
      GameView.backdropId = 0;
      if (GameView.savedIndex != 0) {
        GameView.savedIndex = 0;
        GameView.cursor = 0;
        setState((byte)3);
        GameView.resetCursor();
      }
      saveSettings();
    }
  }

  /**
   * Replaces the single settings record by deleting the last record and adding the new one. The
   * write order must match the read order in step 2 of runLoadStep. Failures are ignored.
   */
  public static void saveSettings() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stream);
    RecordStore store = null;
    try {
      out.writeBoolean(vibrateOn);
      out.writeByte(volume);
      out.writeInt(levelIndex);
      GameView.writeState(out);
      out.writeBoolean(sfxOn);
      store = RecordStore.openRecordStore("FUTRZAK2", true);
      if (store.getNumRecords() != 0) {
        store.deleteRecord(store.getNextRecordID() - 1);
      }
      byte[] data = stream.toByteArray();
      store.addRecord(data, 0, data.length);
      out.close();
      stream.close();
    } catch (Exception localException) {
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception localException) { }
    }
  }

  /**
   * Restarts the looping MIDI track from the beginning; it runs only with music on in the menu or
   * in GameView, and volume 0 stops the music instead.
   */
  private static void playMusic() {
    if ((musicOn) && ((gameState == 3) || (gameState == 2))) {
      if (volume == 0) {
        stopMusic();
        return;
      }
      try {
        stopMusic();
        player = null;
        InputStream stream = midlet.getClass().getResourceAsStream("/" + 0 + "s");
        player = Manager.createPlayer(stream, "audio/midi");
        player.setLoopCount(255);
        player.realize();
        player.prefetch();
        player.start();
      } catch (Exception localException) {}
    }
  }

  /**
   * Stops, releases and closes the player; errors are ignored.
   */
  public static void stopMusic() {
    try {
      if (player != null) {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
    } catch (Exception localException) { }
  }

  /**
   * Buzzes for 300 ms when vibration is enabled.
   */
  public static void vibrate() {
    if (vibrateOn) {
      try {
        midlet.display.vibrate(300);
      }
      catch (Exception localException) {}
    }
  }

  /**
   * Saves first, then clears running and stops the music; in state -1 paint draws nothing.
   */
  private static void exitGame() {
    saveSettings();
    running = false;
    stopMusic();
    setState((byte)-1);
  }

  /**
   * Dims the screen by drawing every second row in a flat colour, then draws a frame with item 15
   * centred in it; loadLevelData wrapped item 15 to this 188-pixel width.
   */
  private static void drawOverlayPanel(Graphics g) {
    g.setClip(0, 0, 240, 300);
    g.setColor(11184810);
    int i = 0;
    while (i < 300) {
      g.fillRect(0, i, 240, 1);
      i += 2;
    }
    GameView.paintFrame(26, 26, 188, 150, false, g);
    drawGlyphRow(15, 0, 0, 26, 26, 188, 150, g, 3);
  }

  /**
   * Opens the pause overlay once per hide, and only from the menu or GameView: the music stops,
   * held movement and latched keys are dropped, and the key flags end up cleared.
   */
  protected final void pauseGame() {
    if ((visible) && ((gameState == 3) || (gameState == 2))) {
      overlayOpen = true;
      stopMusic();
      visible = false;
      scrollingUp = false;
      scrollingDown = false;
      scrollAccel = 0;
      pendingKey = 0;
      moveCooldown = 1;
      KEYRELEASED(pendingKey);
      if (pendingKey != 0) {
        handleKeyRelease();
      }
      KEYPRESSED(-100);
      keyPressedFlag = false;
      keyReleasedFlag = false;
    }
  }

  protected final void hideNotify() {
    pauseGame();
  }

  /**
   * Marks the canvas visible again and drops any key state; the overlay stays open until the
   * resume key is pressed.
   */
  protected final void showNotify() {
    visible = true;
    scrollingUp = false;
    scrollingDown = false;
    scrollAccel = 0;
    pendingKey = 0;
    moveCooldown = 1;
    keyPressedFlag = false;
    keyReleasedFlag = false;
  }

  /**
   * Four phases over one stream: 0 opens resource r and reads the header, 1 reads the fonts and
   * text tables, 2 reads each bank's items, and 3 closes the stream. Errors are swallowed, so a
   * broken resource leaves the tables partly filled.
   */
  private static void loadResourceStep(MIDlet owner, int step) {
    try {
      switch (step) {
        case 0:
          resourceStream = null;
          resourceStream = new DataInputStream(owner.getClass().getResourceAsStream("r"));
          readHeader(resourceStream);
          break;
        case 1:
          readImages(resourceStream);
          readText(resourceStream);
          break;
        case 2:
          int i = 0;
          while (i < bankCount) {
            readItemTable(resourceStream, i);
            i += 1;
          }
          break;
        case 3:
          if (resourceStream != null) {
            resourceStream.close();
          }
          resourceStream = null;
          break;
        default:
          break;
      }
    } catch (Exception e) { }

    System.gc();
  }

  /**
   * Header: one skipped byte, an offset count, count+1 ints into bankOffsets, then the font count
   * that sizes every per-font table.
   */
  private static void readHeader(DataInputStream stream) {
    try {
      stream.readByte();
      byte offsetCount;
      bankOffsets = new int[(offsetCount = stream.readByte()) + 1];
      bankOffsets[0] = stream.readInt();
      for (short i = 0; i < offsetCount; i++) {
        bankOffsets[i + 1] = stream.readInt();
      }
      glyphImages = new Image[(fontCount = stream.readByte())][];
      glyphWidths = new byte[fontCount][];
      altImages = new Image[fontCount][];
      altWidths = new byte[fontCount][];
      altHeights = new byte[fontCount][];
      glyphHeight = new byte[fontCount];
      glyphSpacing = new byte[fontCount];
      glyphGap = new byte[fontCount];
    } catch (Exception e) { }
  }

  /**
   * Per font: glyph count, glyph height, palette size in bytes, the width table, the palette, then
   * each glyph's pixels at width-1 columns; after that comes an optional set of accent images with
   * their own sizes and palette.
   */
  private static void readImages(DataInputStream stream) {
    try {
      for (int i = 0; i < fontCount; i++) {
        glyphSpacing[i] = -1;
        glyphGap[i] = 1;
        short glyphCountInFont = stream.readShort();
        glyphImages[i] = new Image[glyphCountInFont];
        glyphWidths[i] = new byte[glyphCountInFont];
        glyphHeight[i] = stream.readByte();
        short paletteSize = stream.readShort();
        stream.read(glyphWidths[i]);
        byte[] paletteData = new byte[paletteSize];
        stream.read(paletteData);
        int[] palette = new int[paletteSize / 3];
        // Palette entry 0 is transparent, the rest opaque RGB
        for (int j = 0; j < paletteSize / 3; j++) {
          // Example: bytes 16, 32 and 48 at entry 1 give 0xFF102030, while entry 0 keeps alpha 0.
          palette[j] = ((j > 0) ? -16777216 : 0);
          palette[j] |= ((paletteData[(j * 3)] & 255) << 16 & 16711680);
          palette[j] |= ((paletteData[(j * 3 + 1)] & 255) << 8 & 65280);
          palette[j] |= (paletteData[(j * 3 + 2)] & 255 & 255);
        }

        for (int j = 0; j < glyphCountInFont; j++) {
          // Stored widths include one column of advance, so the image is one pixel narrower than
          // the width used for layout.
          byte[] pixels = new byte[glyphHeight[i] * (glyphWidths[i][j] - 1)];
          stream.read(pixels);
          glyphImages[i][j] = createTileImage(glyphWidths[i][j] - 1, glyphHeight[i], (byte) 0, pixels, palette, true);
        }
        short altCount;
        if ((altCount = stream.readShort()) != 0) {
          altImages[i] = new Image[altCount];
          altWidths[i] = new byte[altCount];
          altHeights[i] = new byte[altCount];
          short altPaletteSize = stream.readShort();
          for (int j = 0; j < altCount; j++) {
            altWidths[i][j] = stream.readByte();
            altHeights[i][j] = stream.readByte();
          }

          int[] altPalette = new int[altPaletteSize / 3];
          byte[] altPaletteData = new byte[altPaletteSize];
          stream.read(altPaletteData);
          for (int j = 0; j < altPaletteSize / 3; j++) {
            altPalette[j] = ((j > 0) ? -16777216 : 0);
            altPalette[j] |= ((altPaletteData[(j * 3)] & 255) << 16 & 16711680);
            altPalette[j] |= ((altPaletteData[(j * 3 + 1)] & 255) << 8 & 65280);
            altPalette[j] |= (altPaletteData[(j * 3 + 2)] & 255 & 255);
          }

          for (int j = 0; j < altCount; j++) {
            byte[] pixels = new byte[altWidths[i][j] * altHeights[i][j]];
            stream.read(pixels);
            altImages[i][j] = createTileImage(altWidths[i][j], altHeights[i][j], (byte) 0, pixels, altPalette, true);
          }
        } else {
          altImages[i] = null;
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Per font: the glyph character table, then the composed characters with their base glyph,
   * accent image and accent offset. Then, per bank, a name and a kind are read and the bank body
   * is read past; only the bank count is kept, and it sizes the per-bank tables.
   */
  private static void readText(DataInputStream stream) {
    try {
      glyphYOffsets = new short[fontCount];
      glyphChars = new char[fontCount][];
      altChars = new char[fontCount][];
      altGlyphs = new byte[fontCount][][];
      altDx = new byte[fontCount][];
      altDy = new byte[fontCount][];
      for (int i = 0; i < fontCount; i++) {
        int n = stream.readInt();
        glyphChars[i] = new char[n];
        // Character tables are stored xor-ed with their index
        for (int j = 0; j < n; j++) {
          // Example: a stored value of 67 at index 2 gives 65.
          glyphChars[i][j] = (char)(stream.readChar() ^ j);
        }

        byte altCount = stream.readByte();
        altChars[i] = new char[altCount];
        altGlyphs[i] = new byte[altCount][2];
        altDx[i] = new byte[altCount];
        altDy[i] = new byte[altCount];
        for (int j = 0; j < altCount; j++) {
          altChars[i][j] = (char)(stream.readChar() ^ j);
          altGlyphs[i][j][0] = stream.readByte();
          altGlyphs[i][j][1] = stream.readByte();
          altDx[i][j] = stream.readByte();
          altDy[i][j] = stream.readByte();
        }
      }

      bankCount = stream.readByte();
      for (int i = 0; i < bankCount; i++) {
        // The bank name is read and discarded.
        new StringBuffer(stream.readUTF());
        byte kind = stream.readByte();
        if ((kind != 0) && (kind != 1)) {
          stream.readByte();
          int n = stream.readInt();
          for (int j = 0; j < n; j++) {
            stream.skipBytes(stream.readInt());
          }
        } else {
          stream.readUTF();
        }
      }

      glyphSets = new byte[bankCount][];
      glyphData = new byte[bankCount][][][];
    } catch (Exception e) {  }
  }

  /**
   * Reads one bank's item table: a name, the item count, then a kind byte per item. Kind 2 or more
   * uses font kind-2 and is followed by a skipped byte and a line count with length-prefixed
   * lines. A negative kind skips an int and sets font -kind-2 without reading lines; kinds 0 and 1
   * carry nothing.
   */
  private static void readItemTable(DataInputStream stream, int bank) {
    if (bank >= bankCount)
    {
      return;
    }
    try {
      new StringBuffer(stream.readUTF());
      int n = stream.readInt();
      glyphSets[bank] = new byte[n];
      glyphData[bank] = new byte[n][][];
      for (int i = 0; i < n; i+=1) {
        byte kind;
        if ((kind = stream.readByte()) < 0) {
          stream.readInt();
          glyphSets[bank][i] = (byte)(-kind - 2);
          kind = 1;
        }
        if ((kind != 0) && (kind != 1)) {
          glyphSets[bank][i] = (byte)(kind - 2);
          stream.readByte();
          int lines = stream.readInt();
          glyphData[bank][i] = new byte[lines][];
          for (int line = 0; line < lines; line++) {
            int length = stream.readInt();
            glyphData[bank][i][line] = new byte[length];
            stream.read(glyphData[bank][i][line]);
          }
        }
      }
    } catch (Exception e) {  }
  }

  /**
   * Ignores banks past bankCount and keeps the current one.
   */
  private static void setCurrentBank(int i) {
    if (i >= bankCount) {
      return;
    }
    currentBank = i;
  }

  // Negative glyph codes refer to composed glyphs: a base glyph plus an accent image.
  private static void drawGlyphSequence(int itemId, int line, int x, int y, Graphics g, int bankId) {
    // Draws one line of an item glyph by glyph, with x and y as the top-left. Each glyph is drawn
    // i pixels left of the running x, so the effective advance is width+spacing-1, the same step
    // measureSequence uses.
    byte setId = glyphSets[bankId][itemId];
    byte spacing = glyphSpacing[setId];
    int length = glyphData[bankId][itemId][line].length;
    for (int i = 0; i < length; ++i) {
      byte code;
      byte width;
      if ((code = glyphData[bankId][itemId][line][i]) < 0) {
        int index = -code - 1;
        g.drawImage(glyphImages[setId][altGlyphs[setId][index][0]], x - i, y, 20);
        g.drawImage(altImages[setId][altGlyphs[setId][index][1]], x - i + altDx[setId][index], y + altDy[setId][index], 20);
        width = glyphWidths[setId][altGlyphs[setId][index][0]];
      }
      else {
        g.drawImage(glyphImages[setId][code], x - i, y, 20);
        width = glyphWidths[setId][code];
      }
      x += width + spacing;
    }
  }

  /**
   * Draws an item in the current bank.
   */
  public static void drawGlyphRow(int itemId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g, int anchor) {
    drawGlyphRowInBank(itemId, x, y, clipX, clipY, clipWidth, clipHeight, g, anchor, currentBank);
  }

  /**
   * Lays out all lines of an item inside the clip rectangle. The anchor bits follow the Graphics
   * constants HCENTER 1, VCENTER 2, RIGHT 8 and BOTTOM 32, and lines not fully inside the clip
   * (with one gap of slack) are skipped. Example: three lines of 10 pixels plus gap 1 in a
   * 100-pixel clip are vertically centred at clipY+33.
   */
  private static void drawGlyphRowInBank(int itemId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g, int anchor, int bankId) {
    byte setId = glyphSets[bankId][itemId];
    int lines = glyphData[bankId][itemId].length;
    int lineHeight = glyphHeight[setId] + glyphGap[setId];
    if ((anchor & 2) > 0) {
      y = clipY + (clipHeight - lineHeight * lines >> 1);
    }
    else if ((anchor & 0x20) > 0) {
      y = clipY + clipHeight - lineHeight * lines;
    }
    for (int line = 0; line < lines; ++line) {
      int lineX;
      if ((anchor & 0x8) > 0) {
        lineX = clipX + clipWidth - measureSequence(itemId, line, bankId);
      }
      else if ((anchor & 0x1) > 0) {
        lineX = clipX + (clipWidth - measureSequence(itemId, line, bankId) >> 1);
      }
      else {
        lineX = x;
      }
      if (y >= clipY && y + lineHeight <= clipY + clipHeight + glyphGap[setId]) {
        drawGlyphSequence(itemId, line, lineX, y, g, bankId);
      }
      y += lineHeight;
    }
  }

  // Converts textBuffer into glyph codes of the given font and returns its width.
  private static int layoutText(final int font) {
    // Leaves glyphIndexes, glyphCount and glyphFont describing the text for drawText, so no other
    // text may be laid out in between. Each character is found by binary search in glyphChars,
    // then in altChars; a character found in neither adds no glyph but still adds spacing-1 to the
    // width. At most 32 glyphs are kept.
    glyphFont = (byte)font;
    glyphCount = 0;
    final int spacing = glyphSpacing[font] - 1;
    int totalWidth = 0;
    final int length;
    if ((length = textBuffer.length()) <= 0) {
      return 0;
    }
    final char[] chars = new char[length];
    textBuffer.getChars(0, length, chars, 0);
    for (int j = 0; j < length; ++j) {
      boolean missing = true;
      final char ch = chars[j];
      byte width = 0;
      int low = 0;
      int high = glyphChars[font].length - 1;
      // Characters above the last table entry skip straight to the composed table.
      if (ch <= glyphChars[font][high]) {
        while (high - low >= 0) {
          final int mid = high + low >> 1;
          final char midCh;
          if ((midCh = glyphChars[font][mid]) == ch) {
            missing = false;
            glyphIndexes[glyphCount++] = (byte)mid;
            width = glyphWidths[font][mid];
            break;
          }
          if (ch < midCh) {
            high = mid - 1;
          }
          else {
            low = mid + 1;
          }
        }
      }
      if (missing) {
        int altLow = 0;
        int altHigh = altChars[font].length - 1;
        while (altHigh - altLow >= 0) {
          final int altMid = altHigh + altLow >> 1;
          final char altMidCh;
          if ((altMidCh = altChars[font][altMid]) == ch) {
            final byte baseGlyph = altGlyphs[font][altMid][0];
            glyphIndexes[glyphCount++] = (byte)(-altMid - 1);
            width = glyphWidths[font][baseGlyph];
            break;
          }
          if (ch < altMidCh) {
            altHigh = altMid - 1;
          }
          else {
            altLow = altMid + 1;
          }
        }
      }
      totalWidth += width + spacing;
      if (glyphCount >= 32) break;
    }
    // The last glyph's spacing is taken back. Example with spacing -1: widths 6, 7 and 5 give
    // (4+5+3)+2 = 14.
    return totalWidth - spacing;
  }

  /**
   * Draws an optional prefix item, free text and an optional suffix item on one line, using the
   * same anchor bits as drawGlyphRowInBank, and returns the total width. An itemId or suffixId of
   * 0 or below is left out. The text part uses the glyph state from the layoutText call made just
   * above.
   */
  public static int drawText(int itemId, String text, int suffixId, int font, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g, int anchor) {
    int total = 0;
    int prefixWidth = 0;
    int textEnd = 0;
    if (itemId > 0) {
      prefixWidth = total = 0 + measureSequence(itemId, 0, currentBank);
      textEnd = total;
    }
    if (text != null) {
      textBuffer.setLength(0);
      textBuffer.append(text);
      textEnd = total += layoutText(font);
    }
    if (suffixId > 0) {
      total += measureSequence(suffixId, 0, currentBank);
    }
    final int lineHeight = glyphHeight[font] + glyphGap[font];
    int startX;
    if ((anchor & 0x8) > 0) {
      startX = clipX + clipWidth - total;
    }
    else if ((anchor & 0x1) > 0) {
      startX = clipX + (clipWidth - total >> 1);
    }
    else {
      startX = x;
    }
    if ((anchor & 0x2) > 0) {
      y = clipY + (clipHeight - lineHeight >> 1);
    }
    else if ((anchor & 0x20) > 0) {
      y = clipY + clipHeight - lineHeight;
    }
    // The line is drawn only when it fits the clip vertically, with one line gap of slack; the
    // width is returned either way.
    if (y >= clipY && y + lineHeight <= clipY + clipHeight + glyphGap[font]) {
      if (itemId > 0) {
        drawGlyphSequence(itemId, 0, startX, y, g, currentBank);
      }
      if (text != null) {
        int glyphX = startX + prefixWidth;
        int glyphY = y + glyphYOffsets[glyphFont];
        for (int i = 0; i < glyphCount; i++) {
          byte code;
          byte width;
          if ((code = glyphIndexes[i]) < 0) {
            final int index = -code - 1;
            g.drawImage(glyphImages[glyphFont][altGlyphs[glyphFont][index][0]], glyphX - i, glyphY, 20);
            g.drawImage(altImages[glyphFont][altGlyphs[glyphFont][index][1]], glyphX - i + altDx[glyphFont][index], glyphY + altDy[glyphFont][index], 20);
            width = glyphWidths[glyphFont][altGlyphs[glyphFont][index][0]];
          }
          else {
            g.drawImage(glyphImages[glyphFont][code], glyphX - i, glyphY, 20);
            width = glyphWidths[glyphFont][code];
          }
          glyphX += width + glyphSpacing[glyphFont];
        }
      }
      if (suffixId > 0) {
        drawGlyphSequence(suffixId, 0, startX + textEnd, y, g, currentBank);
      }
    }
    return total;
  }

  /**
   * Width of an optional item prefix (itemId of 0 or more) plus the text; it overwrites the
   * layoutText state that drawText uses.
   */
  private static int measureText(int itemId, final String text, final int font) {
    textBuffer.setLength(0);
    textBuffer.append(text);
    int prefixWidth = 0;
    if (itemId >= 0) {
      prefixWidth = 0 + measureSequence(itemId, 0, currentBank);
    }
    return prefixWidth + layoutText(font);
  }

  /**
   * Width of one line of an item: each glyph counts width+spacing-1 and the last glyph's spacing
   * is taken back, matching drawGlyphSequence. Composed glyphs count as their base glyph.
   */
  private static int measureSequence(final int itemId, final int line, final int bankId) {
    final byte setId = glyphSets[bankId][itemId];
    final byte spacing = glyphSpacing[setId];
    final int count = glyphData[bankId][itemId][line].length;
    int width = 0;
    for (int i = count - 1; i >= 0; --i) {
      byte code;
      byte glyphWidth;
      if ((code = glyphData[bankId][itemId][line][i]) < 0) {
        final byte base = altGlyphs[setId][-code - 1][0];
        glyphWidth = glyphWidths[setId][base];
      }
      else {
        glyphWidth = glyphWidths[setId][code];
      }
      width += glyphWidth + spacing - 1;
    }
    return width - spacing + 1;
  }

  /**
   * Returns a height: the number of lines times the glyph height, plus the gaps between lines.
   * Example: 3 lines at height 10 with gap 1 give 32. Plain-text ids count as one line of their
   * font, and an item with no lines gives 0.
   */
  public static int itemHeight(final int itemId) {
    if (itemId >= 10000) {
      return glyphHeight[textFonts[itemId - 10000]];
    }
    final byte setId = glyphSets[currentBank][itemId];
    int lines;
    if ((lines = glyphData[currentBank][itemId].length) > 0) {
      return lines * glyphHeight[setId] + (lines - 1) * glyphGap[setId];
    }
    return 0;
  }

  /**
   * Same width rule as measureSequence, applied to a raw glyph-code array in a given font.
   */
  private static int measureBytes(final byte[] codes, final int font, final int spacing) {
    int width = 0;
    for (int i = codes.length - 1; i >= 0; --i) {
      byte glyphWidth;
      if (codes[i] < 0) {
        final int altIndex = -codes[i] - 1;
        final byte baseGlyph = altGlyphs[font][altIndex][0];
        glyphWidth = glyphWidths[font][baseGlyph];
      }
      else {
        glyphWidth = glyphWidths[font][codes[i]];
      }
      width += glyphWidth + spacing - 1;
    }
    return width - spacing + 1;
  }

  // Re-breaks the lines of a text item so that no line is wider than maxWidth, splitting at spaces.
  public static void wrapText(final int itemId, final int maxWidth, final int bank) {
    // Finds the glyph index of the space character, or -1 when the font has none.
    final byte setId = glyphSets[bank][itemId];
    byte space;
    int index = 0;
    while (true) {
      if (index >= glyphChars[setId].length) {
        space = -1;
        break;
      }
      if (glyphChars[setId][index] == ' ') {
        space = (byte)index;
        break;
      }
      index++;
    }
    final int length = glyphData[bank][itemId].length;
    final byte spacing = glyphSpacing[setId];
    final byte[] spaceCode = new byte[1];
    spaceCode[0] = space;
    final int spaceWidth = measureBytes(spaceCode, setId, spacing);
    final Vector vector = new Vector();
    for (int line = 0; line < length; line++) {
      // Lines that already fit are kept, and a line with a single word is kept even when it is too
      // wide.
      if (measureBytes(glyphData[bank][itemId][line], setId, spacing) <= maxWidth) {
        vector.addElement(glyphData[bank][itemId][line]);
      }
      else {
        final byte[][] splitBytes;
        final int wordCount;
        if ((wordCount = (splitBytes = splitBytes(glyphData[bank][itemId][line], space)).length) == 1) {
          vector.addElement(glyphData[bank][itemId][line]);
        }
        else {
          // Greedy fill: a word joins the current line when the two widths plus a space fit.
          // Example: with a limit of 100, words 40, 30 and 50 wide and a space of 3, 40+30+3 = 73
          // fits but 73+50+3 = 126 does not, so the first two words make one line and the third
          // starts another.
          byte[] currentLine = splitBytes[0];
          for (int i = 1; i < wordCount; ++i) {
            if (measureBytes(currentLine, setId, spacing) + measureBytes(splitBytes[i], setId, spacing) + spaceWidth <= maxWidth) {
              final byte[] joined = new byte[currentLine.length + splitBytes[i].length + 1];
              System.arraycopy(currentLine, 0, joined, 0, currentLine.length);
              joined[currentLine.length] = space;
              System.arraycopy(splitBytes[i], 0, joined, currentLine.length + 1, splitBytes[i].length);
              currentLine = new byte[joined.length];
              System.arraycopy(joined, 0, currentLine, 0, joined.length);
            }
            else {
              vector.addElement(currentLine);
              currentLine = splitBytes[i];
            }
          }
          if (currentLine.length > 0) {
            vector.addElement(currentLine);
          }
        }
      }
    }
    // The item's line list is replaced for this bank, so itemHeight and every later height change
    // with it.
    glyphData[bank][itemId] = null;
    glyphData[bank][itemId] = new byte[vector.size()][];
    for (int j = vector.size() - 1; j >= 0; --j) {
      glyphData[bank][itemId][j] = (byte[]) vector.elementAt(j);
    }
  }

  /**
   * Splits a glyph-code array after each word: a cut is made at the first separator that follows a
   * run of other codes, and at the end when the array does not end in a separator. Separator codes
   * stay at the start of the next piece, and trailing separators are dropped. Example: codes a b _
   * c d split into [a b] and [_ c d].
   */
  private static byte[][] splitBytes(final byte[] data, final byte separator) {
    final Vector vector = new Vector();
    boolean inWord = false;
    final int length = data.length;
    for (int i = 0; i < length; ++i) {
      if (data[i] != separator) {
        inWord = true;
      }
      else {
        if (inWord && data[i] == separator) {
          vector.addElement(new Integer(i));
        }
        inWord = false;
      }
    }
    if (length > 0 && data[length - 1] != separator) {
      vector.addElement(new Integer(length));
    }
    final int size;
    final byte[][] pieces = new byte[size = vector.size()][];
    int start = 0;
    for (int k = 0; k < size; ++k) {
      final int end = ((Integer)vector.elementAt(k)).intValue();
      final int partLength = end - start;
      pieces[k] = new byte[partLength];
      System.arraycopy(data, start, pieces[k], 0, partLength);
      start = end;
    }
    return pieces;
  }
}
