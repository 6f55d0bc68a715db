/*
 * Stand-in for the handset's full-screen canvas class, which no package registry serves. The
 * handset's key codes are the emulator's own, so it is a plain MIDP Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
