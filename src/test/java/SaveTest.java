/*
 * Plays the game through GameHarness and checks its private fields, read by name, for completing
 * level 1, the progress kept after a restart, the saved sound setting and how walking responds to
 * tapped and held keys. Each test starts its own harness at the main menu, and the @After method
 * stops it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 6, 13 and 14: completing a level, saved progress after a restart, sound and its toggle. */
public class SaveTest {
    /**
     * Set by each test and stopped after it.
     */
    private GameHarness game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void completedLevelSurvivesRestart() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(1);
        // Eight skulls on the hero's row and one above its end.
        game.walk(GameHarness.RIGHT, 8);
        // Tile (5, 0) must read 54 while one goal is still missing and 53 once all nine are
        // placed.
        assertEquals(8, game.intOf("placedGoals"));
        assertEquals(54, game.tile(5, 0));
        game.walk(GameHarness.UP, 1);
        assertEquals(9, game.intOf("placedGoals"));
        assertEquals("the exit opens", 53, game.tile(5, 0));
        // These two legs lead to the exit, and the last UP press takes the hero through it.
        game.walk(GameHarness.LEFT, 4);
        game.walk(GameHarness.UP, 4);
        game.press(GameHarness.UP);
        // waitFor polls until the condition holds, and the headline sits in the results text at
        // row 1.
        game.waitFor("the results", () -> game.intOf("pendingState") == 10 && game.intOf("textLineCount") > 0);
        assertEquals("Level complete!", new String(((char[][]) game.get("textLines"))[1]));
        game.waitFor("the hub", () -> game.intOf("currentLevel") == 0 && game.intOf("gameState") == 6);
        // Back below door 1.
        assertEquals(2, game.heroX());
        assertEquals(3, game.heroY());
        // The best time for level 1 must be set now and must come back unchanged after the
        // restart.
        int best = ((int[]) game.get("bestTimes"))[1];
        assertTrue(best > 0);

        game.restart();
        // With progress saved, Continue now comes first, so SELECT on the default item resumes
        // below door 1.
        assertArrayEquals(new String[]{"Continue", "New game"}, (String[]) game.get(game.get("menu"), "items"));
        assertEquals(9, game.intOf("totalScore"));
        assertEquals(best, ((int[]) game.get("bestTimes"))[1]);
        game.press(GameHarness.SELECT);
        game.waitFor("the hub", () -> game.intOf("gameState") == 6);
        assertEquals(2, game.heroX());
        assertEquals(3, game.heroY());
    }

    @Test
    public void soundPlaysAndItsToggleIsSaved() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(1);
        game.walk(GameHarness.RIGHT, 1);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMenu("the pause menu", 1);
        assertArrayEquals(new String[]{"Restart level", "Back to the map", "Sound: on", "Main menu"},
                (String[]) game.get(game.get("menu"), "items"));
        // Two DOWN presses move from "Restart level" to the sound item, and selecting it turns
        // sound off.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        game.waitFor("play", () -> game.intOf("gameState") == 6);
        assertFalse((Boolean) game.get("soundEnabled"));

        game.restart();
        assertFalse((Boolean) game.get("soundEnabled"));
    }

    @Test
    public void tapWalksOneTileAndHeldKeyKeepsWalking() throws Exception {
        game = new GameHarness().toMenu();
        game.enter(1);
        game.press(GameHarness.UP);
        // After a single tap and 1.5 s the hero is exactly one row up, which shows a tap does not
        // repeat.
        Thread.sleep(1500);
        assertEquals(5, game.heroY());
        // Holding for 1.3 s must carry the hero at least two rows further, to row 3 or above.
        game.hold(GameHarness.UP, 1300);
        Thread.sleep(800);
        assertTrue(game.heroY() <= 3);
    }
}
