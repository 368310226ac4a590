import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Story and tip sequences on node 30: the intro before the first play, tips after a level. */
public class StoryTest {
    @After
    public void tearDown() throws Exception { Emu.stop(); }

    static Object story() throws Exception { return Kit.data()[16]; }

    /** Nodes passed through until the map is reached. */
    static String nodesToMap() throws Exception {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 600 && Kit.node() != 29; i++) {
            if (seen.indexOf(" " + Kit.node() + " ") < 0) seen.append(' ').append(Kit.node()).append(' ');
            Emu.waitFrames(1);
        }
        return seen.toString();
    }

    @Test
    public void showsTheIntroBeforeTheFirstPlayOnly() throws Exception {
        Front.menu();
        Emu.key(Emu.FIRE); // Play
        Emu.at(30);
        assertEquals(0, Kit.i(story(), "rowIndex")); // row -1: the picture strip
        Emu.key(Emu.FIRE); // while the strip moves to its first picture: no text is skipped
        assertEquals(0, Kit.i(story(), "pageIndex"));
        for (int page = 1; page <= 6; page++) { // six pictures, each with its text, FIRE at each stop for the next
            Kit.until(300, "stop " + page, () -> !(Boolean) Kit.f(story(), "stripMoving"));
            Emu.key(Emu.FIRE);
            int p = page;
            Kit.until(100, "page " + page, () -> Kit.i(story(), "pageIndex") == p);
        }
        Kit.idleMap();
        Emu.key(Emu.SOFT_RIGHT); // back to the main menu
        Emu.at(0);
        Emu.key(Emu.FIRE);
        assertFalse(nodesToMap().contains(" 30 "));
    }

    @Test
    public void showsTipsAfterALevelThatHasThem() throws Exception {
        Kit.level(4); // level type 3: tip row {3, 4, 280, 4, 281}
        KitchenTest.closeMessages(true);
        Emu.key('9'); // the secret ends the level at the expert score
        Kit.ff(1100);
        Kit.keys(Emu.FIRE);
        Emu.at(30);
        assertEquals(3, ((int[][]) Emu.get("GameConstants.STORY_TABLE"))[Kit.i(story(), "rowIndex")][0]);
        assertEquals(1, Kit.i(story(), "stageIndex"));
        Emu.key(Emu.FIRE);
        Kit.until(300, "second tip", () -> Kit.i(story(), "stageIndex") == 3);
        Emu.key(Emu.FIRE);
        Kit.idleMap();
        Kit.goLevel(5); // level type 4 has no tips
        Kit.play();
        KitchenTest.closeMessages(true);
        Emu.key('9');
        Kit.ff(1100);
        Kit.keys(Emu.FIRE);
        assertFalse(nodesToMap().contains(" 30 "));
    }
}
