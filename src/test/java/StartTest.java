/*
 * Starts the game through GameHarness and checks that it reaches the main menu, whose right soft
 * key asks whether to exit. The first choice of that question returns to the menu, and the second
 * ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 2: the start reaches the main menu, and its right soft key leads to Exit. */
public class StartTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        game = new GameHarness().toMenu();
        // No progress yet, so Continue is left out.
        assertArrayEquals(new String[]{"New game"}, (String[]) game.get(game.get("menu"), "items"));
        assertEquals("Exit", game.get("softKeyRight"));
    }

    @Test
    public void exitQuestionReturnsOrEnds() throws Exception {
        game = new GameHarness().toMenu();
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMenu("the exit question", 2);
        assertArrayEquals(new String[]{"Main menu", "Exit"}, (String[]) game.get(game.get("menu"), "items"));
        game.press(GameHarness.SELECT);
        game.awaitMenu("the main menu", 0);

        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMenu("the exit question", 2);
        game.press(GameHarness.DOWN);
        // Both are read before choosing Exit, so the ended instance can still be checked for
        // stopRequested afterwards.
        Object instance = game.get("instance");
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        game.press(GameHarness.SELECT);
        // The host hands the screen back to its launcher once the MIDlet says it is destroyed.
        game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue((Boolean) game.get(instance, "stopRequested"));
    }
}
