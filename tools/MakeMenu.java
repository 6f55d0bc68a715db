// Writes the menu table and the small resources into src/main/resources. Run from /work/main:
//   java tools/MakeMenu.java
// Files written:
//   p0      the menu table of both programs (GameMain.loadLevelData, GameCanvas.loadLevel)
//   s       the splash frames (GameMain.loadSplash, GameCanvas.loadSplash)
//   mg      the link images of the link and exit pages (loadImageSet / loadImages)
//   b0, b1  the two backdrop pictures (GameView.loadBackdrop, SlotGame.loadBackgroundImage)
//   0s      the menu music, a short MIDI tune played looped
// The texts of the item ids 200 and up used here are in tools/menu-texts.txt (MakeText builds
// resource r from it); ids below 200 are the ones the code itself names (tools/texts.txt).
//
// /p0 layout (big-endian): short count, then count shorts:
//   v0 cursor animation (bank 0), v1 v2 unused, v3-v6 status icons (sprites: previous page, next
//   page, more rows above, more rows below), v7 "on" item, v8 "off" item, v9 full-volume item (B)
//   short layers; per layer: short cells; per cell: sprite, relX, offX, relY, offY, anchor
//   short columns; per column: relX, offX, relY, offY, relX2, offX2, relY2, offY2, style, padding
//   short iconPairs; per pair: left sprite, right sprite (-1 none)
//   8 node ids: start, unused, music prompt, new-game chooser, continue chooser, link page,
//     exit page, unused
//   short nodes; per node: type, action, background, layer, column, iconPair, short rows, then
//     type < 50 (lists): per row item id, row code; other types (pages): one row code, item ids
// Positions are relX/128 of the screen width plus offX pixels (the same for y), so one table
// serves A (240x300) and B (128x160). An item id 10000+k is a row of plain text in font k.
// Row codes: 0-99 open that node, 100 back, 102 music, 103 vibration, 104/105 take the bank of
// the row, 106 reset, 107 exit (through the exit page), 108 music prompt answer, 109 back to the
// creature, 112 open the shown link and exit, 113 sound effects, 29 backdrop (node 4 only: A and
// B without file access turn it into 342; B with file access opens node 29), 300-315 chapters
// and lines, 330/331 name, 340-342 backdrops, 350 picker, 398/399 file browser (B), 1000+ slots.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

public class MakeMenu {
	static final String DIR = "src/main/resources/";

	// ---- node numbers (4, 14-30 are fixed by the code; 15-19 and 29 are reached in B only) ----
	static final int START = 0;           // start menu (special id 0)
	static final int NEW_GAME = 1;        // bank chooser at the first start (special id 3)
	static final int CONTINUE = 2;        // bank chooser of the settings (special id 4)
	static final int LINKS = 3;           // link page (special id 5)
	static final int SETTINGS = 4;
	static final int MUSIC_PROMPT = 5;    // asked at every start (special id 2)
	static final int HELP = 6;            // list of the five help pages
	static final int ABOUT = 7;
	static final int EXIT = 8;            // exit page with a link (special id 6)
	static final int HELP_PAGE = 9;       // 9-13: the five help pages, in the order of HELP's rows
	static final int SLOTS = 14;          // creature slots and played chapters (code fills it)
	static final int FILES = 15;          // B: file list (code fills it)
	static final int FILES_CLOSED = 16;   // B: folders cannot be listed
	static final int FOLDER_EMPTY = 17;   // B: folder without pictures
	static final int PICTURE_SET = 18;    // B: picture taken as backdrop
	static final int PICTURE_BAD = 19;    // B: picture refused
	static final int CHAPTERS = 20;       // chapter list (code fills it)
	static final int CHAPTER = 21;        // lines of one chapter (code fills it)
	static final int DELETE_CHAPTER = 22;
	static final int NEW_CHAPTER = 23;    // editors 23-27
	static final int RENAME_CHAPTER = 24;
	static final int NEW_LINE = 25;
	static final int EDIT_LINE = 26;
	static final int NAME = 27;
	static final int BACKDROPS = 28;      // backdrop chooser
	static final int PICTURE_SOURCE = 29; // B: built-in backdrops or a picture file
	static final int EMPTY_CHAPTER = 30;
	static final int RESET = 31;          // reset confirmation
	static final int NODES = 32;

