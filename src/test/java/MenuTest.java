/*
 * Drives the game's front end through the Emu harness and the Front helpers, checking the main
 * menu's items, the screens they open, the secret key code, the options toggles, the language
 * choice, reset progress and exit. Each test reaches the menu with menu(), or seeds records with
 * Emu.start and Emu.restart, then moves with choose and key presses and waits on Emu.at for the
 * node each step should reach. Saved settings are read back with record, and a restart checks that
 * they are kept.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** The main menu, its items, the secret code, options, reset progress and exit. */
public class MenuTest extends Front {
    @Test
    public void mainMenuShowsItsItemsAndEachOpensItsScreen() throws Exception {
        menu();
        assertEquals(Arrays.asList(null, null, "Play", "High scores", "Options", null, null, "Achievements", "Help", "Reset progress", null, "Exit"),
                items(shown())); // no demo, no links: buy and more games hidden
        // Each pair is an item index from the list above and the node it opens: High scores 18,
        // Options 4, Achievements 14, Help 3.
        int[][] itemToNode = {{3, 18}, {4, 4}, {7, 14}, {8, 3}};
        for (int[] t : itemToNode) {
            choose(t[0]);
            Emu.at(t[1]);
            Emu.key(Emu.SOFT_RIGHT); // Back
            // Each screen must be back at node 0 before the next choose, which picks from the menu
            // being shown.
            Emu.at(0);
        }
        choose(2);
        Emu.until(3000, () -> Emu.node() == 30); // Play: the intro story before the first map
    }

    @Test
    public void secretCodeNeedsItsPropertyAndShowsAPopup() throws Exception {
        menu();
        // The code is 7 4 9 9 2, typed here partly with arrow keys that map to those digits, yet
        // nothing unlocks without the property.
        Emu.key('7', Emu.LEFT, '9', '9', Emu.UP); // LEFT and UP give 4 and 2
        assertEquals(false, Emu.get("DCPizza.secretUnlocked"));
        Emu.restart("DCHOC-16: 1");
        toMenu();
        Emu.key('7', '4', '9', '9');
        assertEquals(false, Emu.get("DCPizza.secretUnlocked"));
        // The unlock happens on the fifth key only, not on the first four.
        Emu.key(Emu.UP);
        assertEquals(true, Emu.get("DCPizza.secretUnlocked"));
        // Slot 8 of the midlet's data holds the popup while it is up, and is null once it closes.
        Object popup = Emu.data()[8];
        assertEquals(Arrays.asList(text(17)), items(popup));
        Emu.until(300, () -> Emu.data()[8] == null); // shown for 2 s
    }

    @Test
    public void optionsToggleSoundAndVibrationAndSaveVibration() throws Exception {
        menu();
        choose(4);
        Emu.at(4);
        Object options = shown();
        assertEquals(Arrays.asList("Sound", null, "Vibration", "Language"), items(options));
        assertEquals(0, Emu.call(options, "Menu.getItemFrame", 0)); // sound turned off at the prompt
        Emu.key(Emu.FIRE); // event 16
        // Each FIRE on Sound toggles the music state between 3 and 0.
        assertEquals(3, Emu.call("GameScreen.getMusicState"));
        Emu.key(Emu.FIRE);
        assertEquals(0, Emu.call("GameScreen.getMusicState"));
        Emu.key(Emu.DOWN, Emu.FIRE); // vibration: event 18
        assertEquals(2, selected(options));
        assertEquals(true, Emu.call("GameScreen.isVibrationEnabled"));
        // Vibration is written to settings byte 2 at once, on each toggle.
        assertEquals(1, record("settings")[2]);
        Emu.key(Emu.FIRE);
        assertEquals(false, Emu.call("GameScreen.isVibrationEnabled"));
        assertEquals(0, record("settings")[2]);
        // The third toggle leaves vibration on and saved as 1, which the restart below must load
        // and show as frame 1 of item 2.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(0);
        Emu.restart();
        toMenu();
        assertEquals(true, Emu.call("GameScreen.isVibrationEnabled"));
        choose(4);
        Emu.at(4);
        assertEquals(1, Emu.call(shown(), "Menu.getItemFrame", 2));
    }

    @Test
    public void languageFromOptionsIsAppliedAndSaved() throws Exception {
        menu();
        choose(4);
        Emu.at(4);
        choose(3);
        Emu.at(9);
        assertEquals(Arrays.asList("English", "Deutsch"), items(shown()));
        Emu.key(Emu.DOWN, Emu.FIRE); // event 19
        Emu.at(4);
        assertEquals(1, Emu.call("GameScreen.getLanguageIndex"));
        // Deutsch, index 1, is stored in settings byte 0, and the labels change at once, before
        // the menu is left.
        assertEquals(1, record("settings")[0]);
        assertEquals("Sprache", items(shown()).get(3));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(0);
        assertEquals("Spielen", items(shown()).get(2));
    }

    @Test
    public void resetProgressAsksThenClearsProgressAchievementsAndScores() throws Exception {
        Emu.start();
        // Both records are written before the restart so the game loads them at start-up. The
        // total score of 120 shows the Choco seed was read.
        Emu.put("Choco", choco(new int[] {120, 0}, 1, new int[] {7}, true));
        Emu.put("hs", bytes(400, 300, 200, 100, 50));
        Emu.restart();
        english();
        Object map = Emu.data()[4];
        assertEquals(120, Emu.call(map, "MapScreen.getTotalScore"));
        choose(9);
        Emu.at(5);
        Emu.key(Emu.SOFT_RIGHT); // No
        Emu.at(0);
        assertArrayEquals(bytes(400, 300, 200, 100, 50), record("hs"));
        choose(9);
        Emu.at(5);
        Emu.key(Emu.SOFT_LEFT); // Yes: event 20
        Emu.at(0);
        // Yes zeroes all 20 bytes of the scores record and writes Choco back in its empty-progress
        // layout.
        assertArrayEquals(new byte[20], record("hs"));
        assertArrayEquals(choco(new int[0], 0, new int[0], false), record("Choco"));
        assertEquals(0, Emu.call(map, "MapScreen.getTotalScore"));
        assertEquals(0, Emu.call(Emu.call("AchievementTracker.getInstance"), "AchievementTracker.getCounterValue", 0));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        menu();
        choose(11);
        Emu.until(100, Emu::exited);
    }
}
