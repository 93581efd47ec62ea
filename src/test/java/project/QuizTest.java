package project;

import static org.junit.Assert.*;
import static project.GameHarness.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

import framework.Util;

/** The memory quiz (state 40, GameScreen) from the shelf's story event and from Records. */
public class QuizTest {
	@After
	public void close() {
		stop();
	}

	@Test
	public void shelfInTheStudioPlaysTwelveRoundsTrainsStrengthsZeroToThreeAndReturns() throws Exception {
		clearRecords();
		GameScreen2 game = RhythmTest.toStudio();
		RhythmTest.walk(57, () -> game.world.pos[0] >= 120);
		RhythmTest.walk(51, () -> game.world.pos[1] <= 40); // next to the shelf
		press(FIRE, FIRE); // "Read a puzzle book?" Yes
		awaitState(40);
		short[] before = game.world.strengths.clone();
		int wear = RhythmTest.sum(game.world.wear), energy = game.energy;
		GameScreen quiz = game.statsView;
		int rounds = 0;
		// Each round waits for a question (phase 1). After the answer it waits until phase leaves
		// 2 or the quiz ends (state 2).
		while (rounds < 12) {
			await("a question", () -> (Integer) get(quiz, "phase") == 1);
			await("the board drawn", () -> colours() > 2); // read again if a paint was under way
			answer(quiz, true);
			rounds++;
			await("the next round", () -> (Integer) get(quiz, "phase") != 2 || quiz.state == 2);
		}
		assertEquals(2, quiz.state);
		int score = (Integer) get(quiz, "score");
		short[] scores = (short[]) get(quiz, "scores");
		// 4 rounds each at levels 0, 1 and 2 (Ann's strengths start low): 120 + 40 * level a right answer
		assertEquals(4 * 120 + 4 * 160 + 4 * 200, score);
		// Each strength rises by scores[i] / 160, at most 4 per quiz, and never above the
		// protagonist's cap: for example 480 gives +3.
		for (int i = 0; i < 4; i++) {
			int cap = game.pathB[game.selectedSlot * 2 + 1][i];
			assertEquals(Math.min(cap, before[i] + Math.min(scores[i] / 160, 4)), game.world.strengths[i]);
		}
		// Strength 4 belongs to the rhythm game and is left untouched.
		assertEquals(before[4], game.world.strengths[4]);
		assertEquals("an item for more than 1000 points", wear + 1, RhythmTest.sum(game.world.wear));
		// Compared modulo 96 so that a wrap passes: 94 + 4 gives 2.
		assertEquals((energy + 4) % 96, game.energy % 96);
		// Keeps pressing FIRE through the tally until play is back.
		await("the tally", () -> game.state == 20 || pressUntil(FIRE));
		awaitState(20);
		assertEquals(13, game.stageNo);
	}

	@Test
	public void rightAnswersScoreWrongOnesDoNotAndOnlyAHigherScoreIsKept() throws Exception {
		clearRecords();
		GameScreen2 game = toRecords("Game-Cheat: on");
		press(DOWN, FIRE, DOWN, FIRE); // Memory quiz, Normal: level 2
		awaitState(40);
		GameScreen quiz = game.statsView;
		await("a question", () -> (Integer) get(quiz, "phase") == 1);
		answer(quiz, true);
		// One right answer at level 2 gives 120 + 40 * 2 = 200.
		assertEquals(200, get(quiz, "score"));
		await("the right mark", () -> has(0x00C000));
		await("the next round", () -> (Integer) get(quiz, "phase") == 1);
		press(48); // the cheat ends the quiz after this round
		answer(quiz, false);
		assertEquals(200, get(quiz, "score"));
		await("the wrong mark", () -> has(0xD00000));
		await("the result", () -> quiz.state == 2);
		await("the new-record text", () -> whiteInThirdLine(game) > 0);
		press(SOFT_RIGHT);
		awaitState(8);
		assertEquals(200, best());

		press(DOWN, FIRE, DOWN, FIRE, FIRE); // Records, Memory quiz, Easy
		awaitState(40);
		GameScreen again = game.statsView;
		await("a question", () -> (Integer) get(again, "phase") == 1);
		press(48);
		answer(again, false);
		await("the result", () -> again.state == 2);
		// Three frames give the new-record text time to appear if it were going to.
		sleep(3 * FRAME);
		assertEquals("no new-record text for 0 points", 0, whiteInThirdLine(game));
		press(SOFT_RIGHT);
		awaitState(8);
		assertEquals(200, best());
	}

