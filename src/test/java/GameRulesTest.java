import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Rules the map, kitchen and bonus jobs rest on: payment, mood, stars, unlock order, matches, refill, level data. */
public class GameRulesTest {
    @After
    public void tearDown() throws Exception { Emu.stop(); }

    static Object item(int type, int weapon, int defense, int uses) throws Exception {
        Object b = Kit.make("Building", type, weapon, defense);
        Kit.inv(b, "setUpgradeLevel", uses);
        return b;
    }

    static int value(Object b) throws Exception { return (Integer) Kit.inv(b, "getValue"); }

    static int cash() throws Exception { Kit.ff(1000); return (Integer) Emu.get("PizzaScreen.cash"); }

    @Test
    public void paysForItemsMoodAndCombos() throws Exception {
        Kit.level(KitchenTest.L16);
        Object pz = Kit.screen();
        int offset = (Integer) Emu.get("Building.level"); // specialty value offset from progress
        assertEquals(10, value(item(2, -1, -1, 0)));
        assertEquals(25, value(item(0, 1, -1, 0))); // oven finish
        assertEquals(30, value(item(0, 1, -1, 1))); // upgraded oven
        assertEquals(20 + offset, value(item(5, -1, -1, 0)));
        assertEquals(45 + offset, value(item(5, -1, 2, 0))); // cutter finish
        assertEquals(50 + offset, value(item(5, -1, 2, 1)));
        // two served orders: serve combo 1 then 2 times the item's value
        Object a = KitchenTest.seat(0, 0, 1, item(0, -1, -1, 0), 3), b = KitchenTest.seat(1, 0, 1, item(3, -1, -1, 0), 3);
        Kit.inv(Kit.f(pz, "firstHand"), "copyFrom", item(0, -1, -1, 0));
        Kit.inv(Kit.f(pz, "secondHand"), "copyFrom", item(3, -1, -1, 0));
        Object empty = Kit.make("Building"), copy = item(1, -1, -1, 0);
        Kit.inv(copy, "copyFrom", empty); // an empty slot copied leaves the copy empty
        assertEquals(false, Kit.inv(copy, "isPlaced"));
        int before = cash();
        Kit.inv(pz, "deliverOrder", 0);
        Kit.inv(pz, "deliverOrder", 1);
        assertEquals(10 + 2 * (20 + offset), cash() - before);
        // payments: combo x (base + mood x (base + value) x 50% / max); type 0 base 10, tier 1 max 140000
        Kit.inv(a, "setState", 1);
        Kit.inv(a, "update", 70000, Kit.f(pz, "playboard")); // half the patience gone
        Kit.inv(a, "setState", 4);
        int ha = Kit.i(a, "patience"), hb = Kit.i(b, "patience"); // no drain while waiting to pay
        assertTrue(ha < 70000 && hb > 130000);
        before = cash();
        Kit.inv(pz, "serveCustomer", 0);
        Kit.inv(pz, "serveCustomer", 1);
        assertEquals(1 * (10 + ha * 20 * 50 / 100 / 140000) + 2 * (10 + hb * (30 + offset) * 50 / 100 / 140000), cash() - before);
    }

    @Test
    public void moodDrainsWhileWaitingOnly() throws Exception {
        Kit.level(KitchenTest.L16);
        Object board = Kit.f(Kit.screen(), "playboard");
        Object u = Kit.make("Unit", 0);
        int[] max = {160000, 140000, 120000}; // CUSTOMER_STATS[0][tier]
        for (int tier = 0; tier < 3; tier++) {
            Kit.inv(u, "init", 0, item(0, -1, -1, 0), 0, tier);
            assertEquals(max[tier], Kit.i(u, "patience"));
        }
        Kit.inv(u, "update", 600, board); // fades in: waits for the menu, patience full
        assertEquals(1, Kit.i(u, "state"));
        assertEquals(120000, Kit.i(u, "patience"));
        Kit.inv(u, "update", 1000, board); // 1 per ms
        assertEquals(119000, Kit.i(u, "patience"));
        Kit.inv(u, "addPatience", 25);
        assertEquals(120000, Kit.i(u, "patience")); // capped
        Kit.inv(u, "setState", 2);
        Kit.inv(u, "update", 3000, board); // reading 3000 ms, then the order
        assertEquals(3, Kit.i(u, "state"));
        Kit.inv(u, "setState", 4);
        Kit.inv(u, "update", 5000, board); // eaten: no drain while waiting to pay
        assertEquals(117000, Kit.i(u, "patience"));
        Kit.set(u, "frozen", true); // tutorial customers
        Kit.inv(u, "setState", 1);
        Kit.inv(u, "update", 5000, board);
        assertEquals(117000, Kit.i(u, "patience"));
        Kit.set(u, "boosted", true);
        assertEquals(60000, (int) (Integer) Kit.inv(u, "getMaxPatience")); // boosted: half the patience
    }

