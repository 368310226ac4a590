import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The bonus level's jobs: the match-3 board of level 1000 (map index 3), played by keys. */
public class BonusTest {
    static final int BONUS = 3, IDLE = 2, SELECTED = 3, CHALLENGE = 9, COMPLETE = 11;

    @After
    public void tearDown() throws Exception { Emu.stop(); }

    static Object cfg() throws Exception { return Kit.screen(); }
    static int state() throws Exception { return Kit.i("state"); }
    static int cell(Object gem) throws Exception { return Kit.i(gem, "index"); }
    static int[] tiles() throws Exception { return (int[]) Kit.f(cfg(), "cellStates"); }

    static int cleared() throws Exception {
        int n = 0;
        for (int t : tiles()) if (t != 0) n++;
        return n;
    }

    /** Runs game time, closing each tip popup with FIRE, until the board waits for a move or shows its end. */
    static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            Kit.ff(300);
            if (state() == COMPLETE || state() == CHALLENGE) return;
            if (Kit.f(cfg(), "popup") != null) Kit.keys(Emu.FIRE);
            else if (state() == IDLE && Kit.f(cfg(), "tipQueue").toString().equals("[]")) return;
        }
        fail("board not settled, state " + state());
    }

    /** Moves the cursor by arrow keys to cell c (a tip popup that opens meanwhile is closed first). */
    static void cursorTo(int c) throws Exception {
        for (int i = 0, at; i < 40 && (at = Kit.i("cursor")) != c; i++)
            Kit.keys(Kit.f(cfg(), "popup") != null ? Emu.FIRE : at / 8 < c / 8 ? '8' : at / 8 > c / 8 ? '2' : at % 8 < c % 8 ? '6' : '4');
        assertEquals(c, Kit.i("cursor"));
    }

    /** Picks the gem at a, then moves to its neighbour b: the swap. */
    static void swap(int a, int b) throws Exception {
        cursorTo(a);
        closeTips();
        Kit.keys(Emu.FIRE);
        closeTips();
        assertEquals(SELECTED, state());
        Kit.keys(b == a + 1 ? '6' : b == a - 1 ? '4' : b > a ? '8' : '2');
    }

    /** Closes tip popups shown or queued. */
    static void closeTips() throws Exception {
        for (int i = 0; i < 10 && Kit.f(cfg(), "popup") != null || !Kit.f(cfg(), "tipQueue").toString().equals("[]"); i++) {
            Kit.ff(300);
            if (Kit.f(cfg(), "popup") != null) Kit.keys(Emu.FIRE);
        }
    }

    /** Runs game time, closing the tips that stop the clock, until its 15 s hint has come; closes that too, so
     *  that it opens at no later pick. */
    static void hintCome() throws Exception {
        boolean[] shown = (boolean[]) Emu.get("Config.tipShown");
        for (int i = 0; i < 100 && !Kit.run(300, () -> shown[7]); i++) if (Kit.f(cfg(), "popup") != null) Kit.keys(Emu.FIRE);
        assertTrue("the 15 s hint", shown[7]);
        closeTips();
    }

    /** The bonus level opened, the board dealt and the first tips closed. */
    static Object open() throws Exception {
        Kit.level(BONUS);
        assertEquals("Config", cfg().getClass().getName());
        settle();
        return cfg();
    }

    /** The guided first move: the two gems the game points out, swapped. */
    static void guidedMove() throws Exception {
        swap(cell(Kit.f(cfg(), "firstGem")), cell(Kit.f(cfg(), "secondGem")));
        settle();
    }

    /** A free pick and its cancel: the clock starts with the player's first own move. */
    static void startClock() throws Exception {
        cursorTo(0);
        closeTips();
        Kit.keys(Emu.FIRE);
        closeTips();
        Kit.keys(Emu.FIRE);
        assertTrue((Boolean) Kit.f(cfg(), "playerMoved"));
    }

    @Test
    public void swapsPiecesIntoAMatchAndClearsTheirTiles() throws Exception {
        open();
        assertTrue((Boolean) Kit.f(cfg(), "guidedMove"));
        assertEquals(0, cleared());
        guidedMove();
        assertEquals(IDLE, state());
        assertTrue((Boolean) Emu.get("Config.tutorialDone"));
        assertTrue("at least the run of 3 cleared", cleared() >= 3);
        for (int t : tiles()) assertTrue(t == 0 || t == 2); // removed gems leave cleared (2) floor
        int[] board = (int[]) Kit.f(cfg(), "board");
        for (int b : board) assertTrue(b >= 0 && b < 4); // refilled with the level's 4 types
        assertEquals(0, Kit.inv(cfg(), "findMatches", board, null)); // no run left standing
    }

    @Test
    public void specialPiecesComeFromLongRunsAndClear() throws Exception {
        open();
        guidedMove();
        // row 7 made x x y x z and the gem above y an x: the swap makes a run of 4, which leaves a special piece
        int x = 0, y = 1, z = 2;
        int[] cells = {56, 57, 58, 59, 60, 50}, slots = {x, x, y, x, z, x};
        for (int i = 0; i < cells.length; i++) Kit.set(Kit.inv(cfg(), "cellAt", cells[i]), "slot", slots[i]);
        swap(50, 58);
        settle();
        int special = cell(Kit.f(cfg(), "firstGem")); // the first special piece: the refill may make more
        int[] board = (int[]) Kit.f(cfg(), "board");
        assertTrue("a special piece", special >= 56);
        assertEquals(9, board[special]); // WEIGHT_TABLE[0]: always the random-tile piece
        assertTrue((Boolean) Kit.f(cfg(), "highlightGem")); // the first one must be picked now
        hintCome();
        int before = cleared();
        cursorTo(special);
        closeTips();
        Kit.keys(Emu.FIRE);
        settle();
        assertTrue(cleared() >= before + 1); // its own tile and one random uncleared tile
        // a row piece clears its whole row
        Kit.set(Kit.inv(cfg(), "cellAt", 27), "slot", 6);
        Kit.ff(100);
        cursorTo(27);
        closeTips();
        Kit.keys(Emu.FIRE);
        settle();
        for (int c = 24; c < 32; c++) assertNotEquals("row 3 cleared, cell " + c, 0, tiles()[c]);
    }

    @Test
    public void timeRunsOutAndOffersARetry() throws Exception {
        open();
        guidedMove();
        startClock();
        int before = Kit.i("timeLeft");
        Kit.ff(1000);
        assertTrue(Kit.i("timeLeft") < before);
        for (int i = 0; i < 100 && state() != CHALLENGE; i++) { // 250 s, closing the warning tip
            Kit.ff(5000);
            if (Kit.f(cfg(), "popup") != null && state() != CHALLENGE) Kit.keys(Emu.FIRE);
        }
        assertEquals(CHALLENGE, state());
        Object first = cfg();
        Kit.ff(500);
        Emu.key(Emu.FIRE); // "try again?"
        assertNotSame(first, Kit.running());
        assertEquals(0, cleared());
    }

    /** The secret's key 9 marks every tile cleared: the board is done. */
    static void clearBoard() throws Exception {
        closeTips();
        Kit.keys('9');
        settle();
        assertEquals(COMPLETE, state());
    }

    @Test
    public void aClearedBoardGivesItsResult() throws Exception {
        open();
        guidedMove();
        startClock();
        for (int i = 0; i < 100 && Kit.i("timeLeft") >= 60000; i++) { // below SPEED_TABLE[0] = 60 s left
            Kit.ff(5000);
            if (Kit.f(cfg(), "popup") != null) Kit.keys(Emu.FIRE);
        }
        clearBoard();
        assertEquals(1, (int) (Integer) Kit.inv(cfg(), "getResult")); // silver
        Kit.ff(500);
        Kit.keys(Emu.FIRE);
        Kit.idleMap();
        assertEquals(1, Kit.stars()[BONUS]);
        Kit.play(); // again, cleared at once: gold
        settle();
        clearBoard();
        assertEquals(2, (int) (Integer) Kit.inv(cfg(), "getResult"));
        Kit.ff(500);
        Kit.keys(Emu.FIRE);
        Kit.idleMap();
        assertEquals(2, Kit.stars()[BONUS]);
    }
}
