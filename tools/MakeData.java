import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into src/main/resources, in their plainest working form: flat
 * coloured placeholder art, plain English texts, small tables and a small world. Run it from the
 * project root with `java tools/MakeData.java` (JDK 17, no dependencies). The formats are those the
 * loaders in src/main/java/framework read (ResourceLoader, PartGroup, Stage, DataPack, ...).
 *
 * Files: logo_d.bin + logo_r0.bin (logo set), d.bin + r0.bin, r1.bin, ... (game set), 3.png (splash),
 * 4.png / 5.png (soft keys), 0.mid ... 9.mid (tracks).
 *
 * Logo set (AppCanvas initLogo/initMenu; loaders 1, 2, 7 only; one package):
 *   0 text     demo menu texts, one per phase 0/1/2
 *   1 text     demo menu second page
 *   2 text     loading text, exit confirm
 *   3 parts    logo animation: layer 0 frames 0..34, layer 1 afterwards (drawn at the screen centre)
 *   4 parts    soft-key icons: layer 0 play, 1 URL, 2 right key
 *   5..  image the tiles of 3 and 4
 *
 * Game set (GameScreen2; every record after the ones that reference it):
 *   0          spriteset  lookup for the 4 tile prototypes: ground 411, objects 412, characters 413, activities 414
 *   1..15      stage      stages 0..14 (stage n = 1+n), 10x10, ground + object layer
 *   16..30     pack       events of stage n (16+n), named by the Stage
 *   38..41     pack       unit groups 23+stageCount+u: 0,1 mode 1 (story, characters), 2,3 mode 0
 *   55         text       UI strings (menus, soft keys, prompts, help, about, ...)
 *   56 57      text       stage names (count = stageCount); the two protagonists' blurbs
 *   59..62     text       key items "name#desc"; strengths; characters; NPC menu lists
 *   63..       text       dialogues of the events (55+a), requested by the packs
 *   134 155    text       hints; memos "title#body"
 *   330        text       memory quiz prompts
 *   366 367    text       gift descriptions; speaker name strips
 *   370..373   parts      quiz symbol sets (6 symbols), also cutscene portraits (command 21)
 *   374        parts      quiz board: cell, cursor, right/wrong marks, panel tile
 *   375..378   parts      rhythm game: lane keys, notes (2 colours), HUD and popups
 *   411..414   parts      world: ground diamonds, objects, characters, activity objects (412..414
 *                         requested by each Stage)
 *   433..454   parts      "!" prompt, night animation (mode 1), title logo, menu decoration, HUD bars,
 *                         UI widgets, fonts (442 443 445 446 449 450, placeholders: text uses the
 *                         system font), frames 448 (12x12) and 451 (20x20), gift icons, key item
 *                         badges, protagonist icons
 *   455..518   parts      mode 1 player: 4 facings x 16 slot groups (455 456 466 470 are recolour groups)
 *   519..570   parts      mode 0 player: 4 facings x 13 slot groups (519 520 530 531 are recolour groups)
 *   571 572    parts      rhythm game background per mode
 *   573 574    parts      night animation (mode 0); combo font
 *   576..591   recolour   equipment palettes per mode (torso, boots, gloves), sharing the player's images
 *   600..      image      the tiles (palette PNGs; the recolourable ones are type 4)
 *   2265..2280 table      spawnPos, stage tables per mode, camera bounds, strength starts and caps,
 *                         unit counts, slot sizes, lock table, 7 rhythm patterns, start relationships
 * Every other id below 2281 is an empty record.
 */
public class MakeData
{
	// loader type ids (GameScreen2.registerLoaders)
	static final int SPRITES = 0, PARTS = 1, IMAGE = 2, RECOLOR = 3, RIMAGE = 4, STAGE = 5, PACK = 6, TEXT = 7, TABLE = 8;

	// ---- event conditions (EventCondition; DataPack keyA = operand count per type)
	static final int IF_FLAG = 0;      // flags[a] == b
	/**
	 * Condition types; the ids are written into the packs, so a type keeps its number.
	 */
	static final int IF_FLAG_MIN = 1;  // flags[a] >= b
	static final int ON_CELL = 2;      // the player stands on cell (a, b)
	static final int NEAR_CHAR = 3;    // character a stands next to the player
	static final int NEAR_OBJECT = 4;  // a shown object with unit id a stands next to the player
	static final int CONFIRM = 5;      // the player pressed confirm (the trigger)
	/**
	 * KEY_A and KEY_B give the operand count for each condition or command type, indexed by the
	 * type. c() and k() reject a row of any other length, and pack() writes both arrays into every
	 * pack so the reader knows each row's width.
	 */
	static final byte[] KEY_A = { 2, 2, 2, 1, 1, 0 };

	// ---- event commands (EventCommand; DataPack keyB = operand count per type). Used here:
	static final int SET_FLAG = 0;     // flags[a] = b
	static final int GO = 1;           // go to stage a (b = 0: +1 time), place at (c, d), face (e, f)
	static final int WALK = 2;         // walk to cell (a, b), then face (c, d)
	static final int GIVE_KEY = 3;     // key item a, message with its badge
	static final int TAKE_KEY = 4;     // remove key item a
	static final int SHOW = 5;         // show the objects with unit id a
	static final int HIDE = 6;         // hide them
	static final int SAY = 7;          // dialogue from text 55+a, entries "speaker#text" or plain narration
	static final int ASK = 8;          // choice from text 55+a (entry 0 the question), flags[b] = 1-based answer
	static final int VARIANT = 9;      // set the variant of the objects with unit id a to b
	static final int RHYTHM = 12;      // rhythm game (state 30)
	static final int QUIZ = 13;        // memory quiz (state 40)
	static final int CLOSE = 14;       // close the curtains
	static final int OPEN = 15;        // open them
	static final int TRAIN = 16;       // strength a += b, with tally
	static final int BEFRIEND = 18;    // relationship with character a += b, with tally
	static final int CUTSCENE = 21;    // text 55+a, entries "sprite#anim#delay#label#text"
	static final int ENDING = 22;      // the story is finished (unlocks Records), main menu
	static final int EQUIP = 24;       // equipment screen
	static final int NAP = 25;         // nap: curtains, sleep animation, wake at home
	static final int PASS_TIME = 26;   // add a quarter hours
	static final int MOVE_CHAR = 27;   // move character a to stage b, cell (c, d), facing e
	static final int ADD_FLAG = 28;    // flags[a] += b
	static final int SET_HOUR = 29;    // clock to hour a
	static final int HINT = 30;        // hint a seen, message box
	static final int GIVE_GIFT = 31;   // gift item a, message with its icon
	static final int UNLOCK = 32;      // unlock equipment part (row a, slot b), message box
	static final int MEMO = 33;        // memo a = tip b
	static final int DROP_MEMO = 34;   // remove memo a
	static final int SAVE = 36;        // save the game
	// Not used: 10, 11, 23, 35 (no-ops), 17 and 19 (set a value, show nothing, wait for confirm),
	// 20 (never ends).
	static final byte[] KEY_B = { 2, 6, 4, 1, 1, 1, 1, 1, 2, 2, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 1, 0, 0, 0, 0, 1, 5, 2, 1, 1, 1, 2, 2, 1, 0, 0 };

	/**
	 * The first byte of each event in a pack: REPEAT events can start again, ONCE events do not.
	 */
	static final boolean ONCE = false, REPEAT = true;

	// ---- record store of the set being written
	static TreeMap<Integer, byte[]> records;
	/**
	 * For each record, the ids it references through Buf.ref(). writeSet requires each one to
	 * exist and to have a higher id.
	 */
	static Map<Integer, List<Integer>> requests;
	/**
	 * Identical placeholder images, keyed by size, shape and colour, share one record.
	 */
	static Map<String, Integer> images;
	static int nextImage;
	/**
	 * Free ids for the dialogue texts, used in order by dialogue().
	 */
	static int[] textIds;
	static int nextText;
	static String dir = "src/main/resources/";

	public static void main(String[] args) throws IOException
	{
		new File(dir).mkdirs();
		logoSet();
		// The logo set ends at its last record, and the limit of Integer.MAX_VALUE keeps it in a
		// single package, logo_r0.bin.
		writeSet("logo_", records.lastKey() + 1, Integer.MAX_VALUE);
		gameSet();
		// The game set covers ids 0 to 2280, in packages of at most 32 KB.
		writeSet("", 2281, 32 * 1024);
		write("3.png", png(120, 80, RECT, 0x24469D));
		write("4.png", png(30, 14, RECT, 0x30A030));
		write("5.png", png(30, 14, RECT, 0xC03030));
		tracks();
	}

	// =============================================================================================
	// Logo set

	static void logoSet()
	{
		// Records 0 to 4 come first, so the images start at id 5.
		begin(5);
		text(0, "This is the demo. Press the left key to play.",
				"Thank you for playing the demo. Press the left key to get the full game.",
				"The demo time is over. Press the left key to get the full game.");
		text(1, "The demo lets you play for a limited time. The time left is shown while you play.");
		text(2, "Loading...", "Exit the game?");
		// logo: a row of squares growing over the first 35 frames, then a plain block
		int[][][] grow = new int[35][][];
		for(int k = 0; k < 35; k++)
		{
			// A new square every 4 frames: frames 0 to 3 show 1 square and frames 32 to 34 show 9.
			// The x of -n * 5 centres the row of n squares placed 10 apart; n = 3 gives -15, -5
			// and 5.
			int n = k / 4 + 1;
			int[][] tiles = new int[n][];
			for(int i = 0; i < n; i++)
				tiles[i] = at(image(8, 8, RECT, 0xFFFFFF), i * 10 - n * 5, -4);
			grow[k] = tiles;
		}
		// Layer 0 holds the 35 growing frames; layer 1 is the single block shown afterwards.
		parts(3, grow, layer(centred(120, 40, 0x24469D)));
		parts(4, layer(box(24, 12, 0x30A030, 0, -12)), layer(box(24, 12, 0x3060E0, 0, -12)),
				layer(box(10, 12, 0xC03030, 0, -12)));
	}

