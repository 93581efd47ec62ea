/*
 * Runs a player figure on a tile map. Each frame, handleInput turns the held key into a move
 * direction, and pressed keys into menu, pause or refreshStep requests. update then calls step,
 * which builds a target position, stops it at solid tiles and moves pos there before clearing the
 * direction. After moving, update may start a transition based on the energy value, or it scans
 * the 3x3 tiles around the player for layer-1 cells of index 2 or 3 and acts on them when
 * refreshStep is 1. Drawing assembles six sprite parts whose resource ids depend on selectedSlot,
 * facing and the chosen variants, and the frame setters recolor those resources through
 * frameTable.
 */
package project;

import framework.AppCanvas;
import framework.RecolorGroup;
import framework.ResourceLoader;
import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter {
    /**
     * Facing flags, each 0 or 1; applyMove and faceTowards set them, and loadParts adds a
     * sprite-block offset for each one that is 0.
     */
    public int facingX;
    public int facingY;
    /**
     * Becomes 1 while a direction is applied and 0 on idle steps; drawSelf treats 2 like 0 and
     * advances the frame at half speed.
     */
    public int animState;
    /**
     * Incremented once per step and cleared whenever resetSelection changes animState, so it
     * counts frames of the current animation.
     */
    public int frameCounter;
    /**
     * Variant indices chosen by the next/prev cyclers; headIndex and legIndex also shift resource
     * ids in loadParts.
     */
    public int headIndex;
    public int legIndex;
    public int armIndex;
    /**
     * -1 means no movement this frame; 0 to 7 select a case in applyMove. step clears it after
     * every move, so handleInput must set it again each frame.
     */
    public int moveDirection;
    /**
     * Pixel position requested by this frame's move; snapToTile may pull it back before copying it
     * into pos.
     */
    public int[] targetPos;
    /**
     * Top-left pixel of the collision box, which spans pos to pos+8 on each axis.
     */
    public int[] pos;
    /**
     * Filled by updateDrawPos and used for screen placement and getBottomY.
     */
    public int[] drawPos;
    public byte[] flagBytes;
    public short[] strengths;
    public short[] stats;
    public byte[] wear;
    /**
     * Set to 1 when a qualifying neighbour cell is found while refreshStep is not 1; while
     * nonzero, update skips both neighbour scans and drawSelf adds sprite 433 above the figure.
     */
    public byte stuck;

    private GameScreen2 game;
    private ResourceLoader loader;

    private short[] partIds;
    private short[] partOffsets;
    /**
     * Order in which the six parts are painted, with later entries on top: part 3 first, then 2,
     * 1, 0, 4 and 5.
     */
    private byte[] drawOrder = new byte[6];
    /**
     * Indexed [selectedSlot][row][frame]; row 0 serves the head and torso setters and row 1 the
     * leg and boot setters, giving the value passed to the recolor calls.
     */
    private byte[][][] frameTable;

    public PlayerCharacter() {
        // Requires the shared game object to exist already; loader is cached from it.
        game = AppCanvas.getProjectData();
        loader = game.resources;
        drawOrder[0] = 3;
        drawOrder[1] = 2;
        drawOrder[2] = 1;
        drawOrder[3] = 0;
        drawOrder[4] = 4;
        drawOrder[5] = 5;
        stuck = 0;
        // Must run before any set*Frame call, since those index frameTable.
        initFrameTable();
        targetPos = GameScreen2.newInts(2);
        pos = GameScreen2.newInts(2);
        drawPos = GameScreen2.newInts(2);
        animState = 0;
        facingX = 1;
        facingY = 1;
        moveDirection = -1;
        partIds = GameScreen2.newShortArray(6);
        partOffsets = GameScreen2.newShortArray(6);
        // animState is already 0 here, so this only clears moveDirection; frameCounter stays 0.
        stopMoving();
    }

    private void initFrameTable() {
        // Row lengths differ: slot 0 has 8 and 7 entries, slot 1 has 8 and 6, so a frame index
        // past a row's length throws.
        frameTable = new byte[2][2][];
        frameTable[0][0] = new byte[8];
        frameTable[0][0][0] = 0;
        frameTable[0][0][1] = 1;
        frameTable[0][0][2] = 2;
        frameTable[0][0][3] = 3;
        frameTable[0][0][4] = 4;
        frameTable[0][0][5] = 5;
        frameTable[0][0][6] = 0;
        frameTable[0][0][7] = 6;
        frameTable[0][1] = new byte[7];
        frameTable[0][1][0] = 0;
        frameTable[0][1][1] = 1;
        frameTable[0][1][2] = 2;
        frameTable[0][1][3] = 3;
        frameTable[0][1][4] = 4;
        frameTable[0][1][5] = 5;
        frameTable[0][1][6] = 6;
        frameTable[1][0] = new byte[8];
        frameTable[1][0][0] = 0;
        frameTable[1][0][1] = 1;
        frameTable[1][0][2] = 2;
        frameTable[1][0][3] = 0;
        frameTable[1][0][4] = 3;
        frameTable[1][0][5] = 4;
        frameTable[1][0][6] = 5;
        frameTable[1][0][7] = 0;
        frameTable[1][1] = new byte[6];
        frameTable[1][1][0] = 1;
        frameTable[1][1][1] = 0;
        frameTable[1][1][2] = 0;
        frameTable[1][1][3] = 0;
        frameTable[1][1][4] = 2;
        frameTable[1][1][5] = 3;
    }

    /**
     * Codes without a case leave moveDirection unchanged, which is normally -1 after the previous
     * step; several codes share a direction, e.g. 6 and 16 both give 4.
     */
    public final void handleInput() {
        switch (game.heldKey) {
            case 13: {
                moveDirection = 0;
                break;
            }
            case 11: {
                moveDirection = 2;
                break;
            }
            case 17: {
                moveDirection = 1;
                break;
            }
            case 19: {
                moveDirection = 3;
                break;
            }
            case 6:
            case 16: {
                moveDirection = 4;
                break;
            }
            case 3:
            case 12: {
                moveDirection = 6;
                break;
            }
            case 5:
            case 14: {
                moveDirection = 7;
                break;
            }
            case 4:
            case 18: {
                moveDirection = 5;
                break;
            }
        }
        // Pressed keys are handled independently of held keys, so one frame can both move and, for
        // codes 7 or 15, set refreshStep to 1, which the neighbour scans need before they act.
        switch (game.pressedKey) {
            case 1: {
                game.gameCore.openMenu();
                break;
            }
            case 2:
            case 20: {
                game.gameCore.pause();
                break;
            }
            case 7:
            case 15: {
                game.gameCore.refreshStep = 1;
                break;
            }
        }
    }

    /**
     * Order matters: movement happens first, so the scans use the updated pos. A transition ends
     * the frame, and stuck set by tryAttackEnemy stops tryOpenChest from running in the same
     * frame.
     */
    public final void update() {
        step();
        if (tryEnterArea()) {
            return;
        }
        if (stuck == 0) {
            tryAttackEnemy();
        }
        if (stuck == 0) {
            tryOpenChest();
        }
    }

    private boolean tryEnterArea() {
        // Returns false only when energy is within 28 to 91 inclusive; 92 and above, or below 28,
        // starts transition 1.
        if (!(game.energy >= 92) && !(game.energy < 28)) {
            return false;
        }
        game.gameCore.beginTransition(1);
        return true;
    }

    private boolean tryAttackEnemy() {
        // Tile of the point 4 pixels into the box, e.g. pos (30, 44) gives tile (2, 3).
        int myX = (pos[0] + 4) / 16;
        int myY = (pos[1] + 4) / 16;
        // Scans the 3x3 block of tiles around that tile column by column, skipping tiles outside
        // mapSize.
        for (int j = myX - 1; j < myX + 2; j++) {
            for (int k = myY - 1; k < myY + 2; k++) {
                if (j < 0 || j > game.gameCore.mapSize[0] - 1 || k < 0 || k > game.gameCore.mapSize[1] - 1) {
                    continue;
                }
                // Only layer-1 cells with getIndex 2 whose Marker value is below slotKinds
                // qualify; the cast throws if such a cell is not a Marker.
                if (game.gameCore.level.cells[1][j][k] == null || game.gameCore.level.cells[1][j][k].getIndex() != 2
                        || ((Marker) game.gameCore.level.cells[1][j][k]).value >= game.slotKinds) {
                    continue;
                }
                // The first qualifying cell decides the outcome: with refreshStep 1 the player
                // turns to it and selectUnit gets its value, otherwise stuck is set and the scan
                // stops without acting.
                if (game.gameCore.refreshStep == 1) {
                    faceTowards(myX, myY, j, k);
                    game.gameCore.selectUnit(((Marker) game.gameCore.level.cells[1][j][k]).value);
                    return true;
                }
                stuck = 1;
                return false;
            }
        }
        return false;
    }

    private boolean tryOpenChest() {
        int myX = (pos[0] + 4) / 16;
        int myY = (pos[1] + 4) / 16;
        for (int j = myX - 1; j < myX + 2; j++) {
            for (int k = myY - 1; k < myY + 2; k++) {
                if (j < 0 || j > game.gameCore.mapSize[0] - 1 || k < 0 || k > game.gameCore.mapSize[1] - 1) {
                    continue;
                }
                // Same scan as tryAttackEnemy, but for cells with getIndex 3, which are cast to
                // DrawableCell and passed with their tile coordinates and stageNo to beginMove.
                if (game.gameCore.level.cells[1][j][k] == null || game.gameCore.level.cells[1][j][k].getIndex() != 3) {
                    continue;
                }
                if (game.gameCore.refreshStep == 1) {
                    faceTowards(myX, myY, j, k);
                    game.gameCore.beginMove((DrawableCell) game.gameCore.level.cells[1][j][k], j, k, game.stageNo);
                    return true;
                }
                stuck = 1;
                return false;
            }
        }
        return false;
    }

    public final void step() {
        // frameCounter advances before applyMove, so a state change inside resetSelection leaves
        // it at 0 for this frame's draw.
        frameCounter++;
        applyMove();
        snapToTile();
        moveDirection = -1;
    }

    private void applyMove() {
        // Any direction switches animState to 1 and an idle step switches it to 0, restarting
        // frameCounter on each change.
        if (moveDirection != -1) {
            resetSelection(1);
            switch (moveDirection) {
                // Cases 0 to 3 move 5 pixels along one axis: 1 adds to y, 0 subtracts from y, 2
                // subtracts from x, 3 adds to x, each with its own facing pair.
                case 1: {
                    targetPos[1] = pos[1] + 5;
                    facingX = 0;
                    facingY = 1;
                    break;
                }
                case 0: {
                    targetPos[1] = pos[1] - 5;
                    facingX = 1;
                    facingY = 0;
                    break;
                }
                case 2: {
                    targetPos[0] = pos[0] - 5;
                    facingX = 0;
                    facingY = 0;
                    break;
                }
                case 3: {
                    targetPos[0] = pos[0] + 5;
                    facingX = 1;
                    facingY = 1;
                    break;
                }
                // Diagonal cases probe the two sides first. If both are open, the step is 4 or 3
                // pixels on each axis; if one is blocked, the figure slides 5 pixels along the
                // open axis; if both are blocked, targetPos keeps its value. Case 6 pairs smaller
                // x with smaller y, 7 smaller x with larger y, 4 larger x with smaller y, and 5
                // larger x with larger y.
                case 6: {
                    boolean left = isBlockedLeft();
                    boolean up = isBlockedUp();
                    if (!left) {
                        if (up) {
                            facingX = 0;
                            facingY = 0;
                            targetPos[0] = pos[0] - 5;
                        } else {
                            // Only facingY changes here; facingX keeps its previous value.
                            facingY = 0;
                            targetPos[0] = pos[0] - 4;
                            targetPos[1] = pos[1] - 4;
                        }
                    } else if (!up) {
                        facingX = 1;
                        facingY = 0;
                        targetPos[1] = pos[1] - 5;
                    }
                    break;
                }
                case 7: {
                    boolean left = isBlockedLeft();
                    boolean down = isBlockedDown();
                    if (!left) {
                        if (down) {
                            facingX = 0;
                            facingY = 0;
                            targetPos[0] = pos[0] - 5;
                        } else {
                            facingX = 0;
                            facingY = 1;
                            targetPos[0] = pos[0] - 3;
                            targetPos[1] = pos[1] + 3;
                        }
                    } else if (!down) {
                        facingX = 0;
                        facingY = 1;
                        targetPos[1] = pos[1] + 5;
                    }
                    break;
                }
                case 4: {
                    boolean right = isBlockedRight();
                    boolean up = isBlockedUp();
                    if (!right) {
                        if (up) {
                            facingX = 1;
                            facingY = 1;
                            targetPos[0] = pos[0] + 5;
                        } else {
                            facingX = 1;
                            facingY = 1;
                            targetPos[0] = pos[0] + 3;
                            targetPos[1] = pos[1] - 3;
                        }
                    } else if (!up) {
                        facingX = 1;
                        facingY = 0;
                        targetPos[1] = pos[1] - 5;
                    }
                    break;
                }
                case 5: {
                    boolean right = isBlockedRight();
                    boolean down = isBlockedDown();
                    if (!right) {
                        if (down) {
                            facingX = 1;
                            facingY = 1;
                            targetPos[0] = pos[0] + 5;
                        } else {
                            facingY = 1;
                            targetPos[0] = pos[0] + 4;
                            targetPos[1] = pos[1] + 4;
                        }
                    } else if (!down) {
                        facingX = 0;
                        facingY = 1;
                        targetPos[1] = pos[1] + 5;
                    }
                    break;
                }
            }
            // Clamps each axis so the box stays inside the map: the upper limit is mapPixelSize-9,
            // e.g. 311 for a 320-pixel map.
            for (int i = 0; i < 2; i++) {
                if (targetPos[i] < 0) {
                    targetPos[i] = 0;
                }
                if (targetPos[i] + 8 > game.gameCore.mapPixelSize[i] - 1) {
                    targetPos[i] = game.gameCore.mapPixelSize[i] - 1 - 8;
                }
            }
        } else {
            resetSelection(0);
        }
    }

    /**
     * Tests the pixel column just left of the box against every tile row the box covers, with the
     * map edge counting as blocked; e.g. pos (32, 20) checks column 1, rows 1 to 1.
     */
    private boolean isBlockedLeft() {
        if (pos[0] - 1 < 0) {
            return true;
        }
        int col = (pos[0] - 1) / 16;
        int top = pos[1] / 16;
        int bottom = (pos[1] + 9 - 1) / 16;
        for (int i = top; i <= bottom; i++) {
            // walkable is indexed [row][column], and any nonzero entry counts as solid.
            if (game.gameCore.walkable[i][col] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of isBlockedLeft for the column at pos[0]+9, one pixel past the right edge of the
     * box.
     */
    private boolean isBlockedRight() {
        if (pos[0] + 9 > game.gameCore.mapPixelSize[0] - 1) {
            return true;
        }
        int col = (pos[0] + 9) / 16;
        int top = pos[1] / 16;
        int bottom = (pos[1] + 9 - 1) / 16;
        for (int i = top; i <= bottom; i++) {
            if (game.gameCore.walkable[i][col] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test along the row just above the box, covering every tile column the box spans.
     */
    private boolean isBlockedUp() {
        if (pos[1] - 1 < 0) {
            return true;
        }
        int row = (pos[1] - 1) / 16;
        int left = pos[0] / 16;
        int right = (pos[0] + 9 - 1) / 16;
        for (int i = left; i <= right; i++) {
            if (game.gameCore.walkable[row][i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test along the row at pos[1]+9, just below the box.
     */
    private boolean isBlockedDown() {
        if (pos[1] + 9 > game.gameCore.mapPixelSize[1] - 1) {
            return true;
        }
        int row = (pos[1] + 9) / 16;
        int left = pos[0] / 16;
        int right = (pos[0] + 9 - 1) / 16;
        for (int i = left; i <= right; i++) {
            if (game.gameCore.walkable[row][i] != 0) {
                return true;
            }
        }
        return false;
    }

    // Moves to the target position, stopping at the edge of any solid tile in the way.
    private void snapToTile() {
        // snapped keeps the last value set in the inner loop; every solid tile found in one loop
        // yields the same value, so only whether one was found matters.
        int snapped = 0;
        // x is resolved before y, so the y test uses the already updated pos[0].
        for (int i = 0; i < 2; i++) {
            boolean door = false;
            if (targetPos[i] != pos[i]) {
                if (targetPos[i] > pos[i]) {
                    if (i == 0) {
                        // Moving toward larger coordinates tests the tile under the leading edge
                        // at target+8. A solid tile places the box so its edge sits on the last
                        // pixel before that tile: pos x 20 with target 25 hits tile 33/16 = 2,
                        // giving 2*16-9 = 23, with its edge at 31.
                        int tile = (targetPos[0] + 8) / 16;
                        int start = pos[1] / 16;
                        int end = (pos[1] + 8) / 16;
                        for (int j = start; j <= end; j++) {
                            if (game.gameCore.walkable[j][tile] != 0) {
                                door = true;
                                snapped = tile * 16 - 8 - 1;
                            }
                        }
                    } else {
                        int tile = (targetPos[1] + 8) / 16;
                        int start = pos[0] / 16;
                        int end = (pos[0] + 8) / 16;
                        for (int j = start; j <= end; j++) {
                            if (game.gameCore.walkable[tile][j] != 0) {
                                door = true;
                                snapped = tile * 16 - 8 - 1;
                            }
                        }
                    }
                } else if (i == 0) {
                    // Moving toward smaller coordinates tests the tile under the target itself and
                    // snaps to the first pixel after it: target x 29 in solid tile 1 gives
                    // (1+1)*16 = 32.
                    int tile = targetPos[0] / 16;
                    int start = pos[1] / 16;
                    int end = (pos[1] + 8) / 16;
                    for (int j = start; j <= end; j++) {
                        if (game.gameCore.walkable[j][tile] != 0) {
                            door = true;
                            snapped = (tile + 1) * 16;
                        }
                    }
                } else {
                    int tile = targetPos[1] / 16;
                    int start = pos[0] / 16;
                    int end = (pos[0] + 8) / 16;
                    for (int j = start; j <= end; j++) {
                        if (game.gameCore.walkable[tile][j] != 0) {
                            door = true;
                            snapped = (tile + 1) * 16;
                        }
                    }
                }
                if (door) {
                    targetPos[i] = snapped;
                }
                // pos changes only on an axis whose target differs, so an idle step leaves it
                // untouched.
                pos[i] = targetPos[i];
            }
        }
    }

    public final void updateDrawPos() {
        // drawPos comes from GameScreen2.computeRange with pos and 1, then x is shifted 7 pixels
        // right.
        GameScreen2.computeRange(drawPos, pos[0], pos[1], 1);
        drawPos[0] += 7;
    }

    public final int getBottomY() {
        // 9 pixels below drawPos[1], matching the box height.
        return drawPos[1] + 9;
    }

    public final void paint(Graphics g) {
        drawSelf(g);
    }

    private void loadParts(int anim, int faceX, int faceY) {
        // The base ids for the six parts depend on selectedSlot: 1 uses one set and every other
        // value uses the other.
        if (game.selectedSlot == 1) {
            partIds[0] = 458;
            partIds[1] = 466;
            partIds[2] = 470;
            partIds[3] = 455;
            partIds[4] = 456;
            partIds[5] = 457;
        } else {
            partIds[0] = 522;
            partIds[1] = 530;
            partIds[2] = 531;
            partIds[3] = 519;
            partIds[4] = 520;
            partIds[5] = 521;
        }
        // Every part gets anim as its drawSprite offset, so the animation state picks the same
        // sequence in each part.
        partOffsets[0] = (short) anim;
        partOffsets[1] = (short) anim;
        partOffsets[2] = (short) anim;
        partOffsets[3] = (short) anim;
        partOffsets[4] = (short) anim;
        partOffsets[5] = (short) anim;
        // Each facing flag equal to 0 shifts all six ids by a fixed block, 16 then 32 for slot 1,
        // and 13 then 26 otherwise. The four facing combinations therefore sit in four consecutive
        // blocks; e.g. slot 1 facing (0, 0) turns 458 into 506.
        if (faceX == 0) {
            for (int i = 0; i < 6; i++) {
                if (game.selectedSlot == 1) {
                    partIds[i] = (short) (partIds[i] + 16);
                } else {
                    partIds[i] = (short) (partIds[i] + 13);
                }
            }
        }
        if (faceY == 0) {
            for (int i = 0; i < 6; i++) {
                if (game.selectedSlot == 1) {
                    partIds[i] = (short) (partIds[i] + 32);
                } else {
                    partIds[i] = (short) (partIds[i] + 26);
                }
            }
        }
        // The head variant adds headIndex to part 0 for both slots; the leg variant is added to
        // part 1 only for slot 1, and only when legIndex is 1, 2 or 3.
        partIds[0] += headIndex;
        if (game.selectedSlot == 1) {
            switch (legIndex) {
                case 3: {
                    partIds[1] += legIndex;
                    break;
                }
                case 2: {
                    partIds[1] += legIndex;
                    break;
                }
                case 1: {
                    partIds[1] += legIndex;
                    break;
                }
            }
        }
    }

    public final void stopMoving() {
        resetSelection(0);
        moveDirection = -1;
    }

    /**
     * frameCounter restarts only on an actual state change, so calling this every frame with the
     * same state keeps the animation running.
     */
    public final void resetSelection(int state) {
        int prev = animState;
        animState = state;
        if (prev != animState) {
            frameCounter = 0;
        }
    }

    private void setHeadFrame(int frame) {
        // Recolors two resources with the row-0 frameTable value; frame must stay below 8, the row
        // length for both slots.
        headIndex = frame;
        RecolorGroup g = null;
        int firstId = 455;
        int secondId = 456;
        if (game.selectedSlot == 0) {
            firstId = 519;
            secondId = 520;
        }
        g = (RecolorGroup) loader.getResource(firstId);
        g.recolorPart(0, 0, (int) frameTable[game.selectedSlot][0][frame]);
        g = (RecolorGroup) loader.getResource(secondId);
        g.recolorPart(0, 0, (int) frameTable[game.selectedSlot][0][frame]);
    }

    public final void setTorsoFrame(int frame) {
        // Also writes headIndex and reads frameTable row 0, but applies recolorAll to four
        // resources: each of the two ids and the id 4 above it.
        headIndex = frame;
        RecolorGroup g = null;
        int firstId = 576;
        int secondId = 577;
        if (game.selectedSlot == 0) {
            firstId = 584;
            secondId = 585;
        }
        g = (RecolorGroup) loader.getResource(firstId);
        g.recolorAll((int) frameTable[game.selectedSlot][0][frame]);
        g = (RecolorGroup) loader.getResource(firstId + 4);
        g.recolorAll((int) frameTable[game.selectedSlot][0][frame]);
        g = (RecolorGroup) loader.getResource(secondId);
        g.recolorAll((int) frameTable[game.selectedSlot][0][frame]);
        g = (RecolorGroup) loader.getResource(secondId + 4);
        g.recolorAll((int) frameTable[game.selectedSlot][0][frame]);
    }

    private void setLegFrame(int frame) {
        // Uses frameTable row 1, whose length is 7 for slot 0 and 6 for slot 1, so frame must stay
        // below it.
        legIndex = frame;
        int resourceId = 466;
        if (game.selectedSlot == 0) {
            resourceId = 530;
        }
        RecolorGroup g = null;
        g = (RecolorGroup) loader.getResource(resourceId);
        g.recolorPart(0, 0, (int) frameTable[game.selectedSlot][1][frame]);
    }

    public final void setBootFrame(int frame) {
        // Writes legIndex and applies the row-1 value with recolorAll to a resource and to the one
        // 4 ids above it.
        legIndex = frame;
        int resourceId = 578;
        if (game.selectedSlot == 0) {
            resourceId = 586;
        }
        RecolorGroup g = null;
        g = (RecolorGroup) loader.getResource(resourceId);
        g.recolorAll((int) frameTable[game.selectedSlot][1][frame]);
        g = (RecolorGroup) loader.getResource(resourceId + 4);
        g.recolorAll((int) frameTable[game.selectedSlot][1][frame]);
    }

    private void setHandFrame(int frame) {
        // Unlike the head and leg setters, passes frame itself to recolorPart, without going
        // through frameTable.
        armIndex = frame;
        int resourceId = 470;
        if (game.selectedSlot == 0) {
            resourceId = 531;
        }
        RecolorGroup g = null;
        g = (RecolorGroup) loader.getResource(resourceId);
        g.recolorPart(0, 0, frame);
    }

    public final void setGloveFrame(int frame) {
        // Applies the same direct value with recolorAll to a resource and to the one 4 ids above
        // it.
        armIndex = frame;
        int resourceId = 579;
        if (game.selectedSlot == 0) {
            resourceId = 587;
        }
        RecolorGroup g = null;
        g = (RecolorGroup) loader.getResource(resourceId);
        g.recolorAll(frame);
        g = (RecolorGroup) loader.getResource(resourceId + 4);
        g.recolorAll(frame);
    }

    private void drawSelf(Graphics g) {
        // The screen position is drawPos minus the camera, offset 9 right and 4 down.
        int screenX = drawPos[0] - game.gameCore.camera[0] + 9;
        int screenY = drawPos[1] - game.gameCore.camera[1] + 4;
        int frame = 0;
        // Frame rate per state: 0 and 2 advance every second tick (frameCounter 7 gives frame 3),
        // 1 advances every tick, and any other state stays at frame 0.
        switch (animState) {
            case 0:
            case 2: {
                frame = frameCounter >> 1;
                break;
            }
            case 1: {
                frame = frameCounter;
                break;
            }
        }
        drawParts(g, animState, facingX, facingY, headIndex, legIndex, armIndex, screenX, screenY, frame);
        // While stuck is set, sprite 433 is drawn 55 pixels above the figure, animated by the raw
        // frameCounter.
        if (stuck != 0) {
            loader.drawSprite(g, 433, 0, frameCounter, screenX, screenY - 55);
        }
    }

    public final void drawParts(Graphics g, int anim, int faceX, int faceY, int head, int leg, int arm, int x, int y, int frame) {
        // Rebuilds partIds and partOffsets from the current fields on every call. The anchor x
        // then moves 12 or 14 pixels left when faceX is 1 and right otherwise, and y moves up 50
        // or 53, with the smaller values for slot 1.
        loadParts(anim, faceX, faceY);
        if (faceX == 1) {
            if (game.selectedSlot == 1) {
                x -= 12;
            } else {
                x -= 14;
            }
        } else if (game.selectedSlot == 1) {
            x += 12;
        } else {
            x += 14;
        }
        if (game.selectedSlot == 1) {
            y -= 50;
        } else {
            y -= 53;
        }
        // Parts are drawn in drawOrder, all with the same frame and anchor.
        for (int i = 0; i < 6; i++) {
            loader.drawSprite(g, partIds[drawOrder[i]], partOffsets[drawOrder[i]], frame, x, y);
        }
    }

    public final void refreshFrames() {
        // Reapplies the torso, boot and glove recolors from the stored indices; the setters write
        // the same indices back, so they are unchanged.
        setTorsoFrame(headIndex);
        setBootFrame(legIndex);
        setGloveFrame(armIndex);
    }

    public final void nextHead() {
        // Steps forward with wraparound until grid[0] holds 1 at the new index, then recolors;
        // e.g. grid[0] = {1,0,0,1} from index 0 lands on 3. At least one entry must equal 1, or
        // the loop never ends.
        do {
            headIndex++;
            if (headIndex > game.grid[0].length - 1) {
                headIndex = 0;
            }
        } while (game.grid[0][headIndex] != 1);
        setHeadFrame(headIndex);
    }

    public final void prevHead() {
        // Same search run backwards: from index 0 it wraps to the last index first.
        do {
            headIndex--;
            if (headIndex < 0) {
                headIndex = game.grid[0].length - 1;
            }
        } while (game.grid[0][headIndex] != 1);
        setHeadFrame(headIndex);
    }

    public final void nextLeg() {
        // Same cycle over grid[1] for legIndex, recolored through setLegFrame.
        do {
            legIndex++;
            if (legIndex > game.grid[1].length - 1) {
                legIndex = 0;
            }
        } while (game.grid[1][legIndex] != 1);
        setLegFrame(legIndex);
    }

    public final void prevLeg() {
        do {
            legIndex--;
            if (legIndex < 0) {
                legIndex = game.grid[1].length - 1;
            }
        } while (game.grid[1][legIndex] != 1);
        setLegFrame(legIndex);
    }

    public final void nextHand() {
        // Same cycle over grid[2] for armIndex; setHandFrame passes the index straight to
        // recolorPart.
        do {
            armIndex++;
            if (armIndex > game.grid[2].length - 1) {
                armIndex = 0;
            }
        } while (game.grid[2][armIndex] != 1);
        setHandFrame(armIndex);
    }

    public final void prevHand() {
        do {
            armIndex--;
            if (armIndex < 0) {
                armIndex = game.grid[2].length - 1;
            }
        } while (game.grid[2][armIndex] != 1);
        setHandFrame(armIndex);
    }

    public final int getAverageStat(int kind) {
        // Integer averages that truncate. Kind 0 averages strengths 0 to 3, so 10, 11, 12 and 14
        // give 47/4 = 11. Kind 1 averages strengths 4 and 5. Kind 2 averages stats except the
        // selectedSlot entry and needs at least two entries to avoid division by zero. Any other
        // kind returns 0.
        int sum = 0;
        switch (kind) {
            case 0: {
                for (int i = 0; i < 4; i++) {
                    sum += strengths[i];
                }
                sum /= 4;
                break;
            }
            case 1: {
                for (int i = 0; i < 2; i++) {
                    sum += strengths[4 + i];
                }
                sum /= 2;
                break;
            }
            case 2: {
                for (int i = 0; i < stats.length; i++) {
                    if (i == game.selectedSlot) {
                        continue;
                    }
                    sum += stats[i];
                }
                sum /= stats.length - 1;
                break;
            }
        }
        return sum;
    }

    public final void addStrength(int index, int amount) {
        // The compound add narrows to short, then the result is clamped between 0 and the
        // per-index cap in pathB row selectedSlot*2+1.
        strengths[index] += amount;
        if (strengths[index] < 0) {
            strengths[index] = 0;
        }
        if (strengths[index] > game.pathB[game.selectedSlot * 2 + 1][index]) {
            strengths[index] = game.pathB[game.selectedSlot * 2 + 1][index];
        }
    }

    public final void setStrength(int index, int value) {
        // Stores the value unchecked, narrowed to short.
        strengths[index] = (short) value;
    }

    public final void addStat(int index, int amount) {
        // Clamped to 0 to 100 after adding.
        stats[index] += amount;
        if (stats[index] < 0) {
            stats[index] = 0;
        }
        if (stats[index] > 100) {
            stats[index] = 100;
        }
    }

    public final void setStat(int index, int value) {
        stats[index] = (short) value;
    }

    public final void addWear(int index, int amount) {
        // The sum is narrowed to a byte before the check, so results above 127 wrap negative; only
        // the upper bound of 100 is applied.
        wear[index] += amount;
        if (wear[index] > 100) {
            wear[index] = 100;
        }
    }

    public final void faceTowards(int fromX, int fromY, int toX, int toY) {
        // Compares positions along the two diagonals: x-y for facingX and x+y for facingY. A
        // larger value at the target sets the flag to 1, a smaller one sets it to 0, and a tie
        // leaves it unchanged; e.g. from (5,5) to (6,5), diffs 1 vs 0 and sums 11 vs 10 give
        // facing (1, 1).
        int diffTo = toX - toY;
        int diffFrom = fromX - fromY;
        int sumTo = toX + toY;
        int sumFrom = fromX + fromY;
        if (diffTo > diffFrom) {
            facingX = 1;
        } else if (diffTo < diffFrom) {
            facingX = 0;
        }
        if (sumTo > sumFrom) {
            facingY = 1;
        } else if (sumTo < sumFrom) {
            facingY = 0;
        }
    }
}
