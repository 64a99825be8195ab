/**
 * Holds one enemy's placement and animation state: two sprite sheets, an optional shadow Bird, and
 * flags such as stunned, attacking and ready. The constructor derives size and speedLevel from
 * speedMode, then calls setState, which clears the flags, sets facing and calls updateOffsets to
 * place the enemy just off the left or right edge. chooseFrame turns the flags into a frame id,
 * and getSpritePosition adds offsetX and offsetY to that frame's box from the sheet. The static
 * width and spawnX are shared by every instance and rewritten by each constructor.
 */
public final class Enemy2 {

    public static int spawnX;
    public static int width;
    public int size;
    public int offsetX;
    public int offsetY;
    public int frameAge;
    public int frameId;
    boolean hasShadow;
    boolean respawning;
    boolean attacking;
    boolean dropping;
    boolean shot;
    boolean ready;
    boolean stunned;
    int[] xOffsets;
    int[] yOffsets;
    byte facing;
    byte speedLevel;
    byte cooldown;
    byte lane;
    Sprite spriteSheet;
    Sprite shadowSheet;
    Bird shadow;
    byte pose;
    private boolean randomSpeed;

    public Enemy2(int shadowFlag, int shadowOffset, int speedMode,
            Sprite spriteSheet, Sprite shadowSheet) {
        setSheets(spriteSheet, shadowSheet);
        size = 4;
        if (shadowFlag == 0) {
            hasShadow = false;
        } else {
            hasShadow = true;
            shadow = new Bird(shadowOffset, shadowSheet);
        }
        // Modes 1, -2 and -3 set randomSpeed, which makes updateOffsets take offsetY from the
        // clock; -3 also doubles size from 4 to 8, and any other mode is stored unchanged with a
        // fixed offsetY of 50.
        if (speedMode == 1) {
            speedLevel = (byte) (Util.randomBelow(50) + 51);
            randomSpeed = true;
        } else if (speedMode == -2) {
            speedLevel = (byte) speedMode;
            randomSpeed = true;
        } else if (speedMode == -3) {
            speedLevel = (byte) speedMode;
            size = size << 1;
            randomSpeed = true;
        } else {
            speedLevel = (byte) speedMode;
            randomSpeed = false;
        }
        xOffsets = new int[4];
        yOffsets = new int[4];
        frameAge = 0;
        cooldown = 28;
        attacking = false;
        width = 70;
        spawnX = 50;
        setState(Util.randomBelow(2));
        registerFrames();
    }

    public final void setSheets(Sprite spriteSheet, Sprite shadowSheet) {
        this.spriteSheet = spriteSheet;
        this.shadowSheet = shadowSheet;
    }

    public final void updateOffsets() {
        if (facing == 0) {
            // Facing 0 starts half a width left of x = 0, so with width 70 offsetX is -35; any
            // other facing gives 240 + 35 + 20 = 295.
            offsetX = 0 - (width >> 1);
        } else {
            offsetX = (240 + (width >> 1)) + 20;
        }
        if (!randomSpeed) {
            offsetY = 50;
        } else {
            // currentTimeMillis % 140 + 30 puts the row somewhere in 30..169.
            offsetY = (int) (System.currentTimeMillis() % 140) + 30;
        }
        // pose ends up even, from 2 to 16: for example a remainder of 3 gives (3 + 1) << 1 = 8.
        pose = (byte) ((System.currentTimeMillis() % 8) + 1);
        pose = (byte) (pose << 1);
    }

    public final int[] getSpritePosition(boolean flag) {
        int[] result = spriteSheet.getCurrentBox(frameId);
        result[0] += offsetX;
        result[1] += offsetY;
        return result;
    }

    public final void setState(int newFacing) {
        respawning = false;


        dropping = false;
        shot = false;
        stunned = false;
        facing = (byte) newFacing;
        updateOffsets();
        if (hasShadow) {
            shadow.spawn(-40, -40);
        }

        attacking = false;
        ready = true;
        lane = -1;
    }

    /**
     * Checks run in priority order: stunned, then cooldown at 0, then the shadow's ready and
     * attacking flags. For example facing 1, not stunned, cooldown 28, with a shadow, ready and
     * attacking gives frame 2. A facing other than 0 or 1 leaves frameId unchanged.
     */
    public final void chooseFrame() {
        if (facing == 0) {
            if (stunned) {
                frameId = 11;
            } else if (cooldown == 0) {
                frameId = 9;
            } else if (hasShadow) {
                if (ready) {
                    if (!attacking) {
                        frameId = 6;
                    } else {
                        frameId = 8;
                    }
                } else {
                    frameId = 7;
                }
            } else {
                frameId = 8;
            }
        } else if (facing == 1) {
            if (stunned) {
                frameId = 10;
            } else if (cooldown == 0) {
                frameId = 4;
            } else if (hasShadow) {
                if (ready) {
                    if (!attacking) {
                        frameId = 0;
                    } else {
                        frameId = 2;
                    }
                } else {
                    frameId = 1;
                }
            } else {
                frameId = 2;
            }
        }
    }

    /**
     * Calls resetFrame on each of the ten frame ids that chooseFrame can select, for both facings.
     */
    public final void registerFrames() {
        spriteSheet.resetFrame(0);
        spriteSheet.resetFrame(6);
        spriteSheet.resetFrame(1);
        spriteSheet.resetFrame(7);
        spriteSheet.resetFrame(2);
        spriteSheet.resetFrame(8);
        spriteSheet.resetFrame(4);
        spriteSheet.resetFrame(9);
        spriteSheet.resetFrame(10);
        spriteSheet.resetFrame(11);
    }
}
