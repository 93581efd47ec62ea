/*
 * These tests cover the title, the main menu, Help, About, Exit and More games, and all of them
 * are driven through GameHarness. start launches the game, and its strings are extra descriptor
 * lines. press sends keys. awaitState and await poll until a state or a condition holds, and get
 * reads a field by name. toMenu brings each test to a set-up title, and awaitMenu then waits for a
 * set-up main menu. The count helpers check what was drawn by counting the screen pixels of one
 * colour.
 */
package project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The title, the main menu, Help, About, Exit and More games. The headless host
 * does not end the JVM on notifyDestroyed (no --quit); the MIDlet's destroyed flag shows the end.
 * Its platformRequest opens nothing: it returns false and reports the URL as an info message.
 */
public class MenuTest {

	/**
	 * stop runs after every test, so each test starts a new game;
	 * recordsIsEnabledOnceTheStoryHasBeenFinished also calls it itself between two runs.
	 */
	@After
	public void close() {
		stop();
	}

	/**
	 * Returns the game with the title ready. Any jad strings pass straight to start, for example
	 * "MIDlet-Version: 4.5.6".
	 */
	private static GameScreen2 toMenu(String... jad) throws Exception {
		GameScreen2 game = start(jad);
		awaitState(1002);
		press(SOFT_RIGHT);
		awaitState(1003);
		// awaitState can return inside changeState, before the state's load begins: wait for initTitle.
		await("the title set up", () -> game.hudHeight > 0);
		return game;
	}

	private static void awaitMenu(GameScreen2 game) {
		awaitState(8);
		// Reaching state 8 alone is not enough, because the panel is built after the state
		// changes.
		await("the menu set up", () -> get(game, "menuPanel") != null);
	}

	/** notifyDestroyed sets it; the headless host, run without --quit, keeps the JVM. */
	private static boolean ended(GameScreen2 game) {
		return (boolean) get(game.midlet, "destroyed");
	}

