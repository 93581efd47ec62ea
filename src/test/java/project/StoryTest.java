package project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static project.GameHarness.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import framework.Layer;
import framework.RecolorGroup;
import framework.Util;

/** Story events start when their conditions hold and run their commands (EventCommand). */
public class StoryTest {
	@After
	public void close() {
		stop();
	}

	@Test
	public void theIntroRunsItsCommandsInOrder() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(false), 1);
		EventRunner intro = game.units[0].getEvent(0);
		// go to stage 0, clock to 9:00, curtains closed, then the first dialogue
		await("the first dialogue", () -> game.units[0].currentEvent == 0 && intro.index == 3);
		assertEquals(0, game.stageNo);
		// SET_HOUR 9 gives 9 * 4 = 36 quarter hours.
		assertEquals(36, game.energy);
		// A turn of half the screen width plus one is the closed curtain position.
		assertEquals(game.screenWidth / 2 + 1, game.turn);
		assertEquals(0, game.flags[0]);
		await("the dialogue drawn", () -> colours() > 2);
		press(FIRE);
		// curtains open, the walk to (3, 4), the second dialogue
		await("the second dialogue", () -> intro.index == 6);
		assertEquals(0, game.turn);
		// WALK to cell (3, 4) ends at the cell's centre: 3 * 16 + 8 = 56 and 4 * 16 + 8 = 72.
		assertArrayEquals(new int[] { 56, 72 }, game.world.pos);
		assertEquals(0, game.spawnQueue.size());
		press(FIRE);
		// the memo and the flag; the event is done and does not run again
		await("the intro flag", () -> game.flags[0] == 1);
		// The intro's MEMO 0, 0 puts the memo into the queue; its entry [1] is the tip, 0.
		assertEquals(0, ((short[]) game.spawnQueue.elementAt(0))[1]);
		assertTrue(intro.active);
		// the flag lets stage 0's hint event start
		await("the hint box", () -> command(game) == 30);
		confirmUntil("the hint seen", () -> game.flags[6] == 1);
		assertEquals(-1, game.units[0].currentEvent);

		// Before a dialogue's first run its panel holds the last text: the frame shows the closed curtains and
		// the bottom bar as after the run, but not the panel (frame 448, filled 0x1C2C50).
		game.turn = game.screenWidth / 2 + 1;
		// The curtains are closed again, then the intro's first SAY row is copied into a runner of
		// its own. Its drawing can then be compared before and after the first advance().
		EventRunner say = new EventRunner();
		say.addCommand(new EventCommand((short[]) get(intro.actionAt(3), "command"), say));
		say.start();
		int[] before = frame(say);
		say.advance();
		int[] after = frame(say);
		// Only column 0 of each row is compared. The curtains and the bottom bar reach that
		// column; the panel does not.
		for (int y = 0; y < game.screenHeight; y++) {
			assertEquals("the curtains and the bottom bar at row " + y, after[y * game.screenWidth],
					before[y * game.screenWidth]);
		}
		// 0x1C2C50 is the fill of frame 448 in MakeData.
		assertFalse("no panel before the first run", has(before, 0x1C2C50));
		assertTrue(has(after, 0x1C2C50));
		// A dialogue text wrapped at the space before a closing line break (slash)
		assertEquals("Hello", Util.wrapText("Hello /", 1, 449)[0]);
	}

	/** The pixels of the runner's current command drawn on a new image. */
	private static int[] frame(EventRunner runner) {
		Image image = Image.createImage(game().screenWidth, game().screenHeight);
		runner.drawCurrent(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void aConfirmEventShowsThePromptAndWaitsForConfirm() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(false), 1);
		finishIntro(game);
		// stuck is 0 before the walk and becomes 1 while the prompt's event waits for confirm.
		assertEquals(0, game.world.stuck);
		assertFalse(shows(0xFFE000));
		// down to the cell next to the wardrobe (4, 7): its event holds but for the confirm key
		keyDown(DOWN);
		await("the wardrobe", () -> game.world.pos[1] + 4 >= 96);
		keyUp(DOWN);
		await("the ! prompt", () -> game.world.stuck == 1 && shows(0xFFE000));
		// Ten frames with no key pressed show that the event waits for confirm and does not start
		// by itself.
		sleep(10 * FRAME);
		assertEquals(-1, game.gameCore.activeUnit.currentEvent);
		assertEquals(0, game.stagePhase);
		press(FIRE);
		await("the wardrobe's dialogue", () -> game.gameCore.activeUnit.currentEvent != -1);
		press(FIRE);
		await("the equipment screen", () -> game.stagePhase == 1);

		// A recolour group whose first layer has no parts still recolours the image of its second layer.
		short image = ((Layer[]) get(game.resources.getResource(game.selectedSlot == 0 ? 584 : 576), "layers"))[0].parts[0].tileIds[0];
		// Layer 0 of the equipment preview group (584 for slot 0, 576 otherwise) has a tile image
		// that the player's recolour groups share.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// two palettes of one colour, then two layers: no parts, and one part of one tile, the image at (0, 0)
		out.write(new byte[] { 2, 1 });
		out.writeInt(0);
		out.writeInt(0x7F0000);
		out.write(new byte[] { 2, 0, 1 });
		out.writeShort(1);
		out.writeShort(image);
		out.writeInt(0);
		RecolorGroup group = (RecolorGroup) new RecolorGroup().load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), bytes.size());
		Object shown = get(game.resources.getResource(image), "image");
		// Palette row 1 replaces the image object in the loader. The second layer's image must
		// change even though the first layer has no parts.
		group.recolorAll(1);
		assertNotSame(shown, get(game.resources.getResource(image), "image"));
	}

	@Test
	public void tallyShowsTheStrengthAndRelationshipChanges() throws Exception {
		clearRecords();
		GameScreen2 game = newGame(toMainMenu(false), 1);
		finishIntro(game);
		// Cora (stage 2, cell (4, 7)): talk, answer "Music", which trains strength 4 and Cora
		goTo(game, 2, 3, 6);
		press(FIRE);
		await("Cora's dialogue", () -> game.gameCore.activeUnit.currentEvent != -1);
		// Two presses step through her two lines. Down and fire answer "Music", the 1-based answer
		// 2 in flags[1].
		press(FIRE, FIRE, DOWN, FIRE);
		await("the strength tally", () -> command(game) == 16);
		assertEquals(2, game.flags[1]);
		// Strength 4 starts at 10 in mode 1 (table 2269); the answer adds 5.
		assertEquals(15, game.world.strengths[4]);
		// Only the middle third is counted, because the top and bottom bars are always drawn and
		// add colours of their own.
		await("the tally drawn", () -> middleColours() > 2);
		confirmUntil("the relationship tally", () -> command(game) == 18);
		// Cora starts at 10 in mode 1 (table 2280); BEFRIEND adds 5.
		assertEquals(15, game.world.stats[2]);
		await("the tally drawn", () -> middleColours() > 2);
		confirmUntil("the answer done", () -> game.flags[1] == 3);
	}

	/** Presses confirm until the condition holds (a box or tally takes confirm once it is fully shown). */
	static void confirmUntil(String what, java.util.function.BooleanSupplier condition) {
		await(what, () -> {
			if (condition.getAsBoolean()) {
				return true;
			}
			// One press per poll: each box takes confirm only once it is fully shown, so the press
			// is repeated until the condition holds.
			press(FIRE);
			return false;
		});
	}

	/** The type of the stage event's current command, or -1. */
	static int command(GameScreen2 game) {
		ActionGroup group = game.gameCore.activeUnit;
		int n = group.currentEvent;
		// The type of the command at the running event's index, or -1 when no event runs
		// (currentEvent is -1).
		return n == -1 ? -1 : group.getEvent(n).actionAt(group.getEvent(n).index).getType();
	}

	/** True if the screen shows the colour somewhere (0xFFE000 is only the "!" prompt's). */
	static boolean shows(int rgb) {
		BufferedImage image = screen();
		return has(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), rgb);
	}

	static boolean has(int[] pixels, int rgb) {
		// The alpha byte is masked off, so the colour is given as 0xRRGGBB.
		return java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) == rgb);
	}

	/** The number of colours in the middle band of the screen, between the top and bottom bars. */
	static int middleColours() {
		BufferedImage image = screen();
		int h = image.getHeight();
		return (int) java.util.Arrays.stream(image.getRGB(0, h / 3, image.getWidth(), h / 3, null, 0, image.getWidth()))
				.distinct().count();
	}

	/** Confirms the intro's dialogues and the hint box until no event runs. */
	static void finishIntro(GameScreen2 game) {
		confirmUntil("the intro", () -> game.flags[0] == 1 && game.flags[6] == 1
				&& game.gameCore.activeUnit.currentEvent == -1 && game.items.size() == 0);
	}

	/** To stage n, cell (a, b), as command 1 does: place the player, set the stage, reload. */
	static void goTo(GameScreen2 game, int n, int a, int b) {
		ActionGroup old = game.gameCore.activeUnit;
		game.placePlayer(a, b);
		game.stageNo = n;
		// pendingAction 1 makes the game load the stage set in stageNo, as command GO does. The
		// player has to be placed before it.
		game.gameCore.pendingAction = 1;
		// A new unit group object shows that the stage has been reloaded.
		await("stage " + n, () -> game.gameCore.activeUnit != null && game.gameCore.activeUnit != old);
		awaitState(20);
		sleep(5 * FRAME);
	}
}
