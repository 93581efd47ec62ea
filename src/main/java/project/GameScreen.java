/*
 * Runs a memory quiz round by round: loadRound fills a small board of cells, each packing a board
 * position and a symbol, shows the symbols while a timer runs down, then hides them and asks one
 * of four kinds of question with three options. update reads keys and animate advances timers each
 * frame, both switching on state and, while playing, on phase. After twelve answered rounds, or
 * the cheat key, finishRound turns the per-variant scores into stat gains on the shared scene when
 * it has no pending action. render draws the board, the prompt and the overlays from these same
 * fields.
 */
package project;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import framework.AppCanvas;
import framework.ResourceLoader;
import framework.TextResource;
import framework.Util;

public final class GameScreen
{
  private GameScreen2 scene;
  private ResourceLoader sprites;
  /**
   * Screen state read by update, animate and render: 0 while playing, 1 while the pause overlay is
   * up (set by startGame), 2 once finishRound has run.
   */
  public int state;
  private int cellSize;
  private int cellHeight;
  private int originY;
  /**
   * Counts finished rounds; loadRound takes the symbol variant from it modulo 4, and
   * advanceAnimation ends the game once it passes 11.
   */
  private int tick;
  private int panelY;
  private int timer;
  /**
   * Points won per symbol variant, indexed by variant; finishRound converts each entry to a rank
   * through rankForScore.
   */
  private short[] scores;
  private int score;
  private int level;
  /**
   * Option index holding the correct answer; shuffleOptions moves the answer there and handleInput
   * compares the cursor with it.
   */
  private int targetSlot;
  private int cursor;
  /**
   * Question kind chosen by setupOptions, 0 to 3; it selects both the fill method and the prompt
   * drawer.
   */
  private int mode;
  private int selectedCell;
  private int selectedValue;
  private int count;
  /**
   * Symbol that ends up most frequent on the board, set by prepareRound and used as the answer for
   * question kind 3.
   */
  private int pendingValue;
  /**
   * One byte per cell: the high nibble is the board position (column = position % 4, row =
   * position / 4), the low nibble is the symbol frame.
   */
  private byte[] cells;
  private byte variant;
  private byte[] options;
  private String[] labels;
  /**
   * Round phase: 0 shows the symbols while timer counts down, 1 waits for an answer, 2 shows right
   * or wrong feedback until the next round loads.
   */
  private int phase;
  private int subTimer;
  /**
   * Added to feedback sprite frame 2: 0 for a correct answer, 1 for a wrong one.
   */
  private byte choiceOffset;
  private boolean ready;
  /**
   * Set to 1 by the cheat key; advanceAnimation then ends the game at its next tick instead of
   * loading another round.
   */
  private int finished;

