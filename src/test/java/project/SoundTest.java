package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Sound on/off from the splash, the main menu and the pause menu; the tracks N.mid play,
 * stop and restart after a pause of the program. There is no audio device here, so the test
 * looks at the game's players, not at what is heard.
 */
public class SoundTest {
	@After
	public void close() {
		stop();
	}

	/** The state of the player that plays now (Player.STARTED while a track runs), or 0 for none. */
	static int playing() throws Exception {
		Player p = (Player) get(game(), "musicPlayer");
		// With no track loaded there is no player, so the state is 0, which no Player state
		// constant uses.
		return p == null ? 0 : p.getState();
	}

	static void awaitTrack(int index, boolean looping) {
		await("track " + index, () -> {
			try {
				// The index, the looping flag and a started player must all hold in the same poll.
				// The index and flag alone are set before the player has started.
				return (Integer) get(game(), "musicIndex") == index && (Boolean) get(game(), "musicLooping") == looping
						&& playing() == Player.STARTED;
			} catch (Exception e) {
				// A reflection failure is turned into an assertion error so that await stops at
				// once instead of polling until it times out.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void splashLogoAndMainMenuSwitchTheMusic() throws Exception {
		GameScreen2 game = start();
		awaitState(1002);
		press(FIRE);
		assertTrue("fire on the splash turns sound on", game.soundEnabled);
		awaitTrack(1, false); // the logo jingle, once
		awaitState(1003);
		awaitTrack(3, true); // the title loops track 3
		// Fire is pressed again on every poll until the main menu (state 8) shows, since a single
		// press can arrive before the title takes keys.
		pressUntil(FIRE, () -> game.state == 8);
		awaitState(8);

		press(DOWN, FIRE); // Sound (Records is skipped while locked)
		press(LEFT);
		assertFalse(game.soundEnabled);
		assertEquals("the music stops", 0, playing());
		press(RIGHT);
		assertTrue(game.soundEnabled);
		awaitTrack(3, true);
		// Sound is turned off again before leaving the menu, so the pause and resume below run
		// with sound off.
		press(LEFT, SOFT_RIGHT);

		// With sound off, a pause of the program loads no track and none restarts.
		pause();
		// Resuming with sound off must neither set musicRestartPending nor create a player.
		resume();
		sleep(4 * FRAME);
		assertFalse(game.musicRestartPending);
		assertEquals(0, playing());
	}

	@Test
	public void pauseMenuSoundOnPlaysTrackZeroOnceAndResumeLoopsTheStageTrack() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(true), 0);
		awaitTrack(3, true);
		pressUntil(SOFT_RIGHT, () -> game.stagePhase == 6);
		// Down and fire open the pause menu's Sound entry; up turns sound off.
		press(DOWN, FIRE, UP);
		assertFalse(game.soundEnabled);
		assertEquals(0, playing());
		press(DOWN);
		assertTrue(game.soundEnabled);
		// Sound turned on inside the pause menu plays track 0 at once, while musicIndex keeps the
		// stage's track for the resume.
		assertEquals("track 0 plays while paused", Player.STARTED, playing());
		assertEquals("the stage track is kept", 3, get(game(), "musicIndex"));
		press(SOFT_RIGHT, UP, FIRE); // back, Resume
		// Resume returns to the stage phase that was saved when the pause began.
		assertEquals(game.gameCore.savedState, game.stagePhase);
		awaitTrack(3, true);
	}
}
