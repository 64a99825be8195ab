/*
 * Plays level 1 and lets the fox take Kalia's last health, reaching level state 6. The left soft
 * key restarts the level with health 10 at index 0; a second loss is left to the main menu, screen
 * 3, with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game over: health at 0; the left soft key restarts the level, the right soft key leaves to the main menu. */
public class GameOverTest {
    static void lastHealthLostToTheFox() throws Exception {
        // With health 2, one bite of the fox ends the game.
        Phone.setStatic("Player3", "health", Byte.valueOf((byte) 2));
        Phone.steer(Phone.FOX, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.levelState() == 6;
            }
        }, 40000);
        Thread.sleep(400);
    }

    @Test
    public void restartThenLeave() throws Exception {
        Phone.start();
        Phone.playLevelOne();
        lastHealthLostToTheFox();
        assertEquals(Phone.text("EN", 93), Phone.get(Phone.level(), "completeText"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.introToPlay();
        assertEquals("health restored", 10, Phone.intOf("Player3", "health"));
        assertEquals(0, Phone.intOf("GameScreen2", "levelIndex"));
        lastHealthLostToTheFox();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
    }
}
