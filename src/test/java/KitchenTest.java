import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The kitchen's jobs (customers, cooking, serving, payment, runners, visitors, the quiz, banners, level end,
 * tutorial), each on a level opened with the secret and played by keys; time runs through the screen's own
 * tick (Kit.ff). The placeholder art puts every station and table on one spot, so a
 * walk ends at once. Where a job waits on chance (a runner, a level event's row) the test fixes that draw.
 */
public class KitchenTest {
    // map indexes of level types 1, 5, 6, 16, 26
    static final int L1 = 1, L5 = 6, L6 = 8, L16 = 21, L26 = 34;
    static final int[][] STATS = {{160000, 0, 0, 10, 1, 3000, 10}, {120000, 0, 0, 15, 1, 2500, 15}}; // CUSTOMER_STATS rows 0, 1

    @After
    public void tearDown() throws Exception { Emu.stop(); }

    static Object pz() throws Exception { return Kit.screen(); }
    static Object station(int i) throws Exception { return ((Object[]) Kit.f(pz(), "stationList"))[i]; }
    static Object customer(int i) throws Exception { return ((Object[]) Kit.f(pz(), "customers"))[i]; }
    static Object hand(boolean a) throws Exception { return Kit.f(pz(), a ? "firstHand" : "secondHand"); }
    static int type(Object building) throws Exception { return Kit.i(building, "type"); }
    static int st(Object o) throws Exception { return Kit.i(o, "state"); }
    static int cash() throws Exception { Kit.ff(500); return (Integer) Emu.get("PizzaScreen.cash"); }
    static int counter(int n) throws Exception { return (Integer) Kit.inv(Emu.call("AchievementTracker.getInstance"), "getCounterValue", n); }
    static Object item(int type, int weapon, int defense) throws Exception { return Kit.make("Building", type, weapon, defense); }

    /** Closes message boxes with FIRE; with skip also skips the scripted intro (FIRE with no message). */
    static void closeMessages(boolean skip) throws Exception {
        Kit.ff(300);
        for (int i = 0; i < 30 && (Kit.f(pz(), "statusBanner") != null || skip && Kit.i("scriptId") != -1); i++) Kit.keys(Emu.FIRE);
        Kit.ff(200);
    }

    /** The level at map index n, its intro messages closed. */
    static Object open(int n) throws Exception {
        Kit.level(n);
        closeMessages(true);
        return pz();
    }

    /** Puts the cursor on a selector id as the game's scripts do (focusOn), then FIRE walks there and acts. */
    static void walkTo(int id) throws Exception {
        Kit.inv(Kit.f(pz(), "clock"), "cycleTo", id);
        Kit.keys(Emu.FIRE);
    }

    static Object panel() throws Exception { return Kit.f(pz(), "eventOwner"); }

    /** In the open pick panel (3 columns): n / 3 steps down and n % 3 right from the preselected cell, then FIRE. */
    static void pick(int n) throws Exception {
        Kit.ffUntil(2000, "panel open", () -> panel() != null && (Integer) Kit.inv(Kit.f(panel(), "panel"), "getState") == 2);
        for (int k = 0; k < n / 3; k++) Kit.keys('8');
        for (int k = 0; k < n % 3; k++) Kit.keys('6');
        Kit.keys(Emu.FIRE);
        Kit.ffUntil(2000, "panel closed", () -> panel() == null);
    }

    /** A basic item of type t made at counter 1 and taken into a free hand. */
    static void makeBasic(int t) throws Exception {
        walkTo(1);
        pick(t); // the panel offers types 2, 0, 1 with 0 preselected: t steps right give type t
        Kit.ffUntil(5000, "counter done", () -> st(station(1)) == 4);
        walkTo(1);
    }

    /** A specialty item of kind k made at the prep station (selector 2) and taken into a free hand. */
    static void makeSpecial(int k) throws Exception {
        walkTo(2);
        Kit.ffUntil(2000, "grid", () -> panel() != null);
        int[] order = (int[]) Kit.f(panel(), "order");
        int cell = 0;
        while (order[cell] != k) cell++;
        pick(cell);
        Kit.ffUntil(6000, "prep done", () -> st(station(2)) == 4);
        walkTo(2);
    }

    /** Customers in state 1 (waiting for the menu) after arriving; returns their slots. */
    static int[] arrived(int n) throws Exception {
        int[] slots = new int[n];
        Kit.ffUntil(10000, n + " customers waiting", () -> {
            int c = 0;
            for (int i = 0; i < 4; i++) if (st(customer(i)) == 1 && c < n) slots[c++] = i;
            return c == n;
        });
        return slots;
    }

    /** A customer set up at table k as the game does it (Unit.init), waiting (which opens the table), then in state s. */
    static Object seat(int k, int type, int tier, Object order, int s) throws Exception {
        Object c = customer(k);
        Kit.inv(c, "init", type, order, k, tier);
        Kit.inv(c, "setState", 1);
        Kit.ff(100);
        Kit.inv(c, "setState", s);
        return c;
    }

    @Test
    public void levelStartsFromItsRecord() throws Exception {
        Object pz = Kit.level(L16);
        assertEquals(16, Kit.args()[5]);
        // r1.levels.txt level 16: 2 x 8 grid, row 0 = customer types 3 and 2, 180 s, no runaways, quiz 105
        assertEquals(2, Kit.i("spawnColumns"));
        assertEquals(8, Kit.i("spawnRows"));
        assertArrayEquals(new int[] {3, 2}, java.util.Arrays.copyOf((int[]) Kit.f(pz, "spawnData"), 2));
        assertEquals(180000, Kit.i("levelDuration"));
        assertTrue(Kit.i("timeLeft") > 170000);
        assertEquals(0, Kit.i("runawayCount"));
        assertArrayEquals(new int[] {105}, (int[]) Kit.f(pz, "events"));
        // one upgrade per EVENT_TABLE row up to type 16; counters 9 and 10 copy counter 1
        int[] levels = new int[11];
        for (int i = 0; i < 11; i++) levels[i] = (Integer) Kit.inv(station(i), "getLevel");
        assertArrayEquals(new int[] {1, 4, 1, 1, 1, 1, 1, 1, 1, 4, 4}, levels);
        assertEquals(0, (int) (Integer) Emu.get("PizzaScreen.cash"));
        assertNotEquals(-1, Kit.i("bannerState")); // the start banner
    }

    @Test
    public void movesTheSelectionAndWalks() throws Exception {
        open(L1);
        Object clock = Kit.f(pz(), "clock");
        assertEquals(11, Kit.inv(clock, "getSelected"));
        Kit.keys('6'); // right from home: energy (locked on level 1) is skipped, counter 1
        assertEquals(1, Kit.inv(clock, "getSelected"));
        Kit.keys(Emu.RIGHT); // from counter 1: counter 10 and the prep station are locked, the bin
        assertEquals(3, Kit.inv(clock, "getSelected"));
        Kit.keys('4', Emu.UP); // left: the shelf is locked, counter 1; up: nothing above, stays
        assertEquals(1, Kit.inv(clock, "getSelected"));
        Kit.keys(Emu.FIRE); // walks to counter 1, which opens its pick panel
        assertEquals(6, Kit.i(panel(), "kind"));
        Object five = java.lang.reflect.Array.newInstance(Emu.load("Building"), 5); // a last row of two
        for (int i = 0; i < 5; i++) java.lang.reflect.Array.set(five, i, item(i % 3, -1, -1));
        Kit.inv(panel(), "setItems", five);
        Kit.ffUntil(2000, "panel open", () -> (Integer) Kit.inv(Kit.f(panel(), "panel"), "getState") == 2);
        Kit.keys('8', '6', '6'); // right from the row's last item: its first
        assertEquals(3, (int) (Integer) Emu.get("SelectionPanel.selectedIndex"));
        Kit.keys('4'); // left from its first: its last
        assertEquals(4, (int) (Integer) Emu.get("SelectionPanel.selectedIndex"));
        assertNotNull(Kit.inv(panel(), "getSelected"));
    }

    @Test
    public void customersArrive() throws Exception {
        Kit.level(L1);
        Kit.ff(300);
        assertNotNull("level 1 introduces customer type 0", Kit.f(pz(), "statusBanner"));
        closeMessages(false);
        int[] k = arrived(2);
        // row 0 of level 1 is customer types 0 and 1, at full patience (tier 0 on level 1), with an order
        int[] types = {Kit.i(customer(k[0]), "type"), Kit.i(customer(k[1]), "type")};
        java.util.Arrays.sort(types);
        assertArrayEquals(new int[] {0, 1}, types);
        for (int s : k) {
            Object c = customer(s);
            int max = STATS[Kit.i(c, "type")][0];
            assertEquals(max, (int) (Integer) Kit.inv(c, "getMaxPatience"));
            assertTrue(Kit.i(c, "patience") > max - 5000);
            assertTrue(type(Kit.f(c, "order")) >= 0);
        }
        assertEquals(1, Kit.i("spawnRow"));
        Kit.ff(10000); // row 1 waits until nobody waits
        assertEquals(1, Kit.i("spawnRow"));
    }

    @Test
    public void givesTheMenu() throws Exception {
        open(L1);
        int[] k = arrived(2);
        Kit.ff(40000);
        Object c = customer(k[0]);
        int before = Kit.i(c, "patience"), max = (Integer) Kit.inv(c, "getMaxPatience");
        Kit.keys(Emu.UP); // from home up to the first taken table
        assertEquals(12 + k[0], Kit.inv(Kit.f(pz(), "clock"), "getSelected"));
        Kit.keys(Emu.FIRE);
        assertEquals(2, st(c)); // reading the menu
        assertTrue(Kit.i(c, "patience") > before + max / 4 - 1000); // +25% patience
        assertEquals(2, cash()); // menu combo 1 pays 2
        walkTo(12 + k[1]);
        assertEquals(6, cash()); // combo 2 pays 4
        Kit.ff(STATS[Kit.i(c, "type")][5] + 100);
        assertEquals(3, st(c)); // the order is shown
    }

    @Test
    public void makesABasicItemAtACounter() throws Exception {
        open(L1);
        Kit.keys('6', Emu.FIRE); // counter 1
        pick(1); // right of the preselected type 0: type 1
        Object counter = station(1);
        assertEquals(1, st(counter));
        Kit.ff(3500);
        assertEquals(1, st(counter)); // TIMER_TABLE[1][0] = 4000 ms
        Kit.ffUntil(1000, "counter done", () -> st(counter) == 4);
        Kit.keys(Emu.FIRE);
        assertEquals(0, st(counter));
        assertEquals(1, type(hand(true)));
    }

    @Test
    public void makesASpecialtyItemAtThePrepStation() throws Exception {
        open(L16);
        walkTo(2);
        Kit.ffUntil(2000, "grid", () -> panel() != null);
        assertEquals(4, Kit.i(panel(), "kind"));
        int[] order = (int[]) Kit.f(panel(), "order");
        assertEquals(9, order.length); // 6 kinds (section 6 from map level 21) on 3 x 3 cells
        java.util.Set<Integer> kinds = new java.util.TreeSet<>();
        for (int o : order) kinds.add(o);
        assertEquals("[0, 1, 2, 3, 4, 5]", kinds.toString());
        pick(2); // the third cell
        assertEquals(1, st(station(2)));
        Kit.ff(4500);
        assertEquals(1, st(station(2))); // TIMER_TABLE[2][0] = 5000 ms
        Kit.ffUntil(1000, "prep done", () -> st(station(2)) == 4);
        walkTo(2);
        assertEquals(3 + order[2], type(hand(true)));
    }

    @Test
    public void finishesInTheOvenAndTheCutter() throws Exception {
        open(L16);
        makeBasic(0);
        makeSpecial(4);
        int baked = counter(16), cut = counter(15);
        walkTo(4); // the oven offers 3 finishes of the plain basic item, the middle preselected
        Kit.ffUntil(2000, "oven panel", () -> panel() != null);
        assertEquals(3, ((Object[]) Kit.f(panel(), "items")).length);
        pick(0);
        assertEquals(-1, type(hand(true)));
        assertEquals(baked + 1, counter(16));
        Kit.ffUntil(3500, "baked", () -> st(station(7)) == 4);
        walkTo(4);
        assertEquals(0, type(hand(true)));
        assertEquals(1, Kit.i(hand(true), "bakeType"));
        walkTo(5); // the cutter: 3 cuts of the plain specialty item
        pick(1);
        assertEquals(-1, type(hand(false)));
        assertEquals(cut + 1, counter(15));
        Kit.ffUntil(3500, "cut", () -> st(station(6)) == 4);
        walkTo(5);
        assertEquals(7, type(hand(false)));
        assertEquals(2, Kit.i(hand(false), "sliceType"));
    }

    @Test
    public void makesAndGivesADrink() throws Exception {
        open(L16);
        int k = arrived(1)[0];
        walkTo(12 + k); // the menu first, so the drink alone acts later
        Object c = customer(k);
        Kit.ffUntil(5000, "order", () -> st(c) == 3);
        walkTo(6);
        assertEquals(1, st(station(3)));
        Kit.ffUntil(10500, "drink", () -> st(station(3)) == 4);
        walkTo(6);
        assertEquals(9, type(hand(true)));
        int max = (Integer) Kit.inv(c, "getMaxPatience"), drinks = counter(13);
        Kit.ffUntil(max, "patience below half", () -> Kit.i(c, "patience") < max / 2);
        int before = Kit.i(c, "patience");
        walkTo(12 + k);
        int gain = Kit.i(c, "patience") - before;
        assertTrue("+50% patience: " + gain, gain > max / 2 - 3000 && gain <= max / 2);
        assertEquals(-1, type(hand(true)));
        assertEquals(drinks + 1, counter(13));
    }

    @Test
    public void parksOnTheShelfAndBins() throws Exception {
        open(L16);
        makeBasic(1);
        walkTo(8); // the shelf takes the item
        Object shelf = Kit.f(station(5), "item");
        assertEquals(1, type(shelf));
        assertEquals(-1, type(hand(true)));
        walkTo(8); // and gives it back
        assertEquals(1, type(hand(true)));
        assertEquals(-1, type(shelf));
        int binned = counter(17);
        walkTo(3); // the bin
        assertEquals(-1, type(hand(true)));
        assertEquals(binned + 1, counter(17));
    }

    @Test
    public void servesAnOrder() throws Exception {
        open(L1);
        int k = arrived(1)[0];
        Object c = customer(k);
        walkTo(12 + k);
        Kit.ffUntil(4000, "order", () -> st(c) == 3);
        Object order = Kit.f(c, "order");
        int t = type(order);
        assertTrue("level 1 orders plain basic items", t <= 2 && Kit.i(order, "bakeType") == -1);
        int before = cash();
        makeBasic((t + 1) % 3); // the wrong item: nothing happens
        walkTo(12 + k);
        assertEquals(3, st(c));
        assertEquals(before, cash());
        makeBasic(t);
        walkTo(12 + k);
        assertEquals(4, st(c)); // eaten, waiting to pay
        assertEquals(before + 10, cash()); // serve combo 1 x value 10
        assertEquals(-1, type(hand(false)));
    }

    @Test
    public void collectsPaymentAndTipsWithCombos() throws Exception {
        open(L1);
        int[] k = arrived(2);
        for (int s : k) walkTo(12 + s);
        Kit.ffUntil(4000, "orders", () -> st(customer(k[0])) == 3 && st(customer(k[1])) == 3);
        for (int s : k) { makeBasic(type(Kit.f(customer(s), "order"))); walkTo(12 + s); }
        int paid = counter(0), tips = 0;
        for (int n = 0; n < 2; n++) {
            Object c = customer(k[n]);
            assertEquals(4, st(c));
            int base = STATS[Kit.i(c, "type")][3], h = Kit.i(c, "patience"), max = (Integer) Kit.inv(c, "getMaxPatience");
            int before = cash();
            walkTo(12 + k[n]);
            assertEquals(7, st(c)); // leaves
            // pay combo n+1 x (base + mood x (base + item value 10) x 50% / max)
            assertEquals((n + 1) * (base + h * (base + 10) * 50 / 100 / max), cash() - before);
            tips += h * (base + 10) * 50 / 100 / max;
        }
        assertEquals(tips, Kit.i("tips"));
        assertEquals(paid + 2, counter(0));
    }

    @Test
    public void patienceRunsOutAndTheCustomerLeavesAngry() throws Exception {
        open(L1);
        arrived(2);
        Kit.inv(pz(), "addCash", 50);
        int lost = counter(1);
        int k = Kit.i(customer(0), "type") == 1 ? 0 : 1; // type 1 has 120 s, type 0 160 s
        Object c = customer(k);
        while (Kit.i(c, "type") != 1) c = customer(++k);
        Object angry = c;
        Kit.ffUntil(121000, "angry leave", () -> st(angry) == 7);
        assertEquals(0, Kit.i(angry, "patience"));
        assertEquals(50 - STATS[1][6], cash()); // penalty 15
        assertEquals(lost + 1, counter(1));
    }

    @Test
    public void aRunnerIsCaughtAndAnotherEscapes() throws Exception {
        open(L26); // runaways from type 26, which brings the runner's sprites (customer type 6)
        Kit.set(pz(), "spawnRow", Kit.i("rowCount")); // all rows in: a waiting payer runs for sure
        Object a = seat(0, 1, 2, item(0, -1, -1), 4), b = seat(1, 1, 2, item(0, -1, -1), 3);
        Kit.ff(6100);
        assertTrue(Kit.f(a, "exiting") == Boolean.TRUE);
        int before = cash(), caught = counter(24);
        walkTo(12);
        Kit.ff(3000); // the chaser brings the runner's 100 back
        assertTrue(cash() - before > 100);
        assertEquals(caught + 1, counter(24));
        Kit.ffUntil(10000, "runner gone", () -> st(a) == 0);
        Kit.inv(b, "setState", 4); // one runner at a time: the next payer waits now
        Kit.ff(6500);
        assertTrue(Kit.f(b, "exiting") == Boolean.TRUE);
        before = cash();
        Kit.ffUntil(10000, "escaped", () -> st(b) == 7 || st(b) == 0);
        assertEquals(before, cash());
        assertEquals(Kit.i("runawayCount") - 2, Kit.i("runawaysLeft"));
    }

    @Test
    public void refuelsAtTheEnergyStation() throws Exception {
        open(L16);
        Kit.set(pz(), "energy", 40); // the placeholder art has no walking distance to burn it
        Kit.ff(100);
        assertEquals(80 << 8, Kit.i("carrierSpeed")); // slow below 50
        walkTo(0);
        assertEquals(1, st(station(0)));
        int refills = counter(14);
        Kit.ffUntil(4500, "energy ready", () -> st(station(0)) == 4); // TIMER_TABLE[0][0] = 4000 ms
        walkTo(0);
        assertEquals(100, Kit.i("energy"));
        assertEquals(refills + 1, counter(14));
        assertEquals(132 << 8, Kit.i("carrierSpeed"));
    }

    @Test
    public void aBoostedCustomerStartsTheFrenzy() throws Exception {
        open(L16);
        Kit.set(customer(0), "boosted", true); // as a spawn-grid cell + 1000 sets it
        seat(0, 1, 1, item(0, -1, -1), 4);
        walkTo(12);
        Kit.ff(100);
        assertTrue(Kit.i("bonusFrenzyLeft") > 24000);
        assertEquals(175 << 8, Kit.i("carrierSpeed"));
        walkTo(1); // stations work at once
        pick(0);
        Kit.ff(100);
        assertEquals(4, st(station(1)));
        Kit.ff(25000);
        assertEquals(-1, Kit.i("bonusFrenzyLeft"));
        assertEquals(132 << 8, Kit.i("carrierSpeed"));
    }

    @Test
    public void attendsAVisitorAtTheCounter() throws Exception {
        Kit.level(L5); // event 8: a visitor of customer type 8 with an order
        Kit.ff(200);
        assertEquals(1, Kit.i("scriptId")); // first play of the level that opens the visitor counter: its reveal
        assertEquals(4, ((int[]) Emu.get("GameConstants.EVENT_TABLE"))[3 * Kit.i("newStationRow") + 1]);
        closeMessages(true);
        ((int[]) Kit.f(pz(), "eventTimes"))[0] = 0; // the event's row, drawn at random, comes now
        Kit.ff(100);
        Object scene = station(4), visitor = Kit.f(scene, "visitor");
        assertEquals(1, st(scene));
        walkTo(7);
        assertEquals(3, st(scene));
        assertEquals(3, st(visitor));
        Object order = Kit.f(visitor, "order");
        int t = type(order);
        if (t <= 2) makeBasic(t); else makeSpecial(t - 3);
        int before = cash();
        walkTo(7);
        assertTrue(cash() > before);
        Kit.ffUntil(5000, "visitor pays", () -> st(visitor) == 4);
        before = cash();
        walkTo(7);
        assertTrue(cash() > before);
    }

    /** Waits until the quiz shows card n (0 question, 1 answers, 2 reply) wholly open: only then it takes keys. */
    static void quizCard(int n) throws Exception {
        Kit.ffUntil(2000, "quiz card " + n, () -> Kit.i(panel(), "phase") == n && (Integer) Kit.inv(Kit.f(panel(), "panel"), "getState") == 2);
    }

    @Test
    public void answersAQuizRightThenWrong() throws Exception {
        open(L6); // event 100: quiz 0, whose answer is the first
        for (int round = 0; round < 2; round++) {
            ((int[]) Kit.f(pz(), "eventTimes"))[0] = 0;
            Kit.ff(100);
            assertEquals(2, st(station(4)));
            int before = cash();
            walkTo(7);
            assertEquals(2, Kit.i(panel(), "kind"));
            quizCard(0);
            Kit.keys(Emu.FIRE); // the quiz card
            quizCard(1);
            if (round == 1) Kit.keys('8');
            Kit.keys(Emu.FIRE); // answer
            quizCard(2);
            Kit.keys(Emu.FIRE); // the reply card
            Kit.ffUntil(2000, "quiz closed", () -> panel() == null);
            assertEquals(round == 0 ? 100 : 0, cash() - before);
            if (round == 0) {
                assertEquals(1, counter(28));
                Emu.key(Emu.SOFT_RIGHT); // pause, restart
                Emu.at(10);
                Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
                Kit.running();
                closeMessages(true);
            }
        }
    }

    @Test
    public void showsGoalAndExpertBannersAndEndsTime() throws Exception {
        open(L1); // goal 100, expert 220
        Kit.inv(pz(), "addCash", 100);
        Kit.ff(300);
        assertEquals(0, Kit.i("bannerType"));
        assertNotEquals(-1, Kit.i("bannerState"));
        Kit.ffUntil(8000, "banner gone", () -> Kit.i("bannerState") == -1);
        Kit.inv(pz(), "addCash", 120);
        Kit.ff(300);
        assertNotEquals(-1, Kit.i("bannerState"));
        Kit.ffUntil(120000, "time up", () -> Kit.i("timeLeft") == 0);
        assertEquals(2, Kit.i("bannerType"));
        int row = Kit.i("spawnRow");
        Kit.ff(20000);
        assertEquals(row, Kit.i("spawnRow")); // no more customers
    }

    /** Runs the level to its end; extra cash is added once time is up. */
    static void toEnd(int extra) throws Exception {
        Kit.ffUntil(125000, "time up", () -> Kit.i("timeLeft") == 0);
        if (extra > 0) Kit.inv(pz(), "addCash", extra);
        Kit.ffUntil(200000, "level end", () -> Kit.i("gameState") == 3);
    }

    @Test
    public void endsALevelPassedOrFailed() throws Exception {
        open(L1);
        toEnd(200);
        assertTrue((Boolean) Kit.inv(pz(), "isLevelPassed"));
        int result = cash();
        Kit.ff(1100);
        Kit.keys(Emu.FIRE); // passed: on to the map with the result as the level's best
        Kit.idleMap();
        assertEquals(result, Kit.stars()[L1]);
        Object first = Kit.play();
        closeMessages(true);
        toEnd(0);
        assertFalse((Boolean) Kit.inv(pz(), "isLevelPassed"));
        Emu.key(Emu.FIRE); // failed: retry
        assertNotSame(first, Kit.running());
        closeMessages(true);
        toEnd(0);
        Emu.key(Emu.SOFT_RIGHT); // failed: quit to the main menu
        Kit.until(600, "main menu", () -> Kit.node() == 0);
        assertEquals(result, Kit.stars()[L1]);
    }

    /** Closes the tutorial's texts until it waits for an action. */
    static void toWait(int action) throws Exception {
        for (int i = 0; i < 100 && Kit.i("waitAction") != action; i++)
            if (Kit.f(pz(), "statusBanner") != null) Kit.keys(Emu.FIRE); else Kit.ff(500);
        assertEquals(action, Kit.i("waitAction"));
    }

    @Test
    public void runsTheFirstLevelsTutorial() throws Exception {
        Front.menu();
        Kit.toMap();
        Kit.play();
        assertEquals(0, Kit.i("scriptId"));
        assertEquals(-1, Kit.i("weatherType")); // no weather on level 0
        Kit.ffUntil(2000, "first text", () -> Kit.f(pz(), "statusBanner") != null);
        closeMessages(false);
        Kit.keys(Emu.FIRE); // would skip a later level's intro; level 0's goes on
        assertEquals(0, Kit.i("scriptId"));
        toWait(7);
        int k = arrived(1)[0];
        int mood = Kit.i(customer(k), "patience");
        walkTo(3); // the bin is not the awaited action
        assertEquals(7, Kit.i("waitAction"));
        assertEquals(mood, Kit.i(customer(k), "patience")); // tutorial customers do not lose patience
        walkTo(12 + k);
        assertEquals(2, st(customer(k)));
        assertEquals(2, Kit.i("scriptId"));
        Kit.ffUntil(5000, "next text", () -> Kit.f(pz(), "statusBanner") != null);
    }

    @Test
    public void levelOneSnows() throws Exception {
        open(L1);
        assertEquals(7, Kit.i("weatherType"));
        Kit.ff(1000);
        assertFalse((Boolean) Kit.inv(Kit.f(pz(), "ambientBoard"), "isEmpty"));
    }
}
