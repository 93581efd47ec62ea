/*
 * Executes one scripted event command, a short array whose element 0 picks the action and whose
 * later elements are its operands, against the shared GameScreen2 taken from AppCanvas. Each frame
 * the caller latches the key with updateInput, advances the command with execute and paints it
 * with draw. execute returns true once the command has finished. Progress for one run lives in
 * index, counter, started, textStarted, timer and param: execute writes them, draw reads them, and
 * reset returns them to their start values. A latched key is seen by a single execute only,
 * because execute sets inputState back to -1 before it returns.
 */
package project;

import javax.microedition.lcdui.Graphics;

public final class EventCommand {
    private GameScreen2 game;
    /**
     * Written by execute for each type it handles. Types 12, 13 and 22 to 25 set it true even
     * though they finish in the same call. reset leaves it alone, so it keeps its last value until
     * the next execute writes it.
     */
    public boolean busy;
    private framework.ResourceLoader resources;
    private EventRunner event;
    /**
     * Current line of the text resource for types 7 and 21; for type 8 it is the highlighted
     * choice.
     */
    private int index;
    /**
     * Frame counter: type 21 shows animation frame counter/2, and type 26 counts the energy it has
     * added.
     */
    private int counter;
    /**
     * Stays 0 until types 7 or 21 load their first text into panelA; draw skips painting the panel
     * while it is 0.
     */
    private int textStarted;
    /**
     * Incremented at the start of every execute and passed to panelA.paint to drive its animation.
     */
    private int timer;
    /**
     * Key code latched by updateInput; -1 means no key.
     */
    private int inputState;
    private short[] command;
    /**
     * Operand copied for draw; types 3 and 31 pass it to drawDialog.
     */
    private int param;
    /**
     * One-shot guard: types 3, 16, 17, 18, 19, 30, 31 and 32 apply their side effect only while it
     * is 0, then set it to 1.
     */
    private int started;

    /**
     * Keeps the given array as it is; game and resources come from AppCanvas.getProjectData at
     * construction time.
     */
    public EventCommand(short[] cmd, EventRunner event) {
        this.command = cmd;
        this.game = framework.AppCanvas.getProjectData();
        this.resources = this.game.resources;
        this.event = event;
    }

    public final int getType() {
        return this.command[0];
    }

    /**
     * inputState becomes -1 (no key) while every counter goes back to 0, so a command can run
     * again from its first step.
     */
    public final void reset() {
        this.inputState = -1;
        this.index = 0;
        this.counter = 0;
        this.started = 0;
        this.param = 0;
        this.textStarted = 0;
        this.timer = 0;
    }

    /**
     * inputState stays set after the pause check, so the next execute still sees the key.
     */
    public final void updateInput() {
        int cmdType;
        this.inputState = this.game.pressedKey;
        cmdType = this.command[0];
        switch (cmdType) {
            case 2:
            case 7:
            case 8:
            case 14:
            case 15:
            case 21:
                // Only for the interactive types 2, 7, 8, 14, 15 and 21: key codes 2 and 20 pause
                // gameCore at once.
                switch (this.game.pressedKey) {
                    case 2:
                    case 20:
                        this.game.gameCore.pause();
                        break;
                }
                break;
        }
        return;
    }

