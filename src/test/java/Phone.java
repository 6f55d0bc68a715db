import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts one MIDlet of the suite in MicroEmulator's headless host, in this JVM, with the suite's
 * own properties and an in-memory record store, and presses the emulator's keys on its display.
 */
final class Phone {
	// The emulator's key codes, the same that its window's keyboard sends.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start(String midletClass) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "suite.jad", midletClass });
	}

	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** A short tap: the key is held for a few frames. */
	static void tap(int keyCode) throws InterruptedException {
		press(keyCode);
		Thread.sleep(150);
		release(keyCode);
		Thread.sleep(150);
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