	// ---- node types ----
	static final int LIST = 0;        // rows removable by the loaders (bank, link, backdrop rows)
	static final int BANKS = 1;       // row i drawn in bank i; rows made by the loader
	static final int FILE_LIST = 40;  // B: rows are file names
	static final int PAGE = 50;       // text page, scrolls
	static final int ABOUT_PAGE = 51; // row 0 suite name, row 1 item + version, row 4 vendor
	static final int LINK_PAGE = 54;  // link image, row 0, link text; left/right change the link
	static final int EXIT_PAGE = 55;  // the same with one random link
	static final int EDITOR = 70;     // row 0 label, row 1 the typed text
	static final int HELP_PAGES = 80; // left/right go to the neighbouring page
	static final int PREVIEW = 90;    // backdrop preview; left/right change the backdrop

	// ---- row codes ----
	static final int BACK = 100, MUSIC = 102, VIBRATION = 103, TAKE_BANK = 104, SWITCH_BANK = 105,
			RESET_ALL = 106, QUIT = 107, MUSIC_ANSWER = 108, RESUME = 109, OPEN_LINK = 112, SOUND = 113;
	static final int BACKDROP_ROW = 29;
	static final int OPEN_CHAPTERS = 300, OPEN_SLOTS = 302, DELETE_CHAPTER_NOW = 303,
			ADD_CHAPTER = 304, CANCEL_CHAPTER = 306, SET_TITLE = 307, CANCEL_TITLE = 309,
			ADD_LINE = 310, CANCEL_LINE = 312, SET_LINE = 313, DROP_LINE = 315,
			SET_NAME = 330, CANCEL_NAME = 331;
	static final int KEEP_BACKDROP = 340, CANCEL_BACKDROP = 341, OPEN_BACKDROPS = 342, PICKER = 350;
	static final int FOLDER_UP = 398, BROWSE = 399;

	// ---- bank-0 sprites (tools/MakeSprites.java: 0-9 12x12 icons, 17-23 24x24 blocks, 24-31
	// 48x12 bars; 10-16 are the ground, panel parts and cursor, not used here) ----
	static final int OK = 0, GO_BACK = 1, MENU = 2, CROSS = 3;
	static final int ARROW_LEFT = 4, ARROW_RIGHT = 5, ARROW_UP = 6, ARROW_DOWN = 7;
	static final int BLOCK = 17, BLOCK_2 = 18, BAR = 24;

	// ---- icon pairs (0, 3, 8 drawn by GameView/SlotGame; 2 and 7 chosen by the menu paint) ----
	static final int KEYS_OK_BACK = 0;   // lists and pages; GameView's picker
	static final int KEYS_OK_EXIT = 1;   // start menu, exit page
	static final int KEYS_BACK = 2;      // info pages; code: empty editor, link without address
	static final int KEYS_OK = 3;        // new-game chooser; GameView (left half)
	static final int KEYS_NONE = 4;
	static final int KEYS_YES_NO = 5;    // prompts
	static final int KEYS_OK_DELETE = 6; // editors while text is typed
	static final int KEYS_DELETE = 7;    // code: empty line editor, exit page without address
	static final int KEYS_MENU = 8;      // GameView (right half)
	static final int[][] ICON_PAIRS = {
		{OK, GO_BACK}, {OK, CROSS}, {-1, GO_BACK}, {OK, -1}, {-1, -1},
		{OK, CROSS}, {OK, CROSS}, {-1, CROSS}, {-1, MENU},
	};

	// ---- decoration layers (layer 1 also slides with the ground in the creature screen's wipe) ----
	static final int LAYER_MENU = 0, LAYER_NONE = 2;
	static final int TOP_LEFT = 20, TOP_RIGHT = 24, TOP_CENTRE = 17;
	static final int[][] MENU_DECORATION = {
		// sprite, relX, offX, relY, offY, anchor
		{BAR, 64, 0, 0, 2, TOP_CENTRE},
		{BLOCK, 0, 2, 0, 2, TOP_LEFT},
		{BLOCK_2, 128, -2, 0, 2, TOP_RIGHT},
	};
	static final int[][][] LAYERS = {MENU_DECORATION, MENU_DECORATION, {}};