    /**
     * Advances the command by one frame. It returns true when the command is finished and false
     * while it still needs more frames.
     */
    public final boolean execute() {
        String[] texts = null;
        boolean ended = false;
        this.timer++;
        int cmdType;
        int moveX;
        int moveY;
        int prevX;
        int prevY;
        int x0;
        int y0;
        String text;
        String curLabel;
        int slot;
        int li;
        short[] stat;
        cmdType = this.command[0];
        switch (cmdType) {
            case 0:
                // The operand is narrowed to a byte before it is stored.
                this.game.flags[this.command[1]] = (byte) this.command[2];
                this.busy = false;
                ended = true;
                break;
            case 1:
                // The player is placed and faced first. A different target stage then switches
                // stageNo and sets event.mode to 1, and adds 1 energy beforehand only when operand
                // 2 is 0.
                this.game.placePlayer(this.command[3], this.command[4]);
                this.game.setFacing(this.command[5], this.command[6]);
                if (this.game.stageNo != this.command[1]) {
                    if (((int) this.command[2]) == 0) this.game.addEnergy(1);
                    this.game.stageNo = this.command[1];
                    this.event.mode = 1;
                }
                this.busy = false;
                ended = true;
                break;
            case 2:
                this.busy = true;
                moveX = this.command[1];
                moveY = this.command[2];
                // Converts a tile to the pixel at its centre: tile 3 gives 8 + 3*16 = 56.
                prevX = 8 + ((int) moveX) * 16;
                prevY = 8 + ((int) moveY) * 16;
                this.game.world.moveDirection = GameScreen2.direction(this.game.world.pos[0], this.game.world.pos[1], prevX, prevY);
                // When direction gives -1 the walk counts as done: the selection is reset, the
                // final facing from operands 3 and 4 is set and the command ends.
                if (this.game.world.moveDirection != -1) {
                    x0 = this.game.world.pos[0];
                    y0 = this.game.world.pos[1];
                    this.game.world.step();
                    // On each axis, snaps to the target if the walk started on it or if step went
                    // past it. Example: x0 = 40, target 56, step lands on 60, which is past 56, so
                    // x becomes 56.
                    if (x0 == prevX || (x0 < prevX ? this.game.world.pos[0] > prevX : this.game.world.pos[0] < prevX)) this.game.world.pos[0] = prevX;
                    if (y0 == prevY || (y0 < prevY ? this.game.world.pos[1] > prevY : this.game.world.pos[1] < prevY)) this.game.world.pos[1] = prevY;
                    // targetPos is kept equal to pos so that world does not walk on by itself.
                    this.game.world.targetPos[0] = this.game.world.pos[0];
                    this.game.world.targetPos[1] = this.game.world.pos[1];
                } else {
                    this.game.world.resetSelection(0);
                    this.game.setFacing(this.command[3], this.command[4]);
                    ended = true;
                }
                break;
            case 3:
                // Sets flagBytes on the first call only, then waits for key 7, 15, 2 or 20.
                if (this.started == 0) {
                    this.game.world.flagBytes[this.command[1]] = 1;
                    this.started = 1;
                }
                this.param = (int) this.command[1];
                this.busy = true;
                if (this.inputState == 7 || this.inputState == 15 || this.inputState == 2 || this.inputState == 20) ended = true;
                break;
            case 4:
                this.game.world.flagBytes[this.command[1]] = 0;
                this.busy = false;
                ended = true;
                break;
            case 5:
                // Types 5 and 6 set the type of matching units on the current stage to 0 and 1;
                // see setUnitFlag.
                this.setUnitFlag(this.command[1], 0, 0);
                this.busy = false;
                ended = true;
                break;
            case 6:
                this.setUnitFlag(this.command[1], 0, 1);
                this.busy = false;
                ended = true;
                break;
            case 7:
                this.busy = true;
                // Lines come from text resource 55 plus operand 1.
                texts = ((framework.TextResource) this.resources.getResource(55 + this.command[1])).texts;
                if (this.textStarted == 0) {
                    // A line with more than one part is label then text; only part 1 is shown.
                    if (GameScreen2.countParts(texts[this.index]) > 1) {
                        text = GameScreen2.splitPart(texts[this.index], 1);
                        this.game.panelA.setTextPaged(text, 1, 449);
                    } else {
                        this.game.panelA.setTextPaged(texts[this.index], 1, 449);
                    }
                    this.textStarted = 1;
                }
                // A confirm key (7 or 15) shows the next page, or on the last page moves to the
                // next line. Passing the last line ends the command. The else belongs to the
                // isLastPage test, so no key means no change.
                if (this.inputState == 7 || this.inputState == 15) if (this.game.panelA.isLastPage()) {
                    this.index++;
                    if (this.index > texts.length - 1) {
                        ended = true;
                    } else if (GameScreen2.countParts(texts[this.index]) > 1) {
                        text = GameScreen2.splitPart(texts[this.index], 1);
                        this.game.panelA.setTextPaged(text, 1, 449);
                    } else {
                        this.game.panelA.setTextPaged(texts[this.index], 1, 449);
                    }
                } else this.game.panelA.nextPage();
                // Runs only while lines remain; the last else further down belongs to this !ended
                // test. Every branch breaks, so the shared break after the inner if is reached
                // only when the command has ended.
                if (!ended) if (GameScreen2.countParts(texts[this.index]) > 1) {
                    curLabel = GameScreen2.splitPart(texts[this.index], 0);
                    slot = Integer.parseInt(curLabel);
                    // A label equal to selectedSlot resets the selection in mode 2, bumps
                    // frameCounter and puts all enemies back to state 0.
                    if (slot == this.game.selectedSlot) {
                        this.game.world.resetSelection(2);
                        this.game.world.frameCounter++;
                        for (li = 0; li < this.game.slotKinds; li++) {
                            this.game.enemies[li].state = 0;
                            this.game.enemies[li].timer = 0;
                        }
                    } else if (slot >= 0 && slot < this.game.slotKinds) {
                        // A label that is a valid enemy index puts that enemy in state 1 and
                        // counts up its timer.
                        this.game.world.resetSelection(0);
                        this.game.enemies[slot].state = 1;
                        this.game.enemies[slot].timer++;
                        // Facing compares the enemy's (x - y) at its tile centre with the
                        // player's. Example: tile (4, 2) gives 72 - 40 = 32; player (100, 50)
                        // gives 50; 32 < 50, so extra and the table facing become 1. Equal values
                        // leave both unchanged.
                        moveX = 8 + this.game.stageTable[this.game.selectedSlot][slot][1] * 16;
                        moveY = 8 + this.game.stageTable[this.game.selectedSlot][slot][2] * 16;
                        if (moveX - moveY > this.game.world.pos[0] - this.game.world.pos[1]) {
                            this.game.enemies[slot].extra = 0;
                            this.game.stageTable[this.game.selectedSlot][slot][3] = 0;
                        }
                        if (moveX - moveY < this.game.world.pos[0] - this.game.world.pos[1]) {
                            this.game.enemies[slot].extra = 1;
                            this.game.stageTable[this.game.selectedSlot][slot][3] = 1;
                        }
                    } else {
                        this.game.world.resetSelection(0);
                        for (li = 0; li < this.game.slotKinds; li++) {
                            this.game.enemies[li].state = 0;
                            this.game.enemies[li].timer = 0;
                        }
                    }
                    break;
                } else {
                    // A line without a label clears the selection and the state and timer of every
                    // enemy.
                    this.game.world.resetSelection(0);
                    this.game.world.resetSelection(0);
                    for (li = 0; li < this.game.slotKinds; li++) {
                        this.game.enemies[li].state = 0;
                        this.game.enemies[li].timer = 0;
                    }
                    break;
                }
                else {
                    // Reached once the last line has passed; it clears the selection and the
                    // enemies before the command returns true.
                    this.game.world.resetSelection(0);
                    for (li = 0; li < this.game.slotKinds; li++) {
                        this.game.enemies[li].state = 0;
                        this.game.enemies[li].timer = 0;
                    }
                }
                break;
            case 8:
                this.busy = true;
                texts = ((framework.TextResource) this.resources.getResource(55 + this.command[1])).texts;
                switch (this.inputState) {
                    case 3:
                    case 12:
                        // Up (3 or 12) and down (4 or 18) wrap around. Example: with 4 lines, up
                        // from 0 goes to 2 and down from 2 goes to 0.
                        this.index--;
                        if (this.index < 0) this.index = texts.length - 2;
                        this.inputState = -1;
                        break;
                    case 4:
                    case 18:
                        this.index++;
                        if (this.index > texts.length - 2) this.index = 0;
                        this.inputState = -1;
                        break;
                    case 7:
                    case 15:
                        // Stores the choice as index + 1, so the flag is never 0 after a pick:
                        // index 1 stores 2.
                        this.game.flags[this.command[2]] = (byte) (this.index + 1);
                        ended = true;
                        this.inputState = -1;
                        break;
                    default:
                        this.inputState = -1;
                }
                break;
            case 9:
                this.busy = false;
                // Sets the x of matching units to operand 2 through setUnitFlag mode 1.
                this.setUnitFlag(this.command[1], 1, this.command[2]);
                ended = true;
                break;
            case 10:
                // Types 10 and 11 finish at once with no other effect.
                this.busy = false;
                ended = true;
                break;
            case 11:
                this.busy = false;
                ended = true;
                break;
            case 12:
                this.busy = true;
                // Types 12 and 13 clear pendingAction and hand control back by setting event.mode
                // to 2 or 3.
                this.game.pendingAction = 0;
                this.event.mode = 2;
                ended = true;
                break;
            case 13:
                this.busy = true;
                this.game.pendingAction = 0;
                this.event.mode = 3;
                ended = true;
                break;
            case 14:
                this.busy = true;
                // Closes the curtains 10 pixels per frame up to screenWidth/2 + 1. Example: width
                // 240 caps at 121, reached on the 13th call (120 + 10 is clamped).
                this.game.turn += 10;
                if (this.game.turn > this.game.screenWidth / 2 + 1) {
                    this.game.turn = this.game.screenWidth / 2 + 1;
                    ended = true;
                }
                break;
            case 15:
                this.busy = true;
                // Opens the curtains 10 pixels per frame until turn reaches 0.
                this.game.turn -= 10;
                if (this.game.turn < 0) {
                    this.game.turn = 0;
                    ended = true;
                }
                break;
            case 16:
                this.busy = true;
                if (this.started == 0) {
                    // Fills the four track cells before addStrength runs, so the track starts from
                    // the old strength.
                    this.game.setupTrack(1, 1);
                    this.game.setTrackCell(0, 0, this.command[1]);
                    this.game.setTrackCell(1, 0, this.game.world.strengths[this.command[1]]);
                    this.game.setTrackCell(2, 0, this.command[2]);
                    this.game.setTrackCell(3, 0, this.game.pathB[this.game.selectedSlot * 2 + 1][this.command[1]]);
                    this.game.clampTrack();
                    // Applied after the track cells are filled, as StageScreen does, so the track
                    // counts up from the value before the change.
                    this.game.world.addStrength(this.command[1], this.command[2]);
                    this.started = 1;
                }
                // A cancel key (2 or 20) ends at once; confirm (7 or 15) ends only once stepTrack
                // returns true.
                if (this.inputState == 2 || this.inputState == 20) ended = true;
                if (this.game.stepTrack()) if (this.inputState == 7 || this.inputState == 15) ended = true;
                break;
            case 17:
                this.busy = true;
                if (this.started == 0) {
                    // Sets the strength once, then waits for a confirm key; draw paints nothing
                    // for this type apart from the curtains.
                    this.game.world.setStrength(this.command[1], this.command[2]);
                    this.started = 1;
                }
                this.param = (int) this.command[1];
                if (this.inputState == 7 || this.inputState == 15) ended = true;
                break;
            case 18:
                this.busy = true;
                if (this.started == 0) {
                    // Like type 16, but for stats, with 100 in the fourth cell.
                    this.game.setupTrack(0, 1);
                    this.game.setTrackCell(0, 0, this.command[1]);
                    this.game.setTrackCell(1, 0, this.game.world.stats[this.command[1]]);
                    this.game.setTrackCell(2, 0, this.command[2]);
                    this.game.setTrackCell(3, 0, 100);
                    this.game.clampTrack();
                    this.game.world.addStat(this.command[1], this.command[2]);
                    this.started = 1;
                }
                this.param = (int) this.command[1];
                if (this.inputState == 2 || this.inputState == 20) ended = true;
                if (this.game.stepTrack()) if (this.inputState == 7 || this.inputState == 15) ended = true;
                break;
            case 19:
                this.busy = true;
                if (this.started == 0) {
                    // Sets the stat once, then waits for a confirm key; draw paints nothing for
                    // this type either.
                    this.game.world.setStat(this.command[1], this.command[2]);
                    this.started = 1;
                }
                this.param = (int) this.command[1];
                if (this.inputState == 7 || this.inputState == 15) {
                    ended = true;
                }
                break;
            // Type 20 and unknown types never finish: execute returns false and leaves busy as it
            // was.
            case 20:
            default:
                break;
            case 21:
                this.busy = true;
                // Key 1 ends the cutscene, but the rest of this case still runs for the current
                // line.
                if (this.inputState == 1) ended = true;
                texts = ((framework.TextResource) this.resources.getResource(55 + this.command[1])).texts;
                // Line fields are sprite (part 0), animation (1), play mode (2), label (3) and
                // text (4); a play mode of -1 waits for keys.
                moveX = Integer.parseInt(GameScreen2.splitPart(texts[this.index], 0));
                moveY = Integer.parseInt(GameScreen2.splitPart(texts[this.index], 1));
                int delay = Integer.parseInt(GameScreen2.splitPart(texts[this.index], 2));
                if (this.textStarted == 0) {
                    text = GameScreen2.splitPart(texts[this.index], 4);
                    this.game.panelA.setTextPaged(text, 1, 449);
                    this.textStarted = 1;
                }
                // A waiting line pages on confirm and moves to the next line after its last page;
                // counter goes back to 0 for the next animation.
                if (delay == -1) {
                    if (this.inputState == 7 || this.inputState == 15) {
                        if (!this.game.panelA.isLastPage()) {
                            this.game.panelA.nextPage();
                        } else {
                            this.index++;
                            this.counter = 0;
                            if (this.index > texts.length - 1) {
                                ended = true;
                            } else {
                                text = GameScreen2.splitPart(texts[this.index], 4);
                                this.game.panelA.setTextPaged(text, 1, 449);
                            }
                        }
                    }
                } else {
                    // advance once the animation has played through
                    this.counter++;
                    // Moves to the next line once the animation has shown every frame at two calls
                    // per frame. Example: 5 frames means moving on when counter/2 > 4, at counter
                    // 10.
                    if (this.counter / 2 > this.resources.getFrameLength(370 + moveX, moveY) - 1) {
                        this.index++;
                        this.counter = 0;
                        if (this.index > texts.length - 1) ended = true; else {
                            text = GameScreen2.splitPart(texts[this.index], 4);
                            this.game.panelA.setTextPaged(text, 1, 449);
                        }
                    }
                }
                break;
            case 22:
                this.busy = true;
                // Sets event.mode to 4 and calls setFlagTwo on store, then ends.
                this.event.mode = 4;
                this.game.store.setFlagTwo();
                ended = true;
                break;
            case 23:
                this.busy = true;
                ended = true;
                break;
            case 24:
                this.busy = true;
                // Sets stagePhase to 1 and ends.
                this.game.stagePhase = 1;
                ended = true;
                break;
            case 25:
                this.busy = true;
                // Starts transition 0 on gameCore and ends.
                this.game.gameCore.beginTransition(0);
                ended = true;
                break;
            case 26:
                this.busy = true;
                // Adds 1 energy per call until counter reaches operand 1. Example: 3 gives three
                // calls and 3 energy. Operand 0 or less still adds once.
                this.counter++;
                this.game.addEnergy(1);
                if (this.counter >= this.command[1]) ended = true;
                break;
            case 27:
                this.busy = false;
                // stageTable[selectedSlot][enemy] holds stage, column, row and facing; this moves
                // enemy operand 1 to the place given by operands 2 to 5.
                framework.Stage stage = (framework.Stage) this.game.resources.getResource(1 + this.game.stageNo);
                // If the old place is on the current stage, its cell in layer 1 is emptied and its
                // walkable entry set to 0.
                if (this.game.stageTable[this.game.selectedSlot][this.command[1]][0] == this.game.stageNo) {
                    stage.cells[1][this.game.stageTable[this.game.selectedSlot][this.command[1]][1]][this.game.stageTable[this.game.selectedSlot][this.command[1]][2]] = null;
                    // walkable is indexed [row][column], the reverse of cells, which is
                    // [column][row].
                    this.game.gameCore.walkable[this.game.stageTable[this.game.selectedSlot][this.command[1]][2]][this.game.stageTable[this.game.selectedSlot][this.command[1]][1]] = 0;
                }
                // If the new place is on the current stage, the enemy object goes into layer 1 and
                // its walkable entry is set to 1.
                if (this.command[2] == this.game.stageNo) {
                    stage.cells[1][this.command[3]][this.command[4]] = this.game.enemies[this.command[1]];
                    this.game.gameCore.walkable[this.command[4]][this.command[3]] = 1;
                }
                this.game.stageTable[this.game.selectedSlot][this.command[1]][0] = this.command[2];
                this.game.stageTable[this.game.selectedSlot][this.command[1]][1] = this.command[3];
                this.game.stageTable[this.game.selectedSlot][this.command[1]][2] = this.command[4];
                this.game.stageTable[this.game.selectedSlot][this.command[1]][3] = this.command[5];
                this.game.enemies[this.command[1]].extra = this.command[5];
                ended = true;
                break;
            case 28:
                // Byte arithmetic wraps: 120 + 10 stores -126.
                this.game.flags[this.command[1]] += (byte) this.command[2];
                this.busy = false;
                ended = true;
                break;
            case 29:
                // Energy is 4 per unit: operand 3 sets 12.
                this.game.energy = 4 * this.command[1];
                this.busy = false;
                ended = true;
                break;
            case 30:
                this.param = (int) this.command[1];
                this.busy = true;
                if (this.started == 0) {
                    // On the first call, clears hintFlags for operand 1 and resets the box
                    // animation. It ends like type 16, but is driven by stepBox.
                    this.game.hintFlags[this.command[1]] = 0;
                    this.started = 1;
                    this.game.resetBox();
                }
                if (this.inputState == 2 || this.inputState == 20) ended = true;
                if (this.game.stepBox()) if (this.inputState == 7 || this.inputState == 15) ended = true;
                break;
            case 31:
                if (this.started == 0) {
                    // Adds 1 wear once, then ends on key 7, 15, 2 or 20.
                    this.game.world.addWear(this.command[1], 1);
                    this.started = 1;
                }
                this.param = (int) this.command[1];
                this.busy = true;
                if (this.inputState == 7 || this.inputState == 15 || this.inputState == 2 || this.inputState == 20) ended = true;
                break;
            case 32:
                this.param = (int) this.command[1];
                this.busy = true;
                if (this.started == 0) {
                    // On the first call, marks grid[operand 1][operand 2] and resets the box; it
                    // ends the same way as type 30.
                    this.game.grid[this.command[1]][this.command[2]] = 1;
                    this.started = 1;
                    this.game.resetBox();
                }
                if (this.inputState == 2 || this.inputState == 20) ended = true;
                if (this.game.stepBox()) if (this.inputState == 7 || this.inputState == 15) ended = true;
                break;
            case 33:
                this.busy = false;
                // spawnQueue entries are short arrays of id then value. The first entry whose id
                // matches gets the new value; ended also marks that an entry was found.
                for (li = 0; li < this.game.spawnQueue.size(); li++) {
                    stat = (short[]) this.game.spawnQueue.elementAt(li);
                    if (((int) stat[0]) == ((int) this.command[1])) {
                        stat[1] = this.command[2];
                        ended = true;
                        break;
                    }
                }
                if (!ended) {
                    // No matching id, so a new entry is queued through queueSpawn.
                    this.game.queueSpawn((int) this.command[1], (int) this.command[2]);
                    ended = true;
                }
                break;
            case 34:
                this.busy = false;
                for (li = 0; li < this.game.spawnQueue.size(); li++) {
                    stat = (short[]) this.game.spawnQueue.elementAt(li);
                    // Removes queue entries whose id equals operand 1.
                    if (((int) stat[0]) == ((int) this.command[1])) this.game.spawnQueue.removeElementAt(li);
                }
                ended = true;
                break;
            case 35:
                this.busy = false;
                ended = true;
                break;
            case 36:
                this.busy = false;
                // Tiles are recalculated before store.save, so the save sees the updated tiles.
                this.game.gameCore.recalcTiles();
                this.game.store.save();
                ended = true;
                break;
        }
        // Clears the latched key, so a press acts on one execute only.
        this.inputState = -1;
        return ended;
    }

