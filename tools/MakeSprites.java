// Writes the sprite banks read by SpriteRenderer.loadAnimFile into src/main/resources:
// ma + mb (bank 0, menu art) and f.ani + f.bgs (bank 1, the creature). Run from /work/main:
//   java tools/MakeSprites.java
// The art is placeholder: filled boxes in a few colours.
//
// Layout (big-endian, as DataInputStream reads it):
// image file (mb, f.bgs):
//   byte looks, byte colours; looks x colours int ARGB (one palette per look; colour 0 transparent)
//   short sprites; per sprite: short width, short height, byte[width*height] colour indexes, row by row
//   Bank 0 uses look 0; bank 1 uses the picker choice (0..8), so f.bgs holds nine palettes.
// animation file (ma, f.ani):
//   short cells; per cell: short sprite, short x, short y, short anchor
//     (the sprite is drawn at reference point + step offset + x,y with that Graphics anchor)
//   short anims; per anim: short steps; per step: short firstCell, short cellCount, short dx, short dy
//     (one step is shown for one frame; a step draws cells firstCell .. firstCell+cellCount-1)

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MakeSprites {
	static final String DIR = "src/main/resources/";
	static final int CENTRE = 3; // Graphics.HCENTER | Graphics.VCENTER

	public static void main(String[] args) throws IOException {
		new File(DIR).mkdirs();
		writeMenuBank();
		writeCreatureBank();
	}

	// ---- bank 0: menu art ----

	static void writeMenuBank() throws IOException {
		// colours: 0 clear, 1 black, 2 white, 3 green, 4 dark green, 5 yellow, 6-15 icon colours
		int[] palette = {0x00000000, 0xFF000000, 0xFFFFFFFF, 0xFF40B040, 0xFF206020, 0xFFFFE000,
				0xFFE03030, 0xFF3060E0, 0xFFFF9020, 0xFF9040C0, 0xFF30C0C0,
				0xFFE040E0, 0xFF909090, 0xFF805020, 0xFFFFA0C0, 0xFFA0E040};
		List<byte[]> sprites = new ArrayList<>();
		List<int[]> sizes = new ArrayList<>();
		// 0-9: 12x12 icons (soft keys, status icons), one colour each
		for (int i = 0; i < 10; i++) add(sprites, sizes, 12, 12, box(12, 12, 6 + i, 1));
		// 10: ground tile, bottom-aligned and tiled across the screen behind every menu: blue sky
		// 300 high, so it covers both screens, with 8 rows of green ground with a dark top
		byte[] ground = box(16, 300, 7, 0);
		fill(ground, 16, 0, 292, 16, 8, 3);
		fill(ground, 16, 0, 292, 16, 2, 4);
		add(sprites, sizes, 16, 300, ground);
		// 11-14: panel corners (top-left, top-right, bottom-right, bottom-left), white with the
		// panel's 2-pixel black edge on the two outer sides
		int c = 6;
		for (int corner = 0; corner < 4; corner++) {
			byte[] p = box(c, c, 2, 0);
			fill(p, c, 0, corner < 2 ? 0 : c - 2, c, 2, 1);
			fill(p, c, corner == 0 || corner == 3 ? 0 : c - 2, 0, 2, c, 1);
			add(sprites, sizes, c, c, p);
		}
		// 15: panel tail under the bottom edge, white with black sides and bottom
		byte[] tail = box(10, 6, 2, 0);
		fill(tail, 10, 0, 0, 2, 6, 1);
		fill(tail, 10, 8, 0, 2, 6, 1);
		fill(tail, 10, 0, 4, 10, 2, 1);
		add(sprites, sizes, 10, 6, tail);
		// 16: menu cursor
		add(sprites, sizes, 8, 8, box(8, 8, 5, 1));
		// 17-23: 24x24 decoration blocks; 24-31: 48x12 decoration bars
		for (int i = 17; i < 24; i++) add(sprites, sizes, 24, 24, box(24, 24, 6 + i % 10, 1));
		for (int i = 24; i < 32; i++) add(sprites, sizes, 48, 12, box(48, 12, 6 + i % 10, 1));
		writeImages(DIR + "mb", new int[][] {palette}, sprites, sizes);

		Anims a = new Anims();
		int cursor = a.cell(16, 0, 0, CENTRE);
		// 0: idle cursor, nudging right and back
		List<int[]> idle = new ArrayList<>();
		for (int dx : new int[] {0, 0, 0, 1, 2, 2, 2, 1}) {
			idle.add(step(cursor, dx, 0));
			idle.add(step(cursor, dx, 0));
		}
		a.anim(idle);
		// 1: selection moved forward (the cursor slides in from above); 2: moved back (from below)
		a.anim(List.of(step(cursor, 0, -6), step(cursor, 0, -4), step(cursor, 0, -2), step(cursor, 0, 0)));
		a.anim(List.of(step(cursor, 0, 6), step(cursor, 0, 4), step(cursor, 0, 2), step(cursor, 0, 0)));
		a.write(DIR + "ma");
	}

	// ---- bank 1: the creature ----

	static void writeCreatureBank() throws IOException {
		// the nine looks, one per picker cell
		int[] looks = {0xFFE03030, 0xFFFF9020, 0xFFF0D020, 0xFF40B040, 0xFF30C0C0,
				0xFF3060E0, 0xFF9040C0, 0xFFFF80B0, 0xFF909090};
		// colours: 0 clear, 1 black, 2 white, 3 body (the look's colour), 4 mouth,
		// 5-13 the nine look colours (the same in every palette: the picker cells use them)
		int[][] palettes = new int[9][];
		for (int look = 0; look < 9; look++) {
			int[] p = new int[14];
			p[0] = 0x00000000;
			p[1] = 0xFF000000;
			p[2] = 0xFFFFFFFF;
			p[3] = looks[look];
			p[4] = 0xFF600000;
			for (int i = 0; i < 9; i++) p[5 + i] = looks[i];
			palettes[look] = p;
		}
		List<byte[]> sprites = new ArrayList<>();
		List<int[]> sizes = new ArrayList<>();
		add(sprites, sizes, 40, 40, body(40, 40, true));  // 0: body
		add(sprites, sizes, 40, 40, body(40, 40, false)); // 1: body, eyes shut
		add(sprites, sizes, 48, 30, body(48, 30, true));  // 2: body squashed
		add(sprites, sizes, 16, 16, box(16, 16, 3, 1));   // 3: small body (appearing, leaving)
		// 4-12: picker cells, one per look colour
		for (int i = 0; i < 9; i++) add(sprites, sizes, 28, 28, box(28, 28, 5 + i, 1));
		writeImages(DIR + "f.bgs", palettes, sprites, sizes);

		Anims a = new Anims();
		// bottoms line up: body 40 high centred at 0; squashed 30 high moved down 5, small 16 high down 12
		int body = a.cell(0, 0, 0, CENTRE);
		int shut = a.cell(1, 0, 0, CENTRE);
		int flat = a.cell(2, 0, 5, CENTRE);
		int small = a.cell(3, 0, 12, CENTRE);
		int picker = a.cell(4, 0, 0, CENTRE);
		for (int i = 1; i < 9; i++) a.cell(4 + i, 0, 0, CENTRE);

		List<int[]> blink = repeat(step(body, 0, 0), 20);
		blink.addAll(repeat(step(shut, 0, 0), 3));
		List<int[]> bob = moves(body, new int[] {0, 0, 0, 0, 0, -1, 0, -1, 0, -2, 0, -2, 0, -1, 0, -1}, 2);
		List<int[]> sway = moves(body, new int[] {0, 0, 1, 0, 2, 0, 1, 0, 0, 0, -1, 0, -2, 0, -1, 0}, 2);
		List<int[]> hop = moves(body, new int[] {0, 0, 0, -2, 0, -4, 0, -5, 0, -4, 0, -2}, 1);
		List<int[]> shake = moves(body, new int[] {0, 0, 3, 0, 0, 0, -3, 0, 0, 0, 3, 0, 0, 0, -3, 0}, 1);
		List<int[]> land = repeat(step(flat, 0, 0), 4);
		land.addAll(repeat(step(body, 0, 0), 2));
		List<int[]> intro = repeat(step(small, 0, 0), 4);
		intro.addAll(land);
		List<int[]> outro = new ArrayList<>(hop);
		outro.addAll(repeat(step(small, 0, 0), 4));

		List<List<int[]>> anims = new ArrayList<>();
		for (int id = 0; id < 58; id++) anims.add(List.of(step(body, 0, 0))); // 9, 10, 15, 16: unused
		anims.set(0, blink);  // idle loops (animSequences rows 0-2)
		anims.set(17, bob);
		anims.set(13, sway);
		for (int slot = 0; slot < 10; slot++) { // rows 3-12: intro, loop, outro
			anims.set(18 + 3 * slot, intro);
			anims.set(19 + 3 * slot, slot % 3 == 0 ? bob : slot % 3 == 1 ? sway : blink);
			anims.set(20 + 3 * slot, outro);
		}
		anims.set(1, shake);  // the shake: centre, settle, and its moves and bounces
		anims.set(48, land);
		for (int id : new int[] {2, 4, 6, 8}) anims.set(id, hop);
		for (int id : new int[] {3, 5, 7, 11, 14}) anims.set(id, land);
		anims.set(12, blink);
		for (int i = 0; i < 9; i++) anims.set(49 + i, List.of(step(picker + i, 0, 0))); // picker cells
		for (List<int[]> steps : anims) a.anim(steps);
		a.write(DIR + "f.ani");
	}

	// ---- pictures ----

	static byte[] box(int w, int h, int colour, int edge) {
		byte[] p = new byte[w * h];
		fill(p, w, 0, 0, w, h, colour);
		if (edge != 0) {
			fill(p, w, 0, 0, w, 1, edge);
			fill(p, w, 0, h - 1, w, 1, edge);
			fill(p, w, 0, 0, 1, h, edge);
			fill(p, w, w - 1, 0, 1, h, edge);
		}
		return p;
	}

	static byte[] body(int w, int h, boolean eyesOpen) {
		byte[] p = box(w, h, 3, 1);
		int eyeY = h / 4;
		for (int eyeX : new int[] {w / 2 - 12, w / 2 + 4}) {
			if (eyesOpen) {
				fill(p, w, eyeX, eyeY, 8, 8, 2);
				fill(p, w, eyeX + 3, eyeY + 3, 3, 3, 1);
			} else {
				fill(p, w, eyeX, eyeY + 4, 8, 2, 1);
			}
		}
		fill(p, w, w / 2 - 8, h - 10, 16, 3, 4);
		return p;
	}

	static void fill(byte[] p, int w, int x, int y, int fw, int fh, int colour) {
		for (int j = y; j < y + fh; j++)
			for (int i = x; i < x + fw; i++) p[j * w + i] = (byte) colour;
	}

	static void add(List<byte[]> sprites, List<int[]> sizes, int w, int h, byte[] pixels) {
		sprites.add(pixels);
		sizes.add(new int[] {w, h});
	}

	static void writeImages(String file, int[][] palettes, List<byte[]> sprites, List<int[]> sizes) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeByte(palettes.length);
			out.writeByte(palettes[0].length);
			for (int[] palette : palettes)
				for (int argb : palette) out.writeInt(argb);
			out.writeShort(sprites.size());
			for (int i = 0; i < sprites.size(); i++) {
				out.writeShort(sizes.get(i)[0]);
				out.writeShort(sizes.get(i)[1]);
				out.write(sprites.get(i));
			}
		}
	}

	// ---- animations ----

	// a one-cell step: {cell, dx, dy}
	static int[] step(int cell, int dx, int dy) {
		return new int[] {cell, dx, dy};
	}

	static List<int[]> repeat(int[] step, int times) {
		List<int[]> steps = new ArrayList<>();
		for (int i = 0; i < times; i++) steps.add(step);
		return steps;
	}

	// offsets given as dx,dy pairs, each held for the given number of frames
	static List<int[]> moves(int cell, int[] dxdy, int hold) {
		List<int[]> steps = new ArrayList<>();
		for (int i = 0; i < dxdy.length; i += 2) steps.addAll(repeat(step(cell, dxdy[i], dxdy[i + 1]), hold));
		return steps;
	}

	static class Anims {
		List<int[]> cells = new ArrayList<>();
		List<List<int[]>> anims = new ArrayList<>();

		int cell(int sprite, int x, int y, int anchor) {
			cells.add(new int[] {sprite, x, y, anchor});
			return cells.size() - 1;
		}

		void anim(List<int[]> steps) {
			anims.add(steps);
		}

		void write(String file) throws IOException {
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
				out.writeShort(cells.size());
				for (int[] c : cells)
					for (int v : c) out.writeShort(v);
				out.writeShort(anims.size());
				for (List<int[]> steps : anims) {
					out.writeShort(steps.size());
					for (int[] s : steps) {
						out.writeShort(s[0]); // first cell
						out.writeShort(1);    // cell count
						out.writeShort(s[1]);
						out.writeShort(s[2]);
					}
				}
			}
		}
	}
}
