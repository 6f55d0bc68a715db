import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts one MIDlet of the suite in MicroEmulator's headless host, in this JVM (one JVM a test
 * class), with the suite's own properties and an in-memory record store, and presses the
 * emulator's keys on its display. The canvases keep their state in static fields, some private:
 * get and call reach those.
 */
final class Phone {
	// The emulator's key codes, the same that its window's keyboard sends.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	/** Starts the MIDlet; options are further emulator arguments, such as --impl. */
	static void start(String midletClass, String... options) throws Exception {
		System.setProperty("java.awt.headless", "true");
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--propertiesjad", "suite.jad"));
		args.addAll(Arrays.asList(options));
		args.add(midletClass);
		Headless.main(args.toArray(new String[0]));
	}

	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** A short tap: the key is held for a few frames, then the loop is given time to handle the release. */
	static void tap(int keyCode) throws InterruptedException {
		press(keyCode);
		Thread.sleep(150);
		release(keyCode);
		Thread.sleep(200);
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** A static field's value, private ones included. */
	static Object get(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Calls a static method, private ones included, picked by name and argument count. */
	static Object call(Class<?> owner, String name, Object... args) throws Exception {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
