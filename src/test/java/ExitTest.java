/*
 * From the main menu, two ups wrap the cursor from the first entry to Exit. Firing it must end the
 * MIDlet within three seconds.
 */
import org.junit.Test;

/** Exit from the main menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.ended();
            }
        }, 3000);
    }
}
