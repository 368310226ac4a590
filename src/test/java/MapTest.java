import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.After;
import org.junit.Test;

/** The map's job: moving between levels and months, playing, a won level saved in Choco. */
public class MapTest {
    @After
    public void tearDown() throws Exception { Emu.stop(); }

    static int level() throws Exception { return Kit.i(Kit.map(), "currentLevel"); }
    static int month() throws Exception { return Kit.i(Kit.map(), "currentWorld"); }

    static void keyIdle(int... keys) throws Exception {
        for (int k : keys) { Emu.key(k); Kit.until(300, "map idle", Kit::mapIdle); }
    }

    @Test
    public void movesBetweenLevelsAndMonths() throws Exception {
        Front.menu("DCHOC-16: 1");
        Kit.secret();
        Kit.toMap();
        keyIdle('6', '8'); // only level 0 is open: right and next month stay
        assertEquals(0, level());
        assertEquals(0, month());
        keyIdle(Kit.SECRET_MAP, '6', '6', '6');
        assertEquals(3, level());
        keyIdle('6'); // right off the month's last level: the next month
        assertEquals(1, month());
        assertEquals(4, level());
        keyIdle('8'); // next month, its first level
        assertEquals(2, month());
        assertEquals(8, level());
        keyIdle('2', '4'); // previous month, then left into month 0's last level
        assertEquals(0, month());
        assertEquals(3, level());
    }

    @Test
    public void playsAnOpenLevel() throws Exception {
        Front.menu();
        Kit.toMap();
        Emu.key(Emu.SOFT_LEFT); // "Play"
        assertEquals("PizzaScreen", Kit.running().getClass().getName());
        assertEquals(0, Kit.args()[5]);
        assertEquals(0, Kit.args()[7]);
    }

    @Test
    public void savesAWonLevelsBestAndTheNextLevel() throws Exception {
        Front.menu();
        Kit.toMap();
        DataInputStream in = Kit.choco(); // the first visit opened level 0
        assertEquals(0, in.readInt());
        assertEquals(-1, in.readInt());
        Object pz = Kit.play();
        // level 0 won with 160 (goal 80, expert 156), ended as the game ends a level
        KitchenTest.toWait(7);
        Kit.inv(pz, "addCash", 160);
        Kit.ff(500);
        Kit.inv(pz, "endLevel");
        Kit.ff(1100);
        Kit.keys(Emu.FIRE);
        Kit.until(600, "map", () -> Kit.node() == 29);
        assertEquals(1, Kit.i(Kit.map(), "highlightType")); // silver, then gold
        Kit.until(300, "gold", () -> Kit.i(Kit.map(), "highlightType") == 2);
        Kit.idleMap();
        assertEquals(1, level());
        in = Kit.choco();
        assertEquals(160, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(-1, in.readInt());
        Emu.restart();
        Front.toMenu();
        Kit.toMap();
        assertEquals(1, level());
        int[] stars = Kit.stars();
        assertEquals(160, stars[0]);
        assertEquals(0, stars[1]);
        assertEquals(-1, stars[2]);
    }
}
