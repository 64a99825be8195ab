import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Guide: page 1, then with right page 2 with the four items; left goes back. */
public class GuideTest {
    @Test
    public void twoPages() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Three steps down from index 0 select the Guide entry.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        Thread.sleep(300);
        assertEquals(Phone.text("EN", 96), Phone.get("GameCanvas", "guideTitle"));
        assertEquals(0, Phone.intOf("GameCanvas", "guidePage"));
        // Right turns to page index 1, and left returns to index 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intOf("GameCanvas", "guidePage"));
        // the refill item (green) beside its caption on page 2
        assertEquals(0x40b040, Phone.pixel(78, 72));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.intOf("GameCanvas", "guidePage"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
    }
}
