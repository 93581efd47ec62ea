package project;

import static org.junit.Assert.*;
import static project.GameHarness.*;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** The rhythm game (state 30, PlayScene) from the piano's story event and from Records. */
public class RhythmTest {
	/** The lane keys, lanes 0..4. */
	static final int[] LANES = { LEFT, UP, FIRE, DOWN, RIGHT };

	@After
	public void close() {
		stop();
	}

	@Test
	public void pianoInTheStudioPlaysTheGameTrainsRhythmAndStaminaAndReturns() throws Exception {
		clearRecords();
		GameScreen2 game = toStudio();
		walk(57, () -> game.world.pos[0] >= 72);
		walk(51, () -> game.world.pos[1] <= 40); // next to the piano
		press(FIRE, FIRE); // "Practise on the piano?" Yes
		awaitState(30);
		short[] before = game.world.strengths.clone();
		int wear = sum(game.world.wear), energy = game.energy;
		await("the lanes drawn", () -> colours() > 2);
		play(game.mapView, () -> game.mapView.state == 2);
		int score = (Integer) get(game.mapView, "score");
		short[] levels = (short[]) get(game.mapView, "levels");
		assertTrue("notes hit", score > 0);
		// Strengths 4 and 5 rise by levels[i] / 160, at most 4, and never above the cap: for
		// example 500 gives +3.
		for (int i = 0; i < 2; i++) {
			int cap = game.pathB[game.selectedSlot * 2 + 1][4 + i];
			assertEquals(Math.min(cap, before[4 + i] + Math.min(levels[i] / 160, 4)), game.world.strengths[4 + i]);
		}
		assertEquals(before[0], game.world.strengths[0]);
		// An item only for more than 1000 points.
		assertEquals(score > 1000 ? wear + 1 : wear, sum(game.world.wear));
		assertEquals((energy + 4) % 96, game.energy % 96);
		await("the tally", () -> game.state == 20 || pressUntil(FIRE));
		awaitState(20);
		assertEquals(13, game.stageNo);
	}

	@Test
	public void fromRecordsOnlyAHigherScoreIsKept() throws Exception {
		clearRecords();
		GameScreen2 game = QuizTest.toRecords("Game-Cheat: on");
		press(FIRE, FIRE); // Rhythm game, Easy
		awaitState(30);
		PlayScene first = game.mapView;
		play(first, () -> (Integer) get(first, "score") > 0);
		press(48); // the cheat ends the round early
		// After the cheat, play goes on until the result (state 2).
		play(first, () -> first.state == 2);
		int score = (Integer) get(first, "score");
		await("the new-record text", () -> QuizTest.whiteInThirdLine(game) > 0);
		press(SOFT_RIGHT);
		awaitState(8);
		assertEquals(score, best());

		press(DOWN, FIRE, FIRE, FIRE); // Records, Rhythm game, Easy
		awaitState(30);
		PlayScene again = game.mapView;
		press(48); // no notes hit: 0 points
		await("the result", () -> again.state == 2);
		sleep(3 * FRAME);
		assertEquals(0, get(again, "score"));
		assertEquals("no new-record text", 0, QuizTest.whiteInThirdLine(game));
		press(SOFT_RIGHT);
		awaitState(8);
		assertEquals(score, best());
	}

	@Test
	public void aHitScoresByGradeTheComboAddsTwentyAndAMissEndsIt() throws Exception {
		GameScreen2 game = QuizTest.toRecords();
		press(FIRE, DOWN, FIRE); // Rhythm game, Normal: speed level 2
		awaitState(30);
		PlayScene p = game.mapView;
		press(SOFT_RIGHT); // paused: from here the test steps the frames
		await("the pause", () -> p.state == 1);
		int line = (Integer) get(p, "hitLine");
		assertEquals(2, get(p, "speedLevel"));
		// At speed level 2 a perfect scores 20 and a good 14. The third hit in a row adds 20,
		// giving 34.
		assertEquals("perfect", 6 * 2 + 4 * 2, frame(p, 2, line, 2));
		assertEquals("good, before the line", 6 + 8, frame(p, 3, line + 5, 3));
		assertEquals("good, past the line, and the third hit in a row", 6 + 8 + 20, frame(p, 0, line - 5, 0));
		// Another lane's key scores nothing and leaves the streak at 3.
		assertEquals("another lane's key", 0, frame(p, 1, line, 2));
		assertEquals(3, get(p, "streak"));
		assertEquals("too early", 0, frame(p, 1, line + 10, 1));
		assertEquals("the combo ended", 0, get(p, "streak"));
		// With the streak reset, a perfect scores 20 with no combo.
		assertEquals(20, frame(p, 1, line, 1));
		// Key -1 lets the note pass the line unhit.
		assertEquals(0, frame(p, 1, line - 5, -1));
		assertEquals("a note let pass ends the combo", 0, get(p, "streak"));
	}

