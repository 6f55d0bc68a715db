/*
 * Puts picture files on the emulated phone and sets one as the backdrop through the file browser,
 * then checks the choice survives an exit. A temporary home folder holds pics/ with a small PNG,
 * an oversized PNG and a text file. The emulator is started with the JSR-75 file system so that
 * folder appears as a phone root. The second test relies on the backdrop the first one sets.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A picture from the phone's file system as the backdrop. The emulator's JSR-75 file system is
 * registered with --impl; its roots are the folders under user.home/.microemulator/filesystem.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramBPictureTest extends ProgramBBaseTest {

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory("phone-b").toFile();
		File pics = new File(home, ".microemulator/filesystem/pics");
		pics.mkdirs();
		// The 20x10 picture is accepted and the 200x50 one refused; the text file must not be
		// listed.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "cat.png"));
		ImageIO.write(new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "big.png"));
		Files.write(new File(pics, "notes.txt").toPath(), new byte[] {'x'});
		// user.home has to be set before Phone.start, so the emulator finds this folder.
		System.setProperty("user.home", home.getPath());
		Phone.start("GameMidlet", "--impl", "org.microemu.cldc.file.FileSystem");
		answerPrompts();
	}

	static void pick(String name) throws Exception {
		String[] entries = (String[]) Phone.get(GameCanvas.class, "browseEntries");
		// Looks through the current folder's rows and chooses row i as code 4000 + i when its name
		// matches; an unknown name chooses nothing.
		for (int i = 0; i < GameCanvas.optionCounts[15]; i++) if (entries[i].equals(name)) choose(4000 + i);
	}

	@Test
	public void a1PictureFileBecomesTheBackdrop() throws Exception {
		choose(4);
		waitTop(4);
		choose(29);
		waitTop(29);
		choose(399);
		waitTop(15);
		pick("pics/");
		Phone.waitUntil("folder pics", () -> "pics/".equals(GameCanvas.browsePath));
		// Two rows: the two PNG files, with notes.txt filtered out.
		assertEquals("pictures only", 2, GameCanvas.optionCounts[15]);

		pick("big.png");
		waitTop(19);
		// After the refusal page (node 19) no override is set.
		assertEquals("a picture too big is refused", "", SlotGame.backgroundOverride);
		Phone.tap(Phone.RIGHT_SOFT);
		waitTop(15);

		pick("cat.png");
		waitTop(18);
		assertEquals("pics/cat.png", SlotGame.backgroundOverride);
		// A backdrop id of -1 marks that the picture file, not a built-in backdrop, is in use.
		assertEquals(-1, SlotGame.backgroundId);
		assertEquals(20, SlotGame.backgroundImage.getWidth());
		home();
	}

	@Test
	public void a2PictureIsSavedOnExitAndComesBack() throws Exception {
		choose(107);
		waitTop(8);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitUntil("the program to end", () -> !GameCanvas.running);
		// With the program ended, both statics are cleared, so only actions 2 and 5 can bring the
		// saved path and picture back.
		SlotGame.backgroundOverride = "";
		SlotGame.backgroundImage = null;
		GameCanvas.runAction(2);
		GameCanvas.runAction(5);
		assertEquals("pics/cat.png", SlotGame.backgroundOverride);
		assertEquals(20, SlotGame.backgroundImage.getWidth());
	}
}
