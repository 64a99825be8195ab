/*
 * Plays level one and checks that Kalia sinks on her own, moves left on the key, gains one bubble,
 * and loses health to the fox with a red flash, a 200 ms vibration and a shorter health strip.
 * Each check reads the game's live fields or painted pixels through Phone and polls with a
 * deadline, since the game runs on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play a level: Kalia flies with the keys and drifts down, collects the bubble, and the fox costs her health. */
public class PlayTest {
    @Test
    public void kaliaFliesCollectsAndGetsHit() throws Exception {
        Phone.start();
        // Recording starts before the level so that the vibration from the fox's hit is caught.
        Phone.recordVibrations();
        Phone.playLevelOne();
        int y0 = Phone.intOf("Player3", "baseY");
        Thread.sleep(600);
        assertTrue("Kalia drifts down", Phone.intOf("Player3", "baseY") > y0);
        int x0 = Phone.intOf("Player3", "baseX");
        Phone.hold(Phone.LEFT, 400);
        assertTrue("left moves her left", Phone.intOf("Player3", "baseX") < x0);

        int count = Phone.intOf("Player3", "bubblesCollected");
        assertEquals(count + 1, Phone.collectBubble());
        Phone.waitFor("the score panel", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.get(Phone.level(), "hudY")).intValue() == 0;
            }
        }, 3000);

        // down to the ground, where the fox walks
        Phone.steer(Phone.FOX, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.intOf("Player3", "health") < 10;
            }
        }, 40000);
        // Health starts at 10, so a single fox hit costs 2.
        assertEquals(8, Phone.intOf("Player3", "health"));
        boolean flash = false;
        // The flash is brief, so the loop polls every 10 ms for up to 700 ms; 160 * 240 + 120 is
        // row 160, column 120 of a 240-wide frame.
        for (long end = System.currentTimeMillis() + 700; !flash && System.currentTimeMillis() < end; Thread.sleep(10)) {
            flash = (Phone.paint()[160 * 240 + 120] & 0xffffff) == 0xff0000;
        }
        assertTrue("a red flash", flash);
        Phone.waitFor("the phone to vibrate", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.vibrations.contains(Integer.valueOf(200));
            }
        }, 1000);
        // the health strip slides in with four of its five units
        Phone.waitFor("the health strip", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.get(Phone.level(), "hudSlide")).intValue() == 0;
            }
        }, 3000);
        // x = 75 falls inside the fourth 21-pixel unit (still filled), and x = 96 inside the fifth
        // (now empty).
        Phone.waitPixel(4 + 21 * 3 + 8, 8, 0xe04040);
        Phone.waitPixel(4 + 21 * 4 + 8, 8, 0xfff0d0);
    }
}