	/** The quiz's best score: the second short of record 3. */
	static int best() {
		byte[] r = record(3);
		// A big-endian short from bytes 2 and 3, so bytes 0x00, 0xC8 read 200. The cast makes
		// values above 32767 negative.
		return (short) ((r[2] & 0xff) << 8 | r[3] & 0xff);
	}

	static boolean has(int rgb) {
		BufferedImage image = screen();
		return java.util.Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
				.anyMatch(p -> (p & 0xffffff) == rgb);
	}

	/** White pixels in the lower half of the result's third line, where the new-record text goes. */
	static int whiteInThirdLine(GameScreen2 game) {
		BufferedImage image = screen();
		// The third line starts two lines of height h + 6 below the dialog top.
		int h = Util.getFontHeight(445), y = game.dialogTop(3) + 2 * (h + 6);
		// The band from y + h/2 with height h - h/2 covers the lower half, also for odd h: h = 13
		// starts at +6 and takes 7 rows.
		int[] band = image.getRGB(0, y + h / 2, image.getWidth(), h - h / 2, null, 0, image.getWidth());
		return (int) java.util.Arrays.stream(band).filter(p -> (p & 0xffffff) == 0xffffff).count();
	}

	/** From a fresh start with Records unlocked (as the ending's setFlagTwo does) to the Records menu. */
	static GameScreen2 toRecords(String... jad) throws Exception {
		GameScreen2 game = start(jad);
		awaitState(1002);
		press(SOFT_RIGHT);
		awaitState(1003);
		game.store.setFlagTwo();
		await("the main menu", () -> game.state == 8 || pressUntil(FIRE));
		awaitState(8);
		// DOWN and FIRE open Records, which is index 1 once unlocked.
		press(DOWN, FIRE);
		return game;
	}

	/**
	 * Checks that the option under targetSlot answers the question the quiz asks, then moves the
	 * cursor onto it (or onto another option) and confirms.
	 */
	static void answer(GameScreen quiz, boolean right) {
		byte[] cells = (byte[]) get(quiz, "cells"), options = (byte[]) get(quiz, "options");
		int target = (Integer) get(quiz, "targetSlot"), mode = (Integer) get(quiz, "mode");
		// The low 4 bits of a cell are its symbol, so there are 16 counters.
		int[] count = new int[16];
		for (byte c : cells) {
			count[c & 15]++;
		}
		// In mode 1 an option is a count and is read as the full byte. Otherwise it is a symbol in
		// the low 4 bits.
		int answer = options[target] & (mode == 1 ? 0xff : 15);
		switch (mode) {
		case 0: // which symbol was at the marked cell
			assertEquals(cells[(Integer) get(quiz, "selectedCell")] & 15, answer);
			break;
		case 1: // how many times a symbol was shown
			assertEquals(count[(Integer) get(quiz, "selectedValue")], answer);
			break;
		case 2: // which symbol was not shown
			assertEquals(0, count[answer]);
			break;
		default: // which symbol was shown most
			for (int s = 0; s < 16; s++) {
				assertTrue(s == answer || count[s] < count[answer]);
			}
		}
		// Exactly one option holds the answer, so any other option is wrong.
		for (int i = 0; i < options.length; i++) {
			assertTrue("one right option", i == target || (options[i] & (mode == 1 ? 0xff : 15)) != answer);
		}
		// A wrong answer takes the next option, wrapping at the end.
		int want = right ? target : (target + 1) % options.length;
		// This relies on RIGHT moving the cursor through every option.
		while ((Integer) get(quiz, "cursor") != want) {
			press(RIGHT);
		}
		press(FIRE);
	}
}
