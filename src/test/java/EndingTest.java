/*
 * Plays the last level from start to finish through GameHarness. It saves progress with nine level
 * times and 81 skulls, then restarts so the game loads that record. It continues into the hub,
 * enters level 10 and reaches its exit. Then it checks the score, the closing message that fills
 * the screen and its paging, the return to the main menu, and that playing again afterwards shows
 * the same message.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 16: with 81 skulls saved, completing level 10 plays the ending and finishes the hub. */
public class EndingTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void lastLevelPlaysTheEnding() throws Exception {
        game = new GameHarness().toMenu();
        // The field holds the game's own array, so writing entries into it changes the game's
        // state directly.
        int[] best = (int[]) game.get("bestTimes");
        for (int level = 1; level <= 9; level++) {
            best[level] = 60;
        }
        game.set("totalScore", 81);
        game.set("previousLevel", 9);
        game.call("saveSettings");
        // A restart keeps the memory record store, so the settings saved just above are what the
        // new start loads.
        game.restart();
        game.press(GameHarness.SELECT);
        game.waitFor("the hub", () -> game.intOf("gameState") == 6 && game.intOf("currentLevel") == 0);
        assertEquals("below door 9", 11, game.heroX());
        assertEquals(13, game.heroY());
        // Three steps right from below door 9, then UP, enters level 10.
        game.walk(GameHarness.RIGHT, 3);
        game.press(GameHarness.UP);
        game.waitFor("level 10", () -> game.intOf("currentLevel") == 10 && game.intOf("gameState") == 6);
        game.idle();
        game.place(14, 1);
        game.press(GameHarness.UP);
        game.waitFor("the small count dialog", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 1);
        game.press(GameHarness.SOFT_RIGHT);
        game.idle();
        game.place(1, 12);

        game.walk(GameHarness.RIGHT, 9);
        game.idle();
        assertEquals(53, game.tile(14, 0));
        game.walk(GameHarness.RIGHT, 4);
        game.walk(GameHarness.UP, 11);
        game.press(GameHarness.UP);

        game.waitFor("the closing message", () -> game.intOf("gameState") == 66 && game.intOf("previousState") == 14);
        // 81 skulls before the exit and 91 after it.
        assertEquals(91, game.intOf("totalScore"));
        assertEquals("the message fills the screen", 0, game.intOf("panelY"));
        // Pages through the message; only its last page offers Back.
        while (!"Back".equals(game.get("softKeyRight"))) {
            game.press(GameHarness.SOFT_RIGHT);
        }
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMenu("the main menu", 0);

        // SELECT on the main menu enters play again, where the later tile checks run.
        game.press(GameHarness.SELECT);
        game.idle();
        assertEquals(52, game.tile(16, 4));
        assertEquals(48, game.tile(17, 5));
        assertEquals(1, game.tile(15, 26));
        game.place(16, 5);
        game.press(GameHarness.UP);
        game.waitFor("the closing message again", () -> game.intOf("gameState") == 66 && game.intOf("previousState") == 14);
    }
}