	// =============================================================================================
	// Game set

	static final String[] CHARACTERS = { "Ann", "Ben", "Cora", "Dale", "Eve", "Finn" };
	/**
	 * Character ids index the text lists 61 and 367 and the rows of tables 2265 to 2267 and 2280.
	 * CAT has a sprite (layer 6 of 413) but no entry in those texts and tables.
	 */
	static final int ANN = 0, BEN = 1, CORA = 2, DALE = 3, EVE = 4, FINN = 5, CAT = 6;
	static final int STAGES = 15, NOWHERE = 99;

	static void gameSet()
	{
		// Image records start at 600, above every fixed id below it.
		begin(600);
		// Ranges 63 to 133, 135 to 154, 156 to 329 and 331 to 365 leave out the fixed texts 134,
		// 155 and 330.
		textIds = freeIds(63, 133, 135, 154, 156, 329, 331, 365);
		nextText = 0;
		texts();
		tables();
		world();
		interfaceArt();
		miniGameArt();
		// Each facing needs 11 + legs + 1 slot groups, which matches the stride: 16 for 4 legs and
		// 13 for 1. Mode 1 covers 455 to 518 and mode 0 starts right after, at 519 = 455 + 4 * 16.
		playerArt(1, 455, 16, 4, 576, new int[] { 0x6B4226, 0x3060C0, 0x303030, 0xF0C8A0 });
		playerArt(0, 519, 13, 1, 584, new int[] { 0x202020, 0xC03040, 0x5050A0, 0xF0C8A0 });
	}

	static void texts()
	{
		// Entries are '#'-separated lists read by index. Reordering an entry or a list item
		// changes what the game shows for that index.
		text(55,
				"Start#Records#Sound#More games#Help#About#Exit",          // 0 main menu
				"Continue#New game",                                      // 1 start menu
				"Saved",                                                  // 2 (not read)
				"AM#PM",                                                  // 3 clock
				"Sound on#Sound off",                                     // 4
				"Select#Yes#Back#Info#Pause#Skip#Exit#No",                // 5 soft keys 0..7
				"Stats#Mind#Body#Friends",                                // 6 stat headers (1..3)
				"Press any key",                                          // 7 title prompt
				"Outfit#Head#Legs#Hands",                                 // 8 equipment rows (1..3)
				"Memos#Items#Stats",                                      // 9 info pages
				"Start a new game? The saved game will be lost.",         // 10
				"Exit the game?",                                         // 11
				"A new outfit part!#You found a hint!#You got a key item!#You got a gift!", // 12 prompts
				"Resume#Sound#Help#Quit",                                 // 13 pause menu
				"Paused#Sound",                                           // 14 pause titles
				"Walk with the arrow keys. Fire talks to the person next to you or uses the thing next "
						+ "to you; a ! above your head means something happens when you press fire./"
						+ "The left soft key shows your memos, items and stats. The right soft "
						+ "key pauses./Topics and gifts make friends. Activities train your strengths, "
						+ "but less so when repeated on the same day./Late at night you go home to sleep "
						+ "and the game is saved./Buy a ticket at the station to finish the story and "
						+ "unlock the Records.", // 15 help
				"Version #. Placeholder data: flat shapes stand in for the art.", // 16 about
				"It is late. Time to go home and sleep.",                 // 17 night
				"Score: ",                                                // 18
				"Quit to the main menu?",                                 // 19
				"Rhythm game#Memory quiz#Best scores",                    // 20 records
				"Easy#Normal#Hard",                                       // 21 difficulty
				"New record!");                                           // 22
		text(57, "Ann lives in the house by the river. She starts in the town square and loves music.",
				"Ben lives in the house at the edge of town. He starts at home and wants to get fit.");
		text(59, "Key#An old key from the park.", "Map#A map of the town.", "Badge#Finn's shop badge.");
		text(60, "Smarts", "Memory", "Focus", "Wit", "Rhythm", "Stamina");
		text(61, CHARACTERS);
		// One entry per NPC menu: the actions, then the three topics and the three gifts. Their
		// order matches the columns of table 2265.
		text(62, "Talk#Give", "Weather#Music#Food", "Flower#Cake#Book");
		text(134, "Look around your room.", "Flowers like water.");
		text(155, "Welcome#Walk around the town, talk to people and use things to train.",
				"Cafe#Ann waits for you at the cafe.",
				"New hat#Finn gave you a new hat. Try it on at the wardrobe.",
				"Studio#Ben practises at the studio.");
		text(330, "Which symbol was here?", "How many", "Which was not shown?",
				"Which was shown most?", "shown?");
		text(366, "A fresh flower.", "A sweet cake.", "A thick book.");
		text(367, CHARACTERS);
	}

	static void tables()
	{
		// 2265 spawnPos[character][topic 0..2, gift 0..2]: relationship gain
		table(2265, new int[][] { { 3, 5, 2, 8, 6, 4 }, { 2, 6, 4, 4, 8, 5 }, { 4, 2, 3, 5, 3, 9 },
				{ 5, 3, 6, 2, 7, 3 }, { 3, 4, 5, 9, 5, 2 }, { 2, 3, 4, 3, 6, 6 } });
		// 2266 / 2267 stageTable for mode 0 / 1: {stage, a, b, facing} per character; the player's own
		// row names no stage
		table(2266, new int[][] { { NOWHERE, 0, 0, 0 }, { 12, 5, 4, 0 }, { 13, 4, 7, 1 }, { 11, 4, 7, 0 },
				{ 11, 5, 4, 1 }, { 8, 4, 7, 0 } });
		// Character 99 (NOWHERE) stands for the player's own row, which names no stage.
		table(2267, new int[][] { { 1, 4, 7, 0 }, { NOWHERE, 0, 0, 0 }, { 2, 4, 7, 1 }, { 6, 4, 7, 0 },
				{ 7, 4, 7, 1 }, { 8, 4, 7, 0 } });
		// 2268 pathA[stage]: camera x bounds -(a1-a0)*16 .. (a2-a3+2)*16; a 10x10 map spans x -144 .. 176,
		// and the ground is drawn clamped to that span, so the camera stays in it
		int[][] camera = new int[STAGES][];
		// {0, 9, 9, 0} gives bounds from -(9 - 0) * 16 = -144 to (9 - 0 + 2) * 16 = 176, the whole
		// 10x10 span.
		for(int n = 0; n < STAGES; n++)
			camera[n] = new int[] { 0, 9, 9, 0 };
		table(2268, camera);
		// 2269 pathB: mode 0 starts, caps; mode 1 starts, caps (strengths 0..5)
		table(2269, new int[][] { { 10, 12, 10, 8, 14, 8 }, { 100, 100, 100, 100, 100, 100 },
				{ 12, 8, 10, 8, 10, 14 }, { 100, 100, 100, 100, 100, 100 } });
		// 4 unit groups split at 2. With 15 stages, group u is record 23 + 15 + u = 38 + u.
		table(2270, new int[][] { { 4, 2 } });                      // unitTotal, unitSplit
		table(2271, new int[][] { { 5, 4, 4 }, { 5, 4, 4 } });      // slots head/legs/hands per mode
		table(2272, new int[][] { { -1 }, { -1 } });                // lock table: no stage-locked extras
		// 2273..2279 rhythm patterns per level: entries type*10+lane (0 tap, 1 hold, 2 double)
		table(2273, new int[][] { { 0, 2, 4, 2 }, { 1, 3, 1, 3 }, { 2, 2, 0, 4 }, { 4, 3, 2, 1 } });
		// Each entry is type * 10 + lane, with lanes 0 to 4. For example 22 is a double note on
		// lane 2.
		table(2274, new int[][] { { 0, 1, 2, 3 }, { 4, 2, 0, 2 }, { 20, 2, 4, 1 }, { 3, 1, 22, 0 } });
		table(2275, new int[][] { { 10, 2, 4, 1 }, { 0, 13, 2, 4 }, { 21, 3, 0, 2 }, { 2, 4, 1, 3 } });
		table(2276, new int[][] { { 10, 12, 3, 1 }, { 20, 24, 2, 0 }, { 1, 3, 14, 2 }, { 22, 1, 3, 0 } });
		table(2277, new int[][] { { 11, 23, 0, 4 }, { 21, 12, 3, 20 }, { 14, 2, 22, 0 }, { 3, 13, 1, 24 } });
		table(2278, new int[][] { { 20, 22, 24, 12 }, { 11, 13, 21, 23 }, { 10, 24, 1, 22 }, { 23, 0, 14, 21 } });
		table(2279, new int[][] { { 22, 14, 20, 13 }, { 24, 21, 12, 23 }, { 10, 11, 22, 24 }, { 21, 23, 20, 14 } });
		// 2280 keyTable[mode][character]: starting relationships
		table(2280, new int[][] { { 0, 20, 10, 10, 30, 5 }, { 20, 0, 10, 10, 30, 5 } });
	}

	// =============================================================================================
	// World: stages, their events, the unit groups, the sprite lookup

	// ground: '.' floor, '#' wall (blocked, drawn again on top), '~' water (blocked), 'E' exit mat
	static final String[] ROOM = { "###.E.####", "#........#", "#........#", "#........#", "#........#",
			"#........#", "#........#", "#........#", "#........#", "###.E.####" };
	/**
	 * Rows index a and columns index c. The 'E' at (0, 4) and (9, 4) are the cells stage() puts
	 * the back and forward exits on.
	 */
	static final String[] OUTDOOR = { "....E.....", "..........", ".#........", "..........", "..........",
			".~~.......", ".~~.......", "........#.", ".#........", "....E....." };
	static final String[] HALL = { "###.E.####", "#........#", "#..#..#..#", "#........#", "#........#",
			"#........#", "#..#..#..#", "#........#", "#........#", "###.E.####" };

