/*
 * Runs one tile-based game object: its position on a 24-pixel tile grid, a per-update state
 * machine for idle, movement, animation, warping and death, and drawing of one 24×24 cell of the
 * shared object sheet. A move starts with startMove, which records the next tile and puts the
 * actor in state 3. Each update in that state then calls step, which advances 4 pixels and fires
 * tile and neighbour effects at fixed points of the 24-pixel walk. Event methods such as die,
 * celebrate, startDying and the portal methods set a state and a starting frameIndex that update
 * then plays through. frameIndex, timer and spriteIndex serve as counters in several states. Kind
 * 15 is the player; kinds 16 and up trigger the player's die or startDying on contact, checked at
 * the start of every update.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Base row in the object sheet for each kind, indexed by kind; draw adds spriteIndex and
     * direction rows to it, so kind must stay within 0..19.
     */
    private static final byte[] kindFrameOffsets = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 16, 18, 19, 20, 61, 72, 80, 88};
    /**
     * Chomp cycle played in state 1: chompFrames[i] stays up for chompDurations[i] + 1 updates
     * (the countdown plus the update that advances), e.g. row 24 for 7 updates and row 27 for 51
     * before wrapping.
     */
    private static final byte[] chompFrames = {24, 25, 26, 25, 26, 25, 26, 25, 27};
    private static final byte[] chompDurations = {6, 2, 2, 2, 2, 2, 2, 2, 50};
    /**
     * Walk cycles picked by setDirection from the parity of dir and stepped by the player's step
     * and by state 2.
     */
    private static final byte[] turnFrames = {2, 1, 0, 0, 1, 2};
    private static final byte[] turnFramesAlt = {2, 1, 0, 0, 1, 2};
    /**
     * Played by state 9 from index 0 after celebrate, or from index 16 after a drop in state 8
     * lands on tile 20.
     */
    private static final byte[] celebrateFrames = {27, 27, 27, 27, 27, 28, 29, 28, 29, 28, 29, 28, 29, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Played by state 5 from index 0; the tail alternates rows 39 and 40 before state 6 is
     * reached.
     */
    private static final byte[] dyingFrames = {35, 35, 35, 35, 35, 35, 36, 36, 37, 37, 38, 38, 39, 39, 40, 40, 39, 39, 40, 40, 39, 39, 40, 40, 39, 39};
    /**
     * Played by state 11 after die, then state 6.
     */
    private static final byte[] eatenFrames = {49, 50, 51, 49, 50, 51, 49, 50, 51, 49, 50, 51, 49, 50, 51};
    private static final byte[][] cornerVectors = {{0, 2}, {2, 0}, {0, -2}, {0, -2}, {-2, 0}, {-2, 0}, {0, 2}, {0, 2}, {2, 0}, {0, -2}};
    /**
     * Used by states 15 and 16; draw uses these values as rows directly, without the kind offset.
     */
    private static final byte[] portalFrames = {96, 97, 96, 97};
    /**
     * Unit steps for dir 0..3: 0 is negative y, 1 positive x, 2 positive y, 3 negative x; adding 2
     * modulo 4 gives the opposite direction.
     */
    private static final byte[][] dirVectors = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private byte[] frames;
    public int kind;
    private boolean isPlayer;
    /**
     * Selects the handler in update; state 6 has no case, so an actor that finished dying, being
     * eaten or celebrating stays put until something else sets its state.
     */
    public int state;
    public int slot = -1;
    public int mode;
    public int frameIndex;
    /**
     * Countdown in states 1 and 4; in state 7 it holds the portal mode copied by warp.
     */
    public int timer;
    public int targetSlot;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public int nextTileX;
    public int nextTileY;
    public int dir;
    public int tileType;
    private int pendingTileType;
    /**
     * Set from ghostFlag when a move finishes, so for a standing actor it records the layer of its
     * last move; accepts compares against it.
     */
    public boolean turning;
    public boolean ghostFlag;
    public boolean blocked;
    /**
     * Pixels left in the current move or drop; starts at 24 and must pass exactly through 12, 8
     * and 0 for step's checkpoints to fire, which 4-pixel steps guarantee.
     */
    private int stepsLeft;
    public int spriteIndex;
    /**
     * While positive, draw shifts the frame by 12 rows; step counts it down once per call and
     * state 2 counts it to 0.
     */
    private int pauseCounter = 0;
    /**
     * Set by startMove, setDirection and pause; state 0 consumes it by calling resetState, so each
     * return to idle restarts the player's idle countdown.
     */
    private boolean moving = false;
    public boolean visible;
    public int index;
    /**
     * Squared pixel distances for the contact test in update: a hit needs |dy| < 8 and |dx| < 16,
     * e.g. dx = 15 gives 225 < 256 and counts, dx = 16 gives 256 and does not.
     */
    public static int closeYSq = 64;
    public static int closeXSq = 256;

    public Actor(int index) {
        this.index = index;
    }

    /**
     * Puts the actor on a tile with no move in progress: the pixel position is 24 times the tile,
     * raised 12 pixels for every kind except 10, 11 and 12, and state, visibility and layer flags
     * return to idle values. Kind 9 starts on GameCanvas.nextAnimationFrame() modulo 3. Because
     * setDirection sets moving, the next update in state 0 runs resetState.
     */
    public void place(int tileX, int tileY, int dir) {
        this.tileX = tileX;
        this.nextTileX = tileX;
        this.tileY = tileY;
        this.nextTileY = tileY;
        this.tileType = GameCanvas.getTile(tileX, tileY);
        this.dir = dir;
        this.pixelX = tileX * 24;
        this.pixelY = tileY * 24;
        if (this.kind != 10 && this.kind != 12 && this.kind != 11) {
            this.pixelY -= 12;
        }
        if (this.kind == 11 || this.kind >= 15) {
            this.spriteIndex = 1;
        } else if (this.kind == 9) {
            this.spriteIndex = GameCanvas.nextAnimationFrame() % 3;
        } else {
            this.spriteIndex = 0;
        }
        setDirection(dir);
        this.state = 0;
        this.visible = true;
        this.turning = false;
        this.ghostFlag = false;
        this.blocked = false;
    }

    /**
     * Clears the per-spawn counters before place so a targetSlot, slot or mode left from an
     * earlier use of this Actor does not carry over; isPlayer is fixed here from kind 15.
     */
    public void spawn(int tileX, int tileY, int dir, int kind) {
        this.kind = kind;
        this.isPlayer = kind == 15;
        this.timer = 0;
        this.frameIndex = 0;
        this.mode = 0;
        this.targetSlot = -1;
        this.slot = -1;
        place(tileX, tileY, dir);
    }

    /**
     * Begins a 24-pixel move to the neighbouring tile in moveDir, keeping that tile's type in
     * pendingTileType for step's checkpoints. blocked is true when either the previous move or
     * this one is on the ghost layer. A quick player move sets pauseCounter to 9, which outlasts
     * the six updates of the move; resetState clears the rest once the actor is idle again.
     */
    public void startMove(int moveDir, int newTileType, boolean ghost, boolean quick) {
        this.nextTileX = this.tileX + dirVectors[moveDir][0];
        this.nextTileY = this.tileY + dirVectors[moveDir][1];
        this.pendingTileType = newTileType;
        this.ghostFlag = ghost;
        this.blocked = this.turning || ghost;
        this.state = 3;
        this.moving = true;
        this.stepsLeft = 24;
        this.pauseCounter = quick && this.kind == 15 ? 9 : 0;
        setDirection(moveDir);
    }

    /**
     * Holds the actor in state 2 for three updates while its walk frames advance, then returns it
     * to state 0, where moving triggers resetState.
     */
    public void pause() {
        this.moving = true;
        this.pauseCounter = 3;
        this.state = 2;
    }

    /**
     * frameIndex -1 makes the first state 11 update show eatenFrames[0]; celebrate and startDying
     * use the same trick for their own tables.
     */
    public void die() {
        GameCanvas.playSound(1, 1);
        this.frameIndex = -1;
        this.state = 11;
    }

    public void celebrate() {
        this.frameIndex = -1;
        this.state = 9;
    }

    public void startDying() {
        GameCanvas.playSound(0, 1);
        this.frameIndex = -1;
        this.state = 5;
    }

    /**
     * The start frame is set here, so the next three updates show portal frames 1 to 3 and the
     * fourth returns the actor to idle.
     */
    public void startAppearing() {
        GameCanvas.playSoundIfVisible(2, this.tileX, this.tileY);
        this.frameIndex = 0;
        this.spriteIndex = portalFrames[0];
        this.state = 15;
    }

    /**
     * Same animation as startAppearing, but state 16 removes the actor from GameCanvas at the end;
     * kind 16 vanishes without a sound.
     */
    public void startVanishing() {
        if (this.kind != 16) {
            GameCanvas.playSoundIfVisible(3, this.tileX, this.tileY);
        }
        this.frameIndex = 0;
        this.spriteIndex = portalFrames[0];
        this.state = 16;
    }

    /**
     * Restarts the frame sequence only on an actual direction change, so repeated calls while
     * walking straight keep the animation running.
     */
    public void setDirection(int dir) {
        if (this.dir != dir) {
            this.frameIndex = 0;
            this.dir = dir;
        }
        if ((dir & 1) == 0) {
            this.frames = turnFrames;
        } else {
            this.frames = turnFramesAlt;
        }
        this.moving = true;
    }

    /**
     * Wraps only once, which keeps dir in 0..3 for delta 0..4.
     */
    public void turn(int delta) {
        this.dir += delta;
        if (this.dir > 3) {
            this.dir -= 4;
        }
    }

    /**
     * For the player, frameIndex becomes a countdown that state 0 decrements each update, the
     * first time in the same update, so the chomp cycle starts on the 101st update of standing
     * still.
     */
    public void resetState() {
        this.state = 0;
        if (this.kind == 15) {
            this.spriteIndex = 1;
        }
        if (this.kind == 15) {
            this.frameIndex = 100;
        }
        this.pauseCounter = 0;
        this.moving = false;
    }

    /**
     * Advances one tick: first the contact test for kinds 16 and up, then the handler for the
     * current state. Contact only counts while the player is below state 5 and on the same ghost
     * layer; kind 16 is moved to x = -176 and gives the player die(), other kinds give
     * startDying().
     */
    public void update() {
        if (this.kind >= 16) {
            Actor player = GameCanvas.player;
            if (player.state < 5 && player.ghostFlag == this.ghostFlag) {
                int dy = this.pixelY - player.pixelY;
                if (dy * dy < closeYSq) {
                    int dx = this.pixelX - player.pixelX;
                    if (dx * dx < closeXSq) {
                        if (this.kind == 16) {
                            this.pixelX = -176;
                            player.die();
                        } else {
                            player.startDying();
                        }
                    }
                }
            }
        }
        switch (this.state) {
            case 0:
                if (this.moving) {
                    resetState();
                }
                if (this.kind == 15) {
                    this.frameIndex--;
                    if (this.frameIndex < 0) {
                        this.frameIndex = 0;
                        this.spriteIndex = chompFrames[0];
                        this.timer = chompDurations[0];
                        this.state = 1;
                    }
                } else {
                    // Only kinds 17 and up keep walking by themselves; when tryStep refuses, each
                    // kind turns by its own offset: 17 reverses, 18 turns by 3, 19 by 1, higher
                    // kinds keep dir.
                    if (this.kind != 9 && this.kind >= 17 && !GameCanvas.tryStep(this, this.dir)) {
                        int turnOffset;
                        boolean canTurn;
                        Actor other;
                        turnOffset = 0;
                        switch(this.kind) {
                            case 17:
                                turnOffset = 2;
                                break;
                            case 18:
                                turnOffset = 3;
                                break;
                            case 19:
                                turnOffset = 1;
                                break;
                            default:
                                break;
                        }
                        int newDir = this.dir + turnOffset;
                        if(newDir > 3) {
                            newDir -= 4;
                        }
                        // Kinds 18 and up turn without checking; kind 17 turns only if canEnter
                        // allows the reversed direction, otherwise it reserves a kind 12 actor on
                        // its own tile.
                        canTurn = this.kind >= 18 || GameCanvas.canEnter(this.tileX, this.tileY, this.kind, newDir, this.turning);
                        if(canTurn) {
                            this.turn(turnOffset);
                        } else if((other = GameCanvas.findSpriteAt(this.tileX, this.tileY)) != null && other.kind == 12) {
                            other.reserve();
                        }
                        // Either way the actor waits one update in state 4 before trying again.
                        this.timer = 1;
                        this.state = 4;
                    }
                }
                break;

            case 1: {
                if (this.timer > 0) {
                    this.timer--;
                } else {
                    this.frameIndex++;
                    if (this.frameIndex >= chompFrames.length) {
                        this.frameIndex = 0;
                    }
                    this.spriteIndex = chompFrames[this.frameIndex];
                    this.timer = chompDurations[this.frameIndex];
                }
                break;
            }
            case 2: {
                this.pauseCounter--;
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                }
                this.spriteIndex = this.frames[this.frameIndex];
                if (this.pauseCounter == 0) {
                    this.state = 0;
                }
                break;
            }
            case 3:
                step();
                break;
            case 4:
                this.timer--;
                if (this.timer == 0) {
                    this.state = 0;
                }
                break;
            case 5:
                this.frameIndex++;
                if (this.frameIndex == dyingFrames.length) {
                    this.state = 6;
                } else {
                    this.spriteIndex = dyingFrames[this.frameIndex];
                }
                break;
            // Arrival after warp, with timer holding the portal mode: modes 0 and 2 try to leave
            // in dir 2 and, if that fails, warp again through the kind 10 actor at targetSlot;
            // mode 1 shows the actor with the appearing animation and, for the player, makes it
            // the focus sprite.
            case 7:
                switch(this.timer) {
                    case 0:
                    case 2:
                        if(GameCanvas.tryStep(this, 2)) {
                            GameCanvas.playSoundIfVisible(8, this.tileX, this.tileY);
                        } else {
                            warp(GameCanvas.findSpriteByType(10, this.targetSlot));
                        }
                        break;
                    case 1:
                        if(GameCanvas.hasAchievement(4)) {
                            GameCanvas.replaceTileIfMatch(this.nextTileX, this.nextTileY, 14, 12);
                            GameCanvas.replaceAround(this.nextTileX, this.nextTileY, 14, 13);
                        }
                        this.visible = true;
                        this.startAppearing();
                        if(this.kind == 15) {
                            GameCanvas.focusSprite = this;
                        }
                        break;
                }
                break;
            // Drops 12 pixels per update, so a 24-pixel drop ends after two updates. Landing on
            // tile 20 jumps to frameIndex 15, so the celebration plays only its last four frames,
            // lowering the sprite 8 pixels, and never reaches the sound at frame 30.
            case 8:
                this.pixelY += 12;
                this.stepsLeft -= 12;
                if(this.stepsLeft <= 0) {
                    this.tileType = this.pendingTileType;
                    this.tileX = this.nextTileX;
                    this.tileY = this.nextTileY;
                    if(this.tileType == 20) {
                        this.frameIndex = 15;
                        this.state = 9;
                    } else
                        this.resetState();
                }
                break;

            case 9:
                this.frameIndex++;
                if(this.frameIndex == celebrateFrames.length) {
                    this.state = 6;
                    this.visible = false;
                } else {
                    this.spriteIndex = celebrateFrames[this.frameIndex];
                    // A full run from -1 lowers the sprite on the five frames above 29, which is
                    // 10 pixels in all; the sound plays once, at frame 30.
                    if(this.spriteIndex > 29) {
                        this.pixelY += 2;
                    }
                    if(this.spriteIndex == 30) {
                        GameCanvas.playSound(10, 1);
                    }
                }
                break;

            case 11:
                this.frameIndex++;
                if (this.frameIndex == eatenFrames.length)
                    this.state = 6;
                else
                    this.spriteIndex = eatenFrames[this.frameIndex];
                break;

            // State 15 returns to idle with sprite 0, and state 16 removes the actor; either end
            // drops the focus if this actor held it.
            case 15:
            case 16:
                this.frameIndex++;
                if (this.frameIndex < portalFrames.length)
                    this.spriteIndex = portalFrames[this.frameIndex];
                else {
                    if(this.state == 15) {
                        this.state = 0;
                        this.spriteIndex = this.frameIndex = 0;
                    } else {
                        GameCanvas.removeSprite(this.index);
                    }
                    if(this == GameCanvas.focusSprite) {
                        GameCanvas.focusSprite = null;
                    }
                }
        }
    }

    /**
     * Tells whether this actor counts as present on tile tx,ty for something on the given ghost
     * layer entering in direction dirIn. A moving actor on the same layer counts on its current or
     * next tile unless it heads the same way as dirIn. A standing actor counts only on its own
     * tile and only when ghost equals turning, the layer of its last completed move.
     */
    public boolean accepts(int tx, int ty, boolean ghost, int dirIn) {
        // Opposite of dirIn, e.g. 3 gives 5, wrapped to 1.
        int opposite = dirIn + 2;
        if(opposite > 3) {
            opposite -= 4;
        }
        if(this.state == 3) {
            if(ghost == this.ghostFlag) {
                if(this.dir == opposite) {
                    if(this.nextTileX == tx && this.nextTileY == ty) {
                        return true;
                    }
                    if(this.tileX == tx && this.tileY == ty) {
                        return true;
                    }
                } else if (this.dir != dirIn) {
                    if(tx == this.nextTileX) {
                        if(ty == this.tileY || ty == this.nextTileY) {
                            return true;
                        }
                    } else if(ty == this.nextTileY && (tx == this.tileX || tx == this.nextTileX)) {
                        return true;
                    }
                }
            }
        } else if(this.tileX == tx && this.tileY == ty && ghost == this.turning) {
            return true;
        }
        return false;
    }

    /**
     * portal's mode, frameIndex and timer describe the destination: in mode 1 they are a tile
     * x,y; in modes 0 and 2 frameIndex is the slot of another kind 10 actor.
     */
    private void warp(Actor portal) {
        GameCanvas.playSoundIfVisible(7, this.tileX, this.tileY);
        int mode = portal.mode;
        int frame = portal.frameIndex;
        int timer = portal.timer;
        // targetSlot first points at the entry portal; modes 0 and 2 replace it with the
        // destination portal.
        this.targetSlot = portal.slot;
        // timer carries the mode into the state 7 handler on the next update.
        this.timer = mode;
        switch(mode) {
            case 1:
                // Mode 1 lands facing dir 2 on the stored tile and reads that tile's type; the
                // camera follows only the player.
                this.place(frame, timer, 2);
                this.tileType = GameCanvas.getTile(frame, timer);
                if(this.kind == 15) {
                    GameCanvas.setCameraTarget(frame, timer, 12, -8);
                }
                break;
            case 0:
            case 2:
                // Modes 0 and 2 land on the destination portal's tile with tileType 49, so a
                // blocked exit in state 7 warps on from that portal; only mode 0 moves the camera.
                Actor target = GameCanvas.findSpriteByType(10, frame);
                this.place(target.tileX, target.tileY, 2);
                this.tileType = 49;
                this.targetSlot = target.slot;
                if(this.kind == 15 && mode == 0) {
                    GameCanvas.setCameraTarget(target.tileX, target.tileY, 12, -8);
                }
        }
        // Set after place, which would otherwise make the actor visible and idle again.
        this.visible = false;
        this.state = 7;
    }

    /**
     * Advances one 4-pixel slice of the move started by startMove, so six calls cover the 24
     * pixels. Checkpoints fire at 12 pixels left (a type 49 tile ahead turns into 50), at 8 left
     * (effects of leaving the old tile and entering the new one) and at 0 (arrival).
     */
    private void step() {
        this.pixelX += dirVectors[this.dir][0] * 4;
        this.pixelY += dirVectors[this.dir][1] * 4;
        if(this.pauseCounter > 0) {
            this.pauseCounter--;
        }
        this.stepsLeft -= 4;
        // Kinds 16 and up flip spriteIndex every second call, i.e. every 8 pixels; the player
        // steps its walk frames every call.
        if(this.kind >= 16) {
            this.frameIndex = 1 - this.frameIndex;
            if(this.frameIndex == 0) {
                this.spriteIndex = 1 - this.spriteIndex;
            }
        } else if(this.kind == 15) {
            this.frameIndex++;
            if(this.frameIndex >= this.frames.length) {
                this.frameIndex = 0;
            }
            this.spriteIndex = this.frames[this.frameIndex];
        }
        // Arrival: the actor goes idle on the new tile, and turning records the layer it arrived
        // on.
        if(this.stepsLeft == 0) {
            this.tileType = this.pendingTileType;
            this.turning = this.ghostFlag;
            this.tileX = this.nextTileX;
            this.tileY = this.nextTileY;
            this.tileType = GameCanvas.getTile(this.tileX, this.tileY);
            this.state = 0;
            // An actor on the arrival tile comes first: kind 12 is reserved, kind 10 warps this
            // actor, and kind 11 switches level when its slot is above 0; the last two end the
            // step without the tile effects below.
            Actor other = GameCanvas.findSpriteAt(this.tileX, this.tileY);
            if(other != null) {
                int otherKind = other.kind;
                if(otherKind == 12) {
                    other.reserve();
                } else if(otherKind == 10) {
                    warp(other);
                    return;
                } else if(otherKind == 11) {
                    if(other.slot > 0) {
                        GameCanvas.setLevel(other.slot);
                    }
                    return;
                }
            }
            // Kinds 13 and 14 turn a type 20 tile into 16 and disappear with a shake; type 53
            // finishes the level for the player and removes any other actor.
            switch (this.tileType) {
                case 20:
                    if(this.kind == 13 || this.kind == 14) {
                        GameCanvas.setTile(this.tileX, this.tileY, 16);
                        GameCanvas.removeSprite(this.index);
                        GameCanvas.startShake(3, 1);
                    }
                    break;
                case 53:
                    if(this.isPlayer) {
                        GameCanvas.completeLevel();
                        return;
                    }
                    GameCanvas.removeSprite(this.index);
            }
            // Type 20 starts the celebration, types 2 to 4 kill the player unless achievement 5 is
            // held, and otherwise speedBoost starts the next move in the same direction straight
            // away.
            if(this.isPlayer) {
                if(this.tileType == 20) {
                    this.celebrate();
                } else if(this.tileType >= 2 && this.tileType <= 4) {
                    if(!GameCanvas.hasAchievement(5)) {
                        this.startDying();
                    }
                } else if(GameCanvas.speedBoost) {
                    GameCanvas.tryStep(this, this.dir);
                }
            }
        } else if(this.stepsLeft == 8) {
            Actor other = GameCanvas.findSpriteAt(this.tileX, this.tileY);
            Actor ahead = GameCanvas.findSpriteAt(this.nextTileX, this.nextTileY);
            // The player leaving a type 18 or 19 tile advances it to 19 or 20. Leaving a 49 or 50
            // tile ends the drag unless a kind 10 actor stands there, in which case the actor is
            // shown again.
            switch (this.tileType) {
                case 18:
                    if(this.isPlayer) {
                        GameCanvas.setTile(this.tileX, this.tileY, 19);
                    }
                    break;
                case 19:
                    if(this.isPlayer) {
                        GameCanvas.setTile(this.tileX, this.tileY, 20);
                    }
                    break;
                case 49:
                case 50:
                    if(other != null && other.kind == 10) {
                        this.visible = true;
                        break;
                    }
                    GameCanvas.stopDrag(this);
            }
            // Entering a 50 tile hides the actor if a kind 10 actor is there and starts a drag
            // otherwise; entering 53 hides it.
            if(this.pendingTileType == 50) {
                if(ahead != null && ahead.kind == 10) {
                    this.visible = false;
                } else {
                    GameCanvas.startDrag(this);
                }
            } else if(this.pendingTileType == 53) {
                this.visible = false;
            }
            // With achievement 4, the replacements on the new tile use the same pairs state 7
            // applies on warp arrival, and the old tile gets the reverse pairs.
            if(this.isPlayer) {
                if(GameCanvas.hasAchievement(4)) {
                    GameCanvas.replaceTileIfMatch(this.tileX, this.tileY, 12, 14);
                    GameCanvas.replaceAround(this.tileX, this.tileY, 13, 14);
                    GameCanvas.replaceTileIfMatch(this.nextTileX, this.nextTileY, 14, 12);
                    GameCanvas.replaceAround(this.nextTileX, this.nextTileY, 14, 13);
                }
                // Scans smartSprites from the last entry and hands only the first one found on the
                // tile being entered to handleSpecial.
                Actor[] smart = GameCanvas.smartSprites;
                for(int i = GameCanvas.smartCount; --i >= 0; ) {
                    Actor candidate = smart[i];
                    if(candidate.tileX == this.nextTileX && candidate.tileY == this.nextTileY) {
                        GameCanvas.handleSpecial(candidate);
                        break;
                    }
                }
            }
            // Releases a kind 12 actor on the tile being left, undoing the reserve made when it
            // was entered.
            if(other != null && other.kind == 12) {
                other.release();
            }
        } else if(this.stepsLeft == 12 && this.pendingTileType == 49) {
            GameCanvas.setTile(this.nextTileX, this.nextTileY, 50);
            this.pendingTileType = 50;
            Actor ahead = GameCanvas.findSpriteAt(this.nextTileX, this.nextTileY);
            if(ahead != null && ahead.kind == 11) {
                ahead.visible = false;
                GameCanvas.playSound(9, 1);
            }
        }
    }

    /**
     * Moves an idle (0) or released (13) actor into the matching reserved state 12 or 14 and
     * queues it; a second call while already reserved does nothing, so it is queued once.
     */
    public void reserve() {
        if (this.state == 0 || this.state == 13) {
            this.spriteIndex = 1;
            if (this.state == 0)
                this.state = 12;
            else if (this.state == 13)
                this.state = 14;
            GameCanvas.queueTrigger(this);
        }
    }

    /**
     * Undoes a reservation into state 13, only while mode lies in 0..63.
     */
    public void release() {
        if ((this.state == 12 || this.state == 14) && this.mode <= 63 && this.mode >= 0) {
            this.spriteIndex = 0;
            this.state = 13;
            GameCanvas.undoSprite(this);
        }
    }

    /**
     * Picks a row of the vertical object sheet: spriteIndex plus the kind offset, plus direction
     * rows for kinds 15 and 16 and 12 more rows while pauseCounter is positive. Portal states use
     * spriteIndex alone, and chomp state 1 skips the direction rows. E.g. an idle player facing
     * dir 2 with spriteIndex 1 uses row 1 + 20 + 6 = 27.
     */
    public void draw(Graphics graphics, int cameraX, int cameraY) {
        if (!this.visible)
            return;
        int frame = this.spriteIndex;
        if (this.state < 15) {
            frame += kindFrameOffsets[this.kind];
            if (this.state < 5 && this.state != 1) {
                if (this.kind == 16)
                    frame += this.dir << 1;
                else if (this.kind == 15)
                    frame += this.dir * 3;
                if (this.pauseCounter > 0)
                    frame += 12;
            }
        }
        // Only the parts left of or above the screen are cut by narrowing the clip, e.g. screenX
        // -10 leaves a 14-pixel-wide clip at x 0; cells starting at or past 176 by 208 are
        // skipped.
        int screenX = this.pixelX - cameraX;
        int screenY = this.pixelY - cameraY;
        int clipW = 24;
        int clipH = 24;
        if (screenX < 0) {
            clipW += screenX;
            screenX = 0;
        }
        if (screenY < 0) {
            clipH += screenY;
            screenY = 0;
        }
        if (screenX >= 176 || screenY >= 208 || clipW <= 0 || clipH <= 0)
            return;
        graphics.setClip(screenX, screenY, clipW, clipH);
        // The sheet is drawn shifted up by row × 24 so the wanted cell falls inside the clip;
        // anchor 20 is TOP | LEFT.
        graphics.drawImage(GameCanvas.objectSheet, this.pixelX - cameraX, this.pixelY - frame * 24 - cameraY, 20);
    }
}
