package project;

import static org.junit.Assert.*;
import static project.GameHarness.*;
import static project.RhythmTest.walk;

import org.junit.After;
import org.junit.Test;

/**
 * With Game-Cheat on, key 0 switches off the smaller gains of repeated activities in play,
 * stops the notes of the rhythm game and ends the memory quiz after the current round.
 */
public class CheatTest {
	/**
	 * Key code of '0'. Digits arrive as their characters, so 55 and 57 below are '7' and '9'.
	 */
	static final int ZERO = 48;

	@After
	public void close() {
		stop();
	}

	@Test
	public void keyZeroInPlayLetsARepeatedActivityTrainInFull() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(0, "Game-Cheat: on"); // Ann: town square, stage 11, running track at (7, 7)
		walk(55, () -> game.world.pos[1] >= 104);
		walk(57, () -> game.world.pos[0] >= 100); // next to the track
		// firstRun is the switch for the smaller gains, and key 0 flips it.
		assertTrue(game.firstRun);
		press(ZERO);
		assertFalse("the cheat is on", game.firstRun);
		assertEquals(3, train(game));
		assertEquals("in full the second time", 3, train(game));
		press(ZERO);
		assertTrue("the cheat is off again", game.firstRun);
		// Without the cheat, a third use of the same activity gains nothing.
		assertEquals("nothing the third time", 0, train(game));
	}

	@Test
	public void keyZeroEndsTheRhythmGameAndTheQuizEarly() throws Exception {
		GameScreen2 game = QuizTest.toRecords("Game-Cheat: on");
		press(FIRE, FIRE); // Rhythm game, Easy
		awaitState(30);
		PlayScene rhythm = game.mapView;
		press(ZERO);
		// spawnTimer at 0 means no note will come.
		await("no more notes", () -> (Integer) get(rhythm, "spawnTimer") == 0);
		await("the result long before the round's 60 s", () -> rhythm.state == 2, 15000);
		press(SOFT_RIGHT);
		awaitState(8);

		press(DOWN, FIRE, DOWN, FIRE, FIRE); // Records, Memory quiz, Easy
		awaitState(40);
		GameScreen quiz = game.statsView;
		await("a question", () -> (Integer) get(quiz, "phase") == 1);
		press(ZERO);
		QuizTest.answer(quiz, true);
		await("the result after one round", () -> quiz.state == 2);
		// tick 1 means the quiz ended after the one round that was answered.
		assertEquals(1, get(quiz, "tick"));
	}

	@Test
	public void withoutGameCheatKeyZeroDoesNothing() throws Exception {
		GameScreen2 game = QuizTest.toRecords();
		press(FIRE, FIRE);
		awaitState(30);
		PlayScene rhythm = game.mapView;
		press(ZERO);
		// Ten frames give the key time to act if it had any effect.
		sleep(10 * FRAME);
		assertTrue("notes still come", (Integer) get(rhythm, "spawnTimer") > 0);
		assertEquals(0, rhythm.state);
		press(SOFT_RIGHT, SOFT_RIGHT); // pause, resume
		// the quiz
		stop();
		GameScreen2 again = QuizTest.toRecords();
		press(DOWN, FIRE, FIRE);
		awaitState(40);
		GameScreen quiz = again.statsView;
		await("a question", () -> (Integer) get(quiz, "phase") == 1);
		press(ZERO);
		QuizTest.answer(quiz, true);
		// A second round has begun, not the result.
		await("the second round", () -> (Integer) get(quiz, "tick") == 1 && (Integer) get(quiz, "phase") != 2);
		assertEquals(0, quiz.state);
	}

	/** Uses the activity next to the player, closes the tally, and gives the gain in strength 5. */
	static int train(GameScreen2 game) {
		int before = game.world.strengths[5];
		// pressUntil(key) returns false, so await keeps pressing fire until the condition holds.
		await("the activity", () -> game.stagePhase == 4 || pressUntil(FIRE));
		await("the tally closed", () -> game.stagePhase == 0 || pressUntil(FIRE));
		return game.world.strengths[5] - before;
	}
}
