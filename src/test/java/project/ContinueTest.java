package project;

import static org.junit.Assert.assertEquals;
import static project.GameHarness.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Continue loads the game saved in play, at the stage, place, time, items, strengths,
 * relationships and event progress, also after the program was closed and started again.
 */
public class ContinueTest {
	@After
	public void close() {
		stop();
	}

	/** What the save keeps of the game that is running. */
	static String snapshot(GameScreen2 g) {
		StringBuilder s = new StringBuilder();
		s.append("stage ").append(g.stageNo).append(" mode ").append(g.selectedSlot)
				.append(" place ").append(Arrays.toString(g.world.pos)).append(" time ").append(g.energy)
				.append(" items ").append(Arrays.toString(g.world.flagBytes))
				.append(" strengths ").append(Arrays.toString(g.world.strengths))
				.append(" relationships ").append(Arrays.toString(g.world.stats))
				.append(" flags ").append(Arrays.toString(g.flags))
				.append(" eventFlags ").append(Arrays.deepToString(g.tileSet.eventFlags))
				.append(" visited ").append(Arrays.toString(g.visited));
		// Null slots are skipped. Each unit adds its current event, its group and the command
		// index of every event.
		for (ActionGroup unit : g.units) {
			if (unit != null) {
				s.append(" unit ").append(unit.currentEvent).append('/').append(unit.groupIndex);
				for (int i = 0; i < unit.events.size(); i++) {
					s.append(',').append(((EventRunner) unit.events.elementAt(i)).index);
				}
			}
		}
		s.append(" stage events ").append(g.gameCore.activeUnit.currentEvent);
		return s.toString();
	}

	/** New game with the second protagonist (mode 1), a few steps, then the pause menu. */
	static void playAndPause(GameScreen2 game) {
		newGame(game, 1);
		// At most 20 presses. It stops once no event runs and no phase is open.
		for (int i = 0; i < 20 && (game.gameCore.activeUnit.currentEvent != -1 || game.stagePhase != 0); i++) {
			press(FIRE); // through the opening lines
		}
		// A few steps, so that the saved place is not the starting one.
		press(UP, UP, LEFT);
		pressUntil(SOFT_RIGHT, () -> game.stagePhase == 6);
	}

	/** Quit in the pause menu: cursor up wraps to Quit, fire, then confirm. */
	static void quit(GameScreen2 game) {
		press(UP, FIRE, SOFT_LEFT);
		awaitState(8);
	}

	@Test
	public void continueAfterARestartRestoresTheSavedGame() throws Exception {
		clearRecords();
		GameScreen2 game = toMainMenu(true);
		playAndPause(game);
		// Values a new game would not have, changed before the quit saves, so a loaded default
		// cannot match.
		game.world.strengths[0] = 77;
		game.world.stats[1] = 55;
		game.world.flagBytes[2] = 1;
		game.flags[3] = 2;
		game.energy = 70;
		String saved = snapshot(game);
		quit(game);
		// The quit wrote record 2, whose first byte is then 1.
		assertEquals(1, record(2)[0]);

		game = toMainMenu(true); // the program closed and started again
		GameScreen2 g = game;
		press(FIRE);
		pressUntil(FIRE, () -> g.state == 20); // Start, Continue
		awaitState(20);
		assertEquals(saved, snapshot(game));
		// More than 20 colours means the stage is drawn, not just a plain fill.
		await("the stage drawn", () -> colours() > 20);
	}

	@Test
	public void continuingTwiceInOneRunKeepsOneCopyOfTheMemos() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(true), 0);
		pressUntil(SOFT_RIGHT, () -> game.stagePhase == 6);
		game.queueSpawn(5, 0); // a memo, as event command 33 adds it
		for (int i = 0; i < 2; i++) {
			quit(game);
			press(FIRE);
			pressUntil(FIRE, () -> game.state == 20); // Start, Continue
			awaitState(20);
			// The second Continue must not add a second copy of the memo to the queue.
			assertEquals(1, game.spawnQueue.size());
			assertEquals("[5, 0]", Arrays.toString((short[]) game.spawnQueue.elementAt(0)));
			pressUntil(SOFT_RIGHT, () -> game.stagePhase == 6);
		}
	}
}
