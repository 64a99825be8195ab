import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone's pause (pauseApp) pauses the level. */
public class PhonePauseTest {
    @Test
    public void pauseAppPausesTheLevel() throws Exception {
        Phone.start();
        Phone.playLevelOne();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, Phone.levelState());
        assertEquals(Boolean.TRUE, Phone.get(Phone.level(), "paused"));
    }
}
