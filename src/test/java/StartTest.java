import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenu() throws Exception {
        GameHarness g = new GameHarness().toMenu();
        String[] items = (String[]) g.get(g.get("menu"), "items");
        assertArrayEquals(new String[]{"New game"}, items);
    }
}
