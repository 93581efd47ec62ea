/*
 * Runs a five-lane rhythm mini-game: notes spawn below the screen at spawnX, rise 5 pixels per
 * frame toward hitLine, and are judged against the lane keys. Each frame handleInput records the
 * held key in pressedLane. update then turns that key into a press, hold or release and runs
 * stepNotes, and paint draws the background, notes, HUD and any overlay for the current state.
 * Live notes sit in a 20-row ring buffer. Judged or missed notes are copied into a second ring so
 * they keep scrolling off the screen. State 0 is play, 1 is the pause screen and 2 is results.
 */
package project;

import javax.microedition.lcdui.Graphics;

import framework.AppCanvas;
import framework.ResourceLoader;
import framework.ShortTable;
import framework.Util;
import framework.TextResource;

public final class PlayScene {
    private GameScreen2 game;
    private ResourceLoader spriteSet;
    /**
     * 0 while playing, 1 on the pause screen, 2 on the results screen; handleInput, update and
     * paint all switch on it.
     */
    public int state;

    /**
     * Frames left during which spawnPattern may add patterns; once it reaches 0 no new notes
     * appear and the round winds down.
     */
    private int spawnTimer;
    /**
     * Counts frames with an empty note queue after spawning has stopped; at 10 the round ends. It
     * is never reset.
     */
    private int idleCount;
    private int score;
    /**
     * Points earned per sprite variant (index 0 or 1, taken from a note's column 4); levelTier
     * turns each into a result tier.
     */
    private short[] levels;
    private int baseSpeed;
    /**
     * Indexes patterns and adds 4 points per hit; it rises from baseSpeed by one every 10 spawned
     * patterns, up to baseSpeed + 2 and never above 6.
     */
    private int speedLevel;
    /**
     * Consecutive successful hits; any miss resets it to 0, and from 3 upward each hit earns a
     * 20-point bonus and the combo counter is shown.
     */
    private int streak;

    // each row: lane, y, hold length, state (0 waiting, 1 held, 2 done), sprite variant
    private short[][] notes;
    /**
     * Ring index of the oldest note; getNote(0) is always the note being judged.
     */
    private int noteHead;
    private int noteCount;
    /**
     * Copies of notes already removed from the queue, kept so they keep drawing while they scroll
     * off the top; same ring layout as notes.
     */
    private short[][] effects;
    private int effectHead;
    private int effectCount;

    /**
     * Lane of the key held this frame, or -1; written by updateIntro and cleared by
     * resolveLaneInput each frame.
     */
    private int pressedLane; 
    private int prevLane;     
    private int activeLane;  
    /**
     * Input edge for this frame: 0 nothing, 1 press, 2 hold of the same lane, 3 release.
     */
    private int hitType;      
    /**
     * Screen y at which notes are judged; a multiple of 5, so notes moving 5 pixels per frame land
     * on it exactly.
     */
    private int hitLine;     
    private int spawnX;       
    private int laneWidth;
    
    /**
     * One pattern table per speed level, seven in all; each entry is type * 10 + lane.
     */
    private short[][][] patterns;
    private int beatCounter;
    private int buttonRowY;
    /**
     * Queue position of the note that drives the button-row flags; onHit decrements it because
     * removing the head shifts every index down by one.
     */
    private int focusIndex;
    /**
     * Per lane, [0] is the open animation frame (0 to 2) and [1] is the target, 1 for opening and
     * 0 for closing.
     */
    private byte[][] laneFlags;
    /**
     * Background RGB; the three values always sum to 50, and paint moves one unit per frame from
     * one channel to the next.
     */
    private byte[] colors;
    private int colorIndex;
    /**
     * [0] is the judgement popup's frame counter (-1 when hidden, stops after 4), [1] is its kind:
     * 0 miss, 1 good, 2 exact.
     */
    private byte[] popupState;
    /**
     * Combo display counter: set to 0 on a hit, counts up each frame and returns to -1 after frame
     * 4.
     */
    private byte popupTimer;
    /**
     * Judgement (1 or 2) recorded when a hold note is pressed, reused for the popup and score when
     * the hold completes.
     */
    private byte lastHit;
    /**
     * Set once stepTrack reports the result animation finished; gates leaving the results screen
     * with keys 7 or 15.
     */
    private boolean ready;
    private boolean tutorialShown;
    public int tick;
    
      
    /**
     * Per-lane press animation frame, -1 when idle; reset to 0 on a new press and aged by one each
     * frame.
     */
    private int[] laneStates;
    /**
     * Height in pixels of one tiled segment of a hold note's body.
     */
    private int chunkSize;


