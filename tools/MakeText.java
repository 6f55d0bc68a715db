/*
 * Writes src/main/resources/r, the fonts and text banks that GameMain and GameCanvas load in
 * their first loading steps (GameMain.readHeader/readImages/readText/readItemTable, GameCanvas
 * readHeader/readImages/readText/readMessage). Run from the project folder:
 *
 *   java tools/MakeText.java
 *
 * Items come from tools/texts.txt and, when it is there, tools/menu-texts.txt: one item per line,
 * "ID TEXT" (font 0) or "ID@F TEXT" (font F); lines starting with # and blank lines are skipped,
 * and the two characters \n inside TEXT start a new line of the item. An id given twice is an
 * error. Ids below the highest one that no file gives become one empty line in font 0.
 *
 * Layout written (big-endian, as DataOutputStream writes it):
 *   byte 0; byte 0 (offset count); int 0 (the one offset; nothing reads the offsets)
 *   byte fontCount (2)
 *   per font: short glyphs; byte height; short paletteBytes (3 entries: 0 transparent, 1 ink,
 *     2 outline); byte[glyphs] image width + 1; palette RGB triples; per glyph height rows of
 *     (width) palette indexes; short 0 (no accent images)
 *   per font: int n; n chars, each written XOR its index, ascending; byte 0 (no composed chars)
 *   byte bankCount; per bank: UTF name, byte 0, UTF short name
 *   per bank: UTF name; int items; per item: byte 2 + font, byte 0, int lines,
 *     per line int length + glyph codes (the character's index in the font's table)
 *
 * Bank 0 is the texts as written; bank 1 is the same texts in upper case, and its item 0 (the
 * bank's name, shown by the new-game bank chooser) gets " CAPS" added.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

public class MakeText {
	static final Path OUT = Path.of("src/main/resources/r");
	static final Path[] TEXT_FILES = { Path.of("tools/texts.txt"), Path.of("tools/menu-texts.txt") };

	// Font 0: free text (textFonts[0] / charGroupIndex[0]); font 1: names and titles.
	static final Font[] FONTS = {
		new Font("DejaVu Sans", Font.PLAIN, 10),
		new Font("DejaVu Sans", Font.BOLD, 10)
	};
	static final int INK = 0x000000;
	static final int OUTLINE = 0xFFFFFF;

	// The multi-tap letters of GameMain.keyLetters / GameCanvas.keypadLetters and keyDigits.
	static final String KEY_LETTERS = ".,-?\u00bf!\u00a1@:;/()1"
		+ "ABC\u0104\u0106\u00c0\u00c2\u00c4\u00c1\u00c72"
		+ "DEF\u0118\u00c9\u00c8\u00cb\u00ca3"
		+ "GHI\u00ce\u00cf\u00cd\u00cc4"
		+ "JKL\u01415"
		+ "MNO\u0143\u00d3\u00d1\u00d4\u00d6\u00d26"
		+ "PQRS\u015a7"
		+ "TUV\u00da\u00d9\u00db\u00dc8"
		+ "WXYZ\u017b\u01799"
		+ "+0*# ";

	record Item(int font, String[] lines) {}

	record Glyph(int width, byte[] pixels) {}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");

		TreeMap<Integer, Item> items = new TreeMap<>();
		for (Path file : TEXT_FILES) {
			if (Files.exists(file)) {
				readItems(file, items);
			}
		}
		if (!items.containsKey(0)) {
			throw new IllegalStateException("item 0 (the bank name) is missing");
		}

		// Two banks built from the same item list.
		List<TreeMap<Integer, Item>> banks = new ArrayList<>();
		banks.add(items);
		TreeMap<Integer, Item> upper = new TreeMap<>();
		for (var e : items.entrySet()) {
			String[] lines = e.getValue().lines().clone();
			for (int i = 0; i < lines.length; i++) {
				lines[i] = lines[i].toUpperCase(Locale.ROOT);
			}
			upper.put(e.getKey(), new Item(e.getValue().font(), lines));
		}
		upper.put(0, new Item(items.get(0).font(), new String[] { items.get(0).lines()[0].toUpperCase(Locale.ROOT) + " CAPS" }));
		banks.add(upper);

		// One character table for both fonts: printable ASCII, the editor's letters and every
		// character of the texts. Glyph codes are bytes, so at most 128 characters.
		TreeSet<Character> charSet = new TreeSet<>();
		for (char c = ' '; c <= '~'; c++) {
			charSet.add(c);
		}
		for (char c : KEY_LETTERS.toCharArray()) {
			charSet.add(c);
		}
		for (var bank : banks) {
			for (Item item : bank.values()) {
				for (String line : item.lines()) {
					for (char c : line.toCharArray()) {
						charSet.add(c);
					}
				}
			}
		}
		if (charSet.size() > 128) {
			throw new IllegalStateException(charSet.size() + " characters, more than 128 glyph codes");
		}
		char[] chars = new char[charSet.size()];
		int n = 0;
		for (char c : charSet) {
			chars[n++] = c;
		}
		String table = new String(chars);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		// Header
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(0);
		out.writeByte(FONTS.length);

		// Glyph images
		for (Font font : FONTS) {
			int[] height = new int[1];
			Glyph[] glyphs = rasterise(font, chars, height);
			out.writeShort(glyphs.length);
			out.writeByte(height[0]);
			out.writeShort(9);
			for (Glyph glyph : glyphs) {
				out.writeByte(glyph.width() + 1);
			}
			writeRgb(out, 0);
			writeRgb(out, INK);
			writeRgb(out, OUTLINE);
			for (Glyph glyph : glyphs) {
				out.write(glyph.pixels());
			}
			out.writeShort(0);
			System.out.println(font.getFontName() + " " + font.getSize() + ": " + glyphs.length + " glyphs, height " + height[0]);
		}

		// Character tables
		for (int f = 0; f < FONTS.length; f++) {
			out.writeInt(chars.length);
			for (int i = 0; i < chars.length; i++) {
				out.writeChar(chars[i] ^ i);
			}
			out.writeByte(0);
		}

		// Bank list
		out.writeByte(banks.size());
		for (var bank : banks) {
			out.writeUTF(bank.get(0).lines()[0]);
			out.writeByte(0);
			out.writeUTF(bank == items ? "en" : "EN");
		}

		// Bank bodies
		int last = items.lastKey();
		for (var bank : banks) {
			out.writeUTF(bank.get(0).lines()[0]);
			out.writeInt(last + 1);
			for (int id = 0; id <= last; id++) {
				Item item = bank.getOrDefault(id, new Item(0, new String[] { "" }));
				out.writeByte(2 + item.font());
				out.writeByte(0);
				out.writeInt(item.lines().length);
				for (String line : item.lines()) {
					out.writeInt(line.length());
					for (char c : line.toCharArray()) {
						out.writeByte(table.indexOf(c));
					}
				}
			}
		}

		out.flush();
		Files.createDirectories(OUT.getParent());
		Files.write(OUT, bytes.toByteArray());
		System.out.println(OUT + ": " + bytes.size() + " bytes, " + chars.length + " characters, "
			+ banks.size() + " banks of " + (last + 1) + " items (" + items.size() + " written)");
	}

	static void readItems(Path file, TreeMap<Integer, Item> items) throws IOException {
		int lineNo = 0;
		for (String raw : Files.readAllLines(file)) {
			lineNo++;
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			String key = space < 0 ? line : line.substring(0, space);
			String text = space < 0 ? "" : line.substring(space + 1).strip();
			int font = 0;
			int at = key.indexOf('@');
			if (at >= 0) {
				font = Integer.parseInt(key.substring(at + 1));
				key = key.substring(0, at);
			}
			int id = Integer.parseInt(key);
			if (font < 0 || font >= FONTS.length || id < 0 || id >= 10000) {
				throw new IllegalStateException(file + ":" + lineNo + ": bad id or font: " + raw);
			}
			if (items.containsKey(id)) {
				throw new IllegalStateException(file + ":" + lineNo + ": id " + id + " given twice");
			}
			items.put(id, new Item(font, text.split("\\\\n", -1)));
		}
	}

	/**
	 * Draws each character without anti-aliasing and crops all of them to the rows any of them
	 * uses. A glyph image is its ink columns with one outline column each side; the loaders step
	 * by image width - 1 (spacing -1), so neighbours share an outline column and the ink is one
	 * pixel apart. A character with no ink (the space) gets a blank image of its advance + 1.
	 */
	static Glyph[] rasterise(Font font, char[] chars, int[] heightOut) {
		int size = 64;
		int baseline = 40;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		g.setColor(java.awt.Color.BLACK);

		boolean[][][] ink = new boolean[chars.length][size][size];
		int top = size;
		int bottom = -1;
		for (int i = 0; i < chars.length; i++) {
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillRect(0, 0, size, size);
			g.setComposite(java.awt.AlphaComposite.SrcOver);
			g.drawString(String.valueOf(chars[i]), 16, baseline);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if ((img.getRGB(x, y) >>> 24) != 0) {
						ink[i][y][x] = true;
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
				}
			}
		}
		int spaceAdvance = g.getFontMetrics().charWidth(' ');
		g.dispose();

		int height = bottom - top + 1 + 2;
		heightOut[0] = height;
		Glyph[] glyphs = new Glyph[chars.length];
		for (int i = 0; i < chars.length; i++) {
			int left = size;
			int right = -1;
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (ink[i][y][x]) {
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
				}
			}
			if (right < 0) {
				int width = spaceAdvance + 1;
				glyphs[i] = new Glyph(width, new byte[width * height]);
				continue;
			}
			int width = right - left + 1 + 2;
			byte[] pixels = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int sx = left + x - 1;
					int sy = top + y - 1;
					if (inkAt(ink[i], sx, sy, size)) {
						pixels[y * width + x] = 1;
					} else {
						for (int dy = -1; dy <= 1; dy++) {
							for (int dx = -1; dx <= 1; dx++) {
								if (inkAt(ink[i], sx + dx, sy + dy, size)) {
									pixels[y * width + x] = 2;
								}
							}
						}
					}
				}
			}
			glyphs[i] = new Glyph(width, pixels);
		}
		return glyphs;
	}

	static boolean inkAt(boolean[][] ink, int x, int y, int size) {
		return x >= 0 && y >= 0 && x < size && y < size && ink[y][x];
	}

	static void writeRgb(DataOutputStream out, int rgb) throws IOException {
		out.writeByte(rgb >> 16);
		out.writeByte(rgb >> 8);
		out.writeByte(rgb);
	}
}
