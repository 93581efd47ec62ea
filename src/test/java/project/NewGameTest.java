package project;

import static org.junit.Assert.assertEquals;
import static project.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Start with no save opens the protagonist select (60); with a save, Continue or New, and New clears it. */
public class NewGameTest {
	@After
	public void close() {
		stop();
	}

	/** A spot inside the first protagonist icon, placed as paintModeSelect places the icons. */
	private static int iconPixel() {
		int iconWidth = game().resources.frameMetric(454, 0, 0, 2);
		return screen().getRGB((game().screenWidth - iconWidth * 2) / 2 + iconWidth / 2, 65);
	}

	@Test
	public void startWithoutSaveOpensTheSelectAndFireStartsThePickedProtagonist() throws Exception {
		clearRecords();
		GameScreen2 game = toMainMenu(false);
		step(8, FIRE, 60);
		// the first icon in protagonist 0's colour, then in protagonist 1's (MakeData, sprite 454): a frame
		// half drawn or one of the previous screen shows neither
		await("the protagonists drawn", () -> iconPixel() == 0xffe04040);
		assertEquals(0, game.selectedSlot);
		press(RIGHT);
		assertEquals(1, game.selectedSlot);
		await("the other protagonist highlighted", () -> iconPixel() == 0xff603030);
		// LEFT then RIGHT ends on protagonist 1 again.
		press(LEFT, RIGHT);
		assertEquals(1, game.selectedSlot);
		step(60, FIRE, 20);
		assertEquals("mode 1 starts at stage 0", 0, game.stageNo);
		await("the stage drawn", () -> colours() > 2);
	}

	@Test
	public void modeZeroStartsAtStageEleven() throws Exception {
		clearRecords();
		GameScreen2 game = toMainMenu(false);
		step(8, FIRE, 60);
		step(60, FIRE, 20);
		assertEquals(0, game.selectedSlot);
		assertEquals(11, game.stageNo);
	}

	/** Makes a save the player's way: new game, pause, Quit, Yes (the game is saved), main menu. */
	private static GameScreen2 withSave() throws Exception {
		clearRecords();
		GameScreen2 play = newGame(toMainMenu(false), 0);
		await("the end of the intro", () -> {
			// FIRE is pressed only while flags[0] is 0, so no spare press reaches play after the
			// intro.
			if (play.flags[0] == 0) {
				press(FIRE);
			}
			return play.flags[0] == 1;
		});
		press(SOFT_RIGHT);
		// The right soft key pauses. Three DOWNs and FIRE open Quit, and the left soft key answers
		// Yes.
		press(DOWN, DOWN, DOWN, FIRE);
		press(SOFT_LEFT);
		awaitState(8);
		// Byte 0 of record 2 is 1 once a game is saved.
		assertEquals("saved", 1, record(2)[0]);
		// a new run of the program finds the save
		return toMainMenu(false);
	}

	@Test
	public void startWithSaveOffersContinueOrNewAndConfirmedNewClearsTheSave() throws Exception {
		GameScreen2 game = withSave();
		press(FIRE);
		assertEquals("the Continue / New game menu", 4, get(game, "menuState"));
		await("the menu drawn", () -> colours() > 2);
		// DOWN moves to New game.
		press(DOWN);
		step(8, FIRE, 60);
		// With a save present, FIRE on the pick asks to confirm first (modeSel 1).
		press(RIGHT, FIRE);
		assertEquals("the confirm", 1, get(game, "modeSel"));
		press(SOFT_LEFT);
		awaitState(20);
		// The confirmed New game cleared the save byte.
		assertEquals(0, record(2)[0]);
		assertEquals(1, game.selectedSlot);
		assertEquals(0, game.stageNo);
	}

	@Test
	public void backOnTheConfirmKeepsTheSave() throws Exception {
		GameScreen2 game = withSave();
		press(FIRE, DOWN);
		step(8, FIRE, 60);
		press(FIRE);
		assertEquals(1, get(game, "modeSel"));
		// Back closes only the confirm: the select (60) stays, and so does the save.
		press(SOFT_RIGHT);
		assertEquals(0, get(game, "modeSel"));
		assertEquals(60, game.state);
		assertEquals(1, record(2)[0]);
	}
}