    /**
     * Walks layer 1 of the current stage and changes every Cell whose y equals unitId, not just
     * the first one found. Mode 0 sets type and updates walkable; any other mode sets x.
     */
    private void setUnitFlag(int unitId, int mode, int value) {
        framework.Stage stage = (framework.Stage) this.game.resources.getResource(1 + this.game.stageNo);
        for (int row = 0; row < stage.cells[1].length; row++) {
            for (int col = 0; col < stage.cells[1][row].length; col++) if (stage.cells[1][row][col] != null) if (((project.Cell) stage.cells[1][row][col]).y == unitId) {
                if (mode == 0) {
                    ((project.Cell) stage.cells[1][row][col]).type = value;
                    // Type 0 always sets walkable to 1. Otherwise the ground in layer 0 decides:
                    // value 1 or 2 gives 1, any other value 0. A cell with no ground gives 1.
                    if (value == 0) {
                        this.game.gameCore.walkable[col][row] = 1;
                    } else if (stage.cells[0][row][col] != null) {
                        if (stage.cells[0][row][col].getValue(0) == 1 || stage.cells[0][row][col].getValue(0) == 2) this.game.gameCore.walkable[col][row] = 1; else this.game.gameCore.walkable[col][row] = 0;
                    } else {
                        this.game.gameCore.walkable[col][row] = 1;
                    }
                } else {
                    ((project.Cell) stage.cells[1][row][col]).x = value;
                }
            }
        }
    }

