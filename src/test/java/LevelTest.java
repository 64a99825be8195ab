import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The last level, started from the level choice: its data (goal and enemies) and its sprites. */
public class LevelTest {
    @BeforeClass
    public static void toLevelFifteen() throws Exception {
        Phone.start();
        Phone.continueToLevel(14);
        Phone.waitIntro();
    }

    @Test
    public void levelDataGivesGoalAndEnemies() throws Exception {
        Object level = Phone.level();
        // The last level's goal is 12, written into the text in place of #.
        assertEquals(Phone.text("EN", 92).replace("#", "12"), Phone.get(level, "messageText"));
        assertNotNull(Phone.get(level, "foxEnemy"));
        assertNotNull(Phone.get(level, "crocEnemy"));
        assertNotNull(Phone.get(level, "vultureEnemy"));
        assertNotNull(Phone.get(level, "boxEnemy"));
        assertTrue("the vulture carries a stone", ((Boolean) Phone.get(Phone.get(level, "vultureEnemy"), "hasShadow")).booleanValue());
    }

    /** Whether a pixel of the colour lies in the box x, y, w, h of the image. */
    static boolean drawnIn(int[] px, int colour, int x, int y, int w, int h) {
        // Pixels run row by row, 240 wide and 320 high, so (i, j) is at j * 240 + i. The box is
        // clipped to the screen, and alpha is masked off.
        for (int j = Math.max(0, y); j < Math.min(320, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(240, x + w); i++) {
                if ((px[j * 240 + i] & 0xffffff) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These are kept across polls, so Kalia and the bubble may each be found on a different paint.
     */
    static boolean kalia;
    static boolean bubble;

    /** Paints the canvas into an image and looks for Kalia and the bubble at their boxes. */
    static boolean paintAndLook() throws Exception {
        Phone.setStatic("GameCanvas", "transitionPending", Boolean.TRUE);
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        Phone.display().paint(g);
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int[] k = (int[]) Phone.get("Player3", "spriteSlots");
        int[] b = (int[]) Phone.get("Bubble", "frames");
        // Kalia's body (pink, or red when hit) in her box, the bubble (light blue) in its box
        kalia = kalia || drawnIn(px, 0xf080b0, k[0], k[1], k[2], k[3]) || drawnIn(px, 0xe03030, k[0], k[1], k[2], k[3]);
        bubble = bubble || drawnIn(px, 0x90d0ff, b[0], b[1], b[2], b[3]);
        return kalia && bubble;
    }

    @Test
    public void spritesAreDrawn() throws Exception {
        // BeforeClass only waits for the intro, so the test starts play when the level is still in
        // state 0.
        if (Phone.levelState() == 0) {
            Phone.introToPlay();
        }
        final long start = System.currentTimeMillis();
        // Kalia keeps up in the sky while the enemies come in, then the canvas is painted
        Phone.steer(new Phone.Target() {
            public int[] where() throws Exception {
                return new int[]{120, 40};
            }
        }, new Phone.Condition() {
            public boolean holds() throws Exception {
                // Four seconds pass before looking, so the enemies have come in.
                return System.currentTimeMillis() - start > 4000 && paintAndLook();
            }
        }, 10000);
        // Play must still be running after the paints.
        assertEquals(1, Phone.levelState());
    }
}
