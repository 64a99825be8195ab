/**
 * Models one character that enters at the left or right edge. The constructor takes its enabled
 * flag from cf and its interval either from ti or, when ti is 1, as 50 + randomBelow(50) + 1.
 * setSide then clears the hit and stun flags and places it half of width 84 past the chosen edge
 * at y = 320 - 22 - 15 = 283. selectFrame uses side 0 for even frames and side 1 for odd ones:
 * stunned gives 6/7, a cooldown of 0 gives 4/5, enabled but hidden gives 1/3, and anything else
 * gives 0/2. getFrames returns the sheet's box for that frame, shifted to posX and posY.
 */
public final class Player2 {
	private static int height;
	public static int width;
	public static int frame;
	public static int[] frameBuffer;
	public int posX;
	public int posY;
	public int offsetY;
	boolean enabled;
	boolean hitFlag;
	boolean visible;
	boolean wasHit;
    boolean shot;
	boolean stunned;
    byte side;
	byte interval;
	byte cooldown;

	int stepSize;

	Sprite sheet;
	private int[] outputBuffer = new int[4];

	public Player2(int cf, int ti, Sprite spr) {
		sheet = spr;
		if (cf == 0) { // player interaction flag
			enabled = false;
		} else {
			enabled = true;
		}

		if (ti == 1) { // update interval, random when 1
			interval = (byte) (50 + Util.randomBelow(50) + 1);
		} else {
			interval = (byte) ti;
		}
		
		frameBuffer = new int[4];
		offsetY = 0;
		cooldown = 28;		
		width = 84;
		height = 45;
		stepSize = 4;
		setSide(Util.randomBelow(2));
		loadAnimations();
	}
	
	public final int[] getFrames(boolean reverse) {
		outputBuffer = sheet.getCurrentBox(frame);		
		
		// move the frame box to the current position
		outputBuffer[0] += posX;
		outputBuffer[1] += posY;
		return outputBuffer;
	}
	
	public final void setSide(int s) {
		
		wasHit = false;
		hitFlag = false;
		visible = true;
		shot = false;
		stunned = false;
		
		side = (byte) s;
		if (side == 0)
			posX = 0 - (width >> 1);
		else 
			posX = 240 + (width >> 1);
		posY = 320 - (height >> 1) - 15;
	}

	public final void selectFrame() {
		if (side == 0) {
			if (stunned)
				frame = 6;
			else if (cooldown == 0)
				frame = 4;
			else if (enabled && !visible)
				frame = 1;
			else
				frame = 0;
		} else if (side == 1) {
			if (stunned)
				frame = 7;
			else if (cooldown == 0)
				frame = 5;
			else if (enabled && !visible)
				frame = 3;
			else
				frame = 2;
		}
	}
	
	public final void loadAnimations() {
		sheet.resetFrame(3);
		sheet.resetFrame(1);
		sheet.resetFrame(2);
		sheet.resetFrame(0);
		sheet.resetFrame(5); 
		sheet.resetFrame(4); 
		sheet.resetFrame(7); 
		sheet.resetFrame(6);
	}
}