  public GameScreen()
  {
    try {
      // All setup sits in one try block; an exception is only printed, leaving the later fields at
      // their defaults.
      scene = AppCanvas.getProjectData();
      sprites = scene.resources;

      labels = ((TextResource)sprites.getResource(330)).texts;

      pendingValue = 0;
      count = 0;
      choiceOffset = 0;
      targetSlot = 0;
      variant = 0;
      selectedCell = 0;
      selectedValue = 0;
      mode = 0;
      cursor = 0;
      timer = 0;
      finished = 0;

      // Must run before loadRound, which sizes the board from level.
      computeLevel();

      // Allocated before loadRound because its setupOptions writes into this array; its three
      // entries are the three answer slots.
      options = GameScreen2.newBytes(3);
      loadRound(level);
      phase = 0;

      cellSize = 28;
      cellHeight = 28;

      subTimer = 0;
      tick = 0;
      state = 0;
      // One score per symbol variant, matching tick % 4.
      scores = GameScreen2.newShortArray(4);
      score = 0;
      ready = false;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * With no pending action, maps the average of stat 0 to a level 0 to 4: subtract 30, clamp to
   * 0..40, divide by 10; an average of 65 gives 35 and level 3, an average of 20 gives level 0.
   * Otherwise level is twice the scene's pickIndex.
   */
  private void computeLevel()
  {
    int l;
    if (scene.pendingAction == 0) {
      level = ((l = scene.world.getAverageStat(0) - 30) < 0 ? 0 : l > 40 ? 40 : l) / 10;
    } else {
      level = (scene.pickIndex * 2);
    }
  }

  public final void update()
  {
    switch (state)
    {
    case 0:
      handleInput();
      break;
    case 2:
      confirmAnswer();
      break;
    case 1:
      submitChoice();
    }
  }

  /**
   * Keys 2 or 20 pause the game in any phase. In phase 1 keys 5 and 6 move the cursor, wrapping
   * across the options, and key 7 commits the answer; phase then becomes 2 whether it was right or
   * wrong.
   */
  private void handleInput()
  {
    if ((scene.pressedKey == 2) || (scene.pressedKey == 20)) {
      startGame();
      return;
    }
    if ((scene.pressedKey == 10) && (scene.cheatEnabled)) {
      finished = 1;
    }

    switch (phase)
    {
    case 1:
      switch (scene.pressedKey)
      {
      case 5:
        cursor -= 1;
        if (cursor < 0)
          cursor = (options.length - 1);
        break;
      case 6:
        cursor += 1;
        if (cursor > options.length - 1) {
          cursor = 0;
        }
        break;
      case 7:
        if (cursor == targetSlot) {
          choiceOffset = 0;
          // A correct answer is worth baseOffset(level), added both to the current variant's total
          // and to the running score; at level 2 that is 200.
          scores[variant] += baseOffset(level);
          score += baseOffset(level);
        }
        else {
          choiceOffset = 1;
        }

        phase = 2;
      }
    }
  }

  private void submitChoice()
  {
    scene.handlePauseKey(2);
  }

  /**
   * Result-screen input. With no pending action, keys 2 and 20 leave at once, but 7 and 15 only
   * once checkReady reports the track finished. Otherwise keys 2 and 20 first store the score in
   * store slot 1 if it beats the stored best, then switch to state 8.
   */
  private void confirmAnswer() {
    if (scene.pendingAction == 0) {
      if ((scene.pressedKey == 2) || (scene.pressedKey == 20)) {
        scene.changeState(20);
      }
      if ((scene.pressedKey == 7) || (scene.pressedKey == 15)) {
        if (ready)
          scene.changeState(20);
      }
    } else {
      if ((scene.pressedKey == 2) || (scene.pressedKey == 20)) {
        if (score > scene.store.getValue(1)) {
          scene.store.setValue(1, (short)score);
        }
        scene.returnToStartMenu = false;
        scene.changeState(8);
      }
    }
  }

  /**
   * State 1 does no work here, so round timers stand still while paused.
   */
  public final void animate()
  {
    switch (state)
    {
    case 0:
      advanceAnimation();
    case 1:
      break;
    case 2:
      checkReady();
    }
  }

  /**
   * Phase 0 counts timer down from the 24 set by loadRound, then hides the symbols. Phase 2 waits
   * 9 frames (subTimer past 8) and then counts the round in tick; every fourth round, e.g. when
   * tick reaches 4 or 8, raises level, capped at 6, before the next board loads. Phase 1 waits on
   * handleInput.
   */
  private void advanceAnimation() {
    switch (phase)
    {
    case 0:
      timer -= 1;
      if (timer <= 0) {
        phase = 1;
      }

      break;
    case 2:
      subTimer += 1;

      if (subTimer > 8) {
        subTimer = 0;
        tick += 1;

        if (finished == 1)
          finishRound();
        else if (tick > 11)
          finishRound();
        else {
          if (tick % 4 == 0) {
            level += 1;
            if (level > 6) {
              level = 6;
            }
          }

          loadRound(level);
        }
      }break;
    case 1:
      break;
    }
  }

  /**
   * Results are applied only with no pending action: for each of four variants the rank becomes
   * the cell height, and a track row records the index, strength, rank and a pathB entry for the
   * selected slot. A score above 1000 also awards one random wear item and marks it. state becomes
   * 2 in both cases so the result screen shows.
   */
  private void finishRound() {
    if (scene.pendingAction == 0) {
      scene.dirty = true;
      scene.allocTrackBuffers(4);
      scene.setupTrack(1, 4);

      for (int i = 0; i < 4; i++) {
        scene.cellHeights[i] = (short)rankForScore(i);
        scene.hitList[i] = (byte)i;

        scene.setTrackCell(0, i, i);
        // Strength is recorded before addStrength below, so the track shows the value from before
        // this game's gain.
        scene.setTrackCell(1, i, scene.world.strengths[scene.hitList[i]]);
        scene.setTrackCell(2, i, scene.cellHeights[i]);
        scene.setTrackCell(3, i, scene.pathB[(scene.selectedSlot * 2 + 1)][scene.hitList[i]]);

        scene.world.addStrength(scene.hitList[i], scene.cellHeights[i]);
      }

      scene.clampTrack();

      scene.awardedWear = -1;

      if (score > 1000)
      {
        scene.awardedWear = scene.randomRange(0, scene.world.wear.length - 1);

        scene.world.addWear(scene.awardedWear, 1);
        scene.markIndex = scene.awardedWear;
      }

      scene.addEnergy(4);
    }

    state = 2;
  }

  /**
   * One rank per 160 points, capped at 4: 400 points give 2, and 640 or more give 4.
   */
  private int rankForScore(int index) {
    int r;
    return ((r = scores[index] / 160) > 4 ? 4 : r);
  }

  /**
   * Polls stepTrack each frame; its result gates the confirm keys in confirmAnswer.
   */
  private void checkReady() {
    if (scene.pendingAction == 0)
      ready = scene.stepTrack();
  }

  /**
   * drawBackground must come first because it recomputes originY and panelY, which the cell and
   * prompt drawing read.
   */
  public final void render(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, scene.screenWidth, scene.screenHeight);

    drawBackground(g);

    int x = (scene.screenWidth - 3 * cellSize) / 2;

    for (int i = 0; i < cells.length; i++)
    {
      int l;
      int col;
      int row;
      // Position 6, for example, lands at column 2, row 1.
      col = (l = highNibble(cells, i)) % 4;
      row = l / 4;
      sprites.drawSprite(g, 374, 0, 0, x + col * cellSize, originY + row * cellHeight);

      // Symbols are drawn only in phases 0 and 2 while playing, so phase 1 shows empty tiles under
      // the question.
      if (((phase == 0) || (phase == 2)) && (state == 0)) {
        l = lowNibble(cells, i);
        sprites.drawSprite(g, 370 + variant, l, 0, x + col * cellSize, originY + row * cellHeight);
      }
    }

    if ((phase == 1) || (phase == 2)) {
      switch (mode)
      {
      case 0:
        drawPromptOne(g);
        break;
      case 1:
        drawPromptTwo(g);
        break;
      case 2:
        drawPromptThree(g);
        break;
      case 3:
        drawPromptFour(g);
      }
    }

    switch (state)
    {
    case 1:
      drawOverlay(g);
      break;
    case 2:
      drawResult(g);
    }
  }

  /**
   * The bottom panel is the font height plus 46 pixels tall, tiled with frame 7 of sprite 374,
   * whose width and height come from frameMetric indices 2 and 3; one extra tile row covers any
   * remainder.
   */
  private void drawBackground(Graphics g) {
    int bottomY = scene.screenHeight - scene.hudHeight;
    int panelH = 36 + Util.getFontHeight(445) + 10;
    int panelY = bottomY - panelH;
    int baseH = 0; int xc = 0; int yc = 0; int xe = 0; int ye = 0;

    // Prompt text sits 5 pixels below the panel top.
    this.panelY = (panelY + 5);

    int tileW = sprites.frameMetric(374, 7, 0, 2);
    int tileH = sprites.frameMetric(374, 7, 0, 3);

    int cols = scene.screenWidth / tileW;
    int rows = panelH / tileH + 1;

    for (int c = 0; c < cols; c++) {
      for (int r = 0; r < rows; r++) {
        sprites.drawSprite(g, 374, 7, 0, c * tileW, panelY + r * tileH);
      }
    }

    g.setColor(3487029);
    g.fillRect(0, panelY + Util.getFontHeight(445) + 10, scene.screenWidth, 4);
    g.setColor(3696968);
    g.fillRect(7, panelY + Util.getFontHeight(445) + 10 + 1 + 4, scene.screenWidth - 14, 30);

    g.setColor(3696968);
    g.fillRect(0, 0, scene.screenWidth, panelY);

    // Centres two cell rows between the HUD and the panel.
    originY = scene.hudHeight + (panelY - 2 * cellHeight - scene.hudHeight) / 2;

    scene.drawBoardFrame(g);
    scene.drawBoardRows(g);

    String scoreLabel = ((TextResource)sprites.getResource(55)).texts[18];
    String score = scoreLabel + this.score;
    g.setColor(16777215);

    Util.drawAligned(g, score, scene.screenWidth - 5, 1, 24, 445);

    // Pause states 0 and 3 add their own tag before tag 2.
    switch (state)
    {
    case 0:
      scene.drawTag(g, 4);
      break;
    case 1:
      switch (scene.pauseState)
      {
      case 0:
        scene.drawTag(g, 0);
        break;
      case 3:
        scene.drawTag(g, 1);
      }

      scene.drawTag(g, 2);
      break;
    case 2:
      scene.drawTag(g, 2);
    }
  }

  private void drawOverlay(Graphics g)
  {
    scene.paintPauseScreen(g);
  }

  /**
   * The score is compared with store slot 1 before confirmAnswer writes it, so a new best is still
   * larger here and gets the taller three-line dialog with text 22.
   */
  private void drawResult(Graphics g)
  {
    if (scene.pendingAction == 0) {
      scene.drawTrack(g);
    }
    else if (score <= scene.store.getValue(1)) {
      scene.paintDialogFrame(g, 2);
      int y = scene.dialogTop(2);
      String title = ((TextResource)sprites.getResource(55)).texts[18];
      g.setColor(16777215);
      Util.drawAligned(g, title, scene.screenWidth / 2, y, 17, 445);
      String highScore = "" + score;
      Util.drawAligned(g, highScore, scene.screenWidth / 2, y + 6 + Util.getFontHeight(445), 17, 445);
    } else {
      scene.paintDialogFrame(g, 3);
      int y = scene.dialogTop(3);
      String title = ((TextResource)sprites.getResource(55)).texts[18];
      String stageText = ((TextResource)sprites.getResource(55)).texts[22];
      g.setColor(16777215);
      Util.drawAligned(g, title, scene.screenWidth / 2, y, 17, 445);
      Util.drawAligned(g, "" + score, scene.screenWidth / 2, y + 6 + Util.getFontHeight(445), 17, 445);
      Util.drawAligned(g, stageText, scene.screenWidth / 2, y + (6 + Util.getFontHeight(445)) * 2, 17, 445);
    }
  }

  /**
   * Question kind 0: marks the cell at selectedCell and lists the symbol options under the panel,
   * with the cursor frame and, in phase 2, the right or wrong frame over the chosen slot.
   */
  private void drawPromptOne(Graphics g)
  {
    int x = (scene.screenWidth - 3 * cellSize) / 2;

    int l = highNibble(cells, selectedCell);
    int col = (l % 4);
    int row = l / 4;
    sprites.drawSprite(g, 374, 1, 0, x + col * cellSize, originY + row * cellHeight);

    g.setColor(16777215);
    Util.drawAligned(g, labels[0], 5, panelY, 0, 445);

    // Centres the options as slots cellSize apart: screen width minus the gaps between them,
    // halved.
    x = (scene.screenWidth - (options.length - 1) * cellSize) / 2;

    for (int i = 0; i < options.length; i++) {
      l = lowNibble(options, i);
      sprites.drawSprite(g, 370 + variant, l, 0, x + i * cellSize, scene.screenHeight - 16 - scene.hudHeight);
    }

    sprites.drawSprite(g, 374, 1, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);

    if (phase == 2)
      sprites.drawSprite(g, 374, 2 + choiceOffset, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);
  }

  /**
   * Question kind 1: label 1, the selectedValue symbol and label 4 form one line, and the options
   * are numbers; textX advances by each piece's width plus 2 pixels.
   */
  private void drawPromptTwo(Graphics g) {
    int x = (scene.screenWidth - (options.length - 1) * cellSize) / 2;

    int h = Util.getFontHeight(445);
    int w = 0;

    g.setColor(16777215);
    Util.drawAligned(g, labels[1], 10, panelY, 0, 445);

    int textX = 10 + (Util.stringWidth(labels[1], 445) + 2);

    sprites.drawSprite(g, 370 + variant, selectedValue, 0, textX + sprites.frameMetric(370 + variant, selectedValue, 0, 2) / 2, panelY + h / 2);

    textX += sprites.frameMetric(370 + variant, selectedValue, 0, 2) + 2;

    Util.drawAligned(g, labels[4], textX, panelY, 0, 445);

    for (int i = 0; i < options.length; i++) {
      Util.drawAligned(g, "" + options[i], x + i * cellSize, scene.screenHeight - 16 - scene.hudHeight, 3, 445);
    }

    sprites.drawSprite(g, 374, 1, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);

    if (phase == 2)
      sprites.drawSprite(g, 374, 2 + choiceOffset, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);
  }

  /**
   * Question kind 2, filled by fillFromRandom: its correct symbol is one that is not on the board.
   */
  private void drawPromptThree(Graphics g) {
    g.setColor(16777215);
    Util.drawAligned(g, labels[2], 5, panelY, 0, 445);

    int x = (scene.screenWidth - (options.length - 1) * cellSize) / 2;

    for (int i = 0; i < options.length; i++) {
      int l = lowNibble(options, i);
      sprites.drawSprite(g, 370 + variant, l, 0, x + i * cellSize, scene.screenHeight - 16 - scene.hudHeight);
    }

    sprites.drawSprite(g, 374, 1, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);

    if (phase == 2)
      sprites.drawSprite(g, 374, 2 + choiceOffset, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);
  }

  /**
   * Question kind 3, filled by fillFromSelected: its correct symbol is the most frequent one on
   * the board.
   */
  private void drawPromptFour(Graphics g)
  {
    g.setColor(16777215);
    Util.drawAligned(g, labels[3], 5, panelY, 0, 445);

    int x = (scene.screenWidth - (options.length - 1) * cellSize) / 2;

    for (int i = 0; i < options.length; i++) {
      int l = lowNibble(options, i);
      sprites.drawSprite(g, 370 + variant, l, 0, x + i * cellSize, scene.screenHeight - 16 - scene.hudHeight);
    }

    sprites.drawSprite(g, 374, 1, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);

    if (phase == 2)
      sprites.drawSprite(g, 374, 2 + choiceOffset, 0, x + cursor * cellSize, scene.screenHeight - 16 - scene.hudHeight);
  }

  /**
   * Builds a board of difficulty + 3 cells, e.g. 5 at difficulty 2, from a shuffled symbol list
   * whose first count entries are placed. count must be set before prepareRound reads it, and
   * selectedCell and selectedValue must be picked before setupOptions, whose fill methods read
   * them.
   */
  private void loadRound(int difficulty)
  {
    cursor = 0;
    timer = 24;
    phase = 0;

    clearCells();

    int total = difficulty + 3;
    variant = (byte)(tick % 4);

    cells = GameScreen2.newBytes(total);

    byte[] digits = scene.makeShuffle(0, 5);

    count = scene.randomRange(2, difficulty + 2);
    if (count > 5) {
      count = 5;
    }

    prepareRound(difficulty, digits);

    selectedCell = scene.randomRange(0, total - 1);

    selectedValue = digits[scene.randomRange(0, count)];

    setupOptions(difficulty, digits);
  }

  /**
   * Fills all but the last cell. The first two get positions 5 and 6, the rest take values from a
   * shuffled order, moved past 5 and 6 by adding 2 to values of 5 or more. Cell i takes digits[i]
   * while i < count, so each used symbol appears at least once, then random symbols from the same
   * first count entries, while counts tallies each symbol.
   */
  private void prepareRound(int difficulty, byte[] digits) {
    byte[] order = scene.makeShuffle(0, 9);
    int k = 0; int i = 0; int j = 0;
    byte[] counts = GameScreen2.newBytes(6);
    byte[] indices = new byte[6];
    for (i = 0; i < indices.length; i++) {
      indices[i] = (byte)i;
    }

    for (i = 0; i < difficulty + 2; i++) {
      int l = i < 2 ? 5 + i : (l = order[k]) < 5 ? l : l + 2;
      setHighNibble(cells, i, l);

      l = i < count ? digits[i] : digits[scene.randomRange(0, count - 1)];
      setLowNibble(cells, i, l);
      counts[l] = (byte)(counts[l] + 1);

      if (i < 2) continue; k++;
    }

    // Sort symbol counts descending, keeping the symbol indices in step
    for (i = 0; i < counts.length - 1; i++) {
      for (j = 0; j < counts.length - 1 - i; j++) {
        if (counts[j] >= counts[(j + 1)]) continue;
        byte b = counts[(j + 1)];
        counts[(j + 1)] = counts[j];
        counts[j] = b;
        b = indices[(j + 1)];
        indices[(j + 1)] = indices[j];
        indices[j] = b;
      }

    }

    // The last cell gets its position here and a symbol chosen so that pendingValue is the single
    // most frequent symbol.
    i = order[(cells.length - 1)];
    i = i < 5 ? i : i + 2;
    setHighNibble(cells, cells.length - 1, i);

    Vector candidates = new Vector();

    // Tie at the top: one tied symbol is picked and placed last, breaking the tie; counts 2, 2, 1
    // become 3, 2, 1 for the chosen symbol.
    if (counts[1] == counts[0]) {
      candidates.addElement(new Integer(indices[0]));
      candidates.addElement(new Integer(indices[1]));
      k = 2;
      for (k = 2; (k < counts.length) && (counts[k] == counts[0]); k++) {
        candidates.addElement(new Integer(indices[k]));
      }
      pendingValue = ((Integer)candidates.elementAt(scene.randomRange(0, candidates.size() - 1))).byteValue();
      setLowNibble(cells, cells.length - 1, pendingValue);
    } else {
      pendingValue = indices[0];
      // With a lead over 1, any used symbol can go last without changing the leader; with a lead
      // of exactly 1 the leader is placed again, so 2 against 1 becomes 3 against 1.
      int l = counts[0] - counts[1] > 1 ? digits[scene.randomRange(0, count - 1)] : indices[0];
      setLowNibble(cells, cells.length - 1, l);
    }
  }

  /**
   * Each fill method puts the correct answer at index 0 and calls shuffleOptions, which moves it
   * to targetSlot, so targetSlot must be chosen first.
   */
  private void setupOptions(int difficulty, byte[] digits) {
    clearOptions();

    mode = scene.randomRange(0, 3);

    targetSlot = scene.randomRange(0, options.length - 1);

    switch (mode)
    {
    case 0:
      fillFromCells(digits);
      break;
    case 1:
      fillShifted();
      break;
    case 2:
      fillFromRandom(digits);
      break;
    case 3:
      fillFromSelected(digits);
    }
  }

  /**
   * The answer is the whole packed byte of selectedCell, of which only the low nibble is read
   * later; the other options walk digits in order, skipping the entry equal to the answer's
   * symbol.
   */
  private void fillFromCells(byte[] digits) {
    options[0] = (byte)cellValue(selectedCell);

    int valueB = lowNibble(options, 0);
    int k = 0;

    for (int i = 1; i < options.length; i++) {
      if (digits[k] == valueB) {
        k++;
      }
      setLowNibble(options, i, digits[k]);
      k++;
    }

    shuffleOptions();
  }

  /**
   * Options are consecutive counts around the true count of selectedValue, with the true one at
   * offset mid, wrapped by the option count when below 0 or above the cell count. With a count of
   * 1 and mid 2 the values -1, 0, 1 wrap to 2, 0, 1, and swapping index 2 to the front gives 1, 0,
   * 2.
   */
  private void fillShifted() {
    byte valueA = (byte)countValue(selectedValue);
    int mid = scene.randomRange(0, options.length - 1);

    for (int i = 0; i < options.length; i++) {
      int val;
      if ((val = valueA - mid + i) < 0) {
        val += options.length;
      }
      if (val > cells.length) {
        val -= options.length;
      }
      options[i] = (byte)val;
    }

    byte tmp = options[mid];
    options[mid] = options[0];
    options[0] = tmp;

    shuffleOptions();
  }

  /**
   * The answer comes from digits at index count or above, which prepareRound never places; the
   * other options take entries from the first count through a shuffled index list.
   */
  private void fillFromRandom(byte[] digits) {
    setLowNibble(options, 0, digits[scene.randomRange(count, 5)]);

    byte[] indices = scene.makeShuffle(0, count - 1);

    for (int i = 1; i < options.length; i++) {
      setLowNibble(options, i, digits[indices[(i - 1)]]);
    }

    shuffleOptions();
  }

  /**
   * Same walk as fillFromCells, with pendingValue as the answer.
   */
  private void fillFromSelected(byte[] digits) {
    setLowNibble(options, 0, pendingValue);

    int k = 0;

    for (int i = 1; i < options.length; i++) {
      if (digits[k] == pendingValue) {
        k++;
      }
      setLowNibble(options, i, digits[k]);
      k++;
    }

    shuffleOptions();
  }

  /**
   * Shuffles only indices 1 onward, so the answer stays at 0 until the final swap into targetSlot.
   */
  private void shuffleOptions()
  {
    for (int i = 1; i < options.length; i++) {
      int idx = scene.randomRange(i, options.length - 1);
      byte tmp = options[i];
      options[i] = options[idx];
      options[idx] = tmp;
    }

    byte tmp = options[0];
    options[0] = options[targetSlot];
    options[targetSlot] = tmp;
  }

  private void clearOptions() {
    for (int i = 0; i < options.length; i++)
      options[i] = 0;
  }

  private void clearCells() {
    cells = null;
  }

  /**
   * Returns the signed packed byte; positions of 8 or more make it negative, which lowNibble masks
   * away.
   */
  private int cellValue(int index) {
    return cells[index];
  }

  /**
   * Counts cells whose symbol equals value; 0 for a symbol not on the board.
   */
  private int countValue(int value) {
    int c = 0;
    for (int i = 0; i < cells.length; i++) {
      if (lowNibble(cells, i) == value) {
        c++;
      }
    }
    return c;
  }

  // Each cell byte packs the board position in the high nibble and the symbol in the low nibble
  private static void setHighNibble(byte[] arr, int i, int v) {
    // Keeps the symbol bits while replacing the position; v must fit in four bits.
    arr[i] = (byte)(arr[i] & 0xF);
    arr[i] = (byte)(arr[i] | v << 4);
  }

  private static void setLowNibble(byte[] arr, int i, int v) {
    // v must be 0 to 15, or it spills into the position bits.
    arr[i] = (byte)(arr[i] & 0xF0);
    arr[i] = (byte)(arr[i] | v);
  }

  private static int highNibble(byte[] arr, int i) {
    // Masking before the shift keeps the byte's sign bits out of the result.
    return (arr[i] & 0xF0) >> 4;
  }

  private static int lowNibble(byte[] arr, int i) {
    return arr[i] & 0xF;
  }

  /**
   * Enters pause: state 1 sends update to the scene's pause key handler and render to the pause
   * overlay, starting from a reset pause cursor.
   */
  public final void startGame()
  {
    scene.pauseCursor = 0;
    state = 1;
    scene.pauseState = 0;
    scene.resumeMusic();
  }

  /**
   * Points per correct answer: 120 plus 40 per level, so 120 at level 0 and 360 at level 6.
   */
  private static int baseOffset(int level)
  {
    return 120 + level * 40;
  }
}
