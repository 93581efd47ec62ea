package project;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

import framework.AppCanvas;
import framework.ImageResource;
import framework.ResourceLoader;

/**
 * Runs Seed in MicroEmulator's headless host inside the test's JVM, with the system class loader
 * so the test and the game share one GameScreen2. The record store "hsm3" lives in a temporary
 * home under target/, made once a JVM (surefire forks one JVM a test class) and kept across
 * stop() and start(), as a phone keeps it between runs of the program.
 */
public final class GameHarness {
	/** Key codes as MicroEmulator's devices send them (the resizable one too); digits are '0'..'9', '*', '#'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
	/** A bit more than one frame of the game loop (150 ms). */
	public static final long FRAME = 200;
	/**
	 * The default wait of await, in ms.
	 */
	public static final long TIMEOUT = 30000;

	private static File home;
	private static boolean started;
	/** The game loop thread of the running game, and loops that did not end when asked to. */
	private static Thread loop;
	/**
	 * Threads left running are kept here so a later start does not take one of them for its own
	 * loop.
	 */
	private static final java.util.Set<Thread> spinning = new java.util.HashSet<Thread>();
	/** The texts of the host's messages: its platformRequest opens nothing and reports the URL as one. */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();
	static {
		// Registered once per class load. The list is kept across runs, so a test looks for a text
		// of its own.
		Message.addListener((level, title, text, error) -> messages.add(text));
	}

	private GameHarness() {
	}