    /** Records v for the map's current level as the game does after a won level, and waits for its animations. */
    static void record(int v) throws Exception {
        Kit.inv(Kit.map(), "recordResult", v);
        Kit.idleMap();
    }

    static int highlights(int v) throws Exception {
        Kit.inv(Kit.map(), "recordResult", v);
        int seen = 0;
        for (int i = 0; i < 300 && !Kit.mapIdle(); i++) { seen |= 1 << Kit.i(Kit.map(), "highlightType") + 1; Emu.waitFrames(1); }
        Kit.idleMap();
        return seen >> 2; // bit 0 silver, bit 1 gold
    }

    @Test
    public void starsFollowTheGoalAndExpertScores() throws Exception {
        Front.menu();
        Kit.toMap();
        assertEquals(1, highlights(100)); // level 0: goal 80 silver, expert 156 not reached
        assertEquals(3, highlights(220)); // level 1: expert 220, silver then gold
        assertEquals(1, highlights(150)); // level 2: goal 150
        assertEquals(3, highlights(2)); // bonus level 3: 2 = gold
        Kit.idleMap();
        for (int k = 0; k < 4; k++) { Emu.key('4'); Kit.idleMap(); }
        assertEquals(0, Kit.i(Kit.map(), "currentLevel"));
        assertEquals(0, highlights(90)); // a worse replay keeps the best
        assertEquals(100, Kit.stars()[0]);
        assertEquals(2, highlights(160)); // gold now
        assertArrayEquals(new int[] {160, 220, 150, 2, 0, -1}, java.util.Arrays.copyOf(Kit.stars(), 6));
        assertEquals(3, Kit.inv(Kit.map(), "countGoldLevels"));
        assertEquals(160 + 220 + 150 + 2, Kit.inv(Kit.map(), "getTotalScore"));
    }

    @Test
    public void levelsOpenInOrderAcrossMonths() throws Exception {
        Front.menu();
        Kit.toMap();
        int[] scores = {80, 100, 150, 1};
        for (int n = 0; n < 4; n++) {
            assertEquals(n, Kit.i(Kit.map(), "currentLevel"));
            assertEquals(-1, Kit.stars()[n + 1]);
            record(scores[n]);
            assertEquals(0, Kit.stars()[n + 1]); // the next level opens, the cursor moves there
        }
        assertEquals(4, Kit.i(Kit.map(), "currentLevel")); // across into month 1
        assertEquals(1, Kit.i(Kit.map(), "currentWorld"));
        assertEquals(-1, Kit.stars()[5]);
        Emu.stop();
        Front.menu("DCHOC-16: 1"); // the last level: no next, the ending message
        Kit.secret();
        Kit.toMap();
        Emu.key(Kit.SECRET_MAP);
        Kit.goLevel(47);
        Kit.inv(Kit.map(), "recordResult", 1000);
        Kit.until(600, "ending message", () -> Kit.f(Kit.map(), "messageBox") != null);
        assertEquals(47, Kit.i(Kit.map(), "currentLevel"));
    }

    /** An 8 x 8 board with no run and no move: (column + 2 row) mod 4. */
    static int[] plain() {
        int[] b = new int[64];
        for (int c = 0; c < 64; c++) b[c] = (c % 8 + 2 * (c / 8)) % 4;
        return b;
    }

    static int runs(int[] b) throws Exception { return (Integer) Kit.inv(Kit.screen(), "findMatches", b, null); }

    @Test
    public void findsRunsOfThreeAndMoves() throws Exception {
        Kit.level(BonusTest.BONUS);
        BonusTest.settle(); // the dealt gems in their cells
        int[] b = plain();
        assertEquals(0, runs(b));
        b[5] = b[6] = b[7] = 4; // at a row's end
        assertEquals(1, runs(b));
        b = plain();
        b[6] = b[7] = b[8] = 4; // not across rows
        assertEquals(0, runs(b));
        b = plain();
        for (int c = 8; c < 16; c++) b[c] = 5; // a whole row is one run
        assertEquals(1, runs(b));
        b = plain();
        b[3] = b[11] = b[19] = b[27] = 4; // a column
        b[24] = b[25] = b[26] = 4; // crossing a row run: two runs
        assertEquals(2, runs(b));
        b = plain();
        b[0] = b[1] = b[2] = 6; // special pieces never match
        assertEquals(0, runs(b));
        // a move: x x . x in row 0; swapping cells 2 and 3 makes the run
        b = plain();
        b[0] = b[1] = b[3] = 4;
        java.util.Vector<?> hint = new java.util.Vector<Object>();
        Kit.inv(Kit.screen(), "findHint", b, hint);
        assertEquals(2, hint.size());
        assertEquals(2, Kit.i(hint.get(0), "index"));
        assertEquals(3, Kit.i(hint.get(1), "index"));
        Kit.inv(Kit.screen(), "findHint", plain(), hint);
        assertEquals(0, hint.size());
        Object cfg = Kit.screen(); // with 6 types (bonus levels 8-10) this seed deals a board with no move first
        Kit.set(cfg, "typeCount", 6);
        int[] dealt = Emu.onUi(() -> {
            Emu.set("MathUtil.seed", 182681L);
            Kit.inv(cfg, "setState", 0);
            return ((int[]) Kit.f(cfg, "board")).clone();
        });
        assertEquals(0, runs(dealt));
        Kit.inv(cfg, "findHint", dealt, hint);
        assertEquals(2, hint.size());
    }

