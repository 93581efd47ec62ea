package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The demo menu (1004) with its two text layers, the countdown in play and the mini-games,
 * the time kept in record 4 of "hsm3" ([0] set once, [1..2] seconds left) and the expired menu
 * with the URL key. The headless host only reports the URL (an info message).
 */
public class DemoTest {
	private static final String URL = "http://localhost:1/demo";

	/** Each test begins as a fresh install: the demo time is kept across runs. */
	@Before
	public void fresh() throws Exception {
		clearRecords();
	}

	@After
	public void close() {
		stop();
	}

	private static GameScreen2 toDemoMenu(String minutes) throws Exception {
		GameScreen2 game = start("DemoMode: on", "DemoTime: " + minutes, "DemoURL: " + URL);
		awaitState(1002);
		press(SOFT_RIGHT);
		awaitState(1004);
		return game;
	}

	/** Pixels of a colour in rows top..top+height-1 of the screen. */
	private static int pixels(BufferedImage s, int rgb, int top, int height) {
		int n = 0;
		// Masking drops the alpha byte before the colour is compared.
		for (int p : s.getRGB(0, top, s.getWidth(), height, null, 0, s.getWidth()))
			n += (p & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	/** Black text in the middle of the screen, between the timer and the soft keys. */
	private static int text(BufferedImage s) {
		// The 30 rows at the top and the 30 at the bottom are left out.
		return pixels(s, 0, 30, s.getHeight() - 60);
	}

	private static int seconds() {
		byte[] r = record(4);
		// Bytes 1 and 2 form a big-endian signed short, e.g. 0, 2 gives 2 s.
		return (short) ((r[1] & 0xff) << 8 | (r[2] & 0xff));
	}

	private static void setRecord(int id, byte... data) throws Exception {
		// false: the store must already exist, which firstRun ensures.
		RecordStore store = RecordStore.openRecordStore("hsm3", false);
		store.setRecord(id, data, 0, data.length);
		store.closeRecordStore();
	}

	/** A first run up to the title, which makes the record store that a test then changes. */
	private static void firstRun() throws Exception {
		toDemoMenu("1");
		press(SOFT_LEFT);
		awaitState(1003);
		stop();
	}

	/** Demo menu, play, title, main menu; then the keys, and awaits the state. */
	private static void toState(GameScreen2 game, int state, int... keys) {
		press(SOFT_LEFT);
		awaitState(1003);
		// hudHeight is set once the title is set up; a fire press before that may be lost.
		await("the title set up", () -> game.hudHeight > 0);
		press(FIRE);
		awaitState(8);
		await("the menu set up", () -> get(game, "menuPanel") != null);
		press(keys);
		awaitState(state);
	}

	@Test
	public void theDemoMenuLeadsToPlayWhereTheTimeCountsDownAndIsKept() throws Exception {
		GameScreen2 game = toDemoMenu("1");
		assertEquals(0, game.phase);
		// "1" minute is 60000 ms.
		assertEquals(60000, game.timeLeft);
		await("the first text layer", () -> text(screen()) > 100);
		int first = text(screen());
		press(SOFT_RIGHT);
		assertTrue(game.menuToggle);
		await("the second text layer", () -> text(screen()) > 100 && text(screen()) != first);
		press(SOFT_RIGHT);
		assertFalse(game.menuToggle);
		toState(game, 20, FIRE, FIRE);
		await("the time drawn in red", () -> pixels(screen(), 0xff0000, 0, 20) > 10);
		long before = game.timeLeft;
		await("the countdown", () -> game.timeLeft <= before - 1000);
		press(SOFT_RIGHT);
		await("the pause menu", () -> game.stagePhase == 6);
		long paused = game.timeLeft;
		sleep(1000);
		// The countdown stops while the pause menu is open.
		assertEquals(paused, game.timeLeft);
		stop();
		int kept = seconds();
		// Some time was counted, but not all of the 60 s.
		assertTrue("seconds kept " + kept, kept > 0 && kept < 60);
		GameScreen2 next = toDemoMenu("1");
		assertEquals("the demo menu shows the kept time", kept * 1000L, next.timeLeft);
		toState(next, 20, FIRE, FIRE);
		assertTrue(next.timeLeft <= kept * 1000L);
	}

	@Test
	public void theTimeCountsDownInTheMiniGames() throws Exception {
		firstRun();
		// Records unlocked, as by a finished story: its two games open from the menu.
		setRecord(2, (byte) 0, (byte) 0, (byte) 1);
		for (int quiz = 0; quiz < 2; quiz++) {
			GameScreen2 game = toDemoMenu("1");
			// State 30 is the rhythm game and 40 the quiz, reached by different key paths.
			toState(game, 30 + 10 * quiz, quiz == 0 ? new int[] { DOWN, FIRE, FIRE, FIRE } : new int[] { DOWN, FIRE, DOWN, FIRE, FIRE });
			long before = game.timeLeft;
			await("the countdown", () -> game.timeLeft <= before - 1000);
		}
	}

	@Test
	public void withNoTimeLeftTheExpiredMenuOpensTheUrl() throws Exception {
		GameScreen2 game = toDemoMenu("0");
		await("the first text layer", () -> text(screen()) > 100);
		press(SOFT_RIGHT);
		await("the second text layer", () -> text(screen()) > 100);
		// With no time left, SOFT_LEFT on the second layer leads to the expired menu (phase 2),
		// not into play.
		press(SOFT_RIGHT, SOFT_LEFT);
		assertEquals(1004, game.state);
		assertEquals(2, game.phase);
		await("the expired text", () -> text(screen()) > 100);
		// Only pressed, not released.
		keyDown(SOFT_LEFT);
		await("the URL handed to the host", () -> messages.stream().anyMatch(m -> m.endsWith(" " + URL)));
	}

	@Test
	public void timeRunningOutInPlayShowsTheExpiredMenuAndKeepsZero() throws Exception {
		firstRun();
		// The time a previous run left: 2 s.
		setRecord(4, (byte) 1, (byte) 0, (byte) 2);
		GameScreen2 game = toDemoMenu("1");
		toState(game, 20, FIRE, FIRE);
		await("the expired menu", () -> game.state == 1004 && game.phase == 2);
		await("the expired text", () -> text(screen()) > 100);
		// The end key stops the loop; the host calls no destroyApp after notifyDestroyed.
		keyDown(SOFT_RIGHT);
		await("the loop ended", () -> !(boolean) get(game, "running"));
		// The run wrote back a time of zero.
		assertEquals(0, seconds());
		// The next run keeps the zero: play leads to the expired menu, not into the game.
		GameScreen2 next = toDemoMenu("1");
		assertEquals(0, next.timeLeft);
		press(SOFT_LEFT);
		assertEquals(2, next.phase);
		assertEquals(1004, next.state);
	}
}
