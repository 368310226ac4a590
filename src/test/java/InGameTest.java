import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Front-end jobs around play: a won day's total in the high scores, achievements (list, popup), pause and resume. */
public class InGameTest extends Front {
    static final String SECRET = "DCHOC-16: 1";

    /** Seeds stores, starts with the secret code entered (the kitchen's key 9 then wins the day at the expert score). */
    static void start(String store, byte[] record, String store2, byte[] record2) throws Exception {
        Emu.start(SECRET);
        Emu.put(store, record);
        if (store2 != null) Emu.put(store2, record2);
        Emu.restart(SECRET);
        english();
        Emu.key('7', '4', '9', '9', '2');
        assertEquals(true, Emu.get("DCPizza.secretUnlocked"));
    }

    @Test
    public void wonDaysTotalEntersTheHighScoresAndTheTable() throws Exception {
        start("hs", bytes(400, 300, 200, 100, 50), null, null);
        win(kitchen());
        Emu.set("DCPizza.secretUnlocked", false); // the secret keeps wins out of the table: count this one as a real win
        Emu.key(Emu.FIRE); // result 101
        Emu.at(29);
        assertArrayEquals(bytes(400, 300, 200, 156, 100), record("hs")); // total of bests: day 1 at 156
        assertEquals(4, ((int[]) Emu.get("DCPizza.scoreInfo"))[4]);
        Emu.key(Emu.SOFT_RIGHT); // Menu
        Emu.at(0);
        choose(3);
        Emu.at(18);
        Object table = ((Object[]) Emu.data()[2])[2];
        assertEquals("Best scores", Emu.get(table, "Menu.headerText"));
        assertEquals(Arrays.asList("1. 400 \\n2. 300 \\n3. 200 \\n4. 156 \\n5. 100 "), items(table));
    }

    @Test
    public void counterReachingItsTargetShowsThePopupAndTheList() throws Exception {
        int[] best = {0, 220, 250, 2, 300, 480, 460, 2, 670, 1020, 880, 2}; // days 2-12 at the expert score
        start("Choco", choco(best, 0, new int[0], true), null, null);
        win(kitchen());
        Emu.key(Emu.FIRE); // day 1 too: counter 19 (expert days) reaches 12
        Emu.at(13); // condition 37: an achievement pending
        assertEquals(Arrays.asList("15. Good Start", null, "Reach the expert score on 12 days. (12/12)"), items(shown()).subList(0, 3));
        Object tracker = Emu.call("AchievementTracker.getInstance");
        assertEquals(true, Emu.call(tracker, "AchievementTracker.isUnlocked", 14));
        Emu.key(Emu.SOFT_LEFT); // OK: event 6, back to 37
        Emu.at(29);
        assertEquals(-1, Emu.call(tracker, "AchievementTracker.pollPending"));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(0);
        choose(7);
        Emu.at(14);
        Object list = shown();
        Object[] pages = (Object[]) Emu.get(list, "Menu.subMenus");
        assertEquals(29, pages.length);
        assertEquals("1. Hundred Guests", items(pages[0]).get(0));
        assertEquals("Serve 100 guests. (0/100)", items(pages[0]).get(3));
        for (int i = 0; i < 14; i++) Emu.key(Emu.RIGHT);
        assertEquals(14, selected(list));
        assertEquals("Reach the expert score on 12 days. (12/12)", items(pages[14]).get(3));
        Object[] medal = {((Object[]) Emu.get(pages[0], "Menu.itemPicture"))[2], ((Object[]) Emu.get(pages[14], "Menu.itemPicture"))[2], ((Object[]) Emu.get(pages[15], "Menu.itemPicture"))[2]};
        assertNotSame(medal[0], medal[1]); // unlocked
        assertSame(medal[0], medal[2]); // locked
    }

    @Test
    public void hideAndShowDuringPlayOpenThePauseMenu() throws Exception {
        menu();
        Object screen = kitchen();
        Emu.hide(); // a call comes in: hideNotify
        assertEquals(true, Emu.get(Emu.midlet, "MainMidlet.paused"));
        Emu.show();
        Emu.at(10);
        assertEquals(Arrays.asList("Resume", "Sound", null, "Vibration", "Restart day", "Quit to calendar"), items(shown()));
        choose(3); // vibration: event 12
        assertEquals(true, Emu.call("GameScreen.isVibrationEnabled"));
        assertEquals(1, record("settings")[2]);
        choose(0); // Resume: event 9
        Emu.at(24);
        assertSame(screen, Kit.screen()); // the same day goes on
    }
}
