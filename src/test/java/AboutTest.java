/*
 * Starts the MIDlet with a temporary JAD as its properties and opens About. It checks that the
 * canvas carries the JAD's MIDlet-Version, English entry 0 as the title and entry 27 as the
 * credits, then leaves with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** About: the title, the MIDlet-Version of the suite and the credits. */
public class AboutTest {
    @Test
    public void showsVersionAndCredits() throws Exception {
        File jad = File.createTempFile("kalia", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Kalia,,KaliaGame\nMIDlet-Name: Kalia\nMIDlet-Vendor: Kalia\nMIDlet-Version: 2.3.4\n");
        w.close();
        Phone.start("--propertiesjad", jad.getPath());
        Phone.toMainMenu();
        // Up from the first entry wraps to the last of the seven entries, index 6, which is About
        // when no progress is saved.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8);
        Thread.sleep(300);
        Object canvas = Phone.canvas();
        assertEquals("2.3.4", Phone.get(canvas, "versionText"));
        assertEquals(Phone.text("EN", 0), Phone.get(canvas, "aboutTitle"));
        assertEquals(Phone.text("EN", 27), Phone.get(canvas, "aboutText"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
    }
}
