import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two sprite banks shared by both programs: bank 0 is the menu art ("/ma" + "/mb"), bank 1
 * the creature ("f.ani" + "f.bgs"). The programs allocate the tables with two slots and release
 * them. tools/MakeSprites.java writes the files and describes their layout.
 *
 * Per bank: sprite i is images, spriteWidths, spriteHeights [bank][i], built with the palette
 * spriteColors[bank]; cell c is sprite cellSprites drawn at x + cellX, y + cellY with the
 * Graphics anchor cellFlags [bank][c]; step s of animation a draws partSprites[bank][a][s] cells
 * from frameCells[bank][a][s] on, moved by frameDx, frameDy [bank][a][s]. partFrames,
 * frameFlags and spriteAux are allocated and released by the programs but hold nothing here.
 */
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

	/**
	 * Loads animation file anim (skipped when null, keeping the bank's animations) and image file
	 * imageFile into bank. Bank 1 takes the palette of the creature look chosen in the picker:
	 * GameView.savedIndex in program A, SlotGame.selectedLevel in program B.
	 */
	public static void loadAnimFile(String anim, String imageFile, int bank) {
		try {
			DataInputStream in;
			if (anim != null) {
				in = new DataInputStream(SpriteRenderer.class.getResourceAsStream(anim));
				int cells = in.readShort();
				cellSprites[bank] = new short[cells];
				cellX[bank] = new short[cells];
				cellY[bank] = new short[cells];
				cellFlags[bank] = new short[cells];
				for (int c = 0; c < cells; c++) {
					cellSprites[bank][c] = in.readShort();
					cellX[bank][c] = in.readShort();
					cellY[bank][c] = in.readShort();
					cellFlags[bank][c] = in.readShort();
				}
				int anims = in.readShort();
				frameCells[bank] = new short[anims][];
				partSprites[bank] = new short[anims][];
				frameDx[bank] = new short[anims][];
				frameDy[bank] = new short[anims][];
				for (int a = 0; a < anims; a++) {
					int steps = in.readShort();
					frameCells[bank][a] = new short[steps];
					partSprites[bank][a] = new short[steps];
					frameDx[bank][a] = new short[steps];
					frameDy[bank][a] = new short[steps];
					for (int s = 0; s < steps; s++) {
						frameCells[bank][a][s] = in.readShort();
						partSprites[bank][a][s] = in.readShort();
						frameDx[bank][a][s] = in.readShort();
						frameDy[bank][a][s] = in.readShort();
					}
				}
				in.close();
			}
			in = new DataInputStream(SpriteRenderer.class.getResourceAsStream(imageFile));
			int looks = in.readByte();
			int colours = in.readByte();
			int look = bank == 0 ? 0 : GameMain.midlet != null ? GameView.savedIndex : SlotGame.selectedLevel;
			spriteColors[bank] = new int[colours];
			for (int l = 0; l < looks; l++) {
				for (int c = 0; c < colours; c++) {
					int argb = in.readInt();
					if (l == look) spriteColors[bank][c] = argb;
				}
			}
			int sprites = in.readShort();
			images[bank] = new Image[sprites];
			spriteWidths[bank] = new short[sprites];
			spriteHeights[bank] = new short[sprites];
			for (int i = 0; i < sprites; i++) {
				int w = spriteWidths[bank][i] = in.readShort();
				int h = spriteHeights[bank][i] = in.readShort();
				byte[] pixels = new byte[w * h];
				in.readFully(pixels);
				int[] argb = new int[w * h];
				for (int p = 0; p < pixels.length; p++) argb[p] = spriteColors[bank][pixels[p] & 255];
				images[bank][i] = Image.createRGBImage(argb, w, h, true);
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The step after step: mode 0 loops for ever, mode 1 gives -1 after the last step; animation -1
	 * (none) gives -1 at once.
	 */
	public static int advanceFrame(int bank, int anim, int step, int mode) {
		if (anim == -1) return -1;
		if (++step < frameCells[bank][anim].length) return step;
		return mode == 0 ? 0 : -1;
	}

	public static void drawSprite(int bank, int sprite, int x, int y, int anchor, Graphics g) {
		g.drawImage(images[bank][sprite], x, y, anchor);
	}

	/**
	 * Draws step (taken round the animation's length) of animation anim at reference point x, y.
	 * Callers pass flags 0; it changes nothing.
	 */
	public static void drawFrame(int bank, int anim, int step, int x, int y, int flags, Graphics g) {
		step %= frameCells[bank][anim].length;
		x += frameDx[bank][anim][step];
		y += frameDy[bank][anim][step];
		int first = frameCells[bank][anim][step];
		for (int c = first; c < first + partSprites[bank][anim][step]; c++) {
			drawSprite(bank, cellSprites[bank][c], x + cellX[bank][c], y + cellY[bank][c], cellFlags[bank][c], g);
		}
	}
}
