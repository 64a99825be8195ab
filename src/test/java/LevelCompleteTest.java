/*
 * Plays level 1 and collects four bubbles to reach level state 3, level complete, checking its
 * header is English entry 95. Fire then saves progress 1 in record byte 0 and opens the level
 * choice with its cursor on level index 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level complete: the goal reached shows the level-complete screen, saves the next level and opens the level choice. */
public class LevelCompleteTest {
    @Test
    public void fourBubblesCompleteLevelOne() throws Exception {
        Phone.start();
        Phone.playLevelOne();
        // Four bubbles are level 1's goal.
        for (int i = 0; i < 4; i++) {
            Phone.collectBubble();
        }
        Phone.waitLevelState(3, 3000);
        Thread.sleep(400);
        assertEquals(Phone.text("EN", 95), Phone.get(Phone.level(), "titleHeader"));
        Phone.press(Phone.FIRE);
        assertEquals("the next level is saved", 1, Phone.record()[0]);
        Phone.waitFor("the level choice", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.intOf("GameScreen", "state") == 1;
            }
        }, 3000);
        Object screen = Phone.get(Phone.canvas(), "gameScreen");
        assertEquals(1, ((Integer) Phone.get(screen, "cursor")).intValue());
    }
}
