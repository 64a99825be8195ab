/*
 * Opens How to play, two downs from the first main-menu entry, and checks its text is English
 * entry 39. Holding down lowers hudScrollX, and holding up long enough brings it back to its
 * starting value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How to play from the main menu: the text panel scrolls with up and down. */
public class HowToPlayTest {
    @Test
    public void panelScrolls() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5);
        Thread.sleep(300);
        Object canvas = Phone.canvas();
        assertEquals(Phone.text("EN", 39), Phone.get(canvas, "howToPlayText"));
        int top = ((Integer) Phone.get(canvas, "hudScrollX")).intValue();
        Phone.hold(Phone.DOWN, 600);
        int scrolled = ((Integer) Phone.get(canvas, "hudScrollX")).intValue();
        assertTrue(scrolled < top);
        // Up is held longer than down so the scroll surely reaches its top limit again.
        Phone.hold(Phone.UP, 1500);
        assertEquals(top, ((Integer) Phone.get(canvas, "hudScrollX")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
    }
}
