/*
 * Plays single levels through GameHarness and checks the outcome in GameCanvas's statics: hero
 * tiles, camera position, map tiles, sprites, dialogs, menus and the loop thread. Most tests enter
 * a level straight from the main menu, walk with single taps, and wait on conditions instead of
 * fixed delays. A test that needs several levels stops its harness and builds a new one, so each
 * level starts from fresh static state. dialogText joins the panel's wrapped lines, so a message
 * compares as one string.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 to 12: walking, doors, blocks and floor, switches, warps, enemies, pickups, menus. */
public class PlayTest {
    /**
     * Digit keys are sent as their character codes, which InputHandler turns into game codes 3 and
     * 5.
     */
    private static final int KEY_3 = '3', KEY_5 = '5';
    private GameHarness game;

    @After
    public void stop() throws Exception {
        // Stops whichever harness is current, including one built partway through a test.
        game.stop();
    }

    private String dialogText() throws Exception {
        return String.join(" ", (String[]) game.get(game.get("messagePanel"), "lines"));
    }

    private void closeDialog() throws Exception {
        game.press(GameHarness.SOFT_RIGHT);
        // SOFT_RIGHT closes a one-page dialog; state 6 is the same state idle waits for.
        game.waitFor("play", () -> game.intOf("gameState") == 6);
    }

    private Object spriteAt(int x, int y) throws Exception {
        // Returns null when no sprite stands on the tile, which the assertNull checks use.
        return game.call("findSpriteAtPos", x, y);
    }

    /** Waits until the level has started again, with the hero back on his first tile. */
    private void awaitRestart(int x, int y) throws Exception {
        // Both the first tile and hero state 0 must hold; idle then waits for any pending script
        // to finish.
        game.waitFor("the restart", () -> game.intOf("gameState") == 6 && game.heroX() == x && game.heroY() == y
                && game.intOf(game.hero(), "state") == 0);
        game.idle();
    }

