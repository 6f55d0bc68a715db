/*
 * Runs an animated creature screen as numbered modes, along with a 3x3 picker and an editable list
 * of chapters. The key handlers map raw codes to actions 700–705, and then either change mode or
 * adjust shared static state. tick advances frameTick and the current animation, and nextState
 * chains the modes: 1→0→10, 10⇄20, 10→25→30, 30⇄40, and 100→105→resume. paint reads the same
 * statics to draw the backdrop, the sprite at its fixed-point offset, and the text panel. The
 * history arrays hold up to ten chapters of up to ten lines each. They are mirrored into GameMain
 * menu nodes 14, 20 and 21 and are stored with the player name through the Data streams. All state
 * is static, and the constructor must have run initHistory before any history method touches the
 * buffers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {

   /**
    * One generator serves item picks, animation choices and the jitter drawn in paint, so every
    * repaint also advances the random sequence.
    */
   public static final Random rng = new Random();
   /**
    * The mapped action from the last onKeyPressed. In mode 25 it stays 700 from the key that
    * entered the mode and acts as the "still pressed" flag that tickFrame reads until clearPending
    * runs.
    */
   public static int pendingAction = 0;
   /**
    * Set by onSoftKey. Each key handler zeroes the other handler's field, so at most one of the
    * two is non-zero after a handler returns.
    */
   private static int pendingKey = 0;
   /**
    * Ticks since the last setMode. Mode 25 overwrites it every tick with 0 (action held) or 20
    * (released) so that updateMotion can branch on frameTick == 0 versus frameTick >= 2.
    */
   private static int frameTick = 0;
   /**
    * Content slot 0–4 whose texts the panels show. enterLevel collapses every level from 4 up into
    * slot 4.
    */
   private static int slot;
   /**
    * Current state: 0, 1, 10, 20, 25, 30 and 40 animate the creature, 100 is the picker grid, and
    * 105 commits the picker choice.
    */
   private static int mode;
   /**
    * Raised when mode 1 is entered, so mode 10 wraps its prompt text only on its first entry after
    * mode 1 and not on each return from mode 20 or 30.
    */
   private static boolean startPending = true;
   /**
    * Raised when mode 1 or mode 25 is entered, so the next mode 30 wraps the freshly picked item
    * once.
    */
   private static boolean pendingLoad = true;
   /**
    * Number of consecutive ticks with the action held in mode 25. Past 160 the shake is stopped as
    * if released.
    */
   private static int counter;
   /**
    * Stays null when loading fails, and paint then skips it.
    */
   public static Image backdrop;
   /**
    * The initial 6 is replaced on every paintFrame by the width of sprite 11 in bank 0.
    */
   private static int borderWidth = 6;
   /**
    * Inner panel height in pixels. updateItemHeight never leaves it below 72.
    */
   private static int panelHeight = 72;
   // positions and velocities are fixed-point values (shifted by 7 bits when drawn)
   private static int offsetX;
   /**
    * Ranges from 0 to 21760. For example, (8320 + 0) >> 7 = 65 and (8320 + 21760) >> 7 = 235 on
    * the 300-pixel-high screen.
    */
   private static int offsetY;
   /**
    * Velocities are added to the offsets only in mode 25, once per tick.
    */
   private static int velocityX;
   private static int velocityY;
   /**
    * frameId is the sprite animation passed to SpriteRenderer.drawFrame in bank 1. frameStep is the frame
    * within it, and a -1 from SpriteRenderer.advanceFrame is treated as the animation having ended.
    */
   private static int frameId;
   private static int frameStep;
   /**
    * animIndex selects a row of animSequences, phase is 0 (intro), 1 (loop) or 2 (outro), and
    * delay counts down the ticks left in phase 1.
    */
   private static int animIndex;
   private static int delay;
   private static int phase;
   /**
    * Movement state 0–11 used in mode 25, and also the index into frameIds and frameFlags. It
    * survives mode changes: while it is 10, resetMotion parks the sprite at the corner and
    * prepareStep picks animation 2.
    */
   private static int variant;
   // each sequence holds an intro, a looping and an outro animation; -1 skips a part
   private static int[][] animSequences = new int[][]{
      {-1, 0, -1}, {-1, 17, -1}, {-1, 13, -1}, {18, 19, 20}, {21, 22, 23}, {24, 25, 26}, {27, 28, 29}, {30, 31, 32}, {33, 34, 35}, {36, 37, 38}, {39, 40, 41}, {42, 43, 44}, {45, 46, 47}, {19, -1, 20}, {22, -1, 23}, {25, -1, 26},
      {28, -1, 29}, {31, -1, 32}, {34, -1, 35}, {37, -1, 38}, {40, -1, 41}, {43, -1, 44}, {46, -1, 47}
   };
   /**
    * Taken from frameFlags for each variant. updateMotion passes it to advanceFrame as 0 when true
    * and 1 when false.
    */
   private static boolean looping;
   /**
    * frameIds and frameFlags are parallel tables with one entry per variant, twelve each, so
    * variant must stay within 0..11.
    */
   private static int[] frameIds = new int[]{1, 48, 8, 11, 6, 7, 4, 5, 2, 3, 12, 14};
   private static boolean[] frameFlags = new boolean[]{false, false, true, false, true, false, true, false, true, false, false, false};
   /**
    * Counts passes through the middle of the screen. chooseNextVariant switches direction only
    * once this reaches 3.
    */
   private static int passCount = 0;
   /**
    * Picker cell committed in mode 105, and also written and read by writeState and readState.
    */
   public static int savedIndex;
   /**
    * Nine cells arranged as a 3x3 grid. The cursor arithmetic in onKeyPressed depends on the row
    * width of 3.
    */
   private static int cellCount = 9;
   public static int cursor;
   /**
    * Index into slotItems[slot], chosen by the weighted roll in nextState when leaving mode 25.
    */
   private static int itemIndex = 0;
   /**
    * Always 4 built-in slots plus the number of chapters, so every chapter loop runs to
    * historyLength - 4, with at most 10 rows.
    */
   private static int historyLength = 4;
   /**
    * Per-slot text ids: label ids name the list entries in registerHistoryList, and prompt ids
    * give the mode 10 prompt. Slot 4 uses 10000 in both.
    */
   private static int[] labelIds = new int[5];
   private static int[] promptIds = new int[5];
   /**
    * Up to 50 item ids per slot, stored in order: primary group, then secondary, then tertiary.
    */
   private static int[][] slotItems = new int[5][50];
   private static int[] slotTotal = new int[5];
   /**
    * The chance arrays are cumulative thresholds compared with a roll of 0..99. A value of 100
    * makes the primary group take every roll, and -1 means a group is never reached by its
    * threshold.
    */
   private static int[] primaryCount = new int[5];
   private static int[] primaryChance = new int[5];
   private static int[] secondaryCount = new int[5];
   private static int[] secondaryChance = new int[5];
   private static int[] tertiaryCount = new int[5];
   private static int[] tertiaryChance = new int[5];
   /**
    * Chapter whose lines were last laid out by registerChapterList.
    */
   public static int currentChapter;
   public static int lineIndex;
   /**
    * History row shown when slot is 4, equal to the level passed to enterLevel minus 4.
    */
   private static int chapterIndex;
   /**
    * Number of valid lines in each chapter row, from 0 to 10.
    */
   private static int[] historyCounts = new int[10];
   /**
    * Buffers are allocated once in initHistory and then rewritten in place with setLength(0) and
    * append, so the shifts below copy text instead of swapping references.
    */
   public static StringBuffer[][] historyLines = new StringBuffer[10][10];
   public static StringBuffer[] historyTitles = new StringBuffer[10];
   public static String playerName = "";
   public static int backdropId;
   public static int scrollingFlag;

   /**
    * The midlet argument is not stored. The constructor resets the counters and allocates every
    * history buffer.
    */
   public GameView(AppMidlet midlet) {
      resetState();
      initHistory();
   }

   /**
    * Folds raw codes 299–305 into actions 700–705, with both 299 and 304 giving 700. Any other
    * code is returned unchanged, falls to the default branches of the mode switches, and so does
    * nothing.
    */
   private static int mapKey(int key) {
      switch(key) {
      case 299:
      case 304:
         return 700;
      case 300:
         return 701;
      case 301:
         return 702;
      case 302:
         return 703;
      case 303:
         return 704;
      case 305:
         return 705;
      default:
         return key;
      }
   }

   public static void clearPending() {
      pendingAction = 0;
      pendingKey = 0;
   }

   public static void onKeyPressed(int key) {
      pendingAction = mapKey(key);
      // Action 705 is handled before the mode dispatch. In the picker it resumes, in mode 105 it
      // is ignored so the commit can finish, and everywhere else it opens the main menu.
      if(pendingAction == 705) {
         if(mode == 100) {
            GameMain.resumeFromPause();
         } else if(mode != 105) {
            GameMain.openMainMenu();
         }

         clearPending();
      } else if(pendingAction != 0) {
         switch(mode) {
         case 0:
            switch(pendingAction) {
            case 700:
               // A negative delay ends any loop phase at the next update, and an intro still
               // playing jumps directly to the outro, whose end leads through endAnimation to mode
               // 10.
               delay = -1;
               pendingAction = 0;
               if(phase == 0) {
                  phase = 2;
                  frameId = animSequences[animIndex][phase];
                  frameStep = 0;
               }
               break;
            default:
               break;
            }
            break;
         case 10:
            switch(pendingAction) {
            case 0:
               break;
            case 700:
               // Any other key only restarts the 160-tick idle loop, which keeps mode 10 from
               // timing out into mode 20.
               delay = 160;
               setMode(25);
               break;
            default:
               delay = 160;
            }
            break;
         case 20:
            switch(pendingAction) {
            case 0:
               break;
            default:
               // A key during the loop phase cuts the loop short: the next updateMotion sees delay
               // < 0 and moves to the outro.
               if(phase == 1) {
                  delay = -1;
               }
            }
            break;
         case 30:
            switch(pendingAction) {
            case 0:
               break;
            case 700:
               delay = 160;
               setMode(10);
               break;
            default:
               delay = 160;
            }
            break;
         case 40:
            switch(pendingAction) {
            case 0:
               break;
            default:
               if(phase == 1) {
                  delay = -1;
               }
            }
            break;
         case 100:
            switch(pendingAction) {
            case 700:
               // Confirming the cell that is already saved resumes without saving. Any other cell
               // goes through mode 105, which applies and stores the choice.
               if(cursor == savedIndex) {
                  GameMain.resumeFromPause();
                  clearPending();
               } else {
                  nextState();
               }
               break;
            case 701:
               // Moving up wraps to the bottom row. For example, cursor 1 becomes -2, then 9 - 2 =
               // 7.
               cursor -= 3;
               if(cursor < 0) {
                  cursor = cellCount + cursor;
               }
               clearPending();
               break;
            case 702:
               // Moving down wraps to the top row. For example, cursor 7 becomes 10, then 10 - 9 =
               // 1.
               cursor += 3;
               if(cursor >= cellCount) {
                  cursor -= cellCount;
               }
               clearPending();
               break;
            case 703:
               // Moving left from column 0 wraps to column 2 of the same row. For example, 3
               // becomes 5, clamped to 8 if the result runs past the last cell.
               if(cursor % 3 == 0) {
                  cursor += 2;
                  if(cursor >= cellCount) {
                     cursor = cellCount - 1;
                  }
               } else {
                  --cursor;
               }
               clearPending();
               break;
            case 704:
               // Moving right from column 2 wraps to column 0 of the same row. For example, 5
               // becomes 3.
               if(cursor % 3 == 2) {
                  cursor -= 2;
                  if(cursor < 0) {
                     cursor = 0;
                  }
               } else {
                  ++cursor;
               }
               clearPending();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         pendingKey = 0;
      }

   }

   public static void onSoftKey(int key) {
      pendingKey = mapKey(key);
      if(pendingKey != 0) {
         switch(mode) {
         case 25:
            if(pendingKey == 700) {
               // A 700 soft key in mode 25 stops the shake. counter goes to 0, and frameTick = 20
               // makes updateMotion take its settling branches.
               counter = 0;
               frameTick = 20;
               clearPending();
            }
            break;
         default:
            break;
         }

         pendingAction = 0;
      }

   }

   public static void tick() {
      tickFrame();
   }

   /**
    * Levels 0–3 use the tables from initSlotTables. A higher level builds slot 4 from a chapter:
    * level 6 gives chapterIndex 2, with one 10000 entry per stored line, all in the primary group.
    */
   public static void enterLevel(int level) {
      slot = level;
      if(level >= 4) {
         chapterIndex = slot - 4;
         labelIds[4] = 10000;
         promptIds[4] = 10000;
         slotTotal[4] = historyCounts[chapterIndex];
         primaryCount[4] = slotTotal[4];
         primaryChance[4] = 100;
         secondaryCount[4] = 0;
         secondaryChance[4] = -1;
         tertiaryCount[4] = 0;
         tertiaryChance[4] = -1;
         int next = 0;

         for(int i = 0; i < primaryCount[4]; ++i) {
            slotItems[4][next++] = 10000;
         }

         slot = 4;
      }

      setMode(1);
   }

   /**
    * Every mode change restarts frameTick and recentres the sprite before the mode's own setup
    * runs.
    */
   private static void setMode(int newMode) {
      mode = newMode;
      frameTick = 0;
      resetMotion();
      switch(mode) {
      case 0:
         clearPending();
         break;
      case 1:
         // Resetting variant to 0 drops the corner parking left by variant 10, so the intro starts
         // from the centre.
         variant = 0;
         startPending = true;
         pendingLoad = true;
         resetMotion();
         prepareStep();
         clearPending();
         break;
      case 10:
         clearPending();
         if(startPending) {
            wrapItem(promptIds[slot]);
            startPending = false;
         }

         // The prompt is wrapped before the panel height is measured, and the height is measured
         // before the idle animation starts.
         updateItemHeight();
         prepareStep();
         break;
      case 20:
         clearPending();
         prepareStep();
         break;
      case 25:
         // Entering mode 25 also runs one tickFrame at once. Because pendingAction is still 700
         // from the entering key, counter starts at 1 and frameTick at 0.
         passCount = 0;
         counter = 0;
         pendingLoad = true;
         prepareStep();
         tickFrame();
         break;
      case 30:
         clearPending();
         if(pendingLoad) {
            wrapItem(slotItems[slot][itemIndex]);
            pendingLoad = false;
         }

         updateItemHeight();
         prepareStep();
         break;
      case 40:
         clearPending();
         prepareStep();
         break;
      case 100:
         clearPending();
         break;
      case 105:
         clearPending();
         break;
      default:
         break;
      }

   }

   private static void tickFrame() {
      ++frameTick;
      switch(mode) {
      case 0:
         updateMotion();
         break;
      case 1:
         // The intro mode lasts seven ticks regardless of where its animation is. The wipe in
         // paint grows over the same seven ticks.
         if(frameTick > 7) {
            clearPending();
            nextState();
         }

         return;
      case 10:
         updateMotion();
         break;
      case 20:
         updateMotion();
         break;
      case 25:
         // While the action is held, each tick vibrates, keeps frameTick at 0 and counts up. Any
         // other pending value ends the hold by forcing frameTick to 20.
         switch(pendingAction) {
         case 700:
            GameMain.vibrate();
            frameTick = 0;
            ++counter;
            break;
         default:
            counter = 0;
            frameTick = 20;
            clearPending();
         }

         updateMotion();
         if(counter > 160) {
            counter = 0;
            frameTick = 20;
            clearPending();
            return;
         }
         break;
      case 30:
         updateMotion();
         break;
      case 40:
         updateMotion();
         break;
      case 100:
         break;
      case 105:
         // The commit is spread over ticks 2, 3 and 4 after setMode: first apply the cell and
         // reload sprites, then call GameMain.saveSettings, then resume. Because frameTick only
         // increases here, each stage runs exactly once.
         if(frameTick == 2) {
            setSavedSelection(cursor, false);
         }

         if(frameTick == 3) {
            GameMain.saveSettings();
         }

         if(frameTick == 4) {
            nextState();
         }
         break;
      default:
         break;
      }

   }

   private static void nextState() {
      switch(mode) {
      case 0:
         setMode(10);
         break;
      case 1:
         setMode(0);
         break;
      case 10:
         setMode(20);
         break;
      case 20:
         setMode(10);
         break;
      case 25:
         // pick an item from one of the three weighted groups of the slot
         int primary = primaryCount[slot];
         int secondary = secondaryCount[slot];
         int tertiary = tertiaryCount[slot];
         int primaryLimit = primaryChance[slot];
         int secondaryLimit = secondaryChance[slot];
         // Math.abs of a remainder by 100 gives a roll of 0..99. For slot 0 (50/75), rolls 0–50
         // pick items 0–9, rolls 51–75 pick items 10–14, and rolls 76–99 pick items 15–19.
         int roll = Math.abs(rng.nextInt() % 100);
         if(roll <= primaryLimit) {
            itemIndex = Math.abs(rng.nextInt() % primary);
         } else if(roll <= secondaryLimit) {
            itemIndex = primary + Math.abs(rng.nextInt() % secondary);
         } else {
            itemIndex = primary + secondary + Math.abs(rng.nextInt() % tertiary);
         }

         setMode(30);
         break;
      case 30:
         setMode(40);
         break;
      case 40:
         setMode(30);
         break;
      case 100:
         setMode(105);
         break;
      case 105:
         GameMain.resumeFromPause();
         mode = 100;
         clearPending();
         break;
      default:
         break;
      }

   }

   /**
    * Draws in three layers: the backdrop, then the creature or the picker, then the text panel and
    * soft keys, with the mode 1 wipe drawn over everything.
    */
   public static void paint(Graphics g) {
      g.setColor(0, 0, 0);
      // The whole 240x300 screen is cleared to black each frame, because the backdrop may be
      // missing or shifted.
      g.fillRect(0, 0, 240, 300);
      if(backdrop != null) {
         // In mode 25 the backdrop is offset in the direction of the current variant, and variant
         // 0 adds random jitter of up to ±9 pixels on each axis.
         if(mode == 25) {
            int shakeX = 0;
            int shakeY = 0;
            switch(variant) {
            case 0:
               shakeX = rng.nextInt() % 10;
               shakeY = rng.nextInt() % 10;
               break;
            case 2:
               shakeX = -1;
               break;
            case 3:
               shakeX = -5 - Math.abs(rng.nextInt() % 5);
               break;
            case 4:
               shakeX = 1;
               break;
            case 5:
               shakeX = 5 + Math.abs(rng.nextInt() % 5);
               break;
            case 6:
               shakeX = -1;
               shakeY = 1;
               break;
            case 7:
               shakeX = -5 - Math.abs(rng.nextInt() % 5);
               shakeY = 5 + Math.abs(rng.nextInt() % 5);
               break;
            case 8:
               shakeX = 1;
               shakeY = -1;
               break;
            case 9:
               shakeX = 5 + Math.abs(rng.nextInt() % 5);
               shakeY = -5 - Math.abs(rng.nextInt() % 5);
               break;
            default:
               break;
            }

            // Anchor 3 is Graphics.HCENTER | VCENTER, so 120,150 is the centre of the screen.
            g.drawImage(backdrop, 120 + shakeX, 150 + shakeY, 3);
         } else {
            g.drawImage(backdrop, 120, 150, 3);
         }
      }

      switch(mode) {
      case 0:
      case 1:
      case 10:
      case 20:
      case 25:
      case 30:
      case 40:
         // Addition binds before the shift, so this computes (8320 + offset) >> 7. The centre
         // offsets 7040 and 10880 map to 120 and 150.
         SpriteRenderer.drawFrame(1, frameId, frameStep, 8320 + offsetX >> 7, 8320 + offsetY >> 7, 0, g);
         break;
      case 100:
      case 105:
         switch(mode) {
         case 100:
            int column = 0;
            int row = 0;

            for(int i = 0; i < cellCount; ++i) {
               // (column - 1 << 1) * 33 places the columns at 54, 120 and 186 and the rows at 84,
               // 150 and 216. The selected cell shakes by a random -2..2 on each axis per frame.
               SpriteRenderer.drawFrame(1, i + 49, 0, 120 + (column - 1 << 1) * 33 + (i == cursor?rng.nextInt() % 3:0), 150 + (row - 1 << 1) * 33 + (i == cursor?rng.nextInt() % 3:0), 0, g);
               column += 1;
               if(column >= 3) {
                  column = 0;
                  row += 1;
               }
            }

            GameMain.paintSoftKeys(0, g);
            break;
         case 105:
            GameMain.paintSparks(frameTick, 4, 12, 150, 216, 15, g);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      switch(mode) {
      case 0:
         GameMain.paintSoftKeys(3, g);
         GameMain.paintSoftKeys(8, g);
         break;
      case 10:
         paintPanel(g);
         if(slot != 4) {
            GameMain.drawGlyphRow(promptIds[slot], 0, 0, 26, 26, 188, panelHeight, g, 3);
         } else {
            // The chapter title goes on the first line, followed by slot 1's prompt. The
            // block is centred vertically: with panelHeight 72, lineHeight 12 and 3 lines, top =
            // 26 + (72 - 36 >> 1) = 44.
            int font = GameMain.textFonts[1];
            int lineHeight = GameMain.glyphHeight[font] + GameMain.glyphGap[font];
            int textId = promptIds[1];
            int lines = 1 + GameMain.glyphData[GameMain.currentBank][textId].length;
            int top = 26 + (panelHeight - lineHeight * lines >> 1);
            GameMain.drawText(-1, historyTitles[chapterIndex].toString(), -1, GameMain.textFonts[1], 0, top, 26, 26, 188, panelHeight, g, 1);
            GameMain.drawGlyphRow(textId, 0, top + lineHeight, 26, 26, 188, panelHeight, g, 1);
         }

         GameMain.paintSoftKeys(3, g);
         GameMain.paintSoftKeys(8, g);
         break;
      case 25:
         GameMain.paintSoftKeys(8, g);
         break;
      case 30:
         paintPanel(g);
         // Slot 1 shows the player name as a first line above the picked item, using the same
         // vertical centring as the chapter prompt.
         if(slot == 1) {
            int font = GameMain.textFonts[1];
            int lineHeight = GameMain.glyphHeight[font] + GameMain.glyphGap[font];
            int textId = slotItems[slot][itemIndex];
            int lines = 1 + GameMain.glyphData[GameMain.currentBank][textId].length;
            int top = 26 + (panelHeight - lineHeight * lines >> 1);
            GameMain.drawText(-1, playerName, -1, GameMain.textFonts[1], 0, top, 26, 26, 188, panelHeight, g, 1);
            GameMain.drawGlyphRow(textId, 0, top + lineHeight, 26, 26, 188, panelHeight, g, 1);
         } else if(slot != 4) {
            GameMain.drawGlyphRow(slotItems[slot][itemIndex], 0, 0, 26, 26, 188, panelHeight, g, 3);
         } else {
            // Slot 4 items are the stored chapter lines themselves, drawn from the buffer instead
            // of by text id.
            GameMain.drawText(-1, historyLines[chapterIndex][itemIndex].toString(), -1, GameMain.textFonts[1], 0, 0, 26, 26, 188, panelHeight, g, 3);
         }

         GameMain.paintSoftKeys(3, g);
         GameMain.paintSoftKeys(8, g);
         break;
      default:
         break;
      }

      switch(mode) {
      case 1:
         // The wipe height is 300 * frameTick / 7 in integer maths, so tick 1 gives 42 and tick 7
         // gives the full 300.
         GameMain.paintBackground(0, 300 * frameTick / 7, true, g);
         break;
      default:
         break;
      }
   }

   private static void paintPanel(Graphics g) {
      paintFrame(26, 26, 188, panelHeight, true, g);
   }

   /**
    * Only height and showArrow take effect: the panel is always drawn at 26,26 with width 188,
    * framed by borderWidth-wide white strips, 2-pixel black edges and corner sprites 11–14.
    */
   public static void paintFrame(int x, int y, int width, int height, boolean showArrow, Graphics g) {
      borderWidth = SpriteRenderer.spriteWidths[0][11];
      g.setColor(255, 255, 255);
      g.fillRect(26, 26 - borderWidth, 188, height + 2 * borderWidth);
      g.fillRect(26 - borderWidth, 26, borderWidth, height);
      g.fillRect(214, 26, borderWidth, height);
      g.setColor(0);
      g.fillRect(26, 26 - borderWidth, 188, 2);
      g.fillRect(26, height + 26 + borderWidth - 2, 188, 2);
      g.fillRect(26 - borderWidth, 26, 2, height);
      g.fillRect(214 + borderWidth - 2, 26, 2, height);
      SpriteRenderer.drawSprite(0, 11, 26 - borderWidth, 26 - borderWidth, 0, g);
      SpriteRenderer.drawSprite(0, 12, 214, 26 - borderWidth, 0, g);
      SpriteRenderer.drawSprite(0, 13, 214, height + 26, 0, g);
      SpriteRenderer.drawSprite(0, 14, 26 - borderWidth, height + 26, 0, g);
      if(showArrow) {
         SpriteRenderer.drawSprite(0, 15, 214 - SpriteRenderer.spriteWidths[0][15], height + 26 + borderWidth - 2, 0, g);
      }

   }

   /**
    * The centre is 7040,10880, which maps to screen 120,150. Variant 10 instead parks the sprite
    * at 0,21760, the bottom-left point at 65,235.
    */
   private static void resetMotion() {
      if(variant == 10) {
         offsetX = 0;
         offsetY = 21760;
      } else {
         offsetX = 7040;
         offsetY = 10880;
      }

      velocityX = 0;
      velocityY = 0;
   }

   /**
    * Chooses the animation for the mode just entered. Mode 0 picks nothing, so the animation
    * started in mode 1 simply carries on.
    */
   private static void prepareStep() {
      int animation;
      switch(mode) {
      case 0:
         break;
      case 1:
         // Rows 13–22 of animSequences have no loop part, so these animations play their intro and
         // outro and then end.
         startAnimation(13 + Math.abs(rng.nextInt() % 10), 10000);
         break;
      case 10:
      case 30:
         if(variant == 10) {
            // One random value is drawn and discarded, so both branches advance rng by the same
            // amount.
            rng.nextInt();
            animation = 2;
         } else {
            animation = 0 + Math.abs(rng.nextInt() % 2);
         }

         startAnimation(animation, 160);
         break;
      case 20:
      case 40:
         if(variant == 10) {
            rng.nextInt();
            animation = 2;
         } else {
            animation = 3 + Math.abs(rng.nextInt() % 10);
         }

         startAnimation(animation, 800);
         break;
      case 25:
         if(variant == 10) {
            // A creature parked in the corner starts its shake by moving diagonally back out with
            // variant 8.
            setVariant(8);
         } else {
            chooseNextVariant(-1);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Variants 2, 4, 6 and 8 move the sprite; every other variant stands still. A step of 7042
    * takes x from the centre 7040 to -2 in one tick, and 10882 takes y from 10880 to 21762, which
    * is why the edge tests below allow a margin of 2.
    */
   private static void setVariant(int newVariant) {
      variant = newVariant;
      looping = frameFlags[variant];
      frameId = frameIds[variant];
      frameStep = 0;
      switch(variant) {
      case 0:
      case 11:
         resetMotion();
         break;
      case 2:
         velocityX = -7042;
         velocityY = 0;
         break;
      case 4:
         velocityX = 7042;
         velocityY = 0;
         break;
      case 6:
         velocityX = -7042;
         velocityY = 10882;
         break;
      case 8:
         velocityX = 7042;
         velocityY = -10882;
         break;
      default:
         velocityX = 0;
         velocityY = 0;
         break;
      }

   }

   /**
    * Skips the parts marked -1. For example, row 0 {-1, 0, -1} starts in phase 1 with frame 0, so
    * it plays only its loop for the given duration.
    */
   private static void startAnimation(int animation, int duration) {
      animIndex = animation;
      delay = duration;
      phase = 0;
      frameStep = 0;
      frameId = animSequences[animIndex][phase];
      if(frameId == -1) {
         ++phase;
         frameId = animSequences[animIndex][phase];
         if(frameId == -1) {
            ++phase;
            frameId = animSequences[animIndex][phase];
            if(frameId == -1) {
               System.out.println("BUG startFutrzakAnimation");
            }
         }
      }

   }

   /**
    * A from value of -1 restarts at a random variant 0, 2, 4, 6 or 8 with the pass count cleared.
    * Otherwise a new direction is chosen only once passCount has reached 3.
    */
   private static void chooseNextVariant(int from) {
      if(from == -1) {
         int start = Math.abs(rng.nextInt() % 5) * 2;
         resetMotion();
         setVariant(start);
         passCount = 0;
      }

      if(passCount == 3) {
         int next = from;
         switch(variant) {
         case 0:
            // From the centre variant the step is 2, 4, 6 or 8, wrapped below 10. For example,
            // with from 0 and a roll of 3, next = 0 + 2 * 4 = 8.
            if((next += 2 * (Math.abs(rng.nextInt() % 4) + 1)) >= 10) {
               next -= 10;
            }
            break;
         case 2:
            // Two rolls out of three continue into the diagonal variant 6, and the third returns
            // to the centre variant 0.
            switch(Math.abs(rng.nextInt() % 3)) {
            case 0:
               next = 6;
               break;
            case 1:
               next = 6;
               break;
            default:
               next = 0;
            }
            break;
         case 4:
            switch(Math.abs(rng.nextInt() % 3)) {
            case 0:
               next = 8;
               break;
            case 1:
               next = 8;
               break;
            default:
               next = 0;
            }
            break;
         case 6:
            switch(Math.abs(rng.nextInt() % 3)) {
            case 0:
               next = 2;
               break;
            case 1:
               next = 2;
               break;
            default:
               next = 0;
            }
            break;
         case 8:
            switch(Math.abs(rng.nextInt() % 3)) {
            case 0:
               next = 4;
               break;
            case 1:
               next = 4;
               break;
            default:
               next = 0;
            }
            break;
         default:
            break;
         }

         resetMotion();
         setVariant(next);
         passCount = 0;
      }

   }

   /**
    * Mode 25 runs the variant state machine on position and frame. Every other mode steps through
    * the intro, loop and outro of animSequences.
    */
   private static void updateMotion() {
      switch(mode) {
      case 25:
         offsetX += velocityX;
         offsetY += velocityY;
         frameStep = SpriteRenderer.advanceFrame(1, frameId, frameStep, looping?0:1);
         switch(variant) {
         case 0:
            if(frameStep == -1) {
               frameStep = 0;
               // At the end of the centre animation, a held action forces a direction change at
               // once. A release instead settles into variant 1, whose end finishes the shake.
               if(frameTick == 0) {
                  passCount = 3;
                  chooseNextVariant(0);
               } else {
                  setVariant(1);
                  resetMotion();
               }
            }
            break;
         case 1:
            if(frameStep == -1) {
               endAnimation();
            } else if(frameTick == 0) {
               chooseNextVariant(-1);
            }
            break;
         case 2:
            // Reaching the left edge clamps x and plays the bounce variant 3, which then sends the
            // sprite right.
            if(offsetX <= 0) {
               offsetX = 0;
               setVariant(3);
            } else if(frameTick == 0 && offsetX > -2 && offsetX <= 14082) {
               ++passCount;
               chooseNextVariant(2);
            } else if(frameTick >= 2 && offsetX >= -2 && offsetX <= 14082) {
               setVariant(11);
            }
            break;
         case 3:
            if(frameStep == -1) {
               setVariant(4);
            }
            break;
         case 4:
            if(offsetX >= 14080) {
               offsetX = 14080;
               setVariant(5);
            } else if(frameTick == 0 && offsetX >= -2 && offsetX < 14082) {
               ++passCount;
               chooseNextVariant(4);
            } else if(frameTick >= 2 && offsetX >= -2 && offsetX <= 14082) {
               setVariant(11);
            }
            break;
         case 5:
            if(frameStep == -1) {
               setVariant(2);
            }
            break;
         case 6:
            // While the sprite is still inside the screen it behaves like the horizontal variants.
            // Leaving through the bottom-left corner clamps it there and plays variant 7.
            if(offsetX > 0 && offsetY < 21760) {
               if(frameTick == 0 && offsetX > -2 && offsetX <= 14082) {
                  ++passCount;
                  chooseNextVariant(6);
               } else if(frameTick >= 2 && offsetX >= -2 && offsetX <= 14082) {
                  setVariant(0);
               }
            } else {
               offsetX = 0;
               offsetY = 21760;
               setVariant(7);
            }
            break;
         case 7:
            if(frameStep == -1) {
               // After the corner bounce, a release parks the sprite with variant 10. A held
               // action sends it back diagonally with variant 8.
               if(frameTick >= 2) {
                  setVariant(10);
               } else {
                  setVariant(8);
               }
            }
            break;
         case 8:
            if(offsetX < 14080 && offsetY > 0) {
               if(frameTick == 0 && offsetX >= -2 && offsetX < 14082) {
                  ++passCount;
                  chooseNextVariant(8);
               } else if(frameTick >= 2 && offsetX >= -2 && offsetX <= 14082) {
                  setVariant(0);
               }
            } else {
               offsetX = 14080;
               offsetY = 0;
               setVariant(9);
            }
            break;
         case 9:
            if(frameStep == -1) {
               setVariant(6);
            }
            break;
         case 10:
            if(frameStep == -1) {
               endAnimation();
            } else if(frameTick == 0) {
               setVariant(8);
            }
            break;
         case 11:
            if(frameStep == -1) {
               endAnimation();
            } else if(frameTick == 0) {
               chooseNextVariant(-1);
            }
         }
         break;
      default:
         // Phase 1 passes 0 to advanceFrame and phases 0 and 2 pass 1. Only phases 0 and 2 wait
         // for the -1 end marker, while phase 1 ends on its delay.
         frameStep = SpriteRenderer.advanceFrame(1, frameId, frameStep, phase == 1?0:1);
         switch(phase) {
         case 0:
            if(frameStep == -1) {
               ++phase;
               frameId = animSequences[animIndex][phase];
               frameStep = 0;
               if(frameId == -1) {
                  ++phase;
                  frameId = animSequences[animIndex][phase];
                  frameStep = 0;
                  if(frameId == -1) {
                     endAnimation();
                  }
               }
            }
            break;
         case 1:
            // A delay of 160 gives 161 loop ticks, because the phase advances only once delay
            // drops below zero.
            --delay;
            if(delay < 0) {
               ++phase;
               frameId = animSequences[animIndex][phase];
               frameStep = 0;
               if(frameId == -1) {
                  endAnimation();
               }
            }
            break;
         case 2:
            if(frameStep == -1) {
               frameStep = 0;
               endAnimation();
            }
         }
      }

   }

   /**
    * Each finished animation advances the mode. The picker modes never animate, so they are
    * skipped here.
    */
   private static void endAnimation() {
      switch(mode) {
      case 0:
      case 10:
      case 20:
      case 25:
      case 30:
      case 40:
         nextState();
         break;
      default:
         break;
      }
   }

   /**
    * Reloads sprite bank 1, which drawFrame uses for the creature, with the animation file only
    * when loadAnimation is true.
    */
   public static void setSavedSelection(int index, boolean loadAnimation) {
      savedIndex = index;
      SpriteRenderer.loadAnimFile(loadAnimation?"f.ani":null, "f.bgs", 1);
   }

   /**
    * Opens the picker grid with the highlight on the stored cell.
    */
   public static void restoreSelection() {
      cursor = savedIndex;
      setMode(100);
   }

   /**
    * Skips the grid entirely: mode 105 commits cell 0 and then resumes.
    */
   public static void resetCursor() {
      cursor = 0;
      setMode(105);
   }

   /**
    * Lays out consecutive text ids: slot 0 uses 43/44 as label and prompt ids, items 45–54 as
    * primary, 55–59 as secondary and 60–64 as tertiary.
    */
   public static void initSlotTables() {
      historyLength = 4;
      labelIds[0] = 43;
      promptIds[0] = 44;
      primaryCount[0] = 10;
      primaryChance[0] = 50;
      secondaryCount[0] = 5;
      secondaryChance[0] = 75;
      tertiaryCount[0] = 5;
      tertiaryChance[0] = 100;
      slotTotal[0] = primaryCount[0] + secondaryCount[0] + tertiaryCount[0];
      int next = 0;

      int i;
      for(i = 0; i < primaryCount[0]; ++i) {
         slotItems[0][next++] = i + 43 + 2;
      }

      for(i = 0; i < secondaryCount[0]; ++i) {
         slotItems[0][next++] = i + 43 + 2 + primaryCount[0];
      }

      for(i = 0; i < tertiaryCount[0]; ++i) {
         slotItems[0][next++] = i + 60;
      }

      // Each later slot starts after the previous one's label and prompt ids and its items: base1 =
      // 43 + 22 = 65, base2 = 65 + 12 = 77, base3 = 89.
      int base1 = 43 + (slotTotal[0] + 2);
      labelIds[1] = base1;
      promptIds[1] = base1 + 1;
      primaryCount[1] = 10;
      primaryChance[1] = 100;
      secondaryCount[1] = 0;
      secondaryChance[1] = -1;
      tertiaryCount[1] = 0;
      tertiaryChance[1] = -1;
      slotTotal[1] = primaryCount[1] + secondaryCount[1] + tertiaryCount[1];
      next = 0;

      for(i = 0; i < primaryCount[1]; ++i) {
         slotItems[1][next++] = base1 + i + 2;
      }

      int base2 = base1 + (primaryCount[1] + 2);
      labelIds[2] = base2;
      promptIds[2] = base2 + 1;
      primaryCount[2] = 10;
      primaryChance[2] = 100;
      secondaryCount[2] = 0;
      secondaryChance[2] = -1;
      tertiaryCount[2] = 0;
      tertiaryChance[2] = -1;
      slotTotal[2] = primaryCount[2] + secondaryCount[2] + tertiaryCount[2];
      next = 0;

      for(i = 0; i < primaryCount[2]; ++i) {
         slotItems[2][next++] = base2 + i + 2;
      }

      int base3 = base2 + (primaryCount[2] + 2);
      labelIds[3] = base3;
      promptIds[3] = base3 + 1;
      primaryCount[3] = 10;
      primaryChance[3] = 100;
      secondaryCount[3] = 0;
      secondaryChance[3] = -1;
      tertiaryCount[3] = 0;
      tertiaryChance[3] = -1;
      slotTotal[3] = primaryCount[3] + secondaryCount[3] + tertiaryCount[3];
      next = 0;

      for(i = 0; i < primaryCount[3]; ++i) {
         slotItems[3][next++] = base3 + i + 2;
      }

   }

   /**
    * Wraps text to the 188-pixel panel width. Slot 4 has no text id for its items, so only its
    * mode 10 prompt, which reuses slot 1's prompt, is wrapped.
    */
   private static void wrapItem(int textId) {
      if(slot != 4) {
         GameMain.wrapText(textId, 188, GameMain.levelIndex);
      } else if(mode == 10) {
         GameMain.wrapText(promptIds[1], 188, GameMain.levelIndex);
      }

   }

   /**
    * Measures the panel for the current text. For slot 1 and the slot 4 prompt this is one line
    * per wrapped row plus one for the title, and a slot 4 item is a single line.
    */
   private static void updateItemHeight() {
      switch(mode) {
      case 10:
         if(slot != 4) {
            panelHeight = GameMain.itemHeight(promptIds[slot]);
         } else {
            int font = GameMain.textFonts[1];
            int lineHeight = GameMain.glyphHeight[font] + GameMain.glyphGap[font];
            int textId = promptIds[1];
            int lines = 1 + GameMain.glyphData[GameMain.currentBank][textId].length;
            panelHeight = lines * lineHeight;
         }
         break;
      case 30:
         if(slot == 1) {
            int font = GameMain.textFonts[1];
            int lineHeight = GameMain.glyphHeight[font] + GameMain.glyphGap[font];
            int textId = slotItems[slot][itemIndex];
            int lines = 1 + GameMain.glyphData[GameMain.currentBank][textId].length;
            panelHeight = lines * lineHeight;
         } else if(slot != 4) {
            panelHeight = GameMain.itemHeight(slotItems[slot][itemIndex]);
         } else {
            int font = GameMain.textFonts[1];
            panelHeight = (GameMain.glyphHeight[font] + GameMain.glyphGap[font]) * 1;
         }
         break;
      default:
         break;
      }

      // Short texts get the 72-pixel minimum; taller ones get one extra pixel. For example, 60
      // becomes 72 and 80 becomes 81.
      if(panelHeight < 72) {
         panelHeight = 72;
      } else {
         ++panelHeight;
      }

   }

   /**
    * Rewraps whichever text the current mode shows. It does nothing outside modes 10 and 30.
    */
   public static void refreshItem() {
      switch(mode) {
      case 10:
         wrapItem(promptIds[slot]);
         break;
      case 30:
         wrapItem(slotItems[slot][itemIndex]);
         break;
      default:
         break;
      }
   }

   public static void loadBackdrop(int id, boolean remember) {
      if(remember) {
         backdropId = id;
      }

      try {
         // Drops the old image and requests collection before loading, so two backdrops are not
         // held at once. On any failure the backdrop stays null.
         backdrop = null;
         System.gc();
         backdrop = Image.createImage("/b" + id);
      } catch (Exception e) {
      }

   }

   /**
    * Must run before any history method, because they all call setLength on these buffers.
    */
   private static void initHistory() {
      for(int i = 0; i < 10; ++i) {
         historyTitles[i] = new StringBuffer();

         for(int j = 0; j < 10; ++j) {
            historyLines[i][j] = new StringBuffer();
         }
      }

   }

   /**
    * Inserts an empty chapter at row 0 and shifts the existing rows down by one. The arrays hold
    * 10 chapters, and registerPrimaryList offers its add entry only below that count.
    */
   public static void pushHistory(String title) {
      // Copies from the last chapter upward so that no row is overwritten before it has been
      // copied. With 2 chapters, row 1 goes to row 2, then row 0 to row 1.
      for(int i = historyLength - 4 - 1; i >= 0; --i) {
         historyTitles[i + 1].setLength(0);
         historyTitles[i + 1].append(historyTitles[i].toString());
         historyCounts[i + 1] = historyCounts[i];

         for(int j = 0; j < historyCounts[i + 1]; ++j) {
            historyLines[i + 1][j].setLength(0);
            historyLines[i + 1][j].append(historyLines[i][j].toString());
         }
      }

      historyTitles[0].setLength(0);
      historyTitles[0].append(title);
      historyCounts[0] = 0;
      ++historyLength;
   }

   public static void setHistoryTitle(String title, int index) {
      historyTitles[index].setLength(0);
      historyTitles[index].append(title);
   }

   /**
    * Moves every later chapter up one row over index. With 3 chapters, removing 0 copies rows 1
    * and 2 into rows 0 and 1, and row 2 keeps stale text past the new count.
    */
   public static void removeHistory(int index) {
      int count = historyLength - 4;
      int i = index;

      while(i < count - 1) {
         historyTitles[i].setLength(0);
         historyTitles[i].append(historyTitles[i + 1].toString());
         historyCounts[i] = historyCounts[i + 1];

         for(int j = 0; j < historyCounts[i]; ++j) {
            historyLines[i][j].setLength(0);
            historyLines[i][j].append(historyLines[i + 1][j].toString());
         }

         ++i;
      }

      --historyLength;
   }

   /**
    * Inserts a line at position 0 of the chapter, shifting the others down. registerChapterList
    * hides its add entry once a chapter has 10 lines.
    */
   public static void pushLine(String line, int chapter) {
      for(int i = historyCounts[chapter] - 1; i >= 0; --i) {
         historyLines[chapter][i + 1].setLength(0);
         historyLines[chapter][i + 1].append(historyLines[chapter][i].toString());
      }

      historyLines[chapter][0].setLength(0);
      historyLines[chapter][0].append(line);
      ++historyCounts[chapter];
   }

   /**
    * Shifts the later lines up over index and shortens the count. The old last buffer keeps its
    * text but is no longer counted.
    */
   public static void removeLine(int chapter, int index) {
      int count = historyCounts[chapter];
      int i = index;

      while(i < count - 1) {
         historyLines[chapter][i].setLength(0);
         historyLines[chapter][i].append(historyLines[chapter][i + 1].toString());
         ++i;
      }

      --historyCounts[chapter];
   }

   public static void setLine(String line, int chapter, int index) {
      historyLines[chapter][index].setLength(0);
      historyLines[chapter][index].append(line);
   }

   /**
    * Allocates the three menu nodes at their largest sizes: 14 entries for the 4 slots plus 10
    * chapters, 10 for the chapter list, and 12 for a chapter's lines with their extra entries.
    */
   public static void allocateListNodes() {
      GameMain.nodeItemCounts[14] = 4;
      GameMain.nodeItemIds[14] = new short[14];
      GameMain.nodeItemTypes[14] = new short[14];
      GameMain.nodeItemEnabled[14] = new boolean[14];
      GameMain.nodeItemCounts[20] = 1;
      GameMain.nodeItemIds[20] = new short[10];
      GameMain.nodeItemTypes[20] = new short[10];
      GameMain.nodeItemEnabled[20] = new boolean[10];
      GameMain.nodeItemCounts[21] = 3;
      GameMain.nodeItemIds[21] = new short[12];
      GameMain.nodeItemTypes[21] = new short[12];
      GameMain.nodeItemEnabled[21] = new boolean[12];
   }

   /**
    * Rebuilds node 14: the four built-in slots named by their label ids, followed by one 10000
    * entry per chapter.
    */
   public static void registerHistoryList() {
      GameMain.nodeItemCounts[14] = (short)historyLength;

      int i;
      for(i = 0; i < 4; ++i) {
         GameMain.nodeItemIds[14][i] = (short)labelIds[i];
         GameMain.nodeItemTypes[14][i] = (short)(i + 1000);
         GameMain.nodeItemEnabled[14][i] = true;
      }

      for(i = 4; i < historyLength; ++i) {
         GameMain.nodeItemIds[14][i] = 10000;
         // A chapter with lines gets type 1000 + i, matching the built-in entries, while an empty
         // chapter gets type 30 instead.
         GameMain.nodeItemTypes[14][i] = (short)(historyCounts[i - 4] > 0?i + 1000:30);
         GameMain.nodeItemEnabled[14][i] = true;
      }

      GameMain.nodeSelection[14] = 0;
      GameMain.recalcNodeHeight(14);
   }

   /**
    * With 3 chapters the list has 4 entries: the add entry (33/305) first, then one 301 entry per
    * chapter. With 10 chapters the add entry is left out.
    */
   public static void registerPrimaryList() {
      boolean full = historyLength - 4 == 10;
      int count;
      if(full) {
         count = 10;
      } else {
         count = historyLength - 4 + 1;
      }

      GameMain.nodeItemCounts[20] = (short)count;
      int next = 0;
      if(!full) {
         GameMain.nodeItemIds[20][0] = 33;
         GameMain.nodeItemTypes[20][0] = 305;
         GameMain.nodeItemEnabled[20][0] = true;
         ++next;
      }

      for(int i = 0; i < historyLength - 4; ++i) {
         GameMain.nodeItemIds[20][next] = 10000;
         GameMain.nodeItemTypes[20][next] = 301;
         GameMain.nodeItemEnabled[20][next] = true;
         ++next;
      }

      GameMain.nodeSelection[20] = 0;
      GameMain.recalcNodeHeight(20);
   }

   /**
    * With 4 lines the count is 7: the add entry (34/311), four 314 line entries, then the fixed
    * 35/308 and 36/22 entries. At 10 lines the add entry is dropped, giving 12.
    */
   public static void registerChapterList(int chapter) {
      currentChapter = chapter;
      int lineCount = historyCounts[currentChapter];
      boolean full = lineCount == 10;
      int count;
      if(full) {
         count = 12;
      } else {
         count = lineCount + 3;
      }

      GameMain.nodeItemCounts[21] = (short)count;
      int next = 0;
      if(!full) {
         GameMain.nodeItemIds[21][0] = 34;
         GameMain.nodeItemTypes[21][0] = 311;
         GameMain.nodeItemEnabled[21][0] = true;
         ++next;
      }

      for(int i = 0; i < lineCount; ++i) {
         GameMain.nodeItemIds[21][next] = 10000;
         GameMain.nodeItemTypes[21][next] = 314;
         GameMain.nodeItemEnabled[21][next] = true;
         ++next;
      }

      GameMain.nodeItemIds[21][next] = 35;
      GameMain.nodeItemTypes[21][next] = 308;
      GameMain.nodeItemEnabled[21][next] = true;
      ++next;
      GameMain.nodeItemIds[21][next] = 36;
      GameMain.nodeItemTypes[21][next] = 22;
      GameMain.nodeItemEnabled[21][next] = true;
      GameMain.nodeSelection[21] = 0;
      GameMain.recalcNodeHeight(21);
   }

   /**
    * Only the counters are reset. The buffers keep their old text, which is ignored because every
    * loop stops at historyLength - 4.
    */
   public static void resetState() {
      historyLength = 4;
      backdropId = 0;
   }

   /**
    * The format is the player name, historyLength, then for each chapter its line count, title and
    * lines, and finally backdropId and savedIndex. readState must read in exactly this order.
    */
   public static void writeState(DataOutputStream out) {
      try {
         out.writeUTF(playerName);
         out.writeInt(historyLength);

         for(int i = 0; i < historyLength - 4; ++i) {
            out.writeInt(historyCounts[i]);
            out.writeUTF(historyTitles[i].toString());

            for(int j = 0; j < historyCounts[i]; ++j) {
               out.writeUTF(historyLines[i][j].toString());
            }
         }
      } catch (Exception e) {
      }

      // This is a separate try, so these two ints are still attempted after a failure in the
      // chapter block.
      try {
         out.writeInt(backdropId);
         out.writeInt(savedIndex);
      } catch (Exception e) {
      }

   }

   /**
    * Fills the preallocated buffers in place. If a read fails partway, the rows already read stay
    * filled and historyLength keeps the value just read.
    */
   public static void readState(DataInputStream in) {
      try {
         playerName = in.readUTF();
         historyLength = in.readInt();

         for(int i = 0; i < historyLength - 4; ++i) {
            historyCounts[i] = in.readInt();
            historyTitles[i].setLength(0);
            historyTitles[i].append(in.readUTF());

            for(int j = 0; j < historyCounts[i]; ++j) {
               historyLines[i][j].setLength(0);
               historyLines[i][j].append(in.readUTF());
            }
         }
      } catch (Exception e) {
      }

      try {
         backdropId = in.readInt();
         savedIndex = in.readInt();
      } catch (Exception e) {
      }

   }
}