	/**
	 * With the round paused: empties the queue, puts a tap note in the lane at y (lane -1: none),
	 * holds the key of another lane (-1: none) for one frame of the round, and gives the points.
	 */
	static int frame(PlayScene p, int lane, int y, int key) throws Exception {
		if (lane >= 0) {
			set(p, "noteCount", 0);
			call(p, "addNote", lane, 0, y, 0);
		}
		set(p, "prevLane", -1);
		set(p, "pressedLane", key);
		set(p, "spawnTimer", 600);
		int score = (Integer) get(p, "score");
		call(p, "advanceFrame");
		// Only the points of this one frame.
		return (Integer) get(p, "score") - score;
	}

	/** The rhythm game's best score: the first short of record 3. */
	static int best() {
		byte[] r = record(3);
		// A big-endian short from bytes 0 and 1; the cast makes values above 32767 negative.
		return (short) ((r[0] & 0xff) << 8 | r[1] & 0xff);
	}

	/** New game with Ann, the intro, then on foot from the town square (11) to the studio (13). */
	static GameScreen2 toStudio() throws Exception {
		GameScreen2 game = newGame(0); // Ann: town square, stage 11
		walk(57, () -> game.world.pos[0] >= 104);
		walk(51, () -> game.world.pos[1] <= 72);
		// The move has finished only when the stage number, state 20 and the end of loading all
		// hold.
		walk(57, () -> game.stageNo == 12 && game.state == 20 && !game.resources.loading);
		walk(55, () -> game.world.pos[1] >= 88);
		walk(57, () -> game.world.pos[0] >= 104);
		walk(51, () -> game.world.pos[1] <= 72);
		walk(57, () -> game.stageNo == 13 && game.state == 20 && !game.resources.loading);
		return game;
	}

	/** Holds a key until the condition holds. */
	static void walk(int key, BooleanSupplier until) {
		keyDown(key);
		try {
			await("walking with key " + key, until);
		} finally {
			// Released in finally so a failed wait does not leave the key down. A frame then
			// passes so the release is seen.
			keyUp(key);
			sleep(FRAME);
		}
	}

	/**
	 * Plays as a person does: presses the head note's lane key when the note reaches the line,
	 * keeps it down for a hold note, and lets go once the note is judged.
	 */
	static void play(PlayScene scene, BooleanSupplier until) {
		int down = -1;
		short[] pressedFor = null;
		int hitLine = (Integer) get(scene, "hitLine");
		// A round gets at most 150 seconds.
		long end = System.currentTimeMillis() + 150000;
		while (!until.getAsBoolean()) {
			assertTrue("the round ends", System.currentTimeMillis() < end);
			short[] head = (Integer) get(scene, "noteCount") == 0 ? null
					: ((short[][]) get(scene, "notes"))[(Integer) get(scene, "noteHead") % 20];
			// The key is let go when the head is a different note array or its head[3] is 2.
			if (down != -1 && (head != pressedFor || head[3] == 2)) {
				keyUp(down);
				down = -1;
				// A frame passes so the next press is seen as new.
				sleep(FRAME);
			} else if (down == -1 && head != null && head[3] == 0 && head[1] - hitLine <= 5 && head[1] - hitLine >= -5) {
				down = LANES[head[0]];
				pressedFor = head;
				keyDown(down);
			}
			// Polling every 5 ms so the ±5 window around the line is not missed.
			sleep(5);
		}
		if (down != -1) {
			keyUp(down);
		}
	}

	static int sum(byte[] values) {
		int s = 0;
		for (byte v : values) {
			// The bytes are signed, so negative entries lower the sum.
			s += v;
		}
		return s;
	}

	static void set(Object o, String name, int value) throws Exception {
		// Only the object's own class is searched, not its superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	static void call(Object o, String name, int... args) throws Exception {
		// Every declared method of that name is invoked. The Integer arguments are unboxed for int
		// parameters.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Object[] a = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					a[i] = args[i];
				}
				m.invoke(o, a);
			}
		}
	}
}
