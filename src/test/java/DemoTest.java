import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** The demo (DCHOC-10 link, DCHOC-12 launches, DCHOC-11 seconds of play): its pages, the count in "pc", the locked page. */
public class DemoTest extends Front {
    static final String LINK = "http://buy.example/full";

    static Object trial() throws Exception { return Emu.data()[11]; }

    /** The demo page shown, checked to be page i of the Trial; returns its message. */
    static String page(int i) throws Exception {
        Object page = Emu.get(trial(), "Trial.currentScreen");
        assertSame(((Object[]) Emu.get(trial(), "Trial.screens"))[i], page);
        return items(page).get(1);
    }

    static int[] keys(Object menu) throws Exception { return new int[] {(Integer) Emu.get(menu, "Menu.leftKey"), (Integer) Emu.get(menu, "Menu.rightKey")}; }

    @Test
    public void launchesAreCountedAndThePlayPastTheLimitIsLocked() throws Exception {
        String[] demo = {"DCHOC-10: " + LINK, "DCHOC-12: 2"};
        Emu.start(demo);
        Emu.at(8);
        Emu.key(Emu.FIRE);
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT, Emu.FIRE, Emu.FIRE);
        Emu.at(21); // the info page
        assertArrayEquals(new byte[] {1}, record("pc"));
        assertTrue(page(0), page(0).endsWith("Plays left: 2"));
        Emu.key(Emu.SOFT_LEFT); // Continue
        Emu.at(0);
        assertEquals("Get the full game", items(shown()).get(0));
        choose(0); // buy: the final page
        Emu.at(23);
        assertEquals(text(65555), page(2));
        assertArrayEquals(new int[] {24, 5}, keys(Emu.get(trial(), "Trial.currentScreen")));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(0);

        Emu.restart(demo);
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT, Emu.FIRE, Emu.FIRE);
        Emu.at(21);
        assertArrayEquals(new byte[] {2}, record("pc"));
        assertTrue(page(0), page(0).endsWith("Plays left: 1"));

        Emu.restart(demo);
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT, Emu.FIRE, Emu.FIRE);
        Emu.at(21);
        assertArrayEquals(new byte[] {3}, record("pc"));
        assertEquals(text(65551) + "\\n" + text(65554), page(1)); // locked
        assertArrayEquals(new int[] {24, 6}, keys(Emu.get(trial(), "Trial.currentScreen")));
        Emu.key(Emu.SOFT_LEFT); // buy: opens the link and ends
        assertEquals(Arrays.asList(LINK), Emu.urls);
        Emu.until(100, Emu::exited);

        Emu.restart(demo);
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT, Emu.FIRE, Emu.FIRE);
        Emu.at(21);
        page(1);
        Emu.key(Emu.SOFT_RIGHT); // exit
        Emu.until(100, Emu::exited);
        assertTrue(Emu.urls.isEmpty());
    }

    @Test
    public void playTimeLimitLocksTheDemo() throws Exception {
        menu("DCHOC-10: nolink", "DCHOC-11: 2");
        Object before = Emu.get(trial(), "Trial.lockedTimer");
        Emu.waitFrames(100);
        assertEquals(before, Emu.get(trial(), "Trial.lockedTimer")); // time in the menus does not count
        kitchen();
        Emu.at(22); // event 0 while playing
        assertTrue(2000 < (Integer) Emu.get(trial(), "Trial.lockedTimer"));
        assertEquals(1, Emu.get(trial(), "Trial.state"));
        assertEquals(text(65552) + "\\n" + text(65556), page(1));
        assertArrayEquals(new int[] {-1, 6}, keys(Emu.get(trial(), "Trial.currentScreen"))); // no link: exit only
        Emu.key(Emu.SOFT_RIGHT);
        Emu.until(100, Emu::exited);
    }
}
