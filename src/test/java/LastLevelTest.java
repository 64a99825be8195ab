import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Completing the last level shows the all-levels screen, then the main menu. */
public class LastLevelTest {
    @Test
    public void lastLevelShowsAllLevelsComplete() throws Exception {
        Phone.start();
        Phone.continueToLevel(14);
        Phone.introToPlay();
        assertEquals(14, Phone.intOf("GameScreen2", "levelIndex"));
        // the goal but one bubble is reached
        Phone.setStatic("Player3", "bubblesCollected", Byte.valueOf((byte) (Phone.intOf("Player3", "bubbleGoal") - 1)));
        // One more bubble reaches the goal.
        Phone.collectBubble();
        Phone.waitLevelState(3, 3000);
        Thread.sleep(400);
        Phone.press(Phone.FIRE);
        Phone.waitLevelState(5, 3000);
        assertEquals(Phone.text("EN", 101), Phone.get(Phone.level(), "optionB"));
        // Progress stays 14 because no level follows the last one.
        assertEquals(14, Phone.record()[0]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(3);
    }
}