	/** Pixels of one colour in a rectangle of the screen. */
	private static int count(int rgb, int x, int y, int w, int h) {
		int n = 0;
		for (int p : screen().getRGB(x, y, w, h, null, 0, w))
			n += (p & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	private static int count(int rgb) {
		return count(rgb, 0, 0, screen().getWidth(), screen().getHeight());
	}

	@Test
	public void titlePiecesComeInThePromptBlinksAndAnyKeyOpensTheMenu() throws Exception {
		GameScreen2 game = toMenu();
		// The prompt is white on the bottom bar.
		int w = screen().getWidth(), bar = screen().getHeight() - game.hudHeight;
		// Shown, hidden, shown again, in that order, proves that the prompt blinks rather than
		// merely appearing.
		await("the prompt shown", () -> count(0xffffff, 0, bar, w, game.hudHeight) > 20);
		await("the prompt hidden", () -> count(0xffffff, 0, bar, w, game.hudHeight) == 0);
		await("the prompt shown again", () -> count(0xffffff, 0, bar, w, game.hudHeight) > 20);
		// slotPos stays null until the title fills it; the third piece has landed once its y
		// reaches slotLimit[2].
		await("the pieces landed", () -> get(game, "slotPos") != null && ((short[][]) get(game, "slotPos"))[2][1] == ((short[]) get(game, "slotLimit"))[2]);
		press('*');
		awaitMenu(game);
		await("the menu drawn", () -> colours() > 2);
	}

	@Test
	public void clearOnTheTitleEndsTheMidlet() throws Exception {
		GameScreen2 game = toMenu();
		keyDown(CLEAR);
		await("the MIDlet ended", () -> ended(game));
	}

	@Test
	public void upAndDownMoveAndScrollOverTheEnabledEntries() throws Exception {
		GameScreen2 game = toMenu();
		press(FIRE);
		awaitMenu(game);
		assertArrayEquals(new String[] { "Start", "Records", "Sound", "More games", "Help", "About", "Exit" }, (String[]) get(game, "menuLabels"));
		await("the selected entry drawn", () -> count(0xE07020) > 0 && count(0x203050) > 0);
		// Records is locked on a fresh store and More games is off: the cursor skips both.
		int[] cursor = { 2, 4, 5, 6, 6 };
		int[] scroll = { 0, 0, 1, 2, 2 };
		for (int i = 0; i < cursor.length; i++) {
			press(DOWN);
			assertEquals(cursor[i], ((BitRing) get(game, "menuList")).cursor);
			assertEquals(scroll[i], (int) get(game, "menuScroll"));
		}
		// UP goes 6→5→4→2→0, and the fifth UP stays on Start.
		press(UP, UP, UP, UP, UP);
		assertEquals(0, ((BitRing) get(game, "menuList")).cursor);
		assertEquals(0, (int) get(game, "menuScroll"));
	}

	@Test
	public void recordsIsEnabledOnceTheStoryHasBeenFinished() throws Exception {
		toMenu();
		stop();
		// Opening with false needs the store to exist already, which is why toMenu ran once
		// before. A third byte of 1 in record 2 is the finished-story mark that RecordsTest
		// checks.
		RecordStore store = RecordStore.openRecordStore("hsm3", false);
		store.setRecord(2, new byte[] { 0, 0, 1 }, 0, 3);
		store.closeRecordStore();
		GameScreen2 game = toMenu();
		press(FIRE);
		awaitMenu(game);
		press(DOWN);
		assertEquals(1, ((BitRing) get(game, "menuList")).cursor);
	}

	@Test
	public void helpPagesThroughItsTextAndAboutShowsTheVersion() throws Exception {
		GameScreen2 game = toMenu("MIDlet-Version: 4.5.6");
		press(FIRE);
		awaitMenu(game);
		// 0→2→4 reaches Help, whose menuState is 2.
		press(DOWN, DOWN, FIRE);
		assertEquals(2, (int) get(game, "menuState"));
		sleep(FRAME);
		BufferedImage first = screen();
		// Paging down must change the pixels. The loop below is capped at ten presses, so a pager
		// that never ends fails the test instead of hanging it.
		press(DOWN);
		assertFalse(java.util.Arrays.equals(rgb(first), rgb(screen())));
		for (int i = 0; i < 10 && !((TextPager) get(game, "infoPanel")).isLastPage(); i++)
			press(DOWN);
		assertTrue(((TextPager) get(game, "infoPanel")).isLastPage());
		press(CLEAR);
		assertEquals(0, (int) get(game, "menuState"));
		// These presses reach About only if the cursor is back on Start after Help closes:
		// 0→2→4→5.
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(3, (int) get(game, "menuState"));
		assertTrue((String) get(game, "panelText"), ((String) get(game, "panelText")).contains("4.5.6"));
		await("the about text drawn in its panel", () -> count(0xffffff, 40, 40, 96, 60) > 50);
		press(SOFT_RIGHT);
		assertEquals(0, (int) get(game, "menuState"));
	}

	private static int[] rgb(BufferedImage s) {
		return s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth());
	}

	@Test
	public void exitAsksAndThenEndsTheMidlet() throws Exception {
		GameScreen2 game = toMenu();
		press(FIRE);
		awaitMenu(game);
		// 0→2→4→5→6 reaches Exit, and FIRE asks the question.
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue((boolean) get(game, "confirmExit"));
		press(SOFT_RIGHT);
		assertFalse((boolean) get(game, "confirmExit"));
		// CLEAR brings the question back without ending; only SOFT_LEFT confirms.
		press(CLEAR);
		assertTrue((boolean) get(game, "confirmExit"));
		assertFalse(ended(game));
		keyDown(SOFT_LEFT);
		await("the MIDlet ended", () -> ended(game));
	}

	@Test
	public void moreGamesShowsTheNameAsksAndOpensTheUrlThroughTheHost() throws Exception {
		// The three descriptor lines enable the entry and give it its name in slot 3. DOWN, DOWN
		// then goes 0→2→3, because More games is no longer skipped.
		GameScreen2 game = toMenu("More-Games-Enable: on", "More-Games-Name: Fun Stuff", "More-Games-URL: http://localhost:1/more");
		press(FIRE);
		awaitMenu(game);
		assertEquals("Fun Stuff", ((String[]) get(game, "menuLabels"))[3]);
		press(DOWN, DOWN, FIRE);
		assertTrue((boolean) get(game, "confirmLink"));
		press(SOFT_RIGHT);
		assertFalse((boolean) get(game, "confirmLink"));
		press(FIRE);
		assertTrue((boolean) get(game, "confirmLink"));
		keyDown(SOFT_LEFT);
		await("the MIDlet ended", () -> ended(game));
		// The host answers platformRequest with an info message that ends in a space and the URL.
		await("the URL handed to the host", () -> messages.stream().anyMatch(m -> m.endsWith(" http://localhost:1/more")));
	}
}
