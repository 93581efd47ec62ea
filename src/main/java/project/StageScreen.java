/*
 * Runs one stage of the game. enterStage loads the stage's layered cell grid, restores saved cell
 * state or marks the stage visited, places the current slot's enemies, builds the walkability grid
 * and camera limits, and exitStage drops those references again. Each frame the host calls
 * handleInput, updateState and paint, and all three branch on game.stagePhase and on
 * game.overlayActive, which selects cutscene handling. Events run through activeUnit first and
 * then through the game.items queue, which is refilled from the current slot's half of game.units.
 * enterStage must run before the other public methods, because they read level, mapSize, camera,
 * commandStack or textLines, and enterStage sets them.
 */
package project;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import framework.AppCanvas;
import framework.ResourceLoader;
import framework.Stage;
import framework.TextResource;
import framework.Tile;
import framework.Util;

/**
 * 关卡场景画面。
 * 管理场景事件流程、单位交互、摄像机控制及 HUD 渲染。
 */
public final class StageScreen {
    // --- 地图尺寸与等距视图缓冲区 ---
    private int mapPixelWidth;          // 地图总像素宽度（等距）
    /**
     * Computed in enterStage as 8 * (rows + cols), half of mapPixelWidth, so a 20 by 20 map gives
     * 640 by 320.
     */
    private int mapPixelHeight;         // 地图总像素高度（等距）
    /**
     * Built by Util.createBounds from the screen size and the isometric map size; drawTerrain
     * reads element 7 after Util.clampScroll to offset tiles vertically against camera[1].
     */
    private int[] viewBuffer;           // 当前视口区域（裁剪坐标）
    /**
     * Created from viewBuffer with a 32 by 16 diamond in enterStage and handed to
     * Util.drawDiamondTiles every frame; it is rebuilt only when a stage is entered.
     */
    private Object[] tileBuffer;        // 背景地砖缓冲区

    /**
     * Both references are captured when this object is created, so a later reassignment of
     * game.resources is not seen through painter.
     */
    private GameScreen2 game = AppCanvas.getProjectData();
    private ResourceLoader painter = game.resources;

    // --- 关卡数据 ---
    public Stage level;
    /**
     * Set in enterStage: panelY is fixed at 60, panelHeight is the screen height less 120, and
     * panelWidth is three quarters of the screen width, so a 240 by 320 screen gives a 180 by 200
     * text panel.
     */
    public int panelY, panelHeight, panelWidth;

    // --- 光标与选择状态 ---
    public int cursor;
    /**
     * Selects the info page (0 text, 1 owned items, 2 stats) and wraps within 0..2 in
     * handleSubMenu.
     */
    public int subMenuIndex;

    // --- 滚动与文本显示 ---
    private int scrollPos;
    /**
     * Page 0 sets this to textLines.size() - visibleLines, so it goes negative when all lines fit;
     * handleSubMenu then keeps scrollPos at 0.
     */
    private int scrollMax;
    /**
     * Number of text rows that fit in panelHeight at the 445 font height plus 2 pixels of spacing.
     */
    private int visibleLines;
    private Vector textLines;

    // --- 单位选择状态 ---
    public int selectedIndex;
    /**
     * Set by beginMove; advanceMove steps its frame until the animation length is reached.
     */
    public DrawableCell movingUnit;
    /**
     * Passed to GameScreen2.markVisit when the move animation finishes, to count repeat visits.
     */
    public int targetCol, targetRow, targetDir;
    /**
     * The enemy marker under command; its state is 1 and its timer runs while it is selected, and
     * both return to 0 when the menu or result screen is closed.
     */
    public Marker selectedUnit;

    // --- 菜单栈 ---
    private Vector commandStack;

    // --- 当前关卡索引 ---
    private int stageIndex;
    /**
     * Read after each idle update: 0 means nothing to do, and 1 to 4 make applyPendingAction
     * switch the game to state 20, 30, 40 or 8.
     */
    public int pendingAction;

    // --- 地图数据 ---
    public int[] mapSize;               // {row, col}
    /**
     * Both values are count times 16, the cell size in isometric pixels.
     */
    public int[] mapPixelSize;          // {width, height} 等距像素
    /**
     * Indexed [col][row]; buildWalkable only writes 1s into it.
     */
    public byte[][] walkable;           // 碰撞网格

    // --- 摄像机 ---
    public int[] camera;                // {x, y} 视口左上角世界坐标等距
    /**
     * Set by computeCameraBounds; clampCamera compares camera[0] with cameraMinX and with
     * cameraMaxX minus the screen width.
     */
    public int cameraMinX, cameraMaxX;
    public int cameraMinY, cameraMaxY;

    // --- 动画计时 ---
    private int idleTicks;              // 空闲帧计数器

    // --- 重绘标志 ---
    public int refreshNeeded;           // 全局重绘标志
    /**
     * Set to 0 in enterStage and by resetRefresh.
     */
    public int refreshStep;             // 全局重绘帧计数器

    // --- 事件执行 ---
    public ActionGroup activeUnit;       // 当前行动的单位

    // --- HUD 布局 ---
    private int menuTopY;               // 菜单常规态起始 Y
    /**
     * Both tops centre a 120-pixel block vertically, which is three 40-pixel rows on page 1 or six
     * 20-pixel rows on page 2.
     */
    private int submenuTopY;            // 子菜单态起始 Y
    /**
     * Count of non-zero flagBytes entries; page 1 lists these before the wear items, so the wear
     * rows start at scrollPos - ownedCountB.
     */
    private int ownedCountB;            // B 类拥有部件数
    private int ownedCountA;            // A 类拥有部件数
    /**
     * Written by pause from the phase in force when the pause board opened.
     */
    public int savedState;              // 进入阶段 6 前保存的阶段
    /**
     * Index, among the enabled entries of the top command menu, of the first of three visible
     * entries.
     */
    private int commandScroll;          // 指令列表滚动偏移