	// ---- text columns: relX, offX, relY, offY, relX2, offX2, relY2, offY2, style, padding ----
	// Style is the text anchor (17 = HCENTER|TOP); short content is centred by the paint anyway.
	// Columns 3-5 keep column 2's rectangle under a heading (101, 102, the chapter title); the
	// loaders recompute their top and height. Text pages keep 6 pixels right of the column free
	// for the scroll bar.
	static final int COL_LIST = 0, COL_PAGE = 1, COL_SLOTS = 3, COL_CHAPTERS = 4, COL_LINES = 5,
			COL_PROMPT = 6, COL_LINK = 7, COL_STRIP = 8;
	static final int[][] COLUMNS = {
		{14, 0, 32, 0, 114, 0, 112, 0, 17, 3}, // 0 menu lists
		{8, 0, 28, 0, 116, 0, 112, 0, 17, 3},  // 1 help and about pages
		{14, 0, 28, 0, 114, 0, 112, 0, 17, 3}, // 2 lists under a heading (base of 3-5)
		{14, 0, 28, 0, 114, 0, 112, 0, 17, 3}, // 3 slot list, heading item 101
		{14, 0, 28, 0, 114, 0, 112, 0, 17, 3}, // 4 chapter list, heading item 102
		{14, 0, 28, 0, 114, 0, 112, 0, 17, 3}, // 5 lines of a chapter, heading its title
		{8, 0, 36, 0, 120, -6, 104, 0, 17, 4}, // 6 prompts, messages and editors
		{8, 0, 28, 0, 120, -6, 112, 0, 17, 3}, // 7 link and exit pages
		{8, 0, 2, 2, 120, -6, 28, 0, 17, 0},   // 8 strip at the top over the backdrop preview
	};

	// ---- header items (tools/menu-texts.txt) ----
	static final int ON = 252, OFF = 253;

