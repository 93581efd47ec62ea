/*
 * These tests cover the pause menu during play and in the two mini-games, and pausing and resuming
 * by the host. They reach play through toMainMenu and newGame. They check pauseState, stagePhase,
 * the mini-games' own state fields, and the records written on Quit. track and redPixels read the
 * music player slot and the red of the chosen entry to see what the game holds and draws.
 */
package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The pause menu in play and in the two mini-games; pause and resume by the host. */
public class PauseTest {
	@After
	public void close() {
		stop();
	}

	/** The loaded player of the current track, or null once it is released. */
	static Object track() throws Exception {
		// The slot is musicPlayers[musicIndex]; a null there means the player was released, not
		// that no track is chosen.
		return ((Object[]) get(game(), "musicPlayers"))[(Integer) get(game(), "musicIndex")];
	}

	/** Pixels of the red that marks the chosen entry of the pause menu. */
	static int redPixels() {
		BufferedImage s = screen();
		int n = 0;
		for (int rgb : s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth())) {
			// Alpha is masked off before the comparison.
			if ((rgb & 0xffffff) == 0xff0000) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void pauseMenuInPlayResumesTogglesSoundShowsHelpAndQuitsWithASave() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(true), 0);
		pressUntil(SOFT_RIGHT, () -> game.stagePhase == 6);
		int before = game.gameCore.savedState;
		assertEquals(0, game.pauseState);
		await("the pause menu", () -> redPixels() > 20);
		press(FIRE);
		assertEquals(before, game.stagePhase);

		press(CLEAR);
		assertEquals(6, game.stagePhase);
		// DOWN, FIRE opens pauseState 1, where UP clears soundEnabled and DOWN sets it again.
		press(DOWN, FIRE);
		assertEquals(1, game.pauseState);
		press(UP);
		assertFalse(game.soundEnabled);
		press(DOWN);
		assertTrue(game.soundEnabled);
		// The cursor is kept between visits, so each extra DOWN reaches the next entry: 2, then 3,
		// which is the Quit question.
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(2, game.pauseState);
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(3, game.pauseState);
		press(SOFT_RIGHT);
		assertEquals("back cancels the quit", 0, game.pauseState);
		assertEquals("no save yet", 0, record(2)[0]);
		// Only the confirmed Quit writes the save: record(2)[0] goes from 0 to 1, and record(1)[1]
		// holds the stage number.
		press(FIRE, SOFT_LEFT);
		awaitState(8);
		assertEquals("a saved game", 1, record(2)[0]);
		assertEquals("the stage in the save", game.stageNo, record(1)[1]);
	}

	@Test
	public void aHostPauseWhileAQueuedEventShowsACutscenePausesPlay() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(false), 1);
		EventRunner intro = game.units[0].getEvent(0);
		await("the intro's first dialogue", () -> game.items.size() > 0 && intro.index == 3);
		// the loop stands still while the intro's current command becomes a cutscene (21)
		game.hidden = true;
		sleep(2 * FRAME);
		// The command is appended and index points at the last one, so the cutscene becomes the
		// current command just before the host pause.
		intro.addCommand(new EventCommand(new short[] { 21, 0 }, intro));
		intro.index = ((Vector<?>) get(intro, "commands")).size() - 1;
		pause();
		assertEquals(6, game.stagePhase);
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
		// A host pause sets the rhythm game's state to 1, but the menu is only drawn after resume.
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
		// In the quiz, CLEAR both opens the pause menu and, pressed again, resumes play.
		pressUntil(CLEAR, () -> game.statsView.state == 1);
		press(CLEAR);
		assertEquals("resumed", 0, game.statsView.state);
		press(SOFT_RIGHT, UP, FIRE, SOFT_LEFT);
		awaitState(8);
	}

	@Test
	public void hostPauseReleasesTheMusicDropsKeysAndResumeRestartsTheTrack() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(true), 0);
		// BooleanSupplier cannot throw, so reflection errors are rethrown as AssertionError.
		await("the stage track", () -> {
			try {
				return track() != null && game.state == 20;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The index is kept so the check after resume can show that the same track restarted.
		int music = (Integer) get(game(), "musicIndex");
		pause();
		assertTrue(game.hidden);
		assertNull("the player is released", track());
		assertNull(get(game(), "musicPlayer"));
		// DOWN is held for four frames while hidden, yet pauseCursor stays 0, which shows that
		// such keys are dropped.
		keyDown(DOWN);
		sleep(4 * FRAME);
		keyUp(DOWN);
		sleep(2 * FRAME);
		assertEquals("back in play, the pause menu shows", 6, game.stagePhase);
		assertEquals("the key pressed while hidden is dropped", 0, game.pauseCursor);
		assertNull("nothing plays while hidden", track());

		resume();
		assertFalse(game.hidden);
		await("the track restarted", () -> {
			try {
				// The restart counts as done only when the pending flag is cleared and both the
				// slot and musicPlayer hold a player.
				return !game.musicRestartPending && track() != null && get(game(), "musicPlayer") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(music, get(game(), "musicIndex"));
		press(FIRE);
		assertEquals("play goes on", game.gameCore.savedState, game.stagePhase);
		assertNotNull(game.world);
	}
}