	// object kinds (Cell x, sprite 412 layer) and activity kinds (DrawableCell x, sprite 414)
	static final int SIGN = 0, BED = 1, PIANO = 2, SHELF = 3, BUD = 4, BLOOM = 5, CLOCK = 6, MACHINE = 7,
			BOX = 8, COUNTER = 9, HINT_MARK = 10, WARDROBE = 11;
	/**
	 * DESK to PUZZLE index ACTIVITY and the kinds of sprite 414.
	 */
	static final int DESK = 0, TRACK = 1, KEYBOARD = 2, WEIGHTS = 3, PUZZLE = 4;
	// activity gains {gain, gain, strength, strength}: DrawableCell facing, phase, pose, duration
	static final int[][] ACTIVITY = { { 3, 2, 0, 1 }, { 3, 2, 5, 4 }, { 3, 2, 4, 3 }, { 3, 2, 5, 2 }, { 3, 2, 1, 3 } };
	// unit ids (Cell y) of the objects events refer to
	static final int U_SIGN = 10, U_BED = 11, U_BOX = 12, U_BUD = 13, U_PIANO = 20, U_SHELF = 21, U_CLOCK = 22,
			U_COUNTER = 24, U_WARDROBE = 25, U_MACHINE = 30, U_ACTIVITY = 50, U_HINT = 100;
	// story flags
	static final int F_INTRO = 0, F_SCHOOL = 1, F_TICKET = 2, F_CAKES = 4, F_PARK = 5, F_HINT0 = 6, F_KEY = 7,
			F_BUD = 8, F_NAP = 9, F_PIANO = 10, F_SHELF = 11, F_BUY = 12, F_HINT1 = 14, F_ANN = 20, F_BEN = 21;
	// the standard spots of a 10x10 stage (a, b)
	static final int[] SIGN_AT = { 1, 7 }, SPOT_A = { 4, 1 }, SPOT_B = { 7, 1 }, ACTIVITY_AT = { 7, 7 },
			NPC_1 = { 4, 7 }, NPC_2 = { 5, 4 };

	static void world()
	{
		// One name per stage. text 56 has to hold as many names as there are stages.
		String[] names = { "Ben's house", "Street", "School", "Park", "Music room", "Library", "Gym", "Cafe",
				"Shop", "Garden", "Station", "Town square", "Riverside", "Studio", "Ann's house" };
		text(56, names);
		stage(0, ROOM, "Ben's house. Home sweet home.", DESK,
				new int[][] { obj(BED, U_BED, SPOT_A), hidden(HINT_MARK, U_HINT, SPOT_B), obj(WARDROBE, U_WARDROBE, NPC_1) },
				ev(ONCE, when(c(IF_FLAG, F_INTRO, 1), c(IF_FLAG, F_HINT0, 0)), k(HINT, 0), k(SET_FLAG, F_HINT0, 1)), bed(), wardrobe());
		stage(1, OUTDOOR, "Street. The school is ahead.", TRACK, null);
		stage(2, HALL, "School. Classes are over for the holidays.", DESK, null,
				ev(ONCE, when(c(NEAR_CHAR, CORA), c(CONFIRM)),
						say("2#Hello! I am Cora, I teach here.", "2#Even in the holidays you can learn a lot."),
						ask(F_SCHOOL, "2#Which subject do you like?", "Maths", "Music")).then(
						ev(ONCE, when(c(IF_FLAG, F_SCHOOL, 1)), k(TRAIN, 0, 5), k(BEFRIEND, CORA, 5), k(SET_FLAG, F_SCHOOL, 3)),
						ev(ONCE, when(c(IF_FLAG, F_SCHOOL, 2)), k(TRAIN, 4, 5), k(BEFRIEND, CORA, 5), k(SET_FLAG, F_SCHOOL, 3))));
		stage(3, OUTDOOR, "Park. Mind the pond.", PUZZLE, new int[][] { hidden(BOX, U_BOX, SPOT_A) },
				ev(ONCE, when(c(IF_FLAG, F_PARK, 0)), say("Something glints behind the bushes."), k(SHOW, U_BOX),
						k(SET_FLAG, F_PARK, 1)),
				ev(ONCE, when(c(NEAR_OBJECT, U_BOX), c(CONFIRM)), say("An old box. There is a key inside, and a flower."),
						k(GIVE_KEY, 0), k(GIVE_GIFT, 0), k(HIDE, U_BOX), k(SET_FLAG, F_KEY, 1)));
		stage(4, ROOM, "Music room. The piano is free.", KEYBOARD, new int[][] { obj(PIANO, U_PIANO, SPOT_A) },
				piano());
		stage(5, HALL, "Library. Quiet, please.", DESK, new int[][] { obj(SHELF, U_SHELF, SPOT_A) }, shelf());
		stage(6, HALL, "Gym. Open all day.", WEIGHTS, null,
				ev(ONCE, when(c(NEAR_CHAR, DALE), c(CONFIRM)), say("3#I am Dale, the coach. Keep training every day!"),
						k(TRAIN, 5, 3), k(BEFRIEND, DALE, 5)));
		stage(7, ROOM, "Cafe. Tea and cake.", PUZZLE, new int[][] { obj(CLOCK, U_CLOCK, SPOT_A) },
				ev(REPEAT, when(c(NEAR_OBJECT, U_CLOCK), c(CONFIRM)), k(CLOSE), k(PASS_TIME, 4),
						say("An hour passes over a cup of tea."), k(OPEN)));
		stage(8, ROOM, "Shop. Finn sells everything.", KEYBOARD, new int[][] { obj(COUNTER, U_COUNTER, SPOT_A) },
				ev(ONCE, when(c(NEAR_CHAR, FINN), c(CONFIRM)), say("5#Welcome to my shop!", "5#Here, take this hat. It is on the house."),
						k(UNLOCK, 0, 3), k(MEMO, 2, 2), k(EQUIP)),
				ev(ONCE, when(c(IF_FLAG, F_KEY, 1), c(NEAR_CHAR, FINN), c(CONFIRM)),
						say("5#Is that the old key from the park? I will swap it for my badge."),
						k(TAKE_KEY, 0), k(GIVE_KEY, 2), k(SET_FLAG, F_KEY, 2)),
				yesNo(F_BUY, ev(REPEAT, when(c(NEAR_OBJECT, U_COUNTER), c(CONFIRM)), ask(F_BUY, "Buy a cake for a friend?", "Yes", "No")),
						k(GIVE_GIFT, 1), k(ADD_FLAG, F_CAKES, 1)));
		stage(9, OUTDOOR, "Garden. Please water the flowers.", TRACK,
				new int[][] { obj(BUD, U_BUD, SPOT_A), hidden(HINT_MARK, U_HINT + 1, SPOT_B), figure(CAT, 0, 3, 4) },
				ev(ONCE, when(c(IF_FLAG, F_HINT1, 0)), k(HINT, 1), k(SET_FLAG, F_HINT1, 1)),
				ev(ONCE, when(c(IF_FLAG, F_BUD, 0), c(NEAR_OBJECT, U_BUD), c(CONFIRM)), say("You water the flower bud. It opens."),
						k(VARIANT, U_BUD, BLOOM), k(SET_FLAG, F_BUD, 1)));
		stage(10, HALL, "Station. Trains leave every hour.", PUZZLE, new int[][] { obj(MACHINE, U_MACHINE, SPOT_A) },
				// the save comes before the question: a save made inside the ending would replay it on Continue
				yesNo(F_TICKET, ev(REPEAT, when(c(NEAR_OBJECT, U_MACHINE), c(CONFIRM)), k(SAVE),
						ask(F_TICKET, "Buy a ticket and finish the story?", "Yes", "No")),
						show("0#0#-1#-1#You buy a ticket and wave goodbye to the town.", "1#2#-1#-1#The train pulls out of the station.",
								"-1#0#-1#-1#The end. Thank you for playing!"),
						k(ENDING)));
		stage(11, OUTDOOR, "Town square. Everyone meets here.", TRACK, null);
		stage(12, OUTDOOR, "Riverside. Ann's house is further on.", PUZZLE, null);
		stage(13, HALL, "Studio. Music and books.", KEYBOARD,
				new int[][] { obj(PIANO, U_PIANO, SPOT_A), obj(SHELF, U_SHELF, SPOT_B) }, piano(), shelf());
		stage(14, ROOM, "Ann's house. Home sweet home.", DESK,
				new int[][] { obj(BED, U_BED, SPOT_A), obj(WARDROBE, U_WARDROBE, NPC_2) }, bed(), wardrobe());

		// unit groups: 0, 1 for mode 1 (Ben), 2, 3 for mode 0 (Ann)
		pack(38 + 0, ev(ONCE, when(c(IF_FLAG, F_INTRO, 0)), k(GO, 0, 1, 6, 4, 1, 1), k(SET_HOUR, 9), k(CLOSE),
				say("The holidays begin. Ben wants to make the most of them."), k(OPEN), k(WALK, 3, 4, 0, 0),
				say("1#Time to go out and meet everyone!"), k(MEMO, 0, 0), k(SET_FLAG, F_INTRO, 1)));
		// Mode 1's second group: Ann's meetings and the cake event.
		pack(38 + 1,
				ev(ONCE, when(c(NEAR_CHAR, ANN), c(CONFIRM)),
						say("0#Hi Ben! Fancy meeting you here.", "1#Hi Ann! Shall we meet later?", "0#Sure, at the cafe."),
						k(BEFRIEND, ANN, 10), k(MOVE_CHAR, ANN, 7, NPC_2[0], NPC_2[1], 0), k(MEMO, 1, 1), k(SET_FLAG, F_ANN, 1)),
				ev(ONCE, when(c(IF_FLAG, F_ANN, 1), c(NEAR_CHAR, ANN), c(CONFIRM)),
						say("0#You came! The cake here is great.", "1#Then the next cake is on me."),
						k(DROP_MEMO, 1), k(BEFRIEND, ANN, 5), k(SET_FLAG, F_ANN, 2)),
				ev(ONCE, when(c(IF_FLAG_MIN, F_CAKES, 2)), say("1#Two cakes. That is enough for a party.")));
		// Mode 0's intro: GO to stage 11 with b = 1, so no time passes.
		pack(38 + 2, ev(ONCE, when(c(IF_FLAG, F_INTRO, 0)), k(GO, 11, 1, 2, 5, 1, 1), k(SET_HOUR, 10), k(CLOSE),
				say("The holidays begin. Ann has the whole town to explore."), k(OPEN), k(WALK, 5, 5, 1, 1),
				say("0#I should visit the studio later."), k(MEMO, 0, 0), k(SET_FLAG, F_INTRO, 1)));
		pack(38 + 3,
				ev(ONCE, when(c(NEAR_CHAR, BEN), c(CONFIRM)),
						say("1#Hi Ann! I am off to the studio.", "0#Hi Ben! I will come by."),
						k(BEFRIEND, BEN, 10), k(MOVE_CHAR, BEN, 13, NPC_2[0], NPC_2[1], 0), k(MEMO, 1, 3), k(SET_FLAG, F_BEN, 1)),
				ev(ONCE, when(c(IF_FLAG, F_BEN, 1), c(NEAR_CHAR, BEN), c(CONFIRM)),
						say("1#Listen to this tune!", "0#It is lovely. Play it again."),
						k(DROP_MEMO, 1), k(BEFRIEND, BEN, 5), k(SET_FLAG, F_BEN, 2)),
				ev(ONCE, when(c(IF_FLAG_MIN, F_CAKES, 2)), say("0#Two cakes. That is enough for a party.")));

		// 0: lookups for the four tile prototypes, to (sprite, layer)
		Buf b = new Buf().s(4);
		// Each lookup lists the range of every key and the number of results, which is the product
		// of the ranges. For example 4 kinds * 2 variants = 8 and 7 * 2 * 2 = 28. Result i is
		// (sprite, layer i).
		lookup(b, new int[] { 4, 2 }, 411, 8);          // IntPair {kind, variant}: ground layer kind*2+variant
		lookup(b, new int[] { 12 }, 412, 12);           // Cell {kind}: object layer kind
		lookup(b, new int[] { 7, 2, 2 }, 413, 28);      // Marker {id, facing, state}: layer id*4+facing*2+state
		lookup(b, new int[] { 5, 2 }, 414, 10);         // DrawableCell {kind, in use}: layer kind*2+in use
		put(0, SPRITES, b);
		worldArt();
	}