	public static void main(String[] args) throws IOException {
		Node[] nodes = new Node[NODES];

		// Start menu: back exits through the exit page.
		put(nodes, list(START, LIST, QUIT, COL_LIST, KEYS_OK_EXIT,
				200, RESUME,         // Continue: back to the creature
				201, PICKER,         // Choose creature: the 3x3 picker
				202, OPEN_SLOTS,     // Slots -> node 14
				203, OPEN_CHAPTERS,  // Chapters -> node 20
				204, SETTINGS,       // Settings -> node 4
				205, HELP,           // Help -> node 6
				206, ABOUT,          // About -> node 7
				207, LINKS,          // More games -> node 3 (removed without /mg)
				208, QUIT));         // Exit -> exit page, from there out
		// Bank choosers: the loaders give them one row per bank (item 0, code 104 or 105). At the
		// first start either soft key takes the marked bank.
		put(nodes, list(NEW_GAME, BANKS, TAKE_BANK, COL_LIST, KEYS_OK));
		put(nodes, list(CONTINUE, BANKS, BACK, COL_LIST, KEYS_OK_BACK));
		// Link page: "More games:" then the link text; OK opens the link.
		put(nodes, page(LINKS, LINK_PAGE, OPEN_LINK, BACK, COL_LINK, KEYS_OK_BACK, 216));
		put(nodes, list(SETTINGS, LIST, BACK, COL_LIST, KEYS_OK_BACK,
				210, MUSIC,          // Music: on/off (A), volume 0-5 (B)
				211, VIBRATION,      // Vibration: on/off
				212, SOUND,          // Sound effects: on/off
				213, BACKDROP_ROW,   // Backdrop -> node 28 (342) or, B with files, node 29
				214, CONTINUE,       // Language -> node 2 (removed with one bank)
				215, RESET));        // Reset -> node 31
		// "Play music?": OK plays, the right soft key stays silent.
		put(nodes, page(MUSIC_PROMPT, PAGE, MUSIC_ANSWER, MUSIC_ANSWER, COL_PROMPT, KEYS_YES_NO, 218));
		// Help topics: exactly the five pages in order, as paging moves this list's selection.
		put(nodes, list(HELP, LIST, BACK, COL_LIST, KEYS_OK_BACK,
				222, HELP_PAGE,      // Moving around
				223, HELP_PAGE + 1,  // Your creature
				224, HELP_PAGE + 2,  // Slots
				225, HELP_PAGE + 3,  // Chapters
				226, HELP_PAGE + 4)); // Typing
		// About: suite name (font 1), "Version" + MIDlet-Version, description, "Made by", vendor.
		put(nodes, page(ABOUT, ABOUT_PAGE, BACK, BACK, COL_PAGE, KEYS_BACK, 10001, 219, 220, 221, 10000));
		// Exit page: "Before you go:" and a link; OK opens it, the right soft key exits.
		put(nodes, page(EXIT, EXIT_PAGE, OPEN_LINK, QUIT, COL_LINK, KEYS_OK_EXIT, 217));
		for (int k = 0; k < 5; k++) { // help pages: heading (font 1) and text
			put(nodes, page(HELP_PAGE + k, HELP_PAGES, BACK, BACK, COL_PAGE, KEYS_BACK, 227 + k, 232 + k));
		}
		put(nodes, list(SLOTS, LIST, BACK, COL_SLOTS, KEYS_OK_BACK));
		// B's file browser: the list is filled per folder (codes 4000+); back goes up a folder.
		put(nodes, list(FILES, FILE_LIST, FOLDER_UP, COL_LIST, KEYS_OK_BACK));
		put(nodes, page(FILES_CLOSED, PAGE, FOLDER_UP, FOLDER_UP, COL_PROMPT, KEYS_BACK, 248));
		put(nodes, page(FOLDER_EMPTY, PAGE, BACK, BACK, COL_PROMPT, KEYS_BACK, 249));
		put(nodes, page(PICTURE_SET, PAGE, BACK, BACK, COL_PROMPT, KEYS_BACK, 250));
		put(nodes, page(PICTURE_BAD, PAGE, BACK, BACK, COL_PROMPT, KEYS_BACK, 251));
		put(nodes, list(CHAPTERS, LIST, BACK, COL_CHAPTERS, KEYS_OK_BACK));
		put(nodes, list(CHAPTER, LIST, BACK, COL_LINES, KEYS_OK_BACK));
		put(nodes, page(DELETE_CHAPTER, PAGE, DELETE_CHAPTER_NOW, BACK, COL_PROMPT, KEYS_YES_NO, 238));
		// Editors: label, then the typed text (font 0). OK stores; the right soft key deletes a
		// letter and, with nothing typed, leaves (node 26: deletes the line).
		put(nodes, page(NEW_CHAPTER, EDITOR, ADD_CHAPTER, CANCEL_CHAPTER, COL_PROMPT, KEYS_OK_DELETE, 240, 10000));
		put(nodes, page(RENAME_CHAPTER, EDITOR, SET_TITLE, CANCEL_TITLE, COL_PROMPT, KEYS_OK_DELETE, 241, 10000));
		put(nodes, page(NEW_LINE, EDITOR, ADD_LINE, CANCEL_LINE, COL_PROMPT, KEYS_OK_DELETE, 242, 10000));
		put(nodes, page(EDIT_LINE, EDITOR, SET_LINE, DROP_LINE, COL_PROMPT, KEYS_OK_DELETE, 243, 10000));
		put(nodes, page(NAME, EDITOR, SET_NAME, CANCEL_NAME, COL_PROMPT, KEYS_OK_DELETE, 244, 10000));
		// Backdrop chooser: the preview fills the screen, the heading sits in a strip at the top.
		put(nodes, page(BACKDROPS, PREVIEW, KEEP_BACKDROP, CANCEL_BACKDROP, COL_STRIP, KEYS_OK_BACK, 245)
				.layer(LAYER_NONE));
		put(nodes, list(PICTURE_SOURCE, LIST, BACK, COL_LIST, KEYS_OK_BACK,
				246, OPEN_BACKDROPS, // Built-in backdrops -> node 28
				247, BROWSE));       // Picture from the phone -> node 16, then 15
		put(nodes, page(EMPTY_CHAPTER, PAGE, BACK, BACK, COL_PROMPT, KEYS_BACK, 239));
		put(nodes, page(RESET, PAGE, RESET_ALL, BACK, COL_PROMPT, KEYS_YES_NO, 237));

		List<Integer> v = new ArrayList<>();
		// header v0-v9
		add(v, 0, 0, 0, ARROW_LEFT, ARROW_RIGHT, ARROW_UP, ARROW_DOWN, ON, OFF, ON);
		add(v, LAYERS.length);
		for (int[][] layer : LAYERS) {
			add(v, layer.length);
			for (int[] cell : layer) add(v, cell);
		}
		add(v, COLUMNS.length);
		for (int[] column : COLUMNS) add(v, column);
		add(v, ICON_PAIRS.length);
		for (int[] pair : ICON_PAIRS) add(v, pair);
		add(v, START, 0, MUSIC_PROMPT, NEW_GAME, CONTINUE, LINKS, EXIT, 0);
		add(v, NODES);
		for (int n = 0; n < NODES; n++) {
			if (nodes[n] == null) throw new IllegalStateException("node " + n + " missing");
			nodes[n].write(v);
		}
		checkItems(nodes);
		checkHelpRun(nodes);

		ByteArrayOutputStream p0 = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(p0);
		out.writeShort(v.size());
		for (int value : v) out.writeShort(value);
		write("p0", p0.toByteArray());

		writeSplash();
		writeLinkImages();
		write("b0", png(solid(240, 300, new Color(0x7FB8E8))));
		write("b1", png(solid(240, 300, new Color(0x9CD67A))));
		write("0s", midi());
	}

