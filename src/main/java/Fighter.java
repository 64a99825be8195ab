/**
 * Tracks one fighter's screen position and its body and head frames across three sprite sheets.
 * The constructor sets fixed sizes, health 14 and a variant, then calls setDirection to place the
 * fighter just off the left or right edge with its flags cleared. updateFrame maps side and the
 * attacking and stunned flags to body and head frame ids, and getSpritePosition and
 * getHeadPosition add offsetX and offsetY to the matching boxes. The static scratch arrays are
 * replaced each time a Fighter is built.
 */
public final class Fighter {

    boolean moving;
    int speed;
    byte side;
    boolean alive;
    boolean shot;
    boolean attacking;
    boolean stunned;
    public static int[] scratchX;
    public static int[] scratchY;
    Sprite bodySheet;
    Sprite headSheet;
    Sprite armSheet;
    private int bodyHeight;
    public int spriteWidth;
    private int bodyWidth;
    private int armLength;
    public int frame;
    public int headFrame;
    public int offsetX;
    public int offsetY;
    public int stepCount;
    byte variant;
    byte health;

    public Fighter(int twoModes, Sprite bodySheet, Sprite headSheet, Sprite armSheet) {
        setSheets(bodySheet, headSheet, armSheet);
        alive = true;
        if (twoModes == 1) {
            variant = (byte) (Util.randomBelow(50) + 51);
        } else {
            variant = (byte) twoModes;
        }
        scratchX = new int[4];
        scratchY = new int[4];
        stepCount = 0;
        health = 14;
        bodyHeight = 36;
        spriteWidth = 307;
        bodyWidth = 84;
        armLength = 45;
        speed = 1;
        setDirection(Util.randomBelow(2));
        registerFrames();
    }

    public final void setSheets(Sprite bodySheet, Sprite headSheet, Sprite armSheet) {
        this.bodySheet = bodySheet;
        this.headSheet = headSheet;
        this.armSheet = armSheet;
    }

    public final int[] getSpritePosition(boolean headAdjust) {
        int[] result = new int[4];
        // Without headAdjust the sheet's own box for the frame is used; with it, the box keeps the
        // frame's x and y offsets but takes spriteWidth by bodyHeight (307 by 36) as its size.
        if (!headAdjust) {
            result = bodySheet.getCurrentBox(frame);
        } else {
            result[0] = bodySheet.getOffsetX(frame,
                    bodySheet.getFrameIndex(frame));
            result[1] = bodySheet.getOffsetY(frame,
                    bodySheet.getFrameIndex(frame));
            result[2] = spriteWidth;
            result[3] = bodyHeight;
        }
        result[0] += offsetX;
        result[1] += offsetY;
        return result;
    }

    public final int[] getHeadPosition(boolean headAdjust) {
        int[] result = null;
        // A stunned fighter shows its current headFrame; otherwise a fixed bounds entry is used,
        // 48 for side 0 and 49 for the other side.
        if (stunned) {
            result = headSheet.getCurrentBox(headFrame);
        } else if (side == 0) {
            result = headSheet.getBounds(48);
        } else {
            result = headSheet.getBounds(49);
        }
        result[0] += offsetX;
        result[1] += offsetY;
        return result;
    }

    public final void setDirection(int dir) {
        moving = false;
        shot = false;
        attacking = false;
        stunned = false;
        side = (byte) dir;
        if (side == 0) {
            // spriteWidth >> 1 is 153, so side 0 starts at x = -153 and side 1 at 240 + 153 = 393;
            // offsetY is 320 - 36 + 15 = 299 either way.
            offsetX = 0 - (spriteWidth >> 1);
        } else {
            offsetX = 240 + (spriteWidth >> 1);
        }
        offsetY = (320 - bodyHeight) + 15;
    }

    /**
     * The body frame is 9 or 8 by side, or 11 or 10 while attacking; attacking also sets the head
     * frame to 13 or 10, overriding the 11 or 12 set when stunned.
     */
    public final void updateFrame() {
        if (side == 0) {
            if (stunned) {
                headFrame = 11;
            }
            if (attacking) {
                frame = 11;
                headFrame = 13;
            } else if (health == 0) {
                frame = 9;
            } else {
                frame = 9;
            }
        } else if (side == 1) {
            if (stunned) {
                headFrame = 12;
            }
            if (attacking) {
                frame = 10;
                headFrame = 10;
            } else if (health == 0) {
                frame = 8;
            } else {
                frame = 8;
            }
        }
    }

    public final void registerFrames() {
        bodySheet.resetFrame(8);
        bodySheet.resetFrame(9);
        bodySheet.resetFrame(10);
        bodySheet.resetFrame(11);
        headSheet.resetFrame(11);
        headSheet.resetFrame(12);
    }
}