	static Ev wardrobe()
	{
		// A repeatable event: the wardrobe opens the equipment screen every time.
		return ev(REPEAT, when(c(NEAR_OBJECT, U_WARDROBE), c(CONFIRM)), say("Time for a change of clothes."), k(EQUIP));
	}

	static Ev bed()
	{
		return yesNo(F_NAP, ev(REPEAT, when(c(NEAR_OBJECT, U_BED), c(CONFIRM)), ask(F_NAP, "Take a nap?", "Yes", "No")), k(NAP));
	}

	static Ev piano()
	{
		return yesNo(F_PIANO, ev(REPEAT, when(c(NEAR_OBJECT, U_PIANO), c(CONFIRM)),
				ask(F_PIANO, "Practise on the piano? (rhythm game)", "Yes", "No")), k(RHYTHM));
	}

	static Ev shelf()
	{
		return yesNo(F_SHELF, ev(REPEAT, when(c(NEAR_OBJECT, U_SHELF), c(CONFIRM)),
				ask(F_SHELF, "Read a puzzle book? (memory quiz)", "Yes", "No")), k(QUIZ));
	}

	/** A repeatable yes/no question: the answer flag is cleared, then "yes" runs its commands. */
	static Ev yesNo(int flag, Ev question, short[]... yes)
	{
		// The yes branch clears the answer flag before its own commands. Otherwise this repeatable
		// event would run again on the next check. The "no" branch (answer 2) clears it too.
		short[][] commands = new short[yes.length + 1][];
		commands[0] = k(SET_FLAG, flag, 0);
		System.arraycopy(yes, 0, commands, 1, yes.length);
		return question.then(ev(REPEAT, when(c(IF_FLAG, flag, 1)), commands), ev(REPEAT, when(c(IF_FLAG, flag, 2)), k(SET_FLAG, flag, 0)));
	}

	static int[] obj(int kind, int unit, int[] at)
	{
		// Type 1 is an object: cell (a, b), then kind, unit id and a hidden flag (0 shown, 1
		// hidden until SHOW).
		return new int[] { 1, at[0], at[1], kind, unit, 0 };
	}

	static int[] hidden(int kind, int unit, int[] at)
	{
		return new int[] { 1, at[0], at[1], kind, unit, 1 };
	}

	static int[] figure(int id, int facing, int a, int b)
	{
		// Type 2 is a character figure: id and facing at cell (a, b).
		return new int[] { 2, a, b, id, facing, 0 };
	}

	/**
	 * A stage: the ground of the template (no back exit on stage 0, no forward exit on stage 14),
	 * a sign, an activity object, the given objects, and a pack with the exits, the sign and the
	 * given events (each followed by the events that answer its choice).
	 */
	static void stage(int n, String[] ground, String signText, int activity, int[][] objects, Ev... events)
	{
		List<Ev> all = new ArrayList<Ev>();
		// The back exit at (0, 4) arrives at (8, 4) on the previous stage; the forward exit at (9,
		// 4) arrives at (1, 4) on the next one.
		if(n > 0)
			all.add(ev(REPEAT, when(c(ON_CELL, 0, 4)), k(GO, n - 1, 0, 8, 4, 0, 0)));
		if(n < STAGES - 1)
			all.add(ev(REPEAT, when(c(ON_CELL, 9, 4)), k(GO, n + 1, 0, 1, 4, 1, 1)));
		all.add(ev(REPEAT, when(c(NEAR_OBJECT, U_SIGN), c(CONFIRM)), say(signText)));
		// Each event is followed by the events that answer its choice, so the answers come after
		// the question in the pack.
		for(Ev e : events)
		{
			all.add(e);
			for(Ev f : e.answers)
				all.add(f);
		}
		// The pack (16 + n) has a higher id than the stage (1 + n) that references it, which
		// writeSet requires.
		pack(16 + n, all.toArray(new Ev[0]));

		int[][] kind = new int[10][10];
		Object[][] cell = new Object[10][10];
		for(int a = 0; a < 10; a++)
		{
			String row = ground[a];
			// no exit before stage 0 or after the last: a wall, or plain ground outdoors
			if(a == 0 && n == 0 || a == 9 && n == STAGES - 1)
				row = row.charAt(0) == '#' ? "##########" : row.replace('E', '.');
			// Stage 0 has no back exit and the last stage no forward exit. Room and hall rows
			// become solid wall; outdoor rows turn their 'E' into floor.
			for(int c = 0; c < 10; c++)
				kind[a][c] = ".#~E".indexOf(row.charAt(c));
		}
		List<int[]> things = new ArrayList<int[]>();
		things.add(obj(SIGN, U_SIGN, SIGN_AT));
		int[] g = ACTIVITY[activity];
		things.add(new int[] { 3, ACTIVITY_AT[0], ACTIVITY_AT[1], activity, 0, U_ACTIVITY, g[0], g[1], g[2], g[3] });
		if(objects != null)
			for(int[] o : objects)
				things.add(o);
		for(int[] t : things)
		{
			// Every object needs a floor cell of its own.
			check(kind[t[1]][t[2]] == 0 && cell[t[1]][t[2]] == null, "stage " + n + ": object on a blocked cell");
			cell[t[1]][t[2]] = t;
		}
		// the cells the code and the events place the player or the characters on, or walk it
		// through, must be free: arrivals, character spots, the intros (stages 0, 11), the wake-up
		// cells (stage 0 for mode 1, 14 for mode 0)
		int[][] free = n == 0 ? new int[][] { { 6, 4 }, { 5, 4 }, { 4, 4 }, { 3, 4 }, { 6, 2 } }
				: n == 11 ? new int[][] { { 2, 5 }, { 3, 5 }, { 4, 5 }, { 5, 5 } } : n == 14 ? new int[][] { { 4, 6 } } : new int[0][];
		// The arrival cells, both character spots and the cells the intros and wake-ups use must
		// be floor, or the code would place someone inside a wall.
		for(int[][] spots : new int[][][] { { { 1, 4 }, { 8, 4 }, NPC_1, NPC_2 }, free })
			for(int[] f : spots)
				check(kind[f[0]][f[1]] == 0, "stage " + n + ": spot " + f[0] + "," + f[1] + " blocked");

		Buf b = new Buf();
		b.ref(16 + n).b(10).b(10).b(0).b(2);
		// The map is written as kind 0 to 3 (the index in ".#~E") with a variant that alternates
		// from stage to stage (n % 2).
		for(int a = 0; a < 10; a++)
			for(int c = 0; c < 10; c++)
				b.b(0).s(kind[a][c]).s(n % 2);                          // IntPair {kind, variant}
		for(int a = 0; a < 10; a++)
			for(int c = 0; c < 10; c++)
			{
				int[] t = (int[]) cell[a][c];
				if(t == null)
				{
					// 127 marks a cell with no object.
					b.b(127);
					continue;
				}
				// The type byte, then the fields from index 3 on. The cell comes from the object's
				// position in the grid.
				b.b(t[0]);
				for(int i = 3; i < t.length; i++)
					b.s(t[i]);
			}
		// The three sprites the stage draws with: objects, characters and activities.
		b.b(3).ref(412).ref(413).ref(414);
		put(1 + n, STAGE, b);
	}

