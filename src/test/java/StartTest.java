import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Start-up: loading to the graph's first screen, the first-start language list, the sound prompt, the splash screens. */
public class StartTest extends Front {
    @Test
    public void loadsToTheLanguageListAtFirstStart() throws Exception {
        Emu.start();
        Emu.at(8); // start node 31: no language stored yet, two languages -> list 8
        assertEquals(-1, Emu.get(Emu.midlet, "DCPizza.progress")); // the loading bar is gone
        assertEquals(Arrays.asList("English", "Deutsch"), items(shown()));
        assertEquals(-1, ((int[]) Emu.data()[6])[3]);
        assertNull(Emu.rms("settings"));
        assertFalse(Emu.err(), Emu.err().contains("Exception"));
    }

    @Test
    public void languageChosenAtFirstStartIsSavedAndRestored() throws Exception {
        Emu.start();
        Emu.at(8);
        Emu.key(Emu.DOWN); // previews the language: soft key 0 takes its caption
        assertEquals("Auswählen", Emu.get("GameScreen.leftText"));
        Emu.key(Emu.SOFT_LEFT); // event 23
        Emu.at(7);
        assertEquals(1, Emu.call("GameScreen.getLanguageIndex"));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, record("settings"));
        assertEquals(Arrays.asList("Ton einschalten?"), items(shown()));
        Emu.restart();
        Emu.at(7); // a stored language: no list
        assertEquals(1, Emu.call("GameScreen.getLanguageIndex"));
        assertEquals("Ton einschalten?", items(shown()).get(0));
    }

    @Test
    public void soundPromptTurnsTheSoundOnOrOff() throws Exception {
        Emu.start("DCHOC-7: en"); // a forced language: no list
        Emu.at(7);
        Emu.key(Emu.SOFT_LEFT); // Yes: event 21
        Emu.at(16);
        assertEquals(3, Emu.call("GameScreen.getMusicState"));
        Emu.restart("DCHOC-7: en");
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT); // No: event 22
        Emu.at(16);
        assertEquals(0, Emu.call("GameScreen.getMusicState"));
    }

    @Test
    public void splashScreensLeaveOnTimeoutOrFire() throws Exception {
        Emu.start("DCHOC-7: en");
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(16);
        long t = System.currentTimeMillis();
        Emu.until(1000, () -> Emu.node() == 17); // the logo's 3 s
        t = System.currentTimeMillis() - t;
        assertTrue("logo shown " + t + " ms", t > 2800 && t < 4500);
        int left = ((int[]) Emu.data()[6])[0];
        assertTrue("splash timer " + left, left > 4500 && left <= 5000); // the splash image's 5 s
        Emu.at(17);
        Emu.key(Emu.FIRE);
        Emu.until(30, () -> Emu.node() != 17);
        Emu.at(0);
    }
}
