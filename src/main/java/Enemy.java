/*
 * Tracks one animated enemy whose state is -1 for inactive or 0, 1 or 2, picked by reset through
 * per-state countdowns. reset moves an active enemy to a random spot, chooses its frame and
 * rewinds its sheet frames, while update runs every frame. update moves the two falling parts
 * until both leave the screen, releases locked parts once frame 5 stops advancing, and counts
 * hideTimer down so a visible enemy turns inactive after 56 updates. The constructor ends with
 * reset(-1), so every new enemy starts parked and inactive.
 */
import javax.microedition.lcdui.Image;

public class Enemy {
	private static int margin;
	public static int size;	
	public int posX;
	public int posY;
	public int waitFrames;
	public int leftPos;
	public int rightPos;
	public int topPos;
	boolean leftLocked;
	boolean rightLocked;
	boolean visible;
	boolean paused;
	boolean falling;
	byte state;
	private byte countdownA;
	private byte countdownB;
	private byte countdownC;
	/**
	 * Updates left while visible: 2 * 28 = 56, refilled whenever it runs out or the enemy is
	 * hidden.
	 */
	private byte hideTimer = 2 * 28;
	int frame;	
	/**
	 * Pixels added to leftPos and topPos on each falling update.
	 */
	private byte speed = 30;
	
	public static int[] xOffsets;	
	public static int[] yOffsets;	
	public static int[] speeds;
	
	Sprite sheet;

	
	public Enemy(int waitA, int waitB, int waitC, Sprite spr) {
		sheet = spr;
		xOffsets = new int[4];
		yOffsets = new int[4];
		speeds = new int[4];
		
		countdownA = (byte) waitA;
		countdownB = (byte) waitB;
		countdownC = (byte) waitC;
		margin = 27;
		size = 30;
		falling = false;
		waitFrames = 60;
		leftPos = -size;
		rightPos = 180;
		topPos = -size;				
		// Parks the enemy at (-10, -10) in state -1, the only state for which reset returns true.
		reset(-1);
	}

	public Enemy() {
	}

	/**
	 * Returns null when Image.createImage fails, after printing the path.
	 */
	public static Image loadImage(String img) {
		Image image = null;
		try {
			image = Image.createImage(img);
		} catch (Exception e) {
			System.out.println("Exception while creating Image..." + img);
		}
		return image;
	}

	public final void updateFrame()
	{
		// State 0 is tested first, so a falling enemy in state 0 keeps frame 0; state -1 while not
		// falling leaves frame unchanged.
		if (state == 0)
			frame = 0;
		else if (state == 1)
			frame = 3;
		else if (state == 2 || falling)
			frame = 4;
	}
	
	public final void hideParts()
	{
		sheet.resetFrame(0);
		sheet.resetFrame(3);
		sheet.resetFrame(4);
	}
	
	public final boolean reset(int newState) {
		paused = false;
		boolean reset = false;
		state = (byte) newState;
		if (state == -1) {
			// inactive state
			posX = -10;
			posY = -10;
			reset = true;
		} else {
			// Each state stays as it is while its own countdown is above zero, spending one step
			// per call; once it reaches zero, state 0 becomes 1 or 2, state 1 becomes 0 and state
			// 2 becomes 0 or 1.
			if (state == 0) {
				if (countdownA > 0)
					countdownA--;
				else
					state = (byte) (Util.randomBelow(2) + 1);
			} else if (state == 1) {
				if (countdownB > 0)
					countdownB--;
				else
					state = 0;
			} else if (state == 2) {
				if (countdownC > 0)
					countdownC--;
				else
					state = (byte) (Util.randomBelow(2));
			}

			updateFrame();
			
			// Same spread as Bubble: x is 27 plus randomBelow(186), y is 30 plus randomBelow(240).
			posX = Util.randomBelow(240 - 2 * margin) + margin;
			posY = Util.randomBelow(240) + size;
			
			hideParts();
			
			visible = true;
			paused = false;
			leftLocked = false;
			rightLocked = false;
		}
		return reset;
	}

	public final boolean update() {
		if (falling) {
			if (waitFrames != -1 && leftPos != -1) {
				// Past 290 the part snaps to 320 + size = 350, so the exit test below passes on
				// the next check.
				if (leftPos > 290)
					leftPos = 320 + size;
				else {
					if (!leftLocked)
						leftPos += speed;
				}
			}

			if (rightPos != -1 && topPos != -1) {
				if (topPos > 290)
					topPos = 320 + size;
				else {
					if (!rightLocked)
						topPos += speed;
				}
			}

			// Both parts off screen ends the fall; this is the only path that makes update return
			// false.
			if (leftPos > 320 && topPos > 320) {
				falling = false;
				sheet.resetFrame(5);
				return false;
			}
		}

		// release a locked part once its animation has finished
		if (leftLocked && !sheet.advanceFrame(5)) {
			leftLocked = false;
			leftPos = 320 + size;
		}

		if (rightLocked && !sheet.advanceFrame(5)) {
			rightLocked = false;
			topPos = 320 + size;
		}

		// An inactive enemy still runs the falling and lock handling above, but skips the
		// visibility timer.
		if (state == -1)
			return true;

		if (visible) {
			// Example: from 56 it counts down to 0 over 56 updates, and the next update hides the
			// enemy, sets state -1 and refills the timer.
			if (hideTimer <= 0) {
				hideTimer = 2 * 28;
				visible = false;
				state = -1;
			} else
				hideTimer--;		
			
			// update animation frame
			updateFrame();
			sheet.nextFrame(frame);
		} else {
			hideTimer = 2 * 28;
		}

		return true;
	}
}
