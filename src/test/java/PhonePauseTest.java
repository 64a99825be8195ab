import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone's pause (pauseApp) pauses the level; its start again (startApp) shows the pause menu, and fire plays on. */
public class PhonePauseTest {
    @Test
    public void pauseAppPausesTheLevel() throws Exception {
        Phone.start();
        Phone.playLevelOne();
        // Called on the test thread and checked at once, with no wait, so the pause must take
        // effect within pauseApp.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, Phone.levelState());
        assertEquals(Boolean.TRUE, Phone.get(Phone.level(), "paused"));

        // Coming back keeps the level paused, on the top entry of the pause menu, until fire.
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertEquals(2, Phone.levelState());
        assertEquals(0, ((Integer) Phone.get(Phone.level(), "menuMode")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitLevelState(1, 2000);
        assertEquals(Boolean.FALSE, Phone.get(Phone.level(), "paused"));
    }
}