    @Test
    public void ordersTakeALayerOnlyFromAnOpenStation() throws Exception {
        Emu.start();
        Emu.at(8);
        // createRandom(type, places, prep open, cutter open, oven open): the cutter finishes mid-tier items, the oven basic ones
        for (boolean cutter : new boolean[] {false, true})
            for (boolean oven : new boolean[] {false, true}) {
                boolean[] layered = new boolean[2]; // basic, mid-tier
                for (int i = 0; i < 300; i++) {
                    Object o = Emu.call("Building.createRandom", 0, 3, true, cutter, oven);
                    boolean mid = (Boolean) Kit.inv(o, "isMidType");
                    layered[mid ? 1 : 0] |= Kit.i(o, mid ? "sliceType" : "bakeType") != -1;
                }
                assertArrayEquals("cutter " + cutter + ", oven " + oven, new boolean[] {oven, cutter}, layered);
            }
        Emu.set("Building.overrides", new int[][] {{100, 3, 1}}); // a level's order rule: type 3 with the cutter's layer 1
        assertEquals(1, Kit.i(Emu.call("Building.createRandom", 0, 3, true, true, false), "sliceType"));
        assertEquals(-1, Kit.i(Emu.call("Building.createRandom", 0, 3, true, false, true), "sliceType"));
    }

    @Test
    public void refillDropsGemsAndDealsNewOnesByBudget() throws Exception {
        Kit.level(BonusTest.BONUS);
        BonusTest.settle();
        Object cfg = Kit.screen();
        String moves = Emu.onUi(() -> { // column 0's bottom three gems removed as a run removes them, then the refill
            for (int c : new int[] {40, 48, 56}) Kit.inv(Kit.inv(cfg, "cellAt", c), "finish", true);
            Kit.inv(cfg, "refillBoard");
            StringBuilder m = new StringBuilder();
            for (int c : (int[]) Kit.f(cfg, "board")) assertTrue(c >= 0);
            java.util.Set<Object> types = new java.util.HashSet<>();
            for (Object g : (Object[]) Kit.f(cfg, "gems"))
                if ((Boolean) Kit.f(g, "visible") && Kit.i(g, "mode") == 2) m.append(Kit.i(g, "index") + ">" + Kit.i(g, "target") + " ");
            for (Object g : (Object[]) Kit.f(cfg, "gems"))
                if ((Boolean) Kit.f(g, "visible") && Kit.i(g, "mode") == 3 && types.add(Kit.f(g, "slot"))) m.append("new>" + Kit.i(g, "target") + " ");
            return m.toString();
        });
        // each gem above falls three rows; three new gems of three different types (3 empties over 4 types)
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("0>24", "8>32", "16>40", "24>48", "32>56", "new>16", "new>8", "new>0")),
                new java.util.TreeSet<>(java.util.Arrays.asList(moves.trim().split(" "))));
    }

    @Test
    public void levelsUseOnlyCustomersAndRunnersWhoseSpritesLoad() throws Exception {
        Kit.level(KitchenTest.L16);
        int[] events = (int[]) Emu.get("GameConstants.EVENT_TABLE");
        int[] intro = new int[9]; // level from which a customer type's sprites load; type 1 from the start
        java.util.Arrays.fill(intro, 99);
        intro[1] = 0;
        for (int i = 0; i < events.length; i += 3) if (events[i + 1] >= 10000) intro[events[i + 1] - 10000] = events[i];
        for (int t = 0; t <= 36; t++) {
            Kit.inv(Kit.screen(), "loadLevel", t);
            for (int type : (int[]) Kit.f(Kit.screen(), "spawnData"))
                if (type >= 0) assertTrue("level " + t + " customer type " + type % 1000, intro[type % 1000] <= t);
            if (Kit.i("runawayCount") > 0) assertTrue("level " + t + " runners need type 6's sprites", intro[6] <= t);
        }
    }
}
