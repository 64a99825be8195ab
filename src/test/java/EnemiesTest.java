/*
 * Reaches level 9 through saved progress 8 and flies Kalia into the vulture and then the
 * crocodile. Each hit must cost exactly two health points, and the named enemy must have its shot
 * field set, so a stone of another enemy does not count as its hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9: the vulture and the crocodile cost Kalia health when she flies into them. */
public class EnemiesTest {
    static Object enemy(String name) throws Exception {
        return Phone.get(Phone.level(), name);
    }

    static int field(String enemy, String name) throws Exception {
        return ((Number) Phone.get(enemy(enemy), name)).intValue();
    }

    /** Flies into the enemy until it is the one that hurts Kalia (a stone of another may come first). */
    static void hurtBy(String name, Phone.Target target) throws Exception {
        // Up to three tries. Each try waits for any health loss, asserts the loss is 2, returns
        // once the named enemy reports shot, and otherwise pauses 1.5 s before flying in again.
        for (int i = 0; i < 3; i++) {
            final int health = Phone.intOf("Player3", "health");
            Phone.steer(target, new Phone.Condition() {
                public boolean holds() throws Exception {
                    return Phone.intOf("Player3", "health") < health;
                }
            }, 40000);
            assertEquals(health - 2, Phone.intOf("Player3", "health"));
            if (((Boolean) Phone.get(enemy(name), "shot")).booleanValue()) {
                return;
            }
            Thread.sleep(1500);
        }
        // Three hits by something else fail the test.
        assertTrue(name + " did not hurt Kalia", false);
    }

    @Test
    public void vultureAndCrocodileHurt() throws Exception {
        Phone.start();
        // The level choice opens with its cursor on the saved progress, so progress 8 starts level
        // index 8, the ninth level.
        Phone.continueToLevel(8);
        Phone.introToPlay();
        hurtBy("vultureEnemy", new Phone.Target() {
            public int[] where() throws Exception {
                return new int[]{field("vultureEnemy", "offsetX"), field("vultureEnemy", "offsetY")};
            }
        });
        Thread.sleep(1500);
        hurtBy("crocEnemy", new Phone.Target() {
            public int[] where() throws Exception {
                // The crocodile is aimed at by its x on the ground line, y 310.
                return new int[]{field("crocEnemy", "x"), 310};
            }
        });
    }
}
