import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class is the entry point of the game.
 */
public class KaliaGame extends MIDlet {
	public static KaliaGame instance;

	/**
	 * The game canvas.
	 */
	private GameCanvas canvas;

	/**
	 * Display.
	 */
	public static Display display;

	/**
	 * Constructor method.
	 */
	public KaliaGame() {
		super();
		this.canvas = null;
		instance = this;
	}

	/**
	 * Defines the sequence of methods to be executed when the midlet is paused.
	 */
	public void pauseApp() {
		// The canvas is created in startApp, so it must run before this method.
		canvas.hideNotify();
	}

	/**
	 * Defines the sequence of methods to be executed when the midlet is destroyed.
	 */
	public void destroyApp(boolean unconditional) {
		canvas.stop();
		canvas = null;

		// inform the midlet that it should be destroyed
		notifyDestroyed();
	}

	/**
	 * Defines the sequence of methods to be executed when the midlet is started.
	 */
	public void startApp() {
		// startApp runs again after a pause. The canvas is created only once, and later calls
		// resume it through showNotify.
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.start ();

			// display the canvas(game)
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}
}
