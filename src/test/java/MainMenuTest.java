/*
 * Goes to the title without seeded progress and checks that record byte 2 holds music off. On the
 * main menu, loadStep stays -1 while the loading bar runs; then seven labels follow, starting with
 * entry 12, with up wrapping from index 0 to 6 and down wrapping back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu: loading bar, then the carousel that wraps; no Continue without saved progress. */
public class MainMenuTest {
    @Test
    public void carouselWrapsWithoutContinue() throws Exception {
        Phone.start();
        Phone.toTitle();
        assertEquals("byte 2: music off", 1, Phone.record()[2]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(3);
        assertEquals("the loading bar comes first", -1, Phone.intOf("GameCanvas", "loadStep"));
        Phone.waitMenuLoaded();
        String[] labels = Phone.menuLabels();
        assertEquals(7, labels.length);
        assertEquals(Phone.text("EN", 12), labels[0]);
        Phone.press(Phone.UP);
        assertEquals(6, Phone.intOf("GameCanvas", "menuIndex"));
        assertEquals(Phone.text("EN", 16), labels[6]);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.intOf("GameCanvas", "menuIndex"));
    }
}
