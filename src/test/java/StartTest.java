import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start and language: the MIDlet starts at 240x320 on the language list, and the choice is saved and used. */
public class StartTest {
    @Test
    public void languageChoiceIsSavedAndTheGameGoesOn() throws Exception {
        Phone.start();
        Phone.waitScreen(0);
        // One down selects the second language, French, which is saved as index 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1);
        assertEquals("byte 5 holds the chosen language (Francais)", 1, Phone.record()[5]);
        assertEquals("/STR_ID_FR.bin", Phone.get("GameCanvas", "stringFilePath"));
        Phone.waitFor("the sound question", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get("GameCanvas", "soundQuestion") != null;
            }
        }, 5000);
        // Entry 5 of the French file, so the chosen language is the one in use.
        assertEquals(Phone.text("FR", 5), Phone.get("GameCanvas", "soundQuestion"));
    }
}
