/*
 * Runs the game as a state machine on top of AppCanvas, with state 0 for boot, 8 for the menus, 20
 * for stages, 30 for the map view, 40 for the stats view, 60 for mode select and 1003 for the
 * title. Each inherited lifecycle hook (enter, transition end, update, input, draw, exit) switches
 * on the state and calls the matching load, init, update, key, paint or release method. Entering a
 * state only queues resource ids and starts loading; the init methods then read those resources
 * into the many shared public fields. Stage, map and stats work is handed to gameCore, mapView and
 * statsView, which share fields here such as world, stagePhase, energy and the pause state. The
 * file also holds shared helpers: '#'-separated text parts, random ranges, dialog frames, the
 * animated value track, the message box and array allocation.
 */
package project;

import framework.AppCanvas;
import framework.DataPack;
import framework.ImageResource;
import framework.Loadable;
import framework.PartGroup;
import framework.RecolorGroup;
import framework.RecolorableImage;
import framework.ShortTable;
import framework.SpriteSet;
import framework.Stage;
import framework.TextResource;
import framework.Tile;
import framework.Util;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends AppCanvas {

	/**
	 * Seeded once from the clock in initCore and used by randomRange, and through it by
	 * makeShuffle.
	 */
	private Random random;
	public SaveData store;
	public int centerX;
	public int centerY;
	private boolean initialized;
	public String[] stageNames;
	/**
	 * unitTotal and unitSplit come from row 0 of table 2270. Units [0, unitSplit) belong to slot 1
	 * and [unitSplit, unitTotal) to slot 0, both in loadStageResources and in initStage.
	 */
	public int unitTotal;
	public int unitSplit;
	public GroupBuilder tileSet;
	private int introTimer;
	/**
	 * Rows 0..2 hold the x, y of the three title pieces that drop from above, and row 3 the piece
	 * that slides in from the right. slotLimit holds the resting y of rows 0..2.
	 */
	private short[][] slotPos;
	private short[] slotLimit;
	public int hudHeight;
	private int marginX;
	private int tileW;
	private int gapW;
	/**
	 * cols is the number of bottom-bar pieces, and rows is the number of top-bar tiles drawn
	 * inward from each screen edge.
	 */
	private int cols;
	private int rows;
	/**
	 * Fixed at 6: the number of centre pieces in the top bar, matching the 6 * marginX strip width
	 * used in drawBoardFrame.
	 */
	private int slotGapX;
	private int slotGapY;
	private int slotCount;
	public int topBarHeight;
	public int topCentreHeight;
	private BitRing menuList;
	private String[] menuLabels;
	/**
	 * menuScroll is the first free list entry passed to paintList, and menuRow is the highlighted
	 * row inside the three visible rows, kept in 0..2.
	 */
	private int menuScroll;
	private int menuRow;
	/**
	 * Main-menu sub-state 0..6. Change it only through setMenuState, which releases the old
	 * sub-state's fields and builds the new one's.
	 */
	private int menuState;
	private TextPager menuPanel;
	private boolean confirmExit;
	private boolean confirmLink;
	private BitRing listMenu;
	private String[] listLabels;
	/**
	 * Zero while the start sub-menu shows its list; any other value makes key handling and
	 * painting use the confirmation dialog instead.
	 */
	private int listConfirm;
	/**
	 * pendingAction and pickIndex are set from the record detail list just before changing to
	 * state 30 or 40.
	 */
	public int pendingAction;
	public int pickIndex;
	private BitRing optList;
	private String[] optLabels;
	/**
	 * Records-menu entry 0..2. Entry 2 shows the two stored values directly; entries 0 and 1 open
	 * a list that leads to state 30 or 40.
	 */
	private int optChoice;
	private BitRing pickList;
	private String[] pickLabels;
	private short[] pickValues;
	private boolean soundOn;
	private String[] toggleLabels;
	private TextPager infoPanel;
	private String panelText;
	/**
	 * Either 0 or 1, flipped with 1 - selectedSlot. It picks the row used in stageTable,
	 * slotSizes, keyTable, pathB and lockTable, the first stage (0 for slot 1, 11 for slot 0), the
	 * starting energy and the unit range.
	 */
	public int selectedSlot;
	private TextPager modePanel;
	private int modeSel;
	public boolean returnToStartMenu;
	public Vector items;
	public StageScreen gameCore;
	public PlayerCharacter world;
	public byte[] flags;
	public int stageNo;
	public int turn;
	public boolean dirty;
	public boolean stageSwitched;
	public short[][] spawnPos;
	public byte[] visited;
	public byte[][] fogMap;
	public byte[] hitList;
	public short[] cellHeights;
	public int repeatVisits;
	public int awardedWear;
	public short[][][] stageTable;
	public Marker[] enemies;
	public short[][] pathA;
	public short[][] pathB;
	public int kindA;
	public int kindB;
	public String[] names;
	public short[][] lockTable;
	public short[][] keyTable;
	public String[] labelsA;
	public String[] labelsB;
	public String[] labelsC;
	public String[] labelsD;
	public String[] labelsE;
	public short[][] slotSizes;
	public byte[][] grid;
	public String[] hintLabels;
	public byte[] hintFlags;
	public String[] tipLabels;
	/**
	 * Stage sub-phase in state 20. Phase 0 is checked against running events in isBusy and
	 * pauseGame, phases 5 and 6 count as busy, and phase 6 also stops the demo countdown.
	 */
	public int stagePhase;
	public boolean overlayActive;
	public int overlayStep;
	public int stageCount;
	public int labelCountA;
	public int labelCountB;
	public int slotKinds;
	public ActionGroup[] units;
	/**
	 * Starts at 52 or 56 depending on the slot and wraps at 96 in addEnergy.
	 */
	public int energy;
	public byte[][] cellFlags;
	public Vector effects;
	public int cutsceneType;
	public int cutsceneFrame;
	public int cutsceneLength;
	/**
	 * 0 while the curtains close in, 2 while the animation counts frames, 1 while the curtains
	 * open again, 3 while the dialog is shown.
	 */
	public int cutsceneState;
	public int curtainWidth;
	public TextPager panelA;
	public TextPager dialogPanel;
	public Vector spawnQueue;
	/**
	 * Read from store.getSlot(). Zero makes main-menu item 0 go straight to mode select; 1 opens
	 * the start sub-menu.
	 */
	public byte saveSlot;
	/**
	 * Set by continueGame so initStage restores the units from the store instead of advancing a
	 * turn; initStage clears it again.
	 */
	public boolean busy;
	/**
	 * Cleared by initStage and set by the first updateStage, so stage keys and painting wait until
	 * gameCore has been updated at least once.
	 */
	public boolean stageReady;
	private int frame;
	public PlayScene mapView;
	public GameScreen statsView;
	public int pauseCursor;
	private boolean soundFlag;
	public int pauseState;
	public int rowCount;
	/**
	 * Four rows by one column per tracked value: row 0 is an index into trackNames, row 1 the
	 * current value, row 2 the pending change, row 3 the maximum.
	 */
	private short[][] track;
	/**
	 * -1 hides the extra label line and sprite that drawTrack otherwise adds under the rows.
	 */
	public int markIndex;
	private String[] trackNames;
	private int trackPos;
	private int trackStep;
	private int trackTick;
	public boolean trackDone;
	private int boxMaxW;
	private int boxW;
	private int boxH;
	private int boxPhase;
	private int boxTick;
	public byte musicTrack;
	public boolean firstRun = true;

	/**
	 * Returns false while resources load. In state 20 it is true during the overlay, in phases 5
	 * and 6, and in phase 0 when the running action's type is 2, 7, 8, 14, 15 or 21 or nothing is
	 * running at all. In states 30 and 40 it is true while the view's own state is 0 or 1.
	 */
	public final boolean isBusy()
	{
		if(resources.loading)
			return false;
		switch(state)
		{
		case 20:
			if(overlayActive)
				return true;
			if(stagePhase == 0)
			{
				// A running event on the active unit takes priority; only when it has none is the
				// first queued item inspected.
				if(gameCore.activeUnit.currentEvent != -1)
				{
					EventRunner runner = gameCore.activeUnit.getEvent(gameCore.activeUnit.currentEvent);
					switch(runner.actionAt(runner.index).getType())
					{
					case 2:
					case 7:
					case 8:
					case 14:
					case 15:
					case 21:
						return true;

					default:
						return false;
					}
				}
				if(items.size() > 0)
				{
					ActionGroup group = (ActionGroup)items.elementAt(0);
					EventRunner runner = group.getEvent(group.currentEvent);
					switch(runner.actionAt(runner.index).getType())
					{
					case 2:
					case 7:
					case 8:
					case 14:
					case 15:
					case 21:
						return true;

					default:
						return false;
					}
				}
				// With no running event and no queued item, phase 0 still counts as busy.
				return true;
			}
			if(stagePhase != 6 && stagePhase != 5)
				return false;
			return true;

		case 30:
			if(mapView.state != 0 && mapView.state != 1)
				return false;
			return true;

		case 40:
			if(statsView.state != 0 && statsView.state != 1)
				return false;
			return true;

		default:
			return false;
		}
	}

	/**
	 * Base pause runs first, even while loading. In state 20 the stage is paused under the same
	 * conditions as isBusy, except that outside phase 0 only phase 5 pauses. A map or stats view
	 * in state 0 is moved on through startPlay or startGame.
	 */
	public final void pauseGame()
	{
		super.pauseGame();
		if(resources.loading)
			return;
		switch(state)
		{
		case 20:
			if(overlayActive)
			{
				gameCore.pause();
				return;
			}
			if(stagePhase == 0)
			{
				if(gameCore.activeUnit.currentEvent != -1)
				{
					EventRunner runner = gameCore.activeUnit.getEvent(gameCore.activeUnit.currentEvent);
					switch(runner.actionAt(runner.index).getType())
					{
					case 2:
					case 7:
					case 8:
					case 14:
					case 15:
					case 21:
						gameCore.pause();
						break;

					default:
						break;
					}
					return;
				}
				if(items.size() > 0)
				{
					ActionGroup group = (ActionGroup)items.elementAt(0);
					EventRunner runner = group.getEvent(group.currentEvent);
					switch(runner.actionAt(runner.index).getType())
					{
					case 2:
					case 7:
					case 8:
					case 14:
					case 15:
					case 21:
						gameCore.pause();
						break;

					default:
						break;
					}
					return;
				}
				gameCore.pause();
				return;
			}
			if(stagePhase == 5)
				gameCore.pause();
			break;

		case 30:
			if(mapView.state == 0)
				mapView.startPlay();
			break;

		case 40:
			if(statsView.state == 0)
				statsView.startGame();
			break;

		default:
			break;
		}
	}

	/**
	 * In demo mode the remaining time is written to the store, where onStart can read it back on
	 * the next launch.
	 */
	protected final void onExit()
	{
		if(demoMode && store != null)
			store.saveTime(timeLeft);
	}

	/**
	 * Each case only queues resources and starts loading. The fields built from those resources
	 * are filled later by the matching init method, which onTransitionEnd dispatches.
	 */
	public final void enterState()
	{
		super.enterState();
		switch(state)
		{
		case 8:
			loadMenuResources();
			return;

		case 20:
			loadStageResources();
			return;

		case 30:
			loadMapResources();
			return;

		case 40:
			loadStatsResources();
			return;

		case 60:
			loadModeResources();
			return;

		case 1003:
			loadTitleResources();
			return;

		default:
			break;
		}
	}

	public final void onTransitionEnd()
	{
		switch(state)
		{
		case 8:
			initMenuState();
			return;

		case 20:
			initStage();
			return;

		case 30:
			initMap();
			return;

		case 40:
			initStats();
			return;

		case 60:
			initModeSelect();
			return;

		case 1003:
			initTitle();
			return;

		default:
			break;
		}
	}

	/**
	 * The demo countdown ticks before the base update and even while hidden or loading. The
	 * per-state update runs only when visible and not loading, and state 0 runs boot.
	 */
	public final void updateState()
	{
		if(demoMode)
			updateTimer();
		super.updateState();
		if(hidden || resources.loading)
			return;
		switch(state)
		{
		case 0:
			boot();
			return;

		case 8:
			updateMenuState();
			return;

		case 20:
			updateStage();
			return;

		case 30:
			updateMap();
			return;

		case 40:
			updateStats();
			return;

		case 60:
			updateModeSelect();
			return;

		case 1003:
			updateTitle();
			return;

		default:
			break;
		}
	}

	/**
	 * Subtracts frameInterval (set to 100 in initCore) on each call, except in stage phase 6 or
	 * while the map or stats view is in state 1. When the result reaches zero or below, the break
	 * falls through to the clamp; for example 150 gives 50, then -50, which is stored as 0.
	 */
	private void updateTimer()
	{
		switch(state)
		{
		default:
			return;

		case 20:
			if(stagePhase != 6)
			{
				timeLeft -= frameInterval;
				if(timeLeft <= 0L)
					break;
			}
			return;

		case 30:
			if(mapView.state != 1)
			{
				timeLeft -= frameInterval;
				if(timeLeft <= 0L)
					break;
			}
			return;

		case 40:
			if(statsView.state != 1)
			{
				timeLeft -= frameInterval;
				if(timeLeft <= 0L)
					break;
			}
			return;
		}
		timeLeft = 0L;
	}

	protected final void handleInput()
	{
		super.handleInput();
		switch(state)
		{
		case 8:
			handleMenuKey();
			return;

		case 20:
			handleStageKey();
			return;

		case 30:
			handleMapKey();
			return;

		case 40:
			handleStatsKey();
			return;

		case 60:
			handleModeKey();
			return;

		case 1003:
			handleTitleKey();
			return;

		default:
			break;
		}
	}

	/**
	 * Switches on renderState rather than state, so painting follows that field.
	 */
	public final void drawState(Graphics graphics)
	{
		super.drawState(graphics);
		switch(renderState)
		{
		case 8:
			paintMenu(graphics);
			return;

		case 20:
			paintStage(graphics);
			return;

		case 30:
			paintMap(graphics);
			return;

		case 40:
			paintStats(graphics);
			return;

		case 60:
			paintModeSelect(graphics);
			return;

		case 1003:
			paintTitle(graphics);
			return;

		default:
			break;
		}
	}

	/**
	 * Each release method drops the references its init method built so they can be garbage
	 * collected between states.
	 */
	public final void exitState()
	{
		super.exitState();
		switch(state)
		{
		case 8:
			releaseMenu();
			return;

		case 20:
			releaseStage();
			return;

		case 30:
			releaseMap();
			return;

		case 40:
			releaseStats();
			return;

		case 60:
			releaseModeSelect();
			return;

		case 1003:
			releaseTitle();
			return;

		default:
			break;
		}
	}

	// White background with a 121-line vertical colour gradient at the top (8.10 fixed point)
	private void paintSky(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int red = 117760;
		int green = 182272;
		int blue = 215040;
		int max = 261120;
		for(int line = 0; line < 121; line++)
		{
			graphics.setColor(red >> 10, green >> 10, blue >> 10);
			graphics.drawLine(0, line, screenWidth, line);
			int nextRed = red + 1194;
			int nextGreen = green + 657;
			int nextBlue = blue + 384;
			red = nextRed > max ? max : nextRed;
			green = nextGreen > max ? max : nextGreen;
			blue = nextBlue > max ? max : nextBlue;
		}
	}

	/**
	 * Draws the loading screen: sky, optional centred text above the bar, a three-layer bar frame
	 * of heights 9, 7 and 5, then the progress fill.
	 */
	public final void drawOverlay(Graphics graphics)
	{
		paintSky(graphics);
		int barWidth = screenWidth * 4 / 5;
		int x = (screenWidth - barWidth) / 2;
		int y = screenHeight - screenHeight / 6 - 5;
		if(loadingText != null)
		{
			graphics.setColor(0);
			Util.drawAligned(graphics, loadingText, screenWidth / 2, y - 5, 33, -1);
		}
		graphics.setColor(2053308);
		graphics.fillRect(x - 2, y - 2, barWidth + 4, 9);
		graphics.setColor(4176127);
		graphics.fillRect(x - 1, y - 1, barWidth + 2, 7);
		graphics.setColor(1008216);
		graphics.fillRect(x, y, barWidth, 5);
		// While the main requests are still loading, the fill is loaded * 20 / requestCount
		// pixels; for example 10 of 23 gives 8. That value is stored in loadingFill so the later
		// phase starts from it.
		if(resources.loaded < resources.requestCount)
		{
			paintBar(graphics, x, y, resources.loaded * 20 / resources.requestCount);
			loadingFill = resources.loaded * 20 / resources.requestCount;
			return;
		}
		// After the main requests, the bar advances over the total plus the extra requests.
		// loadingFill only ever grows and is capped at the bar width, so the bar never jumps
		// backward.
		if(resources.requestCount + resources.lazyRequestCount - 1 > 0)
		{
			int filled;
			if((filled = resources.loaded * barWidth / (resources.requestCount + resources.lazyRequestCount)) > loadingFill && filled <= barWidth)
				loadingFill = filled;
			paintBar(graphics, x, y, loadingFill);
		} else
		{
			// With a total of one request or none, the bar is drawn full at once.
			paintBar(graphics, x, y, barWidth);
		}
	}

	/**
	 * Fills a 5-pixel-high strip in four colour bands of 1, 1, 1 and 2 rows, matching the 5-pixel
	 * inner slot drawOverlay prepares.
	 */
	private static void paintBar(Graphics graphics, int x, int y, int length)
	{
		graphics.setColor(16777215);
		graphics.fillRect(x, y, length, 1);
		graphics.setColor(8248570);
		graphics.fillRect(x, y + 1, length, 1);
		graphics.setColor(4176127);
		graphics.fillRect(x, y + 2, length, 1);
		graphics.setColor(2058975);
		graphics.fillRect(x, y + 3, length, 2);
	}

	/**
	 * Boot work for state 0: turns on the sprite renderer, registers loaders before any load
	 * starts, initialises core values, then moves to the title state 1003.
	 */
	private void boot()
	{
		resources.useSpriteRenderer = true;
		registerLoaders();
		initCore();
		changeState(1003);
	}

	/**
	 * Guarded by initialized, which onStart sets after its own call, so later calls return at
	 * once. frameInterval of 100 is also what the demo countdown subtracts each update.
	 */
	private void initCore()
	{
		if(initialized)
			return;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		frameInterval = 100L;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		store = new SaveData();
		resources.RENDER_TIME = 100;
	}

	/**
	 * Installs nine resource type loaders and four tile prototypes. typeLoaders is assigned before
	 * loadDefaultDescriptor runs.
	 */
	private void registerLoaders()
	{
		Loadable[] loaders;
		(loaders = new Loadable[9])[0] = new SpriteSet();
		loaders[1] = new PartGroup();
		loaders[2] = new ImageResource();
		loaders[3] = new RecolorGroup();
		loaders[4] = new RecolorableImage();
		loaders[5] = new Stage();
		loaders[6] = new DataPack();
		loaders[7] = new TextResource();
		loaders[8] = new ShortTable();
		Tile[] tiles;
		(tiles = new Tile[4])[0] = new IntPair();
		tiles[1] = new Cell();
		tiles[2] = new Marker();
		tiles[3] = new DrawableCell();
		Stage.setPrototypes(tiles);
		resources.typeLoaders = loaders;
		resources.loadDefaultDescriptor();
	}

	/**
	 * Phase 2 resets the stored time to 0. On the first run (timer flag 0) the flag is set and the
	 * current timeLeft is stored. Otherwise timeLeft is restored from the store.
	 */
	protected final void onStart()
	{
		super.onStart();
		initCore();
		initialized = true;
		if(phase == 2)
		{
			store.saveTime(0L);
			return;
		}
		if(store.getTimerFlag() == 0)
		{
			store.setTimerFlag();
			store.saveTime(timeLeft);
			return;
		}
		timeLeft = store.getElapsedMillis();
	}

	protected final void drawSplash(Graphics graphics)
	{
		paintSky(graphics);
		graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
		drawSoftKeys(graphics);
	}

	/**
	 * initTitle fetches every one of these ids with getResource once loading ends, so a resource
	 * it reads must be listed here.
	 */
	private void loadTitleResources()
	{
		needsRepaint = true;
		resources.clearRequests();
		resources.request(56);
		resources.request(2270);
		resources.request(55);
		resources.request(59);
		resources.request(60);
		resources.request(61);
		resources.request(367);
		resources.request(62);
		resources.request(134);
		resources.request(155);
		resources.request(366);
		resources.request(2265);
		resources.request(2268);
		resources.request(2269);
		resources.request(2266);
		resources.request(2267);
		resources.request(2271);
		resources.request(2272);
		resources.request(2280);
		resources.request(435);
		resources.request(437);
		resources.request(438);
		resources.request(445);
		resources.loading = true;
		resources.startLoading();
	}

	/**
	 * Builds the per-game tables from the loaded text and short-table resources, sizes the state
	 * arrays from them, and creates gameCore, the item list and the shared panels. It also
	 * measures the board sprites and lays out the title pieces. resetGame later fills arrays
	 * allocated here, so the title must run before any game starts, which boot ensures.
	 */
	private void initTitle()
	{
		firstRun = true;
		stageNames = ((TextResource)resources.getResource(56)).texts;
		unitTotal = ((ShortTable)resources.getResource(2270)).table[0][0];
		unitSplit = ((ShortTable)resources.getResource(2270)).table[0][1];
		labelsA = ((TextResource)resources.getResource(59)).texts;
		labelsB = ((TextResource)resources.getResource(60)).texts;
		labelsC = ((TextResource)resources.getResource(61)).texts;
		labelsD = ((TextResource)resources.getResource(367)).texts;
		labelsE = ((TextResource)resources.getResource(62)).texts;
		hintLabels = ((TextResource)resources.getResource(134)).texts;
		hintFlags = newBytes(hintLabels.length);
		tipLabels = ((TextResource)resources.getResource(155)).texts;
		names = ((TextResource)resources.getResource(366)).texts;
		spawnPos = ((ShortTable)resources.getResource(2265)).table;
		pathA = ((ShortTable)resources.getResource(2268)).table;
		pathB = ((ShortTable)resources.getResource(2269)).table;
		lockTable = ((ShortTable)resources.getResource(2272)).table;
		keyTable = ((ShortTable)resources.getResource(2280)).table;
		stageCount = stageNames.length;
		labelCountA = labelsA.length;
		labelCountB = labelsB.length;
		slotKinds = labelsC.length;
		// One Marker per labelsC entry; initEnemies fills them on each new game.
		enemies = new Marker[slotKinds];
		for(int i = 0; i < enemies.length; i++)
			enemies[i] = null;

		stageTable = new short[2][][];
		stageTable[0] = ((ShortTable)resources.getResource(2266)).table;
		stageTable[1] = ((ShortTable)resources.getResource(2267)).table;
		slotSizes = ((ShortTable)resources.getResource(2271)).table;
		countParts(labelsE[0]);
		// kindA and kindB are the part counts of labelsE[1] and labelsE[2]; cellFlags gives every
		// slot kind kindA + kindB columns.
		kindA = countParts(labelsE[1]);
		kindB = countParts(labelsE[2]);
		flags = newBytes(128);
		// 100 bytes per stage.
		fogMap = newByteGrid(stageCount, 100);
		visited = newBytes(stageCount);
		cellFlags = newByteGrid(slotKinds, kindA + kindB);
		effects = new Vector();
		spawnQueue = new Vector();
		// One group per stage plus one per unit; initStage finds unit i at index stageCount + i.
		int total = stageNames.length + unitTotal;
		tileSet = new GroupBuilder(total, 1, 23);
		units = new ActionGroup[unitTotal];
		for(int i = 0; i < units.length; i++)
			units[i] = null;

		gameCore = new StageScreen();
		items = new Vector();
		introTimer = 0;
		// Metric 2 of each frame is used below as a horizontal step and metric 3 as a vertical
		// size.
		marginX = resources.frameMetric(438, 3, 0, 2);
		hudHeight = resources.frameMetric(438, 3, 0, 3);
		tileW = resources.frameMetric(438, 0, 0, 2);
		gapW = resources.frameMetric(438, 1, 0, 2);
		topBarHeight = resources.frameMetric(438, 0, 0, 3);
		topCentreHeight = resources.frameMetric(438, 1, 0, 3);
		// One extra piece covers any remainder; for example, width 240 and marginX 32 give 7 + 1 =
		// 8 pieces.
		cols = screenWidth / marginX + 1;
		// Width left on each side of the 6 centre pieces and 2 gap pieces, halved, divided by
		// tileW, plus one. For example, width 240, marginX 20, gapW 10 and tileW 16 give (240 -
		// 140) / 2 / 16 + 1 = 4.
		rows = (screenWidth - (6 * marginX + gapW * 2)) / 2 / tileW + 1;
		slotGapX = 6;
		slotGapY = resources.frameMetric(437, 0, 0, 2);
		slotCount = resources.frameMetric(437, 0, 0, 3);
		frame = 0;
		slotPos = newShortGrid(4, 2);
		slotLimit = newShortArray(3);
		slotPos[3][0] = (short)screenWidth;
		// Row 3 starts at x = screenWidth, just past the right edge, with its bottom at y 120.
		slotPos[3][1] = (short)(120 - resources.frameMetric(435, 6, 0, 3));
		int y = slotPos[3][1] + resources.frameMetric(435, 6, 0, 3);
		// Stacks pieces 2, 1, 0 upward from y 120 with 3-pixel gaps, and starts each further above
		// the screen by 100 per step from piece 2. With heights of 20, the limits are 100, 77 and
		// 54 and the starts are -20, -120 and -220, so the pieces arrive one after another.
		for(int piece = 2; piece >= 0; piece--)
		{
			y -= resources.frameMetric(435, 3 + piece, 0, 3);
			slotLimit[piece] = (short)y;
			slotPos[piece][0] = 13;
			slotPos[piece][1] = (short)(-resources.frameMetric(435, 3 + piece, 0, 3) - 100 * (2 - piece));
			y -= 3;
		}

		// panelA and dialogPanel share one geometry: 60 pixels tall, 2 pixels in from the sides,
		// sitting just above the bottom bar.
		panelA = new TextPager(2, screenHeight - hudHeight - 2 - 60, screenWidth - 4, 60);
		panelA.setFrame(448, 12, 12);
		dialogPanel = new TextPager(2, screenHeight - hudHeight - 2 - 60, screenWidth - 4, 60);
		dialogPanel.setFrame(448, 12, 12);
		setMusicTrack(3);
		resumeMusic();
	}

	private void releaseTitle()
	{
		slotPos = null;
		slotLimit = null;
	}

	/**
	 * Key codes -1 and 0 are ignored. Code 20 stops music and asks to exit. Any other key opens
	 * the menu with returnToStartMenu false, so the main list shows.
	 */
	private void handleTitleKey()
	{
		if(pressedKey != -1 && pressedKey != 0 && pressedKey != 20)
		{
			returnToStartMenu = false;
			changeState(8);
			return;
		}
		if(pressedKey == 20)
		{
			stopMusic();
			requestExit();
		}
	}

	/**
	 * After 14 ticks, pieces 0..2 drop 30 pixels per update and clamp at their limits. Once piece
	 * 1 has landed, piece 3 slides left 30 pixels per update until it stops 5 pixels plus its
	 * width from the right edge. A piece at -120 with limit 77 lands on the 7th drop.
	 */
	private void updateTitle()
	{
		introTimer++;
		if(introTimer > 14)
		{
			for(int i = 0; i < 3; i++)
			{
				slotPos[i][1] += 30;
				if(slotPos[i][1] > slotLimit[i])
					slotPos[i][1] = slotLimit[i];
			}

			if(slotPos[1][1] == slotLimit[1])
			{
				slotPos[3][0] -= 30;
				if(slotPos[3][0] < screenWidth - resources.frameMetric(435, 6, 0, 2) - 5)
					slotPos[3][0] = (short)(screenWidth - resources.frameMetric(435, 6, 0, 2) - 5);
			}
		}
		needsRepaint = true;
	}

	private void paintTitle(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Pieces 0, 1 and 2 start animating at ticks 3, 8 and 13 (see paintLogoPiece), anchored at
		// the screen bottom.
		paintLogoPiece(graphics, 0, introTimer, (screenWidth >> 1) - 2);
		paintLogoPiece(graphics, 1, introTimer, (screenWidth >> 1) + 61);
		paintLogoPiece(graphics, 2, introTimer, (screenWidth >> 1) - 59);
		for(int i = 0; i < 4; i++)
			resources.drawSprite(graphics, 435, 3 + i, 0, slotPos[i][0], slotPos[i][1]);

		drawBoardFrame(graphics);
		drawBoardRows(graphics);
		String s = ((TextResource)resources.getResource(55)).texts[7];
		int fontHeight = Util.getFontHeight(445);
		// Java binds >> after minus, so this is (hudHeight - fontHeight) / 2, which centres the
		// text in the bottom bar.
		int offset = hudHeight - fontHeight >> 1;
		graphics.setColor(16777215);
		// blink the prompt
		if(introTimer / 3 % 2 == 0)
			Util.drawAligned(graphics, s, screenWidth >> 1, screenHeight - hudHeight + offset, 17, 445);
	}

	/**
	 * A piece starts at tick 3 + 5 * piece and then holds its last frame. For example, piece 1
	 * with 4 frames shows frames 0..3 at ticks 8..11 and stays on frame 3 afterwards.
	 */
	private void paintLogoPiece(Graphics graphics, int piece, int tick, int x)
	{
		int start = 3 + 5 * piece;
		if(tick >= start)
		{
			if(tick - start > resources.getFrameLength(435, piece) - 1)
				tick = start + resources.getFrameLength(435, piece) - 1;
			resources.drawSprite(graphics, 435, piece, tick - start, x, screenHeight);
		}
	}

	/**
	 * Top bar: rows tiles inward from each edge, a gap piece on each side of a centre strip 6 *
	 * marginX wide, then slotGapX centre pieces. Each (screenWidth - 6 * marginX >> 1) is
	 * (screenWidth - 6 * marginX) / 2 by precedence.
	 */
	public final void drawBoardFrame(Graphics graphics)
	{
		for(int i = 0; i < rows; i++)
		{
			resources.drawSprite(graphics, 438, 0, 0, tileW * i, 0);
			resources.drawSprite(graphics, 438, 0, 0, screenWidth - tileW * (i + 1), 0);
		}

		resources.drawSprite(graphics, 438, 1, 0, (screenWidth - 6 * marginX >> 1) - gapW, 0);
		resources.drawSprite(graphics, 438, 2, 0, screenWidth + 6 * marginX >> 1, 0);
		for(int i = 0; i < slotGapX; i++)
			resources.drawSprite(graphics, 438, 3, 0, (screenWidth - 6 * marginX >> 1) + i * marginX, 0);

	}

	/**
	 * Bottom bar: cols pieces from x 0, placed at the top of the hudHeight band.
	 */
	public final void drawBoardRows(Graphics graphics)
	{
		for(int i = 0; i < cols; i++)
			resources.drawSprite(graphics, 438, 3, 0, i * marginX, screenHeight - hudHeight);

	}

	/**
	 * Layer 1 draws nothing; any other layer paints the sky.
	 */
	private void paintBackdrop(Graphics graphics, int layer)
	{
		if(layer == 1)
			return;
		paintSky(graphics);
	}

	private void loadMenuResources()
	{
		resources.clearRequests();
		resources.request(436);
		resources.request(437);
		resources.request(438);
		resources.request(451);
		resources.request(442);
		resources.request(443);
		resources.request(445);
		resources.request(449);
		resources.request(448);
		resources.request(441);
		resources.request(55);
		resources.loading = true;
		stopSounds();
		resources.startLoading();
	}

	private void initMenuState()
	{
		initMainMenu();
		setMusicTrack(3);
		resumeMusic();
		// Returning from the protagonist select while save slot 1 exists opens the start sub-menu
		// directly.
		if(returnToStartMenu && saveSlot == 1)
			setMenuState(4);
	}

	/**
	 * Labels are the '#' parts of text 0. Item 1 is disabled unless the store's flag two is set.
	 * Item 3 is disabled unless moreGamesEnabled, which also replaces its label. The visible
	 * window and both confirmations are reset.
	 */
	private void initMainMenu()
	{
		menuState = 0;
		saveSlot = store.getSlot();
		busy = false;
		String[] texts = ((TextResource)resources.getResource(55)).texts;
		menuLabels = new String[countParts(texts[0])];
		for(int i = 0; i < menuLabels.length; i++)
			menuLabels[i] = splitPart(texts[0], i);

		menuList = new BitRing(menuLabels.length, 0);
		if(store.getFlagTwo() == 0)
			menuList.disable(1);
		menuList.disable(3);
		if(moreGamesEnabled)
		{
			menuList.clearAt(3);
			menuLabels[3] = moreGamesName;
		}
		menuPanel = new TextPager(2, screenHeight - hudHeight - 2 - 60, screenWidth - 4, 60);
		menuPanel.setFrame(448, 12, 12);
		needsRepaint = true;
		menuRow = 0;
		menuScroll = 0;
		confirmExit = false;
		confirmLink = false;
	}

	/**
	 * Key handling in list mode moves the cursor within 0..6. When menuRow would leave 0..2, it is
	 * clamped and menuScroll shifts instead; from cursor 2, row 2, scroll 0, a down key gives
	 * cursor 3, row 2, scroll 1. While a confirmation is shown, only its keys apply.
	 */
	private void handleMenuKey()
	{
		switch(menuState)
		{
		case 0:
			if(!confirmExit && !confirmLink)
			{
				switch(pressedKey)
				{
				case 1:
				case 7:
					selectMainMenuItem();
					return;

				case 2:
				case 20:
					confirmExit = true;
					String s = ((TextResource)resources.getResource(55)).texts[11];
					menuPanel.setText(s, 1, 449);
					break;

				case 3:
					if(menuList.cursor > 0)
					{
						menuRow--;
						menuList.previous();
						if(menuRow < 0)
						{
							menuRow = 0;
							menuScroll--;
							return;
						}
					}
					break;

				case 4:
					if(menuList.cursor < 6)
					{
						menuRow++;
						menuList.next();
						if(menuRow > 2)
						{
							menuRow = 2;
							menuScroll++;
							return;
						}
					}
					break;

				default:
					break;
				}
				return;
			}
			// Key 1 stops sound and requests exit; keys 2 and 20 dismiss the question.
			if(confirmExit)
			{
				switch(pressedKey)
				{
				case 1:
					stopSounds();
					requestExit();
					break;

				case 2:
				case 20:
					confirmExit = false;
					break;

				default:
					break;
				}
			}
			if(confirmLink)
			{
				switch(pressedKey)
				{
				case 1:
					openUrl(moreGamesUrl);
					return;

				case 2:
				case 20:
					confirmLink = false;
					break;

				default:
					break;
				}
				return;
			}
			break;

		case 1:
			handleSoundKey();
			return;

		case 2:
			handleHelpKey();
			return;

		case 3:
			handleAboutKey();
			return;

		case 4:
			handleStartMenuKey();
			break;

		case 5:
			handleRecordsKey();
			return;

		case 6:
			handleRecordDetailKey();
			return;

		default:
			break;
		}
	}

	/**
	 * Item 0 goes straight to mode select when no save exists, otherwise to the start sub-menu.
	 * Item 3 asks first when exitAfterConnect is set, otherwise it opens the link. Item 6 asks
	 * before exiting.
	 */
	private void selectMainMenuItem()
	{
		switch(menuList.cursor)
		{
		case 0:
			if(saveSlot == 0)
			{
				changeState(60);
				return;
			}
			setMenuState(4);
			return;

		case 1:
			setMenuState(5);
			return;

		case 2:
			setMenuState(1);
			return;

		case 3:
			if(exitAfterConnect)
			{
				confirmLink = true;
				menuPanel.setText(exitText, 1, 449);
				return;
			}
			openUrl(moreGamesUrl);
			return;

		case 4:
			setMenuState(2);
			return;

		case 5:
			setMenuState(3);
			return;

		case 6:
			confirmExit = true;
			String s = ((TextResource)resources.getResource(55)).texts[11];
			menuPanel.setText(s, 1, 449);
			return;

		default:
			return;
		}
	}

	/**
	 * Releases the current sub-state before switching and initialising the new one, so the two
	 * switches must stay in step with the 0..6 numbering. Releasing state 0 also clears every
	 * sub-menu through releaseMenu.
	 */
	private void setMenuState(int newState)
	{
		switch(menuState)
		{
		case 0:
			releaseMenu();
			break;

		case 1:
			releaseSoundMenu();
			break;

		case 2:
			releaseHelp();
			break;

		case 3:
			releaseAbout();
			break;

		case 4:
			releaseStartMenu();
			break;

		case 5:
			releaseRecordsMenu();
			break;

		case 6:
			releaseRecordDetail();
			break;

		default:
			break;
		}
		menuState = newState;
		switch(menuState)
		{
		case 0:
			initMainMenu();
			return;

		case 1:
			initSoundMenu();
			return;

		case 2:
			initHelp();
			return;

		case 3:
			initAbout();
			return;

		case 4:
			initStartMenu();
			break;

		case 5:
			initRecordsMenu();
			return;

		case 6:
			initRecordDetail();
			return;

		default:
			break;
		}
	}

	private void updateMenuState()
	{
		switch(menuState)
		{
		case 1:
			updateSoundMenu();
			break;

		case 2:
			updateHelp();
			break;

		case 3:
			updateAbout();
			break;

		case 4:
			updateStartMenu();
			break;

		default:
			break;
		}
		needsRepaint = true;
	}

	private void paintMenu(Graphics graphics)
	{
		switch(menuState)
		{
		case 0:
			paintMenuBackground(graphics);
			paintList(graphics, menuList, menuLabels, menuScroll);
			if(!confirmExit && !confirmLink)
			{
				drawTag(graphics, 0);
				drawTag(graphics, 6);
				return;
			}
			menuPanel.paint(graphics, false, 0);
			drawTag(graphics, 1);
			drawTag(graphics, 7);
			return;

		case 1:
			paintSoundMenu(graphics);
			return;

		case 2:
			paintHelp(graphics);
			return;

		case 3:
			paintAbout(graphics);
			return;

		case 4:
			paintStartMenu(graphics);
			break;

		case 5:
			paintRecordsMenu(graphics);
			return;

		case 6:
			paintRecordDetail(graphics);
			return;

		default:
			break;
		}
	}

	// Shows at most three entries of the list, wrapping around from the given first row
	private void paintList(Graphics graphics, BitRing list, String[] labels, int firstRow)
	{
		int selected = list.cursor;
		boolean scrolling = false;
		int visible;
		int count = visible = list.countFree();
		if(visible > 3)
		{
			scrolling = true;
			visible = 3;
		}
		int midX = screenWidth / 2;
		// Rows are 40 pixels apart plus the font height of the last row, and the block is centred
		// vertically. For example, 3 rows with font height 20 give 100 pixels and top =
		// (screenHeight - 100) / 2.
		int listHeight = (visible - 1) * 40 + Util.getFontHeight(442);
		int top = screenHeight - listHeight >> 1;
		if(scrolling)
		{
			// The up and down arrows appear only when more than three free entries exist, and each
			// only when the cursor is not already at that end.
			if(list.cursor != 0)
				resources.drawSprite(graphics, 442, 3, 0, screenWidth >> 1, top - 5);
			if(list.cursor != list.size() - 1)
				resources.drawSprite(graphics, 442, 3, 1, screenWidth >> 1, top + listHeight + 5);
		}
		// Character width and spacing are shared Util settings, so they are restored to 6 and 0
		// after the list.
		Util.setDefaultCharWidth(15);
		Util.setCharSpacing(-5);
		for(int row = 0; row < visible; row++)
		{
			int index;
			// The visible window wraps; for example, firstRow 3 with 5 free entries maps row 2 to
			// index 5, then 0.
			if((index = firstRow + row) > count - 1)
				index -= count;
			// The index counts free entries only; indexOfFree turns it into the item index used
			// for the label and for comparison with the cursor.
			int item = list.indexOfFree(index);
			if(selected == item)
				Util.drawAligned(graphics, labels[item], midX, top + 40 * row, 1, 443);
			else
				Util.drawAligned(graphics, labels[item], midX, top + 40 * row, 1, 442);
		}

		Util.setDefaultCharWidth(6);
		Util.setCharSpacing(0);
	}

	private void paintMenuBackground(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		paintBackdrop(graphics, 0);
		paintBackdrop(graphics, 1);
		resources.drawSprite(graphics, 436, 0, 0, screenWidth / 2, hudHeight);
		resources.drawSprite(graphics, 436, 1, 0, 0, screenHeight / 2);
		resources.drawSprite(graphics, 436, 2, 0, screenWidth, hudHeight);
		resources.drawSprite(graphics, 436, 3, 0, 0, screenHeight - hudHeight);
		resources.drawSprite(graphics, 436, 4, 0, screenWidth, screenHeight - hudHeight);
		drawBoardFrame(graphics);
		drawBoardRows(graphics);
	}

	/**
	 * Also clears every sub-menu's fields, so leaving state 8 from any sub-state drops them all.
	 */
	private void releaseMenu()
	{
		menuList = null;
		menuLabels = null;
		menuPanel = null;
		releaseStartMenu();
		releaseSoundMenu();
		releaseHelp();
		releaseAbout();
		releaseRecordsMenu();
		releaseRecordDetail();
	}

	/**
	 * Labels come from the '#' parts of text 1, and the list starts without the confirmation.
	 */
	private void initStartMenu()
	{
		String[] texts;
		listLabels = new String[countParts((texts = ((TextResource)resources.getResource(55)).texts)[1])];
		for(int i = 0; i < listLabels.length; i++)
			listLabels[i] = splitPart(texts[1], i);

		listMenu = new BitRing(listLabels.length, 0);
		busy = false;
		needsRepaint = true;
		listConfirm = 0;
	}

	private void releaseStartMenu()
	{
		listMenu = null;
		listLabels = null;
	}

	/**
	 * Item 0 continues the saved game, taking the slot from the store's counter; item 1 opens mode
	 * select. In the confirmation, key 1 clears the store and starts slot 1 at stage 0.
	 */
	private void handleStartMenuKey()
	{
		if(listConfirm == 0)
		{
			switch(pressedKey)
			{
			case 1:
			case 7:
				switch(listMenu.cursor)
				{
				case 0:
					selectedSlot = store.getCounter();
					continueGame();
					return;

				case 1:
					changeState(60);
					return;

				default:
					return;
				}

			case 2:
			case 20:
				setMenuState(0);
				break;

			case 3:
				if(listMenu.cursor > 0)
				{
					listMenu.previous();
					return;
				}
				break;

			case 4:
				if(listMenu.cursor < listMenu.countFree() - 1)
				{
					listMenu.next();
					return;
				}
				break;

			default:
				break;
			}
			return;
		}
		switch(pressedKey)
		{
		case 1:
			selectedSlot = 1;
			stageNo = 0;
			store.clear();
			store.setCounter(selectedSlot);
			resetGame();
			changeState(20);
			return;

		case 2:
		case 20:
			listConfirm = 0;
			break;

		default:
			break;
		}
	}

	private void updateStartMenu()
	{
		needsRepaint = true;
	}

	private void paintStartMenu(Graphics graphics)
	{
		paintMenuBackground(graphics);
		paintList(graphics, listMenu, listLabels, 0);
		if(listConfirm == 0)
		{
			drawTag(graphics, 0);
			drawTag(graphics, 2);
		} else
		{
			dialogPanel.paint(graphics, false, 0);
			drawTag(graphics, 1);
			drawTag(graphics, 7);
		}
	}

	private void initRecordsMenu()
	{
		String s;
		optLabels = new String[countParts(s = ((TextResource)resources.getResource(55)).texts[20])];
		for(int i = 0; i < optLabels.length; i++)
			optLabels[i] = splitPart(s, i);

		optList = new BitRing(optLabels.length, 0);
	}

	private void releaseRecordsMenu()
	{
		optList = null;
		optLabels = null;
	}

	/**
	 * Only entries 0..2 open the detail view; other entries ignore the select key.
	 */
	private void handleRecordsKey()
	{
		switch(pressedKey)
		{
		case 1:
		case 7:
			switch(optList.cursor)
			{
			case 0:
			case 1:
			case 2:
				optChoice = optList.cursor;
				setMenuState(6);
				break;

			default:
				break;
			}
			return;

		case 2:
		case 20:
			setMenuState(0);
			break;

		case 3:
			optList.previous();
			return;

		case 4:
			optList.next();
			return;

		default:
			break;
		}
	}

	private void paintRecordsMenu(Graphics graphics)
	{
		paintMenuBackground(graphics);
		paintList(graphics, optList, optLabels, 0);
		drawTag(graphics, 0);
		drawTag(graphics, 2);
	}

	/**
	 * Choice 2 reads two stored values; the other choices build a list from the parts of text 21.
	 */
	private void initRecordDetail()
	{
		if(optChoice == 2)
		{
			pickValues = new short[2];
			for(int i = 0; i < pickValues.length; i++)
				pickValues[i] = store.getValue(i);

			return;
		}
		String s;
		pickLabels = new String[countParts(s = ((TextResource)resources.getResource(55)).texts[21])];
		for(int i = 0; i < pickLabels.length; i++)
			pickLabels[i] = splitPart(s, i);

		pickList = new BitRing(pickLabels.length, 0);
	}

	private void releaseRecordDetail()
	{
		pickList = null;
		pickLabels = null;
		pickValues = null;
	}

	/**
	 * pickIndex and pendingAction are set before the state change, so the map (choice 0) or stats
	 * (choice 1) view starts with the picked entry.
	 */
	private void handleRecordDetailKey()
	{
		if(optChoice == 2)
		{
			if(pressedKey == 2 || pressedKey == 20)
				setMenuState(5);
			return;
		}
		switch(pressedKey)
		{
		case 1:
		case 7:
			pickIndex = pickList.cursor;
			pendingAction = 1;
			switch(optChoice)
			{
			case 0:
				changeState(30);
				break;

			case 1:
				changeState(40);
				break;

			default:
				break;
			}
			return;

		case 2:
		case 20:
			setMenuState(5);
			return;

		case 3:
			pickList.previous();
			return;

		case 4:
			pickList.next();
			break;

		default:
			break;
		}
	}

	/**
	 * For choice 2, each line pairs a part of text 20 with a stored value as "label:value", one
	 * row per value.
	 */
	private void paintRecordDetail(Graphics graphics)
	{
		paintMenuBackground(graphics);
		if(optChoice == 2)
		{
			paintDialogFrame(graphics, 2);
			int top = dialogTop(2);
			String s = ((TextResource)resources.getResource(55)).texts[20];
			graphics.setColor(16777215);
			for(int i = 0; i < 2; i++)
			{
				String label = splitPart(s, i);
				String line = label + ":";
				Util.drawAligned(graphics, line + pickValues[i], screenWidth / 2, top + (6 + Util.getFontHeight(445)) * i, 17, 445);
			}

		} else
		{
			paintList(graphics, pickList, pickLabels, 0);
			drawTag(graphics, 0);
		}
		drawTag(graphics, 2);
	}

	/**
	 * Starts from the current sound setting; label 0 is shown when sound is on and label 1 when it
	 * is off.
	 */
	private void initSoundMenu()
	{
		soundOn = soundEnabled;
		toggleLabels = new String[2];
		String s = ((TextResource)resources.getResource(55)).texts[4];
		for(int i = 0; i < toggleLabels.length; i++)
			toggleLabels[i] = splitPart(s, i);

	}

	private void releaseSoundMenu()
	{
		toggleLabels = null;
	}

	/**
	 * Keys 5 and 6 flip the setting, apply it, and then call resumeMusic for the current track.
	 */
	private void handleSoundKey()
	{
		switch(pressedKey)
		{
		case 2:
		case 20:
			setMenuState(0);
			return;

		case 5:
		case 6:
			soundOn = !soundOn;
			setSound(soundOn);
			resumeMusic();
			break;

		default:
			break;
		}
	}

	private void updateSoundMenu()
	{
		needsRepaint = true;
	}

	/**
	 * The two arrow frames sit half the label width to each side of the centre, so they follow the
	 * label's length.
	 */
	private void paintSoundMenu(Graphics graphics)
	{
		paintMenuBackground(graphics);
		int index = soundOn ? 0 : 1;
		Util.setDefaultCharWidth(15);
		Util.setCharSpacing(-5);
		int labelWidth = Util.stringWidth(toggleLabels[index], 442);
		resources.drawSprite(graphics, 442, 3, 2, (screenWidth >> 1) - labelWidth / 2, screenHeight >> 1);
		resources.drawSprite(graphics, 442, 3, 3, (screenWidth >> 1) + labelWidth / 2, screenHeight >> 1);
		Util.drawAligned(graphics, toggleLabels[index], screenWidth >> 1, screenHeight >> 1, 3, 442);
		Util.setCharSpacing(0);
		Util.setDefaultCharWidth(6);
		drawTag(graphics, 2);
	}

	/**
	 * Loads help text 15 into a paged panel inset 20 pixels at the sides and 30 at the top and
	 * bottom.
	 */
	private void initHelp()
	{
		infoPanel = new TextPager(20, 30, screenWidth - 40, screenHeight - 60);
		infoPanel.setMargins(25, 25, 10, 10);
		panelText = ((TextResource)resources.getResource(55)).texts[15];
		infoPanel.setTextPaged(panelText, 1, 449);
	}

	private void releaseHelp()
	{
		infoPanel = null;
		panelText = null;
	}

	private void handleHelpKey()
	{
		switch(pressedKey)
		{
		case 2:
		case 20:
			setMenuState(0);
			break;

		case 3:
			infoPanel.scrollUp();
			return;

		case 4:
			infoPanel.nextPage();
			return;

		default:
			break;
		}
	}

	private void updateHelp()
	{
		needsRepaint = true;
	}

	private void paintHelp(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		paintBackdrop(graphics, 0);
		paintBackdrop(graphics, 1);
		resources.drawSprite(graphics, 436, 5, 0, screenWidth, screenHeight - hudHeight);
		resources.drawSprite(graphics, 436, 6, 0, 0, screenHeight / 4);
		resources.drawSprite(graphics, 436, 7, 0, screenWidth, screenHeight / 6);
		resources.drawSprite(graphics, 436, 8, 0, 0, screenHeight * 3 / 4);
		paintFrame(graphics, 20, 30, screenWidth - 40, screenHeight - 60, 448, 12, 12, true, false);
		infoPanel.paintScroll(graphics);
		drawBoardFrame(graphics);
		drawBoardRows(graphics);
		drawTag(graphics, 2);
	}

	private void initAbout()
	{
		infoPanel = new TextPager(20, 30, screenWidth - 40, screenHeight - 60);
		infoPanel.setMargins(25, 25, 10, 10);
		String s = ((TextResource)resources.getResource(55)).texts[16];
		panelText = splitPart(s, 0);
		panelText += version;
		panelText += splitPart(s, 1);
		// The about text is part 0, the version string, then part 1 of text 16.
		infoPanel.setTextPaged(panelText, 1, 449);
	}

	private void releaseAbout()
	{
		infoPanel = null;
		panelText = null;
	}

	private void handleAboutKey()
	{
		switch(pressedKey)
		{
		case 2:
		case 20:
			setMenuState(0);
			break;

		case 3:
			infoPanel.scrollUp();
			return;

		case 4:
			infoPanel.nextPage();
			return;

		default:
			break;
		}
	}

	private void updateAbout()
	{
		needsRepaint = true;
	}

	private void paintAbout(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		paintBackdrop(graphics, 0);
		paintBackdrop(graphics, 1);
		resources.drawSprite(graphics, 436, 5, 0, screenWidth, screenHeight - hudHeight);
		resources.drawSprite(graphics, 436, 6, 0, 0, screenHeight / 4);
		resources.drawSprite(graphics, 436, 7, 0, screenWidth, screenHeight / 6);
		resources.drawSprite(graphics, 436, 8, 0, 0, screenHeight * 3 / 4);
		paintFrame(graphics, 20, 30, screenWidth - 40, screenHeight - 60, 448, 12, 12, true, false);
		infoPanel.paintScroll(graphics);
		drawBoardFrame(graphics);
		drawBoardRows(graphics);
		drawTag(graphics, 2);
	}

	private void loadModeResources()
	{
		resources.clearRequests();
		resources.request(438);
		resources.request(441);
		resources.request(454);
		resources.request(445);
		resources.request(449);
		resources.request(448);
		resources.request(55);
		resources.request(57);
		stopSounds();
		resources.loading = true;
		resources.startLoading();
	}

	/**
	 * Mode select starts on slot 0 and shows text 0 of resource 57; that text follows selectedSlot
	 * as the player switches.
	 */
	private void initModeSelect()
	{
		needsRepaint = true;
		selectedSlot = 0;
		modePanel = new TextPager(2, screenHeight - hudHeight - 2 - 60, screenWidth - 4, 60);
		modePanel.setFrame(448, 12, 12);
		modePanel.setText(((TextResource)resources.getResource(57)).texts[selectedSlot], 1, 449);
		modeSel = 0;
		setMusicTrack(3);
		resumeMusic();
	}

	/**
	 * Allocates three groups sized by the slot's row of slotSizes. Slot 0 also unlocks entry 3 of
	 * group 0, which needs that group to hold at least 4 entries. It writes world's indexes, so
	 * initPlayer must run first, as it does in resetGame.
	 */
	private void resetSlots()
	{
		grid = null;
		grid = new byte[3][];
		grid[0] = new byte[slotSizes[selectedSlot][0]];
		grid[1] = new byte[slotSizes[selectedSlot][1]];
		grid[2] = new byte[slotSizes[selectedSlot][2]];
		for(int i = 0; i < grid.length; i++)
		{
			for(int j = 0; j < grid[i].length; j++)
			{
				// the first three slots of each group start unlocked
				if(j < 3)
					grid[i][j] = 1;
				else
					grid[i][j] = 0;
			}
		}

		if(selectedSlot == 0)
			grid[0][3] = 1;
		world.headIndex = 0;
		world.legIndex = 0;
		world.armIndex = 0;
	}

	private void releaseModeSelect()
	{
		modePanel = null;
	}

	/**
	 * In modeSel 0, a confirm with an existing save (getSlot() == 1) asks for confirmation with
	 * text 10; otherwise it starts a new game. In modeSel 1, key 1 starts the game and clears the
	 * store before storing the slot.
	 */
	private void handleModeKey()
	{
		switch(modeSel)
		{
		case 0:
			switch(pressedKey)
			{
			case 1:
			case 7:
				if(store.getSlot() == 1)
				{
					modeSel = 1;
					modePanel.setText(((TextResource)resources.getResource(55)).texts[10], 1, 449);
					break;
				}
				// Slot 1 starts at stage 0 and slot 0 at stage 11.
				stageNo = selectedSlot == 1 ? 0 : 11;
				resetGame();
				changeState(20);
				store.setCounter(selectedSlot);
				break;

			case 2:
			case 20:
				returnToStartMenu = true;
				changeState(8);
				break;

			case 5:
			case 6:
				selectedSlot = 1 - selectedSlot;
				modePanel.setText(((TextResource)resources.getResource(57)).texts[selectedSlot], 1, 449);
				break;

			default:
				break;
			}
			return;

		case 1:
			switch(pressedKey)
			{
			case 1:
				stageNo = selectedSlot == 1 ? 0 : 11;
				resetGame();
				changeState(20);
				store.clear();
				store.setCounter(selectedSlot);
				return;

			case 2:
			case 20:
				modeSel = 0;
				modePanel.setText(((TextResource)resources.getResource(57)).texts[selectedSlot], 1, 449);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private void updateModeSelect()
	{
		needsRepaint = true;
	}

	private void paintModeSelect(Graphics graphics)
	{
		paintBackground(graphics);
		paintPanelBackground(graphics);
		// Frames 0 and 1 of the slot's animation are drawn side by side and centred as a pair:
		// left = (screenWidth - 2 * iconWidth) / 2.
		int iconWidth = resources.frameMetric(454, 0, 0, 2);
		int left = (screenWidth - iconWidth * 2) / 2;
		for(int i = 0; i < 2; i++)
			resources.drawSprite(graphics, 454, selectedSlot, i, left + iconWidth * i, 35);

		modePanel.paint(graphics, false, 0);
		drawBoardFrame(graphics);
		drawBoardRows(graphics);
		if(modeSel == 0)
		{
			drawTag(graphics, 0);
			drawTag(graphics, 2);
		} else
		{
			drawTag(graphics, 1);
			drawTag(graphics, 7);
		}
	}

	public final void paintBackground(Graphics graphics)
	{
		paintSky(graphics);
	}

	/**
	 * Paints the background into a left strip and a right strip, each curtain pixels wide, then
	 * restores the full clip. A curtain of screenWidth / 2 + 1 covers the whole screen.
	 */
	public final void paintCurtains(Graphics graphics, int curtain)
	{
		graphics.setClip(0, 0, curtain, screenHeight);
		paintBackground(graphics);
		graphics.setClip(screenWidth - curtain, 0, curtain, screenHeight);
		paintBackground(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * resetGame builds fresh defaults first, and store.load then overwrites them. busy tells
	 * initStage to restore units from the store.
	 */
	private void continueGame()
	{
		resetGame();
		store.load();
		busy = true;
		changeState(20);
	}

	/**
	 * Stops sound and clears all per-game state for the current selectedSlot. initEnemies and
	 * initPlayer must come before resetSlots, which writes into world. Starting energy is 52 for
	 * slot 1 and 56 for slot 0, and every hint flag starts at 1.
	 */
	private void resetGame()
	{
		stopSounds();
		dirty = false;
		stageSwitched = false;
		stagePhase = 0;
		overlayActive = false;
		fill(hintFlags, (byte)1);
		fill(flags, (byte)0);
		fillRows(fogMap, (byte)0);
		fill(visited, (byte)0);
		fillRows(cellFlags, (byte)0);
		initEnemies();
		initPlayer();
		resetSlots();
		turn = 0;
		energy = selectedSlot == 1 ? 52 : 56;
		for(int i = 0; i < tileSet.eventFlags.length; i++)
			tileSet.eventFlags[i] = null;

		effects.removeAllElements();
		spawnQueue.removeAllElements();
	}

	private static void fill(byte[] values, byte value)
	{
		for(int i = 0; i < values.length; i++)
			values[i] = value;

	}

	private void fillRows(byte[][] values, byte value)
	{
		for(int i = 0; i < values.length; i++)
			fill(values[i], value);

	}

	private void initEnemies()
	{
		for(int i = 0; i < enemies.length; i++)
		{
			enemies[i] = new Marker();
			enemies[i].value = i;
			enemies[i].state = 0;
			// Column 3 of the enemy's row in the slot's stage table.
			enemies[i].extra = stageTable[selectedSlot][i][3];
		}

	}

	private void initPlayer()
	{
		world = null;
		world = new PlayerCharacter();
		world.flagBytes = newBytes(labelCountA);
		world.strengths = new short[labelCountB];
		// Strengths come from row selectedSlot * 2 of pathB, so slot 0 uses row 0 and slot 1 uses
		// row 2.
		for(int i = 0; i < world.strengths.length; i++)
			world.strengths[i] = pathB[selectedSlot * 2][i];

		world.stats = new short[labelsC.length];
		for(int i = 0; i < world.stats.length; i++)
			world.stats[i] = keyTable[selectedSlot][i];

		int count = countParts(labelsE[2]);
		// Sized by the parts of labelsE[2], the same count as kindB.
		world.wear = newBytes(count);
	}

	/**
	 * Requests the shared stage resources, the stage's own id 1 + stageNo, and the selected slot's
	 * units as 23 + stageCount + i. It adds the cutscene animation when slot 1 is on stage 0 or
	 * slot 0 is on stage 14, the slot's fixed id range, and 403 + i for each lock entry equal to
	 * stageNo.
	 */
	private void loadStageResources()
	{
		try
		{
			resources.clearRequests();
			resources.request(0);
			resources.request(411);
			resources.request(433);
			resources.request(438);
			resources.request(441);
			resources.request(445);
			resources.request(446);
			resources.request(449);
			resources.request(450);
			resources.request(448);
			resources.request(451);
			resources.request(452);
			resources.request(453);
			resources.request(1 + stageNo);
			if(selectedSlot == 1)
			{
				if(stageNo == 0)
					resources.request(434);
				for(int i = 0; i < unitSplit; i++)
					resources.request(23 + stageCount + i);

			} else
			{
				if(stageNo == 14)
					resources.request(573);
				for(int i = unitSplit; i < unitTotal; i++)
					resources.request(23 + stageCount + i);

			}
			if(selectedSlot == 1)
			{
				for(int id = 455; id <= 518; id++)
					resources.request(id);

				for(int i = 0; i < 8; i++)
					resources.request(576 + i);

			} else
			{
				for(int id = 519; id <= 570; id++)
					resources.request(id);

				for(int i = 0; i < 8; i++)
					resources.request(584 + i);

			}
			for(int i = 0; i < lockTable[selectedSlot].length; i++)
				if(lockTable[selectedSlot][i] == stageNo)
					resources.request(403 + i);

			resources.request(55);
			resources.loading = true;
			stopSounds();
			resources.startLoading();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Stops the player, enters the stage, and refills units with only the selected slot's range
	 * from tileSet index stageCount + i. A continued game reads saved groups and syncs them; a
	 * fresh entry advances a turn. Exceptions are printed, and music and stageReady are still set
	 * afterwards.
	 */
	private void initStage()
	{
		try
		{
			needsRepaint = false;
			world.stopMoving();
			world.refreshFrames();
			gameCore.enterStage(stageNo);
			for(int i = 0; i < units.length; i++)
				units[i] = null;

			if(selectedSlot == 1)
			{
				for(int i = 0; i < unitSplit; i++)
					units[i] = tileSet.getGroup(stageCount + i);

			} else
			{
				for(int i = unitSplit; i < unitTotal; i++)
					units[i] = tileSet.getGroup(stageCount + i);

			}
			if(busy)
			{
				store.readGroups(units);
				gameCore.syncUnits();
				busy = false;
			} else
			{
				gameCore.advanceTurn();
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		setMusicTrack(3);
		resumeMusic();
		stageReady = false;
	}

	private void releaseStage()
	{
		// Tiles are recalculated before the stage is left.
		gameCore.recalcTiles();
		gameCore.exitStage();
	}

	private void handleStageKey()
	{
		if(!stageReady)
			return;
		gameCore.handleInput();
	}

	private void updateStage()
	{
		gameCore.updateState();
		needsRepaint = true;
		stageReady = true;
	}

	private void paintStage(Graphics graphics)
	{
		if(!stageReady)
			return;
		graphics.setColor(3234993);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		gameCore.paint(graphics);
	}

	/**
	 * Keys 2 and 20 pause the stage. In cutscene state 2, key 1 skips the animation: the frames
	 * not yet played are added as energy at once (length 30 at frame 12 adds 18) and the curtains
	 * open. In state 3 of type 1, keys 7 and 15 restart the close-in.
	 */
	public final void handleCutsceneKey()
	{
		if(pressedKey != 2 && pressedKey != 20)
		{
			if(cutsceneState == 2)
			{
				if(pressedKey == 1)
				{
					switch(cutsceneType)
					{
					case 0:
					case 1:
						addEnergy(cutsceneLength - cutsceneFrame);
						cutsceneState = 1;
						break;

					default:
						return;
					}
				}
				return;
			}
			if(cutsceneState == 3 && cutsceneType == 1)
			{
				switch(pressedKey)
				{
				case 7:
				case 15:
					cutsceneState = 0;
					break;

				default:
					break;
				}
			}
			return;
		}
		gameCore.pause();
	}

	/**
	 * State 0 widens the curtains 10 pixels per update up to screenWidth / 2 + 1; a 240-pixel
	 * screen caps at 121 after 13 updates. The player is then placed by slot: slot 0 at tile 4, 6
	 * on stage 14, slot 1 at tile 6, 2 on stage 0, switching stage through changeState when
	 * needed. State 2 adds one energy per frame until the length is reached.
	 */
	public final void updateCutscene()
	{
		frame++;
		switch(cutsceneState)
		{
		case 0:
			curtainWidth += 10;
			if(curtainWidth > screenWidth / 2 + 1)
			{
				curtainWidth = screenWidth / 2 + 1;
				cutsceneState = 2;
				if(selectedSlot == 0)
				{
					world.stopMoving();
					placePlayer(4, 6);
					setFacing(1, 1);
					gameCore.updateCamera(true);
					if(stageNo != 14)
					{
						stageNo = 14;
						stageSwitched = true;
						changeState(20);
						return;
					}
					break;
				}
				world.stopMoving();
				placePlayer(6, 2);
				setFacing(1, 0);
				gameCore.updateCamera(true);
				if(stageNo != 0)
				{
					stageNo = 0;
					stageSwitched = true;
					changeState(20);
					return;
				}
			}
			break;

		case 1:
			curtainWidth -= 10;
			if(curtainWidth < 0)
			{
				curtainWidth = 0;
				// The overlay ends only once the curtains are fully open again.
				overlayActive = false;
				return;
			}
			break;

		case 2:
			addEnergy(1);
			cutsceneFrame++;
			if(cutsceneFrame >= cutsceneLength)
				cutsceneState = 1;
			break;

		default:
			break;
		}
	}

	public final void paintCutscene(Graphics graphics)
	{
		paintCurtains(graphics, curtainWidth);
		if(cutsceneState == 2)
		{
			paintPanelBackground(graphics);
			int midY = screenHeight / 2;
			// Uses the animation that loadStageResources requested for slot 1 on stage 0 or slot 0
			// on stage 14, the stages where updateCutscene places the player.
			if(selectedSlot == 1)
				resources.drawSprite(graphics, 434, 0, cutsceneFrame, screenWidth / 2, midY);
			else
				resources.drawSprite(graphics, 573, 0, cutsceneFrame, screenWidth / 2, midY);
		} else
		if(cutsceneState == 3)
		{
			drawLabelPair(graphics, selectedSlot, screenHeight - hudHeight - 2 - 60);
			dialogPanel.paint(graphics, true, frame);
		}
		drawBoardFrame(graphics);
		drawBoardRows(graphics);
		if(cutsceneState == 2)
			drawTag(graphics, 5);
		drawTag(graphics, 4);
		gameCore.drawClock(graphics);
	}

	/**
	 * Replaces both arrays with new zero-filled ones of the given size.
	 */
	public final void allocTrackBuffers(int size)
	{
		if(cellHeights != null)
			cellHeights = null;
		if(hitList != null)
			hitList = null;
		cellHeights = newShortArray(size);
		hitList = newBytes(size);
	}

	private void loadMapResources()
	{
		resources.clearRequests();
		resources.request(438);
		resources.request(451);
		resources.request(445);
		resources.request(446);
		resources.request(449);
		resources.request(375);
		resources.request(376);
		resources.request(377);
		resources.request(378);
		// One of two consecutive ids, chosen by selectedSlot.
		resources.request(571 + selectedSlot);
		resources.request(574);
		resources.request(441);
		resources.request(448);
		resources.request(452);
		resources.request(55);
		for(int i = 0; i < 7; i++)
			resources.request(2273 + i);

		stopSounds();
		resources.loading = true;
		resources.startLoading();
	}

	private void initMap()
	{
		needsRepaint = true;
		mapView = new PlayScene();
		setMusicTrack(2);
		resumeMusic();
	}

	private void releaseMap()
	{
		mapView = null;
	}

	private void handleMapKey()
	{
		mapView.handleInput();
	}

	private void updateMap()
	{
		mapView.update();
		needsRepaint = true;
	}

	private void paintMap(Graphics graphics)
	{
		mapView.paint(graphics);
	}

	private void loadStatsResources()
	{
		resources.clearRequests();
		resources.request(438);
		resources.request(451);
		resources.request(445);
		resources.request(446);
		resources.request(449);
		resources.request(370);
		resources.request(371);
		resources.request(372);
		resources.request(373);
		resources.request(374);
		resources.request(441);
		resources.request(448);
		resources.request(452);
		resources.request(55);
		resources.request(330);
		stopSounds();
		resources.loading = true;
		resources.startLoading();
	}

	private void initStats()
	{
		needsRepaint = true;
		statsView = new GameScreen();
		setMusicTrack(3);
		resumeMusic();
	}

	private void releaseStats()
	{
		statsView = null;
	}

	/**
	 * Key handling for the stats view goes to update; the per-frame step is animate, in
	 * updateStats.
	 */
	private void handleStatsKey()
	{
		statsView.update();
	}

	private void updateStats()
	{
		statsView.animate();
		needsRepaint = true;
	}

	private void paintStats(Graphics graphics)
	{
		statsView.render(graphics);
	}

	/**
	 * screen is 0 for the stage, 1 for the map and 2 for the stats view, matching how
	 * handlePauseMenuKey resumes each one.
	 */
	public final void handlePauseKey(int screen)
	{
		switch(pauseState)
		{
		case 0:
			handlePauseMenuKey(screen);
			return;

		case 1:
			handlePauseSoundKey();
			return;

		case 2:
			handlePauseHelpKey();
			return;

		case 3:
			handleQuitConfirmKey(screen);
			break;

		default:
			break;
		}
	}

	/**
	 * The cursor wraps over 0..3. Item 0, like keys 2 and 20, resumes by restoring stagePhase from
	 * gameCore.savedState or by setting the view's state to 0, then resumes music. Items 1, 2 and
	 * 3 open sound, help and the quit confirmation. An unknown screen returns without resuming.
	 */
	private void handlePauseMenuKey(int screen)
	{
		switch(pressedKey)
		{
		case 1:
		case 7:
		case 15:
			switch(pauseCursor)
			{
			case 0:
				switch(screen)
				{
				case 0:
					stagePhase = gameCore.savedState;
					break;

				case 1:
					mapView.state = 0;
					break;

				case 2:
					statsView.state = 0;
					break;

				default:
					return;
				}
				resumeMusic();
				return;

			case 1:
				soundFlag = soundEnabled;
				pauseState = 1;
				return;

			case 2:
				pauseState = 2;
				infoPanel = new TextPager(20, 30, screenWidth - 40, screenHeight - 60);
				infoPanel.setMargins(25, 25, 10, 10);
				infoPanel.setFrame(448, 12, 12);
				panelText = ((TextResource)resources.getResource(55)).texts[15];
				infoPanel.setTextPaged(panelText, 1, 449);
				return;

			case 3:
				String s = ((TextResource)resources.getResource(55)).texts[19];
				dialogPanel.setText(s, 1, 449);
				pauseState = 3;
				return;

			default:
				return;
			}

		case 2:
		case 20:
			switch(screen)
			{
			case 0:
				stagePhase = gameCore.savedState;
				break;

			case 1:
				mapView.state = 0;
				break;

			case 2:
				statsView.state = 0;
				break;

			default:
				return;
			}
			resumeMusic();
			break;

		case 3:
		case 12:
			pauseCursor--;
			// Wraps from the top entry to the last; for example, 0 moves to 3.
			if(pauseCursor < 0)
			{
				pauseCursor = 3;
				return;
			}
			break;

		case 4:
		case 18:
			pauseCursor++;
			if(pauseCursor > 3)
			{
				pauseCursor = 0;
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Any direction key toggles the setting and applies it at once.
	 */
	private void handlePauseSoundKey()
	{
		switch(pressedKey)
		{
		case 2:
		case 20:
			pauseState = 0;
			return;

		case 3:
		case 4:
		case 12:
		case 18:
			soundFlag = !soundFlag;
			setSound(soundFlag);
			break;

		default:
			break;
		}
	}

	/**
	 * Closing help drops the panel and text built when it was opened.
	 */
	private void handlePauseHelpKey()
	{
		switch(pressedKey)
		{
		case 2:
		case 20:
			pauseState = 0;
			infoPanel = null;
			panelText = null;
			return;

		case 3:
		case 12:
			infoPanel.scrollUp();
			return;

		case 4:
		case 18:
			infoPanel.nextPage();
			break;

		default:
			break;
		}
	}

	/**
	 * On the stage without the overlay, tiles are recalculated and the whole game is saved. During
	 * the overlay, or on the map and stats screens, only the time is stored. Then the menu opens
	 * on the main list.
	 */
	private void handleQuitConfirmKey(int screen)
	{
		switch(pressedKey)
		{
		case 1:
			if(screen == 0)
			{
				if(!overlayActive)
				{
					gameCore.recalcTiles();
					store.save();
				} else
				{
					store.saveTime(timeLeft);
				}
			} else
			{
				store.saveTime(timeLeft);
			}
			returnToStartMenu = false;
			changeState(8);
			return;

		case 2:
		case 20:
			pauseState = 0;
			break;

		default:
			break;
		}
	}

	public final void paintPauseScreen(Graphics graphics)
	{
		switch(pauseState)
		{
		case 0:
			paintPauseMenu(graphics);
			return;

		case 1:
			paintPauseSound(graphics);
			return;

		case 2:
			paintPauseHelp(graphics);
			return;

		case 3:
			paintQuitConfirm(graphics);
			break;

		default:
			break;
		}
	}

	private void paintPauseMenu(Graphics graphics)
	{
		String s = ((TextResource)resources.getResource(55)).texts[13];
		String s1 = ((TextResource)resources.getResource(55)).texts[14];
		int lines = countParts(s) + 1;
		paintDialogFrame(graphics, lines + 1);
		int top = dialogTop(lines + 1);
		int fontHeight = Util.getFontHeight(445);
		graphics.setColor(16777215);
		Util.drawAligned(graphics, splitPart(s1, 0), screenWidth / 2, top, 17, 445);
		for(int line = 1; line < lines; line++)
		{
			int font = 445;
			if(pauseCursor == line - 1)
			{
				font = 446;
				graphics.setColor(16711680);
			} else
			{
				graphics.setColor(16777215);
			}
			Util.drawAligned(graphics, splitPart(s, line - 1), screenWidth / 2, top + (fontHeight + 6) * (line + 1), 17, font);
		}

	}

	private void paintPauseSound(Graphics graphics)
	{
		String s = ((TextResource)resources.getResource(55)).texts[4];
		String s1 = ((TextResource)resources.getResource(55)).texts[14];
		int lines = countParts(s) + 1;
		paintDialogFrame(graphics, lines + 1);
		int top = dialogTop(lines + 1);
		int fontHeight = Util.getFontHeight(445);
		graphics.setColor(16777215);
		Util.drawAligned(graphics, splitPart(s1, 1), screenWidth / 2, top, 17, 445);
		for(int line = 1; line < lines; line++)
		{
			int font = 445;
			// Row 1 (part 0 of text 4) is highlighted while sound is on, and row 2 (part 1) while
			// it is off.
			int selected = soundFlag ? 1 : 2;
			if(selected == line)
			{
				graphics.setColor(16711680);
				font = 446;
			} else
			{
				graphics.setColor(16777215);
			}
			Util.drawAligned(graphics, splitPart(s, line - 1), screenWidth / 2, top + (fontHeight + 6) * (line + 1), 17, font);
		}

	}

	private void paintPauseHelp(Graphics graphics)
	{
		infoPanel.paintScroll(graphics);
	}

	private void paintQuitConfirm(Graphics graphics)
	{
		paintPauseMenu(graphics);
		dialogPanel.paint(graphics, false, 0);
	}

	public final int randomRange(int first, int second)
	{
		if(first == second)
			return first;
		int high;
		int low;
		if(first > second)
		{
			high = first;
			low = second;
		} else
		{
			high = second;
			low = first;
		}
		// Maps a non-negative random value into the inclusive range low..high, for either argument
		// order. For example, randomRange(5, 3) takes the remainder mod 3, giving 0..2, then
		// adds 3, giving 3..5.
		return Math.abs(random.nextInt()) % (high - low + 1) - (0 - low);
	}

	// Direction code 0..7 from one point to another, -1 when both are the same
	public static int direction(int fromX, int fromY, int toX, int toY)
	{
		// Smaller y counts as up: up 0, down 1, left 2, right 3, up-right 4, down-right 5, up-left
		// 6, down-left 7.
		return fromX != toX ? toX > fromX ? fromY != toY ? toY > fromY ? 5 : 4 : 3 : fromY != toY ? toY > fromY ? 7 : 6 : 2
				: fromY != toY ? toY > fromY ? 1 : 0 : -1;
	}

	/**
	 * Tiles are 16 pixels. The position is set 4 pixels up and left of the tile centre, and
	 * targetPos is set to match it. Column 4, row 6 gives centre 72, 104 and position 68, 100.
	 */
	public final void placePlayer(int column, int row)
	{
		int x = column * 16 + 8;
		int y = row * 16 + 8;
		world.pos[0] = x - 4;
		world.pos[1] = y - 4;
		world.targetPos[0] = world.pos[0];
		world.targetPos[1] = world.pos[1];
	}

	public final void setFacing(int facingY, int facingX)
	{
		world.facingY = facingY;
		world.facingX = facingX;
	}

	/**
	 * Each time energy reaches 96, it drops by 96 and the cell flags and effects are cleared. For
	 * example, 90 plus 10 leaves 4.
	 */
	public final void addEnergy(int amount)
	{
		energy += amount;
		if(energy >= 96)
		{
			energy -= 96;
			clearCells();
		}
	}

	private void clearCells()
	{
		for(int i = 0; i < cellFlags.length; i++)
		{
			for(int j = 0; j < cellFlags[i].length; j++)
				cellFlags[i][j] = 0;

		}

		effects.removeAllElements();
	}

	// Returns 0 for a new entry, 1 for the second visit, 2 for any later visit
	public static int markVisit(Vector vector, int x, int y, int kind)
	{
		// Entries are 4 bytes: kind, x, y, visit count. A first call appends with count 1 and
		// returns 0, the second finds count 1, raises it and returns 1, and later calls return 2.
		for(int i = 0; i < vector.size(); i++)
		{
			byte[] entry;
			if((entry = (byte[])vector.elementAt(i))[0] == kind && entry[1] == x && entry[2] == y)
			{
				if(entry[3] == 1)
				{
					entry[3]++;
					return 1;
				}
				if(entry[3] > 1)
					return 2;
			}
		}

		byte[] entry = new byte[4];
		entry[0] = (byte)kind;
		entry[1] = (byte)x;
		entry[2] = (byte)y;
		entry[3] = 1;
		vector.addElement(entry);
		return 0;
	}

	/**
	 * Scale 1 gives x - y and (x + y) / 2 by arithmetic shift. Scale 16 gives (x - y) * 16 and (x
	 * + y) * 8, because shifts bind after plus and minus. For example, x 5, y 3 gives 2, 4 or 32,
	 * 64. Other scales leave out untouched.
	 */
	public static void computeRange(int[] out, int x, int y, int scale)
	{
		switch(scale)
		{
		case 1:
			out[0] = x - y;
			out[1] = x + y >> 1;
			return;

		case 16:
			out[0] = x - y << 4;
			out[1] = x + y << 3;
			return;

		default:
			return;
		}
	}

	/**
	 * Computes 2y + x and 2y - x, each shifted right by 5; for example, x 16, y 40 gives 96 >> 5 =
	 * 3 and 64 >> 5 = 2.
	 */
	public static void computeSplit(int[] out, int x, int y)
	{
		int doubled = y << 1;
		out[0] = doubled + x >> 5;
		out[1] = doubled - x >> 5;
		if(doubled + x < 0 && doubled + x - (doubled + x >> 5 << 5) != 0)
			out[0]--;
		if(doubled - x < 0 && doubled - x - (doubled - x >> 5 << 5) != 0)
			out[1]--;
	}

	// Number of '#'-separated parts in the text
	public static int countParts(String s)
	{
		// The count starts at 1, so "a#b#c" gives 3 and an empty string gives 1.
		int count = 1;
		for(int i = 0; i < s.length(); i++)
			if(s.charAt(i) == '#')
				count++;

		return count;
	}

	// Part of a '#'-separated text, or null when it is empty or missing
	public static String splitPart(String s, int index)
	{
		int start = -1;
		int separators = 0;
		int end = -1;
		if(index == 0)
			start = 0;
		// For "a#b#c" and index 1, the first '#' makes separators equal to 1, so start is 2; the
		// next '#' sets end to 3, giving "b". An index past the last part leaves both at -1, and
		// an empty part such as index 1 of "a##c" gives start equal to end; both return null.
		for(int i = 0; i < s.length(); i++)
		{
			if(s.charAt(i) == '#')
			{
				if(start != -1)
				{
					end = i;
					break;
				}
				if(++separators == index)
					start = i + 1;
			}
		}

		if(start != -1 && end == -1)
			end = s.length();
		if(start == end)
			return null;
		return s.substring(start, end);
	}

	/**
	 * Kind 0 takes names from labelsC and any other kind from labelsB. The four-row table is reset
	 * to zeros and the cursor is put on the first row; callers then fill it with setTrackCell.
	 */
	public final void setupTrack(int kind, int count)
	{
		rowCount = kind;
		track = null;
		track = newShortGrid(4, count);
		trackNames = null;
		trackNames = rowCount == 0 ? labelsC : labelsB;
		trackPos = 0;
		trackStep = 0;
		trackTick = 0;
		markIndex = -1;
		trackDone = false;
	}

	public final void setTrackCell(int row, int column, int value)
	{
		track[row][column] = (short)value;
	}

	/**
	 * Limits each pending change so value plus change stays within 0..max. Value 8, change +5 and
	 * max 10 give +2; value 3 and change -5 give -3.
	 */
	public final void clampTrack()
	{
		for(int i = 0; i < track[1].length; i++)
		{
			if(track[1][i] + track[2][i] > track[3][i])
				track[2][i] = (short)(track[3][i] - track[1][i]);
			if(track[1][i] + track[2][i] < 0)
				track[2][i] = (short)-track[1][i];
		}

	}

	/**
	 * Each call moves the current row's value one step toward its change and counts the steps in
	 * trackStep. When the step count equals the change, the next call moves to the next row, so a
	 * change of +2 takes three calls and a zero change takes one. It returns true once past the
	 * last row. Values are clamped to 0..max.
	 */
	public final boolean stepTrack()
	{
		trackTick++;
		if(trackPos > track[0].length - 1)
		{
			trackDone = true;
			return true;
		}
		if(track[2][trackPos] != trackStep)
		{
			if(track[2][trackPos] > trackStep)
			{
				track[1][trackPos]++;
				trackStep++;
			} else
			{
				track[1][trackPos]--;
				trackStep--;
			}
			if(track[1][trackPos] < 0)
				track[1][trackPos] = 0;
			if(track[1][trackPos] > track[3][trackPos])
				track[1][trackPos] = track[3][trackPos];
		} else
		{
			trackPos++;
			trackStep = 0;
			if(trackPos > track[0].length - 1)
			{
				trackDone = true;
				return true;
			}
		}
		trackDone = false;
		return false;
	}

	public final void drawTrack(Graphics graphics)
	{
		// One extra line for the done indicator, or three when the mark label and sprite are
		// shown.
		int lines = track[0].length + 1;
		if(markIndex > -1)
			lines = track[0].length + 3;
		int fontHeight = Util.getFontHeight(445);
		paintDialogFrame(graphics, lines);
		int top = dialogTop(lines);
		for(int row = 0; row < track[0].length; row++)
		{
			String name = trackNames[track[0][row]];
			String withColon = name + ":";
			String withValue = withColon + track[1][row];
			String withSlash = withValue + "/";
			String text = withSlash + track[3][row];
			int textWidth = Util.stringWidth(text, 445);
			int y = top + row * (6 + fontHeight);
			graphics.setColor(16777215);
			if(row == trackPos)
			{
				// The current row uses font 446 and an animated arrow chosen by the sign of its
				// change; other rows show their change in the plain font.
				Util.drawAligned(graphics, text, 5, top + row * (6 + fontHeight), 0, 446);
				if(trackPos >= track[0].length)
					continue;
				if(track[2][trackPos] > 0)
				{
					resources.drawSprite(graphics, 441, 18, trackTick, (screenWidth + textWidth) / 2 + 5, top + row * (6 + fontHeight) + fontHeight / 2);
					Util.drawAligned(graphics, "+" + track[2][trackPos], screenWidth - 5, y, 8, 446);
				} else
				if(track[2][trackPos] < 0)
				{
					resources.drawSprite(graphics, 441, 19, trackTick, (screenWidth + textWidth) / 2 + 5, top + row * (6 + fontHeight) + fontHeight / 2);
					Util.drawAligned(graphics, "" + track[2][trackPos], screenWidth - 5, y, 8, 446);
				} else
				{
					Util.drawAligned(graphics, "" + track[2][trackPos], screenWidth - 5, y, 8, 446);
				}
			} else
			{
				Util.drawAligned(graphics, text, 5, top + row * (6 + fontHeight), 0, 445);
				if(track[2][row] > 0)
					Util.drawAligned(graphics, "+" + track[2][row], screenWidth - 5, y, 8, 445);
				else
					Util.drawAligned(graphics, "" + track[2][row], screenWidth - 5, y, 8, 445);
			}
		}

		if(markIndex > -1)
		{
			String s = ((TextResource)resources.getResource(55)).texts[12];
			String label = splitPart(s, 3);
			Util.drawAligned(graphics, label, screenWidth - Util.stringWidth(label, 445) >> 1, top + track[0].length * (6 + fontHeight), 0, 445);
			resources.drawSprite(graphics, 452, markIndex, 0, screenWidth >> 1,
					top + (track[0].length + 1) * (6 + fontHeight) + resources.frameMetric(452, markIndex, 0, 3) / 2);
		}
		// The done indicator sits at the right edge, half its height above the bottom of the last
		// line.
		if(trackDone)
			resources.drawSprite(graphics, 441, 17, trackTick, screenWidth - resources.frameMetric(441, 17, 0, 2),
					top + lines * (6 + fontHeight) - resources.frameMetric(441, 17, 0, 3) / 2);
	}

	/**
	 * The box starts at zero size, and its width may grow to 20 pixels less than the screen.
	 */
	public final void resetBox()
	{
		boxMaxW = screenWidth - 20;
		boxW = 0;
		boxH = 0;
		boxPhase = 0;
		boxTick = 0;
	}

	// Grows the message box, then bounces it once; true when fully open
	public final boolean stepBox()
	{
		boolean open = false;
		switch(boxPhase)
		{
		// From zero the height goes 20, 40, 60, 80 over four calls, with the width growing 60 per
		// call up to boxMaxW. The fifth call shrinks it by 4 by 2 and the sixth restores it, so
		// the seventh call is the first to return true.
		case 0:
			if(boxH < 80)
			{
				boxH += 20;
				boxW += 60;
				if(boxW > boxMaxW)
					boxW = boxMaxW;
				if(boxH > 80)
					boxH = 80;
			} else
			{
				boxW -= 4;
				boxH -= 2;
				boxPhase = 1;
			}
			open = false;
			break;

		case 1:
			boxW += 4;
			boxH += 2;
			boxPhase = 2;
			open = false;
			break;

		case 2:
			open = true;
			break;

		default:
			break;
		}
		boxTick++;
		return open;
	}

	/**
	 * Draws the box centred horizontally with its centre 90 pixels above the bottom. Corner
	 * sprites appear once the height reaches 40, and frame 21 plays at the corners while boxTick
	 * is below its length. Text shows from phase 1, and the continue sprite shows in phase 2.
	 */
	public final void drawBox(Graphics graphics, String s)
	{
		int midX = screenWidth / 2;
		int midY = screenHeight - 50 - 40;
		graphics.setColor(14585933);
		graphics.fillRect(midX - boxW / 2, midY - boxH / 2, boxW, boxH);
		graphics.setColor(10289682);
		graphics.fillRect(midX - boxW / 2 + 1, midY - boxH / 2 + 1, boxW - 2, boxH - 2);
		if(boxH >= 40)
		{
			resources.drawSprite(graphics, 441, 20, 0, midX - boxW / 2, midY - boxH / 2);
			resources.drawSprite(graphics, 441, 20, 1, midX + boxW / 2, midY + boxH / 2);
		}
		if(boxTick < resources.getFrameLength(441, 21))
		{
			resources.drawSprite(graphics, 441, 21, boxTick, midX - boxW / 2, midY - boxH / 2);
			resources.drawSprite(graphics, 441, 21, boxTick, midX + boxW / 2, midY + boxH / 2);
		}
		if(boxPhase >= 1)
		{
			String[] lines;
			// The text block is lines * (fontHeight + 1) - 1 pixels tall, centred on midY; 3 lines
			// at font height 12 give 38, so top = midY - 19.
			int top = midY - ((lines = Util.wrapText(s, boxMaxW - 10, 445)).length * (Util.getFontHeight(445) + 1) - 1) / 2;
			graphics.setColor(16777215);
			for(int i = 0; i < lines.length; i++)
				Util.drawAligned(graphics, lines[i], screenWidth >> 1, top + (Util.getFontHeight(445) + 1) * i, 17, 445);

		}
		if(boxPhase == 2)
			resources.drawSprite(graphics, 441, 17, boxTick, screenWidth / 2, midY + boxH / 2 - 1);
	}

	/**
	 * A full-width frame of (fontHeight + 6) * lines + 6 pixels, centred vertically.
	 */
	public final void paintDialogFrame(Graphics graphics, int lines)
	{
		int frameHeight = (Util.getFontHeight(445) + 6) * lines + 6;
		paintFrame(graphics, 0, screenHeight - frameHeight >> 1, screenWidth, frameHeight, 451, 20, 20, true, true);
	}

	/**
	 * Centres (fontHeight + 6) * lines - 6 pixels, which puts the text 6 pixels below the top of
	 * paintDialogFrame's frame. Font 12, 3 lines and screen 320 give a frame top of 130 and a text
	 * top of 136.
	 */
	public final int dialogTop(int lines)
	{
		int textHeight = (Util.getFontHeight(445) + 6) * lines - 6;
		return screenHeight - textHeight >> 1;
	}

	/**
	 * Uses four lines when an icon or badge is given so the image fits under the message, centred
	 * one text row below it.
	 */
	public final void drawDialog(Graphics graphics, String s, int icon, int badge)
	{
		int lines = 1;
		if(icon != -1 || badge != -1)
			lines = 4;
		paintDialogFrame(graphics, lines);
		int top = dialogTop(lines);
		graphics.setColor(16777215);
		Util.drawAligned(graphics, s, screenWidth / 2, top, 17, 445);
		if(icon > -1)
			resources.drawSprite(graphics, 452, icon, 0, screenWidth >> 1, top + 6 + Util.getFontHeight(445) + resources.frameMetric(452, icon, 0, 3) / 2);
		if(badge > -1)
			resources.drawSprite(graphics, 453, badge, 0, screenWidth >> 1, top + 6 + Util.getFontHeight(445) + resources.frameMetric(453, badge, 0, 3) / 2);
	}

	/**
	 * Appends a two-short entry holding both values.
	 */
	public final void queueSpawn(int first, int second)
	{
		short[] entry = new short[2];
		entry[0] = (short)first;
		entry[1] = (short)second;
		spawnQueue.addElement(entry);
	}

	// The values from..to in shuffled order
	public final byte[] makeShuffle(int from, int to)
	{
		int length;
		byte[] values = new byte[length = to - from + 1];
		for(int i = 0; i < values.length; i++)
			values[i] = (byte)(from + i);

		// Each swap partner is drawn from the strictly later positions only (Sattolo's method), so
		// for two or more values the result is a single cycle and no value keeps its starting
		// place. Values must fit in a byte.
		for(int i = 0; i < length - 1; i++)
		{
			int other = randomRange(i + 1, length - 1);
			byte swap = values[other];
			values[other] = values[i];
			values[i] = swap;
		}

		return values;
	}

	/**
	 * The label is part key of text 5. Keys 0, 1, 3 and 5 sit 5 pixels from the left, and keys 2,
	 * 4, 6 and 7 sit 5 pixels from the right. Any other key draws at x 0. The text is centred
	 * vertically in the bottom bar.
	 */
	public final void drawTag(Graphics graphics, int key)
	{
		int x = 0;
		String[] texts = ((TextResource)resources.getResource(55)).texts;
		String label = splitPart(texts[5], key);
		switch(key)
		{
		case 0:
		case 1:
		case 3:
		case 5:
			x = 5;
			break;

		case 2:
		case 4:
		case 6:
		case 7:
			x = screenWidth - Util.stringWidth(label, 445) - 5;
			break;

		default:
			break;
		}
		int fontHeight = Util.getFontHeight(445);
		int offset = hudHeight - fontHeight >> 1;
		graphics.setColor(16777215);
		Util.drawAligned(graphics, label, x, screenHeight - hudHeight + offset, 0, 445);
	}

	/**
	 * Frames 0 and 1 are the end caps at x and x + length. Frame 2 is tiled under a clip from x to
	 * x + length, with one extra piece to cover any remainder, and the clip is then reset to the
	 * full screen.
	 */
	public final void drawRepeatedBar(Graphics graphics, int id, int anim, int x, int y, int length)
	{
		resources.drawSprite(graphics, id, anim, 0, x, y);
		resources.drawSprite(graphics, id, anim, 1, x + length, y);
		graphics.setClip(x, 0, length, screenHeight);
		int pieceWidth = resources.frameMetric(id, anim, 2, 2);
		int pieces = length / pieceWidth + 1;
		for(int i = 0; i < pieces; i++)
			resources.drawSprite(graphics, id, anim, 2, x + pieceWidth * i, y);

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void paintPanelBackground(Graphics graphics)
	{
		// The panel spans from the top bar down to above the dialog area and the bottom
		// bar.
		int panelHeight = screenHeight - topBarHeight - hudHeight - 60 - 2 - resources.frameMetric(438, 6, 1, 3);
		int top = topBarHeight;
		int pieceWidth = resources.frameMetric(438, 6, 0, 2);
		// Tiles the panel's top strip across the width, with one extra piece to cover any
		// remainder.
		int pieces = screenWidth / pieceWidth + 1;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, top, screenWidth, panelHeight);
		for(int i = 0; i < pieces; i++)
			resources.drawSprite(graphics, 438, 6, 0, i * pieceWidth, top);

	}

	public static byte[] newBytes(int size)
	{
		byte[] values = new byte[size];
		for(int i = 0; i < size; i++)
			values[i] = 0;

		return values;
	}

	public final byte[][] newByteGrid(int rowCount, int columnCount)
	{
		byte[][] values = new byte[rowCount][];
		for(int i = 0; i < rowCount; i++)
			values[i] = newBytes(columnCount);

		return values;
	}

	public static short[] newShortArray(int size)
	{
		short[] values = new short[size];
		for(int i = 0; i < size; i++)
			values[i] = 0;

		return values;
	}

	public final short[][] newShortGrid(int rowCount, int columnCount)
	{
		short[][] values = new short[rowCount][];
		for(int i = 0; i < rowCount; i++)
			values[i] = newShortArray(columnCount);

		return values;
	}

	public static int[] newInts(int size)
	{
		int[] values = new int[size];
		for(int i = 0; i < size; i++)
			values[i] = 0;

		return values;
	}

	private void setSound(boolean enabled)
	{
		setSoundEnabled(enabled);
	}

	/**
	 * Only records the track; resumeMusic starts it, which is why the init methods call both.
	 */
	private void setMusicTrack(int track)
	{
		musicTrack = (byte)track;
	}

	/**
	 * Music loops only while the canvas is not hidden.
	 */
	public final void resumeMusic()
	{
		if(!hidden)
			loopMusic(musicTrack);
	}

	public final void stopSounds()
	{
		stopMusic();
	}

	public static void paintFrame(Graphics graphics, int x, int y, int frameWidth, int frameHeight, int id, int cornerWidth, int cornerHeight, boolean fill,
			boolean border)
	{
		Util.drawFrame(graphics, x, y, frameWidth, frameHeight, id, cornerWidth, cornerHeight, fill, border);
	}

	/**
	 * Draws labelsD[index] on a bar 2 pixels wider than the text, with its bottom edge at bottom,
	 * and centres the text vertically in the bar's frame height.
	 */
	public final void drawLabelPair(Graphics graphics, int index, int bottom)
	{
		int frameHeight;
		int offset = ((frameHeight = resources.frameMetric(441, 23, 0, 3)) - Util.getFontHeight(449)) / 2;
		drawRepeatedBar(graphics, 441, 23, 10, bottom - frameHeight, Util.stringWidth(labelsD[index], 449) + 2);
		graphics.setColor(16777215);
		Util.drawAligned(graphics, labelsD[index], 11, bottom - frameHeight + offset, 0, 449);
	}
}
