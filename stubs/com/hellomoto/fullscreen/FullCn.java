/*
 * Stand-in for the handset's full-screen canvas class, which no package registry serves. It is a
 * plain MIDP Canvas that turns the emulator's key codes into the handset's own and hands them to
 * KEYPRESSED and KEYRELEASED, the two methods the handset calls on its canvases.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
  public abstract void KEYPRESSED(int keyCode);

  public abstract void KEYRELEASED(int keyCode);

  protected void keyPressed(int keyCode)
  {
    KEYPRESSED(handsetKey(keyCode));
  }

  protected void keyReleased(int keyCode)
  {
    KEYRELEASED(handsetKey(keyCode));
  }

  // Emulator codes up -1, down -2, left -3, right -4, select -5, soft keys -6/-7, clear -8 become
  // the handset's up -1, down -6, left -2, right -5, select -20, soft keys -21/-22, clear -8.
  private static int handsetKey(int keyCode)
  {
    switch (keyCode)
    {
      case -2: return -6;
      case -3: return -2;
      case -4: return -5;
      case -5: return -20;
      case -6: return -21;
      case -7: return -22;
      default: return keyCode;
    }
  }
}
