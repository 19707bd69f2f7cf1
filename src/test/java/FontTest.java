/*
 * Checks Font in the running game. wrapText is tested against stringWidth on mixed text, a dialog
 * page drawn twice must still start at the left edge, and a 40-line dialog must take the expected
 * number of More presses. Methods and fields are reached by reflection, because the game classes
 * come from the MIDlet's class loader.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Job 15: the font wraps text for WrappedText, and long texts page with More. */
public class FontTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void wrapKeepsWidthBreaksAndCommands() throws Exception {
        game = new GameHarness().toMenu();
        Object font = game.get("font");
        Method wrap = font.getClass().getMethod("wrapText", String.class, int.class);
        Method width = font.getClass().getMethod("stringWidth", String.class);
        String text = "one two three four five six seven eight nine ten\n\\i073 stays whole however long it is\nabcdefghijklmnopqrstuvwxyz";
        // At width 50 every ordinary line must measure at most 50, while the command line stays
        // whole however wide it is.
        String[] lines = (String[]) wrap.invoke(font, text, 50);
        boolean sawCommand = false;
        for (String line : lines) {
            if (line.startsWith("\\")) {
                assertEquals("\\i073 stays whole however long it is", line);
                sawCommand = true;
                continue;
            }
            assertTrue(line + " fits", (Integer) width.invoke(font, line) <= 50);
        }
        assertTrue(sawCommand);
        // The line break splits the text there: the command follows "ten" directly.
        int command = java.util.Arrays.asList(lines).indexOf("\\i073 stays whole however long it is");
        assertTrue(lines[command - 1].endsWith("ten"));
        // Joining the lines before the command with single spaces gives back the first paragraph.
        // So breaks fell only on single spaces and no word was lost.
        assertEquals("one two three four five six seven eight nine ten",
                String.join(" ", java.util.Arrays.copyOfRange(lines, 0, command)));
        // Joining the remaining lines with nothing gives back the alphabet. So the over-long word
        // was cut at the edge, with no character dropped or repeated.
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", java.util.Arrays.copyOfRange(lines, command + 1, lines.length)));
    }

    @Test
    public void eachDrawStartsLeftAligned() throws Exception {
        game = new GameHarness().toMenu();
        ((String[]) game.get("textTable"))[32] = "ab\n\\r\ncd";
        game.call("showDialog", 2, false, 0);
        Object panel = game.get("messagePanel");
        // Each repaint draws the page again; the first draw ends right-aligned.
        Method draw = panel.getClass().getMethod("draw", javax.microedition.lcdui.Graphics.class, int.class, int.class);
        javax.microedition.lcdui.Image image = null;
        for (int repaint = 0; repaint < 2; repaint++) {
            // Each draw gets a fresh 168 by 10 image, and only the second one is examined. Its top
            // rows hold the first line of the page.
            image = javax.microedition.lcdui.Image.createImage(168, 10);
            draw.invoke(panel, image.getGraphics(), 0, 0);
        }
        int[] rgb = new int[168 * 10];
        image.getRGB(rgb, 0, 168, 0, 0, 168, 10);
        int left = 168;
        for (int i = 0; i < rgb.length; i++) {
            // Any pixel that is not white counts as drawn; the smallest column among them is where
            // "ab" begins.
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                left = Math.min(left, i % 168);
            }
        }
        assertTrue("\"ab\" starts at the left, not at " + left, left < 20);
    }

    @Test
    public void longTextPagesWithMore() throws Exception {
        game = new GameHarness().toMenu();
        StringBuilder text = new StringBuilder("line 0");
        for (int i = 1; i < 40; i++) {
            text.append("\nline ").append(i);
        }
        ((String[]) game.get("textTable"))[32] = text.toString();
        game.call("showDialog", 2, false, 0);
        Object panel = game.get("messagePanel");
        int lineHeight = game.intOf(game.get("font"), "lineHeight");
        int pages = game.intOf(panel, "pageCount");
        // With lineHeight 11, perPage is 191 / 12 = 15, so 40 lines fill 3 pages. pageCount, the
        // index of the last page, is then 2.
        int perPage = 191 / (lineHeight + 1);
        assertEquals((40 + perPage - 1) / perPage - 1, pages);
        for (int page = 0; page < pages; page++) {
            assertEquals("More", game.get("softKeyRight"));
            assertEquals("Skip", game.get("softKeyLeft"));
            game.press(GameHarness.SOFT_RIGHT);
            // Each More press moves scroll on by one page index.
            assertEquals(page + 1, game.intOf(panel, "scroll"));
        }
        assertEquals("Back", game.get("softKeyRight"));
        game.press(GameHarness.SOFT_RIGHT);
        // The game returns to state 2, the state awaitMenu checks for any menu.
        game.waitFor("the menu again", () -> game.intOf("gameState") == 2);
    }
}
