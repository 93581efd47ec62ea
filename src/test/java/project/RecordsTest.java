package project;

import static org.junit.Assert.assertEquals;
import static project.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Records stays disabled until the ending (command 22) has run, then offers the games and the best scores. */
public class RecordsTest {
	@After
	public void close() {
		stop();
	}

	@Test
	public void theEndingUnlocksRecordsWhichShowsBothBestScores() throws Exception {
		clearRecords();
		GameScreen2 game = toMainMenu(false);
		// before the ending Records is skipped: down from Start lands on Sound
		press(DOWN);
		assertEquals(2, ((BitRing) get(game, "menuList")).cursor);
		press(UP);
		newGame(game, 1);
		StoryTest.finishIntro(game);
		// the ticket machine of stage 10 (cell (4, 1)) ends the story
		StoryTest.goTo(game, 10, 4, 2);
		// stuck 1 is the ! prompt at the machine.
		await("the ! prompt", () -> game.world.stuck == 1);
		press(FIRE);
		await("the question", () -> StoryTest.command(game) == 8);
		// DOWN then UP ends on the first option again.
		press(DOWN, UP, FIRE);
		await("the cutscene", () -> StoryTest.command(game) == 21);
		await("the cutscene drawn", () -> colours() > 2);
		StoryTest.confirmUntil("the ending", () -> game.state == 8);
		assertEquals("the story is marked finished", 1, record(2)[2]);
		// also after the program has been closed and started again
		GameScreen2 again = toMainMenu(false);
		press(DOWN);
		assertEquals("Records is offered", 1, ((BitRing) get(again, "menuList")).cursor);
		// best scores as the rhythm game and the quiz keep them
		again.store.setValue(0, (short) 345);
		again.store.setValue(1, (short) 27);
		press(FIRE);
		assertEquals(3, ((BitRing) get(again, "optList")).size());
		// The third entry shows both best scores.
		press(DOWN, DOWN, FIRE);
		short[] shown = (short[]) get(again, "pickValues");
		assertEquals(345, shown[0]);
		assertEquals(27, shown[1]);
		await("the scores drawn", () -> colours() > 2);
		// back to the list: each game offers its levels
		press(SOFT_RIGHT, FIRE);
		assertEquals(3, ((BitRing) get(again, "pickList")).size());
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(3, ((BitRing) get(again, "pickList")).size());
		// optChoice 1 is the second game.
		assertEquals(1, get(again, "optChoice"));
	}
}
