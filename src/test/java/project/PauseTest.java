package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import framework.AppCanvas;

/** Job 7: the pause menu in play and in the two mini-games. Job 18: pause and resume by the host. */
public class PauseTest {
	@After
	public void close() {
		stop();
	}

	/** Presses the key until the condition holds (keys that come during a load are dropped). */
	static void pressUntil(int key, BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			press(key);
			long end = System.currentTimeMillis() + 2000;
			while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
				sleep(20);
			}
		}
		assertTrue("key " + key + " had no effect (state " + game().state + ")", done.getAsBoolean());
	}

	/** Starts the program with sound on and goes through the title to the main menu (8). */
	static GameScreen2 toMenu() throws Exception {
		GameScreen2 game = start();
		awaitState(1002);
		press(SOFT_LEFT);
		awaitState(1003);
		pressUntil(FIRE, () -> game.state == 8);
		awaitState(8);
		return game;
	}

	/** From the main menu without a save: Start, protagonist select (60), fire, stage play (20). */
	static void newGame(GameScreen2 game) {
		pressUntil(FIRE, () -> game.state == 60);
		awaitState(60);
		pressUntil(FIRE, () -> game.state == 20);
		awaitState(20);
		await("stage ready", () -> game.reloadStage);
	}

	static Object field(String name) throws Exception {
		Field f = AppCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game());
	}

	/** The loaded player of the current track, or null once it is released. */
	static Object track() throws Exception {
		return ((Object[]) field("musicPlayers"))[(Integer) field("musicIndex")];
	}

	/** Pixels of the red that marks the chosen entry of the pause menu. */
	static int redPixels() {
		BufferedImage s = screen();
		int n = 0;
		for (int rgb : s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth())) {
			if ((rgb & 0xffffff) == 0xff0000) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void pauseMenuInPlayResumesTogglesSoundShowsHelpAndQuitsWithASave() throws Exception {
		clearRecords();
		GameScreen2 game = toMenu();
		newGame(game);
		pressUntil(SOFT_RIGHT, () -> game.phase2 == 6);
		int before = game.gameCore.savedState;
		assertEquals(0, game.pauseState);
		await("the pause menu", () -> redPixels() > 20);
		press(FIRE);
		assertEquals(before, game.phase2);

		press(CLEAR);
		assertEquals(6, game.phase2);
		press(DOWN, FIRE);
		assertEquals(1, game.pauseState);
		press(UP);
		assertFalse(game.soundEnabled);
		press(DOWN);
		assertTrue(game.soundEnabled);
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(2, game.pauseState);
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(3, game.pauseState);
		press(SOFT_RIGHT);
		assertEquals("back cancels the quit", 0, game.pauseState);
		assertEquals("no save yet", 0, record(2)[0]);
		press(FIRE, SOFT_LEFT);
		awaitState(8);
		assertEquals("a saved game", 1, record(2)[0]);
		assertEquals("the stage in the save", game.stageNo, record(1)[1]);
	}

	@Test
	public void bothMiniGamesPauseResumeAndQuitToTheMenu() throws Exception {
		GameScreen2 game = start();
		awaitState(1002);
		press(SOFT_RIGHT);
		await("the title", () -> game.state == 1003 && game.store != null);
		game.store.setFlagTwo(); // Records unlocked, as after the ending
		awaitState(1003);
		pressUntil(FIRE, () -> game.state == 8);
		awaitState(8);
		press(DOWN, FIRE, FIRE, FIRE); // Records, rhythm game, first level
		awaitState(30);
		await("the rhythm game", () -> game.mapView != null);
		pause();
		assertEquals("a host pause opens the pause menu", 1, game.mapView.state);
		resume();
		await("the pause menu", () -> redPixels() > 20);
		press(FIRE);
		assertEquals("resumed", 0, game.mapView.state);
		press(CLEAR, UP, FIRE);
		assertEquals(3, game.pauseState);
		press(SOFT_LEFT);
		awaitState(8);

		press(DOWN, FIRE, DOWN, FIRE, FIRE); // Records, memory quiz, first level
		awaitState(40);
		await("the memory quiz", () -> game.statsView != null);
		pressUntil(CLEAR, () -> game.statsView.state == 1);
		press(CLEAR);
		assertEquals("resumed", 0, game.statsView.state);
		press(SOFT_RIGHT, UP, FIRE, SOFT_LEFT);
		awaitState(8);
	}

	@Test
	public void hostPauseReleasesTheMusicDropsKeysAndResumeRestartsTheTrack() throws Exception {
		clearRecords();
		GameScreen2 game = toMenu();
		newGame(game);
		await("the stage track", () -> {
			try {
				return track() != null && game.state == 20;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		int music = (Integer) field("musicIndex");
		pause();
		assertTrue(game.hidden);
		assertNull("the player is released", track());
		assertNull(field("musicPlayer"));
		keyDown(DOWN);
		sleep(4 * FRAME);
		keyUp(DOWN);
		sleep(2 * FRAME);
		assertEquals("back in play, the pause menu shows", 6, game.phase2);
		assertEquals("the key pressed while hidden is dropped", 0, game.pauseCursor);
		assertNull("nothing plays while hidden", track());

		resume();
		assertFalse(game.hidden);
		await("the track restarted", () -> {
			try {
				return !game.musicRestartPending && track() != null && field("musicPlayer") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(music, field("musicIndex"));
		press(FIRE);
		assertEquals("play goes on", game.gameCore.savedState, game.phase2);
		assertNotNull(game.world);
	}
}
