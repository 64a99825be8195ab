/*
 * Moves a player sprite on a 240×320 screen from a bitmask of inputs, with acceleration, bounds
 * and bounces. Most fields are static, so all instances share them and other classes read health
 * and the bubble counts. state 0 animates by held direction, while states 1 and 2 play animation 3
 * once and then return to 0. Callers feed input through applyInput, advance with update and render
 * with draw. The constructor must set the body size before reset, because reset derives the bounds
 * from it.
 */
import javax.microedition.lcdui.Graphics;

public final class Player3 {
    Sprite sprites;
    public static byte bubbleGoal;
    private int[] positionBuffer = new int[4];
    /**
     * The resting vertical speed: with no vertical input, velocityY drifts toward 5 by 1 per call.
     */
    private static byte homeY;
    private static int baseX;
    private static int baseY;
    private static int bodyWidth;
    private static int bodyHeight;
    private static int frameIndex;
    private int velocityX;
    private int velocityY;
    private byte maxSpeed;
    private static int maxX;
    private static int minX;
    private static int maxY;
    private static int minY;
    public static int[] spriteSlots;
    public static byte health;

    private static int state;
    public static int heldDirection;
    public static byte bubblesCollected;
    boolean bubblePending;

    public Player3(int playerKind, Sprite sprites) {
        this.sprites = sprites;
        // The player kind is kept as the bubble goal.
        bubbleGoal = (byte) playerKind;
        spriteSlots = new int[4];
        homeY = 5;
        bodyWidth = 70;
        bodyHeight = 35;
        maxSpeed = 8;
        reset();
        loadFrames();
    }

    public final void setSprites(Sprite sprites) {
        this.sprites = sprites;
    }

    public final void clearSprites() {
        sprites = null;
    }

    public final int[] getPosition() {
        // The sprite's box for animation 0 is shifted by the base position into screen
        // coordinates.
        positionBuffer = sprites.getCurrentBox(0);
        positionBuffer[0] += baseX;
        positionBuffer[1] += baseY;
        return positionBuffer;
    }

    /**
     * Held direction 1 gives frame 1 and 2 gives frame 2; any other value gives frame 0.
     */
    private static void chooseFrame() {
        if (heldDirection == 1) {
            frameIndex = 1;
        } else if (heldDirection == 2) {
            frameIndex = 2;
        } else {
            frameIndex = 0;
        }
    }

    public final void loadFrames() {
        sprites.resetFrame(1);
        sprites.resetFrame(2);
        sprites.resetFrame(0);
        sprites.resetFrame(3);
    }

    public final void update() {
        switch (state) {
            case 0:
                chooseFrame();
                sprites.nextFrame(frameIndex);
                break;
            case 1:
                // A false result is taken as the end of the hit animation, which is then rewound
                // so the next hit starts from its first frame.
                if (!sprites.advanceFrame(3)) {
                    state = 0;
                    sprites.resetFrame(3);
                }
                break;
            case 2:
                if (!sprites.advanceFrame(3)) {
                    state = 0;
                    sprites.resetFrame(3);
                }
                break;
        }
        // Adds at most one bubble per update, however many times bubblePending was set in between.
        if (bubblePending) {
            bubblesCollected++;
            bubblePending = false;
        }
    }

    public final void reset() {
        state = 0;
        velocityY = 0;
        velocityX = 0;
        baseX = 120;
        baseY = 80;
        // The horizontal margin is a quarter of the width and the vertical margin is half the
        // height: x runs from 17 to 223 and y from 17 to 303.
        maxX = 240 - (bodyWidth >> 2);
        minX = 0 + (bodyWidth >> 2);
        maxY = 320 - (bodyHeight >> 1);
        minY = 0 + (bodyHeight >> 1);
        health = 10;
        bubblePending = false;
        bubblesCollected = 0;
    }

    public final void draw(Graphics g) {
        switch (state) {
            case 0:
                chooseFrame();
                sprites.drawFrame(g, frameIndex, baseX, baseY);
                g.setColor(0x000000);
                break;
            case 1:
                sprites.drawFrameOffset(g, 3, baseX, baseY);
                break;
            case 2:
                sprites.drawFrameOffset(g, 3, baseX, baseY);
                break;
        }
    }

    public static void refillHealth(int flag) {
        // Adds 2 only while health is below 10, so a health of 9 becomes 11.
        if (health < 10) {
            health += 2;
        }
    }

    /**
     * Updates GameScreen2's flags, takes 2 health, and picks state 1 when maxXLimit ≥ minXLimit,
     * otherwise state 2; both states play animation 3 here.
     */
    public static void hit(int x, int maxXLimit, int minXLimit) {
        GameScreen2.flashTimer++;
        GameScreen2.ended = true;
        health -= 2;
        if (maxXLimit >= minXLimit) {
            state = 1;
        } else {
            state = 2;
        }
    }

    public static byte getHealth() {
        return health;
    }

    /**
     * Bit 1 is left and bit 2 is right, with left taking precedence; bit 4 is up and bit 8 is
     * down. Each step changes velocity by 3 while its magnitude is below 8, so it can reach 10,
     * for example 0 → -3 → -6 → -9.
     */
    public final void applyInput(int playerInput) {

        if ((playerInput & 1) == 1) {
            velocityX = velocityX > -maxSpeed ? velocityX - 3 : velocityX;
        } else if ((playerInput & 2) == 2) {
            velocityX = velocityX < maxSpeed ? velocityX + 3 : velocityX;
        }
        if ((playerInput & 4) == 4) {
            velocityY = velocityY > -maxSpeed ? velocityY - 3 : velocityY;
        } else if ((playerInput & 8) == 8) {
            velocityY = velocityY < maxSpeed ? velocityY + 3 : velocityY;
        } else {
            // drift back toward the resting vertical speed
            if (velocityY > homeY) {
                velocityY--;
            } else if (velocityY < homeY) {
                velocityY++;
            }
        }
        baseX += velocityX;
        baseY += velocityY;
        if (baseX < minX) {
            baseX = minX;
            // Bounces at half speed: a velocity of -9 at the left edge becomes -(-9>>1) = 5.
            velocityX = -(velocityX >> 1);
        } else if (baseX > maxX) {
            baseX = maxX;
            velocityX = -(velocityX >> 1);
        }
        if (baseY < minY) {
            baseY = minY;
            velocityY = 0;
        } else if (baseY > maxY) {
            baseY = maxY;
            velocityY = 0;
            velocityX = 0;
        }
    }
}
