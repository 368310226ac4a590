import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void tearDown() throws Exception {
        Emu.stop();
    }

    @Test
    public void startsAndLoads() throws Exception {
        Emu.start();
        Emu.waitFrames(100);
        Emu.screenshot("/tmp/start.png");
        assertFalse(Emu.exited());
    }
}