    public PlayScene() {
         try {
            this.game = AppCanvas.getProjectData();
            ResourceLoader sceneManager = game.resources;
            this.spriteSet = sceneManager;

            this.streak = 0;
            this.hitType = 0;
            this.activeLane = 0;
            this.pressedLane = 0;
            this.prevLane = 0;
            this.initSpeed();
            this.beatCounter = 0;
            int screenHeight = game.screenHeight;
            this.hitLine = 55;
            // Rounds the screen height up to the next multiple of 5 (always adding at least 1):
            // 320 gives 325, 321 gives 325. All note positions derive from this, so they stay
            // multiples of 5.
            this.spawnX = screenHeight + (5 - screenHeight % 5);
            
            this.initNotes();
            // spawnTimer is still 0 here, so this call returns at its first check; the first
            // pattern is spawned during the first frame's stepNotes.
            this.spawnPattern(this.speedLevel);
            
            this.initEffects();

            
            this.patterns = new short[7][][];
            for(int i=0; i<7; ++i){
                 this.patterns[i] = ((ShortTable) spriteSet.getResource(2273+i)).table;
            }
            
            int screenWidth = game.screenWidth;
            // Five lanes sit at x = laneWidth to 5 * laneWidth, leaving one lane-width margin on
            // each side.
            this.laneWidth = screenWidth / 6;
            
            this.laneStates = new int[5];
            for (int i = 0; i < 5; i++) laneStates[i] = -1;

            this.buttonRowY = game.screenHeight - 45;
            this.focusIndex = 0;
            this.laneFlags = game.newByteGrid(5, 2);
            
            this.chunkSize = 20;
            this.score = 0;
            this.levels = GameScreen2.newShortArray(2);
            this.state = 0;
            // Spawning lasts 600 frames of play.
            this.spawnTimer = 600;
            this.idleCount = 0;
            this.colors = new byte[3];
            // Red and green start at 25 each, so the background fade begins halfway between them.
            this.colors[0] = 25;
            this.colors[1] = 25;
            this.colors[2] = 0;
            
            this.popupState = new byte[2];
            byte i=0;
            for(i=0; i<popupState.length; i++)
            	popupState[i] = -1;
            this.colorIndex = 0;
            this.tick = 0;
            this.popupTimer = -1;
            this.lastHit = 0;
            this.ready = false;
            this.tutorialShown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    private void initSpeed() {
        int value;
        // In mode 0 the speed follows the world stat: average stat 1 minus 30, clamped to 0..40
        // and divided by 10. For example, 57 gives 27 and level 2. Otherwise it is twice
        // pickIndex.
        if (game.pendingAction == 0) {
            value = game.world.getAverageStat(1) - 30;
            if (value < 0) {
                value = 0;
            }

            if (value > 40) {
                value = 40;
            }

            this.speedLevel = value / 10;
        } else {
            this.speedLevel = game.pickIndex * 2;
        }

        // Kept as the floor for spawnPattern's speed-up cap of baseSpeed + 2.
        this.baseSpeed = this.speedLevel;
    }
    
    public final void handleInput() {
        switch(this.state) {
            case 0:
            updateIntro();
            break;
            case 1:
            enterMenu();
            break;
            case 2:
            updateResult();
        }

    }
	
    private void updateIntro() {
    	// Keys 2 or 20 open the pause screen; the held key is not read in that frame.
    	if (game.pressedKey == 2||game.pressedKey == 20) {
            startPlay();
            return;
    	} else if(game.cheatEnabled){
    		if(!tutorialShown){
	    		// With cheats on, key 10 works once and drops spawnTimer to 1, which ends spawning
	    		// on this frame.
	    		if (game.pressedKey	== 10) {
	    			tutorialShown = true;
	    			spawnTimer = 1;
	    			return;
	    		} 
    		}
		}
    	// Maps the held key to lanes 0 to 4; any other key leaves pressedLane at -1 from the last
    	// reset, which resolveLaneInput treats as released.
    	switch(game.heldKey) {
        case 5:      
            pressedLane = 0;
            break;
        case 3:
        	pressedLane = 1;
            break;
        case 7:
            pressedLane = 2;
            break;
        case 4:
            pressedLane = 3;
            break;
        case 6:
            pressedLane = 4;
            break;
        default:

        }
    }

    
    private void enterMenu() {
        game.handlePauseKey(1);
    }

    private void updateResult() {
        // In mode 0, keys 2 or 20 leave at once, while keys 7 or 15 wait until ready. In the other
        // mode the best score in store slot 0 is raised before moving to state 8, so paintResult
        // still compares against the old best while the dialog is open.
        if(game.pendingAction == 0) {
        	if(game.pressedKey == 2||game.pressedKey == 20) {
        		game.changeState(20);
        	}
            if((game.pressedKey == 7 || game.pressedKey == 15) && this.ready) {
            	game.changeState(20);
            }
        } else {
        	if (game.pressedKey == 2||game.pressedKey == 20) {
	            if(this.score > game.store.getValue(0)) {
	                game.store.setValue(0, (short)this.score);
	            }
	            game.returnToStartMenu = false;
	            game.changeState(8);
        	}
        }
    }
    
    public final void update() {
        switch(this.state) {
            case 0:
            advanceFrame();
            break;
            case 1:
            break;
            case 2:
            checkReady();
            break;
			default:
				break;
        }

    }
	

	
    private void advanceFrame() {
    	// Input must be resolved before stepNotes so checkHits sees this frame's press, hold or
    	// release.
    	resolveLaneInput();
        stepNotes();
        spawnTimer--;
        tick++;
            
        if(popupTimer > -1) {
            popupTimer++;
            if(popupTimer > 4) {
                popupTimer = -1;
            }
        }
        if (popupState[0] > -1) {
        	popupState[0]++;
        	if (popupState[0] > 4) {
        		popupState[0] = -1;
        	}
        }
                
        // Clamped at 0 so the countdown stays at 0 while the game waits for the queue to empty.
        if (spawnTimer <= 0) {
            spawnTimer = 0;
            if (noteCount == 0) {
                idleCount++;
                if (idleCount >= 10) {
                    if(game.pendingAction == 0) {
                        game.dirty = true;
                        game.allocTrackBuffers(2);
                        // Each of the two result rows gets the tier of one variant's points,
                        // capped at 4, as the gain for stats 4 and 5 (set in hitList next); the
                        // same value is added to the world strength.
                        game.cellHeights[0] = (short) levelTier(0);
                        game.cellHeights[1] = (short) levelTier(1);
                        game.hitList[0] = 4;
                        game.hitList[1] = 5;
                        game.setupTrack(1, 2);
                        for(int i = 0; i < 2; ++i) {
                            game.setTrackCell(0, i, 4 + i);
                            game.setTrackCell(1, i, game.world.strengths[game.hitList[i]]);
                            game.setTrackCell(2, i, game.cellHeights[i]);
                            game.setTrackCell(3, i, game.pathB[game.selectedSlot * 2 + 1][game.hitList[i]]);
                            game.world.addStrength(game.hitList[i], game.cellHeights[i]);
                        }

                        game.clampTrack();
                        game.awardedWear = -1;
                        // A score above 1000 grants one random reward, whose index is kept in
                        // awardedWear and markIndex for display.
                        if(score > 1000) {
                            game.awardedWear = game.randomRange(0, game.world.wear.length-1);
                            game.world.addWear(game.awardedWear, 1);
                            game.markIndex = game.awardedWear;
                        }
                        game.addEnergy(4);
                    }
                    // Reached in both modes; only mode 0 records results and rewards first.
                    state = 2;
                }
            }
        }
    }

    private void showPopup(int kind) {
        popupState[0] = 0;
        popupState[1] = (byte) kind;
    }

    private void addScore(int a, int b) {
        // a is the judgement (1 good, 2 exact). For example, a = 2 at speed level 3 gives 12 + 12
        // = 24, or 44 with the streak bonus. The streak has already been incremented, so the bonus
        // starts on the third straight hit.
        this.levels[b] += 6*a + 4*this.speedLevel;
        this.score += 6*a + 4*this.speedLevel;
        if(this.streak > 2) {
            this.levels[b] += 20;
            this.score += 20;
        }
    }

    
    private int levelTier(int i) {
        int  v;
        // Every 160 points is one tier: 500 gives 3, and anything from 640 up gives 4.
        if((v = this.levels[i] / 160) > 4) {
            v = 4;
        }


        return v;
    }

    
    private void checkReady() {
        if(game.pendingAction == 0) {
            // Only mode 0 has a result track to animate; in the other mode ready stays false.
            this.ready = game.stepTrack();
        }
    }
    
    private void resolveLaneInput() {
        if (pressedLane != -1) {
            // Coming from no key is a press; the lane's animation restarts at frame 0.
            if (prevLane == -1) {
                activeLane = pressedLane;
                hitType = 1; 
                laneStates[pressedLane] = 0;
            } else if (prevLane != pressedLane) {
                activeLane = pressedLane;
                hitType = 1; 
                laneStates[prevLane] = -1; 
                laneStates[pressedLane] = 0;
            } else {
                activeLane = pressedLane;
                hitType = 2; 
            }
        } else {
            // The key was let go this frame, so the release is judged in the lane that was held.
            if (prevLane != -1) {
                activeLane = prevLane;
                hitType = 3; 
                laneStates[prevLane] = -1;
            } else {
                activeLane = -1;
                hitType = 0; 
            }
        }
        // pressedLane is cleared so that handleInput must report the key again next frame;
        // otherwise it counts as released.
        prevLane = pressedLane;
        pressedLane = -1;
    }
    
   
    private void stepNotes() {
        // Hits are judged before notes move, so a press is compared with the positions drawn in
        // the last frame; misses are checked after the move.
        ageLanes();
        checkHits();
        moveNotes();
        checkMissed();
        updateCursor();
        spawnPattern(this.speedLevel);
    }
    
    private void checkHits() {
        // Only the oldest note is judged. Offsets below are d = head[1] - hitLine, and since all
        // positions are multiples of 5, d is one of ..., -5, 0, 5, ....
        if (noteCount <= 0) return;
        short[] head = getNote(0);
        
        if (activeLane == -1) return; 

        switch (hitType) {
            case 1: // Press
                if (activeLane == head[0]) {
                    // Pressing 10 to 20 pixels before the note reaches the line ends a waiting
                    // note as a miss. The note stays in the queue until checkMissed removes it.
                    if (head[1] - hitLine <= 20 && head[1] - hitLine > 5) { // too early
                    	if(head[3] != 0) break;
                    	head[3] = 2;
                    	showPopup(0);
                    	streak = 0;
                    } else if ((head[1] - hitLine <= 5 && head[1] - hitLine > 0) ||
                               (hitLine - head[1] <= 5 && hitLine - head[1] > 0)) { // within 5 of the hit line
                    	if(head[3] != 0) break;
                    	if(head[2] == 0){
                    		head[3] = 2;
                        	showPopup(1);
                        	streak++;
                        	popupTimer = 0;
                        	addScore(1, head[4]);
                        	onHit();
                    	} else {
                    		head[3] = 1;
                            lastHit = 1;
                    	}
                        
                    } else if ((head[1] - hitLine <= 0 && head[1] - hitLine >= 0)||
                               (hitLine - head[1] <= 0 && hitLine - head[1] >= 0)) { // exactly on the hit line
                    	if(head[3] != 0) break;
                    	if(head[2] == 0){
                    		head[3] = 2;
                        	showPopup(2);
                        	streak++;
                        	popupTimer = 0;
                        	addScore(2, head[4]);
                        	onHit();
                    	} else {
                    		head[3] = 1;     
                    		lastHit = 2;
                    	}              
                    } 
                } else { // MISS
                	 // Pressing another lane while the head is still held more than 5 pixels past
                	 // the line breaks the hold.
                	 if (hitLine - head[1] > 5 && head[3] == 1) {
                    	head[3] = 2;
                    	showPopup(0);
                    	streak = 0;
                     }
                }
                break;
            case 2: // Hold
                // Holding a different lane than the head note breaks an ongoing hold.
                if(activeLane != head[0]) {
                	if(head[3] == 1) {
                		head[3] = 2;
                    	showPopup(0);
                    	streak = 0;
                    }
                    break;
                }
                // The hold completes when its tail reaches the line. For example, a note held at y
                // 55 with length 30 shrinks by 5 each frame until the sum is 55 again at length 0.
                if (head[3] == 1 && head[1] + head[2] == hitLine) { 
                    head[3] = 2;
                	showPopup(lastHit);
                	streak++;
                	popupTimer = 0;
                	addScore(lastHit, head[4]);
                    onHit();   
                } 
                break;
            case 3: // Release
                if (head[3] == 1) {
                    // Releasing exactly as the tail reaches the line completes the hold. Releasing
                    // earlier, or in another lane, is a miss. If the tail is already past, nothing
                    // happens here and checkMissed handles it.
                    if (activeLane == head[0] && head[1] + head[2] - hitLine <= 0) {
                         if (head[1] + head[2] == hitLine) {
                        	 head[3] = 2;
                         	 showPopup(lastHit);
                         	 streak++;
                             popupTimer = 0;
                             addScore(lastHit, head[4]);
                             onHit();
                         }   
                    } else {
                             head[3] = 2;
                             showPopup(0);
                             streak = 0;                      
                    }
                }
                break;
        }
    }
    
    private void onHit() {
    	removeNote();
        // Keeps focusIndex pointing at the same note after the head is removed.
        if (focusIndex > 0) {
            focusIndex--;
        }
    }
    
   
    private void moveNotes() {
        for (int i = 0; i < effectCount; i++) {
            short[] noteEffect = getEffect(i);
            noteEffect[1] -= 5;
            // Only the head effect can be removed. It goes once its tail is above the top edge,
            // and i-- makes the next head, not yet moved, be processed at index 0.
            if (i == 0 && noteEffect[1] + noteEffect[2] < 0 ) {
                removeEffect();
                i--;
            }
        }
        for (int i = 0; i < noteCount; i++) {
            short[] note = getNote(i);
            // A held note at or above the line stays in place while its body is used up 5 pixels
            // per frame. Once its length reaches 0 it resumes moving.
            if (note[3] == 1 && note[1] <= hitLine) {
                if (note[2] > 0) {
                    note[2] -= 5;
                    if (note[2] < 0) note[2] = 0;
                    continue;
                }
                
            }
            note[1] -= 5;
        }
    }
    
    // MISS
    private void checkMissed() {
        if (noteCount <= 0) return;
        short[] missed = getNote(0);
        boolean isMiss = false;
        
        switch (missed[3]) {
            case 0: 
                // A waiting note more than 5 pixels past the line can no longer be hit, since the
                // good window is only ±5.
                isMiss = missed[1] < hitLine - 5;
                if (isMiss && missed[2] != 0) {
                    // a hold note is marked missed but stays in the queue
                    missed[3] = 2;
                    showPopup(0);
                    streak = 0;
                    return;
                }
                break;
            case 1: 
                // A held note misses when its tail is more than 5 pixels past the line without
                // being completed.
                isMiss = (missed[1] + missed[2]) < hitLine - 5;
                break;
            case 2: 
                // Notes already judged are removed silently once their tail passes; they go into
                // effects so they still scroll off.
                isMiss = (missed[1] + missed[2]) < hitLine - 5;
                if(isMiss)
            	{
                	addEffect(getNote(0));
                	onHit();
            	}
                return;
        }
        
        if (isMiss) {
            missed[3] = 2; // miss 
            showPopup(0);
            streak = 0;
            // The missed note is copied before removal so it keeps drawing as an effect.
            addEffect(getNote(0));
            onHit();
        }
    }

   
    private void ageLanes() {
        for (int i = 0; i < 5; i++) {
            if (laneStates[i] > -1) laneStates[i]++;
        }
    }
    
    
    private void updateCursor() {
        if (noteCount <= 0) return;
        short[] target = getNote(focusIndex);

        // Once the focused note's tail has risen past the button row, focus moves to the next note
        // if one exists.
        if (target[1] + target[2] - buttonRowY < 0) {
            if (focusIndex < noteCount -1) focusIndex++;
           target = getNote(focusIndex);
        }
        
        // The flag opens when the note's head is within 20 pixels below the button row, or its
        // body spans the row. Opening sets only that note's lane, while closing clears every lane.
        if ((target[1] - buttonRowY < 20 && target[1] - buttonRowY >= 0) ||
            (target[1] < buttonRowY && target[1] + target[2] - buttonRowY >= 0)) {
            laneFlags[target[0]][1] = 1; // Opened
        } else {
            for (int i = 0; i < laneFlags.length; ++i) laneFlags[i][1] = 0; // Closed
        }
        
        for (int i = 0; i < laneFlags.length; ++i) {
            // Each lane steps one frame per call toward its target, so opening or closing takes
            // two frames.
            if (laneFlags[i][1] == 0) { // Closing
                if (laneFlags[i][0] > 0) --laneFlags[i][0];
            } else { // Opening
                if (laneFlags[i][0] < 2) ++laneFlags[i][0];
            }
        }
    }

  
    
    public final void paint(Graphics g) {
        int from = colorIndex;
        int to = colorIndex + 1;
        // The fade runs red, then green, then blue, then back to red.
        if (to > 2) to = 0;
        colors[from]--;
        colors[to]++;
        // When the fading channel empties, the next one is pinned at 50 and the cycle advances.
        // From 25/25/0 the first step takes 25 frames; later steps take 50.
        if (colors[from] <= 0) {
            colors[from] = 0;
            colors[to] = 50;
            colorIndex++;
            if (colorIndex > 2) colorIndex = 0;
        }
        g.setColor(colors[0], colors[1], colors[2]);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        
         //BG
                spriteSet.drawSprite(g, 571+game.selectedSlot, 1, 0, game.screenWidth>>1, game.screenHeight - 20);
                spriteSet.drawSprite(g, 571+game.selectedSlot, 0, tick/4, game.screenWidth>>1, game.screenHeight - 20);
        
		// judgement popup
        if (popupState[0] > -1) { 
            // The popup slides in from the left 50 pixels per frame, starting at -50, and stops at
            // half of the frame's metric 2. Frames 4 to 6 of sprite 378 hold the miss, good and
            // exact images.
            int temp = (popupState[0] - 1) * 50;
            if (temp > spriteSet.frameMetric(378, 4 + popupState[1], 0, 2) / 2) {
                temp = spriteSet.frameMetric(378, 4 + popupState[1], 0, 2) / 2;
            }       
            spriteSet.drawSprite(g, 378, 4 + popupState[1], 0, temp, game.screenHeight * 2 / 3); 
        }
        // combo
        if(streak > 2 && popupTimer > -1) {
        	paintCombo(g, streak);
        }

      // lanes
        for (int i = 0; i < 5; i++) {
            if (laneStates[i] == -1) {
                    // Idle lanes draw frame 0; pressed lanes play frames counted by laneStates.
                    spriteSet.drawSprite(g, 375, i, 0, (i + 1) * laneWidth, hitLine);
            } else {
                    spriteSet.drawSprite(g, 375, i, laneStates[i], (i + 1) * laneWidth, hitLine);
            }
        }
        switch(this.state) {
	        case 0:
		        paintLanes(g);
		        break;
	        case 1:
	        	break;
	        case 2:
	        	paintResult(g);
	        	break;
	        default:
        }
    	paintHud(g);
    	switch(this.state) {
        case 1:
                paintOverlay(g);
                break;
        default:
        }
    }

    private void paintLanes(Graphics g) {
        // Effects are drawn first so live notes appear on top of them.
        paintNotes(g, 1);
        paintNotes(g, 0);
    }
    
    private void paintOverlay(Graphics g) {
        game.paintPauseScreen(g);
    }

    private void paintResult(Graphics g) {
        if(game.pendingAction == 0) {
            game.drawTrack(g);     
        } else {
            short s = game.store.getValue(0);
            if(score <= s) {
            	game.paintDialogFrame(g, 2);
                int y = game.dialogTop(2);
                String header = ((TextResource) spriteSet.getResource(55)).texts[18];
                g.setColor(0xffffff);
                Util.drawAligned(g, header, game.screenWidth / 2, y, 17, 445);
                header = new StringBuffer().append("").append(score).toString();
                Util.drawAligned(g, header, game.screenWidth / 2, y + 6 + Util.getFontHeight(445), 17, 445);
            }else{
            	game.paintDialogFrame(g, 3);
            	int y = game.dialogTop(3);
            	String s1 = ((TextResource) spriteSet.getResource(55)).texts[18];
            	String s2 = ((TextResource) spriteSet.getResource(55)).texts[22];
            	g.setColor(0xffffff);
            	Util.drawAligned(g, s1, game.screenWidth / 2, y, 17, 445);
            	s1 = score +"";
            	Util.drawAligned(g, s1, game.screenWidth / 2, y + 6+Util.getFontHeight(445), 17, 445);
            	Util.drawAligned(g, s2, game.screenWidth / 2, y+(6+Util.getFontHeight(445))*2, 17, 445);
            }
        }
    }

	 private void paintCombo(Graphics g, int s) {
         int y = game.screenHeight * 2 / 3;
         String str = new StringBuffer().append("X").append(s).toString();
         g.setColor(0xffffff);
         Util.drawAligned(g, str, game.screenWidth - 5, y, 24, 574);
	 }
    
    private void paintNotes(Graphics g, int state) {
    	int p = 0;
    	int max = 0;
    	short[] src;
    	if(state == 0) {
    		max = noteCount;
    	} else {
    		max = effectCount;
    	}
    	 
        for (int i = 0; i < max; ++i) {
        	if(state == 0) {
        		src = getNote(i);
        	} else {
        		 src = getEffect(i);
        	}
        	
        	// A hold body is drawn as the tail sprite at y + length, then whole 20-pixel body
        	// segments from the head down. The last partial segment is clipped to the remaining
        	// height: length 30 gives one full segment and a 10-pixel clipped one.
        	if (src[2] > 0) {            
                int cnt = src[2] / chunkSize; 
                int remainder = src[2] % chunkSize; 
                spriteSet.drawSprite(g, 376+src[4], src[0], 0, (src[0] + 1) * laneWidth, src[1] + src[2]);
                for (int j = 0; j < cnt; j++) {
                    spriteSet.drawSprite(g, 376+src[4], 10, 0, (src[0] + 1) * laneWidth, src[1] + j * chunkSize);
                }
                if (remainder > 0) {
                    g.setClip(0, src[1] + cnt*chunkSize , game.screenWidth, remainder);
                    spriteSet.drawSprite(g, 376+src[4], 10, 0, (src[0] + 1) * laneWidth, src[1] + cnt*chunkSize);
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);
                }
            }
            // The head is drawn last so it covers the top of the body.
            spriteSet.drawSprite(g, 376+src[4], src[0], 0, (src[0] + 1) * laneWidth, src[1]); // Draw Head
        }
    }
    
  
    private void paintHud(Graphics g) {
        // HUD
        spriteSet.drawSprite(g, 378, 0, 0, 0, game.screenHeight - 45);
        spriteSet.drawSprite(g, 378, 0, 1, game.screenWidth - 18, game.screenHeight - 45);
        for (int i = 0; i < 5; i++) {
            // Each button shows its laneFlags frame, 0 (closed) to 2 (open), spaced 41 pixels
            // apart.
            spriteSet.drawSprite(g, 378, 2, laneFlags[i][0], 17 + 41 * i, game.screenHeight - 45);
        }
        // board
        game.drawBoardFrame(g);
        game.drawBoardRows(g);
        
        String s = ((TextResource) spriteSet.getResource(55)).texts[18];
        String train = s + score;
        g.setColor(0xffffff);
        Util.drawAligned(g, train, game.screenWidth-5, 1, 24, 445);

        switch(this.state) {
        case 0:
        	game.drawTag(g, 4);
        	break;
        case 1:
        	// While paused, tag 0 or 1 is drawn only for pause sub-states 0 and 3; tag 2 is always
        	// drawn.
        	switch(game.pauseState) {
            case 0:
                    game.drawTag(g, 0);
                    break;
            case 3:
                    game.drawTag(g, 1);
            }
            game.drawTag(g, 2);
        	break;
        case 2:
        	game.drawTag(g, 2);
        	break;
        default:
            break;
        }
    }
    
    private void initNotes() {
        this.notes = game.newShortGrid(20, 5);
        this.noteHead = 0;
        this.noteCount = 0;
    }
    
    private void addNote(int lane, int len, int y, int enc) {
        // The slot after the last live note, wrapped into the 20-row ring.
        int idx = noteHead + noteCount;
        if (idx > 19) idx -= 20;
        notes[idx][0] = (short) lane;
        notes[idx][1] = (short) y;
        notes[idx][2] = (short) len;
        notes[idx][3] = 0;
        // Column 4 picks sprite set 376 or 377 and which levels entry addScore credits.
        notes[idx][4] = (short) enc;
        
        noteCount++;
    }
   
    private void removeNote() {
        if (noteCount > 0) {
        	noteHead++;
            noteCount--;
            if (noteHead > 19) {
            	noteHead = 0;
            }
        } 
    }
    
    private short[] getNote(int i) {
        int idx = noteHead + i;
        if (idx > 19) idx -= 20;
        return notes[idx];
    }
    
    private void spawnPattern(int level) {
        // Spawning stops once the spawn time is over.
        if (spawnTimer <= 0) return;
        short[] after = null;
        // With an empty queue, a zero-length placeholder at spawnX stands in for the last note.
        if (noteCount == 0) {
        	after = GameScreen2.newShortArray(3);
            after[1] = (short) spawnX;
            after[2] = 0; // len
        } else {
            after = getNote(noteCount - 1);
        }
        // A new pattern is added only after the last note has risen to spawnX or above, so the
        // queue grows one pattern at a time.
        if (after[1] > spawnX) {
        	return;
        }
        int idx = game.randomRange(0, patterns[level].length - 1);
        // The first note lands 100 pixels below the previous tail and each later one 50 below the
        // tail before it. From a tap at 300: taps at 400 and 450, a hold at 500, then a tap at
        // 580.
        int baseY = after[1] + 50;
        short len = after[2];
        for (int i = 0; i < patterns[level][idx].length; i++) {
            int type = patterns[level][idx][i] / 10;
            int lane = patterns[level][idx][i] % 10;

             switch (type) {
             case 2:
             	// Type 2 is a double tap 15 pixels apart. baseY moves only from the first of the
             	// two, so the next note comes 35 pixels after the second.
             	addNote(lane, 0, baseY + len + 50, (beatCounter % 2));
             	addNote(lane, 0, baseY + len + 50 + 15, (beatCounter % 2));
                 baseY += len + 50;
                 len = 0;
             	break;
             	
             case 0:
                 addNote(lane, 0, baseY + len + 50, (beatCounter % 2));
                 baseY += len + 50;
                 len = 0;
                 break;
             case 1:
                 addNote(lane, 30, baseY + len + 50, (beatCounter % 2));
                 baseY += len + 50;
                 len = 30;
                 break;
            	         	
             }
        }
        // beatCounter alternates the sprite variant between patterns and raises the speed every
        // tenth pattern.
        ++beatCounter;
            if(beatCounter % 10 == 0){
            	++speedLevel;
            	if(speedLevel > baseSpeed + 2) 
            		speedLevel = baseSpeed + 2;
            	if(speedLevel > 6)
            		speedLevel = 6;
            } 
          
        
    }

    private void initEffects() {
        this.effects = new short[20][5];
        this.effectHead = 0;
        this.effectCount = 0;
    }
    
    private void addEffect(short[] note) {
        int idx = effectHead + effectCount;
        if (idx > 19) idx -= 20;
        
        // Values are copied, so the effect survives when the note's ring slot is reused.
        for(int i = 0; i < note.length; ++i) {
        	effects[idx][i] = note[i];
        }
        effectCount++;
    }
   
    private void removeEffect() {
        if (effectCount > 0) {
        	effectCount--;
        	effectHead++;
            if (effectHead > 19) {
            	effectHead = 0;
            }
        }
    }
    
    private short[] getEffect(int i) {
        int idx = effectHead + i;
        if (idx > 19) idx -= 20;
        return effects[idx];
    }
       
    
    /**
     * Pausing switches to state 1, in which handleInput forwards keys to game.handlePauseKey and a
     * redraw is requested.
     */
    public final void startPlay() {
        // The pause screen opens with its cursor at the first entry and pause sub-state 0.
        game.pauseCursor = 0;
        state = 1;
        game.pauseState = 0;
        game.resumeMusic();
    }
}
