/**
 * Holds one bubble's spawn point and stage: reset sets startX to 27 plus Util.randomBelow(186) and
 * startY to 30 plus Util.randomBelow(240), rewinds sheet frames 1 and 2, and marks it placed but
 * unsettled, after which updateStage gives stage 2 when settled, otherwise 1.
 */
public final class Bubble {
	private static int spawnMinY;
	private static int spawnMinX;
	
	public int startX;
	public int startY;
	public int stage;
	boolean placed;
	boolean settled;
	public static int[] frames;
	Sprite sheet;
	
	public Bubble(int pos, Sprite spr) {
		sheet = spr;
		frames = new int[4];
		spawnMinX = 27;
		spawnMinY = 30;
		reset();
	}

	public final void updateStage()
	{
		if (settled)
			stage = 2;
		else
			stage = 1;
	}
	
	public final void releaseParts()
	{
		sheet.resetFrame(1);
		sheet.resetFrame(2);
	}	
	
	public final void reset() {

		startX = Util.randomBelow(240 - 2 * spawnMinX) + spawnMinX;
		startY = Util.randomBelow(240) + spawnMinY;
		
		releaseParts();
		placed = true;
		settled = false;
	}
}
