/*
 * Seeds progress 2 and picks the third language in the list. German entries must reach the sound
 * question, the main-menu labels and the level choice, whose count reads 15 and whose
 * selected-level text is German entry 34.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Texts: the chosen language's file gives the screens their words; the level count reads 15. */
public class LanguageTest {
    @Test
    public void germanTextsReachTheScreens() throws Exception {
        Phone.start();
        Phone.seed(2, 0);
        Phone.waitScreen(0);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1);
        Thread.sleep(500);
        assertEquals(Phone.text("GE", 5), Phone.get("GameCanvas", "soundQuestion"));
        // The German and French entries differ, so the first check really tells the languages
        // apart.
        assertFalse(Phone.text("GE", 5).equals(Phone.text("FR", 5)));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
        Phone.titleToMainMenu();
        String[] labels = Phone.menuLabels();
        assertEquals(Phone.text("GE", 30), labels[0]);
        // With progress saved, Continue comes first and entry 12 moves to second place.
        assertEquals(Phone.text("GE", 12), labels[1]);
        // Continue: the level choice counts the levels from the texts
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10);
        Thread.sleep(500);
        Object screen = Phone.get(Phone.canvas(), "gameScreen");
        assertEquals(15, ((Integer) Phone.get(screen, "levelCount")).intValue());
        assertEquals(Phone.text("GE", 34), Phone.get(screen, "selectedLevelText"));
    }
}