    /**
     * Curtains are painted first when turn is not 0. Then each type adds its own layer, followed
     * by the board rows and one or more tags.
     */
    public final void draw(Graphics g) {
        if (this.game.turn != 0) {
            this.game.paintCurtains(g, this.game.turn);
        }
        String text = null;
        String[] lines;
        String prompt = ((framework.TextResource) this.resources.getResource(55)).texts[12];
        int cmdType = this.command[0];
        switch (cmdType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
                // These types have no view of their own, only the board rows and tag 4.
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 4);
                break;
            case 3:
                // Type 3 passes param as the last argument of drawDialog; type 31 passes it as the
                // third.
                text = GameScreen2.splitPart(prompt, 2);
                this.game.drawDialog(g, text, -1, this.param);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 2);
                break;
            case 7:
                lines = ((framework.TextResource) this.resources.getResource(55 + this.command[1])).texts;
                if (GameScreen2.countParts(lines[this.index]) > 1) {
                    text = GameScreen2.splitPart(lines[this.index], 0);
                    int labelId = Integer.parseInt(text);
                    // The label is placed 62 pixels above the top of the HUD.
                    this.game.drawLabelPair(g, labelId, this.game.screenHeight - this.game.hudHeight - 2 - 60);
                }
                // before the first run the panel holds an older text
                if (this.textStarted != 0) this.game.panelA.paint(g, true, this.timer);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 4);
                break;
            case 8: {
                lines = ((framework.TextResource) this.resources.getResource(55 + this.command[1])).texts;
                // Every line is wrapped to screenWidth - 14; i ends as the total number of wrapped
                // lines, which sets the box height.
                String[][] wrapped = new String[lines.length][];
                int labelId = -1;
                int i;
                for (i = 0; i < wrapped.length; i++) {
                    wrapped[i] = null;
                }
                i = 0;
                for (int n = 0; n < lines.length; n++) {
                    if (GameScreen2.countParts(lines[n]) > 1) {
                        String part = GameScreen2.splitPart(lines[n], 1);
                        if (n == 0) {
                            text = GameScreen2.splitPart(lines[n], 0);
                            labelId = Integer.parseInt(text);
                        }
                        wrapped[n] = framework.Util.wrapText(part, this.game.screenWidth - 4 - 10, 449);
                    } else {
                        wrapped[n] = framework.Util.wrapText(lines[n], this.game.screenWidth - 4 - 10, 449);
                    }
                    i += wrapped[n].length;
                }
                // Each line takes fontHeight + 1 pixels, minus the last gap, plus 12 of padding.
                // Example: font height 12 and 5 lines give 13*5 - 1 = 64, so w is 76 and the box
                // sits 78 pixels above the HUD.
                int textHeight = (framework.Util.getFontHeight(449) + 1) * i - 1;
                int w = textHeight + 12;
                int y = this.game.screenHeight - this.game.hudHeight - 2 - w;
                if (labelId > -1) {
                    this.game.drawLabelPair(g, labelId, y);
                }
                GameScreen2.paintFrame(g, 2, y, this.game.screenWidth - 4, w, 448, 12, 12, true, false);
                int line = 0;
                for (int row = 0; row < wrapped.length; row++) {
                    for (int col = 0; col < wrapped[row].length; col++) {
                        int font = 449;
                        g.setColor(16777215);
                        // the first line is a header, so choices start one row below the index
                        if (row == this.index + 1) {
                            font = 450;
                            g.setColor(16711680);
                        }
                        // y counts wrapped lines, so a choice that wraps takes several rows.
                        framework.Util.drawAligned(g, wrapped[row][col], 7, y + 5 + (framework.Util.getFontHeight(449) + 1) * line, 0, font);
                        line++;
                    }
                }
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 4);
                break;
            }
            case 16:
                // Types 16 and 18 draw the track that stepTrack advances in execute.
                this.game.paintPanelBackground(g);
                this.game.drawTrack(g);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 2);
                break;
            case 18:
                this.game.paintPanelBackground(g);
                this.game.drawTrack(g);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 2);
                break;
            case 21: {
                lines = ((framework.TextResource) this.resources.getResource(55 + this.command[1])).texts;
                int spriteId = Integer.parseInt(GameScreen2.splitPart(lines[this.index], 0));
                int animId = Integer.parseInt(GameScreen2.splitPart(lines[this.index], 1));
                int playMode = Integer.parseInt(GameScreen2.splitPart(lines[this.index], 2));
                int labelId = Integer.parseInt(GameScreen2.splitPart(lines[this.index], 3));
                if (spriteId > -1) {
                    // The sprite is centred horizontally, 20 pixels below the middle of the
                    // screen.
                    int y = this.game.screenHeight / 2;
                    y += 20;
                    this.game.paintPanelBackground(g);
                    // Play mode 0 shows frame counter/2, which execute advances; any other mode
                    // shows the last frame of the animation.
                    if (playMode == 0) {
                        this.resources.drawSprite(g, 370 + spriteId, animId, this.counter / 2, this.game.screenWidth / 2, y);
                    } else {
                        this.resources.drawSprite(g, 370 + spriteId, animId, this.resources.getFrameLength(370 + spriteId, animId) - 1, this.game.screenWidth / 2, y);
                    }
                }
                if (labelId > -1) {
                    this.game.drawLabelPair(g, labelId, this.game.screenHeight - this.game.hudHeight - 2 - 60);
                }
                text = GameScreen2.splitPart(lines[this.index], 4);
                // The panel animates with timer only on waiting lines (play mode -1); timed lines
                // paint it still.
                if (text != null && this.textStarted != 0) {
                    if (playMode == -1) {
                        this.game.panelA.paint(g, true, this.timer);
                    } else {
                        this.game.panelA.paint(g, false, 0);
                    }
                }
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 5);
                this.game.drawTag(g, 4);
                break;
            }
            case 30:
                // Types 30 and 32 show the box that stepBox advances in execute.
                text = GameScreen2.splitPart(prompt, 1);
                this.game.drawBox(g, text);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 2);
                break;
            case 31:
                text = GameScreen2.splitPart(prompt, 3);
                this.game.drawDialog(g, text, this.param, -1);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 2);
                break;
            case 32:
                text = GameScreen2.splitPart(prompt, 0);
                this.game.drawBox(g, text);
                this.game.drawBoardRows(g);
                this.game.drawTag(g, 2);
                break;
            // Types 17 and 19 draw nothing beyond the curtains.
            case 17:
            case 19:
            default:
                break;
        }
        return;
    }
}