	// ---- events

	static final class Ev
	{
		boolean repeat;
		short[][] conditions;
		short[][] commands;
		Ev[] answers = new Ev[0];

		/** The events that answer this event's choice; they follow it in the pack. */
		Ev then(Ev... answers)
		{
			this.answers = answers;
			return this;
		}
	}

	static Ev ev(boolean repeat, short[][] conditions, short[]... commands)
	{
		// ev() keeps the given arrays; they are not copied.
		Ev e = new Ev();
		e.repeat = repeat;
		e.conditions = conditions;
		e.commands = commands;
		return e;
	}

	static short[][] when(short[]... conditions)
	{
		return conditions;
	}

	static short[] c(int type, int... operands)
	{
		check(KEY_A[type] == operands.length, "condition " + type + " takes " + KEY_A[type] + " operands");
		return row(type, operands);
	}

	static short[] k(int type, int... operands)
	{
		check(KEY_B[type] == operands.length, "command " + type + " takes " + KEY_B[type] + " operands");
		return row(type, operands);
	}

	static short[] row(int type, int[] operands)
	{
		short[] r = new short[operands.length + 1];
		// Operands are cast to short without a range check.
		r[0] = (short) type;
		for(int i = 0; i < operands.length; i++)
			r[i + 1] = (short) operands[i];
		return r;
	}

	static short[] say(String... lines)
	{
		// Commands store text ids relative to 55, so text 63 is written as 8.
		return k(SAY, dialogue(lines) - 55);
	}

	static short[] ask(int flag, String question, String... answers)
	{
		String[] lines = new String[answers.length + 1];
		lines[0] = question;
		System.arraycopy(answers, 0, lines, 1, answers.length);
		return k(ASK, dialogue(lines) - 55, flag);
	}

	static short[] show(String... entries)
	{
		return k(CUTSCENE, dialogue(entries) - 55);
	}

	static int dialogue(String... lines)
	{
		// Runs out, with an array index exception, once all 300 free ids are used.
		int id = textIds[nextText++];
		text(id, lines);
		return id;
	}

	/** A DataPack: the widths, the events, then the texts and portraits its commands use. */
	static void pack(int id, Ev... events)
	{
		Buf b = new Buf();
		// Each pack starts with both width tables.
		b.b(KEY_A.length).raw(KEY_A).b(KEY_B.length).raw(KEY_B).b(events.length);
		List<Integer> extra = new ArrayList<Integer>();
		for(Ev e : events)
		{
			// Per event: the repeat byte, then the condition rows, then the command rows. Each row
			// is a type byte followed by its operands as shorts.
			b.b(e.repeat ? 1 : 0);
			for(short[][] rows : new short[][][] { e.conditions, e.commands })
			{
				b.b(rows.length);
				for(short[] r : rows)
				{
					b.b(r[0]);
					for(int i = 1; i < r.length; i++)
						b.s(r[i]);
				}
			}
			for(short[] r : e.commands)
				if(r[0] == SAY || r[0] == ASK || r[0] == CUTSCENE)
				{
					// The texts of SAY, ASK and CUTSCENE are requested by the pack, each once.
					// They have higher ids (63 and above) than any pack (16 to 41).
					int t = 55 + r[1];
					if(!extra.contains(t))
						extra.add(t);
					if(r[0] == CUTSCENE)
						for(String entry : texts(t))
						{
							// A cutscene entry starts with the sprite; -1 means no portrait.
							// Portrait s is sprite 370 + s.
							int s = Integer.parseInt(entry.substring(0, entry.indexOf('#')));
							if(s >= 0 && !extra.contains(370 + s))
								extra.add(370 + s);
						}
				}
		}
		b.b(extra.size());
		for(int t : extra)
			b.ref(t);
		put(id, PACK, b);
	}

	static void lookup(Buf b, int[] keys, int sprite, int results)
	{
		b.b(keys.length);
		for(int key : keys)
			b.s(key);
		b.s(results);
		for(int i = 0; i < results; i++)
			b.s(sprite).s(i);
	}

	// =============================================================================================
	// Art. Parts are drawn TOP|LEFT at their offsets from the draw point.

	static final int RECT = 0, OUTLINE = 1, DIAMOND = 2;
	static final int WHITE = 0xFFFFFF, SKIN = 0xF0C8A0, BLACK = 0x000000;

	static void worldArt()
	{
		// The world's sprites are drawn at the centre of their cell's diamond; the coordinates below
		// are in the 32x16 box of the diamond and onCell() moves them there.
		// 411 ground diamonds: kind (floor, wall, water, exit) x variant
		int[][] ground = { { 0x9BC76B, 0xD8C48A }, { 0x5A5A6E, 0x6E5A4A }, { 0x3C78D8, 0x2E5FB0 }, { 0xE0A030, 0xE0A030 } };
		// Layer i is kind i / 2 and variant i % 2, matching lookup 0's layer kind * 2 + variant.
		int[][][][] tiles = new int[8][][][];
		for(int i = 0; i < 8; i++)
			tiles[i] = layer(part(at(diamond(ground[i / 2][i % 2]), 0, 0)));
		parts(411, onCell(tiles));
		// 412 objects, standing at (16, 12)
		parts(412, onCell(
				layer(part(at(image(4, 16, RECT, 0x8B5A2B), 14, -4), at(image(20, 10, RECT, 0xC89650), 6, -12))), // sign
				layer(part(at(image(28, 12, RECT, 0x8080FF), 2, 0), at(image(8, 6, RECT, WHITE), 4, 2))),         // bed
				layer(part(at(image(26, 22, RECT, 0x303030), 3, -10), at(image(26, 4, RECT, WHITE), 3, -6))),     // piano
				layer(part(at(image(22, 30, RECT, 0x7B4A2A), 5, -18), at(image(18, 4, RECT, 0x3070C0), 7, -12),
						at(image(18, 4, RECT, 0xC04030), 7, -4))),                                              // shelf
				layer(part(at(image(2, 10, RECT, 0x208020), 15, 2), at(image(6, 6, RECT, 0x60A040), 13, -3))),    // bud
				layer(part(at(image(2, 10, RECT, 0x208020), 15, 2), at(image(10, 10, RECT, 0xFF80C0), 11, -7))),  // bloom
				layer(part(at(image(16, 28, RECT, 0x8B5A2B), 8, -16), at(image(10, 10, RECT, WHITE), 11, -13))),  // clock
				layer(part(at(image(18, 28, RECT, 0x909090), 7, -16), at(image(10, 6, RECT, 0x40FF40), 11, -12))), // machine
				layer(part(at(image(16, 14, RECT, 0xA0522D), 8, -2))),                                            // box
				layer(part(at(image(28, 16, RECT, 0xC08040), 2, -4))),                                            // counter
				layer(part(at(image(8, 8, RECT, 0xFFE040), 12, 4))),                                              // hint mark
				layer(part(at(image(22, 32, RECT, 0x8B5A2B), 5, -20), at(image(2, 24, RECT, BLACK), 15, -16))))); // wardrobe
		// 413 characters: id*4 + facing*2 + state; idle bobs, speaking shows a bubble
		int[] body = { 0xE04040, 0x4060E0, 0x40A040, 0xE08020, 0xA040C0, 0x40C0C0 };
		int[] hair = { 0x202020, 0x6B4226, 0x806020, 0x303030, 0xE0C040, 0xA03010 };
		int[][][][] people = new int[28][][][];
		for(int id = 0; id < 7; id++)
			for(int facing = 0; facing < 2; facing++)
				for(int state = 0; state < 2; state++)
				{
					// An idle animation has 8 frames and bobs by a pixel in the last 4. A speaking
					// one has 4 frames with a bubble in the first 2.
					int[][][] frames = new int[state == 0 ? 8 : 4][][];
					for(int f = 0; f < frames.length; f++)
					{
						int bob = state == 0 && f >= 4 ? 1 : 0;
						if(id == CAT)
							frames[f] = part(at(image(16, 10, RECT, 0x808080), 8, 2 + bob),
									at(image(8, 8, RECT, 0x808080), facing == 0 ? 4 : 20, -2 + bob),
									at(image(2, 2, RECT, BLACK), facing == 0 ? 6 : 24, 0 + bob));
						else if(state == 1 && f < 2)
							frames[f] = part(at(image(16, 26, RECT, body[id]), 8, -14),
									at(image(12, 12, RECT, SKIN), 10, -26), at(image(12, 4, RECT, hair[id]), 10, -28),
									at(image(2, 2, RECT, BLACK), facing == 0 ? 12 : 18, -22),
									at(image(6, 6, RECT, WHITE), facing == 0 ? 2 : 24, -36 - f));
						else
							frames[f] = part(at(image(16, 26, RECT, body[id]), 8, -14),
									at(image(12, 12, RECT, SKIN), 10, -26 + bob), at(image(12, 4, RECT, hair[id]), 10, -28 + bob),
									at(image(2, 2, RECT, BLACK), facing == 0 ? 12 : 18, -22 + bob));
					}
					// The slot matches lookup 0's layer id * 4 + facing * 2 + state.
					people[id * 4 + facing * 2 + state] = frames;
				}
		parts(413, onCell(people));
		// 414 activity objects: idle, and in use (8 frames, a bar fills above it)
		int[] colour = { 0x9A6B3F, 0x606060, 0x202020, 0x707080, 0x4A8A4A };
		int[][][][] things = new int[10][][][];
		for(int kind = 0; kind < 5; kind++)
		{
			int[] thing = at(image(24, 18, RECT, colour[kind]), 4, -6);
			things[kind * 2] = layer(part(thing));
			int[][][] use = new int[8][][];
			for(int f = 0; f < 8; f++)
				use[f] = part(thing, at(image(3 * (f + 1), 4, RECT, 0xFFFF00), 4, -12));
			things[kind * 2 + 1] = use;
		}
		parts(414, onCell(things));
	}

