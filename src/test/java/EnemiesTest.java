import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 9: the vulture and the crocodile cost Kalia health when she flies into them. */
public class EnemiesTest {
    static int field(String enemy, String name) throws Exception {
        return ((Number) Phone.get(Phone.get(Phone.level(), enemy), name)).intValue();
    }

    /** Flies into the target until Kalia loses health; returns what she has left. */
    static int flyInto(Phone.Target target) throws Exception {
        final int health = Phone.intOf("Player3", "ammo");
        Phone.steer(target, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.intOf("Player3", "ammo") < health;
            }
        }, 40000);
        return Phone.intOf("Player3", "ammo");
    }

    @Test
    public void vultureAndCrocodileHurt() throws Exception {
        Phone.start();
        Phone.continueToLevel(8);
        Phone.introToPlay();
        assertEquals(8, flyInto(new Phone.Target() {
            public int[] where() throws Exception {
                return new int[]{field("vultureEnemy", "offsetX"), field("vultureEnemy", "offsetY")};
            }
        }));
        assertEquals("the vulture's hit", Boolean.TRUE, Phone.get(Phone.get(Phone.level(), "vultureEnemy"), "shot"));
        Thread.sleep(1500);
        assertEquals(6, flyInto(new Phone.Target() {
            public int[] where() throws Exception {
                return new int[]{field("crocEnemy", "x"), 310};
            }
        }));
        assertEquals("the crocodile's bite", Boolean.TRUE, Phone.get(Phone.get(Phone.level(), "crocEnemy"), "shot"));
    }
}
