import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Items (level 3, the crocodile): a bubble brings an item; freeze stops the enemies, stones stun them, refill gives health back. */
public class ItemsTest {
    static Object item() throws Exception {
        return Phone.get(Phone.level(), "trigger");
    }

    static Object croc() throws Exception {
        return Phone.get(Phone.level(), "crocEnemy");
    }

    static int crocX() throws Exception {
        return ((Integer) Phone.get(croc(), "x")).intValue();
    }

    /**
     * State -1 means no item; an item counts only when it is also visible.
     */
    static boolean itemShown() throws Exception {
        return ((Byte) Phone.get(item(), "state")).byteValue() != -1 && ((Boolean) Phone.get(item(), "visible")).booleanValue();
    }

    /** Kalia's health just before she took the item. */
    static int healthBefore;

    /** Collects bubbles until one brings an item, makes it the given kind and flies into it. */
    static void takeItem(int kind) throws Exception {
        // Up to three bubbles are collected, each given two seconds to bring an item.
        for (int i = 0; i < 3 && !itemShown(); i++) {
            Phone.collectBubble();
            long end = System.currentTimeMillis() + 2000;
            while (!itemShown() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        // the item's kind is drawn at random: the test picks it
        Phone.set(item(), "state", Byte.valueOf((byte) kind));
        Phone.steer(new Phone.Target() {
            public int[] where() throws Exception {
                return new int[]{((Integer) Phone.get(item(), "posX")).intValue(), ((Integer) Phone.get(item(), "posY")).intValue()};
            }
        }, new Phone.Condition() {
            // Health is recorded on every poll while the item is shown, so once it vanishes
            // healthBefore is the value just before the pickup.
            public boolean holds() throws Exception {
                if (itemShown()) {
                    healthBefore = Phone.intOf("Player3", "health");
                    return false;
                }
                return true;
            }
        }, 8000);
    }

    @Test
    public void freezeStonesRefill() throws Exception {
        Phone.start();
        Phone.continueToLevel(2);
        Phone.introToPlay();

        // Kinds used here: 1 is freeze, 2 is stones, 0 is refill.
        takeItem(1);
        assertEquals(Boolean.TRUE, Phone.get("GameScreen2", "freeze"));
        int x = crocX();
        // 700 ms without movement shows that the freeze holds.
        Thread.sleep(700);
        assertEquals("the crocodile is frozen", x, crocX());
        // Kalia waits at PARK until the freeze ends, and then the crocodile must move again.
        Phone.steer(Phone.PARK, new Phone.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) Phone.get("GameScreen2", "freeze")).booleanValue();
            }
        }, 12000);
        final int frozenAt = x;
        Phone.waitFor("the crocodile walking again", new Phone.Condition() {
            public boolean holds() throws Exception {
                return crocX() != frozenAt;
            }
        }, 3000);

        takeItem(2);
        Phone.waitFor("the crocodile stunned", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Phone.get(croc(), "stunned")).booleanValue();
            }
        }, 4000);

        // after three bites, the refill
        Phone.setStatic("Player3", "health", Byte.valueOf((byte) 4));
        // Refill gives 2, so from 4 the expected health is 6.
        takeItem(0);
        assertEquals(healthBefore + 2, Phone.intOf("Player3", "health"));
    }
}