	/** Moves the tiles of sprites drawn in the diamond's box to the diamond's centre. */
	static int[][][][] onCell(int[][][]... layers)
	{
		// Shifting every tile by (-16, -8) turns coordinates in the 32x16 diamond box into offsets
		// from the diamond's centre.
		int[][][][] moved = new int[layers.length][][][];
		for(int l = 0; l < layers.length; l++)
		{
			moved[l] = new int[layers[l].length][][];
			for(int p = 0; p < layers[l].length; p++)
			{
				moved[l][p] = new int[layers[l][p].length][];
				for(int i = 0; i < layers[l][p].length; i++)
				{
					int[] t = layers[l][p][i];
					moved[l][p][i] = at(t[0], t[1] - 16, t[2] - 8);
				}
			}
		}
		return moved;
	}

	static void interfaceArt()
	{
		// 433 "!" above the player's head
		parts(433, layer(box(6, 14, 0xFFE000, -3, -6), box(6, 14, 0xFFE000, -3, -8)));
		// 434 / 573 night animation (modes 1 / 0): a moon and a growing row of stars
		for(int id : new int[] { 434, 573 })
		{
			// Frame f shows the moon and f stars.
			int[][][] night = new int[4][][];
			for(int f = 0; f < 4; f++)
			{
				int[][] tiles = new int[f + 1][];
				tiles[0] = at(image(30, 30, RECT, id == 434 ? 0xF0F0A0 : 0xF0D0F0), -15, -15);
				for(int i = 1; i <= f; i++)
					tiles[i] = at(image(4, 4, RECT, WHITE), -30 + i * 15, -28);
				night[f] = tiles;
			}
			parts(id, night);
		}
		// 435 title: three figures rising at the bottom (layers 0..2), three title bars falling
		// (3..5), a subtitle sliding in (6)
		int[] figure = { 0xE04040, 0x40A040, 0x4060E0 };
		int[][][][] title = new int[7][][][];
		for(int p = 0; p < 3; p++)
		{
			int[][][] rise = new int[4][][];
			for(int f = 0; f < 4; f++)
				rise[f] = part(at(image(50, 30 * (f + 1), RECT, figure[p]), -25, -30 * (f + 1)));
			title[p] = rise;
		}
		title[3] = layer(box(140, 18, 0xF0A020, 0, 0));
		title[4] = layer(box(120, 18, 0xE07020, 0, 0));
		title[5] = layer(box(100, 18, 0xD04020, 0, 0));
		title[6] = layer(box(80, 16, 0x2050A0, 0, 0));
		parts(435, title);
		// 436 menu decoration at the screen's edges and corners
		int cloud = 0xE8F0F8, hill = 0x90C070;
		parts(436, layer(box(60, 12, cloud, -30, 0)), layer(box(20, 30, cloud, 0, -15)), layer(box(20, 20, cloud, -20, 0)),
				layer(box(30, 20, hill, 0, -20)), layer(box(30, 20, hill, -30, -20)), layer(box(40, 24, hill, -40, -24)),
				layer(box(24, 20, cloud, 0, -10)), layer(box(24, 20, cloud, -24, 0)), layer(box(24, 20, cloud, 0, -10)));
		parts(437, layer(box(16, 16, 0x304878, 0, 0)));
		// 438 bars: top side tile, top centre ends, middle tile (also the bottom bar), title
		// brackets, panel strip
		parts(438, layer(box(16, 20, 0x203050, 0, 0)), layer(box(8, 24, 0x101830, 0, 0)), layer(box(8, 24, 0x101830, 0, 0)),
				layer(box(16, 20, 0x304878, 0, 0)), layer(box(4, 10, 0xFFD040, -4, -5)), layer(box(4, 10, 0xFFD040, 0, -5)),
				layer(box(16, 4, 0x5070A0, 0, 0), box(16, 4, 0x5070A0, 0, 0)));
		// 441 widgets
		int[][][][] ui = new int[24][][][];
		// Unused widget indexes get an empty layer, so the indexes the game reads stay in place.
		for(int i = 0; i < ui.length; i++)
			ui[i] = layer(none());
		ui[1] = strip(16, 0x202040, 0x404070);                               // menu bar
		ui[2] = strip(16, 0x806020, 0xF0E0A0);                               // selected bar
		ui[3] = layer(centred(100, 16, 0x2050A0));                            // equipment header
		ui[4] = layer(box(32, 32, 0x303850, 0, 0));                          // item slot
		ui[12] = layer(box(10, 6, WHITE, -5, -6));                           // up arrow
		ui[13] = layer(box(10, 6, WHITE, -5, 0));                            // down arrow
		ui[16] = layer(box(14, 14, 0x404040, 0, -7), box(14, 14, 0x40A040, 0, -7), box(6, 6, WHITE, 4, -3),
				box(14, 2, 0xFF4040, 0, 8));                                 // slot: locked, owned, worn, cursor
		ui[17] = layer(box(8, 6, WHITE, -8, -6), none());                    // "more" arrow, blinking
		ui[18] = layer(box(6, 8, 0x40FF40, 0, -4), box(6, 8, 0x40FF40, 0, -5)); // tally up
		ui[19] = layer(box(6, 8, 0xFF4040, 0, -4), box(6, 8, 0xFF4040, 0, -3)); // tally down
		ui[20] = layer(box(6, 6, 0xFFD040, 0, 0), box(6, 6, 0xFFD040, -6, -6)); // box corners
		ui[21] = layer(box(4, 4, WHITE, -2, -2), box(4, 4, WHITE, -4, -4), box(4, 4, WHITE, -6, -6), box(4, 4, WHITE, -8, -8));
		ui[22] = strip(16, 0x183880, 0x2050A0);                              // menu title bar
		ui[23] = strip(18, 0x183880, 0x2050A0);                              // speaker name strip, dark as the name is white
		parts(441, ui);
		// fonts: placeholders, the text is drawn with the system font; 442 layer 3 holds the list
		// arrows (up, down, left, right), dark as the list text, which is drawn on white; left and right
		// stand 4 pixels off the label they flank
		parts(442, layer(none()), layer(none()), layer(none()),
				layer(box(12, 6, 0x203050, -6, -6), box(12, 6, 0x203050, -6, 0), box(6, 12, 0x203050, -10, -6), box(6, 12, 0x203050, 4, -6)));
		for(int id : new int[] { 443, 445, 446, 449, 450, 574 })
			parts(id, layer(none()));
		// 9-slice frames: corners 0..3, edges 4..7 (top, bottom, left, right), centre 8; the border is a
		// 3-pixel line, as the text inside starts 5 pixels from the frame's edge
		frame(448, 12, 0xD0D8F0, 0x1C2C50);
		frame(451, 20, 0xF0E0B0, 0x402810);
		// 452 gift icons, 453 key item badges, 454 protagonist icons (layer = mode, part = icon)
		parts(452, layer(centred(16, 16, 0xFF80C0)), layer(centred(16, 16, 0xFFE0A0)), layer(centred(16, 16, 0x8060C0)));
		parts(453, layer(centred(16, 16, 0xE0C040)), layer(centred(16, 16, 0x60A0E0)), layer(centred(16, 16, 0xC04040)));
		parts(454, layer(box(48, 64, 0xE04040, 0, 0), box(48, 64, 0x304060, 0, 0)),
				layer(box(48, 64, 0x603030, 0, 0), box(48, 64, 0x4060E0, 0, 0)));
	}

	static void miniGameArt()
	{
		// 370..373 quiz symbols (6 per set, one set per round) and cutscene portraits (3 frames)
		int[] symbol = { 0xE04040, 0x40A040, 0x4060E0, 0xE0C040, 0xA040C0, 0x40C0C0 };
		int[][] shape = { { 18, 18 }, { 12, 20 }, { 20, 12 }, { 14, 14 } };
		for(int set = 0; set < 4; set++)
		{
			int[][][][] layers = new int[6][][][];
			for(int s = 0; s < 6; s++)
				layers[s] = layer(centred(shape[set][0], shape[set][1], symbol[s]), centred(shape[set][0] + 2, shape[set][1] + 2, symbol[s]),
						centred(shape[set][0] + 4, shape[set][1] + 4, symbol[s]));
			parts(370 + set, layers);
		}
		// 374 quiz board: cell, cursor, right, wrong, (unused), panel tile
		parts(374, layer(centred(26, 26, 0x506070)), layer(part(at(image(28, 28, OUTLINE, 0xFFFF00), -14, -14))),
				layer(box(8, 8, 0x00C000, 4, 4)), layer(box(8, 8, 0xD00000, 4, 4)), layer(none()), layer(none()),
				layer(none()), layer(box(16, 16, 0x283848, 0, 0)));
		// 375 lane keys: lane = layer, frames after a press
		int[] lane = { 0xE04040, 0xE0C040, 0x40A040, 0x4060E0, 0xA040C0 };
		int[][][][] keys = new int[5][][][];
		for(int i = 0; i < 5; i++)
			keys[i] = layer(centred(24, 12, WHITE), centred(24, 12, lane[i]), centred(22, 10, lane[i]));
		parts(375, keys);
		// 376 / 377 notes of the two colours: heads per lane (0..4), hold body (10)
		for(int n = 0; n < 2; n++)
		{
			// Layers 5 to 9 stay empty so that the hold body sits at layer 10.
			int[][][][] notes = new int[11][][][];
			for(int i = 0; i < 11; i++)
				notes[i] = layer(i < 5 ? centred(20, 10, n == 0 ? 0xFF9020 : 0x20C0FF) : none());
			notes[10] = layer(box(8, 20, n == 0 ? 0xFFC080 : 0x80E0FF, -4, 0));
			parts(376 + n, notes);
		}
		// 378 HUD: bar ends, lane buttons (closed, half, open), popups miss / good / perfect
		parts(378, layer(box(18, 45, 0x304878, 0, 0), box(18, 45, 0x304878, 0, 0)), layer(none()),
				layer(box(40, 40, 0x404040, 0, 0), box(40, 40, 0x707070, 0, 0), box(40, 40, 0xA0A0A0, 0, 0)), layer(none()),
				layer(centred(80, 20, 0x802020)), layer(centred(80, 20, 0x208020)), layer(centred(80, 20, 0xD0A020)));
		// 571 / 572 rhythm background per mode: a dancer (4 frames) on a stage
		for(int m = 0; m < 2; m++)
		{
			int[][][] dance = new int[4][][];
			for(int f = 0; f < 4; f++)
				dance[f] = box(24, 40, m == 0 ? 0xE04040 : 0x4060E0, -12, -70 - (f % 2) * 4);
			parts(571 + m, dance, layer(box(200, 30, 0x503020, -100, -30)));
		}
	}

