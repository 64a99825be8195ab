import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play a level: Kalia flies with the keys and drifts down, collects the bubble, and the fox costs her health. */
public class PlayTest {
    @Test
    public void kaliaFliesCollectsAndGetsHit() throws Exception {
        Phone.start();
        Phone.recordVibrations();
        Phone.playLevelOne();
        int y0 = Phone.intOf("Player3", "baseY");
        Thread.sleep(600);
        assertTrue("Kalia drifts down", Phone.intOf("Player3", "baseY") > y0);
        int x0 = Phone.intOf("Player3", "baseX");
        Phone.hold(Phone.LEFT, 400);
        assertTrue("left moves her left", Phone.intOf("Player3", "baseX") < x0);

        Phone.collectBubble();
        assertEquals(1, Phone.intOf("Player3", "shotsFired"));
        assertTrue("the score panel slides in", ((Integer) Phone.get(Phone.level(), "hudY")).intValue() > -26);

        // down to the ground, where the fox walks
        Phone.steer(new Phone.Target() {
            public int[] where() throws Exception {
                Object fox = Phone.get(Phone.level(), "foxEnemy");
                return new int[]{((Integer) Phone.get(fox, "posX")).intValue(), 300};
            }
        }, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.intOf("Player3", "ammo") < 10;
            }
        }, 40000);
        assertEquals(8, Phone.intOf("Player3", "ammo"));
        assertTrue("the phone vibrates", Phone.vibrations.contains(Integer.valueOf(200)));
    }
}
