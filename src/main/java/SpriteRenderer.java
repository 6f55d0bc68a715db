import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: to be written (issue 6).
public final class SpriteRenderer {
	public static Image[][] images;
	public static short[][] spriteWidths;
	public static short[][] spriteHeights;
	public static short[][][] partFrames;
	public static short[][][] partSprites;
	public static short[][][] frameCells;
	public static short[][] cellSprites;
	public static short[][] cellX;
	public static short[][] cellY;
	public static short[][] cellFlags;
	public static short[][][] frameDx;
	public static short[][][] frameDy;
	public static short[][][] frameFlags;
	public static int[][] spriteColors;
	public static short[][] spriteAux;

	public static void loadTracks(String anim, String images, int bank) {
	}

	public static void loadAnimFile(String anim, String images, int bank) {
	}

	public static int advanceFrame(int bank, int anim, int step, int mode) {
		return 0;
	}

	public static void drawSprite(int bank, int sprite, int x, int y, int anchor, Graphics g) {
	}

	public static void drawFrame(int bank, int anim, int step, int x, int y, int flags, Graphics g) {
	}
}