	/**
	 * The player: per facing set s (stride apart) one group per body slot: back hair 0, torso 1,
	 * front arm 2, heads 3..10, legs 11.., back arm after the legs. Layers are the animations idle,
	 * walk, talk. The hair, torso, legs and arms images are recolourable and shared by every
	 * facing and by the equipment groups (preview, preview+4), so each palette swap shows everywhere.
	 * colours: hair, torso, legs, skin.
	 */
	static void playerArt(int mode, int base, int stride, int legs, int preview, int[] colours)
	{
		int hairImage = recolourable(14, 6, colours[0]);
		int torsoImage = recolourable(14, 16, colours[1]);
		int legImage = recolourable(5, 16, colours[2]);
		int armImage = recolourable(4, 14, colours[3]);
		int[] heads = { SKIN, 0xE03030, 0x30A030, 0x3030E0, 0xE0E030, 0xE030E0, 0x30E0E0, WHITE };
		// The back arm follows the last leg group: slot 11 + legs.
		int arm = 11 + legs;
		for(int s = 0; s < 4; s++)
		{
			boolean right = (s & 1) == 0, front = (s & 2) == 0;
			// cx moves the body to the side of the point it is drawn from, by facing.
			int cx = right ? 12 : -12;    // drawParts draws at x -12 / +12, y -50 from the cell's centre
			int id = base + s * stride;
			slot(s == 0, id, colours[0], layer(part(at(hairImage, cx - 7, 6))), layer(part(at(hairImage, cx - 7, 6))),
					layer(part(at(hairImage, cx - 7, 6)), part(at(hairImage, cx - 7, 5))));
			slot(s == 0, id + 1, colours[1], layer(part(at(torsoImage, cx - 7, 22))), layer(part(at(torsoImage, cx - 7, 22))),
					layer(part(at(torsoImage, cx - 7, 22))));
			int frontX = right ? cx + 5 : cx - 9, backX = right ? cx - 9 : cx + 5;
			slot(false, id + 2, 0, layer(part(at(armImage, frontX, 23))),
					layer(part(at(armImage, frontX, 23)), part(at(armImage, frontX, 25))), layer(part(at(armImage, frontX, 23))));
			for(int h = 0; h < 8; h++)
			{
				int head = image(12, 12, RECT, heads[h]);
				int[][] still = front ? part(at(head, cx - 6, 10), at(image(8, 5, RECT, SKIN), cx - 4, 16)) : part(at(head, cx - 6, 10));
				int[][] nod = front ? part(at(head, cx - 6, 9), at(image(8, 5, RECT, SKIN), cx - 4, 15)) : part(at(head, cx - 6, 9));
				slot(false, id + 3 + h, 0, layer(still), layer(still), layer(still, nod));
			}
			for(int l = 0; l < legs; l++)
				slot(s == 0 && l == 0, id + 11 + l, colours[2], layer(part(at(legImage, cx - 6, 38), at(legImage, cx + 1, 38))),
						layer(part(at(legImage, cx - 6, 38), at(legImage, cx + 1, 38)),
								part(at(legImage, cx - 6, 36), at(legImage, cx + 1, 38))),
						layer(part(at(legImage, cx - 6, 38), at(legImage, cx + 1, 38))));
			slot(s == 0, id + arm, colours[3], layer(part(at(armImage, backX, 23))),
					layer(part(at(armImage, backX, 23)), part(at(armImage, backX, 21))), layer(part(at(armImage, backX, 23))));
		}
		// Preview groups preview to preview + 7 recolour the same four images as the player, so a
		// palette swap in the equipment screen also changes the walking sprite.
		int[] shared = { hairImage, torsoImage, legImage, armImage };
		for(int i = 0; i < 8; i++)
			recolour(preview + i, colours[i % 4], layer(part(at(shared[i % 4], 0, 0))));
	}

	static void slot(boolean recolourGroup, int id, int colour, int[][][]... layers)
	{
		if(recolourGroup)
			recolour(id, colour, layers);
		else
			parts(id, layers);
	}

	/** Eight palettes of one colour: row 0 the image's own, then the swaps. */
	static void recolour(int id, int colour, int[][][]... layers)
	{
		// Row 0 is the image's own colour, so palette 0 leaves the image as it is.
		int[] swaps = { colour, 0xC03030, 0x30A030, 0x3050D0, 0xD0C030, 0xA030C0, 0x30B0B0, 0xF0F0F0 };
		Buf b = new Buf().b(swaps.length).b(1);
		for(int rgb : swaps)
			b.i(rgb);
		put(id, RECOLOR, layers(b, layers));
	}

	static void frame(int id, int size, int border, int fill)
	{
		// the outer sides of each piece: left, top, right, bottom
		int[][] sides = { { 1, 1, 0, 0 }, { 0, 1, 1, 0 }, { 1, 0, 0, 1 }, { 0, 0, 1, 1 }, { 0, 1, 0, 0 }, { 0, 0, 0, 1 },
				{ 1, 0, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 0 } };
		// Each border piece is 3 pixels wide and sits on the piece's outer sides. The right and
		// bottom lines start at size - 3; for the 12-pixel frame that is 9.
		int line = 3;
		int[][][][] layers = new int[9][][][];
		for(int i = 0; i < 9; i++)
		{
			List<int[]> tiles = new ArrayList<int[]>();
			tiles.add(at(image(size, size, RECT, fill), 0, 0));
			for(int side = 0; side < 4; side++)
				if(sides[i][side] == 1)
					tiles.add(at(side % 2 == 0 ? image(line, size, RECT, border) : image(size, line, RECT, border),
							side == 2 ? size - line : 0, side == 3 ? size - line : 0));
			layers[i] = layer(part(tiles.toArray(new int[0][])));
		}
		parts(id, layers);
	}

	static int mix(int a, int b)
	{
		// Halves each channel and adds them. The 0x7F7F7F mask keeps the bit shifted out of one
		// channel from entering the next. mix(0x9BC76B, 0) gives 0x4D6335, the darker diamond
		// edge.
		return ((a >> 1) & 0x7F7F7F) + ((b >> 1) & 0x7F7F7F);
	}

	/** A bar of three parts for GameScreen2.paintStrip: left end, right end, middle piece. */
	static int[][][] strip(int height, int end, int middle)
	{
		// The left end is drawn 4 pixels left of the draw point and the right end at it.
		return layer(box(4, height, end, -4, 0), box(4, height, end, 0, 0), box(8, height, middle, 0, 0));
	}

	static int[] at(int image, int x, int y)
	{
		return new int[] { image, x, y };
	}

	static int[][] part(int[]... tiles)
	{
		return tiles;
	}

	static int[][] none()
	{
		return new int[0][];
	}

	static int[][][] layer(int[][]... parts)
	{
		return parts;
	}

	static int[][] box(int w, int h, int rgb, int x, int y)
	{
		return part(at(image(w, h, RECT, rgb), x, y));
	}

	static int[][] centred(int w, int h, int rgb)
	{
		return box(w, h, rgb, -w / 2, -h / 2);
	}

	static void parts(int id, int[][][]... layers)
	{
		put(id, PARTS, layers(new Buf(), layers));
	}

	static Buf layers(Buf b, int[][][][] layers)
	{
		b.b(layers.length);
		for(int[][][] layer : layers)
		{
			b.b(layer.length);
			for(int[][] part : layer)
			{
				b.s(part.length);
				for(int[] t : part)
					b.ref(t[0]).s(offset(t[1])).s(offset(t[2]));
			}
		}
		return b;
	}

	/** framework.Cell offsets: bits 0-12 the value, 13-14 the transform (0), 15 the sign. */
	static int offset(int v)
	{
		// 13 value bits limit an offset to -8192 up to 8191.
		check(v >= -8192 && v < 8192, "offset " + v);
		// A negative value keeps bit 15 as the sign, with bits 13 and 14 cleared. For example -4
		// (0xFFFC) becomes 0x9FFC.
		return v >= 0 ? v : v & 0x9FFF;
	}

	static int image(int w, int h, int shape, int rgb)
	{
		String key = w + "x" + h + "/" + shape + "/" + rgb;
		Integer id = images.get(key);
		if(id == null)
		{
			// The first request for a key writes the image; later requests get the same id.
			id = nextImage++;
			put(id, IMAGE, new Buf().raw(png(w, h, shape, rgb)));
			images.put(key, id);
		}
		return id;
	}

	static int diamond(int rgb)
	{
		return image(32, 16, DIAMOND, rgb);
	}

