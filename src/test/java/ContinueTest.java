import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: the level choice shows 15 levels, those past the progress locked; an open one starts with its story. */
public class ContinueTest {
    @Test
    public void lockedLevelsStayAndOpenOneStarts() throws Exception {
        Phone.start();
        // With progress 2 saved, the menu starts with Continue and the level choice opens with the
        // cursor on index 2.
        Phone.seed(2, 0);
        Phone.toMainMenu();
        assertEquals(Phone.text("EN", 30), Phone.menuLabels()[0]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10);
        Thread.sleep(600);
        Object screen = Phone.get(Phone.canvas(), "gameScreen");
        assertEquals(1, Phone.intOf("GameScreen", "state"));
        assertEquals(2, ((Integer) Phone.get(screen, "cursor")).intValue());
        // carousel slots: level 2 (open), level 3 (cursor), level 4 (locked, grey)
        Phone.waitPixel(24, 70, 0xd8b890);
        Phone.waitPixel(24, 128, 0xff8080);
        Phone.waitPixel(24, 186, 0xa0a0a0);

        // Down moves to index 3, past the progress, and fire there must leave the choice open.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("a locked level does not start", 1, Phone.intOf("GameScreen", "state"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("its story first", 2, Phone.intOf("GameScreen", "state"));
        assertEquals(Phone.text("EN", 52).substring(3), Phone.get(screen, "dialogText"));
        Phone.press(Phone.FIRE);
        Phone.introToPlay();
        // Level indexes count from 0, so the cursor's index 2 is the level that starts.
        assertEquals(2, Phone.intOf("GameScreen2", "levelIndex"));
    }
}
