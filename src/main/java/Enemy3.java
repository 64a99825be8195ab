/**
 * Holds the state of a ground enemy, 155×36, that starts just off the left or right edge of a
 * 240×320 screen, with an optional Bird companion. chooseAnimation maps the side and flags to one
 * of eight animations on the shared sheet: 4–7 for side 0 and 0–3 for side 1. setSide resets the
 * per-pass flags and position. The constructor must call setSheets before creating the companion,
 * because the Bird receives effectsSheet.
 */
public final class Enemy3 {

    byte side;
    byte type;
    public boolean stunned;
    boolean hasCompanion;
    boolean shot;
    boolean throwing;
    boolean stoneThrown;
    boolean stoneDone;
    byte timer;
    Sprite sheet;
    public int x;
    public int y;
    public int frame;
    public int width;
    public int height;
    public int animIndex;
    int frameCount;
    boolean facingLeft;
    Bird companion;
    /**
     * Static, so every instance shares these arrays, and each constructor replaces them.
     */
    public static int[] xBounds;
    public static int[] yBounds;
    Sprite effectsSheet;

    public Enemy3(int hasFriend, int task, int direction, Sprite parts, Sprite pieces) {

        setSheets(parts, pieces);
        if (hasFriend == 0) {
            hasCompanion = false;
        } else {
            hasCompanion = true;
            companion = new Bird(task, effectsSheet);
        }

        if (direction == 1) {
            // Direction 1 picks a type from 51 to 100 based on the current time; any other value
            // is stored as the type directly.
            type = (byte) (Util.randomBelow(50) + 51);
        } else {
            type = (byte) direction;
        }
        xBounds = new int[4];
        yBounds = new int[4];
        frame = 0;
        timer = (byte) 14;
        height = 36;
        this.width = 155;
        frameCount = 3;
        // Runs after width and height are set because it positions from them: side 0 gives x =
        // -77, side 1 gives x = 317, and both give y = 284.
        setSide(Util.randomBelow(2));
        loadAnimations();
    }

    public final void setSheets(Sprite parts, Sprite pieces) {
        sheet = parts;
        effectsSheet = pieces;
    }

    public final int[] getScreenPos(boolean shiftForBorders) {

        int[] screenPos = null;

        screenPos = sheet.getCurrentBox(animIndex);
        // Only the first two box entries are offset, turning the sheet-relative box into screen
        // coordinates.
        screenPos[0] += x;
        screenPos[1] += y;

        return screenPos;
    }

    public final void setSide(int value) {
        facingLeft = false;
        shot = false;
        throwing = false;
        stoneThrown = false;
        stoneDone = true;
        stunned = false;
        side = (byte) value;
        // start just off-screen on the chosen side
        if (side == 0) {
            x = 0 - (width >> 1);
        } else {
            x = 240 + (width >> 1);
        }
        y = 320 - height;
        if (hasCompanion) {
            companion.spawn(-20, -20);
        }
    }

    /**
     * The priority is stunned, then timer at zero, then throwing (only with a companion), then the
     * default. A side other than 0 or 1 leaves animIndex unchanged.
     */
    public final void chooseAnimation(){
        if (side == 0) {
            if (stunned) {
                animIndex = 6;
                return;
            }
            if (timer == 0) {
                animIndex = 7;
                return;
            }
            if (hasCompanion && throwing) {
                animIndex = 5;
                return;
            }
            animIndex = 4;
            return;
        }
        if (side == 1) {
            if (stunned) {
                animIndex = 2;
                return;
            }
            if (timer == 0) {
                animIndex = 3;
                return;
            }
            if (hasCompanion && throwing) {
                animIndex = 1;
                return;
            }
            animIndex = 0;
        }
    }

    public final void loadAnimations() {
        sheet.resetFrame(1);
        sheet.resetFrame(5);
        sheet.resetFrame(0);
        sheet.resetFrame(4);

        sheet.resetFrame(3);
        sheet.resetFrame(7);
        sheet.resetFrame(2);
        sheet.resetFrame(6);
    }
}