    /**
     * 进入关卡，初始化地图数据、单位位置和摄像机。
     */
    public final void enterStage(int stage) {
        // Any exception thrown during setup is printed and the rest of the setup is skipped, so
        // the fields keep whatever they had been assigned up to that point.
        try {
            panelWidth = game.screenWidth * 3 / 4;
            // panelY is assigned inside the expression; 60 pixels are reserved at the top and at
            // the bottom.
            panelHeight = (game.screenHeight - (panelY = 60) * 2);

            stageIndex = stage;
            refreshNeeded = 0;
            // Stage resources start at id 1, so stage 0 loads resource 1.
            level = (Stage) painter.getResource(1 + stage);

            mapSize = new int[2];
            // level.cells is indexed [layer][row][col]; layer 0 holds ground tiles and layer 1
            // holds objects cast to Cell.
            mapSize[0] = level.cells[0].length;       // row count
            mapSize[1] = level.cells[0][0].length;     // col count

            mapPixelSize = new int[2];
            mapPixelSize[0] = mapSize[0] * 16;         // width in isometric pixels
            mapPixelSize[1] = mapSize[1] * 16;         // height in isometric pixels

            // Saved cell state is restored first, so placeUnits puts enemies only into cells still
            // empty afterwards; resetTileFlags then sets type 0 on hint cells, and buildWalkable,
            // which runs later, reads that type.
            applyStageTiles(stage);
            placeUnits(stage);
            resetTileFlags();

            // The arguments are given as (cols, rows), so the grid is indexed [col][row], unlike
            // level.cells.
            walkable = game.newByteGrid(mapSize[1], mapSize[0]);  // [col][row]
            buildWalkable();

            camera = GameScreen2.newInts(2);   // {x, y} upper-left corner
            commandStack = new Vector();
            // The stage index picks the event group from game.tileSet; the group then takes part
            // in processQueue, updateIdle, confirmAction and paint.
            loadActiveUnit(game, stage);
            // Needs mapSize, which is set above, for the vertical limit.
            computeCameraBounds();
            textLines = new Vector();
            // For example a 200-pixel panel and a 14-pixel font give 200 / 16 = 12 visible lines.
            visibleLines = panelHeight / (Util.getFontHeight(445) + 2);
            pendingAction = 0;
            refreshNeeded = (refreshStep = 0);
            cursor = (selectedIndex = 0);
            selectedUnit = null;
            scrollPos = (scrollMax = (subMenuIndex = 0));
            idleTicks = 0;

            // An isometric diamond map is 16 pixels wide and 8 high per cell along each axis, so a
            // 20 by 20 map spans 640 by 320 pixels.
            mapPixelWidth = 16 * (mapSize[0] + mapSize[1]);       // 等距横向
            mapPixelHeight = 8 * (mapSize[0] + mapSize[1]);       // 等距纵向
            viewBuffer = Util.createBounds(0, 0, game.screenWidth,
                    game.screenHeight, mapPixelWidth, mapPixelHeight);
            tileBuffer = Util.createDiamondBackground(32, 16, viewBuffer);

            // The same value is kept twice because drawSummary uses menuTopY for the stats page
            // and submenuTopY for the items page.
            menuTopY = (game.screenHeight - 120) / 2;
            submenuTopY = (game.screenHeight - 120) / 2;
            ownedCountA = (ownedCountB = 0);
            commandScroll = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 退出关卡，释放关卡资源。
     */
    public final void exitStage() {
        // Must follow enterStage and run only once per entry, because commandStack is emptied
        // before it is nulled.
        level = null;
        mapSize = (int[]) null;
        walkable = (byte[][]) null;
        mapPixelSize = (int[]) null;
        camera = (int[]) null;
        commandStack.removeAllElements();
        commandStack = (Vector) null;
        activeUnit = null;
        textLines = null;
        viewBuffer = (int[]) null;
        tileBuffer = null;
    }

    /**
     * Only stages 0 and 9 are affected: an object cell whose y is in 100..199 and whose
     * game.hintFlags[y - 100] is 0 gets type 0. For example y = 103 with hintFlags[3] == 0 resets
     * the type, which lets buildWalkable mark that cell.
     */
    private void resetTileFlags() {
        if (stageIndex == 0 || stageIndex == 9) {
            for (int k = 0; k < mapSize[0]; k++) {
                for (int j = 0; j < mapSize[1]; j++) {
                    if (level.cells[1][k][j] != null && ((Cell) level.cells[1][k][j]).y >= 100
                            && ((Cell) level.cells[1][k][j]).y < 200
                            && game.hintFlags[((Cell) level.cells[1][k][j]).y - 100] == 0) {
                        ((Cell) level.cells[1][k][j]).type = 0;
                    }
                }
            }
        }
    }

    /**
     * Performs one event step without moving the player. Nothing runs while game.dirty or
     * game.stageSwitched is set, but both flags are cleared and refreshNeeded is set in every
     * case. activeUnit's event takes priority; otherwise the items queue is refilled only when it
     * is empty, and its head is completed and dropped once its currentEvent becomes -1.
     */
    private void processQueue() {
        int k;
        if (!game.dirty && !game.stageSwitched) {
            // selectNext runs before currentEvent is read, so the test sees the value that
            // selectNext leaves.
            activeUnit.selectNext();
            if (activeUnit.currentEvent != -1) {
                activeUnit.completeCurrent();
            } else {
                if (game.items.size() == 0) {
                    // Slot 1 draws on units[0 .. unitSplit) and any other slot on units[unitSplit
                    // .. unitTotal); only units whose selectNext returns other than -1 are queued.
                    if (game.selectedSlot == 1) {
                        for (k = 0; k < game.unitSplit; k++) {
                            if (game.units[k].selectNext() != -1) {
                                game.items.addElement(game.units[k]);
                            }
                        }
                    } else {
                        for (k = game.unitSplit; k < game.unitTotal; k++) {
                            if (game.units[k].selectNext() != -1) {
                                game.items.addElement(game.units[k]);
                            }
                        }
                    }
                }
                if (game.items.size() > 0) {
                    // Only the head of the queue advances per call, so queued units run one after
                    // another in the order they were added.
                    ActionGroup mediaEvent = (ActionGroup) game.items.elementAt(0);
                    mediaEvent.completeCurrent();
                    if (mediaEvent.currentEvent == -1) {
                        game.items.removeElementAt(0);
                    }
                }
            }
        }
        // The flags are cleared even when the step was skipped, so a skip lasts only one call.
        refreshNeeded = 1;
        game.dirty = false;
        game.stageSwitched = false;
    }

    /**
     * 推进一次事件处理并更新摄像机。
     */
    public final void advanceTurn() {
        // The camera update is forced after the event step, so the view follows any movement the
        // event made.
        processQueue();
        updateCamera(true);
    }

    /**
     * 从存档读取事件组后，将各单位的当前事件恢复到其索引位置，并更新摄像机。
     */
    public final void syncUnits() {
        int n;
        new StringBuffer().append("loadIndex=").append(game.store.byteIdx).toString();
        // Restores activeUnit from game.store, then jumps each current event to its own stored
        // index, so a loaded event resumes at the step it had reached.
        game.store.readGroup(activeUnit);
        if (activeUnit.currentEvent != -1) {
            EventRunner mediaEvent = activeUnit.getEvent(activeUnit.currentEvent);
            mediaEvent.jumpTo(mediaEvent.index);
        }
        // The same slot split as processQueue decides which units are resynchronised.
        if (game.selectedSlot == 1) {
            for (n = 0; n < game.unitSplit; n++) {
                if (game.units[n].currentEvent != -1) {
                    EventRunner mediaEvent = game.units[n].getEvent(game.units[n].currentEvent);
                    mediaEvent.jumpTo(mediaEvent.index);
                }
            }
        } else {
            for (n = game.unitSplit; n < game.unitTotal; n++) {
                if (game.units[n].currentEvent != -1) {
                    EventRunner mediaEvent = game.units[n].getEvent(game.units[n].currentEvent);
                    mediaEvent.jumpTo(mediaEvent.index);
                }
            }
        }
        // Ends like processQueue by clearing the dirty and switch flags, then forces the camera
        // onto the player.
        refreshNeeded = 1;
        game.dirty = false;
        game.stageSwitched = false;
        updateCamera(true);
    }

    /**
     * 关卡已访问过时，从保存的数据恢复各格子状态；否则将其标记为已访问。
     */
    private void applyStageTiles(int stage) {
        // Each Cell.load returns the next read position in game.fogMap[stage], so the cells must
        // be visited in the same row-major order that recalcTiles uses when saving; adding or
        // removing a non-null cell between save and load shifts every later cell.
        int index = 0;
        if (game.visited[stage] == 1) {
            Tile[][] cells = level.cells[1];
            for (int k = 0; k < cells.length; k++) {
                for (int j = 0; j < cells[k].length; j++) {
                    if (cells[k][j] != null) {
                        index = ((Cell) cells[k][j]).load(game, game.fogMap[stage], index);
                    }
                }
            }
        } else {
            // The first visit only sets the flag; recalcTiles later writes the state that the next
            // entry reads back.
            game.visited[stage] = 1;
        }
    }

    /**
     * 将属于该关卡的单位放入其所在的空格子。
     */
    private void placeUnits(int stage) {
        // Each game.stageTable[slot] row holds {stage, row, col, facing}; enemy k goes to its row
        // and column only when the row names this stage and the object cell there is still null.
        for (int k = 0; k < game.stageTable[game.selectedSlot].length; k++) {
            if (game.stageTable[game.selectedSlot][k][0] == stage
                    && level.cells[1][game.stageTable[game.selectedSlot][k][1]][game.stageTable[game.selectedSlot][k][2]] == null) {
                level.cells[1][game.stageTable[game.selectedSlot][k][1]][game.stageTable[game.selectedSlot][k][2]] = game.enemies[k];
            }
        }
    }

    /**
     * 将关卡各格子的状态写回游戏数据。
     */
    public final void recalcTiles() {
        // Writes state in the same row-major order that applyStageTiles reads, threading the write
        // position through each Cell.save.
        int k = 0;
        Tile[][] cells = level.cells[1];
        for (int j = 0; j < cells.length; j++) {
            for (int i = 0; i < cells[j].length; i++) {
                if (cells[j][i] != null) {
                    k = ((Cell) cells[j][i]).save(game, game.fogMap[stageIndex], k);
                }
            }
        }
    }

    private void computeCameraBounds() {
        // The shift binds more loosely than minus, so this is -((p1 - p0) * 16); for example pathA
        // row {2, 5, 10, 4} gives cameraMinX -48 and cameraMaxX (10 - 4 + 2) * 16 = 128.
        cameraMinX = -(game.pathA[game.stageNo][1] - game.pathA[game.stageNo][0] << 4);
        cameraMaxX = (game.pathA[game.stageNo][2] - game.pathA[game.stageNo][3] + 2 << 4);
        cameraMinY = -80;
        // Half the isometric height, which is 8 pixels per cell, so a 20 by 20 map allows camera y
        // up to 320.
        cameraMaxY = (mapSize[0] + mapSize[1]) * 16 / 2;
    }

    /**
     * Marks a cell with 1 when either layer qualifies: pass 0 accepts an empty ground cell or one
     * whose value 0 is 1 or 2, and pass 1 accepts an object cell of type 0. A cell that fails both
     * passes keeps whatever value it already had.
     */
    private void buildWalkable() {
        for (int i = 0; i < 2; i++) {
            for (int col = 0; col < mapSize[1]; col++) {
                for (int row = 0; row < mapSize[0]; row++) {
                    if (i == 0) {
                        // 底层：空格子或取值为 1、2 的格子会被标记
                        if (level.cells[i][row][col] != null
                                && level.cells[i][row][col].getValue(0) != 1
                                && level.cells[i][row][col].getValue(0) != 2) {
                            continue;
                        }
                    } else {
                        if (level.cells[i][row][col] == null
                                || ((Cell) level.cells[i][row][col]).type != 0) {
                            continue;
                        }
                    }
                    walkable[col][row] = 1;
                }
            }
        }
    }

    /**
     * The parameter shadows the field of the same name; enterStage passes the same stage number.
     */
    private void loadActiveUnit(GameScreen2 gameCanvas, int stageIndex) {
        activeUnit = gameCanvas.tileSet.getGroup(stageIndex);
    }

    /**
     * 处理关卡画面的输入。
     */
    public final void handleInput() {
        // With the cheat enabled, key 10 toggles firstRun, which switches the halving of repeated
        // gains in handleCommand and advanceMove on or off.
        if (game.pressedKey == 10 && game.cheatEnabled) {
            game.firstRun = !game.firstRun;
            new StringBuffer().append("").append(!game.firstRun).toString();
        }
        // Input is dispatched by stagePhase: 0 is free play or events, 1 is equipment, 2 is the info
        // pages, 3 is the command menu, 4 is the result track, 5 is the move animation, and 6 is
        // the preview board.
        if (!game.overlayActive) {
            switch (game.stagePhase) {
                case 0:
                    confirmAction();
                    return;
                case 1:
                    handleMainMenu();
                    return;
                case 2:
                    handleSubMenu();
                    return;
                case 3:
                    handleCommand();
                    return;
                case 4:
                    handleCancel();
                    return;
                case 5:
                    handleMoving();
                    return;
                case 6:
                    game.handlePauseKey(0);
                    break;
            }
            return;
        }
        // While an overlay is active only phase 0, which handles cutscene keys, and phase 6, which
        // handles pause keys, react to input.
        switch (game.stagePhase) {
            case 0:
                game.handleCutsceneKey();
                return;
            case 6:
                game.handlePauseKey(0);
                break;
        }
    }

    /**
     * A key goes to activeUnit's current event first, then to the head of the items queue, and
     * only when neither is running to the player's world object, so running events block free
     * play.
     */
    private void confirmAction() {
        if (activeUnit.currentEvent != -1) {
            activeUnit.advanceCurrent();
            return;
        }
        if (game.items.size() > 0) {
            ActionGroup mediaEvent = (ActionGroup) game.items.elementAt(0);
            mediaEvent.advanceCurrent();
            return;
        }
        game.world.handleInput();
    }

    /**
     * The cursor picks one of three rows (head, leg, hand). Keys 5/14 and 6/16 step the part on
     * that row, and keys 2/20 commit the chosen frames, return to phase 0 and call addEnergy(1),
     * which advances the clock shown by drawClock.
     */
    private void handleMainMenu() {
        switch (game.pressedKey) {
            case 2:
            case 20:
                game.world.setTorsoFrame(game.world.headIndex);
                game.world.setBootFrame(game.world.legIndex);
                game.world.setGloveFrame(game.world.armIndex);
                game.stagePhase = 0;
                game.addEnergy(1);
                break;
            case 3:
            case 12:
                // The cursor wraps, so stepping back from row 0 lands on row 2.
                cursor--;
                if (cursor < 0) {
                    cursor = 2;
                    return;
                }
                break;
            case 4:
            case 18:
                cursor++;
                if (cursor > 2) {
                    cursor = 0;
                    return;
                }
                break;
            case 5:
            case 14:
                switch (cursor) {
                    case 0:
                        game.world.prevHead();
                        return;
                    case 1:
                        game.world.prevLeg();
                        return;
                    case 2:
                        game.world.prevHand();
                        break;
                }
                return;
            case 6:
            case 16:
                switch (cursor) {
                    case 0:
                        game.world.nextHead();
                        return;
                    case 1:
                        game.world.nextLeg();
                        return;
                    case 2:
                        game.world.nextHand();
                        break;
                }
                return;
        }
    }

    /**
     * The first switch changes the page and the second scrolls; no key appears in both, so one
     * press either changes the page or scrolls.
     */
    private void handleSubMenu() {
        switch (game.pressedKey) {
            case 2:
            case 20:
                game.stagePhase = 0;
                break;
            case 5:
            case 14:
                subMenuIndex--;
                // A page change resets the scroll and recomputes scrollMax for the new page.
                scrollPos = 0;
                if (subMenuIndex < 0) {
                    subMenuIndex = 2;
                }
                updateScrollLimit();
                break;
            case 6:
            case 16:
                subMenuIndex++;
                scrollPos = 0;
                if (subMenuIndex > 2) {
                    subMenuIndex = 0;
                }
                updateScrollLimit();
                break;
        }
        switch (game.pressedKey) {
            case 3:
            case 12:
                scrollPos--;
                if (scrollPos < 0) {
                    scrollPos = 0;
                    return;
                }
                break;
            case 4:
            case 18:
                scrollPos++;
                if (scrollPos > scrollMax) {
                    // When scrollMax is negative, for example 8 lines with 12 visible gives -4,
                    // scrollPos falls back to 0 instead of going negative.
                    scrollPos = (scrollMax < 0 ? 0 : scrollMax);
                    return;
                }
                break;
        }
    }

    /**
     * Page 0 rebuilds textLines. Page 1 counts the owned entries and shows three at a time, so 1
     * flag and 4 wear items give 5 - 3 = 2, never below 0. Page 2 counts strengths, labelsC minus
     * the selected slot, and 3 header rows, less 6 visible rows; 6 strengths and 4 labels give 6 +
     * 3 + 3 - 6 = 6.
     */
    private void updateScrollLimit() {
        switch (subMenuIndex) {
            case 0:
                buildTextLines();
                scrollMax = textLines.size() - visibleLines;
                break;
            case 1:
                ownedCountA = 0;
                ownedCountB = 0;
                int k = 0;
                while (k < game.world.wear.length) {
                    if (game.world.wear[k] != 0) {
                        ownedCountA++;
                    }
                    k++;
                }
                k = 0;
                while (k < game.world.flagBytes.length) {
                    if (game.world.flagBytes[k] != 0) {
                        ownedCountB++;
                    }
                    k++;
                }
                scrollMax = (ownedCountB + ownedCountA - 3);
                if (scrollMax < 0) {
                    scrollMax = 0;
                    break;
                }
                break;
            case 2:
                scrollMax = game.world.strengths.length + (game.labelsC.length - 1) + 3 - 6;
                break;
        }
    }

    private void handleCommand() {
        // The top of commandStack is the menu on screen; its origin tells which it is: 0 is the
        // root with two entries, 1 is the kindA list and 2 is the wear-item list.
        BitRing menuClass = (BitRing) commandStack.elementAt(commandStack.size() - 1);
        switch (game.pressedKey) {
            case 1:
            case 7:
            case 15:
                switch (menuClass.origin) {
                    case 0:
                        switch (menuClass.cursor) {
                            case 0:
                                // Root entry 0 opens the kindA list; its origin of 1 is what the
                                // confirm branch below uses to find the column.
                                BitRing ringB = new BitRing(game.kindA, 0, 1);
                                commandStack.addElement(ringB);
                                commandScroll = 0;
                                return;
                            case 1:
                                commandScroll = 0;
                                // Root entry 1 builds the wear list with empty items disabled,
                                // moves its cursor to a free entry, and pushes it only when at
                                // least one wear count is positive.
                                BitRing ringA = new BitRing(game.kindB, 0, 2);
                                boolean allEmpty = true;
                                for (int k = 0; k < game.world.wear.length; k++) {
                                    if (game.world.wear[k] > 0) {
                                        allEmpty = false;
                                    } else {
                                        ringA.disable(k);
                                    }
                                }
                                ringA.jumpToClearAdvance();
                                if (!allEmpty) {
                                    commandStack.addElement(ringA);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 1:
                    case 2:
                        // The column is (origin - 1) * kindA + cursor, so wear entries follow the
                        // kindA entries; with kindA 4, origin 2 and cursor 1 give column 5.
                        game.allocTrackBuffers(1);
                        game.cellHeights[0] = (short) getTileValue(selectedIndex,
                                (menuClass.origin - 1) * game.kindA + menuClass.cursor);
                        game.setupTrack(0, 1);
                        // With firstRun set, the per-column use count in cellFlags is read before
                        // it is incremented: 0 gives the full spawnPos gain, 1 halves it and 2
                        // gives 0, so a base gain of 10 yields 10, 5 and then 0.
                        if (game.firstRun) {
                            if (game.cellFlags[selectedIndex][(menuClass.origin - 1) * game.kindA + menuClass.cursor] == 1) {
                                game.cellHeights[0] /= 2;
                            } else if (game.cellFlags[selectedIndex][(menuClass.origin - 1) * game.kindA + menuClass.cursor] > 1) {
                                game.cellHeights[0] = 0;
                            }
                        }
                        // The count is capped at 2, which is enough to mark the zero-gain case.
                        game.cellFlags[selectedIndex][(menuClass.origin - 1) * game.kindA + menuClass.cursor]++;
                        if (game.cellFlags[selectedIndex][(menuClass.origin - 1) * game.kindA + menuClass.cursor] > 2) {
                            game.cellFlags[selectedIndex][(menuClass.origin - 1) * game.kindA + menuClass.cursor] = 2;
                        }
                        // The track row holds the unit index, the stat before the gain, the gain
                        // and a cap of 100; addStat runs only after this, so column 1 keeps the
                        // value from before the gain.
                        game.setTrackCell(0, 0, selectedIndex);
                        game.setTrackCell(1, 0, game.world.stats[selectedIndex]);
                        game.setTrackCell(2, 0, game.cellHeights[0]);
                        game.setTrackCell(3, 0, 100);
                        game.clampTrack();
                        game.world.addStat(selectedIndex, game.cellHeights[0]);
                        // The result track is shown in phase 4 with rowCount 0, which is a single
                        // row.
                        game.stagePhase = 4;
                        game.rowCount = 0;
                        game.addEnergy(1);
                        // Using a wear item consumes one of it, while using the kindA list resets
                        // world selection 2 instead.
                        if (menuClass.origin == 2) {
                            game.world.wear[menuClass.cursor]--;
                        }
                        if (menuClass.origin == 1) {
                            game.world.resetSelection(2);
                        }
                        break;
                }
                return;
            case 2:
            case 20:
                // Back from the root menu returns to free play and releases the selected unit; the
                // root is popped as well, leaving an empty stack until selectUnit rebuilds it.
                if (commandStack.size() == 1) {
                    game.stagePhase = 0;
                    if (selectedUnit != null) {
                        selectedUnit.state = 0;
                        selectedUnit.timer = 0;
                        selectedUnit = null;
                    }
                }
                commandStack.removeElementAt(commandStack.size() - 1);
                return;
            case 3:
            case 12:
                // Three enabled entries are visible. If the cursor moves above the window, the
                // window moves up to it, and if it wrapped to the last entry the window shows the
                // last three, so 5 enabled entries wrapped to index 4 give commandScroll 2.
                menuClass.previous();
                if (menuClass.countFreeBeforeCursor() < commandScroll) {
                    commandScroll = menuClass.countFreeBeforeCursor();
                }
                if (menuClass.countFreeBeforeCursor() == menuClass.countFree() - 1) {
                    commandScroll = (menuClass.countFree() - 3 < 0 ? 0
                            : menuClass.countFree() - 3);
                    return;
                }
                break;
            case 4:
            case 18:
                menuClass.next();
                // If the cursor moves below the window, the window is scrolled so the cursor is
                // its last row (scroll 0 with the cursor on 3 gives 1), and wrapping to the first
                // entry resets the window to 0.
                if (menuClass.countFreeBeforeCursor() > commandScroll + 3 - 1) {
                    commandScroll = menuClass.countFreeBeforeCursor() - 3 + 1;
                }
                if (menuClass.countFreeBeforeCursor() == 0) {
                    commandScroll = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Closes the result screen. While the track is still animating only keys 2/20 close it; once
     * game.trackDone is set keys 7/15 close it as well. Closing clears awardedWear to -1 and
     * releases the selected unit.
     */
    private void handleCancel() {
        if (game.trackDone) {
            switch (game.pressedKey) {
                case 2:
                case 7:
                case 15:
                case 20:
                    game.stagePhase = 0;
                    game.awardedWear = -1;
                    if (selectedUnit != null) {
                        selectedUnit.state = 0;
                        selectedUnit.timer = 0;
                        selectedUnit = null;
                    }
                    return;
                default:
                    return;
            }
        } else {
            switch (game.pressedKey) {
                case 2:
                case 20:
                    game.stagePhase = 0;
                    game.awardedWear = -1;
                    if (selectedUnit != null) {
                        selectedUnit.state = 0;
                        selectedUnit.timer = 0;
                        selectedUnit = null;
                    }
                    return;
            }
        }
    }

    private void handleMoving() {
        switch (game.pressedKey) {
            case 1:
                // Setting the frame to the full length makes the next advanceMove increment pass
                // length - 1, so the move finishes on the next update.
                movingUnit.frame = painter.getAnimationLength(movingUnit);
                return;
            case 2:
            case 20:
                // pause stores phase 5 in savedState, so the move animation continues when the
                // pause board closes.
                pause();
                break;
        }
    }

    /**
     * handleCommand passes the unit index as row and the menu column as col into game.spawnPos.
     */
    private int getTileValue(int row, int col) {
        return game.spawnPos[row][col];
    }

    /**
     * 处理关卡画面的状态更新。
     */
    public final void updateState() {
        // Phases 1 to 3 wait for input only; phase 4 ticks the result animation and phase 5 the
        // move animation. With an overlay active, only phase 0 advances the cutscene.
        if (!game.overlayActive) {
            switch (game.stagePhase) {
                case 0:
                    updateIdle();
                    return;
                case 1:
                case 2:
                case 3:
                    return;
                case 4:
                    tickAnimation();
                    return;
                case 5:
                    advanceMove();
                    break;
            }
            return;
        }
        switch (game.stagePhase) {
            case 0:
                game.updateCutscene();
                break;
        }
    }

    private void updateIdle() {
        int k;
        // world.stuck is cleared on every idle tick, before any event or world update runs.
        game.world.stuck = 0;
        activeUnit.selectNext();
        if (activeUnit.currentEvent != -1) {
            activeUnit.completeCurrent();
        } else {
            if (game.items.size() == 0) {
                if (game.selectedSlot == 1) {
                    for (k = 0; k < game.unitSplit; k++) {
                        if (game.units[k].selectNext() != -1) {
                            game.items.addElement(game.units[k]);
                        }
                    }
                } else {
                    for (k = game.unitSplit; k < game.unitTotal; k++) {
                        if (game.units[k].selectNext() != -1) {
                            game.items.addElement(game.units[k]);
                        }
                    }
                }
            }
            if (game.items.size() > 0) {
                ActionGroup mediaEvent = (ActionGroup) game.items.elementAt(0);
                mediaEvent.completeCurrent();
                if (mediaEvent.currentEvent == -1) {
                    game.items.removeElementAt(0);
                }
            } else {
                game.world.update();
            }
        }
        // idleTicks, the refresh reset and the camera update happen only on ticks without a
        // pending action; a tick that applies an action skips all three.
        if (pendingAction == 0) {
            // drawOverlay passes this counter to Cell.draw as the animation clock, so object
            // animations advance only during idle free play.
            idleTicks++;
            resetRefresh();
            updateCamera(false);
            return;
        }
        applyPendingAction();
    }

    /**
     * Each handled case clears pendingAction before changeState, so a request fires once; values
     * other than 1 to 4 stay set and are checked again every idle tick.
     */
    private void applyPendingAction() {
        switch (pendingAction) {
            case 1:
                pendingAction = 0;
                game.changeState(20);
                break;
            case 2:
                pendingAction = 0;
                game.changeState(30);
                break;
            case 3:
                pendingAction = 0;
                game.changeState(40);
                break;
            case 4:
                pendingAction = 0;
                game.returnToStartMenu = false;
                game.changeState(8);
                break;
        }
    }

    private void tickAnimation() {
        // Advances the world animation counter only in animState 2 and the selected unit's timer
        // only while its state is 1, then steps the result track.
        if (game.world.animState == 2) {
            game.world.frameCounter++;
        }
        if (selectedUnit != null && selectedUnit.state == 1) {
            selectedUnit.timer++;
        }
        game.stepTrack();
    }

    private void advanceMove() {
        movingUnit.frame++;
        // On the tick after the last frame the move resolves: it costs 2 energy, the unit's frame
        // and corner reset, and two track rows are built.
        if (movingUnit.frame > painter.getAnimationLength(movingUnit) - 1) {
            game.addEnergy(2);
            movingUnit.frame = 0;
            movingUnit.corner = 0;
            game.allocTrackBuffers(2);
            // The facing and phase values become the two gains, and the pose and duration values
            // become the two strength indexes; the byte cast keeps only the low 8 bits as signed,
            // so 200 becomes -56.
            game.cellHeights[0] = (short) (byte) movingUnit.facing;
            game.cellHeights[1] = (short) (byte) movingUnit.phase;
            game.hitList[0] = (byte) movingUnit.pose;
            game.hitList[1] = (byte) movingUnit.duration;
            game.setupTrack(1, 2);
            // markVisit returns how often the target (col, row, dir) has been visited; with
            // firstRun set, one earlier visit halves both gains and more than one zeroes them.
            game.repeatVisits = GameScreen2.markVisit(game.effects, targetCol, targetRow, targetDir);
            for (int k = 0; k < 2; k++) {
                if (game.firstRun) {
                    if (game.repeatVisits == 1) {
                        game.cellHeights[k] /= 2;
                    } else if (game.repeatVisits > 1) {
                        game.cellHeights[k] = 0;
                    }
                }
                game.setTrackCell(0, k, game.hitList[k]);
                game.setTrackCell(1, k, game.world.strengths[game.hitList[k]]);
                game.setTrackCell(2, k, game.cellHeights[k]);
                // Each row holds the strength index, its current value, the gain and the cap from
                // game.pathB[selectedSlot * 2 + 1], and the gain is added to the strength before
                // the next row is set.
                game.setTrackCell(3, k, game.pathB[game.selectedSlot * 2 + 1][game.hitList[k]]);
                game.world.addStrength(game.hitList[k], game.cellHeights[k]);
            }
            game.clampTrack();
            // Phase 4 with rowCount 1 shows the two-row result track.
            game.stagePhase = 4;
            game.rowCount = 1;
        }
    }

    /**
     * 保存当前阶段并进入阶段 6。
     */
    public final void pause() {
        // The pause board opens with its cursor and pauseState at 0 and calls resumeMusic.
        game.pauseCursor = 0;
        // stagePhase is restored from savedState when the preview closes.
        savedState = game.stagePhase;
        game.stagePhase = 6;
        game.pauseState = 0;
        game.resumeMusic();
    }

    /**
     * 选择单位，调整其朝向并建立指令菜单。
     */
    public final void selectUnit(int slotHint) {
        // slotHint indexes both game.enemies and the stage table rows of the current slot.
        selectedIndex = slotHint;
        selectedUnit = game.enemies[selectedIndex];
        selectedUnit.state = 1;
        selectedUnit.timer = 0;
        commandScroll = 0;
        // Each enemy's cell centre is its cell index times 16 plus 8; comparing x - y with the
        // player's pos[0] - pos[1] gives facing 0 when the enemy's difference is larger and 1 when
        // it is smaller, and leaves facing unchanged when they are equal. For example cell (3, 1)
        // gives 56 - 24 = 32, and a player difference of 10 gives facing 0.
        int x = game.stageTable[game.selectedSlot][selectedIndex][1] * 16 + 8;
        int y = game.stageTable[game.selectedSlot][selectedIndex][2] * 16 + 8;
        if (x - y > game.world.pos[0] - game.world.pos[1]) {
            game.enemies[selectedIndex].extra = 0;
            game.stageTable[game.selectedSlot][selectedIndex][3] = 0;
        }
        if (x - y < game.world.pos[0] - game.world.pos[1]) {
            game.enemies[selectedIndex].extra = 1;
            game.stageTable[game.selectedSlot][selectedIndex][3] = 1;
        }
        // Any earlier menus are discarded, and a two-entry root menu of origin 0 is pushed; entry
        // 1 is disabled when no wear count is positive.
        game.stagePhase = 3;
        commandStack.removeAllElements();
        BitRing ringA = new BitRing(2, 0, 0);
        commandStack.addElement(ringA);
        boolean noItems = true;
        for (int k = 0; k < game.world.wear.length; k++) {
            if (game.world.wear[k] > 0) {
                noItems = false;
                break;
            }
        }
        if (noItems) {
            BitRing ringB = (BitRing) commandStack.elementAt(0);
            ringB.disable(1);
        }
    }

    /**
     * 启动移动动画。
     */
    public final void beginMove(DrawableCell tile, int col, int row, int dir) {
        movingUnit = tile;
        targetCol = col;
        targetRow = row;
        targetDir = dir;
        // Phase 5 hands control to advanceMove and handleMoving; corner stays 1 until advanceMove
        // finishes the move.
        game.stagePhase = 5;
        movingUnit.frame = 0;
        movingUnit.corner = 1;
    }

    /**
     * 保存关卡状态并开始转场滑动。
     */
    public final void beginTransition(int dir) {
        // Cell state is written into fogMap before store.save, so the saved data includes the
        // current cells.
        recalcTiles();
        game.store.save();
        game.cutsceneType = dir;
        game.cutsceneFrame = 0;
        game.overlayActive = true;
        if (dir == 0) {
            // For dir 0 the length is 16 below energy 76 and otherwise 124 - energy, so energy 80
            // gives 44. For other dirs it is 28 - energy below 28 and 124 - energy from 28 up, so
            // energy 10 gives 18 and energy 50 gives 74.
            game.cutsceneLength = (game.energy < 76 ? 16 : 96 - game.energy + 28);
            game.cutsceneState = 0;
        } else {
            game.cutsceneLength = (game.energy < 28 ? 28 - game.energy : 96 - game.energy + 28);
            game.cutsceneState = 3;
            // Only non-zero dirs set a dialog line, text 17 of resource 55.
            String labelEntry = ((TextResource) painter.getResource(55)).texts[17];
            game.dialogPanel.setText(labelEntry, 1, 449);
        }
        game.curtainWidth = 0;
    }

    /**
     * 打开信息菜单，并生成第一页的文本行。
     */
    public final void openMenu() {
        // Opens page 0 exactly as a page change in handleSubMenu would; scrollMax may be negative
        // when all lines fit.
        game.stagePhase = 2;
        subMenuIndex = 0;
        scrollPos = 0;
        buildTextLines();
        scrollMax = textLines.size() - visibleLines;
    }

    /**
     * Each spawnQueue entry is a short[] whose element 1 indexes game.tipLabels; both parts of the
     * label are wrapped to panelWidth in font 445, with a blank line between entries but none
     * after the last. For example three entries with two lines per part give 3 * 4 + 2 = 14 lines.
     */
    private void buildTextLines() {
        textLines.removeAllElements();
        for (int k = 0; k < game.spawnQueue.size(); k++) {
            short[] mapClass = (short[]) game.spawnQueue.elementAt(k);
            String labelEntry = game.tipLabels[mapClass[1]];
            for (int i = 0; i < 2; i++) {
                String labelClass = GameScreen2.splitPart(labelEntry, i);
                String[] textLinesLocal = Util.wrapText(labelClass, panelWidth, 445);
                for (int j = 0; j < textLinesLocal.length; j++) {
                    textLines.addElement(textLinesLocal[j]);
                }
            }
            if (k != game.spawnQueue.size() - 1) {
                textLines.addElement(" ");
            }
        }
    }

    private void resetRefresh() {
        refreshNeeded = 1;
        refreshStep = 0;
    }

    /**
     * Always true, so updateCamera clamps on both its forced and unforced paths.
     */
    private static boolean isReady() {
        return true;
    }

    private void clampCamera() {
        // The camera centres on the player's draw position, shifted 9 pixels horizontally.
        camera[0] = game.world.drawPos[0] + 9 - game.centerX;
        camera[1] = game.world.drawPos[1] - game.centerY;
        if (camera[0] < cameraMinX) {
            camera[0] = cameraMinX;
        }
        // Maximums are applied after minimums, so when the allowed range is narrower than the
        // screen the maximum wins; cameraMinX -48, cameraMaxX 128 and a 240-pixel screen give
        // camera x -112.
        if (camera[0] > cameraMaxX - game.screenWidth) {
            camera[0] = cameraMaxX - game.screenWidth;
        }
        if (camera[1] < cameraMinY) {
            camera[1] = cameraMinY;
        }
        // The vertical limit uses only the area below the HUD, screenHeight - hudHeight.
        if (camera[1] > cameraMaxY - (game.screenHeight - game.hudHeight)) {
            camera[1] = cameraMaxY - (game.screenHeight - game.hudHeight);
        }
    }

    /**
     * 更新摄像机以跟随主单位移动。
     */
    public final void updateCamera(boolean force) {
        // The draw position is refreshed before the clamp reads it.
        game.world.updateDrawPos();
        if (!force) {
            if (!StageScreen.isReady()) {
                return;
            }
        }
        clampCamera();
    }

    /**
     * 绘制关卡画面。
     */
    public final void paint(Graphics g) {
        // Layers are drawn back to front: background and ground, then objects and the player, then
        // the current event's graphic (activeUnit before the queue head), then the phase's HUD on
        // top.
        drawTerrain(g);
        drawOverlay(g);
        if (activeUnit.currentEvent != -1) {
            activeUnit.drawCurrent(g);
        } else if (game.items.size() > 0) {
            ActionGroup mediaEvent = (ActionGroup) game.items.elementAt(0);
            mediaEvent.drawCurrent(g);
        }
        if (!game.overlayActive) {
            switch (game.stagePhase) {
                case 0:
                    drawIdle(g);
                    return;
                case 1:
                    drawPartyPage(g);
                    return;
                case 2:
                    drawSummary(g);
                    return;
                case 3:
                    drawActionMenu(g);
                    return;
                case 4:
                    drawScene(g);
                    return;
                case 5:
                    drawAfterAction(g);
                    return;
                case 6:
                    game.paintPauseScreen(g);
                    game.drawBoardFrame(g);
                    game.drawBoardRows(g);
                    // The pause board's tags depend on pauseState; states 1 and 2 show only tag 2.
                    switch (game.pauseState) {
                        case 0:
                            game.drawTag(g, 0);
                            game.drawTag(g, 2);
                            break;
                        case 1:
                            game.drawTag(g, 2);
                            break;
                        case 2:
                            game.drawTag(g, 2);
                            break;
                        case 3:
                            game.drawTag(g, 1);
                            game.drawTag(g, 7);
                            break;
                    }
                    drawClock(g);
                    break;
            }
            return;
        }
        // With an overlay active, phase 0 draws only the cutscene and phase 6 draws the pause
        // board over it without the board frame or clock.
        switch (game.stagePhase) {
            case 0:
                game.paintCutscene(g);
                return;
            case 6:
                game.paintCutscene(g);
                game.paintPauseScreen(g);
                game.drawBoardRows(g);
                switch (game.pauseState) {
                    case 0:
                        game.drawTag(g, 0);
                        game.drawTag(g, 2);
                        break;
                    case 1:
                        game.drawTag(g, 2);
                        break;
                    case 2:
                        game.drawTag(g, 2);
                        break;
                    case 3:
                        game.drawTag(g, 1);
                        game.drawTag(g, 7);
                        break;
                }
                break;
        }
    }

    private void drawIdle(Graphics g) {
        game.drawBoardFrame(g);
        drawClock(g);
        // Tags 3 and 4 appear only when no event is running or queued, that is during free play.
        if (activeUnit.currentEvent == -1 && game.items.size() == 0) {
            game.drawBoardRows(g);
            game.drawTag(g, 3);
            game.drawTag(g, 4);
        }
    }

    /**
     * 绘制时钟标识。
     */
    public final void drawClock(Graphics g) {
        // energy counts quarter hours: energy / 4 is the hour and energy % 4 the quarter. Part 0
        // of the suffix is used below hour 12, hour 0 shows as 12 and later hours drop by 12, so
        // energy 53 gives 1:15 with part 1 and energy 48 gives 12:00 with part 1.
        String h24tip = ((TextResource) painter.getResource(55)).texts[3];
        String label = GameScreen2.splitPart(h24tip, (game.energy / 4) < 12 ? 0 : 1);
        int k = game.energy / 4;
        if (k == 0) {
            k = 12;
        } else if (k > 12) {
            k -= 12;
        }
        // The zero-minute case spells out 00, because 0 * 15 would print a single 0.
        String label2 = game.energy % 4 == 0 ? new StringBuffer().append("").append(k).append(":")
                .append("00").toString()
                : new StringBuffer().append("").append(k).append(":").append(game.energy % 4 * 15)
                        .toString();
        label2 = new StringBuffer().append(label2).append(label).toString();
        // The clock is drawn in white, centred on the top bar.
        g.setColor(16777215);
        Util.drawAligned(g, label2, game.screenWidth >> 1, game.topCentreHeight >> 1, 3, 445);
    }

    /**
     * Draws three equipment rows. Each row has its label from text 8, then one pip per
     * game.grid[k] entry, using frame 0 for a zero entry and frame 1 otherwise. Frame 2 marks the
     * equipped index and frame 3 adds the cursor highlight; pips are placed at 65 + (frame width +
     * 3) * index.
     */
    private void drawPartyPage(Graphics g) {
        game.paintBackground(g);
        game.paintPanelBackground(g);
        game.drawBoardFrame(g);
        game.drawBoardRows(g);
        game.drawTag(g, 2);
        painter.drawSprite(g, 441, 3, 0, game.screenWidth >> 1, 35);
        game.world.drawParts(g, 0, 1, 1, game.world.headIndex, game.world.legIndex,
                game.world.armIndex, game.screenWidth >> 1, 107, 0);
        byte[] byteA = new byte[3];
        byteA[0] = (byte) game.world.headIndex;
        byteA[1] = (byte) game.world.legIndex;
        byteA[2] = (byte) game.world.armIndex;
        // Row k sits at y 140 + k * (font height + 5), and the pips are centred on the text
        // height.
        for (int k = 0; k < 3; k++) {
            int color = 445;
            if (cursor == k) {
                color = 446;
            }
            String equipTitle = ((TextResource) painter.getResource(55)).texts[8];
            equipTitle = GameScreen2.splitPart(equipTitle, k + 1);
            equipTitle = new StringBuffer().append(equipTitle).append(":").toString();
            Util.drawAligned(g, equipTitle, 50, 140 + k * (Util.getFontHeight(445) + 5), 24,
                    color);
            for (int j = 0; j < game.grid[k].length; j++) {
                if (game.grid[k][j] == 0) {
                    painter.drawSprite(g, 441, 16, 0,
                            65 + (painter.frameMetric(441, 16, 0, 2) + 3) * j,
                            140 + k * (Util.getFontHeight(445) + 5) + Util.getFontHeight(445) / 2);
                } else {
                    painter.drawSprite(g, 441, 16, 1,
                            65 + (painter.frameMetric(441, 16, 0, 2) + 3) * j,
                            140 + k * (Util.getFontHeight(445) + 5) + Util.getFontHeight(445) / 2);
                }
            }
            painter.drawSprite(g, 441, 16, 2,
                    65 + (painter.frameMetric(441, 16, 0, 2) + 3) * byteA[k],
                    140 + k * (Util.getFontHeight(445) + 5) + Util.getFontHeight(445) / 2);
            if (cursor == k) {
                painter.drawSprite(g, 441, 16, 3,
                        65 + (painter.frameMetric(441, 16, 0, 2) + 3) * byteA[k],
                        140 + k * (Util.getFontHeight(445) + 5) + Util.getFontHeight(445) / 2);
            }
        }
    }

    private void drawSummary(Graphics g) {
        String label;
        int labelWidth;
        game.paintBackground(g);
        label = null;
        int i;
        switch (subMenuIndex) {
            case 0:
                GameScreen2.paintFrame(g, (game.screenWidth - panelWidth) / 2 - 5,
                        panelY - 20, panelWidth + 10, panelHeight + 40, 448, 12, 12, true, false);
                if (scrollPos > 0) {
                    painter.drawSprite(g, 441, 12, 0, game.screenWidth / 2,
                            panelY - 5);
                }
                if (scrollPos < scrollMax) {
                    painter.drawSprite(g, 441, 13, 0, game.screenWidth / 2,
                            panelY + panelHeight + 5);
                }
                // At most visibleLines lines are drawn from scrollPos; because scrollPos never
                // exceeds size - visibleLines when lines overflow, l + scrollPos stays inside
                // textLines.
                i = textLines.size() >= visibleLines ? visibleLines : textLines.size();
                for (int l = 0; l < i; l++) {
                    label = (String) textLines.elementAt(l + scrollPos);
                    g.setColor(16777215);
                    Util.drawAligned(g, label,
                            (game.screenWidth - panelWidth) / 2,
                            panelY + (Util.getFontHeight(445) + 2) * l, 0, 445);
                }
                break;
            case 1:
                i = 0;
                // k ranks the owned entries, and rows start at rank scrollPos. The flag entries
                // come first, then the wear entries from rank scrollPos - ownedCountB, so
                // scrollPos 2 with one flag starts the wear list at its second owned item; at most
                // three 40-pixel rows are drawn.
                int k = -1;
                int itemWidth = painter.frameMetric(441, 4, 0, 2);
                int itemHeight = painter.frameMetric(441, 4, 0, 3);
                int l = 40 + itemWidth + 5;
                if (scrollPos != 0) {
                    painter.drawSprite(g, 441, 12, 0, game.screenWidth >> 1,
                            submenuTopY - 5);
                }
                if (scrollPos != scrollMax) {
                    painter.drawSprite(g, 441, 13, 0, game.screenWidth >> 1,
                            submenuTopY + 120 + 5);
                }
                for (int n = 0; n < game.world.flagBytes.length; n++) {
                    if (game.world.flagBytes[n] != 0) {
                        k++;
                        if (k >= scrollPos) {
                            painter.drawSprite(g, 441, 4, 0, 40,
                                    submenuTopY + 40 * i);
                            painter.drawSprite(g, 453, n, 0, 40 + itemWidth / 2,
                                    submenuTopY + 40 * i + itemHeight / 2);
                            label = GameScreen2.splitPart(game.labelsA[n], 1);
                            String[] textLines = Util.wrapText(label,
                                    game.screenWidth - l, 445);
                            g.setColor(255);
                            for (int p = 0; p < textLines.length; p++) {
                                Util.drawAligned(g, textLines[p], l,
                                        submenuTopY + 40 * i
                                                + (1 + Util.getFontHeight(445)) * p,
                                        0, 445);
                            }
                            i++;
                            if (i >= 3) {
                                break;
                            }
                        }
                    }
                }
                if (i < 3) {
                    k = -1;
                    for (int p = 0; p < game.world.wear.length; p++) {
                        if (game.world.wear[p] != 0) {
                            k++;
                            if (k >= scrollPos - ownedCountB) {
                                painter.drawSprite(g, 441, 4, 0, 40,
                                        submenuTopY + 40 * i);
                                painter.drawSprite(g, 452, p, 0, 40 + itemWidth / 2,
                                        submenuTopY + 40 * i + itemHeight / 2);
                                g.setColor(255);
                                // The owned count is drawn at the bottom corner of the item frame.
                                Util.drawAligned(g,
                                        new StringBuffer().append("").append(game.world.wear[p])
                                                .toString(),
                                        40 + itemWidth, submenuTopY + 40 * i + itemHeight, 40,
                                        445);
                                String[] textLines = Util.wrapText(game.names[p],
                                        game.screenWidth - l, 445);
                                for (int q = 0; q < textLines.length; q++) {
                                    Util.drawAligned(g, textLines[q], l,
                                            submenuTopY + 40 * i
                                                    + (1 + Util.getFontHeight(445)) * q,
                                            0, 445);
                                }
                                i++;
                                if (i >= 3) {
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                int j2 = 0;
                // Six 20-pixel rows are drawn from scrollPos. Row 0 is stat header 0, rows 1..4
                // are strengths 0..3, row 5 is header 1, rows 6..7 are strengths 4..5, row 8 is
                // header 2, and rows from 9 are labelsC entries.
                i = scrollPos;
                while (j2 < 6) {
                    if (i == 0) {
                        drawStatRow(g, 0, i);
                    } else if (i > 0 && i <= 4) {
                        drawUnitEntry(g, i, game.labelsB[i - 1],
                                game.world.strengths[i - 1],
                                game.pathB[game.selectedSlot * 2 + 1][i - 1]);
                    } else if (i == 5) {
                        drawStatRow(g, 1, i);
                    } else if (i > 5 && i <= 7) {
                        drawUnitEntry(g, i, game.labelsB[i - 2],
                                game.world.strengths[i - 2],
                                game.pathB[game.selectedSlot * 2 + 1][i - 2]);
                    } else if (i == 8) {
                        drawStatRow(g, 2, i);
                    } else if (i > 8) {
                        // The selected slot's own entry is skipped, so with selectedSlot 1 row 9
                        // shows entry 0 and row 10 shows entry 2.
                        int k2 = i - 9;
                        if (k2 >= game.selectedSlot) {
                            k2++;
                        }
                        drawUnitEntry(g, i, game.labelsC[k2], game.world.stats[k2], 100);
                    }
                    j2++;
                    i++;
                }
                if (scrollPos != 0) {
                    painter.drawSprite(g, 441, 12, 0, game.screenWidth >> 1,
                            menuTopY - 5);
                }
                if (scrollPos != scrollMax) {
                    painter.drawSprite(g, 441, 13, 0, game.screenWidth >> 1,
                            menuTopY + 120 + 5);
                }
                break;
        }
        // The page title, part subMenuIndex of text 9, is drawn in red, centred on the top bar,
        // with a sprite on each side of it.
        game.drawBoardFrame(g);
        game.drawBoardRows(g);
        game.drawTag(g, 2);
        label = ((TextResource) painter.getResource(55)).texts[9];
        label = GameScreen2.splitPart(label, subMenuIndex);
        labelWidth = Util.stringWidth(label, 446);
        int labelX = game.screenWidth - labelWidth >> 1;
        i = game.topCentreHeight;
        g.setColor(16711680);
        Util.drawAligned(g, label, labelX, i / 2, 6, 446);
        painter.drawSprite(g, 438, 4, 0, labelX - 5, i / 2);
        painter.drawSprite(g, 438, 5, 0, labelX + labelWidth + 5, i / 2);
    }

    /**
     * Draws a header row of the stats page with its label from text 6 and
     * world.getAverageStat(idx), on a 140-pixel bar centred on screen. The y parameter is the
     * logical row, placed 20 pixels per row below menuTopY after subtracting scrollPos.
     */
    private void drawStatRow(Graphics g, int idx, int y) {
        String avgLabel = ((TextResource) painter.getResource(55)).texts[6];
        avgLabel = GameScreen2.splitPart(avgLabel, idx + 1);
        avgLabel = new StringBuffer().append(avgLabel).append(":").toString();
        avgLabel = new StringBuffer().append(avgLabel)
                .append(game.world.getAverageStat(idx)).toString();
        int frameHeight = painter.frameMetric(441, 1, 2, 3);
        int textHeight = Util.getFontHeight(445);
        // The text is centred vertically in the bar frame by half of the height difference.
        int labelY = frameHeight - textHeight >> 1;
        game.drawRepeatedBar(g, 441, 1, game.screenWidth - 140 >> 1,
                menuTopY + (y - scrollPos) * 20, 140);
        g.setColor(16711680);
        Util.drawAligned(g, avgLabel, game.screenWidth >> 1,
                menuTopY + (y - scrollPos) * 20 + labelY, 17, 445);
    }

    /**
     * Draws a name and a current/max pair on the same logical row spacing as drawStatRow, 20
     * pixels per row relative to scrollPos.
     */
    private void drawUnitEntry(Graphics g, int row, String name, int current, int max) {
        String nameLabel = new StringBuffer().append(name).append(":").toString();
        g.setColor(255);
        Util.drawAligned(g, nameLabel, 79, menuTopY + (row - scrollPos) * 20, 24, 445);
        String valueLabel = new StringBuffer().append("").append(current).toString();
        valueLabel = new StringBuffer().append(valueLabel).append("/").toString();
        Util.drawAligned(g, new StringBuffer().append(valueLabel).append(max).toString(), 89,
                menuTopY + (row - scrollPos) * 20, 20, 445);
    }

    /**
     * The menu box is 70 pixels wide and centred; its height is (bar height + 1) per enabled entry
     * less 1. Only enabled entries are listed, each showing the labelsE[origin] part at its real
     * index from indexOfFree. The entry under the cursor uses bar frame 2 in red, and the unit's
     * labelsC name is shown on a bar above the box.
     */
    private void drawActionMenu(Graphics g) {
        BitRing m = (BitRing) commandStack.elementAt(commandStack.size() - 1);
        String label = game.labelsE[m.origin];
        int frameHeight = painter.frameMetric(441, 1, 2, 3);
        int l = 70;
        int textHeight = Util.getFontHeight(445);
        int labelY = frameHeight - textHeight >> 1;
        int totalHeight = (frameHeight + 1) * m.countFree() - 1;
        int boxX = (game.screenWidth - l) / 2;
        int boxY = (game.screenHeight - totalHeight) / 2;
        int topFrameHeight = painter.frameMetric(441, 22, 2, 3);
        int topTextY = topFrameHeight - textHeight >> 1;
        game.drawRepeatedBar(g, 441, 22, boxX, boxY - topFrameHeight - 1, l);
        String title = game.labelsC[selectedIndex];
        g.setColor(16777215);
        Util.drawAligned(g, title,
                (game.screenWidth - Util.stringWidth(title, 445)) >> 1,
                boxY - topFrameHeight - 1 + topTextY, 0, 445);
        for (int k = 0; k < m.countFree(); k++) {
            if (m.countFreeBeforeCursor() == k) {
                game.drawRepeatedBar(g, 441, 2, boxX, boxY + k * (frameHeight + 1), l);
                g.setColor(16711680);
                Util.drawAligned(g, GameScreen2.splitPart(label, m.indexOfFree(k)),
                        (game.screenWidth
                                - Util.stringWidth(GameScreen2.splitPart(label, m.indexOfFree(k)),
                                        445))
                                >> 1,
                        boxY + k * (frameHeight + 1) + labelY, 0, 446);
            } else {
                game.drawRepeatedBar(g, 441, 1, boxX, boxY + k * (frameHeight + 1), l);
                g.setColor(16777215);
                Util.drawAligned(g, GameScreen2.splitPart(label, m.indexOfFree(k)),
                        (game.screenWidth
                                - Util.stringWidth(GameScreen2.splitPart(label, m.indexOfFree(k)),
                                        445))
                                >> 1,
                        boxY + k * (frameHeight + 1) + labelY, 0, 445);
            }
        }
        game.drawBoardFrame(g);
        game.drawBoardRows(g);
        drawClock(g);
        game.drawTag(g, 0);
        game.drawTag(g, 2);
    }

    private void drawScene(Graphics g) {
        // The result track is drawn only for rowCount 0 or 1, the two track layouts that
        // handleCommand and advanceMove set up.
        switch (game.rowCount) {
            case 0:
            case 1:
                game.drawTrack(g);
                break;
        }
        game.drawBoardFrame(g);
        game.drawBoardRows(g);
        drawClock(g);
        game.drawTag(g, 2);
    }

    private void drawAfterAction(Graphics g) {
        game.drawBoardFrame(g);
        game.drawBoardRows(g);
        drawClock(g);
        game.drawTag(g, 5);
        game.drawTag(g, 4);
    }

    private void drawTerrain(Graphics g) {
        int cellH = 16;
        // The camera x is shifted by (cols - 1) * 16 before it is passed to Util.clampScroll for
        // the background buffer; camera y is passed unchanged.
        int camXIso = camera[0] + (mapSize[1] - 1) * cellH;
        Util.clampScroll(viewBuffer, camXIso, camera[1]);
        int clipOffY = viewBuffer[7] - camera[1];
        // The background diamonds are drawn first, and ground cells whose value 0 is 1 are then
        // drawn as frames on top of them.
        Util.drawDiamondTiles(g, viewBuffer, tileBuffer, level.cells, 3234993, clipOffY);
        int[] splitPos = new int[2];
        // The first visible cell from computeSplit is widened by two rows back and one column
        // forward, so diamonds that overlap the screen edge are still drawn.
        GameScreen2.computeSplit(splitPos, camera[0], camera[1]);
        splitPos[0] = splitPos[0] - 2;
        splitPos[1] = splitPos[1] + 1;
        int maxCols = (game.screenWidth >> 5) + 6;
        int maxRows = (game.screenHeight * 2 >> 4) + 10;
        int[] tilePos = new int[2];
        for (int row = 0; row < maxRows; row++) {
            for (int col = 0; col < maxCols; col++) {
                // Each screen row is a diagonal of the map. Odd rows start one map row later,
                // every two screen rows move the start one step down both axes, and each step
                // along the row increases the map row and decreases the map column. For example
                // base (3, 5) gives (4, 4) at row 0 col 1 and (4, 5) at row 1 col 0.
                int startRowIdx = row % 2 == 0 ? splitPos[0] : splitPos[0] + 1;
                startRowIdx += row / 2;
                startRowIdx += col;
                int startColIdx = splitPos[1] + row / 2 - col;
                // Positions outside the map are skipped, so the widened scan never reads past the
                // grid.
                if (startRowIdx >= 0 && startRowIdx <= mapSize[0] - 1
                        && startColIdx >= 0 && startColIdx <= mapSize[1] - 1
                        && level.cells[0][startRowIdx][startColIdx] != null
                        && level.cells[0][startRowIdx][startColIdx].getValue(0) == 1) {
                    GameScreen2.computeRange(tilePos, startRowIdx, startColIdx, cellH);
                    painter.drawFrame(g, 0, tilePos[0] - camera[0] + cellH,
                            tilePos[1] - camera[1] + (cellH >> 1),
                            level.cells[0][startRowIdx][startColIdx]);
                }
            }
        }
    }

    /**
     * Walks the same diagonal order as drawTerrain over the object layer and draws each object
     * cell with its sprite and motion ids and idleTicks. The player is painted once, inside this
     * loop, to keep the depth order.
     */
    private void drawOverlay(Graphics g) {
        int diamondW = 16;
        int[] splitPos = new int[2];
        GameScreen2.computeSplit(splitPos, camera[0], camera[1]);
        splitPos[0] = splitPos[0] - 2;
        splitPos[1] = splitPos[1] + 1;
        int startRowIdx = splitPos[0];
        int startColIdx = splitPos[1];
        int maxCols = (game.screenWidth >> 5) + 6;
        // screenHeight >> 3 equals the screenHeight * 2 >> 4 of drawTerrain, so both passes cover
        // the same rows.
        int maxRows = (game.screenHeight >> 3) + 10;
        boolean worldDrawn = false;
        game.world.updateDrawPos();
        int worldDepth = game.world.getBottomY();
        int[] posA = new int[2];
        for (int row = 0; row < maxRows; row++) {
            // 主角在到达其深度的那一行之前绘制，以保持遮挡顺序
            if (!worldDrawn) {
                // Addition binds before the shift, so the threshold is (startCol + startRow + row
                // + 1) * 8; with a base sum of 10 at row 3 it is 112, and a player bottom of 110
                // is painted before row 3's objects.
                if (worldDepth <= startColIdx + startRowIdx + row + 1 << 3) {
                    game.world.paint(g);
                    worldDrawn = true;
                }
            }
            for (int col = 0; col < maxCols; col++) {
                int rowHalf = row >> 1;
                int startRowIdx2 = row - rowHalf * 2 == 0 ? startRowIdx : startRowIdx + 1;
                startRowIdx2 += rowHalf;
                startRowIdx2 += col;
                int startColIdx2 = startColIdx + rowHalf - col;
                if (startRowIdx2 >= 0 && startRowIdx2 <= mapSize[0] - 1
                        && startColIdx2 >= 0 && startColIdx2 <= mapSize[1] - 1) {
                    GameScreen2.computeRange(posA, startRowIdx2, startColIdx2, diamondW);
                    if (level.cells[1][startRowIdx2][startColIdx2] != null) {
                        int px = posA[0] - camera[0] + diamondW;
                        int py = posA[1] - camera[1] + (diamondW >> 1);
                        // The sprite and motion ids are both taken from the single index that the
                        // resource loader gives for the cell.
                        int gfxIndex = painter.getSpriteIndex(
                                level.cells[1][startRowIdx2][startColIdx2]);
                        int sprId = ResourceLoader.getSpriteId(gfxIndex);
                        int frmId = ResourceLoader.getMotionId(gfxIndex);
                        ((Cell) level.cells[1][startRowIdx2][startColIdx2])
                                .draw(g, px, py, sprId, frmId, idleTicks);
                    }
                }
            }
        }
    }
}
