/*
 * Seeds progress 3 so Continue is first, then chooses New game. The right soft key declines and
 * keeps byte 0 at 3, while fire twice accepts and resets it to 0. On screen 10, holding down and
 * up scrolls the How to play panel, and fire steps through level 1's two story pages to its intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game with saved progress: confirm, progress reset, How to play panel scrolls, story, level 1. */
public class NewGameTest {
    @Test
    public void confirmResetHowToPlayStoryLevelOne() throws Exception {
        Phone.start();
        Phone.seed(3, 0);
        Phone.toMainMenu();
        assertEquals(Phone.text("EN", 30), Phone.menuLabels()[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("New game asks first", 1, Phone.intOf("GameCanvas", "confirmStep"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: back to the menu", 0, Phone.intOf("GameCanvas", "confirmStep"));
        assertEquals(3, Phone.screen());
        assertEquals(3, Phone.record()[0]);
        // The first fire asks again, as the cursor is still on New game; the second accepts.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10);
        assertEquals("progress reset", 0, Phone.record()[0]);

        // How to play panel
        Thread.sleep(500);
        Object screen = Phone.get(Phone.canvas(), "gameScreen");
        assertEquals(0, Phone.intOf("GameScreen", "state"));
        // The panel's scroll offset is read from cursorX; scrolling down lowers it.
        int top = ((Integer) Phone.get(screen, "cursorX")).intValue();
        Phone.hold(Phone.DOWN, 500);
        int scrolled = ((Integer) Phone.get(screen, "cursorX")).intValue();
        assertTrue("down scrolls the text", scrolled < top);
        Phone.hold(Phone.UP, 500);
        assertTrue("up scrolls back", ((Integer) Phone.get(screen, "cursorX")).intValue() > scrolled);

        // story of level 1, then the level
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.intOf("GameScreen", "state"));
        assertEquals(Phone.text("EN", 47).substring(3), Phone.get(screen, "dialogText"));
        Phone.press(Phone.FIRE);
        assertEquals(Phone.text("EN", 48).substring(3), Phone.get(screen, "dialogText"));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.intOf("GameScreen", "state"));
        Phone.introToPlay();
        assertEquals(0, Phone.intOf("GameScreen2", "levelIndex"));
    }
}