	/**
	 * Starts Seed with the properties of seed.jad plus the given "Key: value" lines, which win over
	 * seed.jad's. Stops a game this JVM started before, so each start is a fresh program run.
	 */
	public static GameScreen2 start(String... properties) throws IOException {
		// Stops first, so no earlier run's singletons or loop remain.
		stop();
		// The home is made once a JVM. user.home points there so the file store lands under
		// home/.microemulator, where clearRecords looks.
		if (home == null) {
			File target = new File("target");
			target.mkdirs();
			home = Files.createTempDirectory(target.toPath(), "home").toFile().getAbsoluteFile();
			System.setProperty("user.home", home.getPath());
		}
		// Insertion order is kept. A later line with the same key replaces the value, so the given
		// lines win over seed.jad.
		Map<String, String> jad = new LinkedHashMap<String, String>();
		File shipped = new File("seed.jad");
		if (shipped.exists()) {
			for (String line : Files.readAllLines(shipped.toPath(), StandardCharsets.UTF_8)) {
				put(jad, line);
			}
		}
		for (String line : properties) {
			put(jad, line);
		}
		File jadFile = new File(home, "test.jad");
		Writer out = new OutputStreamWriter(new FileOutputStream(jadFile), StandardCharsets.UTF_8);
		try {
			for (Map.Entry<String, String> e : jad.entrySet()) {
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		} finally {
			out.close();
		}
		// Set before Headless.main, so stop() also cleans up after a start that fails later.
		started = true;
		// The system class loader makes the game's statics the ones this class reads.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320",
				"--propertiesjad", jadFile.getPath(), "Seed" });
		await("Seed to start", () -> game().midlet != null && display() != null);
		loop = null;
		// The loop is the live thread inside AppCanvas.run. Spinning loops from earlier runs are
		// skipped.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : t.getStackTrace()) {
				if (frame.getClassName().equals(AppCanvas.class.getName()) && frame.getMethodName().equals("run")
						&& t.isAlive() && !spinning.contains(t)) {
					loop = t;
				}
			}
		}
		return game();
	}

	private static void put(Map<String, String> jad, String line) {
		int colon = line.indexOf(':');
		if (colon > 0) {
			jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
	}

	public static GameScreen2 game() {
		return AppCanvas.getProjectData();
	}

	private static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess(game().midlet);
		// Null until the MIDlet is registered with the bridge.
		return access == null ? null : access.getDisplayAccess();
	}

	/** Presses and releases a key through the display, as the emulator's keypad does. */
	public static void press(int key) {
		keyDown(key);
		// FRAME is longer than a 150 ms frame, so at least one frame sees the key held, and
		// another sees it released.
		sleep(FRAME);
		keyUp(key);
		sleep(FRAME);
	}

	public static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	public static void keyDown(int key) {
		display().keyPressed(key);
	}

	public static void keyUp(int key) {
		display().keyReleased(key);
	}

	/** What MicroEmulator's window does when it is minimised: pauseApp. */
	public static void pause() {
		MIDletBridge.getMIDletAccess(game().midlet).pauseApp();
	}

	/** What the window does when it is restored: startApp again. */
	public static void resume() throws Exception {
		MIDletBridge.getMIDletAccess(game().midlet).startApp();
	}

	/** Waits until the condition holds, failing after TIMEOUT ms. */
	public static void await(String what, BooleanSupplier condition) {
		await(what, condition, TIMEOUT);
	}

	public static void await(String what, BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so one that holds at the deadline
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeout + " ms waiting for " + what
						+ " (state " + game().state + ")");
			}
			sleep(20);
		}
	}

	/**
	 * Also waits for the state's resources to load, since keys pressed during a load are dropped.
	 */
	public static void awaitState(int state) {
		// renderState is set once enterState has run: before that the state's load may not have begun.
		await("state " + state, () -> game().state == state && game().renderState == state && !game().resources.loading);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A copy of what the game last drew on the emulator's screen, or null before the first paint. */
	public static BufferedImage screen() {
		MutableImage shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (shown == null) {
			return null;
		}
		// A copy, so later paints do not change it. TYPE_INT_RGB drops alpha.
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(((J2SEMutableImage) shown).getImage(), 0, 0, null);
		return copy;
	}

	/** The number of different colours on the screen: 1 means nothing is drawn on a plain fill. */
	public static int colours() {
		BufferedImage image = screen();
		if (image == null) {
			return 0;
		}
		return (int) java.util.Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
				image.getWidth())).distinct().count();
	}

	/** Record id of store "hsm3" (ids start at 1), or null if the store or record is missing. */
	public static byte[] record(int id) {
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("hsm3", false);
			try {
				return store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Deletes the record store files, as a fresh install of the program has none. */
	public static void clearRecords() throws IOException {
		// Only files are deleted, and the directories stay.
		if (home != null && new File(home, ".microemulator").exists()) {
			Files.walk(Paths.get(home.getPath(), ".microemulator")).map(p -> p.toFile())
					.filter(File::isFile).forEach(File::delete);
		}
	}

	/**
	 * Closes the program as the host does (destroyApp), ends the game loop and forgets the game's
	 * singletons, so that the next start() begins a new run.
	 */
	public static void stop() {
		// Repeated calls do nothing, which lets start() call it each time.
		if (!started) {
			return;
		}
		// Cleared first, so a stop that throws below is not run again.
		started = false;
		GameScreen2 game = game();
		try {
			MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
			if (access != null) {
				access.destroyApp(true);
			}
		} catch (Exception e) {
			// the loop is ended below in any case
		}
		set(AppCanvas.class, game, "running", Boolean.FALSE);
		if (loop != null) {
			try {
				// Waits at most 5 s.
				loop.join(5000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Read before projectData is cleared, for the message below.
		int state = game.state;
		set(AppCanvas.class, null, "projectData", null);
		set(ResourceLoader.class, null, "instance", null);
		ImageResource.loadByName = false;
		if (loop != null && loop.isAlive()) {
			spinning.add(loop);
			// run() catches every RuntimeException: one thrown in each frame skips the sleep, and the
			// loop spins without seeing running turn false.
			throw new AssertionError("the game loop did not end in 5 s: state " + state + " throws in every frame?");
		}
	}

	private static void set(Class<?> type, Object object, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A private field of the object, declared in its class or a superclass (the game's, a mini-game's). */
	public static Object get(Object o, String name) {
		// The subclass is searched first, so a field there hides a superclass field of the same
		// name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** For await: presses the key (a slow press, as a person does) and tells false. */
	public static boolean pressUntil(int key) {
		press(key);
		// Each call takes about 700 ms: 2 × FRAME plus 300.
		sleep(300);
		return false;
	}

	/** Presses the key until the condition holds (keys that come during a load are dropped). */
	public static void pressUntil(int key, BooleanSupplier done) {
		// At most 10 presses, each followed by a wait of up to 2 s.
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			press(key);
			long end = System.currentTimeMillis() + 2000;
			while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
				sleep(20);
			}
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("key " + key + " had no effect (state " + game().state + ")");
		}
	}

	/** Presses the key in state from until state to is reached: a key pressed while a state loads is dropped. */
	public static void step(int from, int key, int to) {
		GameScreen2 game = game();
		// The key is pressed only while still in the first state, so no extra press lands in the
		// next one.
		await("state " + to, () -> {
			if (game.state == from) {
				press(key);
			}
			return game.state == to;
		});
		awaitState(to);
	}

	/** A new run of the program: splash (sound on or off), title, main menu (8). */
	public static GameScreen2 toMainMenu(boolean sound, String... properties) throws IOException {
		GameScreen2 game = start(properties);
		awaitState(1002);
		// SOFT_LEFT turns sound on, SOFT_RIGHT off. Either one leaves the splash (1002) for 1000.
		step(1002, sound ? SOFT_LEFT : SOFT_RIGHT, 1000);
		awaitState(1003);
		step(1003, FIRE, 8);
		return game;
	}

	/** From the main menu without a save: Start, the protagonist of the mode (0 Ann, 1 Ben), stage play (20). */
	public static GameScreen2 newGame(GameScreen2 game, int mode) {
		step(8, FIRE, 60);
		await("the protagonist", () -> {
			// RIGHT is pressed until the protagonist of the mode is selected.
			if (game.selectedSlot != mode) {
				press(RIGHT);
			}
			return game.selectedSlot == mode;
		});
		step(60, FIRE, 20);
		await("stage ready", () -> game.stageReady);
		return game;
	}

	/** A fresh game (no records, sound off) with the protagonist of the mode, played through its intro up to free play. */
	public static GameScreen2 newGame(int mode, String... properties) throws IOException {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(false, properties), mode);
		// the intro ends with flag 0; Ben's room then shows a hint (flag 6)
		int last = mode == 0 ? 0 : 6;
		await("the end of the intro", () -> {
			// Fire is pressed only while the last flag is still 0.
			if (game.flags[last] == 0) {
				press(FIRE);
			}
			return game.flags[last] == 1;
		});
		// Free play: no phase open, no items, and no event running.
		await("free play", () -> game.stagePhase == 0 && game.items.isEmpty() && game.gameCore.activeUnit.currentEvent == -1);
		return game;
	}
}
