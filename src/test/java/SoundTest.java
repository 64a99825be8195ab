/*
 * Answers the sound question with the left soft key, then checks the saved music flag, the logo
 * fade timing, and that menu music is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound question: the left soft key turns the music on and saves it; logo, title, then fire goes on. */
public class SoundTest {
    @Test
    public void musicOnThenLogoTitleAndMenu() throws Exception {
        Phone.start();
        Phone.waitScreen(0);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1);
        Thread.sleep(300);
        // Taken before the key press, so the measured time covers the whole logo fade.
        long answered = System.currentTimeMillis();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("byte 2: music on", 0, Phone.record()[2]);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "musicEnabled"));
        assertEquals("the logo shows before the title", 1, Phone.screen());
        Phone.waitScreen(2);
        // 64 * 130 = 8320 ms, below the nominal 64 * 142, which leaves room for frame-timing
        // jitter.
        assertTrue("the logo fades over 64 frames of 142 ms", System.currentTimeMillis() - answered >= 64 * 130);
        Phone.titleToMainMenu();
        Thread.sleep(1000);
        Player music = (Player) Phone.get("GameCanvas", "bgmPlayer");
        assertTrue("the menu music plays", music != null && music.getState() == Player.STARTED);
    }
}
