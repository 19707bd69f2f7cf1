/*
 * Runs a tile-based puzzle game on a full-screen 176×208 canvas, with one loop thread that reads
 * input, advances the current screen state and repaints. The integer gameState picks the screen:
 * splash, intro animation, menus and message panels that slide up, an iris transition, sliding
 * title text, and play. setState does each state's entry work, and pendingState names the state to
 * enter once a slide, transition or timer finishes. Levels are read from resource streams into a
 * row-major tile array and a fixed pool of 50 actors, split into static level objects and dynamic
 * ones tracked in per-kind lists. Switch effects and scripted scenes run through a
 * last-in-first-out action stack that pans the camera, waits, edits tiles or moves the hero, while
 * most player input is held back. Sound setting, total score, last level and best times are kept
 * in record 0 through InputHandler.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared by the static methods. Only the loop-thread fields and the
 * intro flags belong to the object, and instance lets static code such as setLoadProgress repaint
 * the one canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static String buildVersion = "build 15";
    private static boolean soundEnabled = true;

    /**
     * Counts 40 ms intro ticks up to 28. paint shows one pair of intro sprites during frames 6 to
     * 11 and the other pair during frames 20 to 27.
     */
    private static int introFrame = 0;
    private boolean introFinished;
    /**
     * After the intro frames end, the title stays for 15 more 40 ms ticks, about 0.6 s, before the
     * game images load.
     */
    private int splashCountdown = 15;

    private static String[] textTable;
    private static String[] levelNames;

    private static Shrek2a midlet;
    private static Display display;

    public static boolean mirrored = false;
    public static boolean inputLocked = false;

    private static WrappedText messagePanel;
    private static Menu menu;
    private static Font font;

    /**
     * Top edge of the sliding panel. A slide starts at 208, below the screen, and state 12 moves
     * it up to panelTargetY.
     */
    private static int panelY;
    private static int panelTargetY;

    /**
     * Which menu is open, as handleSelect uses it: 0 main, 1 pause, 2 exit confirmation, 3
     * new-game confirmation.
     */
    private static int menuKind;
    /**
     * Kind last passed to showDialog. 4 also draws the minimap, and 3 changes the right soft key
     * once the text is fully shown.
     */
    private static int dialogKind;

    private static String softKeyLeft;
    private static String softKeyRight;

    /**
     * 0 means no timer is set; otherwise this is the absolute time in ms after which checkTimer
     * enters pendingState.
     */
    private static long timerDeadline = 0;
    private static long lastFrameTime;

    /**
     * Drive the HUD box that rises from the bottom edge: bounceOffset is how many pixels of it
     * show, bounceSpeed its step per tick and bounceTimer the ticks left before it moves.
     */
    private static int bounceTimer;
    private static int bounceSpeed;
    private static int bounceOffset;
    /**
     * Counts down the 80 ms ticks between increments of levelTime.
     */
    private static int secondTimer;

    /**
     * Current screen state. Values used here: 0 splash, 2 menu, 3 level title text, 4 load, 5 iris
     * opening at level start, 6 play, 7 to 10 restart and results, 11 intro, 12 panel slide, 13
     * closing message, 66 message panel, 77 iris, 88 sliding text, 99 idle wait.
     */
    private static int gameState;
    /**
     * State a message panel returns to when it is closed. setState leaves it alone when leaving
     * state 12, so a dialog that slid in still returns to the state before the slide.
     */
    private static int previousState;
    /**
     * State to enter when the current slide, iris, text animation or timer finishes.
     */
    private static int pendingState;

    private static boolean repaintNeeded;
    private static int repaintCountdown;
    /**
     * Set when the hero starts a step. On a frame where it is set, the ghost tries one step toward
     * the hero.
     */
    private static boolean playerMoved;
    /**
     * While set, moveHero reverses every direction. handleSpecial sets it for kind 7 and clears it
     * for kind 8.
     */
    private static boolean directionsFlipped;
    public static boolean speedBoost;

    /**
     * -1 marks a new game, which makes state 5 play the intro script. When the hub level loads, it
     * picks the door the hero appears below.
     */
    private static int previousLevel;
    private static int currentLevel;

    private static byte[] levelHeader;
    /**
     * Seven bytes per level object: kind, x, y, slot, mode, frameIndex, timer.
     */
    private static byte[] levelObjects;
    /**
     * First byte skipped, then three bytes per trigger: x, y, raw kind, each spawned as a dynamic
     * sprite.
     */
    private static byte[] levelTriggers;

    private static int mapWidth;
    private static int mapHeight;
    /**
     * Map tiles, row-major: tile (x, y) is at x + y * mapWidth.
     */
    private static byte[] tiles;
    /**
     * Copy of tiles taken before a switch edit. updateFrame swaps it with tiles while
     * undoFlashFrames counts down.
     */
    private static byte[] tilesBackup;
    /**
     * Ticks left in the flash between the edited map and its snapshot. While it is above 0,
     * updateFrame does nothing else.
     */
    private static int undoFlashFrames;

    private static int levelTime;
    private static int previousBest;
    /**
     * Goals needed to open the goal tile and goals collected so far. In the hub they become 90 and
     * the total score.
     */
    private static int requiredGoals;
    private static int placedGoals;

    private static String levelTitle;
    private static int levelCount = 11;
    /**
     * Index 10, the last level. Returning from it to the hub with exactly 90 goals plays the end
     * script.
     */
    private static int extraLevelIndex = levelCount - 1;
    private static int firstLevel = 0;

    private static int totalScore;
    /**
     * Best completion time per level in levelTime units. 0 means the level has not been completed.
     */
    private static int[] bestTimes = new int[levelCount];

    /**
     * True when the first save attempt failed. saveSettings then returns false without writing.
     */
    private static boolean saveUnavailable;
    private static boolean hasSavedGame;
    private static boolean levelLoaded;

    /**
     * Action stack as four parallel arrays with room for 30 entries. Each entry is one opcode with
     * up to three arguments, and actionTop indexes the top.
     */
    private static int actionParamA[] = new int[30];
    private static int actionOpcodes[] = new int[30];
    private static int actionParamB[] = new int[30];
    private static int actionRepeats[] = new int[30];
    /**
     * -1 when the stack is empty.
     */
    private static int actionTop;
    /**
     * Ticks to wait before the next action runs.
     */
    private static int actionWait;
    /**
     * Gates both the skip key and the skip icon while actions are pending.
     */
    private static boolean hintVisible = true;

    private static int cameraX;
    private static int cameraY;

    /**
     * Camera limits in pixels. The minimums stay 0, and the maximums are the map size minus the
     * screen.
     */
    private static int minCameraX;
    private static int minCameraY;
    private static int maxCameraX;
    private static int maxCameraY;

    /**
     * Camera pan goal in pixels. -1 means no pan is running; clamping keeps real targets at 0 or
     * more, so -1 is never a real target.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    /**
     * While true and no pan runs, the camera is recentred on the hero every play tick.
     */
    private static boolean cameraFollows;

    /**
     * Ticks of screen shake left. shakeOffset is the current horizontal shift that drawBoard
     * applies.
     */
    private static int shakeTimer;
    private static int shakeStrength;
    private static int shakeOffset;

    /**
     * While set, updateFrame advances only this actor each tick, holding back the action stack and
     * every other actor.
     */
    public static Actor focusSprite;
    private static boolean paused = false;
    /**
     * Ticks to wait before the action stack continues (opcode 102).
     */
    public static int idleFrames;

    /**
     * Sprite drawn in its own cell at the drag position. The map tile under it is left out of both
     * tile passes.
     */
    private static Actor draggedSprite;
    private static int dragPixelX;
    private static int dragPixelY;
    /**
     * Tile index drawBoard skips while a drag is shown. -1 means none.
     */
    private static int dragTileIndex;

    private static GameCanvas instance;
    private static byte[] introScript;
    private static byte[] endScript;
    /**
     * True only when the latest completion beat an earlier nonzero best time.
     */
    private static boolean newBestRecord = true;

    /**
     * Up to six lines of sliding text for state 88. Each line has a per-character horizontal
     * offset array in textWaves.
     */
    private static int maxTextLines = 6;
    private static char[][] textLines = new char[maxTextLines][];
    private static int[][] textWaves = new int[maxTextLines][];
    private static int textLineCount = 0;

    /**
     * Ids of collected items, newest last, up to five.
     */
    private static int[] achievements = new int[5];
    private static int achievementCount = 0;

    /**
     * Tiles that get no image of their own at load time. drawBoard fills slot 57 per pass instead.
     */
    private static final byte[] skipTiles = {57};

    private static Image titleRightImage;
    private static Image titleLeftImage;
    private static Image titleLogo;
    private static Image introSprite1;
    private static Image introSprite2;
    private static Image introSprite3;
    private static Image introSprite4;
    /**
     * One 24×24 image per tile value 0 to 63, cut from the tile sheet.
     */
    private static Image[] tileImages;
    private static Image dragShadow;
    private static Image tileAltImage;
    public static Image objectSheet;
    private static Image miniTileSheet;
    private static Image actorSheet;
    private static Image hintImage;
    /**
     * Draws into hintImage, the 71×44 HUD box holding the goal count, the time and the collected
     * items.
     */
    private static Graphics hintGraphics;
    private static Image undoIcon;
    private static DataInputStream dataStream;
    private static Image copyrightImage;

    /**
     * Loading bar fill on a 0 to 64 scale. 0 hides the bar.
     */
    private static int loadProgress = 0;

    /**
     * Values 1 to 9. updateFrame subtracts 5 to get a shake step from -4 to 4.
     */
    private static final int[] animationTable = {
        6, 1, 2, 7, 5, 4, 8, 5, 9, 7,
        8, 3, 4, 1, 2, 1, 9, 4, 9, 3
    };
    /**
     * Starts at -1 so the first call returns entry 0.
     */
    private static int animationIndex = -1;
    private static boolean minimapVisible = false;

    /**
     * Minimap placement: top-left screen pixel, window size in tiles, and the first map tile
     * shown. drawMinimap sets these before drawSprite reads them.
     */
    private static int minimapX;
    private static int minimapY;
    private static int minimapCols;
    private static int minimapRows;
    private static int minimapTileX;
    private static int minimapTileY;

    /**
     * Fixed actor pool. Entries 0 to staticCount-1 are level objects, and entries from there to
     * spriteCount-1 are spawned later.
     */
    private static Actor[] sprites = new Actor[50];
    private static int spriteCount = 0;
    /**
     * Number of level objects at the front of sprites. findSpriteAt and findSpriteByType search
     * only these, and dynamic searches start here.
     */
    public static int staticCount;

    /**
     * Per-kind lists over the same actors: kind 9 sprites go in boxSprites and smartSprites, kinds
     * below 9 in smartSprites, 10 to 14 in pushSprites, and other kinds in enemySprites.
     */
    public static Actor[] boxSprites = new Actor[9];
    public static int boxCount;

    public static Actor[] pushSprites = new Actor[50];
    public static int pushCount;

    public static Actor[] smartSprites = new Actor[25];
    public static int smartCount;

    public static Actor[] enemySprites = new Actor[10];
    public static int enemyCount;

    public static Actor player;
    /**
     * Ghost actor with id -2. It is used only while ghostActive, and takes no pool entry.
     */
    public static Actor ghost;
    public static boolean ghostActive;

    /**
     * Iris borders covering the board edges in state 77. At 88 and 104 they cover the whole
     * 176×208 screen, and at 0 nothing.
     */
    private static int panelWidth;
    private static int panelHeight;
    private static int panelDirection;

    /**
     * The loop thread. run keeps going only while it is the thread named here.
     */
    public Thread thread = null;
    public boolean stopRequested;

    /**
     * Step per direction: 0 up, 1 right, 2 down, 3 left. Adding 2 mod 4 reverses a direction.
     */
    private static final byte[][] directions = {
        {0, -1},
        {1, 0},
        {0, 1},
        {-1, 0}
    };

    static {
        int i;

        // Each pool entry keeps id i for life. removeSprite changes list positions by swapping, so
        // lookups go by index, not by position.
        for (i = 50; --i >= 0; ) {
            sprites[i] = new Actor(i);
        }

        // Ids -1 and -2 lie outside the pool's 0 to 49, and removeSprite uses -2 to recognise the
        // ghost.
        player = new Actor(-1);
        ghost = new Actor(-2);
    }

    //--------------------------------------------------------------------------------

    public GameCanvas(Shrek2a midletApp, Display disp) {
        setFullScreenMode(true);

        midlet = midletApp;
        display = disp;
        instance = this;

        // A readable record counts as a saved game. The main menu then offers continue, and new
        // game asks for confirmation first.
        hasSavedGame = loadSettings();

        if (hasSavedGame) {
            saveUnavailable = false;
        } else {
            // With no record, progress is zeroed and a first save is tried. If that save fails,
            // saveUnavailable is set and every later saveSettings call returns false at once.
            resetProgress();
            saveUnavailable = !saveSettings();
        }

        clearTextLines();
        shakeOffset = 0;
        shakeTimer = 0;
        // State 0 makes the loop's first tick show the splash and load the intro.
        gameState = 0;
        repaintNeeded = false;
        levelLoaded = false;
    }

    //--------------------------------------------------------------------------------

    public void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    //--------------------------------------------------------------------------------

    public static void startDrag(Actor sprite) {
        int nextX;
        int nextY;

        // The drag cell follows the sprite's next tile, not its current one. Example: next tile
        // (3,2) on a 10-wide map gives pixel (72,48) and tile index 23.
        draggedSprite = sprite;
        nextX = sprite.nextTileX;
        nextY = sprite.nextTileY;
        dragPixelX = (nextX * 24);
        dragPixelY = (nextY * 24);
        dragTileIndex = (nextX + nextY * mapWidth);
    }

    public static void stopDrag(Actor sprite) {
        // Only the sprite now being dragged can end the drag; calls for any other sprite change
        // nothing.
        if (draggedSprite == sprite) {
            draggedSprite = null;
            dragTileIndex = -1;
        }
    }

    private static void flushPendingActions() {
        int opcode;
        int k;
        int i;

        // Skip handler for key 5: it ends any idle wait and releases the focused actor, so the
        // next tick reaches the stack.
        idleFrames = 0;
        focusSprite = null;
        // Setting the target to the current position rather than -1 lets the next moveCamera call
        // find nothing to do and clear the target itself.
        cameraTargetX = cameraX;
        cameraTargetY = cameraY;

        // Walks from the top down. Removing entry i shifts only entries above it, which were
        // already visited, so no entry is skipped.
        for (i = actionTop; i >= 0; i--) {
            opcode = actionOpcodes[i];

            // Waits, camera pans and shakes are dropped. Focused triggers (120) become unfocused
            // ones (110), so the switch effect still happens without the camera tour, and other
            // entries such as 103 stay.
            if (opcode == 102 || opcode == 104 || opcode == 108) {
                k = i;

                while (k < actionTop) {
                    actionParamA[k] = actionParamA[k + 1];
                    actionOpcodes[k] = actionOpcodes[k + 1];
                    actionParamB[k] = actionParamB[k + 1];
                    actionRepeats[k] = actionRepeats[k + 1];
                    k++;
                }

                actionTop--;
            } else if (opcode == 120) {
                actionOpcodes[i] = 110;
            }
        }
    }

    private static boolean runTopAction() {
        int paramA;
        int opcode;
        int paramB;
        int repeats;
        boolean result;

        // Runs the top entry once. Returns true when updateFrame should end the tick here; only
        // the hero-move opcode returns false.
        result = true;
        paramA = actionParamA[actionTop];
        opcode = actionOpcodes[actionTop];
        paramB = actionParamB[actionTop];
        repeats = actionRepeats[actionTop];

        switch (opcode) {
            case 1:
                // paramB and repeats are the tile's x and y, and paramA is the new tile value.
                setTile(paramB, repeats, paramA);
                break;
            case 100:
                moveHero(paramB);

                // repeats counts the steps left. Example: 3 gives three steps on separate ticks,
                // and the entry is popped with the third.
                if (--repeats == 0) {
                    actionTop--;
                } else {
                    actionRepeats[actionTop]--;
                }

                // Returning false lets updateFrame go on to update the actors this tick, so the
                // step starts at once. actionWait 6 then spaces out the next step.
                actionWait = 6;
                return false;
            case 101:
                showDialog(2, true, 0);
                break;
            case 102:
                idleFrames = paramB;
                break;
            case 103:
                // Pans back to the hero at 12 pixels per tick, 8 pixels higher than the normal
                // centred view.
                setCameraTarget(player.tileX, player.tileY, 12, -8);
                break;
            case 104:
                // Pans to tile (paramB, repeats). The speed is fixed at 12, and paramA is not
                // read.
                setCameraTarget(paramB, repeats, 12, 0);
                break;
            case 105:
                paused = !paused;
                break;
            case 108:
                // Shakes for paramB ticks at strength 2.
                startShake(paramB, 2);
                break;
            case 110:
                triggerSprite(findSpriteById(paramB), false);
                break;
            case 111:
                int i = spriteCount;
                // Only dynamic sprites (indices staticCount and up) and the ghost vanish.
                // The level's static objects are left as they are.
                while (--i >= staticCount) {
                    sprites[i].startVanishing();
                }
                if (ghostActive) {
                    ghost.startVanishing();
                }
                // Waits 10 ticks so the vanishing can play out before the next action.
                actionWait = 10;
                break;
            case 112:
                cameraFollows = !cameraFollows;
                break;
            case 113:
                player.setDirection(paramB);
                break;
            case 114:
                player.place(paramB, repeats, 2);
                break;
            case 116:
                player.celebrate();
                actionWait = 25;
                break;
            case 117:
                // paramA is the sound id and paramB the loop count. Nothing plays while sound is
                // off.
                playSound(paramA, paramB);
                break;
            case 118:
                showClosingMessage();
                break;
            case 119:
                // paramA is a raw kind, which may pack a direction as in spawnSprite. paramB and
                // repeats give the tile.
                spawnSprite(paramA, paramB, repeats);
                break;
            case 120:
                triggerSprite(findSpriteById(paramB), true);
                break;
            default:
                break;
        }

        // Every opcode except 100 pops here; 100 has already popped itself or counted down.
        actionTop--;

        if (actionTop < 0) {
            // Restores hintVisible once the stack empties. loadScript with showHint false and
            // state-14 triggers clear it so their sequences cannot be skipped.
            hintVisible = true;
        }

        return result;
    }

    //--------------------------------------------------------------------------------

    public static void queueTrigger(Actor sprite) {
        int tileX;
        int tileY;
        int targetTileX;
        int targetTileY;
        Actor target;
        boolean startLocal;
        boolean targetLocal;

        // A sprite in state 14 triggers in place with no camera moves, and hintVisible false makes
        // the sequence unskippable.
        if (sprite.state == 14) {
            pushAction(0, 110, sprite.index, 0);
            hintVisible = false;
        } else {
            tileX = sprite.tileX;
            tileY = sprite.tileY;

            // The target is the (frameIndex, timer) pair, except in modes 3 and 67 (3 with the 64
            // flag). There it is the static kind-10 sprite whose slot equals frameIndex.
            if (sprite.mode != 3 && sprite.mode != 67) {
                targetTileX = sprite.frameIndex;
                targetTileY = sprite.timer;
            } else {
                target = findSpriteByType(10, sprite.frameIndex);
                targetTileX = target.tileX;
                targetTileY = target.tileY;
            }

            // targetLocal is false whenever startLocal is, so an off-screen switch always gets the
            // full camera tour.
            startLocal = isOnScreen(tileX, tileY);
            targetLocal = (startLocal && isOnScreen(targetTileX, targetTileY));

            // Actions run last-in-first-out, so the camera moves are pushed in reverse order
            if (!targetLocal) {
                // Run order, from the top: pan to the target, wait 10, focused trigger, wait 10,
                // pan back to the hero.
                pushAction(12, 103, 0, 0);
                pushAction(0, 102, 10, 0);
                pushAction(0, 120, sprite.index, 0);
                pushAction(0, 102, 10, 0);
                pushAction(12, 104, targetTileX, targetTileY);
            } else {
                pushAction(0, 110, sprite.index, 0);
            }

            // Pushed last, these run first: pan to the switch and wait 10, then the tour above.
            if (!startLocal) {
                pushAction(0, 102, 10, 0);
                pushAction(12, 104, tileX, tileY);
            }
        }
    }

    //--------------------------------------------------------------------------------

    private static boolean triggerSprite(Actor sprite, boolean focused) {
        // Applies a switch sprite's effect at (frameIndex, timer) and stores in targetSlot what
        // undoSprite needs to reverse it. Returns false when a dynamic sprite already on the
        // target was made to vanish instead; no sound is queued in that case. focused marks the
        // focused run: focus follows the affected sprite, and tile edits take an undo snapshot
        // first.
        int slot;
        int mode;
        int frameIndex;
        int timer;
        int tile;
        Actor other;

        slot = sprite.slot;
        mode = sprite.mode;
        frameIndex = sprite.frameIndex;
        timer = sprite.timer;

        // Values above 63 carry a 64 flag on top of the mode; for example, 67 acts as mode 3 here.
        if (mode > 63) {
            mode -= 64;
        }

        switch (mode) {
            case 0:
                // Mode 0: a dynamic sprite of kind below 15 already on the target vanishes
                // instead. Otherwise a sprite of kind slot is spawned there.
                other = findSpriteAtPos(frameIndex, timer);

                if (other != null && other.kind < 15) {
                    other.startVanishing();

                    if (focused) {
                        focusSprite = other;
                    }

                    return false;
                }

                other = spawnSprite(slot, frameIndex, timer);

                if (other == null) {
                    // -1 records that nothing was spawned because a pool was full, so undoSprite
                    // skips the removal.
                    sprite.targetSlot = -1;
                    break;
                }

                other.startAppearing();
                // Switch and spawned sprite store each other's ids. undoSprite then finds what to
                // remove, and handleSpecial finds which switch to disable.
                sprite.targetSlot = other.index;
                other.targetSlot = sprite.index;

                if (focused) {
                    focusSprite = other;
                }
                break;
            case 1:
                // Mode 1: any dynamic sprite heading to the target, unless it is in state 16,
                // vanishes instead of the tile changing.
                other = findSpriteAtPos(frameIndex, timer);

                if (other != null) {
                    other.startVanishing();

                    if (focused) {
                        focusSprite = other;
                    }

                    return false;
                }

                if (focused) {
                    saveUndoState();
                }

                // Keeps the replaced tile so undoSprite can put it back.
                sprite.targetSlot = getTile(frameIndex, timer);

                // Tile 54 is placed as 53 when every goal is already collected, matching what
                // drawHud does when the count is reached.
                if (slot == 54 && requiredGoals == placedGoals) {
                    slot = 53;
                }

                setTile(frameIndex, timer, slot);
                playSoundIfVisible(2, frameIndex, timer);
                break;
            case 2:
                // Mode 2: the old tile at the target is kept, and the connected region of that
                // tile is refilled with slot.
                tile = getTile(frameIndex, timer);
                sprite.targetSlot = tile;

                if (focused) {
                    saveUndoState();
                }

                floodFill(slot, frameIndex, timer, tile);
                break;
            case 3:
                // Mode 3: the linked kind-10 sprite's frameIndex becomes this switch's timer, and
                // its old value goes to targetSlot.
                other = findSpriteByType(10, frameIndex);
                sprite.targetSlot = other.frameIndex;
                other.frameIndex = sprite.timer;
                break;
            default:
                break;
        }

        // The switch sound plays at the switch's own tile, and only when that tile is on screen.
        playSoundIfVisible(5, sprite.tileX, sprite.tileY);

        return true;
    }

    //--------------------------------------------------------------------------------

    public static void saveUndoState() {
        int length;

        length = tiles.length;
        // Releases the previous snapshot before allocating the new one, so two backups are never
        // held at once.
        tilesBackup = null;
        System.gc();
        tilesBackup = new byte[length];
        System.arraycopy(tiles, 0, tilesBackup, 0, length);
        // Over six ticks updateFrame swaps tiles and this snapshot, so the board alternates
        // between the pre-edit and edited maps. The even count leaves the edited map in tiles.
        undoFlashFrames = 6;
    }

    //--------------------------------------------------------------------------------

    public static void undoSprite(Actor sprite) {
        int tile;
        int mode;
        int slot;
        int frameIndex;
        int timer;
        Actor other;

        // Reverses the switch effect with the values triggerSprite left in targetSlot. Every case
        // ends with sound 6 when the switch is on screen.
        mode = sprite.mode;
        slot = sprite.slot;
        frameIndex = sprite.frameIndex;
        timer = sprite.timer;

        switch (mode) {
            case 0:
                // Mode 0: the spawned sprite vanishes if it still exists; findSpriteById returns
                // null once it has been removed.
                if (sprite.targetSlot != -1) {
                    other = findSpriteById(sprite.targetSlot);

                    if (other != null) {
                        other.startVanishing();
                    }
                }
                break;
            case 1:
                tile = sprite.targetSlot;
                setTile(frameIndex, timer, tile);

                // Restoring a goal tile (53 or 54) reruns drawHud, which refreshes the count and
                // may open the goal again.
                if (tile == 53 || tile == 54) {
                    drawHud();
                }
                break;
            case 2:
                // Mode 2: refills the connected region that now holds the tile at the target with
                // the tile saved before the fill.
                tile = getTile(frameIndex, timer);
                floodFill(sprite.targetSlot, frameIndex, timer, tile);
                break;
            case 3:
                // Mode 3: gives the linked kind-10 sprite back the frameIndex it had before.
                findSpriteByType(10, frameIndex).frameIndex = sprite.targetSlot;
                break;
            default:
                break;
        }

        playSoundIfVisible(6, sprite.tileX, sprite.tileY);
    }

    //--------------------------------------------------------------------------------

    public static void pushAction(int paramA, int opcode, int paramB, int repeats) {
        // Pushes one entry on top of the stack, where runTopAction takes it next. The arrays hold
        // 30 entries, indices 0 to 29.
        actionTop++;
        actionParamA[actionTop] = paramA;
        actionOpcodes[actionTop] = opcode;
        actionParamB[actionTop] = paramB;
        actionRepeats[actionTop] = repeats;
    }

    //--------------------------------------------------------------------------------

    public static void loadScript(byte[] script, boolean showHint) {
        int size;

        // Replaces whatever was pending and clears any wait.
        actionTop = -1;
        actionWait = 0;
        hintVisible = showHint;
        // Scripts are 4-byte groups: paramA, opcode, paramB, repeats. Reading from the end pushes
        // the last group first, so the first group lands on top and runs first; bytes above 127
        // come in negative. Example: {0,102,10,0, 12,103,0,0} waits 10 ticks, then pans to the
        // hero.
        size = script.length;

        while (size > 0) {
            actionTop++;
            actionRepeats[actionTop] = script[--size];
            actionParamB[actionTop] = script[--size];
            actionOpcodes[actionTop] = script[--size];
            actionParamA[actionTop] = script[--size];
        }
    }

    //--------------------------------------------------------------------------------

    private static void loadLevel(int levelIndex) {
        // Drops the previous level's arrays before collecting, so old and new level data are not
        // held together.
        levelTitle = null;
        levelHeader = null;
        levelTriggers = null;
        levelObjects = null;

        System.gc();

        try {
            // The level's sign text, indexed by level number. showDialog kind 0 shows it when the
            // hero faces tile 48.
            levelTitle = loadStringArray("/tutorial.dat")[levelIndex];
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();

        dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream("/lvs.dat"));

        try {
            // Each level has three length-prefixed blocks in the order header, triggers, objects,
            // so level n skips 3n blocks. Example: level 2 skips 6 blocks and reads blocks 7 to 9.
            skipBlocks(levelIndex * 3);
            levelHeader = readByteArray();
            levelTriggers = readByteArray();
            levelObjects = readByteArray();
            dataStream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The header is width, height, then one signed byte per tile, row by row.
        mapWidth = levelHeader[0];
        mapHeight = levelHeader[1];
        // tiles is allocated only here. initLevel copies the header into it each time, which is
        // how state 8 restarts a level from its starting map.
        tiles = new byte[levelHeader.length - 2];
        initLevel();
    }

    //--------------------------------------------------------------------------------

    private static void initLevel() {
        byte y;

        System.gc();
        // Drops the undo snapshot so no flash can show the previous map.
        tilesBackup = null;
        undoFlashFrames = 0;

        System.gc();

        // Every pool empties. The Actor objects themselves are reused from the fixed 50-entry
        // array.
        spriteCount = enemyCount = boxCount = smartCount = pushCount = staticCount = achievementCount = 0;
        ghostActive = false;

        System.arraycopy(levelHeader, 2, tiles, 0, tiles.length);

        int i = 0;
        // Walks the seven-byte object records laid out above.
        while (i < levelObjects.length) {
            int direction;
            Actor sprite;
            int kind;
            direction = 0;
            kind = levelObjects[i++];
            int x = levelObjects[i++];
            y = levelObjects[i++];

            // Kinds from 15 up pack a direction: raw 15 + 4k + d gives kind 15 + k and direction
            // d. Example: raw 18 is kind 15 facing 3, and raw 21 is kind 16 facing 2.
            if (kind >= 15) {
                direction = (kind - 15) % 4;
                kind = 15 + ((kind - 15) >> 2);
            }

            // Kind 15 is the hero and uses player instead of a pool entry.
            if (kind == 15) {
                sprite = player;
            } else {
                sprite = sprites[spriteCount++];
            }

            // Mirrors the level left to right: x becomes width - 1 - x, and directions 1 and 3
            // swap. Example: width 10 turns x 2 into x 7.
            if (mirrored) {
                x = mapWidth - (x + 1);
                if (direction == 1) {
                    direction = 3;
                } else if (direction == 3) {
                    direction = 1;
                }
            }

            sprite.spawn(x, y, direction, kind);
            // The four parameter bytes are read unsigned, as 0 to 255.
            sprite.slot = levelObjects[i++] & 0xFF;

            sprite.mode = levelObjects[i++] & 0xFF;
            sprite.frameIndex = levelObjects[i++] & 0xFF;
            sprite.timer = levelObjects[i++] & 0xFF;

            if (kind == 15) {
                // The hero record's slot byte is the level's goal count.
                requiredGoals = sprite.slot;
                sprite.resetState();
            } else {
                // Every other level object is static. Sprites spawned later sit above staticCount.
                staticCount++;
            }
        }

        // In the hub, the goal counter shows the total score against 90.
        if (currentLevel == firstLevel) {
            placedGoals = totalScore;
            requiredGoals = 90;
        } else {
            placedGoals = 0;
        }

        // Triggers go through spawnSprite, so they land above staticCount as dynamic sprites.
        int offset = 1;
        while (offset < levelTriggers.length) {
            byte triggerX = levelTriggers[offset++];
            byte triggerY = levelTriggers[offset++];
            spawnSprite(levelTriggers[offset++], triggerX, triggerY);
        }

        // bounceTimer 30 keeps the HUD box hidden for 30 ticks before it rises, and secondTimer 12
        // starts the first second of levelTime.
        bounceTimer = 30;
        bounceOffset = 0;
        bounceSpeed = 8;
        secondTimer = 12;
        levelTime = 0;
        draggedSprite = null;
        dragTileIndex = -1;
        speedBoost = false;
        directionsFlipped = false;
        playerMoved = false;

        // Redraws the HUD image for the new level: time, goal count, and an empty item bar since
        // achievementCount was reset.
        drawLevelTime();
        drawHud();
        drawAchievementBar();

        // Back in the hub after a level, the hero stands one tile below that level's door (the
        // kind-11 object whose slot is the level number), facing down.
        if (currentLevel == firstLevel && previousLevel > 0) {
            Actor door = findSpriteByType(11, previousLevel);
            player.place(door.tileX, (door.tileY + 1), 2);
        }

        cameraFollows = true;
        cameraTargetX = -1;
        minCameraX = 0;
        minCameraY = 0;
        // Map size in pixels minus the screen. Example: a 20×15 map gives 480 - 176 = 304 and 360
        // - 208 = 152.
        maxCameraX = mapWidth * 24 - 176;
        maxCameraY = mapHeight * 24 - 208;
        // 76 and 92 centre the hero's 24-pixel tile: 88 - 12 and 104 - 12.
        clampCamera(player.pixelX - 76, player.pixelY - 92);

        focusSprite = null;
        actionTop = -1;
        // Lets the main menu offer continue.
        levelLoaded = true;
    }

    //--------------------------------------------------------------------------------

    public static void setLevel(int level) {
        // Closes the iris, then runs state 3: title text, load, and the iris opening on the new
        // level.
        previousLevel = currentLevel;
        currentLevel = level;
        closePanel();
        pendingState = 3;
    }

    //--------------------------------------------------------------------------------

    private static void showClosingMessage() {
        // Closes the board into message state 13, which opens full screen whatever panel was
        // shown before it.
        panelY = 0;
        // closePanel switches to state 77, which enters pendingState once the iris covers the
        // screen.
        closePanel();
        pendingState = 13;
    }

    //--------------------------------------------------------------------------------

    public static void completeLevel() {
        int best;

        // Example: with no best yet and time 40, the score grows by the goal count and 40 is
        // stored with newBestRecord false. A later 35 stores 35 with newBestRecord true and
        // previousBest 40.
        newBestRecord = false;
        best = bestTimes[currentLevel];

        // A level adds its goals to totalScore only on its first completion.
        if (best == 0) {
            totalScore += requiredGoals;
        }

        if (best == 0 || levelTime < best) {
            newBestRecord = (best > 0 && levelTime < best);
            previousBest = bestTimes[currentLevel];
            bestTimes[currentLevel] = levelTime;
        }

        saveSettings();
        playSound(11, 1);
        closePanel();
        // State 9 shows the results text once the iris has closed.
        pendingState = 9;
    }

    //--------------------------------------------------------------------------------

    private static void clearTextLines() {
        textLineCount = 0;
    }

    private static void addTextLine(String line) {
        int length;
        int[] waves;

        // Every character of a line gets the same start offset: -13 * 12 = -156 or -156 + 312 =
        // +156. Both are multiples of 13, so state 88's steps land exactly on 0 after 12 ticks.
        waves = new int[length = line.length()];

        // Even lines slide in from one side, odd lines from the other
        while (--length >= 0) {
            waves[length] = (-13 * 12) + ((textLineCount % 2) * 26 * 12);
        }

        textLines[textLineCount] = line.toCharArray();
        textWaves[textLineCount++] = waves;
    }

    //--------------------------------------------------------------------------------

    public void run() {
        long delay;
        int speed;
        boolean done;
        int[] wave;
        int length;

        try {
            // The loop runs only while it is the thread named in this.thread and no stop has been
            // requested.
            while (!stopRequested && this.thread == Thread.currentThread()) {
                // Only a nonzero deadline is checked; checkTimer enters pendingState once the
                // deadline passes.
                if (timerDeadline > 0) {
                    checkTimer();
                }

                // Input is read before the state step, so keys act on the state as it stands at
                // the start of this tick.
                handleInput();

                switch (gameState) {
                    default:
                        break;
                    case 0:
                        loadCopyrightImage();
                        repaintCanvas();
                        loadIntro();
                        pauseFor(2000);
                        // Assigned directly, which skips setState's entry work.
                        gameState = 11;
                        break;
                    case 4:
                        // 99 matches no case, so the loop idles until the timer enters state 5.
                        // The two seconds start before loadLevel, so loading time counts toward
                        // them.
                        gameState = 99;
                        scheduleState(2000, 5);
                        loadLevel(currentLevel);
                        saveSettings();
                        break;
                    case 6:
                        // Aims at 80 ms per tick and sleeps only when more than 20 ms remain.
                        // Example: a 30 ms tick sleeps 50 ms, and a 65 ms tick does not sleep.
                        delay = (80 - (System.currentTimeMillis() - lastFrameTime));

                        if (delay > 20) {
                            pauseFor(delay);
                        }

                        lastFrameTime = System.currentTimeMillis();
                        updateFrame();
                        repaintNeeded = true;
                        break;
                    case 11:
                        // Intro frames advance every 40 ms up to 28, then the splash countdown
                        // runs.
                        if (!introFinished) {
                            if (introFrame < 28) {
                                introFrame++;
                            } else {
                                introFinished = true;
                            }
                        } else {
                            if (splashCountdown <= 0) {
                                // The intro images are released before loadGameImages allocates
                                // the tile images.
                                titleLogo = null;
                                introSprite1 = null;
                                introSprite2 = null;
                                introSprite3 = null;
                                introSprite4 = null;
                                System.gc();
                                loadGameImages();
                                loadProgress = 0;
                                // showMenu moves to state 2, so this branch runs only once.
                                showMenu(0, -1);
                                playSound(12, 1);
                                break;
                            } else {
                                splashCountdown--;
                            }
                        }

                        pauseFor(40);
                        repaintNeeded = true;
                        break;
                    case 12:
                        // The panel moves up at most 6 pixels a tick with no sleep, so repaint
                        // speed sets its pace. Example: 208 to a target of 150 takes nine steps of
                        // 6, one of 4, then state 12 ends when the difference is 0.
                        speed = (panelY - panelTargetY);

                        if (speed > 6) {
                            speed = 6;
                        }

                        panelY -= speed;

                        if (speed == 0) {
                            setState(pendingState);
                        }

                        repaintNeeded = true;
                        break;
                    case 77:
                        // stepPanel returns true once the iris has fully opened or closed.
                        if (stepPanel()) {
                            setState(pendingState);
                        }

                        repaintNeeded = true;
                        break;
                    case 88:
                        pauseFor(50);
                        done = true;
                        // Lines finish one at a time: the scan stops after the first line that
                        // still moved, so later lines wait at their start offsets.
                        int i = 0;
                        while (i < textLineCount) {
                            wave = textWaves[i];
                            length = wave.length;

                            while (--length >= 0) {
                                speed = wave[length];

                                if (speed != 0) {
                                    done = false;
                                    if (speed < 0) {
                                        wave[length] += 13;
                                    } else {
                                        wave[length] -= 13;
                                    }
                                }
                            }

                            if (!done) {
                                break;
                            }
                            i++;
                        }

                        // Once every offset is 0, the text is dropped and pendingState entered.
                        if (done) {
                            clearTextLines();
                            setState(pendingState);
                        }

                        repaintNeeded = true;
                        break;
                }

                if (repaintNeeded) {
                    repaintCanvas();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    //--------------------------------------------------------------------------------

    private void handleInput() {
        int key;
        boolean hasMore;

        if (gameState == 6) {
            if (actionTop >= 0) {
                // While actions are pending, key 5 skips them if hintVisible allows; nothing else
                // is read.
                if (hintVisible && InputHandler.isKeyDown(5)) {
                    flushPendingActions();
                }

                // Returns before the key queue is drained, so no menu or dialog keys act while
                // actions are pending.
                InputHandler.clearHeldKeys();
                return;
            } else if (player.state < 3) {
                if (InputHandler.isKeyDown(10) || InputHandler.isKeyDown(2)) {
                    moveHero(0);
                } else if (InputHandler.isKeyDown(11) || InputHandler.isKeyDown(8)) {
                    moveHero(2);
                } else if (InputHandler.isKeyDown(12) || InputHandler.isKeyDown(4)) {
                    moveHero(3);
                } else if (InputHandler.isKeyDown(13) || InputHandler.isKeyDown(6)) {
                    moveHero(1);
                }
            }
        }

        // Drains queued key events; -66 marks an empty queue.
        while (true) {
            key = InputHandler.pollKey();

            if (key == -66) {
                return;
            }

            switch (gameState) {
                case 2:
                    switch (key) {
                        // In a menu, two codes move the selection each way and three codes select.
                        case 2:
                        case 10:
                            menu.moveSelection(0);
                            break;
                        case 8:
                        case 11:
                            menu.moveSelection(1);
                            break;
                        case 5:
                        case 14:
                        case 18:
                            handleSelect();
                            break;
                        // Back key: from the main menu it opens the exit confirmation, from the
                        // pause menu it resumes play, and from either confirmation it returns to
                        // the main menu.
                        case 15:
                            menu = null;
                            System.gc();

                            switch (menuKind) {
                                case 0:
                                    showMenu(2, -1);
                                    break;
                                case 1:
                                    setState(6);
                                    break;
                                case 2:
                                case 3:
                                    showMenu(0, -1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    repaintNeeded = true;
                    break;
                case 6:
                    switch (key) {
                        // During play: key 5 opens the minimap panel, key 3 brings the HUD box up
                        // at once, and key 15 opens the pause menu.
                        case 5:
                            showDialog(4, true, 0);
                            break;
                        case 3:
                            bounceSpeed = 8;
                            bounceTimer = bounceOffset = 0;
                            break;
                        case 15:
                            showMenu(1, -1);
                            break;
                    }
                    break;
                case 66:
                    // Bit 2 of scrollFlags means more text lies below the visible part.
                    hasMore = ((messagePanel.scrollFlags() & 2) > 0);
                    switch (key) {
                        case 5:
                        case 15:
                        case 18:
                            // Confirm keys page forward while text remains. On the last page they
                            // close the panel.
                            if (hasMore) {
                                messagePanel.scrollBy(2);
                                updateSoftKeys();
                                repaintNeeded = true;
                            } else if (previousState == 14) {
                                showMenu(0, -1);
                                moveHero(2);
                            } else {
                                setState(previousState);
                            }
                            break;
                        // Key 14 closes the panel only while more text remains, skipping the rest.
                        // On the last page it does nothing.
                        case 14:
                            if (hasMore) {
                                if (previousState == 14) {
                                    showMenu(0, -1);
                                    moveHero(2);
                                } else {
                                    setState(previousState);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }

    //--------------------------------------------------------------------------------

    public static void moveHero(int dir) {
        int targetTileX;
        int targetTileY;
        int tile;
        int i;

        // Reversal adds 2 mod 4. Example: right (1) becomes left (3), and down (2) becomes up (0).
        if (directionsFlipped) {
            dir += 2;
            if (dir > 3) {
                dir -= 4;
            }
        }

        player.setDirection(dir);
        // Target tile, needed for the tile checks after the step attempt.
        targetTileX = (player.tileX + directions[dir][0]);
        targetTileY = (player.tileY + directions[dir][1]);

        if (tryStep(player, dir)) {
            // Stepping onto tile 52 opens the closing message.
            if (getTile(targetTileX, targetTileY) == 52) {
                showClosingMessage();
            }
        } else {
            i = 0;

            // Blocked moves only explain themselves when facing up: a sign (48), a closed goal
            // tile (54) or a door needing more goals.
            if (dir == 0) {
                tile = getTile(targetTileX, targetTileY);

                if (tile == 48) {
                    showDialog(0, true, 0);
                    return;
                }

                if (tile == 54) {
                    // Goals still missing for the goal tile.
                    i = (requiredGoals - placedGoals);
                } else {
                    Actor door = findSpriteAt(targetTileX, targetTileY);

                    if (door != null && door.kind == 11) {
                        // A door's frameIndex is the number of goals it needs.
                        i = (door.frameIndex - placedGoals);
                    }
                }
            }

            // A nonzero shortfall opens dialog 1 with it as %skulls%. Otherwise the hero just
            // pauses facing the wall.
            if (i != 0) {
                showDialog(1, true, i);
            } else {
                player.pause();
            }
        }
    }

    //--------------------------------------------------------------------------------

    public static boolean tryStep(Actor sprite, int dir) {
        // The sprite's own turning flag goes to canEnter, and on success it moves.
        if (canEnter(sprite.tileX, sprite.tileY, sprite.kind, dir, sprite.turning)) {
            moveSprite(sprite, dir);
            return true;
        }

        return false;
    }

    //--------------------------------------------------------------------------------

    public static void moveSprite(Actor sprite, int dir) {
        int startTileX;
        int startTileY;
        int targetTileX;
        int targetTileY;
        int length;
        int targetTile;
        int aboveTile;
        boolean ghostLayer;
        boolean pushing;

        startTileX = sprite.tileX;
        startTileY = sprite.tileY;
        targetTileX = (startTileX + directions[dir][0]);
        targetTileY = (startTileY + directions[dir][1]);
        targetTile = getTile(targetTileX, targetTileY);
        // The tile above the target is read as well, because checkBlocked takes it.
        aboveTile = getTile(targetTileX, targetTileY - 1);
        ghostLayer = checkBlocked(targetTile, sprite.tileType, aboveTile, sprite.turning);
        pushing = false;
        length = pushCount;

        // Looks for a push sprite that accepts the move into the target. That sprite moves first
        // in the same direction, which recurses along a chain of pushable sprites before this
        // sprite starts.
        while (--length >= 0) {
            Actor pushSprite = pushSprites[length];

            if (pushSprite.accepts(targetTileX, targetTileY, ghostLayer, dir)) {
                moveSprite(pushSprite, dir);
                pushing = true;
                break;
            }
        }

        sprite.startMove(dir, targetTile, ghostLayer, pushing);

        if (sprite == player) {
            // A hero step wakes the ghost and hides the HUD box. bounceOffset 0 hides it, and it
            // rises again only after 30 ticks without a step.
            playerMoved = true;
            bounceTimer = 30;
            bounceSpeed = 8;
            bounceOffset = 0;
        }
    }

    //--------------------------------------------------------------------------------

    public static void moveGhost() {
        int ghostX;
        int ghostY;
        int distX;
        int distY;
        int absX;
        int absY;
        int distSum;
        int dir;
        boolean[] wanted;
        int[] order;
        int length;

        // Only an idle ghost (state 0) picks a step.
        if (ghost.state != 0) {
            return;
        }

        // The flag is cleared only once the ghost is idle, so a step made while the ghost was busy
        // is answered on a later tick.
        playerMoved = false;

        ghostX = ghost.tileX;
        ghostY = ghost.tileY;
        // Chases the tile the hero is moving into, not the one it is leaving.
        distX = player.nextTileX - ghostX;
        distY = player.nextTileY - ghostY;
        absX = distX;
        absY = distY;

        if (absX < 0) {
            absX = -absX;
        }

        if (absY < 0) {
            absY = -absY;
        }

        distSum = absX + absY;

        // wanted[d] is true when the hero lies in direction d: up, right, down, left.
        wanted = new boolean[]{distY < 0, distX > 0, distY > 0, distX < 0};

        // The order is read from its end, so the axis with the smaller gap is tried first.
        // Example: dx = 1, dy = -3 tries left, then right (wanted, so taken); dx = 3, dy = -1
        // tries down, then up.
        if (absX < absY) {
            order = new int[]{0, 2, 1, 3};
        } else {
            order = new int[]{1, 3, 0, 2};
        }

        length = 4;
        while (--length >= 0) {
            dir = order[length];

            // Takes the first wanted direction that canEnter allows for kind 16. If none is
            // allowed, the ghost stays put.
            if (wanted[dir] && canEnter(ghostX, ghostY, 16, dir, ghost.turning)) {
                moveSprite(ghost, dir);
                break;
            }
        }
    }

    //--------------------------------------------------------------------------------

    public static boolean canEnter(int startTileX, int startTileY, int kind, int dir, boolean turning) {
        int nextX;
        int nextY;
        int startTile;
        int targetTile;
        int aboveTile;
        boolean ghostLayer;
        boolean isHero;

        startTile = getTile(startTileX, startTileY);
        nextX = (startTileX + directions[dir][0]);
        nextY = (startTileY + directions[dir][1]);

        Actor candidate;
        // Moves off the map edge are refused.
        if (nextX < 0 || nextX >= mapWidth || nextY < 0 || nextY >= mapHeight) {
            return false;
        }

        targetTile = getTile(nextX, nextY);
        // Rows outside the map read as 37, a wall value in the check below.
        aboveTile = getTile(nextX, nextY - 1);
        ghostLayer = checkBlocked(targetTile, startTile, aboveTile, turning);
        isHero = (kind == 15);

        // A sprite standing on a tile of 55 or more cannot move down.
        if (startTile >= 55 && dir == 2) {
            return false;
        }

        // Tiles of 55 and up can be entered except moving up, or when the tile above is 34 to 36
        // or 47.
        if (targetTile >= 55) {
            if ((aboveTile >= 34 && aboveTile <= 36) || aboveTile == 47 || dir == 0) {
                return false;
            }
        } else if ((targetTile >= 5 && targetTile <= 8) || targetTile == 11 || targetTile == 15 || targetTile == 17 || targetTile == 51 || (targetTile >= 32 && targetTile <= 48)) {
            return false;

        } else if (targetTile == 49 || targetTile == 50) {
            // Tiles 49 and 50 hold static objects, which decide entry.
            candidate = findSpriteAt(nextX, nextY);
            if (candidate != null) {
                switch (candidate.kind) {
                    // Kind 10 can only be entered moving up, and the hero always gets in. For
                    // others with timer 0, entry depends on stepping down out of the paired
                    // kind-10 object whose slot equals frameIndex.
                    case 10:
                        if (dir != 0) {
                            return false;
                        }

                        if (isHero) {
                            return true;
                        }

                        if (candidate.timer == 0) {
                            Actor linked = findSpriteByType(10, candidate.frameIndex);
                            return canEnter(linked.tileX, linked.tileY, kind, 2, false);
                        }
                        break;
                    // Doors stay shut until placedGoals reaches frameIndex. A door with slot above
                    // 0 can then only be entered moving up.
                    case 11:
                        if (placedGoals < candidate.frameIndex) {
                            return false;
                        }

                        if (candidate.slot > 0) {
                            if (dir == 0) {
                                return true;
                            }
                            return false;
                        }
                        break;
                }
            }
        } else {
            switch (targetTile) {
                // Tile 20 blocks kinds 16 and 17, tile 53 can only be entered moving up, and tile
                // 54 is always closed.
                case 20:
                    if (kind != 16 && kind != 17) {
                        return true;
                    }
                    return false;
                case 53:
                    return (dir == 0);
                case 54:
                    return false;
                default:
                    break;
            }
        }

        // Then the first moving occupant found wins: dynamic sprites from the newest down, then
        // the hero, then the ghost.
        candidate = null;

        int i = spriteCount;
        while (--i >= staticCount) {
            Actor sprite = sprites[i];
            if (sprite.accepts(nextX, nextY, ghostLayer, dir)) {
                candidate = sprite;
                break;
            }
        }

        if (candidate == null && player.accepts(nextX, nextY, ghostLayer, dir)) {
            candidate = player;
        }

        if (candidate == null && ghostActive && ghost.accepts(nextX, nextY, ghostLayer, dir)) {
            candidate = ghost;
        }

        if (candidate != null) {
            // Kinds 13 and 14 cannot move into any occupant.
            if (kind == 13 || kind == 14) {
                return false;
            }

            int slotKind = candidate.kind;
            int state = candidate.state;

            // States 3, 15 and 16 count as moving; a moving occupant cannot be pushed.
            boolean moving = (state == 3 || state == 15 || state == 16);

            switch (slotKind) {
                // A resting kind-13 occupant can be pushed by kinds below 18 except 16, if it
                // could itself move on. The check recurses along the row, so a chain moves only
                // when its far end is free.
                case 13:
                    if (!moving && kind < 18 && kind != 16) {
                        return canEnter(nextX, nextY, 13, dir, ghostLayer);
                    }
                    return false;
                case 14:
                    // A resting kind-14 occupant can only be pushed by the hero.
                    if (isHero && !moving) {
                        return canEnter(nextX, nextY, 14, dir, ghostLayer);
                    }
                    return false;
                case 15:
                    // The ghost cannot move into the hero. Any other occupant case lets the move
                    // through.
                    if (kind == 16) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    //--------------------------------------------------------------------------------

    public static void startShake(int duration, int strength) {
        // updateFrame counts duration down and sets the offset from animationTable each tick.
        shakeTimer = duration;
        shakeStrength = strength;
    }

    //--------------------------------------------------------------------------------

    private static void updateFrame() {
        int j;
        int state;
        Actor sprite;

        if (shakeTimer > 0) {
            shakeTimer--;

            if (shakeTimer == 0) {
                shakeOffset = 0;
            } else {
                // Example: table value 9 at strength 2 shifts the board 8 pixels, and value 1
                // shifts it -8.
                j = (nextAnimationFrame() - 5);
                shakeOffset = j * shakeStrength;
            }
        }

        // Only one of these runs per tick, in priority order: undo flash, camera pan, focused
        // actor, idle wait. The actors and the action stack wait meanwhile.
        if (undoFlashFrames > 0) {
            undoFlashFrames--;

            byte[] temp = tiles;
            tiles = tilesBackup;
            tilesBackup = temp;

        } else if (cameraTargetX != -1) {
            moveCamera();
        } else if (focusSprite != null) {
            focusSprite.update();
        } else if (idleFrames > 0) {
            idleFrames--;
        } else {
            // The wait counts down before the check, so actionWait 6 leaves five ticks without an
            // action.
            if (actionWait > 0) {
                actionWait--;
            }

            if (actionTop >= 0 && actionWait == 0) {
                // A true result ends the tick, so actors stand still on ticks where an action
                // other than a hero step runs.
                if (runTopAction()) {
                    return;
                }
            }

            if (!paused) {
                // Push sprites update only when not idle, and smart sprites only in states 15 and
                // 16; enemies and boxes update every tick.
                j = pushCount;
                while (--j >= 0) {
                    sprite = pushSprites[j];

                    if (sprite.state != 0) {
                        sprite.update();
                    }
                }

                for (j = enemyCount; --j >= 0; ) {
                    enemySprites[j].update();
                }

                for (j = boxCount; --j >= 0; ) {
                    boxSprites[j].update();
                }

                for (j = smartCount; --j >= 0; ) {
                    sprite = smartSprites[j];

                    state = sprite.state;

                    if (state == 15 || state == 16) {
                        sprite.update();
                    }
                }
            }

            // The hero updates even while paused.
            player.update();

            if (!paused) {
                if (ghostActive) {
                    ghost.update();
                }

                // The ghost answers a hero step only while it is active.
                if (playerMoved && ghostActive) {
                    moveGhost();
                }
            }

            // The camera follows the hero only when no pan is in progress.
            if (cameraFollows && cameraTargetX == -1) {
                clampCamera(player.pixelX - 76, player.pixelY - 92);
            }

            if (paused) {
                return;
            }

            // The hub level has no HUD bounce and no timer.
            if (currentLevel == firstLevel) {
                return;
            }

            // After 30 quiet ticks the box climbs 8 a tick: 8, 16 to 40, then 48 is clamped to 44.
            // It holds for 30 ticks, then heads back down at -8 a tick.
            if (bounceTimer > 0) {
                bounceTimer--;
            } else if (bounceSpeed != 0) {
                bounceOffset += bounceSpeed;

                if (bounceOffset >= 44) {
                    bounceOffset = 44;
                    bounceTimer = 30;
                    bounceSpeed = -8;
                } else if (bounceOffset == 0) {
                    bounceSpeed = 0;
                }
            }

            // Hero state 6 starts the restart sequence: iris closing, level reset, iris opening.
            if (player.state == 6) {
                setState(7);
                return;
            }

            // levelTime counts one every 12 ticks, about a second at the 80 ms tick target. It
            // stops at 999 so it fits the three-digit HUD field.
            if (secondTimer > 0) {
                secondTimer--;
            } else {
                secondTimer = 12;

                if (levelTime < 999) {
                    levelTime++;
                    drawLevelTime();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------

    public static void replaceAround(int x, int y, int match, int newTile) {
        int i;
        int j;

        // The 3×3 block includes the centre tile itself.
        for (i = (x - 1); i <= (x + 1); i++) {
            for (j = (y - 1); j <= (y + 1); j++) {
                replaceTileIfMatch(i, j, match, newTile);
            }
        }
    }

    //--------------------------------------------------------------------------------

    public static void replaceTileIfMatch(int x, int y, int match, int newTile) {
        if (getTile(x, y) == match) {
            setTile(x, y, newTile);
        }
    }

    //--------------------------------------------------------------------------------

    public static void addAchievement(int id) {
        // Newest id goes last; the bar is redrawn at once.
        achievements[achievementCount++] = id;
        drawAchievementBar();
    }

    //--------------------------------------------------------------------------------

    public static void handleSpecial(Actor sprite) {
        boolean addKind;

        addKind = false;

        switch (sprite.kind) {
            case 4:
                addKind = true;
                // The tile under the item changes 14 to 12 first, so the 3×3 pass below finds no
                // 14 at the centre and only changes neighbours to 13.
                replaceTileIfMatch(sprite.tileX, sprite.tileY, 14, 12);
                replaceAround(sprite.tileX, sprite.tileY, 14, 13);
                break;
            case 5:
                addKind = true;
                break;
            case 6:
                // Kinds 6 to 9 give no item to the bar; 9 counts a goal instead.
                speedBoost = true;
                break;
            case 7:
                showDialog(5, true, 0);
                directionsFlipped = true;
                break;
            case 8:
                showDialog(6, true, 0);
                speedBoost = false;
                directionsFlipped = false;
                break;
            case 9:
                placedGoals++;
                playSound(4, 1);
                drawHud();
                break;
            default:
                addKind = true;
                break;
        }

        if (addKind) {
            addAchievement(sprite.kind);
        }

        // Sets the switch's mode to -1, so a later undoSprite on it matches no case and only plays
        // its sound.
        if (sprite.targetSlot != -1) {
            findSpriteById(sprite.targetSlot).mode = -1;
        }

        // The collected sprite leaves the pool and its kind lists.
        removeSprite(sprite.index);
    }

    //--------------------------------------------------------------------------------

    public static int getTile(int x, int y) {
        // Rows above or below the map read as 37, which canEnter treats as wall.
        if (y < 0) {
            return 37;
        }

        if (y >= mapHeight) {
            return 37;
        }

        return tiles[(x + mapWidth * y)];
    }

    //--------------------------------------------------------------------------------

    public static void setTile(int x, int y, int tile) {
        int index;

        index = x + mapWidth * y;
        tiles[index] = (byte) tile;
    }

    //--------------------------------------------------------------------------------

    public static boolean checkBlocked(int nextTile, int currentTile, int nextAboveTile, boolean turning) {
        return false;
    }

    //--------------------------------------------------------------------------------

    public static boolean hasAchievement(int id) {
        int i = achievementCount;

        // Searches from newest to oldest and returns false at once when nothing has been
        // collected.
        do {
            if (--i < 0) {
                return false;
            }
        } while (achievements[i] != id);

        return true;
    }

    //--------------------------------------------------------------------------------

    private static void scheduleState(int delay, int targetState) {
        pendingState = targetState;
        // The deadline is absolute, so the delay counts from this call, not from the next loop
        // tick.
        timerDeadline = (System.currentTimeMillis() + delay);
    }

    //--------------------------------------------------------------------------------

    private static void setState(int newState) {
        int best;
        String[] title;

        // Entry actions for each state. Nested setState calls inside a case run before the outer
        // call finishes.
        System.gc();

        // Leaving the slide state 12 keeps the state before the slide as previousState.
        if (gameState != 12) {
            previousState = gameState;
        }

        gameState = newState;

        switch (gameState) {
            case 3:
                // The best-time line stays empty for level 0 and for levels without a recorded
                // best.
                String bestTime = "";

                if (currentLevel > 0) {
                    best = bestTimes[currentLevel];

                    if (best > 0) {
                        bestTime = formatStrings(
                                textTable[27],
                                new String[]{"%time%"},
                                new int[]{best});
                    }
                }

                // Names are wrapped to 168 pixels, one text line per wrapped part.
                title = font.wrapText(levelNames[currentLevel], 168);

                for (int i = 0; i < title.length; i++) {
                    addTextLine(title[i]);
                }

                addTextLine(bestTime);
                // setState(88) runs first. pendingState 4 is set after it returns, and state 88
                // enters it once the text settles.
                setState(88);
                pendingState = 4;
                break;
            case 5:
                // Every branch below opens the iris first and then enters play (state 6).
                openPanel();

                // A new game plays the intro script, which cannot be skipped.
                if (previousLevel == -1) {
                    loadScript(introScript, false);
                    previousLevel = 0;
                } else if (previousLevel == extraLevelIndex && placedGoals == 90) {
                    placedGoals++;
                    totalScore++;
                    saveSettings();
                    playSound(13, 1);
                    loadScript(endScript, false);
                } else if (placedGoals > 90) {
                    if (ghostActive) {
                        removeSprite(ghost.index);
                    }

                    setTile(16, 4, 52);
                    setTile(15, 26, 1);
                    setTile(17, 5, 48);
                }

                pendingState = 6;
                break;
            case 7:
                // Restart: the iris closes, then state 8 reloads the map from the level data and
                // opens it again.
                closePanel();
                pendingState = 8;
                break;
            case 8:
                initLevel();
                openPanel();
                pendingState = 6;
                break;
            case 9:
                title = font.wrapText(levelNames[currentLevel], 168);

                for (int i = 0; i < title.length; i++) {
                    addTextLine(title[i]);
                }

                // Results text: level name, a completion line, the time and, for a new best, the
                // previous best.
                addTextLine(textTable[24]);
                addTextLine(formatStrings(
                        textTable[25],
                        new String[]{"%time%"},
                        new int[]{levelTime}));

                if (newBestRecord) {
                    addTextLine(" ");
                    addTextLine(textTable[26]);

                    addTextLine(formatStrings(
                            textTable[29],
                            new String[]{"%time%"},
                            new int[]{previousBest}));
                }

                setState(88);
                pendingState = 10;
                break;
            case 10:
                // The hub becomes current and the finished level becomes previous, so initLevel
                // places the hero below that level's door.
                previousLevel = currentLevel;
                currentLevel = firstLevel;
                // After three seconds state 3 shows the hub's title, which loads the hub.
                scheduleState(3000, 3);
                break;
            case 13:
                messagePanel = new WrappedText(
                        textTable[33],
                        tileImages, 168, 191, font);
                // State 66 is assigned directly, and previousState 14 makes closing the message go
                // to the main menu.
                gameState = 66;
                previousState = 14;
                break;
            default:
                break;
        }

        // Pending key events are dropped on every state change, so a key pressed for the old
        // screen does not act on the new one.
        InputHandler.clearKeys();
        updateSoftKeys();
        repaintNeeded = true;
    }

    //--------------------------------------------------------------------------------

    private static void updateSoftKeys() {
        // Soft key labels are shown only in menus and message panels; every other state clears
        // them.
        softKeyLeft = softKeyRight = null;

        switch (gameState) {
            case 2:
                softKeyLeft = textTable[2];
                if (menuKind == 0) {
                    softKeyRight = textTable[11];
                } else {
                    softKeyRight = textTable[4];
                }
                break;
            case 66:
                if ((messagePanel.scrollFlags() & 2) > 0) {
                    softKeyRight = textTable[15];
                    softKeyLeft = textTable[16];
                } else {
                    if (dialogKind == 3) {
                        softKeyRight = textTable[17];
                    } else {
                        softKeyRight = textTable[4];
                    }
                }
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------------------------------------

    private static void checkTimer() {
        // The state change runs first, then the deadline is cleared.
        if (System.currentTimeMillis() > timerDeadline) {
            setState(pendingState);
            timerDeadline = 0;
        }
    }

    //--------------------------------------------------------------------------------

    private static void floodFill(int newTile, int x, int y, int oldTile) {
        int tile;

        tile = getTile(x, y);

        // Four-way fill. The newTile test also stops the recursion when newTile equals oldTile,
        // and recursion depth grows with the size of the region. Example: a 3-tile strip of tile
        // 20 filled with 21 sets all three and stops at the first non-20 tile.
        if (tile != newTile && tile == oldTile) {
            setTile(x, y, newTile);
            floodFill(newTile, x - 1, y, oldTile);
            floodFill(newTile, x + 1, y, oldTile);
            floodFill(newTile, x, y - 1, oldTile);
            floodFill(newTile, x, y + 1, oldTile);
        }
    }

    //--------------------------------------------------------------------------------

    private static void loadCopyrightImage() {
        try {
            // If loading fails, the image stays null and the splash tick draws nothing.
            copyrightImage = Image.createImage("/shrek_copyright.png");
        } catch (Exception e) {
        }
    }

    //--------------------------------------------------------------------------------

    private static void setLoadProgress(int progress) {
        // Repaints at once from the loading code, so each step of the bar shows before loading
        // goes on.
        loadProgress = progress;
        instance.repaintCanvas();
    }

    //--------------------------------------------------------------------------------

    private static void loadIntro() {
        try {
            // The intro stream holds, in order, seven images and then the sounds. It stays open,
            // and loadGameImages reads one more image from it.
            dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream("/intro.dat"));
            titleRightImage = loadImage();
            titleLeftImage = loadImage();
            titleLogo = loadImage();
            introSprite4 = loadImage();
            introSprite3 = loadImage();
            introSprite1 = loadImage();
            introSprite2 = loadImage();
            InputHandler.loadSounds(dataStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------

    private static void loadGameImages() {
        try {
            // Reads the next image from the stream loadIntro left open, then closes it.
            // loadGameImages therefore has to run after loadIntro.
            titleLogo = loadImage();
            dataStream.close();
            dataStream = null;
            System.gc();

            // Builds the 71×44 HUD box with its background and two borders; the goal count, time
            // and items are drawn into it later.
            hintImage = Image.createImage(71, 44);
            hintGraphics = hintImage.getGraphics();
            hintGraphics.setColor(-4506);
            hintGraphics.fillRect(0, 0, 71, 44);
            hintGraphics.setColor(-7833839);
            hintGraphics.drawRect(0, 0, 70, 43);
            hintGraphics.setColor(-26368);
            hintGraphics.drawRect(2, 2, 66, 39);
            setLoadProgress(5);
            tileImages = new Image[64];

            int i = 64;
            while (--i >= 0) {
                boolean skip = false;

                // Tiles listed in skipTiles get no image here.
                for (int j = skipTiles.length; --j >= 0; ) {
                    if (skipTiles[j] == i) {
                        skip = true;
                        break;
                    }
                }

                if (!skip) {
                    tileImages[i] = Image.createImage(24, 24);
                }
            }

            setLoadProgress(10);
            // The sheet is four tiles wide: tile t sits at column t & 3, row t >> 2. Example: tile
            // 13 is drawn at (-24, -72), which puts column 1, row 3 into the 24×24 image.
            Image tileSheet = Image.createImage("/tiles_game1_3510.png");

            for (int tile = 0; tile < 64; tile++) {
                boolean skip = false;
                for (int j = skipTiles.length; --j >= 0; ) {
                    if (skipTiles[j] == tile) {
                        skip = true;
                        break;
                    }
                }

                if (!skip) {
                    tileImages[tile].getGraphics().drawImage(
                            tileSheet,
                            -((tile & 3) * 24),
                            -((tile >> 2) * 24),
                            20);
                }
            }

            setLoadProgress(15);
            tileSheet = null;
            System.gc();
            objectSheet = Image.createImage("/objects_game1_3510.png");
            setLoadProgress(20);

            // The second data stream holds, in order, five images, a HUD tile, the end script and
            // the intro script.
            dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream("/res.dat"));
            miniTileSheet = loadImage();
            actorSheet = loadImage();
            tileAltImage = loadImage();
            dragShadow = loadImage();
            undoIcon = loadImage();
            setLoadProgress(25);

            Image hudTile = loadImage();
            // Copies two 12×12 icons into the HUD box: source rows 12 to 23 of the HUD tile at
            // (4,4), and rows 0 to 11 at (27,4).
            hintGraphics.setClip(4, 4, 12, 12);
            hintGraphics.drawImage(hudTile, 4, -8, 20);
            hintGraphics.setClip(27, 4, 12, 12);
            hintGraphics.drawImage(hudTile, 27, 4, 20);
            setLoadProgress(30);

            endScript = readByteArray();
            setLoadProgress(35);
            introScript = readByteArray();
            setLoadProgress(40);
            dataStream.close();

            dataStream = null;
            System.gc();
            setLoadProgress(55);
            // Menu strings, indexed by number throughout the class.
            textTable = loadStringArray("/menu.dat");

            System.gc();
            levelNames = loadStringArray("/names.dat");

            System.gc();
            // Any failure during loading is dropped silently, leaving later fields unset.
            font = new Font("/font.font");
            System.gc();
            hudTile = null;
            System.gc();
            setLoadProgress(64);

        } catch (Exception e) {
        }
    }

    //--------------------------------------------------------------------------------

    private static void drawAchievementBar() {
        hintGraphics.setColor(-4506);
        // Clears the item strip and clips to it, so an item drawn partly past the edge is cut off.
        hintGraphics.fillRect(4, 16, 63, 24);
        hintGraphics.setClip(4, 16, 63, 24);

        int posX = 4;
        int i = achievementCount;

        while (--i >= 0) {
            // Each item is a 24-pixel frame of objectSheet at row id, laid out newest first from
            // the left, 25 pixels apart. Example: ids [4,7] draw 7 at x 4 and 4 at x 29.
            hintGraphics.drawImage(objectSheet, posX, 16 - (achievements[i] * 24), 20);
            posX += 25;
        }
    }

    //--------------------------------------------------------------------------------

    public void keyPressed(int keyCode) {
        // Key events only reach InputHandler here; handleInput reads them on the loop thread.
        InputHandler.keyPressed(keyCode);
    }

    //--------------------------------------------------------------------------------

    public void keyReleased(int keyCode) {
        InputHandler.keyReleased(keyCode);
    }

    //--------------------------------------------------------------------------------

    public static void playSound(int id, int loops) {
        // With sound off, nothing is passed on.
        if (soundEnabled) {
            InputHandler.playSound(id, loops);
        }
    }

    //--------------------------------------------------------------------------------

    private void repaintCanvas() {
        // serviceRepaints waits for paint to finish, so the loop never runs ahead of the screen.
        repaint();
        serviceRepaints();
    }

    //--------------------------------------------------------------------------------

    public static int nextAnimationFrame() {
        // Cycles through the 20 entries, wrapping to 0 after 19.
        if (++animationIndex >= 20) {
            animationIndex = 0;
        }
        return animationTable[animationIndex];
    }

    //--------------------------------------------------------------------------------

    public void paint(Graphics graphics) {
        int width;

        // Resets the clip, since drawing code leaves narrower clips set.
        graphics.setClip(0, 0, 176, 208);

        screen:
        {
            switch (gameState) {
                case 0:
                    // The splash is drawn once and then freed; later paints in state 0 draw
                    // nothing.
                    if (copyrightImage != null) {
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(copyrightImage, 24, 79, 20);
                        copyrightImage = null;
                        System.gc();
                    }
                    // A plain break, used by cases 2, 12, 66 and 11, goes on to the title and
                    // loading-bar section below. break screen skips straight to the soft keys.
                    break screen;
                case 2:
                case 12:
                case 66:
                    int visibleHeight = (208 - panelY);

                    // Panels over the board, meaning dialogs and the pause menu, show the board
                    // behind them. It is drawn only once the panel has reached its final position.
                    if (gameState != 2 || menuKind == 1) {
                        if (panelY == panelTargetY) {
                            drawBoard(graphics);
                            graphics.setClip(0, 0, 176, 208);
                        }

                        graphics.setColor(-4506);
                        graphics.fillRect(0, panelY, 176, visibleHeight);
                        graphics.setColor(-7833839);
                        graphics.drawRect(0, panelY, 175, visibleHeight - 1);
                        graphics.setColor(-26368);
                        graphics.drawRect(2, panelY + 2, 171, visibleHeight - 5);
                    }

                    int textY = panelY;

                    if (gameState == 2) {
                        // Main menu on the title art; the confirmation menus fill the screen with
                        // a framed panel instead.
                        if (menuKind == 0) {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.drawImage(titleLeftImage, 94, 0, 20);
                            graphics.drawImage(titleRightImage, 127, 0, 20);
                            graphics.drawImage(titleLogo, 12, 13, 20);

                        } else if (menuKind != 1) {
                            graphics.setColor(-4506);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.setColor(-7833839);
                            graphics.drawRect(0, 0, 175, 207);
                            graphics.setColor(-26368);
                            graphics.drawRect(2, 2, 171, 203);
                        }

                        if (menuKind == 3 || menuKind == 2) {
                            messagePanel.draw(graphics, 4, 4);
                        }

                        // The menu is centred horizontally, and itemBounds gives the selected
                        // item's x, y and width relative to it.
                        int menuX = ((176 - menu.menuWidth) >> 1);
                        textY += 4;

                        int selected = menu.selected;
                        int[] bounds = menu.itemBounds(selected);

                        // Two nested frames around the selected item, 5 pixels wider than its text
                        // on each side.
                        int boxY = textY + bounds[1] + 3;
                        int boxLeft = menuX + bounds[0] - 5;
                        int boxRight = menuX + bounds[0] + bounds[2] + 5;

                        graphics.setColor(-7833839);
                        graphics.drawRect(boxLeft - 2, boxY - 2, boxRight - boxLeft + 4, font.lineHeight + 4);
                        graphics.setColor(-26368);
                        graphics.drawRect(boxLeft, boxY, boxRight - boxLeft, font.lineHeight);
                        menu.draw(graphics, menuX, textY);
                    }

                    if (gameState == 66) {
                        textY += 4;

                        messagePanel.draw(graphics, 4, textY);

                        // Dialog kind 4 is the minimap panel.
                        if (dialogKind == 4) {
                            drawMinimap(graphics);
                        }
                    }
                    break;
                case 6:
                case 77:
                    drawBoard(graphics);
                    break screen;
                case 11:
                    break;
                case 88:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(-4506);
                    graphics.fillRect(0, 0, 176, 208);

                    // Text lines are centred vertically with 2 pixels between them.
                    int lineHeight = (font.lineHeight + 2);
                    int lineY = ((208 - (lineHeight * textLineCount)) >> 1);

                    for (int i = 0; i < textLineCount; i++) {
                        // Font.charOffsets is shared by every draw call, so it is set per line and
                        // cleared afterwards.
                        Font.charOffsets = textWaves[i];
                        font.drawChars(graphics, textLines[i], 88, lineY, 1);
                        lineY += lineHeight;
                    }

                    Font.charOffsets = null;
                    graphics.setColor(-7833839);
                    graphics.drawRect(0, 0, 175, 207);
                    graphics.setColor(-26368);
                    graphics.drawRect(2, 2, 171, 203);
                    break screen;
                default:
                    break screen;
            }

            // Title animation and loading bar
            graphics.setClip(0, 0, 176, 208);

            // The intro frames draw the title and the two timed sprite pairs.
            if (!introFinished) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleLeftImage, 94, 0, 20);
                graphics.drawImage(titleRightImage, 127, 0, 20);
                graphics.drawImage(titleLogo, 12, 14, 20);

                if (introFrame >= 6 && introFrame < 12) {
                    graphics.drawImage(introSprite3, 33, 39, 20);
                    graphics.drawImage(introSprite4, 97, 22, 20);
                }

                if (introFrame >= 20 && introFrame < 28) {
                    graphics.drawImage(introSprite1, 55, 43, 20);
                    graphics.drawImage(introSprite2, 80, 38, 20);
                }
            }

            if (loadProgress > 0) {
                graphics.setColor(0);
                graphics.drawRect(13, 198, 149, 7);
                graphics.setColor(-12281583);
                // Bar width is progress * 146 / 64 - 1. Example: 32 gives 72 and 64 gives 145.
                graphics.fillRect(15, 200, (width = ((loadProgress * 146) >> 6) - 1), 3);
                graphics.drawRect(15, 200, width, 3);
            }
        }

        // Soft key labels sit on a 12-pixel strip in the bottom corners. Anchor 36 is bottom-left
        // and 40 bottom-right.
        if (softKeyLeft != null) {
            width = (font.stringWidth(softKeyLeft) + 2);
            graphics.setColor(-4506);
            graphics.fillRect(0, 196, width, 12);
            font.drawString(graphics, softKeyLeft, 1, 208, 36);
        }

        if (softKeyRight != null) {
            width = (font.stringWidth(softKeyRight) + 2);
            graphics.setColor(-4506);
            graphics.fillRect(176 - width, 196, width, 12);
            font.drawString(graphics, softKeyRight, 175, 208, 40);
        }

        repaintCountdown--;
        repaintNeeded = false;
    }

    //--------------------------------------------------------------------------------

    private void drawBoard(Graphics graphics) {
        int i;
        int j;
        Actor sprite;

        // The shake fills the screen black first, so the strip the board leaves uncovered shows
        // black.
        if (shakeOffset != 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
            graphics.translate(shakeOffset, 0);
        }

        // The drag cell is drawn before the map; that tile is skipped below, so this drawing stays
        // visible.
        if (draggedSprite != null) {
            i = (dragPixelX - cameraX);
            j = (dragPixelY - cameraY);
            graphics.setClip(i, j, 24, 24);
            graphics.drawImage(tileImages[50], i, j, 20);
            draggedSprite.draw(graphics, cameraX, cameraY);
            graphics.setClip(i, j, 24, 24);
            graphics.drawImage(dragShadow, i, j, 20);
        }

        // Screen centre in map pixels, used to skip sprites far from the view.
        int focusX = (cameraX + 88);
        int focusY = (cameraY + 104);
        int firstCol = (cameraX / 24);
        int firstRow = (cameraY / 24);
        int offsetX = -(cameraX % 24);
        int offsetY = -(cameraY % 24);
        int startIndex = (firstCol + mapWidth * firstRow);

        // Eight columns and nine rows cover 176×208 when the view is aligned to the grid. One more
        // column is needed once more than 16 pixels of the first column are scrolled off, one more
        // row past 8 pixels.
        int cols = 8;
        int rows = 9;
        int skipAfterRow = (mapWidth - cols);

        // Example: cameraX 40 gives offset -16 and eight columns spanning -16 to 176, while
        // cameraX 41 gives -17 and nine columns.
        if (offsetX < -16) {
            cols++;
            skipAfterRow--;
        }

        if (offsetY < -8) {
            rows++;
        }

        int total = (cols * rows);

        // First pass: tiles up to 57, with 57 drawn as tile 1's image, under the sprites.
        tileImages[57] = tileImages[1];
        graphics.setClip(0, 0, 176, 208);

        int drawX = offsetX;
        int drawY = offsetY;
        int tileIdx = startIndex;
        int count = 0;
        int colLeft = (cols - 1);

        // colLeft counts down across a row. At the row end, skipAfterRow jumps tileIdx to the
        // first visible column of the next map row.
        while (count < total) {
            if (tileIdx != dragTileIndex) {
                byte tile = tiles[tileIdx];

                if (tile <= 57) {
                    graphics.drawImage(tileImages[tile], drawX, drawY, 20);
                }
            }

            drawX += 24;
            tileIdx++;

            if (colLeft == 0) {
                tileIdx += skipAfterRow;
                drawX = offsetX;
                drawY += 24;
                colLeft = cols;
            }

            count++;
            colLeft--;
        }

        for (i = 0; i < spriteCount; i++) {
            sprite = sprites[i];

            if (sprite != draggedSprite && !sprite.blocked) {
                int dx = (sprite.pixelX - focusX);
                int dy = (sprite.pixelY - focusY);

                if (dx < 0) {
                    dx = -dx;
                }

                if (dy < 0) {
                    dy = -dy;
                }

                // Only sprites within 240 pixels (x plus y distance) of the screen centre are
                // drawn.
                if (dx + dy < 240) {
                    sprite.draw(graphics, cameraX, cameraY);
                }
            }
        }

        if (!player.blocked && player != draggedSprite) {
            player.draw(graphics, cameraX, cameraY);
        }

        if (ghostActive && !ghost.blocked && ghost != draggedSprite) {
            ghost.draw(graphics, cameraX, cameraY);
        }

        graphics.setClip(0, 0, 176, 208);
        // Second pass: tiles from 57 up are drawn over the sprites, with 57 now drawn as
        // tileAltImage.
        tileImages[57] = tileAltImage;

        drawX = offsetX;
        drawY = offsetY;
        tileIdx = startIndex;
        count = 0;
        colLeft = (cols - 1);

        while (count < total) {
            if (tileIdx != dragTileIndex) {
                byte tile = tiles[tileIdx];

                if (tile >= 57) {
                    graphics.drawImage(tileImages[tile], drawX, drawY, 20);
                }
            }

            drawX += 24;
            tileIdx++;

            if (colLeft == 0) {
                tileIdx += skipAfterRow;
                drawX = offsetX;
                drawY += 24;
                colLeft = cols;
            }

            count++;
            colLeft--;
        }

        // Sprites flagged blocked are drawn after the overlay tiles, so they stay on top. For the
        // pool this covers dynamic sprites only.
        for (i = staticCount; i < spriteCount; i++) {
            sprite = sprites[i];

            if (sprite.blocked) {
                int dx = (sprite.pixelX - focusX);
                int dy = (sprite.pixelY - focusY);

                if (dx < 0) {
                    dx = -dx;
                }

                if (dy < 0) {
                    dy = -dy;
                }

                if (dx + dy < 240) {
                    sprite.draw(graphics, cameraX, cameraY);
                }
            }
        }

        if (player.blocked) {
            player.draw(graphics, cameraX, cameraY);
        }

        if (ghostActive && ghost.blocked) {
            ghost.draw(graphics, cameraX, cameraY);
        }

        graphics.setClip(0, 0, 176, 208);

        // While actions are pending, the skip icon shows if skipping is allowed; otherwise the HUD
        // box shows as far as it has risen.
        if (actionTop >= 0) {
            if (hintVisible) {
                graphics.drawImage(undoIcon, 4, 4, 20);
            }
        } else {
            if (bounceOffset > 0) {
                graphics.drawImage(hintImage, 52, 208 - bounceOffset, 20);
            }
        }

        // Iris: four borders cover the screen edges, at the widths that stepPanel sets.
        if (gameState == 77) {
            graphics.setColor(-4506);
            graphics.fillRect(0, 0, 176, panelHeight);
            graphics.fillRect(0, 0, panelWidth, 208);
            graphics.fillRect(0, 208 - panelHeight, 176, panelHeight);
            graphics.fillRect(176 - panelWidth, 0, panelWidth, 208);
        }
    }

    //--------------------------------------------------------------------------------

    public static void drawSprite(Graphics graphics, Actor sprite) {
        int tileX;
        int tileY;
        int imageY;
        int imageX;

        tileX = sprite.nextTileX;
        tileY = sprite.nextTileY;

        // Only sprites inside the minimap window are drawn, at their next tile.
        if (tileX < minimapTileX || tileX >= (minimapTileX + minimapCols) || tileY < minimapTileY || tileY >= (minimapTileY + minimapRows)) {
            return;
        }

        int sheetY;
        imageX = (minimapX + (tileX - minimapTileX) * 8);
        imageY = (minimapY + (tileY - minimapTileY) * 8);
        // The actor sheet has one 8-pixel frame per kind. Doors that are open use frame 20, or 21
        // in the hub once their level has a best time.
        sheetY = sprite.kind * 8;

        if (sprite.kind == 11 && sprite.frameIndex <= placedGoals) {
            if (currentLevel == firstLevel && bestTimes[sprite.slot] > 0) {
                sheetY = 21 * 8;
            } else {
                sheetY = 20 * 8;
            }
        }

        // Kinds outside 10 to 12 are raised 3 pixels.
        if (sprite.kind < 10 || sprite.kind > 12) {
            imageY -= 3;
        }

        // The clip keeps raised sprites from drawing above the top of the minimap.
        graphics.setClip(0, minimapY, 176, 208);
        graphics.clipRect(imageX, imageY, 8, 8);
        graphics.drawImage(actorSheet, imageX, imageY - sheetY, 20);
    }

    //--------------------------------------------------------------------------------

    private static void drawMinimap(Graphics graphics) {
        Actor sprite;
        int screenX;
        int screenY;
        int colLeft;
        int rowsLeft;
        int tileX;
        int tileY;

        minimapVisible = false;
        screenX = 36;
        screenY = 68;
        // Default window is 13×9 tiles of 8 pixels at (36,68). A smaller map shrinks the window
        // and centres it, e.g. width 9 moves x by (4 * 8) / 2 = 16 to 52.
        minimapCols = 13;
        minimapRows = 9;

        if (mapWidth < minimapCols) {
            screenX += ((minimapCols - mapWidth) * 8) >> 1;
            minimapCols = mapWidth;
        }

        if (mapHeight < minimapRows) {
            screenY += ((minimapRows - mapHeight) * 8) >> 1;
            minimapRows = mapHeight;
        }

        minimapX = screenX;
        minimapY = screenY;
        // Centres the window on the hero, then clamps it inside the map.
        minimapTileX = player.tileX - 6;
        minimapTileY = (player.tileY - 4);

        if (minimapTileX < 0) {
            minimapTileX = 0;
        } else if (minimapTileX + minimapCols >= mapWidth) {
            minimapTileX = (mapWidth - minimapCols);
        }

        if (minimapTileY < 0) {
            minimapTileY = 0;
        } else if (minimapTileY + minimapRows >= mapHeight) {
            minimapTileY = (mapHeight - minimapRows);
        }

        graphics.setColor(-7833839);
        graphics.drawRect(screenX - 2, screenY - 2, minimapCols * 8 + 3, minimapRows * 8 + 3);
        tileX = minimapTileX;
        colLeft = minimapCols;

        // Draws column by column, each cell clipped from an 8-pixel sheet that is four tiles wide
        // like the full tile sheet.
        while (--colLeft >= 0) {
            tileY = minimapTileY;
            rowsLeft = minimapRows;

            while (--rowsLeft >= 0) {
                byte tile = tiles[(tileX + mapWidth * tileY)];
                graphics.setClip(screenX, screenY, 8, 8);
                graphics.drawImage(miniTileSheet, screenX - (tile & 3) * 8, screenY - (tile >> 2) * 8, 20);
                screenY += 8;
                tileY++;
            }

            screenX += 8;
            tileX++;
            screenY = minimapY;
        }

        // Unblocked sprites first, then blocked ones, so the blocked ones stay on top as on the
        // board.
        int i = 0;
        while (i < spriteCount) {
            sprite = sprites[i];

            if (!sprite.blocked) {
                drawSprite(graphics, sprite);
            }

            i++;
        }

        if (!player.blocked) {
            drawSprite(graphics, player);
        }

        if (ghostActive && !ghost.blocked) {
            drawSprite(graphics, ghost);
        }

        i = 0;
        while (i < spriteCount) {
            sprite = sprites[i];

            if (sprite.blocked) {
                drawSprite(graphics, sprite);
            }

            i++;
        }

        if (player.blocked) {
            drawSprite(graphics, player);
        }

        if (ghostActive && ghost.blocked) {
            drawSprite(graphics, ghost);
        }
    }

    //--------------------------------------------------------------------------------

    private static void clampCamera(int px, int py) {
        // Values below the minimum go to 0 and values above the maximum go to the maximum.
        cameraX = (px < minCameraX) ? 0 :
                ((px > maxCameraX) ? maxCameraX :
                        px);

        cameraY = (py < minCameraY) ? 0 :
                ((py > maxCameraY) ? maxCameraY :
                        py);
    }

    //--------------------------------------------------------------------------------

    public static void setCameraTarget(int tileX, int tileY, int speed, int yOffset) {
        // Same centring as the follow camera, plus yOffset. Example: tile (10,5) with offset 0
        // gives (164, 28) before clamping.
        int targetPx = tileX * 24 - 76;
        int targetPy = tileY * 24 - 92 + yOffset;

        cameraTargetX = (targetPx < minCameraX) ? 0 :
                ((targetPx > maxCameraX) ? maxCameraX :
                        targetPx);

        cameraTargetY = (targetPy < minCameraY) ? 0 :
                ((targetPy > maxCameraY) ? maxCameraY :
                        targetPy);

        cameraSpeed = speed;
    }

    //--------------------------------------------------------------------------------

    private static void moveCamera() {
        // Moves each axis by cameraSpeed and snaps to the target on overshoot. It reports settled
        // only on a call that finds both axes already there. Example: 0 toward 30 at speed 12 goes
        // 12, 24, 30, then the next call clears the target.
        boolean settled = true;

        if (cameraTargetX < cameraX) {
            cameraX -= cameraSpeed;

            if (cameraTargetX > cameraX) {
                cameraX = cameraTargetX;
            }

            settled = false;
        }

        if (cameraTargetX > cameraX) {
            cameraX += cameraSpeed;

            if (cameraTargetX < cameraX) {
                cameraX = cameraTargetX;
            }

            settled = false;
        }

        if (cameraTargetY < cameraY) {
            cameraY -= cameraSpeed;

            if (cameraTargetY > cameraY) {
                cameraY = cameraTargetY;
            }

            settled = false;
        }

        if (cameraTargetY > cameraY) {
            cameraY += cameraSpeed;

            if (cameraTargetY < cameraY) {
                cameraY = cameraTargetY;
            }

            settled = false;
        }

        if (settled) {
            cameraTargetX = -1;
        }
    }

    //--------------------------------------------------------------------------------

    private static boolean isOnScreen(int tileX, int tileY) {
        int px = (tileX * 24);
        int py = (tileY * 24);

        // True when the tile's top-left pixel lies within 12 pixels of the view. Example: with the
        // camera at 0, columns 0 to 6 (pixel 144 < 164) and rows 0 to 8 (192 < 196) count.
        return (px >= (cameraX - 12) && px < (cameraX + 164) && py >= (cameraY - 12) && py < (cameraY + 196));
    }

    //--------------------------------------------------------------------------------

    public static void playSoundIfVisible(int id, int tileX, int tileY) {
        // Sounds from tiles off screen are not played.
        if (isOnScreen(tileX, tileY)) {
            playSound(id, 1);
        }
    }

    //--------------------------------------------------------------------------------

    private static void drawHud() {
        int index;

        // The clip is reset, since other HUD drawing leaves a narrower clip set on hintGraphics.
        hintGraphics.setClip(0, 0, 71, 44);
        hintGraphics.setColor(-4506);
        hintGraphics.fillRect(17, 4, 9, 11);

        // Shows the goals still missing; level 0 shows no number.
        if (currentLevel > 0) {
            font.drawString(hintGraphics, Integer.toString(requiredGoals - placedGoals), 17, 4, 0);
        }

        // Updates the frame of every door whose goal requirement is met.
        int i = staticCount;

        while (--i >= 0) {
            Actor sp = sprites[i];

            if (sp.kind == 11 && sp.frameIndex <= placedGoals) {
                if (currentLevel == firstLevel && bestTimes[sp.slot] > 0) {
                    sp.spriteIndex = 2;
                } else {
                    sp.spriteIndex = 0;
                }
            }
        }

        if (requiredGoals == placedGoals) {
            // All goals reached: turn tile 54 into 53, scrolling there first when it is off screen
            for (index = tiles.length; --index >= 0; ) {
                if (tiles[index] == 54) {
                    break;
                }
            }

            // index is -1 here when no tile 54 remains.
            if (index > 0) {
                // The flat index is split back into column and row. Example: index 47 on a 10-wide
                // map is (7, 4).
                int r = (index / mapWidth);
                int c = (index - mapWidth * r);

                // An on-screen goal tile opens at once. Otherwise a script pans there, waits, sets
                // the tile to 53, waits and pans back.
                if (isOnScreen(c, r)) {
                    setTile(c, r, 53);
                } else {
                    loadScript(new byte[]{
                            12, 104, (byte) c, (byte) r,
                            0, 102, 10, 0,
                            53, 1, (byte) c, (byte) r,
                            0, 102, 10, 0,
                            12, 103, 0, 0}, true);
                    // Delays the first action by a few ticks.
                    actionWait = 5;
                }
            }
        }
    }

    //--------------------------------------------------------------------------------

    private static void drawLevelTime() {
        // The clip is reset for the same reason as in drawHud.
        hintGraphics.setClip(0, 0, 71, 44);
        hintGraphics.setColor(-4506);
        hintGraphics.fillRect(40, 4, 27, 11);

        String timeStr = Integer.toString(levelTime);
        // Zero-padded to three digits, so 7 becomes "007"; levelTime stops at 999.
        while (timeStr.length() < 3) {
            timeStr = new StringBuffer().append('0').append(timeStr).toString();
        }

        font.drawString(hintGraphics, timeStr, 40, 4, 0);
    }

    //--------------------------------------------------------------------------------

    private static void showMenu(int kind, int selectIndex) {
        int height;
        int length;
        int[] itemIndices;
        boolean usePanelSlide;

        itemIndices = null;
        usePanelSlide = false;

        // Main menu: continue shows only when a level is loaded or a save exists. The pause menu
        // in the hub lacks the first two items.
        switch (kind) {
            case 0:
                if (!levelLoaded && !hasSavedGame) {
                    itemIndices = new int[]{13};
                } else {
                    itemIndices = new int[]{17, 13};
                }
                break;
            case 1:
                int soundItem;

                if (soundEnabled) {
                    soundItem = 5;
                } else {
                    soundItem = 6;
                }

                if (currentLevel == firstLevel) {
                    itemIndices = new int[]{soundItem, 14};
                } else {
                    itemIndices = new int[]{9, 10, soundItem, 14};
                }

                usePanelSlide = true;
                break;
            case 2:
                // Exit confirmation and new-game confirmation each come with a full-screen text
                // panel.
                itemIndices = new int[]{14, 11};
                messagePanel = new WrappedText(textTable[12], tileImages, 168, 191, font);
                break;
            case 3:
                itemIndices = new int[]{0, 1};
                messagePanel = new WrappedText(textTable[18], tileImages, 168, 191, font);
                break;
            default:
                break;
        }

        String[] stringArray = new String[(length = itemIndices.length)];

        while (--length >= 0) {
            stringArray[length] = textTable[itemIndices[length]];
        }

        // A new Menu replaces the old one each time, so the selection starts afresh unless
        // selectIndex is given.
        menu = new Menu(null, stringArray, font, 3);

        menuKind = kind;

        height = menu.menuHeight;

        // A menu 95 pixels or taller gets the full 191-pixel panel. The panel is the height plus
        // 17. Example: height 40 gives 57, and targetY 151.
        if (height >= 95) {
            height = 191;
        }

        length = (height + 17);
        panelTargetY = (208 - length);

        // Only the pause menu slides up; the others appear at once.
        if (usePanelSlide) {
            panelY = 208;
            pendingState = 2;
            setState(12);
        } else {
            panelY = panelTargetY;
            setState(2);
        }

        // A preselected item overrides the default.
        if (selectIndex >= 0) {
            menu.selected = selectIndex;
        }
    }

    //--------------------------------------------------------------------------------

    public static void showDialog(int kind, boolean usePanelSlide, int param) {
        String[] keys;
        int[] values;
        String text;
        int length;

        text = null;

        // Dialog text: 0 level sign, 1 goals missing, 2 and 3 fixed messages, 4 empty text for the
        // minimap, 5 and 6 the reverse-controls messages.
        switch (kind) {
            case 0:
                text = levelTitle;
                break;
            case 1:
                keys = new String[]{"%skulls%"};
                values = new int[]{param};

                // One missing goal uses the singular text.
                if (param == 1) {
                    text = formatStrings(
                            textTable[22],
                            keys,
                            values);
                } else {
                    text = formatStrings(
                            textTable[23],
                            keys,
                            values);
                }
                break;
            case 2:
                text = textTable[32];
                break;
            case 3:
                text = textTable[21];
                break;
            case 4:
                text = "";
                break;
            case 5:
                text = textTable[30];
                break;
            case 6:
                text = textTable[31];
                break;
            default:
                break;
        }

        messagePanel = new WrappedText(text, tileImages, 168, 191, font);

        dialogKind = kind;

        // Every dialog except the minimap is sized to its text.
        if (kind != 4) {
            messagePanel.fitHeight();
        }

        length = messagePanel.height;

        // Same sizing rule as showMenu: 95 or more fills the screen.
        if (length >= 95) {
            length = 191;
        }

        length += 17;
        panelTargetY = (208 - length);

        // Sliding dialogs pass through state 12, which still returns them to the state before the
        // slide.
        if (usePanelSlide) {
            panelY = 208;
            pendingState = 66;
            setState(12);
        } else {
            panelY = panelTargetY;
            setState(66);
        }
    }

    //--------------------------------------------------------------------------------

    public void handleSelect() {
        int selected;
        boolean savePrefs;

        savePrefs = false;

        selected = menu.selected;

        switch (menuKind) {
            case 0:
                // With continue shown, the index shifts down one, so continue is -1 and new game
                // is 0.
                if (levelLoaded || hasSavedGame) {
                    selected--;
                }

                switch (selected) {
                    case -1:
                        // Continue resumes a loaded level through the iris, or otherwise loads the
                        // hub.
                        if (levelLoaded) {
                            setState(5);
                        } else {
                            currentLevel = firstLevel;
                            setState(3);
                        }
                        break;
                    case 0:
                        // With progress present, new game asks first, with the second item
                        // preselected.
                        if (hasSavedGame || levelLoaded) {
                            showMenu(3, 1);
                        } else {
                            resetProgress();
                            previousLevel = -1;
                            currentLevel = firstLevel;

                            // Without saving, gameState is set to 3 first, so the warning dialog
                            // returns to the level start when it closes.
                            if (saveUnavailable) {
                                gameState = 3;
                                showDialog(3, false, 0);
                            } else {
                                setState(3);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // In the hub the first two pause items are missing, so the index shifts up two.
                if (currentLevel == firstLevel) {
                    selected += 2;
                }

                switch (selected) {
                    case 0:
                        setState(7);
                        break;
                    case 1:
                        setLevel(firstLevel);
                        break;
                    case 2:
                        // Toggling sound stops anything playing, returns to play and saves the
                        // setting.
                        soundEnabled = !soundEnabled;

                        if (!soundEnabled) {
                            InputHandler.stopSound();
                        }

                        savePrefs = true;
                        setState(6);
                        break;
                    case 3:
                        showMenu(0, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (selected) {
                    case 0:
                        showMenu(0, -1);
                        break;
                    case 1:
                        quit();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Confirmed new game: progress is wiped and the hub starts with the intro script.
                switch (selected) {
                    case 0:
                        resetProgress();
                        previousLevel = -1;
                        currentLevel = firstLevel;
                        setState(3);
                        break;
                    case 1:
                        showMenu(0, -1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (savePrefs) {
            saveSettings();
        }
    }

    //--------------------------------------------------------------------------------

    // Finds the sprite with the given id and swaps it to the last used position of the list
    private static Actor findSpriteIndex(int id, int count, Actor[] list) {
        Actor sp = null;
        int i = count;

        while (--i >= 0) {
            sp = list[i];

            if (sp.index == id) {
                break;
            }
        }

        // The found sprite ends at position count - 1, and each caller then lowers its own
        // counter, so it drops out of the live range.
        if (i != --count) {
            Actor swap = list[i];
            list[i] = list[count];
            list[count] = swap;
        }

        return sp;
    }

    //--------------------------------------------------------------------------------

    private static Actor spawnSprite(int kind, int x, int y) {
        Actor spawned;
        int slot;

        // Returns null when the pool is full, even for the ghost.
        if (spriteCount >= 50) {
            return null;
        }

        slot = 0;

        // Same packing as level objects: direction (stored in slot) is (raw - 15) mod 4, and kind
        // is 15 + (raw - 15) / 4. Example: raw 22 is the ghost facing 3.
        if (kind > 15) {
            slot = (kind - 15) % 4;
            kind = (15 + ((kind - 15) >> 2));
        }

        // The ghost reuses its single actor and takes no pool entry.
        if (kind == 16) {
            ghost.spawn(x, y, slot, kind);
            ghostActive = true;
            return ghost;
        }

        spawned = sprites[spriteCount++];

        // Each kind also needs room in its own list. When that list is full, the pool entry is
        // given back and null returned.
        if (kind < 9) {
            if (smartCount < 25) {
                smartSprites[smartCount++] = spawned;
            } else {
                spriteCount--;
                spawned = null;
            }
        } else if (kind == 9) {
            if (smartCount < 25 && boxCount < 9) {
                smartSprites[smartCount++] = spawned;
                boxSprites[boxCount++] = spawned;
            } else {
                spriteCount--;
                spawned = null;
            }
        } else if (kind <= 14) {
            if (pushCount < 50) {
                pushSprites[pushCount++] = spawned;
            } else {
                spriteCount--;
                spawned = null;
            }
        } else if (enemyCount < 10) {
            enemySprites[enemyCount++] = spawned;
        } else {
            spriteCount--;
            spawned = null;
        }

        if (spawned != null) {
            spawned.spawn(x, y, slot, kind);
        }

        return spawned;
    }

    //--------------------------------------------------------------------------------

    public static void removeSprite(int id) {
        Actor found;
        int kind;

        // Removing the ghost only deactivates it.
        if (id == -2) {
            ghostActive = false;
            return;
        }

        // Removes from the pool, then from the kind lists that spawnSprite used.
        found = findSpriteIndex(id, spriteCount, sprites);
        spriteCount--;

        kind = found.kind;

        if (kind < 9) {
            findSpriteIndex(id, smartCount, smartSprites);
            smartCount--;
        } else if (kind == 9) {
            findSpriteIndex(id, smartCount, smartSprites);
            smartCount--;
            findSpriteIndex(id, boxCount, boxSprites);
            boxCount--;
        } else if (kind <= 14) {
            findSpriteIndex(id, pushCount, pushSprites);
            pushCount--;
        } else {
            findSpriteIndex(id, enemyCount, enemySprites);
            enemyCount--;
        }
    }

    //--------------------------------------------------------------------------------

    public static Actor findSpriteAt(int tileX, int tileY) {
        Actor sprite;
        int i;

        // Searches static level objects only, by current tile.
        i = staticCount;

        do {
            if (--i < 0) {
                return null;
            }

            sprite = sprites[i];
        } while (sprite.tileX != tileX || sprite.tileY != tileY);

        return sprite;
    }

    //--------------------------------------------------------------------------------

    private static Actor findSpriteById(int id) {
        int i;

        // Searches the whole pool by id, not by position.
        for (i = spriteCount; --i >= 0; ) {
            Actor sprite = sprites[i];

            if (sprite.index == id) {
                return sprite;
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------------

    private static Actor findSpriteAtPos(int tileX, int tileY) {
        Actor sprite;
        int i;

        // Searches dynamic sprites by the tile they are moving into. Finding one in state 16
        // returns null.
        for (i = spriteCount; --i >= staticCount; ) {
            sprite = sprites[i];

            if (sprite.nextTileX == tileX && sprite.nextTileY == tileY) {
                if (sprite.state == 16) {
                    return null;
                }
                return sprite;
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------------

    public static Actor findSpriteByType(int kind, int slot) {
        int i;

        // Searches static level objects only.
        for (i = staticCount; --i >= 0; ) {
            Actor sp = sprites[i];

            if (sp.slot == slot && sp.kind == kind) {
                return sp;
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------------

    public static String formatStrings(String str, String[] searchStrings, int[] values) {
        int i;

        // Each token is replaced once, with its matching value.
        for (i = searchStrings.length; --i >= 0; ) {
            str = replaceToken(str, searchStrings[i], values[i]);
        }

        return str;
    }

    //--------------------------------------------------------------------------------

    public static String replaceToken(String str, String token, int param) {
        int index;
        StringBuffer stringbuffer;

        // Only the first occurrence is replaced. Example: "Time %time%" with 42 gives "Time 42".
        if ((index = str.indexOf(token)) > -1) {
            stringbuffer = new StringBuffer();
            stringbuffer.append(str.substring(0, index));
            stringbuffer.append(param);
            stringbuffer.append(str.substring(index + token.length()));

            return stringbuffer.toString();
        } else {
            return str;
        }
    }

    //--------------------------------------------------------------------------------

    private static void openPanel() {
        // Opening starts with the board fully covered.
        panelWidth = 88;
        panelHeight = 104;
        panelDirection = -1;

        setState(77);
    }

    //--------------------------------------------------------------------------------

    private static void closePanel() {
        panelWidth = 0;
        panelHeight = 0;
        panelDirection = 1;

        setState(77);
    }

    //--------------------------------------------------------------------------------

    private static boolean stepPanel() {
        // The borders change by 5 and 6 pixels per tick, so both reach their limits after 18
        // ticks. Opening goes 88 to -2 and 104 to -4; closing goes 0 to 90 and 0 to 108.
        panelWidth += (panelDirection * 5);
        panelHeight += (panelDirection * 6);

        if (panelDirection == 1) {
            return (panelWidth >= 88 && panelHeight >= 104);
        } else {
            return (panelWidth <= 0 && panelHeight <= 0);
        }
    }

    //--------------------------------------------------------------------------------

    private static boolean loadSettings() {
        byte[] data;
        ByteArrayInputStream stream;
        DataInputStream dataInputStream;
        int i;

        // A missing record means no saved game.
        data = InputHandler.loadRecord(0);

        if (data == null) {
            return false;
        }

        try {
            stream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(stream);

            // Record layout: boolean sound, int score, int last level, then one int per level from
            // the last index down to 0, 53 bytes in all.
            soundEnabled = dataInputStream.readBoolean();
            totalScore = dataInputStream.readInt();
            previousLevel = dataInputStream.readInt();

            for (i = levelCount; --i >= 0; ) {
                bestTimes[i] = dataInputStream.readInt();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //--------------------------------------------------------------------------------

    private static boolean saveSettings() {
        ByteArrayOutputStream stream;
        DataOutputStream dataOutput;
        byte[] data;
        int i;

        // Once the first save has failed, no saving is tried.
        if (saveUnavailable) {
            return false;
        }

        data = null;

        try {
            stream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(stream);
            dataOutput.writeBoolean(soundEnabled);
            dataOutput.writeInt(totalScore);

            // In the hub the level just left is stored, so the hero later appears at its door.
            if (currentLevel == firstLevel) {
                dataOutput.writeInt(previousLevel);
            } else {
                dataOutput.writeInt(currentLevel);
            }

            for (i = levelCount; --i >= 0; ) {
                dataOutput.writeInt(bestTimes[i]);
            }

            data = stream.toByteArray();
            dataOutput.close();
            stream.close();
        } catch (Exception e) {
            return false;
        }

        // The result of the record write is returned.
        return InputHandler.saveRecord(0, data);
    }

    //--------------------------------------------------------------------------------

    public static void resetProgress() {
        // Sound is left as it is; only score and best times are cleared.
        totalScore = 0;
        int i = levelCount;
        while (--i >= 0) {
            bestTimes[i] = 0;
        }
    }

    //--------------------------------------------------------------------------------

    public void startThread() {
        // At most one loop thread at a time. stopThread only sets a flag, so the loop ends after
        // its current tick, even when a new loop has started in the meantime.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.stopRequested = false;
            this.thread.start();
        }
    }

    //--------------------------------------------------------------------------------

    public void stopThread() {
        if (this.thread != null) {
            // The old thread is not stopped directly. Its loop ends on its next check of these two
            // fields.
            this.stopRequested = true;
            this.thread = null;
        }
    }

    //--------------------------------------------------------------------------------

    public void hideNotify() {
        // Leaving the screen during play opens the pause menu.
        if (gameState == 6) {
            showMenu(1, -1);
        }
    }

    //--------------------------------------------------------------------------------

    public void showNotify() {
        // Forces a repaint when the canvas becomes visible again.
        repaintNeeded = true;
        repaintCountdown = 2;
    }

    //--------------------------------------------------------------------------------

    public static Image loadImage() throws IOException {
        System.gc();
        byte[] imageData;
        // Reads an int length, then that many bytes of image data from the shared stream.
        imageData = new byte[dataStream.readInt()];

        dataStream.readFully(imageData);

        return Image.createImage(imageData, 0, imageData.length);
    }

    //--------------------------------------------------------------------------------

    private static String[] loadStringArray(String path) throws IOException {
        DataInputStream dataInput;
        String[] stringArray;

        dataInput = new DataInputStream(path.getClass().getResourceAsStream(path));
        // Takes over dataStream and leaves it null afterwards, so it must not run while another
        // resource is being read through dataStream.
        dataStream = dataInput;
        stringArray = new String[dataInput.readInt()];

        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = dataInput.readUTF();
        }

        dataInput.close();
        dataStream = null;
        System.gc();

        return stringArray;
    }

    //--------------------------------------------------------------------------------

    private static void skipBlocks(int count) throws IOException {
        while (count > 0) {
            count--;
            // skip may stop short of the block's end; skipBytes goes on until it is passed.
            dataStream.skipBytes(dataStream.readInt());
        }
    }

    //--------------------------------------------------------------------------------

    private static byte[] readByteArray() throws IOException {
        byte[] data;

        System.gc();
        // Reads a length-prefixed byte block from the shared stream, as skipBlocks expects.
        data = new byte[dataStream.readInt()];

        dataStream.readFully(data);

        return data;
    }
}
//--------------------------------------------------------------------------------
