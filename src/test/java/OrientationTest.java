import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Wrong screen: at another width the game shows its landscape warning and holds until the width is 240 again. */
public class OrientationTest {
    @Test
    public void landscapeHoldsTheGame() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Only the width is changed: 320 is not 240, so the warning shows and keys are held.
        Phone.resize(320, 240);
        assertEquals(Boolean.TRUE, Phone.get(Phone.canvas(), "wrongOrientation"));
        assertEquals("the warning's black screen", 0, Phone.pixel(2, 2));
        // These keys open screen 5 once the width is 240 again, but while the warning shows they
        // must leave screen 3 unchanged.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("held", 3, Phone.screen());
        Phone.resize(240, 320);
        assertEquals(Boolean.FALSE, Phone.get(Phone.canvas(), "wrongOrientation"));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5);
    }
}