    @Test
    public void walkingWallsCameraAndSign() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(0);
        assertEquals(8, game.heroX());
        assertEquals(6, game.heroY());
        game.walk(GameHarness.DOWN, 4);
        // 10 * 24 - 12 - 92 = 136, with the hero on row 10 after four steps down from row 6.
        assertEquals("the camera follows", 10 * 24 - 12 - 92, game.intOf("cameraY"));
        game.walk(GameHarness.LEFT, 7);
        game.press(GameHarness.LEFT);
        // One more LEFT into the wall; half a second later x must still be 1.
        Thread.sleep(500);
        assertEquals("the wall blocks", 1, game.heroX());
        game.walk(GameHarness.RIGHT, 2);
        game.press(GameHarness.UP);
        game.waitFor("the sign", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 0);
        assertTrue(dialogText().startsWith("Walk up into a door to enter its level."));
        // The hero is still on row 10, so pressing UP against the sign did not move him.
        assertEquals(10, game.heroY());
    }

    @Test
    public void lockedAndOpenDoors() throws Exception {
        game = new GameHarness().toMenu();
        // The score is set before entering, so door 2 shows spriteIndex 0, door 3 shows 1, and
        // door 3's dialog counts the skulls still missing.
        game.set("totalScore", 9);
        game.enter(0);
        assertEquals("door 2 is open", 0, game.intOf(game.call("findSpriteByType", 11, 2), "spriteIndex"));
        assertEquals("door 3 is shut", 1, game.intOf(game.call("findSpriteByType", 11, 3), "spriteIndex"));
        game.walk(GameHarness.UP, 3);
        game.press(GameHarness.UP);
        game.waitFor("the count", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 1);
        assertEquals("9 more skulls are needed to open this.", dialogText());
        closeDialog();
        // Three steps left bring the hero below door 2, where UP enters level 2.
        game.walk(GameHarness.LEFT, 3);
        game.press(GameHarness.UP);
        game.waitFor("level 2", () -> game.intOf("currentLevel") == 2 && game.intOf("gameState") == 6);
    }

    @Test
    public void blockFillsHoleAndHeroFalls() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(2);
        game.walk(GameHarness.UP, 3);
        game.waitFor("the hole filled", () -> game.tile(4, 3) == 16);
        assertEquals("the block is gone", 1, game.intOf("pushCount"));
        game.walk(GameHarness.RIGHT, 1);
        game.press(GameHarness.UP);
        game.waitFor("the fall", () -> game.intOf(game.hero(), "state") == 9);
        awaitRestart(4, 7);
        // After the restart, tile (4, 3) reads 20 again.
        assertEquals(20, game.tile(4, 3));
    }

    @Test
    public void floorCrumblesAndBurns() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(3);
        game.walk(GameHarness.UP, 3);
        game.walk(GameHarness.RIGHT, 3);
        // Tile (3, 4) reads 19 after the first pass and 20 after stepping off. The next step onto
        // it drops the hero (state 9), and the restart sets the tile back to 18.
        assertEquals(19, game.tile(3, 4));
        game.walk(GameHarness.LEFT, 2);
        assertEquals(20, game.tile(3, 4));
        game.press(GameHarness.RIGHT);
        game.waitFor("the fall", () -> game.intOf(game.hero(), "state") == 9);
        awaitRestart(1, 7);
        assertEquals(18, game.tile(3, 4));

        game.walk(GameHarness.RIGHT, 1);
        game.walk(GameHarness.UP, 4);
        game.press(GameHarness.UP);
        game.waitFor("the burn", () -> game.intOf(game.hero(), "state") == 5);
        awaitRestart(1, 7);
    }

    @Test
    public void switchesOfEachModeAndUndo() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(4);
        game.walk(GameHarness.UP, 1);
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertEquals("mode 64 spawns a skull", 9, game.intOf(spriteAt(5, 3), "kind"));
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertNotNull("and keeps it", spriteAt(5, 3));
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertEquals("mode 0 spawns a pickup", 0, game.intOf(spriteAt(4, 4), "kind"));
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertNull("stepping off takes it back", spriteAt(4, 4));
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertEquals("mode 1 sets a tile", 33, game.tile(6, 4));
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertEquals(1, game.tile(6, 4));

        // A target out of sight: the camera pans there, the switch acts, the camera comes back.
        game.walk(GameHarness.UP, 5);
        game.walk(GameHarness.LEFT, 6);
        // Tracks the highest cameraX while the pan script runs; it must reach 11 * 24 - 76 = 188.
        int furthest = 0;
        while (game.intOf("actionTop") >= 0) {
            furthest = Math.max(furthest, game.intOf("cameraX"));
            Thread.sleep(10);
        }
        game.waitFor("the pan back", () -> game.intOf("cameraX") == 0);
        assertEquals(11 * 24 - 76, furthest);
        assertEquals("mode 65 opens the wall", 1, game.tile(11, 7));

        // Placing the hero skips the walk over to the pool switch.
        game.place(13, 2);
        game.walk(GameHarness.RIGHT, 1);
        game.idle();
        assertEquals("mode 2 floods the pool", 16, game.tile(17, 4));
        game.walk(GameHarness.DOWN, 1);
        game.idle();
        assertEquals(15, game.tile(17, 4));
        assertEquals(15, game.tile(15, 3));
    }

    @Test
    public void warpsAndRelinkingSwitch() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(5);
        game.walk(GameHarness.RIGHT, 1);
        game.press(GameHarness.UP);
        game.waitFor("mode 1 to its tile", () -> game.heroX() == 5 && game.heroY() == 3 && game.intOf(game.hero(), "state") == 0);
        game.walk(GameHarness.RIGHT, 3);
        game.press(GameHarness.UP);
        game.waitFor("mode 2 to warp 2 and out", () -> game.heroX() == 4 && game.heroY() == 7 && game.intOf(game.hero(), "state") < 3);

        Object warp2 = game.call("findSpriteByType", 10, 2);
        game.walk(GameHarness.RIGHT, 4);
        game.idle();
        // frameIndex reads 4 while the hero stands on the switch, and 3 again after he steps off.
        assertEquals("mode 3 relinks warp 2", 4, game.intOf(warp2, "frameIndex"));
        game.walk(GameHarness.LEFT, 1);
        game.idle();
        assertEquals(3, game.intOf(warp2, "frameIndex"));

        game.walk(GameHarness.LEFT, 3);
        game.press(GameHarness.UP);
        game.waitFor("mode 0 to warp 3 and out", () -> game.heroX() == 8 && game.heroY() == 3 && game.intOf(game.hero(), "state") < 3);
    }

    @Test
    public void walkersTurnAndKillAndGhostChases() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(6);
        Object[] walkers = (Object[]) game.get("enemySprites");
        // Indexed by kind - 17: kind 17 expects facing 3, 18 expects 2 and 19 expects 1.
        int[] turned = {3, 2, 1};
        for (int i = 0; i < 3; i++) {
            final Object walker = walkers[i];
            final int kind = game.intOf(walker, "kind");
            // Kind 17 turns by 2, 18 by 3 and 19 by 1 from their first facings 1, 3 and 0.
            game.waitFor("walker " + kind + " to turn", () -> game.intOf(walker, "dir") == turned[kind - 17]);
        }
        game.waitFor("a walker to reach the hero", () -> game.intOf(game.hero(), "state") == 5);
        awaitRestart(1, 7);

        // The old harness is stopped so its loop ends, and the new one gives level 7 fresh
        // statics.
        game.stop();
        game = new GameHarness().toMenu();
        game.enter(7);
        Object ghost = game.get("ghost");
        int ghostX = game.intOf(ghost, "tileX");
        game.walk(GameHarness.RIGHT, 3);
        assertTrue("the ghost follows", game.intOf(ghost, "tileX") > ghostX);
        // At most six DOWN presses, half a second apart, stopping as soon as the hero is in state
        // 11.
        for (int i = 0; i < 6 && game.intOf(game.hero(), "state") != 11; i++) {
            game.press(GameHarness.DOWN);
            Thread.sleep(500);
        }
        assertEquals("caught", 11, game.intOf(game.hero(), "state"));
        awaitRestart(5, 2);
    }

    @Test
    public void pickupsChangeTheRules() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(9);
        game.walk(GameHarness.RIGHT, 1);
        // The message stops play mid-step; the step ends once it is closed.
        game.press(GameHarness.RIGHT);
        game.waitFor("the message", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 5);
        assertEquals("Your controls are reversed!", dialogText());
        closeDialog();
        game.waitFor("the step", () -> game.heroX() == 3 && game.intOf(game.hero(), "state") < 3);
        game.walk(GameHarness.LEFT, 1);
        // With the controls reversed, LEFT moved the hero from column 3 to 4.
        assertEquals("left walks right", 4, game.heroX());
        game.press(GameHarness.LEFT);
        game.waitFor("the message", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 6);
        closeDialog();
        game.waitFor("the step", () -> game.heroX() == 5 && game.intOf(game.hero(), "state") < 3);
        game.walk(GameHarness.RIGHT, 1);
        assertEquals(6, game.heroX());
        game.press(GameHarness.RIGHT);
        // After the second message, one RIGHT press carries the hero from column 6 to column 9.
        game.waitFor("speed to carry the hero to the wall", () -> game.heroX() == 9 && game.intOf(game.hero(), "state") < 3);

        game.stop();
        game = new GameHarness().toMenu();
        game.enter(3);
        game.walk(GameHarness.UP, 4);
        // achievements[0] reads 5 after the walk up.
        assertEquals("the shield shows in the bar", 5, ((int[]) game.get("achievements"))[0]);
        game.walk(GameHarness.RIGHT, 1);
        game.walk(GameHarness.UP, 1);
        Thread.sleep(1000);
        // After a second on the tile that reads 2, the hero's state is still below 3.
        assertEquals(2, game.tile(game.heroX(), game.heroY()));
        assertTrue("the shield stops the burn", game.intOf(game.hero(), "state") < 3);

        game.stop();
        game = new GameHarness().toMenu();
        game.enter(8);
        game.walk(GameHarness.RIGHT, 1);
        assertEquals(12, game.tile(2, 7));
        assertEquals(13, game.tile(3, 6));
        game.walk(GameHarness.RIGHT, 1);
        // Tiles 12 and 13 move one column right with each step, and (1, 6) then reads 14.
        assertEquals("light moves with the hero", 12, game.tile(3, 7));
        assertEquals(13, game.tile(4, 6));
        assertEquals(14, game.tile(1, 6));
    }

    @Test
    public void mapPanelAndPauseMenu() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(10);
        game.walk(GameHarness.RIGHT, 9);
        // Nine steps right start a pan, shown by actionTop >= 0; the 5 pressed during it ends the
        // pan.
        assertTrue("the exit is out of sight, so the camera pans there", game.intOf("actionTop") >= 0);
        game.press(KEY_5);
        game.waitFor("the pan to end", () -> game.intOf("actionTop") < 0);
        assertEquals(53, game.tile(14, 0));
        // The 5 that skipped the pan is still queued, and opens the map page once play resumes.
        game.waitFor("the map page", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 4);
        closeDialog();
        game.press(KEY_3);
        // Waits until bounceOffset reaches 44 after the 3 key.
        game.waitFor("the HUD panel", () -> game.intOf("bounceOffset") == 44);

        assertEquals(9, game.intOf("placedGoals"));
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMenu("the pause menu", 1);
        // The first pause item restarts the level, and placedGoals drops from 9 to 0.
        game.press(GameHarness.SELECT);
        awaitRestart(1, 12);
        assertEquals(0, game.intOf("placedGoals"));

        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMenu("the pause menu", 1);
        game.press(GameHarness.DOWN);
        // The second pause item goes back to the hub.
        game.press(GameHarness.SELECT);
        game.waitFor("the hub", () -> game.intOf("currentLevel") == 0 && game.intOf("gameState") == 6);

        // The host pauses the MIDlet and resumes it at once, while the loop is still in its tick.
        Object instance = game.get("instance");
        Thread loop = (Thread) game.get(instance, "thread");
        // After pause and start in quick order, startApp starts a new loop, and the old loop must
        // end within two seconds.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        loop.join(2000);
        assertFalse("only the new loop drives the game", loop.isAlive());

        // hideNotify is called on the instance as the host does when the canvas is hidden; it
        // opens pause menu 1 with two items.
        game.call("hideNotify", instance);
        game.awaitMenu("the pause menu", 1);
        assertArrayEquals(new String[]{"Sound: on", "Main menu"}, (String[]) game.get(game.get("menu"), "items"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        game.awaitMenu("the main menu", 0);
    }

    @Test
    public void onScreenMeasuresTwentyFourPixelTiles() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(1);
        game.place(1, 1);
        game.waitFor("the camera at the top-left", () -> game.intOf("cameraX") == 0 && game.intOf("cameraY") == 0);
        // With the camera at 0, column 6 counts as on screen and column 8, which starts at x = 8 *
        // 24 = 192, does not.
        assertTrue((Boolean) game.call("isOnScreen", 6, 0));
        assertFalse((Boolean) game.call("isOnScreen", 8, 0));
    }
}