	// ---- nodes ----

	static class Node {
		int number, type, action, background = 0, layer = LAYER_MENU, column, icons;
		int pageCode;           // pages: the code of every row
		int[] ids, codes;       // lists: per row; pages: codes unused

		Node layer(int l) {
			layer = l;
			return this;
		}

		void write(List<Integer> v) {
			add(v, type, action, background, layer, column, icons, ids.length);
			if (type < 50) {
				for (int i = 0; i < ids.length; i++) add(v, ids[i], codes[i]);
			} else {
				add(v, pageCode);
				add(v, ids);
			}
		}
	}

	// a list: rows given as item id, row code pairs
	static Node list(int number, int type, int action, int column, int icons, int... idCodePairs) {
		if (type >= 50) throw new IllegalArgumentException("node " + number + " is no list");
		Node n = node(number, type, action, column, icons);
		n.ids = new int[idCodePairs.length / 2];
		n.codes = new int[idCodePairs.length / 2];
		for (int i = 0; i < n.ids.length; i++) {
			n.ids[i] = idCodePairs[2 * i];
			n.codes[i] = idCodePairs[2 * i + 1];
		}
		return n;
	}

	// a page: one row code for all rows, then the item ids
	static Node page(int number, int type, int rowCode, int action, int column, int icons, int... ids) {
		if (type < 50) throw new IllegalArgumentException("node " + number + " is no page");
		Node n = node(number, type, action, column, icons);
		n.pageCode = rowCode;
		n.ids = ids;
		return n;
	}

	static Node node(int number, int type, int action, int column, int icons) {
		Node n = new Node();
		n.number = number;
		n.type = type;
		n.action = action;
		n.column = column;
		n.icons = icons;
		return n;
	}

	static void put(Node[] nodes, Node n) {
		if (nodes[n.number] != null) throw new IllegalStateException("node " + n.number + " twice");
		nodes[n.number] = n;
	}

