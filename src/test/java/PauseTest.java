/*
 * Plays level 1 and pauses with the right soft key (level state 2), checking the first and fourth
 * pause labels. It visits Guide and Options (menuMode 1 and 2), resumes, waits for the idle pause,
 * and declines then accepts Main menu. It then returns to level 1 from screen 10 and confirms
 * Exit, which must end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: the right soft key and 10 idle seconds stop the level; the pause menu's entries work. */
public class PauseTest {
    /**
     * The cursor stays where the last entry left it, so each count of downs is taken from there.
     */
    static void menuEntry(int downs) throws Exception {
        Phone.press(Phone.DOWN, downs);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseMenuEntriesAndPauses() throws Exception {
        Phone.start();
        Phone.playLevelOne();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitLevelState(2, 2000);
        Thread.sleep(300);
        Object level = Phone.level();
        String[] items = (String[]) Phone.get(level, "menuItems");
        assertEquals(Phone.text("EN", 30), items[0]);
        assertEquals(Phone.text("EN", 21), items[3]);

        menuEntry(1);
        assertEquals("Guide", 1, ((Integer) Phone.get(level, "menuMode")).intValue());
        Thread.sleep(300);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intOf("GameCanvas", "guidePage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, ((Integer) Phone.get(level, "menuMode")).intValue());
        menuEntry(1);
        assertEquals("Options", 2, ((Integer) Phone.get(level, "menuMode")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        // Two ups from Options bring the cursor back to Resume at the top.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Resume", 1, Phone.levelState());

        // ten seconds without a key
        Phone.waitLevelState(2, 14000);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.levelState());

        // Main menu asks, then leaves the level
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitLevelState(2, 2000);
        Thread.sleep(300);
        // Three downs from Resume reach Main menu, which asks first (menuMode 3).
        menuEntry(3);
        assertEquals(3, ((Integer) Phone.get(level, "menuMode")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: back to the pause menu", 0, ((Integer) Phone.get(level, "menuMode")).intValue());
        Phone.press(Phone.FIRE);
        // Fire asks again, and until the answer the game screen, state 10, stays.
        assertEquals(10, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(3);

        // Exit asks, then ends the MIDlet
        Phone.waitMenuLoaded();
        // Fire on the first main-menu entry opens screen 10; fire and the left soft key then lead
        // to the level's intro.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10);
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
        Phone.introToPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitLevelState(2, 2000);
        Thread.sleep(300);
        // Four downs from Resume reach Exit, which asks before the MIDlet ends.
        menuEntry(4);
        assertTrue(!Phone.ended());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.ended();
            }
        }, 3000);
    }
}
