import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** More games (DCHOC-5): link pages, left/right, opening a link, the info page of "nolink" and the error page. */
public class LinksTest extends Front {
    static final String A = "http://a.example/g?id=1", A2 = A + "&aid=APP_ID&clk=0&car=op&lng=en", B = "http://b.example/h?id=2&aid=X&clk=1&car=C&lng=de";

    static final String[] LINKS = {"DCHOC-5: " + A + "!.!none!.!nolink!.!" + B, "DCHOC-2: op"};

    static Object page() throws Exception { return Emu.get("MenuLayout.currentPage"); }

    static Object entry(int i) throws Exception { return ((Object[]) Emu.get("MenuLayout.entries"))[i]; }

    @Test
    public void linkPagesOpenLinksOrShowInfoAndErrorPages() throws Exception {
        menu(LINKS);
        assertEquals("More games (new)", items(shown()).get(1));
        assertNull(items(shown()).get(5));
        choose(1);
        Emu.at(20);
        assertEquals(1, record("settings")[3]); // visited
        assertEquals(Arrays.asList(A2, "nolink", B), Arrays.asList((String[]) Emu.get("MenuLayout.links"))); // "none" has no page
        assertSame(entry(0), page());
        assertEquals(34, Emu.get("GameScreen.leftId")); // Open
        Emu.key(Emu.RIGHT);
        assertSame(entry(1), page());
        Emu.key(Emu.LEFT, Emu.LEFT);
        assertSame(entry(2), page()); // wraps
        Emu.key(Emu.RIGHT, Emu.SOFT_LEFT);
        Emu.at(0);
        assertEquals(Arrays.asList(A2), Emu.urls);
        assertNull(items(shown()).get(1)); // visited: the item without "new"
        assertEquals("More games", items(shown()).get(5));

        choose(5);
        Emu.at(20);
        Emu.key(Emu.RIGHT, Emu.SOFT_LEFT); // nolink: the info page
        assertSame(Emu.get("MenuLayout.infoPage"), page());
        assertEquals(Arrays.asList(text(65547)), items(page()));
        Emu.key(Emu.SOFT_LEFT); // OK: back to its page
        assertSame(entry(1), page());
        Emu.refuseUrls = true;
        Emu.key(Emu.RIGHT, Emu.SOFT_LEFT); // the phone cannot open it: the error page
        assertEquals(Arrays.asList(A2, B), Emu.urls);
        assertSame(Emu.get("MenuLayout.errorPage"), page());
        assertEquals(Arrays.asList(text(65548)), items(page()));
        Emu.key(Emu.SOFT_LEFT);
        Emu.at(0);
        assertEquals(2, Emu.urls.size());
        Emu.restart(LINKS);
        toMenu(); // the visit is kept in settings[3]
        assertNull(items(shown()).get(1));
        assertEquals("More games", items(shown()).get(5));
        choose(5);
        Emu.at(20);
        Emu.key(Emu.SOFT_RIGHT); // Back
        Emu.at(0);
        assertEquals(0, Emu.urls.size());
    }
}