	static void add(List<Integer> v, int... values) {
		for (int value : values) {
			if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) throw new IllegalArgumentException("not a short: " + value);
			v.add(value);
		}
	}

	// every item id 200-9999 used here must be in tools/menu-texts.txt
	static void checkItems(Node[] nodes) throws IOException {
		Set<Integer> known = new HashSet<>();
		for (String raw : Files.readAllLines(Path.of("tools/menu-texts.txt"))) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String key = line.split(" ")[0];
			known.add(Integer.parseInt(key.contains("@") ? key.substring(0, key.indexOf('@')) : key));
		}
		List<Integer> used = new ArrayList<>(List.of(ON, OFF));
		for (Node n : nodes) for (int id : n.ids) used.add(id);
		for (int id : used) {
			if (id >= 200 && id < 10000 && !known.contains(id)) {
				throw new IllegalStateException("item " + id + " is not in tools/menu-texts.txt");
			}
		}
	}

	// left/right on a help page goes to the node before/after it, or 4 further round: the run must
	// be exactly five nodes with other types on both sides
	static void checkHelpRun(Node[] nodes) {
		for (int k = 0; k < 5; k++) {
			if (nodes[HELP_PAGE + k].type != HELP_PAGES) throw new IllegalStateException("help run broken");
		}
		if (nodes[HELP_PAGE - 1].type == HELP_PAGES || nodes[HELP_PAGE + 5].type == HELP_PAGES) {
			throw new IllegalStateException("help run longer than five");
		}
	}

	// ---- splash: int images; per image int length + PNG; short 0, short frames, short 0; per
	// frame: short time in ms, short r, g, b, short tiles; per tile: short image, relX, offX,
	// relY, offY, anchor ----

	static void writeSplash() throws IOException {
		BufferedImage logo = solid(64, 64, new Color(0xFFE000));
		Graphics2D g = logo.createGraphics();
		g.setColor(new Color(0xE03030));
		g.fillRect(16, 16, 32, 32);
		g.dispose();
		byte[] logoPng = png(logo);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeInt(logoPng.length);
		out.write(logoPng);
		out.writeShort(0);
		out.writeShort(3);
		out.writeShort(0);
		splashFrame(out, 300, 0, 0, 0, false);    // black
		splashFrame(out, 1000, 0, 0, 96, true);   // the logo on dark blue, centred
		splashFrame(out, 300, 0, 0, 0, false);    // black
		write("s", bytes.toByteArray());
	}

	static void splashFrame(DataOutputStream out, int millis, int r, int gr, int b, boolean logo) throws IOException {
		out.writeShort(millis);
		out.writeShort(r);
		out.writeShort(gr);
		out.writeShort(b);
		out.writeShort(logo ? 1 : 0);
		if (logo) {
			for (int value : new int[] {0, 64, 0, 64, 0, 3}) out.writeShort(value); // HCENTER|VCENTER
		}
	}

	// ---- link images: int count; per image int length + PNG (WAP-1/MoreGames-1, WAP-2/MoreGames-2) ----

	static void writeLinkImages() throws IOException {
		byte[][] images = {png(solid(60, 40, new Color(0xFF9020))), png(solid(60, 40, new Color(0x30C0C0)))};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(images.length);
		for (byte[] image : images) {
			out.writeInt(image.length);
			out.write(image);
		}
		write("mg", bytes.toByteArray());
	}

	// ---- pictures ----

	static BufferedImage solid(int w, int h, Color colour) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---- music: a format-0 MIDI file, 96 ticks a quarter note at 120 bpm: eight quarter notes ----

	static byte[] midi() throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
		track.write(new byte[] {0, (byte) 0xC0, 0});                                // piano
		int[] notes = {60, 64, 67, 72, 67, 64, 62, 60};
		for (int note : notes) {
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 80});     // on
			track.write(new byte[] {0x60, (byte) 0x80, (byte) note, 0});   // off after 96 ticks
		}
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                 // end of track

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);  // format 0
		out.writeShort(1);  // one track
		out.writeShort(96); // ticks per quarter note
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		out.write(track.toByteArray());
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		Files.createDirectories(Path.of(DIR));
		try (FileOutputStream out = new FileOutputStream(DIR + name)) {
			out.write(data);
		}
		System.out.println(DIR + name + ": " + data.length + " bytes");
	}
}
