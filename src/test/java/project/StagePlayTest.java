package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/**
 * Stage play (20). Ann (mode 0) starts on the town square (stage 11) next to Eve (character 4),
 * with an activity object (the running track: Stamina +3, Rhythm +2) diagonally below; Ben (mode 1)
 * starts in his room (stage 0), walled on the top-left side.
 */
public class StagePlayTest {
	private static final int EVE = 4;

	@After
	public void close() {
		stop();
	}

	/** Walks diagonally until the first map coordinate passes the given pixel. */
	private static void walkTo(GameScreen2 game, int key, int x) {
		keyDown(key);
		// The test waits for the coordinate to pass the target, not to equal it, because a walk
		// step can go past the exact pixel. DOWN raises pos[0] and UP lowers it.
		await("the walk", () -> key == DOWN ? game.world.pos[0] >= x : game.world.pos[0] <= x);
		keyUp(key);
		// One frame after releasing the key lets the last step finish before the test reads the
		// position.
		sleep(FRAME);
	}

	private static void hold(int key, long ms) {
		keyDown(key);
		sleep(ms);
		keyUp(key);
		sleep(FRAME);
	}

	@Test
	public void walkTalkUseAndReadTheInfoPages() throws Exception {
		GameScreen2 game = newGame(0);
		// energy is the clock in quarter hours, so +2 is half an hour, 91 is 22:45 and 28 is 7:00.
		int clock = game.energy;
		// walk diagonally down, next to the track
		walkTo(game, DOWN, 100);
		assertTrue(game.world.pos[1] > 88);
		short[] strengths = game.world.strengths.clone();
		press(FIRE);
		await("the activity and its tally", () -> game.stagePhase == 4 && game.trackDone);
		// The running track's gains: Stamina (strength 5) +3 and Rhythm (strength 4) +2.
		assertEquals(strengths[5] + 3, game.world.strengths[5]);
		assertEquals(strengths[4] + 2, game.world.strengths[4]);
		assertEquals("half an hour passes", clock + 2, game.energy);
		press(FIRE);
		await("free play", () -> game.stagePhase == 0);
		// back up next to Eve: her menu, Talk, the first topic
		walkTo(game, UP, 91);
		// Back up next to Eve. Column 0 of her spawnPos row is the gain for topic 0, the first one
		// offered.
		int before = game.world.stats[EVE];
		press(FIRE);
		await("Eve's menu", () -> game.stagePhase == 3);
		assertEquals(EVE, game.gameCore.selectedIndex);
		press(FIRE, FIRE);
		await("the relationship tally", () -> game.stagePhase == 4 && game.trackDone);
		assertEquals(before + game.spawnPos[EVE][0], game.world.stats[EVE]);
		assertEquals(clock + 3, game.energy);
		await("the tally drawn", () -> colours() > 2);
		press(FIRE);
		await("free play", () -> game.stagePhase == 0);
		// the left soft key: memos, items, stats, and round again
		press(SOFT_LEFT);
		await("the info pages", () -> game.stagePhase == 2);
		for (int page = 1; page <= 3; page++) {
			press(RIGHT);
			// The three pages cycle, so three presses of RIGHT give 1, 2, 0.
			assertEquals(page % 3, game.gameCore.subMenuIndex);
		}
		press(SOFT_RIGHT);
		assertEquals(0, game.stagePhase);
	}

	@Test
	public void aWallStopsTheWalkAndTheCameraFollows() throws Exception {
		GameScreen2 game = newGame(1);
		assertEquals(0, game.stageNo);
		int row = game.world.pos[1];
		int[] camera = game.gameCore.camera.clone();
		// key 1 walks along the map's first axis, towards the wall of Ben's room
		hold('1', 2000);
		// One cell of 16 pixels in from the map's edge: column 0 of Ben's room is wall, so the
		// walk stops at cell 1.
		assertEquals(16, game.world.pos[0]);
		assertEquals(row, game.world.pos[1]);
		assertTrue("the camera follows", camera[0] > game.gameCore.camera[0]);
		assertNotEquals("the cell beyond is blocked", 0, game.gameCore.walkable[row / 16][0]);
		// Holding the key against the wall a second time must not move the player.
		hold('1', 500);
		assertEquals(16, game.world.pos[0]);
	}

	@Test
	public void theSameTopicTwiceADayGivesHalf() throws Exception {
		GameScreen2 game = newGame(0);
		int before = game.world.stats[EVE];
		// Column 1 is topic 1, which DOWN selects in the topic list.
		int gain = game.spawnPos[EVE][1];
		for (int i = 0; i < 2; i++) {
			press(FIRE, FIRE, DOWN, FIRE);
			await("the tally", () -> game.stagePhase == 4 && game.trackDone);
			press(FIRE);
		}
		// A second talk on the same topic in one day gives half the gain, rounded down. For a gain
		// of 5 the total is 5 + 2.
		assertEquals(before + gain + gain / 2, game.world.stats[EVE]);
	}

	@Test
	public void lateAtNightTheGameSavesAndWakesAnnAtHome() throws Exception {
		GameScreen2 game = newGame(0);
		press(FIRE, FIRE, FIRE);
		await("a talk", () -> game.stagePhase == 4 && game.trackDone);
		press(FIRE);
		assertEquals(1, game.cellFlags[EVE][0]);
		// 91 quarter hours is 22:45. The track adds 2, which gives 93, or 23:15, late enough for
		// the night message.
		game.energy = 91;   // 22:45
		walkTo(game, DOWN, 100);
		press(FIRE);        // the track: half an hour, then it is 23:15
		await("the tally", () -> game.stagePhase == 4 && game.trackDone);
		press(FIRE);
		await("the night message", () -> game.overlayActive && game.cutsceneState == 3);
		assertEquals("saved", 1, record(2)[0]);
		assertEquals("saved on the square", 11, record(1)[1]);
		press(FIRE);
		await("home in the morning", () -> game.stageNo == 14 && !game.overlayActive && game.state == 20);
		assertEquals("7:00", 28, game.energy);
		// Cell (4, 6) is where stage 14 wakes Ann. MakeData requires that cell to be free.
		assertEquals(4, game.world.pos[0] / 16);
		assertEquals(6, game.world.pos[1] / 16);
		// cellFlags[EVE][0] marks a talk with Eve today; the new day clears it.
		assertEquals("a new day", 0, game.cellFlags[EVE][0]);
		await("the room drawn", () -> colours() > 2);
	}
}
