/*
 * Starts the game through the shared harness with optional descriptor lines, picks sound on or off
 * with a soft key on the splash, then waits for the title and checks the fields set on the way.
 */
package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Splash (1002), sound choice, logo (1000) with the JAD properties, boot (0), title (1003). */
public class StartTest {
	/**
	 * Runs after every test, passed or failed, so no game is left running.
	 */
	@After
	public void close() {
		stop();
	}

	@Test
	public void leftSoftKeyTurnsSoundOnAndTheLogoLeadsToTheTitle() throws Exception {
		// The test below expects the version and the cheat flag from these lines.
		GameScreen2 game = start("MIDlet-Version: 4.5.6", "Game-Cheat: on");
		awaitState(1002);
		await("the splash image", () -> colours() > 2);
		press(SOFT_LEFT);
		assertTrue(game.soundEnabled);
		awaitState(1000);
		await("the logo's blue field", () -> screen().getRGB(0, 0) == 0xff24469d);
		await("the title", () -> game.state == 1003);
		assertNotNull(game.loadingText);
		assertEquals("4.5.6", game.version);
		assertTrue(game.cheatEnabled);
		assertFalse(game.demoMode);
		await("the title drawn", () -> colours() > 2);
	}

	@Test
	public void rightSoftKeyTurnsSoundOff() throws Exception {
		GameScreen2 game = start();
		awaitState(1002);
		press(SOFT_RIGHT);
		awaitState(1000);
		assertFalse(game.soundEnabled);
		await("the title", () -> game.state == 1003);
		// With no version line given, the game reports 1.0.0.
		assertEquals("1.0.0", game.version);
	}
}
