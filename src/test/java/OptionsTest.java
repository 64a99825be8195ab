/*
 * Records vibrations, seeds puzzle level 3, answers the sound question with the left soft key and
 * opens Options. Each toggle is checked in its record byte (2 music, 3 vibration, 4 story) and in
 * force: bgmPlayer is null when off and a started player when on. Reset is declined and then
 * accepted, clearing byte 1, and with story off New game goes from How to play straight to the
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Options: music, vibration and story on and off, each saved and in force; reset asks, then clears the puzzle level. */
public class OptionsTest {
    @Test
    public void eachOptionSavedAndInForce() throws Exception {
        Phone.start();
        Phone.recordVibrations();
        Phone.seed(0, 3);
        Phone.waitScreen(0);
        // Fire on the language list picks its first entry, English.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1);
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(2);
        Phone.titleToMainMenu();
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(7);
        Thread.sleep(300);
        String[] labels = (String[]) Phone.get("GameCanvas", "optionLabels");
        assertEquals(Phone.text("EN", 43), labels[0]);

        Phone.press(Phone.FIRE);
        assertEquals("music off", 1, Phone.record()[2]);
        assertEquals(null, Phone.get("GameCanvas", "bgmPlayer"));
        Phone.press(Phone.FIRE);
        assertEquals("music on", 0, Phone.record()[2]);
        Player music = (Player) Phone.get("GameCanvas", "bgmPlayer");
        assertTrue(music != null && music.getState() == Player.STARTED);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("vibration off", 1, Phone.record()[3]);
        // The array read before the toggle now shows entry 42, so the game rewrites that same
        // array in place.
        assertEquals(Phone.text("EN", 42), labels[1]);
        Phone.press(Phone.FIRE);
        assertEquals("vibration on", 0, Phone.record()[3]);
        // By now the game has asked the device for a 100 ms vibration.
        assertTrue(Phone.vibrations.contains(Integer.valueOf(100)));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("story off", 1, Phone.record()[4]);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("reset asks", 1, Phone.intOf("GameCanvas", "confirmStep"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: nothing reset", 3, Phone.record()[1]);
        assertEquals(7, Phone.screen());
        // Fire asks about reset again; the left soft key accepts.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("puzzle level reset", 0, Phone.record()[1]);

        // story off: New game goes from How to play straight to the level
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuLoaded();
        // Four ups lead from the Options entry back to the first one, New game, since progress 0
        // shows no Continue.
        Phone.press(Phone.UP, 4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10);
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.intOf("GameScreen", "state"));
    }
}