	/** A RecolorableImage: a one-colour palette PNG, whose PLTE entry the palettes swap. */
	static int recolourable(int w, int h, int rgb)
	{
		// Each call writes a new image, bypassing the images map, so no two recolourable images
		// share a record.
		int id = nextImage++;
		put(id, RIMAGE, new Buf().raw(png(w, h, RECT, rgb)));
		return id;
	}

	/** A palette PNG: RECT one colour; OUTLINE a 2-pixel border; DIAMOND with a darker edge. */
	static byte[] png(int w, int h, int shape, int rgb)
	{
		int[] palette = shape == RECT ? new int[] { rgb } : shape == OUTLINE ? new int[] { 0, rgb } : new int[] { 0, rgb, mix(rgb, 0) };
		// Each row is one filter byte (0, none) followed by w palette indexes, hence w + 1 bytes
		// per row.
		byte[] raw = new byte[(w + 1) * h];
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
			{
				int p = 0;
				if(shape == OUTLINE)
					p = x < 2 || y < 2 || x >= w - 2 || y >= h - 2 ? 1 : 0;
				else if(shape == DIAMOND)
				{
					double d = Math.abs(x - (w - 1) / 2.0) / (w / 2.0) + Math.abs(y - (h - 1) / 2.0) / (h / 2.0);
					// Pixels inside the diamond's outline (d up to 1.03) are filled. Those past
					// 0.86 take the darker edge colour.
					p = d <= 1.03 ? (d > 0.86 ? 2 : 1) : 0;
				}
				raw[y * (w + 1) + 1 + x] = (byte) p;
			}
		Buf b = new Buf().raw(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		// Bit depth 8 and colour type 3: every pixel is an 8-bit index into PLTE.
		chunk(b, "IHDR", new Buf().i(w).i(h).b(8).b(3).b(0).b(0).b(0));
		Buf plte = new Buf();
		for(int c : palette)
			plte.b(c >> 16).b(c >> 8).b(c);
		chunk(b, "PLTE", plte);
		if(shape != RECT)
			chunk(b, "tRNS", new Buf().b(0));
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		// The output buffer is the input size plus 64 bytes, so one deflate() call holds the whole
		// stream for these small images.
		byte[] buffer = new byte[raw.length + 64];
		int n = deflater.deflate(buffer);
		deflater.end();
		Buf idat = new Buf();
		idat.bytes.write(buffer, 0, n);
		chunk(b, "IDAT", idat);
		chunk(b, "IEND", new Buf());
		return b.bytes.toByteArray();
	}

	static void chunk(Buf png, String type, Buf data)
	{
		byte[] body = data.bytes.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(body);
		// The PNG chunk layout: length, type, data, then a CRC over the type and data.
		png.i(body.length).raw(type.getBytes()).raw(body).i((int) crc.getValue());
	}

	// =============================================================================================
	// Tracks: short format-0 MIDI files; 0 sound on, 1 logo jingle, 2 rhythm game, 3 menus and
	// stage, 4..9 spares

	static void tracks() throws IOException
	{
		int[][] tunes = { { 72, 1 }, { 60, 1, 64, 1, 67, 1, 72, 3 }, { 60, 1, 60, 1, 67, 1, 60, 1, 65, 1, 60, 1, 64, 2 },
				{ 67, 2, 64, 2, 65, 2, 62, 2, 64, 2, 60, 2, 62, 4 }, { 60, 2, 62, 2, 64, 4 }, { 64, 2, 62, 2, 60, 4 },
				{ 67, 2, 69, 2, 71, 4 }, { 72, 2, 71, 2, 69, 4 }, { 60, 1, 67, 1, 60, 1, 67, 1 }, { 57, 2, 60, 2, 64, 4 } };
		for(int t = 0; t < tunes.length; t++)
		{
			// Tempo 0x07A120 µs per quarter note is 120 beats a minute.
			Buf track = new Buf().raw(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 }); // tempo 120
			track.b(0).b(0xC0).b(t == 2 ? 116 : 0);                                               // program
			for(int i = 0; i < tunes[t].length; i += 2)
				track.b(0).b(0x90).b(tunes[t][i]).b(100).raw(delta(tunes[t][i + 1] * 48)).b(0x80).b(tunes[t][i]).b(0);
			track.raw(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
			byte[] events = track.bytes.toByteArray();
			// A format 0 file with one track and 96 ticks per quarter note.
			Buf midi = new Buf().raw("MThd".getBytes()).i(6).s(0).s(1).s(96).raw("MTrk".getBytes()).i(events.length).raw(events);
			write(t + ".mid", midi.bytes.toByteArray());
		}
	}

	static byte[] delta(int ticks)
	{
		// A MIDI variable-length quantity of one or two bytes, enough up to 16383 ticks. For
		// example 192 ticks gives 0x81 0x40.
		return ticks < 128 ? new byte[] { (byte) ticks } : new byte[] { (byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7F) };
	}

	// =============================================================================================
	// Records, packages, descriptor

	static final class Buf
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final List<Integer> requests = new ArrayList<Integer>();

		Buf b(int v)
		{
			// Only the low 8 bits are written, so the shorts and ints above are big-endian.
			bytes.write(v);
			return this;
		}

		Buf s(int v)
		{
			return b(v >> 8).b(v);
		}

		Buf i(int v)
		{
			return s(v >> 16).s(v);
		}

		Buf raw(byte[] data)
		{
			bytes.write(data, 0, data.length);
			return this;
		}

		Buf utf(String t)
		{
			for(int i = 0; i < t.length(); i++)
				check(t.charAt(i) >= ' ' && t.charAt(i) < 0x7F, "plain ASCII only: " + t);
			// A length as a short, then the bytes. For printable ASCII this matches modified
			// UTF-8, which is why other characters are rejected.
			return s(t.length()).raw(t.getBytes());
		}

		/** A resource id the loader marks as requested while reading. */
		Buf ref(int id)
		{
			requests.add(id);
			return s(id);
		}
	}

	static void begin(int firstImage)
	{
		records = new TreeMap<Integer, byte[]>();
		requests = new HashMap<Integer, List<Integer>>();
		images = new HashMap<String, Integer>();
		nextImage = firstImage;
	}

	static void put(int id, int type, Buf body)
	{
		check(!records.containsKey(id), "resource " + id + " written twice");
		byte[] payload = body.bytes.toByteArray();
		byte[] r = new byte[payload.length + 1];
		// Every record starts with its loader type byte.
		r[0] = (byte) type;
		System.arraycopy(payload, 0, r, 1, payload.length);
		records.put(id, r);
		requests.put(id, body.requests);
	}

	static void text(int id, String... entries)
	{
		// The count takes one byte and must be 1 to 127.
		check(entries.length > 0 && entries.length < 128, "text " + id + " count");
		Buf b = new Buf().b(entries.length);
		for(String e : entries)
			b.utf(e);
		put(id, TEXT, b);
		textsById.put(id, entries);
	}

	static Map<Integer, String[]> textsById = new HashMap<Integer, String[]>();

	static String[] texts(int id)
	{
		return textsById.get(id);
	}

	static void table(int id, int[][] rows)
	{
		// The row count and the column count take one byte each, then the values follow row by row
		// as shorts.
		Buf b = new Buf().b(rows.length).b(rows[0].length);
		for(int[] r : rows)
		{
			check(r.length == rows[0].length, "table " + id + " is not rectangular");
			for(int v : r)
				b.s(v);
		}
		put(id, TABLE, b);
	}

	static int[] freeIds(int... ranges)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for(int r = 0; r < ranges.length; r += 2)
			for(int id = ranges[r]; id <= ranges[r + 1]; id++)
				ids.add(id);
		int[] out = new int[ids.size()];
		for(int i = 0; i < out.length; i++)
			out[i] = ids.get(i);
		return out;
	}

	/**
	 * Writes <prefix>d.bin and the packages <prefix>r0.bin, ...: records in id order, a new package
	 * when the next record would pass the limit (a record never spans two packages).
	 */
	static void writeSet(String prefix, int count, int limit) throws IOException
	{
		check(records.lastKey() < count, "ids past " + count);
		for(Map.Entry<Integer, List<Integer>> e : requests.entrySet())
			for(int r : e.getValue())
				check(r > e.getKey() && records.containsKey(r), "resource " + e.getKey() + " needs " + r + " after it");
		List<ByteArrayOutputStream> packages = new ArrayList<ByteArrayOutputStream>();
		ByteArrayOutputStream current = new ByteArrayOutputStream();
		int[] start = new int[count];
		int offset = 0;
		for(int id = 0; id < count; id++)
		{
			// Ids with no record take no bytes, so their start equals the next record's.
			byte[] r = records.containsKey(id) ? records.get(id) : new byte[0];
			// A record goes into a new package when it would take the current one past the limit.
			// The current package must not be empty, so a record larger than the limit gets a
			// package of its own.
			if(current.size() > 0 && current.size() + r.length > limit)
			{
				packages.add(current);
				current = new ByteArrayOutputStream();
			}
			// Starts count across all packages, not within each one; r1.bin's first record starts
			// where r0.bin ends.
			start[id] = offset;
			current.write(r, 0, r.length);
			offset += r.length;
		}
		packages.add(current);
		// The descriptor: 0, the package count, each package's size, the record count and one
		// start per id, all as ints.
		Buf d = new Buf().i(0).i(packages.size());
		for(ByteArrayOutputStream p : packages)
			d.i(p.size());
		d.i(count);
		for(int s : start)
			d.i(s);
		write(prefix + "d.bin", d.bytes.toByteArray());
		for(int p = 0; p < packages.size(); p++)
			write(prefix + "r" + p + ".bin", packages.get(p).toByteArray());
	}

	static void write(String name, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(dir + name);
		out.write(data);
		out.close();
	}

	static void check(boolean ok, String message)
	{
		// Any failed check stops the run before the files written afterwards are made.
		if(!ok)
			throw new IllegalStateException(message);
	}
}
