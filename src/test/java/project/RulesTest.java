package project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import framework.AppCanvas;
import framework.ImageResource;
import framework.ResourceLoader;
import framework.ShortTable;
import framework.TextResource;

/**
 * Rules the game rests on: the resource loader finds records at their offsets in r0.bin and r1.bin,
 * the menu ring's cursor wraps over its disabled slots, and the game loop's delay budget.
 */
public class RulesTest {
	@After
	public void close() {
		stop();
	}

	/**
	 * The same rows MakeData writes as table 2280: the starting relationship with each of the six
	 * characters, one row per mode.
	 */
	private static final short[][] KEY_TABLE = { { 0, 20, 10, 10, 30, 5 }, { 20, 0, 10, 10, 30, 5 } };

	/**
	 * A loader of its own on the game set, requested and driven as GameScreen2 and run() drive the
	 * game's: each record to read comes after a read and a skipped run that passes the 8 KB buffer
	 * of the resource stream (whose skip() then stops short): 56 then 600 in r0.bin, 620 (r1.bin's
	 * first) then 2280 in r1.bin.
	 */
	private static ResourceLoader load(GameScreen2 game, boolean incremental) {
		// The loader shares the game's type loaders, so every record is read with the game's own
		// record types.
		ResourceLoader loader = new ResourceLoader();
		loader.typeLoaders = game.resources.typeLoaders;
		loader.loadDefaultDescriptor();
		for (int id : new int[] { 56, 600, 620, 2280 }) {
			loader.request(id);
		}
		// With loading set, startLoading begins the read and loadIncremental() is called until
		// incrementalLoading clears. The loop stops after 1000 calls, so a loader that never
		// finishes fails the asserts below instead of hanging the test.
		loader.loading = incremental;
		loader.startLoading();
		for (int i = 0; i < 1000 && loader.incrementalLoading && incremental; i++) {
			loader.loadIncremental();
		}
		return loader;
	}

	@Test
	public void recordsLoadFromTheirOffsetsInBothPackages() throws Exception {
		GameScreen2 game = start();
		awaitState(1002);
		press(SOFT_RIGHT);
		awaitState(1003);
		await("the title set up", () -> game.hudHeight > 0);
		// the title's own load: texts in r0.bin after skipped runs, tables in r1.bin
		assertArrayEquals(new String[] { "A fresh flower.", "A sweet cake.", "A thick book." }, game.names);
		// Index 1 of text 134, the hint list.
		assertEquals("Flowers like water.", game.hintLabels[1]);
		assertArrayEquals(KEY_TABLE, game.keyTable);
		assertEquals(-1, game.lockTable[1][0]);
		// Both paths must give the same records: everything read inside startLoading(), and the
		// incremental read.
		for (boolean incremental : new boolean[] { false, true }) {
			ResourceLoader loader = load(game, incremental);
			assertEquals("Ben's house", ((TextResource) loader.getResource(56)).texts[0]);
			assertTrue(((ImageResource) loader.getResource(600)).getWidth() > 0);
			assertTrue(((ImageResource) loader.getResource(620)).getWidth() > 0);
			assertArrayEquals(KEY_TABLE, ((ShortTable) loader.getResource(2280)).table);
		}
	}

	@Test
	public void theGiftMenuStartsOnTheFirstGiftHeldAndWrapsOverTheOthers() throws Exception {
		GameScreen2 game = newGame(0); // Ann's, played through its intro, next to Eve
		// no flower, a cake and a book
		game.world.wear[0] = 0;
		game.world.wear[1] = 1;
		game.world.wear[2] = 1;
		press(FIRE);
		await("Eve's menu", () -> game.stagePhase == 3);
		press(DOWN, FIRE);
		Vector<?> menus = (Vector<?>) get(game.gameCore, "commandStack");
		await("the gift menu", () -> menus.size() == 2);
		BitRing gifts = (BitRing) menus.lastElement();
		assertEquals("the flower is skipped", 1, gifts.cursor);
		// Only the cake (1) and the book (2) are held, so the cursor moves between 1 and 2 in
		// either direction and passes over the flower at 0. Down goes 1, 2, 1; up wraps from 1
		// past 0 to 2, then back to 1.
		int[] down = { 2, 1 }, up = { 2, 1 };
		for (int c : down) {
			press(DOWN);
			assertEquals(c, gifts.cursor);
		}
		for (int c : up) {
			press(UP);
			assertEquals(c, gifts.cursor);
		}
	}

	/**
	 * run() sleeps the frame's remaining time, at least 10 ms. A short sleep's loss goes into
	 * timeBudget and is paid back later, at most frameInterval / 5 a frame (adjustDelay's examples).
	 */
	@Test
	public void theDelayBudgetPaysBackWhatShortSleepsLost() throws Exception {
		GameScreen2 game = start();
		// Stopping the loop first keeps the running loop from changing timeBudget between the
		// setInt and the check.
		stop(); // no loop changes the budget meanwhile
		Field interval = AppCanvas.class.getDeclaredField("frameInterval");
		Field budget = AppCanvas.class.getDeclaredField("timeBudget");
		Method delay = AppCanvas.class.getDeclaredMethod("adjustDelay", long.class);
		interval.setAccessible(true);
		budget.setAccessible(true);
		delay.setAccessible(true);
		// A 150 ms frame caps the payback at 150 / 5 = 30 ms a frame.
		interval.setLong(game, 150L);
		// {budget before, time left in the frame, sleep, budget after}
		long[][] cases = { { 0, 100, 100, 0 }, { 0, 4, 10, 6 }, { 50, 100, 70, 20 }, { 50, 35, 10, 25 }, { 50, 10, 10, 50 } };
		// Worked rows: {0, 4}: the sleep is raised to 10 and the 6 ms lost goes into the budget.
		// {50, 100}: 30 is paid back, so the sleep is 70 and 20 stays. {50, 35}: only 35 - 10 = 25
		// can be paid before the 10 ms floor. {50, 10}: there is no room above the floor, so the
		// budget stays at 50.
		for (long[] c : cases) {
			budget.setInt(game, (int) c[0]);
			assertEquals("sleep for " + c[1] + " left, budget " + c[0], c[2], (long) (Long) delay.invoke(game, c[1]));
			assertEquals("budget after " + c[1] + " left, budget " + c[0], c[3], budget.getInt(game));
		}
	}
}
