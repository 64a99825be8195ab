import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the phone. Starts the MIDlet headless in MicroEmulator at 240x320,
 * presses keys as a player does and reads the game's state through reflection
 * (the game's classes belong to MicroEmulator's class loader).
 */
public final class Phone {
    /**
     * Raw key codes handed straight to the display's keyPressed and keyReleased. The game must map
     * these same values.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by the first start and kept for the JVM. Every reflective lookup goes through its class
     * loader.
     */
    private static Displayable canvas;

    /** Starts the MIDlet once per JVM and waits for its canvas. */
    public static void start(String... extra) throws Exception {
        // A resizable device lets resize() change the screen later. The MIDlet's class name must
        // stay the last argument, after any extras.
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--appclasspath", "target/classes"));
        args.addAll(Arrays.asList(extra));
        args.add("KaliaGame");
        Headless.main(args.toArray(new String[0]));
        // Polls up to 100 times every 100 ms, so the MIDlet has about 10 s to show a screen.
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(100);
            // The MIDlet access is null until the MIDlet exists, and display() would throw before
            // then.
            if (MIDletBridge.getMIDletAccess() != null && display() != null) {
                canvas = display().getCurrent();
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("the MIDlet did not show its canvas");
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, each held long enough for the game's frame loop to see it. */
    public static void press(int key) throws Exception {
        // Held 300 ms, then 200 ms released, so repeated presses reach the game as separate
        // presses.
        display().keyPressed(key);
        Thread.sleep(300);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    public static Class<?> type(String name) throws Exception {
        // Needs start() first, since canvas is null before it. Initialising the class makes its
        // static fields readable.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, so an inherited field
        // fails with NoSuchFieldException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of one of the game's classes. */
    public static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    /** A field of one of the game's objects. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static void setStatic(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    public static Object canvas() {
        return canvas;
    }

    public static int screen() throws Exception {
        return ((Integer) get("GameCanvas", "screenState")).intValue();
    }

    /** Waits until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that holds at the last poll still
        // passes. Exceptions from holds() end the wait.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitScreen(int state) throws Exception {
        final int s = state;
        waitFor("screen " + state, new Condition() {
            public boolean holds() throws Exception {
                return screen() == s;
            }
        }, 15000);
    }

    /** The saved record of the game. */
    public static byte[] record() throws Exception {
        // Opening without create throws if the game has not saved yet. Record 1 is the only record
        // seed() writes.
        RecordStore rs = RecordStore.openRecordStore("Kalia_RMS", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The pixels of the phone's screen as the game last painted it. */
    public static int[] paint() throws Exception {
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Scan width 240 makes the array row-major: the pixel at (x, y) sits at y * 240 + x.
        return img.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** Language list (English, the first entry) and sound question (off): to the title screen. */
    public static void toTitle() throws Exception {
        waitScreen(0);
        // Fire takes the first language. The right soft key answers the sound question with off.
        press(FIRE);
        waitScreen(1);
        Thread.sleep(300);
        press(RIGHT_SOFT);
        waitScreen(2);
        Thread.sleep(300);
    }

    /** From the start to the main menu, loaded. */
    public static void toMainMenu() throws Exception {
        toTitle();
        titleToMainMenu();
    }

    /** From the title screen to the main menu, loaded. */
    public static void titleToMainMenu() throws Exception {
        press(FIRE);
        waitScreen(3);
        waitMenuLoaded();
    }

    /** Waits for the main menu's loading bar to finish. */
    public static void waitMenuLoaded() throws Exception {
        waitFor("main menu loaded", new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get("GameCanvas", "loadStep")).intValue() != -1;
            }
        }, 10000);
    }

    /** The entries of the main menu, in their order. */
    public static String[] menuLabels() throws Exception {
        return (String[]) get("GameCanvas", "menuLabels");
    }

    /** Writes the saved record before the game reads it (after start, before the language choice). */
    public static void seed(int progress, int puzzle) throws Exception {
        // Byte 0 holds the progress, byte 1 the puzzle level, byte 2 the music (0 is on) and byte
        // 5 the language. The casts wrap: seed(300, 0) stores 44.
        byte[] rec = {(byte) progress, (byte) puzzle, -1, 0, 0, -1};
        RecordStore rs = RecordStore.openRecordStore("Kalia_RMS", true);
        // On a new store addRecord creates record 1, which record() and the game read.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(rec, 0, rec.length);
        } else {
            rs.setRecord(1, rec, 0, rec.length);
        }
        rs.closeRecordStore();
    }

    /** The vibrations the game asked the phone for, in milliseconds. */
    public static final List<Integer> vibrations = new ArrayList<Integer>();

    /** Puts a recorder of vibrations between the game and the phone's device. */
    public static void recordVibrations() {
        // Wraps the device current at this call. Calling it twice wraps the proxy as well, and
        // each vibration is then counted twice. The list is never cleared.
        final Device real = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations.add((Integer) a[0]);
                        }
                        return m.invoke(real, a);
                    }
                }));
    }

    /** Entry i of a language's text file, as the game's files hold it. */
    public static String text(String lang, int i) throws Exception {
        // The path is relative to the working directory, so tests run from the project root.
        InputStream in = new FileInputStream("src/main/resources/STR_ID_" + lang + ".bin");
        byte[] b = new byte[in.available()];
        in.read(b);
        in.close();
        // A limit of -1 keeps empty entries at the end, so indices match the file's entry order.
        return new String(b, "US-ASCII").split("<>", -1)[i];
    }

    /** The running level (GameScreen2), or null. */
    public static Object level() throws Exception {
        return get("GameScreen", "levelScreen");
    }

    public static int levelState() throws Exception {
        // Throws when no level runs. waitLevelState checks level() first for that reason.
        return ((Integer) get(level(), "state")).intValue();
    }

    public static int intOf(String cls, String name) throws Exception {
        // Number, so byte, short and long fields read as well as int.
        return ((Number) get(cls, name)).intValue();
    }

    /** Waits until the running level is in the given state. */
    public static void waitLevelState(final int state, long millis) throws Exception {
        waitFor("level state " + state, new Condition() {
            public boolean holds() throws Exception {
                return level() != null && levelState() == state;
            }
        }, millis);
    }

    /** The centre of Kalia's box. */
    public static int[] kalia() throws Exception {
        // Copied before use so all four values come from one read. The box is x, y, width, height:
        // {100, 200, 20, 30} gives the centre {110, 215}.
        int[] box = ((int[]) get("Player3", "spriteSlots")).clone();
        return new int[]{box[0] + box[2] / 2, box[1] + box[3] / 2};
    }

    /** Where the player should fly to: a centre point, or null when there is nothing to reach. */
    public interface Target {
        int[] where() throws Exception;
    }

    /**
     * Flies Kalia with the arrow keys until the condition holds: each frame it presses
     * the keys that bring her speed toward the target.
     */
    public static void steer(Target target, Condition done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object player = get(level(), "player");
        try {
            while (!done.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Kalia did not reach her target in time: she is at "
                            + Arrays.toString(kalia()) + ", it at " + Arrays.toString(target.where()));
                }
                int[] t = target.where();
                // With no target the keys stay as last set until one appears.
                if (t != null) {
                    int[] k = kalia();
                    int vx = ((Integer) get(player, "velocityX")).intValue();
                    int vy = ((Integer) get(player, "velocityY")).intValue();
                    // Wanted speed is a quarter of the distance, capped at 8: 40 px away wants 8,
                    // 12 px wants 3.
                    int wantVx = Math.max(-8, Math.min(8, (t[0] - k[0]) / 4));
                    int wantVy = Math.max(-8, Math.min(8, (t[1] - k[1]) / 4));
                    // A dead band of 1 on each side keeps the keys from flipping every 60 ms step.
                    key(RIGHT, vx < wantVx - 1);
                    key(LEFT, vx > wantVx + 1);
                    key(UP, vy > wantVy + 1);
                    // Down is pressed only when the target is at least 24 px below. For smaller
                    // drops, releasing up lets her drift down.
                    key(DOWN, vy < wantVy - 1 && wantVy > 5);
                }
                Thread.sleep(60);
            }
        } finally {
            // Releases every arrow even after a timeout, so no key stays held into the next step.
            key(RIGHT, false);
            key(LEFT, false);
            key(UP, false);
            key(DOWN, false);
        }
    }

    private static void key(int code, boolean down) {
        if (down) {
            display().keyPressed(code);
        } else {
            display().keyReleased(code);
        }
    }

    /** The centre of the bubble. */
    public static final Target BUBBLE = new Target() {
        public int[] where() throws Exception {
            Object bubble = get(level(), "bubble");
            // A settled bubble gives no target, and the steering waits.
            if (((Boolean) get(bubble, "settled")).booleanValue()) {
                return null;
            }
            int[] box = (int[]) get("Bubble", "frames");
            return new int[]{box[0] + box[2] / 2, box[1] + box[3] / 2};
        }
    };

    /** The ground under the fox, where it bites. */
    public static final Target FOX = new Target() {
        public int[] where() throws Exception {
            // Near the bottom of the 320-pixel screen, at the fox's current x.
            return new int[]{((Integer) get(get(level(), "foxEnemy"), "posX")).intValue(), 300};
        }
    };

    /** Collects one bubble; returns the count of collected bubbles at that moment. */
    public static int collectBubble() throws Exception {
        final int before = intOf("Player3", "bubblesCollected");
        final int[] count = new int[1];
        steer(BUBBLE, new Condition() {
            public boolean holds() throws Exception {
                count[0] = intOf("Player3", "bubblesCollected");
                // Also stops when play leaves state 1, so the returned count can equal the one
                // before.
                return count[0] > before || levelState() != 1;
            }
        }, 30000);
        return count[0];
    }

    /** From the intro of a level (after its loading) into play. */
    public static void introToPlay() throws Exception {
        waitIntro();
        press(FIRE);
        waitLevelState(1, 5000);
    }

    /** Waits for a level's intro to show its goal. */
    public static void waitIntro() throws Exception {
        // The 15 s covers the level's loading.
        waitLevelState(0, 15000);
        waitFor("the intro text", new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(level(), "initStep")).intValue() != -1;
            }
        }, 5000);
    }

    /** From the start to play in level 1: New game, How to play, story skipped, intro. */
    public static void playLevelOne() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScreen(10);
        Thread.sleep(500);
        press(FIRE);
        waitFor("the story", new Condition() {
            public boolean holds() throws Exception {
                return intOf("GameScreen", "state") == 2;
            }
        }, 5000);
        Thread.sleep(300);
        press(LEFT_SOFT);
        introToPlay();
    }

    /** Gives the phone's screen another size, as MicroEmulator's resize does. */
    public static void resize(int w, int h) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        // Tells the display the size changed, so the canvas sees the new size. The 400 ms give it
        // time to repaint.
        display().sizeChanged();
        Thread.sleep(400);
    }

    /** The colour (RGB) of one pixel of the phone's screen. */
    public static int pixel(int x, int y) throws Exception {
        Thread.sleep(300);
        // The mask drops alpha so colours compare as plain RGB. The index assumes a 240-wide
        // screen.
        return paint()[y * 240 + x] & 0xffffff;
    }

    /** Waits until a pixel of the screen has the colour (screens that draw only on their update frames). */
    public static void waitPixel(final int x, final int y, final int colour) throws Exception {
        waitFor("colour " + Integer.toHexString(colour) + " at " + x + "," + y, new Condition() {
            public boolean holds() throws Exception {
                Thread.sleep(30);
                return (paint()[y * 240 + x] & 0xffffff) == colour;
            }
        }, 2000);
    }

    /** Whether the MIDlet has ended. */
    public static boolean ended() throws Exception {
        // Ended only when the game set its stopped flag and no longer is the current MIDlet.
        return ((Boolean) get("GameCanvas", "stopped")).booleanValue()
                && !(MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("KaliaGame"));
    }

    /** With saved progress: Continue, the level of the progress from the level choice, its story skipped, to its intro. */
    public static void continueToLevel(int progress) throws Exception {
        // Seeded before the main menu, so the game reads this progress.
        seed(progress, 0);
        toMainMenu();
        press(FIRE);
        waitScreen(10);
        Thread.sleep(600);
        press(FIRE);
        Thread.sleep(300);
        press(LEFT_SOFT);
        waitLevelState(0, 15000);
    }

    /** A point away from the bubble and off the ground, where Kalia can wait without idling. */
    public static final Target PARK = new Target() {
        public int[] where() throws Exception {
            int[] b = (int[]) get("Bubble", "frames");
            // Picks the other half of the screen from the bubble on each axis. A bubble at (60,
            // 100) gives (200, 220).
            return new int[]{b[0] < 120 ? 200 : 40, b[1] < 140 ? 220 : 50};
        }
    };
}
