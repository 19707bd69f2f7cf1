/*
 * Saves a score of 9 and restarts, so the game starts with progress. It then picks the second
 * main-menu item twice. Answering No keeps the score; answering Yes resets score and level, shows
 * a two-page story and then plays in the hub.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 3: a new game over progress asks first; Yes plays the intro script in the hub. */
public class NewGameTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void newGameAsksThenPlaysIntro() throws Exception {
        game = new GameHarness().toMenu();
        game.set("totalScore", 9);
        game.call("saveSettings");
        game.restart();

        // DOWN then SELECT picks the second item of the main menu.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        game.awaitMenu("the question", 3);
        assertEquals("No is preselected", 1, game.intOf(game.get("menu"), "selected"));
        game.press(GameHarness.SELECT);
        game.awaitMenu("the main menu", 0);
        assertEquals(9, game.intOf("totalScore"));

        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        game.awaitMenu("the question", 3);
        // UP moves the choice from No at index 1 to Yes at index 0.
        game.press(GameHarness.UP);
        game.press(GameHarness.SELECT);
        game.waitFor("the story", () -> game.intOf("gameState") == 66 && game.intOf("dialogKind") == 2);
        assertEquals(0, game.intOf("totalScore"));
        assertEquals(0, game.intOf("currentLevel"));
        assertEquals("More", game.get("softKeyRight"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals("Back", game.get("softKeyRight"));
        game.press(GameHarness.SOFT_RIGHT);
        game.idle();
        // The script ends by walking the hero two tiles down from his start.
        assertEquals(8, game.intOf(game.hero(), "tileX"));
        assertEquals(8, game.intOf(game.hero(), "tileY"));
    }
}
