/*
 * Runs one level as a state machine: update() is called once per frame and render(Graphics) draws
 * the same state. While not loaded, update does one resource load step per call and render shows a
 * loading bar. After that, state selects the screen: 0 intro, 1 gameplay, 2 pause menu, 3 level
 * complete, 4 a dialog, 5 all levels done, 6 game over. In gameplay, held keys move the player, up
 * to four enemy kinds each run a counter-driven cycle of waiting, entering, walking and leaving,
 * rectangle overlaps deal damage, and a pickup can refill health, freeze enemies or drop pieces
 * that stun them. update sets GameCanvas.transitionPending so render redraws, render clears it,
 * and update returns false once the caller should leave this screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
{

    // ─── Entities ───
    private Player3 player;
    /**
     * Null unless levelFlags[5] is non-zero at load step 2; every gameplay, trigger and render
     * block tests it for null first, so a level without a fox simply skips that code.
     */
    private Player2 foxEnemy;
    /**
     * Built at load step 4 only when levelFlags[8] is non-zero, with stoneSprite from step 3 as
     * its second sheet, so the stone sheet must be loaded first.
     */
    private Enemy3 crocEnemy;
    /**
     * Built at load step 6 only when levelFlags[12] is non-zero; it also takes stoneSprite, which
     * step 3 loads when flag 8 or flag 12 is set.
     */
    private Enemy2 vultureEnemy;
    /**
     * Built at load step 8 from levelFlags[1] on the HUD sheet. Touching it while it is not
     * settled counts toward the player's score and starts the HUD panel slide.
     */
    private Bubble bubble;
    /**
     * Built at the last load step, 10, on the HUD sheet. Its state is -1 while idle; on contact, 0
     * refills health, 1 freezes enemies and 2 drops two pieces onto the enemies.
     */
    private Enemy trigger;
    /**
     * Built at load step 4 when levelFlags[16] is non-zero. It needs the croc, fox and box sheets,
     * so that branch loads all three even when the croc or fox flag is clear.
     */
    private Fighter boxEnemy;
    /**
     * Counts load steps 0 to 11. Each update call while not loaded does one step and then
     * increments it, and render passes it to the loading bar as progress. Steps 7 and 9 load
     * nothing.
     */
    private byte loadStep;
    private boolean loaded;
    /**
     * Guards pause() so the menu is entered only once. resumeFromMenu and resetState clear it.
     */
    private boolean paused;
    /**
     * Static, so the constructor clears it for each new screen. While it is set, no new sweep
     * starts. Touching the bubble clears it, which lets the next score threshold start another
     * one.
     */
    private static boolean sweepActive;    // set once a trigger sweep has started
    /**
     * Set by a freeze pickup and cleared by the freezeTimer countdown. While it is set, enemy
     * contact and enemy stones deal no damage, and the pickup itself is not drawn.
     */
    public static boolean freeze;         // enemies stop moving while set
    /**
     * Set just before update returns false to advance to the next level; the constructor clears
     * it.
     */
    public static boolean levelDone;
    /**
     * Reloaded to 60 in the constructor and whenever the countdown ends. The countdown runs 60
     * decrements, then the following frame clears freeze.
     */
    private static byte freezeTimer;         // amount of frames to freeze the gameplay for
    /**
     * Used as the divisor for sweep thresholds: a sweep starts when bubblesCollected equals
     * bubbleGoal / 4 * i for i from 1 to 4. The division is integer: a goal of 20 gives 5, 10, 15
     * and 20, a goal of 10 gives 2, 4, 6 and 8.
     */
    private static byte sweepCount;         // amount of sweeps that may happen in a level
    /**
     * Static. It is incremented on level completion and written to the save data.
     */
    public static int levelIndex;
    /**
     * When levelIndex + 1 equals this, completing the level leads to state 5 instead of the next
     * level.
     */
    private static int levelTotal;
    /**
     * Indices read here: 0 is passed to the player and replaces '#' in the intro text; 1 goes to
     * the bubble; 2 to 4 to the trigger; 5, 8, 12 and 16 enable fox, croc, vulture and box; 6 and
     * 7, 9 to 11, 13 to 15 and 17 are their constructor arguments.
     */
    private int[] levelFlags;

    // ─── Menu / Navigation ───
    private int state = -1;
    /**
     * Written by pause() and restored by resumeFromMenu. pause only acts in state 1, so the value
     * saved is 1.
     */
    private int previousState;
    /**
     * Set to 0 when the pause state initialises. Any value that the pause switch in update does
     * not handle makes update resume gameplay.
     */
    private int menuMode = -1;                     // -1=not in menu  0=pause menu list
    // 1=guide  2=options
    // 3=main menu  4=exit
    private int initStep = -1; // -1 until the current state has been initialised
    /**
     * Height of HUD frame 22, read at load step 3. When the panel is hidden, hudY rests at minus
     * this value.
     */
    private int hudHeight = 0; // height of the HUD panel
    /**
     * Height of HUD frame 16, the first health strip frame. When the strip is hidden, hudSlide
     * rests at minus this value.
     */
    private int hudRange = 0; // HUD strip slide range
    private int hudSlide = 0; // HUD strip current scroll amount
    /**
     * Evaluated at construction, while hudHeight is still 0, so hudY starts at 0. On entering
     * gameplay the panel slides up until it reaches -hudHeight.
     */
    private int hudY = -hudHeight; // HUD sprite current y
    /**
     * Counts frames while the panel is fully shown. It resets on the frame it has reached 15, so
     * the panel holds for 16 frames before slideBack clears.
     */
    private int slideTimer = 0; // tick timer for gap before hud slide back
    /**
     * Counts frames while the health strip is fully shown. It resets on the frame it has reached
     * 5, so the strip holds for 6 frames before ended clears.
     */
    private int slideTicks = 0; // tick timer for gap before hud strip slide back
    /**
     * Both hudY and hudSlide move by this much per frame. For example, a 30-pixel panel takes 10
     * frames to slide fully in or out.
     */
    private int slideSpeed = 3; // pixels moved each slide step
    /**
     * Gameplay treats 1 to 3 as the flash window: it advances the value by one per frame and skips
     * every other update. It resets 4 to 0. Render paints the screen red on odd values.
     */
    public static byte flashTimer;  // counts the frames of the red flash
    /**
     * A freeze pickup raises it from 0 to 1. Gameplay then runs it up to 4 and back to 0. Render
     * hides enemies on odd values, so they blink while it runs.
     */
    private byte hitCount;  // blink counter for the enemies
    /**
     * The first falling piece that hits an enemy raises it from -1 to 0. Gameplay then counts it
     * to 4 and back to -1. In Java, -1 % 2 is -1, so the net is drawn at 0, 2 and 4 and hidden
     * while idle.
     */
    private byte hitFlag;   // -1=idle, otherwise counts frames of the net blink
    /**
     * Loaded at load step 8 and again by loadSprites. If loading fails it stays null, and render
     * then skips the net.
     */
    private Image netImage;       // net overlay
    /**
     * Loaded from string 95 on the first gameplay render and drawn as the level-complete header.
     */
    private String titleHeader;
    private String footerText;
    /**
     * Loaded from string 25. It is the left soft label on the level-complete and final screens and
     * the right soft label in state 4.
     */
    private String titleText;
    /**
     * Loaded from string 97 with the pause labels; shown in the confirmation box for menu modes 3
     * and 4.
     */
    private String confirmText;
    /**
     * Loaded from string 92 on the intro, with its '#' replaced by levelFlags[0].
     */
    private String messageText;
    /**
     * Loaded from string 3 and blinked under the intro box.
     */
    private String promptText;
    /**
     * Loaded from string 94. It is shown in state 4 and as the game-over header.
     */
    private String dialogText;
    /**
     * optionA (string 100) is drawn on the level-complete screen and optionB (string 101) on the
     * final screen. Both are loaded on the first gameplay render.
     */
    private String optionA;
    private String optionB;
    /**
     * Loaded from string 93 when game over initialises, and drawn in a white box sized to its
     * width.
     */
    private String completeText;
    /**
     * Loaded from strings 1 and 2 in the constructor; used as soft labels in the confirmation box
     * and on the game-over screen.
     */
    private String leftSoftLabel;
    private String rightSoftLabel;
    /**
     * The pause labels. updateMenu compares menuItems entries against these fields by reference,
     * which works because menuItems holds these same objects.
     */
    private String resumeLabel;
    private String guideLabel;
    private String optionsLabel;
    private String mainMenuLabel;
    private String exitLabel;

    /**
     * The five pause labels in a fixed order. That order matches the five-entry icon table in
     * drawMenuList, so the two must change together.
     */
    private String[] menuItems;
    /**
     * Set when the player touches the bubble. The HUD step then slides the panel down to 0, holds
     * it and clears this flag, and the panel slides back up.
     */
    private boolean slideBack;             // slides the HUD panel in
    /**
     * Passed to each enemy's position getter every frame. It is also set from trigger.reset when a
     * sweep starts, and set true when pieces drop.
     */
    private boolean aimRight;              // mirrors the trigger's falling flag
    /**
     * Static. The refill pickup sets it. The HUD step then slides the health strip to 0, holds it
     * for 6 frames and clears it.
     */
    public static boolean ended;
    /**
     * A press of key 4 sets the first entry and key 8 the second. Both clear when tick passes 10,
     * which ends the blink of that arrow.
     */
    private byte[] navDirs = new byte[2]; // [0]=up held flag  [1]=down held flag
    /**
     * Once set, updateMenu keeps advancing tick, and the arrows blink according to navDirs instead
     * of being drawn steadily.
     */
    private boolean navigating; // set once the menu has been navigated
    /**
     * Shared by the intro prompt (tick % 12 < 6 gives 6 frames shown and 6 hidden) and the menu
     * arrow blink. updateMenu resets it after it exceeds 10.
     */
    private int tick = 0; // frame counter used for blinking

    /**
     * Wraps at both ends of menuItems: moving up from 0 goes to 4, and moving down from 4 goes to
     * 0.
     */
    private int selectedItem = 0; // selected pause menu item

    /**
     * Entries 0 to 3 copy the bounds of levelSprite part 4 and entries 4 to 7 those of part 3.
     * They centre optionA and optionB in those boxes.
     */
    private int[] levelLayout; //  rect layout info
    /**
     * Static and reused for each save. On level completion it is opened, loaded, updated, saved
     * and closed, in that order.
     */
    private static SaveData recordStore = new SaveData();
    private Sprite stoneSprite;
    private Sprite vultureSprite;
    private Sprite crocSprite;
    private Sprite foxSprite;
    private Sprite boxSprite;
    private Sprite kaliaSprite;
    private Sprite bgSprite; // main background
    private Sprite hudSprite; // HUD
    private Sprite menuSprite; // pause menu / result screens
    /**
     * Loaded only for the level-complete and game-over screens, and kept for state 5, whose render
     * reads it.
     */
    private Sprite levelSprite;
    private int savedLevel;          // level index written to the save data
    /**
     * Tiled into one of levelSprite's boxes on the result screens.
     */
    private Image backgroundImage; // preview background

    /**
     * Starts in state 0 with loaded false, so the first update calls run the load steps before any
     * state code. The statics reset here are shared by the class, so each new screen clears what
     * an earlier one left set.
     */
    public GameScreen2(int currentIndex, int levelCount, int[] layout)
    {
        levelIndex = currentIndex;
        levelTotal = levelCount;
        levelFlags = new int[18];
        // The caller's array itself is kept, not a copy, so each load step reads whatever it holds
        // at that moment.
        levelFlags = layout;
        sweepActive = false;
        loaded = false;
        paused = false;
        freeze = false;
        levelDone = false;
        loadStep = 0;
        freezeTimer = 60;
        initStep = -1;
        sweepCount = 4;

        // The text table is loaded only for these reads and then released by nulling Util.text.
        // Every later text read in this class follows the same load, read, null pattern.
        Util.loadText(GameCanvas.stringFilePath);
        footerText = Util.getString(29);
        titleText = Util.getString(25);
        Util.getString(28);
        Util.getString(18);
        leftSoftLabel = Util.getString(1);
        rightSoftLabel = Util.getString(2);
        Util.text = null;
        new Random();
        // Intro state. Its first update loads the intro text, and gameplay begins when key 16 is
        // pressed.
        state = 0;
    }

    /**
     * Allocates the image and binary sprite resources for this level.
     * Optional sprites are loaded only when their level flag is set.
     * After loading, live entities are re-wired to the fresh instances.
     */
    private void loadSprites()
    {
        // Core sprites used unconditionally
        kaliaSprite = new Sprite("/kalia.png", "/kalia.bin");
        // The player and HUD sheets are reloaded in every case, because releaseSprites nulls them
        // whatever the level flags are.
        kaliaSprite.load();
        hudSprite = new Sprite("/hud_sprite.png", "/hud.bin");
        hudSprite.load();

        // A failure here is only printed. netImage then stays null and render skips the net, so
        // gameplay goes on without it.
        try
        {
            netImage = Image.createImage("/net.png");
        }
        catch (Exception e)
        {
            System.out.println(" ERROR LOADING NET IMAGE " + e);
        }

        // Optional sprites gated by level flags
        if (levelFlags[5] != 0)
        {
            foxSprite = new Sprite("/fox_sprite.png", "/fox.bin");
            foxSprite.load();
        }
        // The same flag tests as the load steps, so only sheets the level uses are reloaded. A
        // flag-16 level reloads the croc and fox sheets again after flags 5 or 8 have loaded them,
        // and entities receive the later instances.
        if (levelFlags[8] != 0)
        {
            crocSprite = new Sprite("/crocodilesprite.png", "/croc.bin");
            crocSprite.load();
        }
        if (levelFlags[16] != 0)
        {
            crocSprite = new Sprite("/crocodilesprite.png", "/croc.bin");
            crocSprite.load();
            foxSprite = new Sprite("/fox_sprite.png", "/fox.bin");
            foxSprite.load();
            boxSprite = new Sprite("/box.png", "/box.bin");
            boxSprite.load();
        }
        // The vulture sheet; the stone sheet below is shared by the croc and the vulture.
        if (levelFlags[12] != 0)
        {
            vultureSprite = new Sprite("/vulture_sprite.png", "/vulture.bin");
            vultureSprite.load();
        }
        // Stones are needed when either thrower is present, matching load step 3.
        if (levelFlags[8] != 0 || levelFlags[12] != 0)
        {
            stoneSprite = new Sprite("/stone.png", "/stone.bin");
            stoneSprite.load();
        }

        // Re-wire live entity references to the freshly allocated sprites
        if (player != null)
        {
            // Entities still hold the null references left by releaseSprites, so each existing
            // entity is given the new instances. A sheet whose flag is clear is still null here
            // and is passed on as null.
            player.setSprites(kaliaSprite);
        }
        if (bubble != null)
        {
            bubble.sheet = hudSprite;
        }
        if (trigger != null)
        {
            trigger.sheet = hudSprite;
        }
        if (crocEnemy != null)
        {
            crocEnemy.setSheets(crocSprite, stoneSprite);
        }
        if (foxEnemy != null)
        {
            foxEnemy.sheet = foxSprite;
        }
        if (boxEnemy != null)
        {
            boxEnemy.setSheets(crocSprite, foxSprite, boxSprite);
        }
        if (vultureEnemy != null)
        {
            vultureEnemy.setSheets(vultureSprite, stoneSprite);
        }
    }

    /**
     * Nulls all sprite sheet references held by live entities and releases the
     * sprite objects themselves.
     */
    private void releaseSprites()
    {
        // Runs when leaving gameplay for the pause menu, level complete or game over. It drops
        // every gameplay sheet reference, held here or by an entity, so the menu and result
        // sprites can be loaded in their place. bgSprite is kept because render draws it in every
        // loaded state.
        if (player != null)
        {
            player.clearSprites();
        }
        if (bubble != null)
        {
            bubble.sheet = null;
        }
        if (trigger != null)
        {
            trigger.sheet = null;
        }
        if (crocEnemy != null)
        {
            crocEnemy.sheet = null;
            crocEnemy.effectsSheet = null;
        }
        if (foxEnemy != null)
        {
            foxEnemy.sheet = null;
        }
        if (boxEnemy != null)
        {
            boxEnemy.bodySheet = null;
            boxEnemy.headSheet = null;
            boxEnemy.armSheet = null;
        }
        if (vultureEnemy != null)
        {
            vultureEnemy.spriteSheet = null;
            vultureEnemy.shadowSheet = null;
        }
        crocSprite = null;
        foxSprite = null;
        boxSprite = null;
        vultureSprite = null;
        kaliaSprite = null;
        hudSprite = null;
        stoneSprite = null;
        netImage = null;
    }

    /** Clears level string and state fields when leaving gameplay. */
    private void resetState()
    {
        // Each path in this file where update returns false calls this first. It clears loaded and
        // loadStep, so calling update again would repeat all load steps, and it nulls every
        // entity.
        GameCanvas.unloadSound();
        titleText = null;
        footerText = null;
        leftSoftLabel = null;
        rightSoftLabel = null;
        loaded = false;
        paused = false;
        loadStep = 0;
        bgSprite = null;
        foxEnemy = null;
        boxEnemy = null;
        trigger = null;
        crocEnemy = null;
        vultureEnemy = null;
        bubble = null;
        player = null;
    }

    /** Resets every entity for a fresh run. */
    private void resetEntities()
    {
        // Calls each existing entity's frame or part setup again. It runs before advancing to the
        // next level and on a restart after game over, after loadSprites has given the entities
        // sheets again.
        if (player != null)
            player.loadFrames();
        if (foxEnemy != null)
            foxEnemy.loadAnimations();
        if (crocEnemy != null)
            crocEnemy.loadAnimations();
        if (boxEnemy != null)
            boxEnemy.registerFrames();
        if (vultureEnemy != null)
            vultureEnemy.registerFrames();
        if (bubble != null)
            bubble.releaseParts();
        if (trigger != null)
            trigger.hideParts();
    }

    //*****************Update**************
    public final boolean update()
    {
        // Loading is spread over eleven calls, one step per frame, so render can show progress
        // between steps. The state switch does not run until the last step has finished.
        if (!loaded)
        {
            int[] flags = levelFlags;

            // Step 0 loads the background, which render draws in every loaded state.
            if (loadStep == 0)
            {
                bgSprite = new Sprite("/ingamebg.png", "/bg.bin");
                bgSprite.load();
            }
            else if (loadStep == 1)
            {
                kaliaSprite = new Sprite("/kalia.png", "/kalia.bin");
                kaliaSprite.load();
                // Step 1 loads the player, whose box is used in every gameplay overlap test.
                player = new Player3(flags[0], kaliaSprite);
            }
            else if (loadStep == 2)
            {
                // Step 2 loads the fox, only when levelFlags[5] is set.
                if (flags[5] != 0)
                {
                    foxSprite = new Sprite("/fox_sprite.png", "/fox.bin");
                    foxSprite.load();
                    foxEnemy = new Player2(flags[6], flags[7], foxSprite);
                }
            }
            else if (loadStep == 3)
            {
                // stones are only needed by the crocodile or the vulture
                if (flags[8] != 0 || flags[12] != 0)
                {
                    stoneSprite = new Sprite("/stone.png", "/stone.bin");
                    stoneSprite.load();

                }

                // Step 3 loads the HUD sheet. It is needed by the intro icon, the bubble (step 8),
                // the trigger (step 10) and the two HUD heights read next.
                hudSprite = new Sprite("/hud_sprite.png", "/hud.bin");
                hudSprite.load();
                // Frame 22 is the panel and frame 16 the first health strip frame, matching the
                // frames render draws.
                hudHeight = hudSprite.getHeight(22);
                hudRange = hudSprite.getHeight(16);

            }
            else if (loadStep == 4)
            {
                // Step 4 runs after step 3, so stoneSprite is already set when the croc is built.
                if (flags[8] != 0)
                {
                    crocSprite = new Sprite("/crocodilesprite.png", "/croc.bin");
                    crocSprite.load();
                    crocEnemy = new Enemy3(flags[9], flags[10], flags[11], crocSprite, stoneSprite);
                }
                if (flags[16] != 0)
                {
                    crocSprite = new Sprite("/crocodilesprite.png", "/croc.bin");
                    crocSprite.load();
                    foxSprite = new Sprite("/fox_sprite.png", "/fox.bin");
                    foxSprite.load();
                    boxSprite = new Sprite("/box.png", "/box.bin");
                    boxSprite.load();
                    boxEnemy = new Fighter(flags[17], crocSprite, foxSprite, boxSprite);
                }
            }
            else if (loadStep == 5)
            {
                // Step 5 only starts the track.
                GameCanvas.playTrack(true);
            }
            else if (loadStep == 6)
            {
                // Step 6 loads the vulture sheet and then builds the vulture, under the same flag.
                if (flags[12] != 0)
                {
                    vultureSprite = new Sprite("/vulture_sprite.png", "/vulture.bin");
                    vultureSprite.load();
                }
                if (flags[12] != 0)
                {
                    vultureEnemy = new Enemy2(flags[13], flags[14], flags[15], vultureSprite, stoneSprite);
                }
            }
            else if (loadStep == 7)
            {
                // nothing to load at this step
            }
            else if (loadStep == 8)
            {
                // Step 8 loads the bubble and the net overlay.
                bubble = new Bubble(flags[1], hudSprite);
                try
                {
                    netImage = Image.createImage("/net.png");
                }
                catch (Exception e)
                {
                    System.out.println(" ERROR LOADING NET IMAGE " + e);
                }
            }
            else if (loadStep == 10)
            {
                // Step 10 loads the trigger, which must exist before the gameplay trigger block
                // can run. Step 9 has no branch.
                trigger = new Enemy(
                        flags[2],
                        flags[3],
                        flags[4],
                        hudSprite);
            }

            // Steps 0 to 10 take 11 calls; the call that raises loadStep to 11 sets loaded.
            // Returning true keeps the screen active without running any state.
            loadStep++;
            if (loadStep == 11)
            {
                loaded = true;
            }
            return true;
        }
        // ─── HUD panel and strip slide in, hold, then slide back out ───
        if (state == 1)
        {

            // slide HUD panel in from the top
            if (slideBack)
            {
                // Slide in: hudY rises by slideSpeed until it reaches 0, is clamped there, and
                // slideTimer holds it for 16 frames. Example with hudHeight 30: 10 frames in, 16
                // frames held, 10 frames back out.
                if (hudY >= 0)
                {
                    hudY = 0;
                    if (slideTimer >= 15)
                    {
                        slideTimer = 0;
                        slideBack = false;
                    }
                    else
                    {
                        slideTimer++;
                    }
                }
                else
                {
                    hudY += slideSpeed;
                }
            }
            else
            {
                // Slide out, and rest there: hudY falls by slideSpeed and is clamped at
                // -hudHeight, so it never goes past the hidden position.
                if (hudY <= -hudHeight)
                {
                    hudY = -hudHeight;
                }
                else
                {
                    hudY -= slideSpeed;
                }
            }

            // slide HUD strip in while "ended" is set
            if (ended)
            {
                // The health strip follows the same pattern as the panel, driven by ended, with a
                // 6-frame hold and -hudRange as its hidden position.
                if (hudSlide >= 0)
                {
                    hudSlide = 0;
                    if (slideTicks >= 5)
                    {
                        slideTicks = 0;
                        ended = false;
                    }
                    else
                    {
                        slideTicks++;
                    }
                }
                else
                {
                    hudSlide += slideSpeed;
                }
            }
            else
            {
                // Once hidden, the strip stays clamped at -hudRange until ended is set again.
                if (hudSlide <= -hudRange)
                {
                    hudSlide = -hudRange;
                }
                else
                {
                    hudSlide -= slideSpeed;
                }
            }
        }

        switch (state)
        {
            // ─── Case 0: Intro — show level description text, wait for the confirm key ───
            case 0:
            {
                // Runs once per intro. On a restart after game over, clearLevelComplete has set
                // initStep back to -1, so the text is loaded again.
                if (initStep == -1)
                {
                    Util.loadText(GameCanvas.stringFilePath);
                    messageText = (Util.getString(92));
                    // The string must contain '#', otherwise indexOf returns -1 and substring
                    // throws. Example: "A#B" with levelFlags[0] equal to 3 becomes "A3B".
                    int markerIdx = messageText.indexOf('#');
                    messageText = messageText.substring(0, markerIdx)
                            + levelFlags[0]
                            + messageText.substring(markerIdx + 1, messageText.length());
                    promptText = (Util.getString(3));
                    Util.text = null;
                    initStep++;
                }
                // Animates HUD frame 1, the icon drawn inside the intro box.
                hudSprite.nextFrame(1);

                // enter gameplay when only the confirm key is pressed
                if (!GameCanvas.isPressed(64)
                        && !GameCanvas.isPressed(32)
                        && !GameCanvas.isPressed(1)
                        && !GameCanvas.isPressed(2)
                        && !GameCanvas.isPressed(8)
                        && !GameCanvas.isPressed(4)
                        && GameCanvas.isPressed(16))
                {
                    // Gameplay starts only when key 16 is pressed and none of the other six codes
                    // tested are. initStep is left at 0, which makes the first gameplay render
                    // load the gameplay strings.
                    state = 1;
                }

                // advances the prompt blinking
                tick++;

                // Both intro and gameplay set this on every returned frame so render redraws;
                // render clears it after drawing.
                GameCanvas.transitionPending = true;
                return true;
            }
            // ─── Case 1: Gameplay — update entities, collisions, state transitions ───
            case 1:
                // red flash window
                if ((flashTimer > 0) && (flashTimer < 4))
                {
                    // The flash window lasts three frames (values 1, 2 and 3). Each frame returns
                    // early, so entities, input and collisions pause. Vibration happens once, on
                    // the frame with value 1. The frame that sees 4 resets it to 0 and runs
                    // normally.
                    if (flashTimer == 1)
                    {
                        if (GameCanvas.vibrationEnabled)
                        {
                            GameCanvas.vibrate(200);
                        }
                    }
                    flashTimer++;
                    GameCanvas.transitionPending = true;
                    return true;
                }
                else if (flashTimer == 4)
                {
                    flashTimer = 0;
                }

                // enemy blink phase
                if ((hitCount > 0) && (hitCount < 4))
                {
                    // Runs 1, 2, 3, 4 and then 0, one step per frame. Render hides enemies on the
                    // odd values, so a freeze pickup gives a short blink.
                    hitCount++;
                }
                else if (hitCount == 4)
                {
                    hitCount = 0;
                }

                // net blink phase
                if ((hitFlag > -1) && (hitFlag < 4))
                {
                    // Runs 0 to 4 and then back to -1. Render draws the net on even values, so the
                    // net blinks three times.
                    hitFlag++;
                }
                else if (hitFlag == 4)
                {
                    hitFlag = -1;
                }


                // ─── Pause ───
                if (GameCanvas.isPressed(64))
                {
                    // pause() acts only in state 1 and only once, so this frame still runs the
                    // rest of gameplay. The next update call sees state 2.
                    pause();
                }
                else
                {
                    GameCanvas.isHeld(32);
                }

                // ─── Input ───
                if (GameCanvas.isHeld(1))
                {
                    // Key 1 is checked before 2, and 4 and 8 count alone only when neither 1 nor 2
                    // is held. applyInput receives the sum of the held codes: 1 with 4 gives 5, 1
                    // with 8 gives 9, 2 with 4 gives 6 and 2 with 8 gives 10. heldDirection keeps
                    // only the first key found.
                    Player3.heldDirection = 1;
                    if (GameCanvas.isHeld(4))
                    {
                        player.applyInput(5);
                    }
                    else if (GameCanvas.isHeld(8))
                    {
                        player.applyInput(9);
                    }
                    else
                    {
                        player.applyInput(1);
                    }
                }
                else if (GameCanvas.isHeld(2))
                {
                    Player3.heldDirection = 2;
                    if (GameCanvas.isHeld(4))
                    {
                        player.applyInput(6);
                    }
                    else if (GameCanvas.isHeld(8))
                    {
                        player.applyInput(10);
                    }
                    else
                    {
                        player.applyInput(2);
                    }
                }
                else if (GameCanvas.isHeld(4))
                {
                    Player3.heldDirection = 4;
                    player.applyInput(4);
                }
                else if (GameCanvas.isHeld(8))
                {
                    Player3.heldDirection = 8;
                    player.applyInput(8);
                }
                else
                {
                    Player3.heldDirection = 0;
                    player.applyInput(0);
                }
                // The player's box is read once per frame, after input, and every overlap test in
                // this frame uses it as the first rectangle.
                Player3.spriteSlots = player.getPosition();

                // Fox Enemy Update
                if (foxEnemy != null)
                {
                    // The fox cycle: cooldown > 0 counts a rest, 0 plays the entry animation at
                    // the screen edge, and -1 walks across until it leaves the far side. side 0
                    // moves right and side 1 moves left.
                    Player2 foxEnemyRef = foxEnemy;
                    if (!freeze) {
                        // A phase counter from 0 to 50. interval counts down only on multiples of
                        // 8 (0, 8, ..., 48), that is 7 times per 51 frames.
                        if (foxEnemyRef.offsetY >= 50) // wraps after 50 frames
                        {
                            foxEnemyRef.offsetY = 0;
                        }
                        else
                        {
                            foxEnemyRef.offsetY++;
                        }

                        // Once interval reaches 0, wasHit becomes false, and the next exit rests
                        // the fox instead of turning it around. An interval of 51 needs 51
                        // decrements, roughly 370 frames.
                        if (foxEnemyRef.interval == -1) {
                            foxEnemyRef.wasHit = true;
                        } else if (foxEnemyRef.interval == 0) {
                            foxEnemyRef.wasHit = false;
                        } else {
                            foxEnemyRef.wasHit = true;
                            if (foxEnemyRef.offsetY % 8 == 0) {
                                foxEnemyRef.interval--;
                            }
                        }

                        // The entry animation starts once the fox is inside the screen from its
                        // side. When advanceFrame returns false, cooldown becomes -1 and the walk
                        // begins. Off screen, the fox steps toward it.
                        if (foxEnemyRef.cooldown == 0)
                        {
                            // The entry test depends on direction: side 1 needs posX <= 240 and
                            // side 0 needs posX >= 0.
                            if ((foxEnemyRef.side == 1 && foxEnemyRef.posX <= 240)
                                    || (foxEnemyRef.side == 0 && foxEnemyRef.posX >= 0)) {
                                foxEnemyRef.selectFrame();
                                if (!foxEnemyRef.sheet.advanceFrame(Player2.frame)) {
                                    foxEnemyRef.cooldown--;
                                }
                            } else {
                                if (foxEnemyRef.side == 0) {
                                    foxEnemyRef.posX += foxEnemyRef.stepSize;
                                } else if (foxEnemyRef.side == 1) {
                                    foxEnemyRef.posX -= foxEnemyRef.stepSize;
                                } else {
                                    // side -1 is left by a rest. The parity of the current time
                                    // picks 0 or 1, so the next entry comes from a random edge.
                                    foxEnemyRef.setSide((int) (System.currentTimeMillis() % 2));
                                }
                            }
                        } else if (foxEnemyRef.cooldown == -1) {
                            // Movement stops while the fox is hidden or stunned, so those
                            // animations play in place.
                            if (foxEnemyRef.visible && !foxEnemyRef.stunned) {
                                if (foxEnemyRef.side == 0) {
                                    foxEnemyRef.posX += foxEnemyRef.stepSize;
                                } else {
                                    foxEnemyRef.posX -= foxEnemyRef.stepSize;
                                }
                                // When Util.randomBelow(15) returns 11, and the fox is not already
                                // hidden, it hides, but only if it is at least half its width from
                                // both edges. Example: width 40 needs 40 < posX < 200.
                                if (foxEnemyRef.enabled && Util.randomBelow(15) == 11 && !foxEnemyRef.hitFlag) {
                                    boolean clearOfLeftEdge = (foxEnemyRef.posX - (Player2.width >> 1)) > (Player2.width >> 1);
                                    boolean clearOfRightEdge = (foxEnemyRef.posX + (Player2.width >> 1)) < (240 - (Player2.width >> 1));
                                    boolean insideScreen = clearOfLeftEdge && clearOfRightEdge;
                                    if (insideScreen) {
                                        foxEnemyRef.visible = false;
                                        foxEnemyRef.hitFlag = true;
                                    }
                                }
                            }
                            // Animation choice follows the flags: the stun plays once, then the
                            // fox is placed just off the left edge (width 40 gives posX -21); the
                            // hide plays once, then the fox jumps 19 pixels forward and reappears;
                            // otherwise the walk loops.
                            foxEnemyRef.selectFrame();
                            if (foxEnemyRef.stunned) {
                                if (!foxEnemyRef.sheet.advanceFrame(Player2.frame)) {
                                    foxEnemyRef.stunned = false;
                                    foxEnemyRef.posX = 0 - (Player2.width >> 1) - 1;
                                }
                            } else if (foxEnemyRef.enabled && !foxEnemyRef.visible) {
                                if (!foxEnemyRef.sheet.advanceFrame(Player2.frame)) {
                                    if (foxEnemyRef.side == 0) {
                                        foxEnemyRef.posX += 19;
                                    } else {
                                        foxEnemyRef.posX -= 19;
                                    }
                                    foxEnemyRef.visible = true;
                                }
                            } else {
                                foxEnemyRef.sheet.nextFrame(Player2.frame);
                            }
                            // Leaving through the edge it was heading for: while wasHit is true
                            // the fox turns round and reloads its animations. Otherwise it rests
                            // 28 frames with side -1 and a new interval of 51 to 100 from the time
                            // value.
                            if (foxEnemyRef.posX < 0 - (Player2.width >> 1) && foxEnemyRef.side == 1) {
                                if (foxEnemyRef.wasHit)
                                {
                                    if (foxEnemyRef.enabled)
                                        foxEnemyRef.hitFlag = false;
                                    foxEnemyRef.loadAnimations();
                                    foxEnemyRef.side = 0;
                                } else {
                                    // The rest counts down in the final else branch, and at 0 the
                                    // entry phase picks a new side.
                                    foxEnemyRef.cooldown = 28;
                                    foxEnemyRef.side = -1;
                                    foxEnemyRef.interval = (byte) (System.currentTimeMillis() % 50 + 51);
                                }
                            } else if (foxEnemyRef.posX > 240 + (Player2.width >> 1) && foxEnemyRef.side == 0) {
                                if (foxEnemyRef.wasHit)
                                {
                                    if (foxEnemyRef.enabled)
                                        foxEnemyRef.hitFlag = false;
                                    foxEnemyRef.loadAnimations();
                                    foxEnemyRef.side = 1;
                                } else {
                                    foxEnemyRef.cooldown = 28;
                                    foxEnemyRef.side = -1;
                                    foxEnemyRef.interval = (byte) (System.currentTimeMillis() % 50 + 51);
                                }
                            }
                        } else {
                            // Rest countdown; when it reaches 0, the entry branch takes over on a
                            // later frame.
                            foxEnemyRef.cooldown--;
                        }
                    }
                    // The box is refreshed every frame, even while frozen. The trigger block later
                    // reads it again for aiming and for hits by the pieces.
                    Player2.frameBuffer = foxEnemy.getFrames(aimRight);

                    // shot latches damage to one 25-point hit per contact: it clears only when the
                    // boxes stop overlapping. While frozen, contact deals no damage and shot stays
                    // as it was.
                    if (Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3],
                            Player2.frameBuffer[0], Player2.frameBuffer[1], Player2.frameBuffer[2], Player2.frameBuffer[3])) {
                        if (!freeze && !foxEnemy.shot) {
                            foxEnemy.shot = true;
                            Player3.hit(25, Player3.spriteSlots[0], Player2.frameBuffer[0]);
                        }
                    } else {
                        foxEnemy.shot = false;
                    }
                }
                // Croc Enemy Update
                if (crocEnemy != null)
                {
                    // The croc follows the fox's phases, with timer as the phase, x as position
                    // and frameCount as step size, and adds stone throwing when it has a
                    // companion. facingLeft becomes false once type counts down to 0, and the next
                    // exit then rests it.
                    Enemy3 crocEnemyRef = crocEnemy;
                    if (!freeze) {
                        // Phase counter from 0 to 50. type decrements on multiples of 8 while it
                        // is positive.
                        if (crocEnemyRef.frame >= 50) {
                            crocEnemyRef.frame = 0;
                        } else {
                            crocEnemyRef.frame++;
                        }

                        if (crocEnemyRef.type == -1)
                        {
                            crocEnemyRef.facingLeft = true;
                        } else if (crocEnemyRef.type == 0) {
                            crocEnemyRef.facingLeft = false;
                        } else {
                            crocEnemyRef.facingLeft = true;
                            if (crocEnemyRef.frame % 8 == 0) {
                                crocEnemyRef.type--;
                            }
                        }
                        // Entry phase: the entry animation starts 34 pixels early. side 1 starts
                        // once x <= 274, side 0 once x >= -34.
                        if (crocEnemyRef.timer == 0) {
                            if ((crocEnemyRef.side == 1 && crocEnemyRef.x - 34 <= 240)
                                    || (crocEnemyRef.side == 0 && crocEnemyRef.x + 34 >= 0)) {
                                crocEnemyRef.chooseAnimation();
                                if (!crocEnemyRef.sheet.advanceFrame(crocEnemyRef.animIndex)) {
                                    crocEnemyRef.timer--;
                                }
                            } else {
                                if (crocEnemyRef.side == 0) {
                                    crocEnemyRef.x += crocEnemyRef.frameCount;
                                } else if (crocEnemyRef.side == 1) {
                                    crocEnemyRef.x -= crocEnemyRef.frameCount;
                                } else {
                                    crocEnemyRef.setSide((int) (System.currentTimeMillis() % 2));
                                }
                            }
                        } else if (crocEnemyRef.timer == -1) {
                            // Walking with a stone. The croc moves unless it is throwing or
                            // stunned. On frames where the time value is even, a stone not yet
                            // thrown is spawned at the croc. After that, the stone moves each
                            // frame until move() returns false.
                            if (crocEnemyRef.hasCompanion) {
                                if (!crocEnemyRef.throwing) {
                                    if (!crocEnemyRef.stunned) {
                                        if (crocEnemyRef.side == 0) {
                                            crocEnemyRef.x += crocEnemyRef.frameCount;
                                        } else {
                                            crocEnemyRef.x -= crocEnemyRef.frameCount;
                                        }
                                    }
                                    if (!crocEnemyRef.stoneThrown && System.currentTimeMillis() % 2 == 0) {
                                        crocEnemyRef.companion.spawn(crocEnemyRef.x, crocEnemyRef.y);
                                        crocEnemyRef.stoneThrown = true;
                                    } else if (!crocEnemyRef.stoneDone) {
                                        boolean didStone = crocEnemyRef.companion.move();
                                        if (!didStone) {
                                            crocEnemyRef.stoneDone = true;
                                        }
                                    }
                                } else {
                                    // The throw releases the stone 10 frames before the end of the
                                    // throw animation, by clearing stoneDone so the stone moves
                                    // each frame again.
                                    if (crocEnemyRef.sheet.getFrameIndex(crocEnemyRef.animIndex) == crocEnemyRef.sheet.getSequenceLength(crocEnemyRef.animIndex) - 10) {
                                        // the stone is released near the end of the throw animation
                                        crocEnemyRef.companion.move();
                                        crocEnemyRef.stoneDone = false;
                                    }
                                    if (!crocEnemyRef.stoneDone) {
                                        boolean didStone = crocEnemyRef.companion.move();
                                        if (!didStone) {
                                            crocEnemyRef.stoneDone = true;
                                        }
                                    }
                                }
                            } else {
                                if (crocEnemyRef.side == 0) {
                                    crocEnemyRef.x += crocEnemyRef.frameCount;
                                } else {
                                    crocEnemyRef.x -= crocEnemyRef.frameCount;
                                }
                            }
                            // Playback: the stun plays once and then puts the croc just off the
                            // left edge; the throw plays once and clears throwing; otherwise the
                            // walk loops.
                            crocEnemyRef.chooseAnimation();
                            if (crocEnemyRef.stunned) {
                                if (!crocEnemyRef.sheet.advanceFrame(crocEnemyRef.animIndex)) {
                                    crocEnemyRef.stunned = false;
                                    crocEnemyRef.x = 0 - (crocEnemyRef.width >> 1) - 1;
                                }
                            } else if (crocEnemyRef.throwing) {
                                if (!crocEnemyRef.sheet.advanceFrame(crocEnemyRef.animIndex)) {
                                    crocEnemyRef.throwing = false;
                                }
                            } else {
                                crocEnemyRef.sheet.nextFrame(crocEnemyRef.animIndex);
                            }

                            // At an exit edge, a croc whose facingLeft has gone false rests 14
                            // frames and gets a new type countdown. Otherwise it turns round only
                            // after the throw and the stone are both finished; until then it keeps
                            // walking off screen.
                            if (crocEnemyRef.x < 0 - (crocEnemyRef.width >> 1) && crocEnemyRef.side == 1)
                            {
                                if (!crocEnemyRef.facingLeft) {
                                    crocEnemyRef.timer = 14;
                                    crocEnemyRef.side = -1;
                                    crocEnemyRef.type = (byte) (Util.randomBelow(50) + 51);
                                } else {
                                    if (!crocEnemyRef.throwing && crocEnemyRef.stoneDone) {
                                        crocEnemyRef.side = 0;
                                        crocEnemyRef.stoneThrown = false;
                                    }
                                }
                                crocEnemyRef.loadAnimations();
                            } else if (crocEnemyRef.x > 240 + (crocEnemyRef.width >> 1) && crocEnemyRef.side == 0) {
                                if (!crocEnemyRef.facingLeft) {
                                    crocEnemyRef.timer = 14;
                                    crocEnemyRef.side = -1;
                                    crocEnemyRef.type = (byte) (Util.randomBelow(50) + 51);
                                } else {
                                    if (!crocEnemyRef.throwing && crocEnemyRef.stoneDone) {
                                        crocEnemyRef.side = 1;
                                        crocEnemyRef.stoneThrown = false;
                                    }
                                }
                                crocEnemyRef.loadAnimations();
                            }

                        } else {
                            crocEnemyRef.timer--;
                        }
                    }
                    // Body box, plus the stone box when a companion exists; both are read again by
                    // the trigger block.
                    Enemy3.xBounds = crocEnemy.getScreenPos(aimRight);
                    if (crocEnemy.hasCompanion) {
                        Enemy3.yBounds = crocEnemy.companion.getPosition();
                    }
                    // Body contact costs 25 health. A stone contact, tested only when there is no
                    // body contact, costs 15. The shared shot latch allows one hit per contact.
                    if (Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3],
                            Enemy3.xBounds[0], Enemy3.xBounds[1], Enemy3.xBounds[2], Enemy3.xBounds[3])) {
                        if (!freeze && !crocEnemy.shot) {
                            crocEnemy.shot = true;
                            Player3.hit(25, Player3.spriteSlots[0], Enemy3.xBounds[0]);
                        }
                    } else if (!freeze && !crocEnemy.stoneDone && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], Enemy3.yBounds[0], Enemy3.yBounds[1], Enemy3.yBounds[2], Enemy3.yBounds[3])) {
                        if (!crocEnemy.shot) {
                            crocEnemy.shot = true;
                            crocEnemy.stoneDone = true;
                            Player3.hit(15, Player3.spriteSlots[0], Enemy3.yBounds[0]);
                            // The stone is parked below the 320-pixel screen: with margin 20 it is
                            // placed at posY 330, so it stops overlapping.
                            crocEnemy.companion.posY = 320 + (crocEnemy.companion.margin >> 1);
                        }
                    } else {
                        crocEnemy.shot = false;
                    }
                    // While walking, a throw starts when the stone's box overlaps the croc's box
                    // shifted by three quarters of its width: right for side 1, left for side 0.
                    // Width 40 gives a 30-pixel shift.
                    if (crocEnemy.stoneThrown && crocEnemy.side == 1 && Util.intersects(Enemy3.xBounds[0] + ((crocEnemy.width >> 1) + (crocEnemy.width >> 2)), Enemy3.xBounds[1], Enemy3.xBounds[2], Enemy3.xBounds[3], Enemy3.yBounds[0], Enemy3.yBounds[1], Enemy3.yBounds[2], Enemy3.yBounds[3])) {
                        if (crocEnemy.timer == -1) {
                            crocEnemy.throwing = true;
                        }
                    } else if (crocEnemy.stoneThrown && crocEnemy.side == 0 && Util.intersects(Enemy3.xBounds[0] - ((crocEnemy.width >> 1) + (crocEnemy.width >> 2)), Enemy3.xBounds[1], Enemy3.xBounds[2], Enemy3.xBounds[3], Enemy3.yBounds[0], Enemy3.yBounds[1], Enemy3.yBounds[2], Enemy3.yBounds[3])) {
                        if (crocEnemy.timer == -1) {
                            crocEnemy.throwing = true;
                        }
                    }
                }
                // Box Enemy Update
                if (boxEnemy != null)
                {
                    // The box fighter follows the same phases, with health as the phase, offsetX
                    // as position and speed as step. moving goes false when variant counts down to
                    // 0, and the next exit then rests it. attacking is set by the falling pieces
                    // and plays the hit reaction.
                    Fighter boxEnemyRef = boxEnemy;
                    if (!freeze)
                    {

                        // Phase counter from 0 to 50. variant decrements on multiples of 8 while
                        // it is positive.
                        if (boxEnemyRef.stepCount >= 50)
                        {
                            boxEnemyRef.stepCount = 0;
                        }
                        else
                        {
                            boxEnemyRef.stepCount++;
                        }

                        if (boxEnemyRef.variant == -1)
                        {
                            boxEnemyRef.moving = true;
                        }
                        else if (boxEnemyRef.variant == 0)
                        {
                            boxEnemyRef.moving = false;
                        }
                        else
                        {
                            boxEnemyRef.moving = true;
                            if (boxEnemyRef.stepCount % 8 == 0)
                            {
                                boxEnemyRef.variant--;
                            }
                        }
                        // Entry phase with the same 34-pixel early start as the croc. When the
                        // entry animation ends, any leftover attacking flag is cleared.
                        if (boxEnemyRef.health == 0)
                        {
                            if ((boxEnemyRef.side == 1 && boxEnemyRef.offsetX - 34 <= 240)
                                    || (boxEnemyRef.side == 0 && boxEnemyRef.offsetX + 34 >= 0))
                            {
                                boxEnemyRef.updateFrame();
                                if (!boxEnemyRef.bodySheet.advanceFrame(boxEnemyRef.frame))
                                {
                                    boxEnemyRef.health--;
                                    if (boxEnemyRef.attacking)
                                    {
                                        boxEnemyRef.attacking = false;
                                    }
                                }
                            }
                            else
                            {
                                if (boxEnemyRef.side == 0)
                                {
                                    boxEnemyRef.offsetX += boxEnemyRef.speed;
                                }
                                else if (boxEnemyRef.side == 1)
                                {
                                    boxEnemyRef.offsetX -= boxEnemyRef.speed;
                                }
                                else
                                {
                                    boxEnemyRef.setDirection((int) (System.currentTimeMillis() % 2));

                                }
                            }
                        }
                        else if (boxEnemyRef.health == -1)
                        {
                            // While alive and not in its hit reaction it walks. When the time
                            // value modulo 20 is 17, it starts a head animation if one is not
                            // already playing.
                            if (boxEnemyRef.alive)
                            {
                                if (!boxEnemyRef.attacking)
                                {
                                    if (boxEnemyRef.side == 0)
                                    {
                                        boxEnemyRef.offsetX += boxEnemyRef.speed;
                                    }
                                    else
                                    {
                                        boxEnemyRef.offsetX -= boxEnemyRef.speed;
                                    }
                                    // A time-based dice roll: about 1 in 20 frames, when frames
                                    // are spread evenly over time.
                                    int dice = (int) (System.currentTimeMillis() % 20L);
                                    if (!boxEnemyRef.stunned && dice == 17)
                                    {
                                        boxEnemyRef.stunned = true;
                                    }
                                }
                            }
                            else
                            {
                                if (boxEnemyRef.side == 0)
                                {
                                    boxEnemyRef.offsetX += boxEnemyRef.speed;
                                }
                                else
                                {
                                    boxEnemyRef.offsetX -= boxEnemyRef.speed;
                                }
                            }
                            boxEnemyRef.updateFrame();

                            // The head animation plays once and then clears stunned.
                            if (boxEnemyRef.stunned)
                            {
                                if (!boxEnemyRef.headSheet.advanceFrame(boxEnemyRef.headFrame))
                                {
                                    boxEnemyRef.stunned = false;
                                }
                            }
                            // The hit reaction finishes the body sequence first, then the head
                            // sequence. After both, it puts the box just off the left edge
                            // (spriteWidth 40 gives -21).
                            if (boxEnemyRef.attacking)
                            {
                                if (!boxEnemyRef.bodySheet.advanceFrame(boxEnemyRef.frame))
                                {
                                    if (!boxEnemyRef.headSheet.advanceFrame(boxEnemyRef.headFrame))
                                    {
                                        boxEnemyRef.attacking = false;
                                        boxEnemyRef.offsetX = 0 - (boxEnemyRef.spriteWidth >> 1) - 1;
                                    }
                                }
                            }
                            else
                            {
                                boxEnemyRef.bodySheet.nextFrame(boxEnemyRef.frame);
                            }
                            // At an exit edge, a box whose moving flag is false rests 14 frames
                            // with side -1 and a new variant. Otherwise it turns round. Either way
                            // its frames are registered again.
                            if (boxEnemyRef.offsetX < 0 - (boxEnemyRef.spriteWidth >> 1) && boxEnemyRef.side == 1)
                            {
                                if (!boxEnemyRef.moving)
                                {
                                    boxEnemyRef.health = 14;
                                    boxEnemyRef.side = -1;
                                    boxEnemyRef.variant = (byte) (Util.randomBelow(50) + 51);
                                }
                                else
                                {
                                    boxEnemyRef.side = 0;
                                }
                                boxEnemyRef.registerFrames();
                            }
                            else if (boxEnemyRef.offsetX > 240 + (boxEnemyRef.spriteWidth >> 1) && boxEnemyRef.side == 0)
                            {
                                if (!boxEnemyRef.moving)
                                {
                                    boxEnemyRef.health = 14;
                                    boxEnemyRef.side = -1;
                                    boxEnemyRef.variant = (byte) (Util.randomBelow(50) + 51);
                                }
                                else
                                {
                                    boxEnemyRef.side = 1;
                                }
                                boxEnemyRef.registerFrames();
                            }
                        }
                        else
                        {
                            boxEnemyRef.health--;
                        }
                    }
                    // The body and head boxes are refreshed every frame and reused by the trigger
                    // block. Each costs 25 health under the same one-hit-per-contact latch.
                    Fighter.scratchX = boxEnemy.getSpritePosition(aimRight);
                    Fighter.scratchY = boxEnemy.getHeadPosition(aimRight);
                    if (Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3],
                            Fighter.scratchX[0], Fighter.scratchX[1], Fighter.scratchX[2], Fighter.scratchX[3]))
                    {
                        if (!freeze && !boxEnemy.shot)
                        {
                            boxEnemy.shot = true;
                            Player3.hit(25, Player3.spriteSlots[0], Fighter.scratchX[0]);
                        }
                    }
                    else if (Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], Fighter.scratchY[0], Fighter.scratchY[1], Fighter.scratchY[2], Fighter.scratchY[3]))
                    {
                        if (!freeze && !boxEnemy.shot)
                        {
                            boxEnemy.shot = true;
                            Player3.hit(25, Player3.spriteSlots[0], Fighter.scratchY[0]);
                        }
                    }
                    else
                    {
                        boxEnemy.shot = false;
                    }
                }

                // Vulture Update
                if (vultureEnemy != null)
                {
                    // The vulture follows the same phases, with cooldown as the phase, facing as
                    // direction, offsetX as position and size as step. When it has a shadow it
                    // also hovers, attacks and drops stones.
                    Enemy2 vultureEnemyRef = vultureEnemy;
                    if (!freeze)
                    {

                        // Phase counter from 0 to 50. A speedLevel above 1 decrements on multiples
                        // of 8.
                        if (vultureEnemyRef.frameAge >= 50)
                        {
                            vultureEnemyRef.frameAge = 0;
                        }
                        else
                        {
                            vultureEnemyRef.frameAge++;
                        }

                        // speedLevel mapping: -1 or -2 sets respawning, 0 or -3 clears it, 1 is a
                        // resting value that clears it, and any other value sets it and counts
                        // down on the eighth-frame ticks. A countdown from 51 to 100 therefore
                        // stops at 1.
                        if (vultureEnemyRef.speedLevel == -1 || vultureEnemyRef.speedLevel == -2)
                        {
                            vultureEnemyRef.respawning = true;
                        }
                        else if (vultureEnemyRef.speedLevel == 0 || vultureEnemyRef.speedLevel == -3)
                        {
                            vultureEnemyRef.respawning = false;
                        }
                        else if (vultureEnemyRef.speedLevel == 1)
                        {
                            vultureEnemyRef.speedLevel = 1;
                            vultureEnemyRef.respawning = false;
                        }
                        else
                        {
                            vultureEnemyRef.respawning = true;
                            if (vultureEnemyRef.frameAge % 8 == 0)
                            {
                                vultureEnemyRef.speedLevel--;
                            }
                        }

                        // Entry phase, tested against the screen edges with no early start. side
                        // -1 picks a random side from the time value.
                        if (vultureEnemyRef.cooldown == 0)
                        {
                            if ((vultureEnemyRef.facing == 1 && vultureEnemyRef.offsetX <= 240)
                                    || (vultureEnemyRef.facing == 0 && vultureEnemyRef.offsetX >= 0))
                            {
                                vultureEnemyRef.chooseFrame();
                                if (!vultureEnemyRef.spriteSheet.advanceFrame(vultureEnemyRef.frameId))
                                {
                                    vultureEnemyRef.cooldown--;
                                }
                            }
                            else
                            {
                                if (vultureEnemyRef.facing == 0)
                                {
                                    vultureEnemyRef.offsetX += vultureEnemyRef.size;
                                }
                                else if (vultureEnemyRef.facing == 1)
                                {
                                    vultureEnemyRef.offsetX -= vultureEnemyRef.size;
                                }
                                else
                                {
                                    vultureEnemyRef.setState((int) (System.currentTimeMillis() % 2));
                                }
                            }
                        }
                        else if (vultureEnemyRef.cooldown == -1)
                        {
                            // A dropping stone moves each frame until move() returns false.
                            if (vultureEnemyRef.hasShadow)
                            {
                                if (vultureEnemyRef.dropping)
                                {
                                    boolean didStone = vultureEnemyRef.shadow.move();
                                    if (!didStone)
                                    {
                                        vultureEnemyRef.dropping = false;
                                    }
                                }
                                // The vulture flies only when ready and not hovering (lane -1).
                                // During the attack animation, the drop starts 3 frames before the
                                // animation ends.
                                if (vultureEnemyRef.ready && vultureEnemyRef.lane == -1)
                                {
                                    if (!vultureEnemyRef.stunned)
                                    {
                                        if (vultureEnemyRef.facing == 0)
                                        {
                                            vultureEnemyRef.offsetX += vultureEnemyRef.size;
                                        }
                                        else
                                        {
                                            vultureEnemyRef.offsetX -= vultureEnemyRef.size;
                                        }
                                    }
                                }
                                else if (vultureEnemyRef.lane == -1 && vultureEnemyRef.spriteSheet.getFrameIndex(vultureEnemyRef.frameId) == vultureEnemyRef.spriteSheet.getSequenceLength(vultureEnemyRef.frameId) - 3)
                                {
                                    vultureEnemyRef.dropping = true;
                                }
                                // Before attacking, the shadow is placed under the vulture each
                                // frame. pose counts 12 frames between attacks, after which lane
                                // is set to 7.
                                if (!vultureEnemyRef.attacking)
                                {
                                    if (vultureEnemyRef.lane == -1)
                                    {
                                        vultureEnemyRef.shadow.spawn(vultureEnemyRef.offsetX, vultureEnemyRef.offsetY);
                                        if (vultureEnemyRef.pose > 0)
                                        {
                                            vultureEnemyRef.pose--;
                                        }
                                        else
                                        {
                                            if (levelIndex == 9 && levelIndex == 11 && levelIndex == 12 && levelIndex == 15)
                                            {
                                                boolean clearOfLeftEdge = vultureEnemyRef.offsetX > Enemy2.width << 1;
                                                boolean clearOfRightEdge = vultureEnemyRef.offsetX < 240 - (Enemy2.width << 1);
                                                boolean insideScreen = clearOfLeftEdge && clearOfRightEdge;
                                                if (insideScreen) {
                                                    vultureEnemyRef.pose = 12;
                                                    vultureEnemyRef.lane = 7;
                                                }
                                            }
                                            else
                                            {
                                                // pose 12 gives the gap before the next attack. lane
                                                // 7 makes the vulture hover: it counts down over the
                                                // next frames, and when it reaches 0 the attack
                                                // starts.
                                                vultureEnemyRef.pose = 12;
                                                vultureEnemyRef.lane = 7;
                                            }

                                        }
                                    }
                                    // lane 0 ends the hover: lane returns to -1, ready clears so
                                    // the attack animation plays, and attacking blocks further
                                    // shadow spawns until the next exit.
                                    if (vultureEnemyRef.lane == 0)
                                    {
                                        vultureEnemyRef.lane = -1;
                                        vultureEnemyRef.ready = false;
                                        vultureEnemyRef.attacking = true;
                                    }
                                    else if (vultureEnemyRef.lane > -1)
                                    {
                                        vultureEnemyRef.lane--;
                                    }
                                }
                            }
                            else
                            {
                                if (vultureEnemyRef.facing == 0)
                                {
                                    vultureEnemyRef.offsetX += vultureEnemyRef.size;
                                }
                                else
                                {
                                    vultureEnemyRef.offsetX -= vultureEnemyRef.size;
                                }
                            }
                            // Playback: the stun plays once and then puts the vulture 10 pixels
                            // past half its width off the left edge. An unready vulture plays the
                            // attack animation once and then becomes ready. Otherwise the flight
                            // loops.
                            vultureEnemyRef.chooseFrame();

                            if (vultureEnemyRef.stunned)
                            {
                                if (!vultureEnemyRef.spriteSheet.advanceFrame(vultureEnemyRef.frameId))
                                {
                                    vultureEnemyRef.stunned = false;
                                    vultureEnemyRef.offsetX = 0 - (Enemy2.width >> 1) - 10;
                                }
                            }
                            else if (!vultureEnemyRef.ready)
                            {
                                if (!vultureEnemyRef.spriteSheet.advanceFrame(vultureEnemyRef.frameId))
                                {
                                    vultureEnemyRef.ready = true; // mark ready after attack frame done
                                }
                            }
                            else
                            {
                                vultureEnemyRef.spriteSheet.nextFrame(vultureEnemyRef.frameId);
                            }

                            // respawn once off screen
                            if (vultureEnemyRef.offsetX < 0 - (Enemy2.width >> 1) && vultureEnemyRef.facing == 1)
                            {
                                // At an exit edge, a vulture that is not respawning rests 14
                                // frames, with a new speedLevel only if it was at the resting
                                // value 1. Otherwise it turns round and, if it has a shadow, is
                                // ready to attack again.
                                if (!vultureEnemyRef.respawning)
                                {
                                    vultureEnemyRef.cooldown = 14;
                                    vultureEnemyRef.facing = -1;
                                    if (vultureEnemyRef.speedLevel == 1)
                                    {
                                        vultureEnemyRef.speedLevel = (byte) (Util.randomBelow(50) + 51);
                                    }
                                }
                                else
                                {
                                    if (vultureEnemyRef.hasShadow)
                                    {
                                        vultureEnemyRef.attacking = false;
                                        vultureEnemyRef.ready = true;
                                    }
                                    vultureEnemyRef.facing = 0;
                                }
                                // speedLevel -2 and -3 also recompute the offsets on each exit.
                                if (vultureEnemyRef.speedLevel == -2 || vultureEnemyRef.speedLevel == -3)
                                {
                                    vultureEnemyRef.updateOffsets();
                                }
                                vultureEnemyRef.registerFrames();
                            }
                            else if (vultureEnemyRef.offsetX > 240 + (Enemy2.width >> 1) && vultureEnemyRef.facing == 0)
                            {
                                if (!vultureEnemyRef.respawning)
                                {
                                    vultureEnemyRef.cooldown = 14;
                                    vultureEnemyRef.facing = -1;
                                    if (vultureEnemyRef.speedLevel == 1)
                                    {
                                        vultureEnemyRef.speedLevel = (byte) (Util.randomBelow(50) + 51);
                                    }
                                }
                                else
                                {
                                    if (vultureEnemyRef.hasShadow)
                                    {
                                        vultureEnemyRef.attacking = false;
                                        vultureEnemyRef.ready = true;
                                    }
                                    vultureEnemyRef.facing = 1;
                                }
                                if (vultureEnemyRef.speedLevel == -2 || vultureEnemyRef.speedLevel == -3)
                                {
                                    vultureEnemyRef.updateOffsets();
                                }
                                vultureEnemyRef.registerFrames();
                            }
                        }
                        else
                        {
                            vultureEnemyRef.cooldown--;
                        }
                    }
                    // Body box and shadow box are refreshed every frame. The trigger block reads
                    // the body box for hits by the pieces.
                    vultureEnemy.xOffsets = vultureEnemy.getSpritePosition(aimRight);
                    if (vultureEnemy.hasShadow)
                    {
                        vultureEnemy.yOffsets = vultureEnemy.shadow.getPosition();
                    }
                    // Body contact costs 25 health. Then, in order, the dropping stone, and the
                    // shadow's four parts when shadow.state is 1, each cost 15. Only the first
                    // overlap in the chain counts, under the shared one-hit latch.
                    if (Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3],
                            vultureEnemy.xOffsets[0], vultureEnemy.xOffsets[1], vultureEnemy.xOffsets[2], vultureEnemy.xOffsets[3]))
                    {
                        if (!freeze && !vultureEnemy.shot)
                        {
                            vultureEnemy.shot = true;
                            Player3.hit(25, Player3.spriteSlots[0], vultureEnemy.xOffsets[0]);
                        }
                    }
                    else if (!freeze && vultureEnemy.dropping && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], vultureEnemy.yOffsets[0], vultureEnemy.yOffsets[1], vultureEnemy.yOffsets[2], vultureEnemy.yOffsets[3]))
                    {
                        if (!vultureEnemy.shot)
                        {
                            vultureEnemy.shot = true;
                            Player3.hit(15, Player3.spriteSlots[0], vultureEnemy.yOffsets[0]);
                            // The dropped stone is moved below the 320-pixel screen so it stops
                            // overlapping, just as the croc's stone is.
                            vultureEnemy.shadow.posY = 320 + (vultureEnemy.shadow.margin >> 1);
                        }
                    }
                    else if (vultureEnemy.hasShadow && vultureEnemy.shadow.state == 1 && !freeze && vultureEnemy.dropping && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], vultureEnemy.shadow.part0Box[0], vultureEnemy.shadow.part0Box[1], vultureEnemy.shadow.part0Box[2], vultureEnemy.shadow.part0Box[3]))
                    {
                        if (!vultureEnemy.shot)
                        {
                            vultureEnemy.shot = true;
                            Player3.hit(15, Player3.spriteSlots[0], vultureEnemy.shadow.part0Box[0]);
                        }
                    }
                    else if (vultureEnemy.hasShadow && vultureEnemy.shadow.state == 1 && !freeze && vultureEnemy.dropping && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], vultureEnemy.shadow.part1Box[0], vultureEnemy.shadow.part1Box[1], vultureEnemy.shadow.part1Box[2], vultureEnemy.shadow.part1Box[3])) {
                        if (!vultureEnemy.shot)
                        {
                            vultureEnemy.shot = true;
                            Player3.hit(15, Player3.spriteSlots[0], vultureEnemy.shadow.part1Box[0]);
                        }
                    }
                    else if (vultureEnemy.hasShadow && vultureEnemy.shadow.state == 1 && !freeze && vultureEnemy.dropping && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], vultureEnemy.shadow.part2Box[0], vultureEnemy.shadow.part2Box[1], vultureEnemy.shadow.part2Box[2], vultureEnemy.shadow.part2Box[3])) {
                        if (!vultureEnemy.shot) {
                            vultureEnemy.shot = true;
                            Player3.hit(15, Player3.spriteSlots[0], vultureEnemy.shadow.part2Box[0]);
                        }
                    }
                    else if (vultureEnemy.hasShadow && vultureEnemy.shadow.state == 1 && !freeze && vultureEnemy.dropping && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3], vultureEnemy.shadow.part3Box[0], vultureEnemy.shadow.part3Box[1], vultureEnemy.shadow.part3Box[2], vultureEnemy.shadow.part3Box[3])) {
                        if (!vultureEnemy.shot) {
                            vultureEnemy.shot = true;
                            Player3.hit(15, Player3.spriteSlots[0], vultureEnemy.shadow.part3Box[0]);
                        }
                    }
                    else {
                        vultureEnemy.shot = false;
                    }
                }

                // The freeze countdown lives in this block, and only this block sets freeze, so a
                // level without a trigger never freezes.
                if (trigger != null)
                {
                    if (freeze)
                    { // freeze countdown
                    	// When the countdown ends, the trigger is re-armed: state -1 and not
                    	// paused, so a later sweep can reuse it.
                    	if (freezeTimer <= 0)
                        {
                    		freezeTimer = 60;
                            freeze = false;
                            trigger.state = -1;
                            trigger.paused = false;
                        }
                        else
                        {

                        	freezeTimer--;
                        }
                    }
                    // A sweep starts only while the trigger is idle and no sweep is active. The
                    // equality test means it starts on the frame the score equals a threshold.
                    // sweepActive then stops it restarting at the same score.
                    if (trigger.state == -1 && !sweepActive)
                    {
                        // start a sweep whenever the score reaches another fraction of the goal
                        for (int i = 1; i <= sweepCount; i++)
                        {
                            if (Player3.bubblesCollected == Player3.bubbleGoal / sweepCount * i)
                            {
                                sweepActive = true;
                                aimRight = trigger.reset(Util.randomBelow(3));
                            }
                        }
                    }
                    if (trigger.state == -1) {
                        boolean didStone = trigger.update();
                        if (!didStone) {
                            aimRight = trigger.falling;
                        }
                    }
                    else
                        trigger.update();

                    int[] temp;
                    // The pickup box in screen coordinates: the bounds of its current frame
                    // shifted by posX and posY. For example, a bounds x of 4 at posX 100 gives
                    // 104.
                    temp = trigger.sheet.getBounds(trigger.frame);
                    temp[0] += trigger.posX;
                    temp[1] += trigger.posY;
                    Enemy.xOffsets = temp;
                    aimRight = trigger.falling;
                    // Get fox enemy position
                    if (foxEnemy != null)
                    {
                        // Each frame, the two piece positions follow the enemies. The first piece
                        // (drawn at waitFrames, leftPos) takes the croc or box body x, and the
                        // second (drawn at rightPos, topPos) takes the fox or box head x. The box
                        // is read last, so its values win.
                        Player2.frameBuffer = foxEnemy.getFrames(aimRight);
                        trigger.rightPos = Player2.frameBuffer[0];
                    }
                    // Get croc enemy position
                    if (crocEnemy != null)
                    {
                        Enemy3.xBounds = crocEnemy.getScreenPos(aimRight);
                        trigger.waitFrames = Enemy3.xBounds[0];
                    }
                    // Get box enemy position
                    if (boxEnemy != null)
                    {
                        Fighter.scratchX = boxEnemy.getSpritePosition(aimRight);
                        trigger.waitFrames = Fighter.scratchX[0];
                        Fighter.scratchY = boxEnemy.getHeadPosition(aimRight);
                        trigger.rightPos = Fighter.scratchY[0];
                    }
                    // Get vulture enemy position
                    if (vultureEnemy != null)
                    {
                        vultureEnemy.xOffsets = vultureEnemy.getSpritePosition(aimRight);
                    }
                    // Trigger collision with player
                    if (!trigger.paused && Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3],
                            Enemy.xOffsets[0], Enemy.xOffsets[1], Enemy.xOffsets[2], Enemy.xOffsets[3]))
                    {
                        // paused blocks repeat pickups on the frames that follow, and the pickup
                        // is hidden. The refill branch re-arms both flags at once; the freeze
                        // branch leaves them until the freeze countdown ends.
                        trigger.paused = true;
                        trigger.visible = false;
                        // Refill: 25 health, and ended slides the health strip in so the change is
                        // shown.
                        if (trigger.state == 0) // refill
                        {
                            ended = true;
                            Player3.refillHealth(25);
                            trigger.state = -1;
                            trigger.paused = false;
                        }
                        else if (trigger.state == 1) // freeze enemies
                        {
                            // Freeze: enemies stop updating and deal no damage for the countdown,
                            // and hitCount starts their blink.
                            freeze = true;
                            hitCount++;
                        }
                        else if (trigger.state == 2) // drop onto the enemies
                        {
                            // Drop: both pieces start one Enemy.size above the top edge. Their x
                            // comes from the enemies present, or 60 and 180 when there are none.
                            // The box fighter takes precedence over the croc and fox.
                            if (crocEnemy != null)
                            {
                                trigger.waitFrames = Enemy3.xBounds[0];
                                trigger.leftPos = -Enemy.size;
                            }
                            else
                            {
                                trigger.waitFrames = 60;
                                trigger.leftPos = -Enemy.size;
                            }
                            if (foxEnemy != null)
                            {
                                trigger.rightPos = Player2.frameBuffer[0];
                                trigger.topPos = -Enemy.size;
                            }
                            else
                            {
                                trigger.rightPos = 180;
                                trigger.topPos = -Enemy.size;
                            }
                            if (boxEnemy != null)
                            {
                                trigger.waitFrames = Fighter.scratchX[0];
                                trigger.leftPos = -Enemy.size;
                                trigger.rightPos = Fighter.scratchY[0];
                                trigger.topPos = -Enemy.size;
                            }
                            else if (crocEnemy == null && foxEnemy == null)
                            {
                                trigger.waitFrames = 60;
                                trigger.leftPos = -Enemy.size;
                                trigger.rightPos = 180;
                                trigger.topPos = -Enemy.size;
                            }
                            // falling turns on the piece tests and drawing. The trigger goes back
                            // to idle so a later sweep can restart it.
                            aimRight = true;
                            trigger.falling = true;
                            trigger.state = -1;
                        }
                    }
                    // Falling pieces against the enemies
                    if (trigger.falling)
                    {
                        // Both piece boxes use frame 3's bounds shifted to the piece positions:
                        // yOffsets is the first piece and speeds the second.
                        temp = trigger.sheet.getBounds(3);
                        temp[0] += trigger.waitFrames;
                        temp[1] += trigger.leftPos;
                        Enemy.yOffsets = temp;
                        temp = trigger.sheet.getBounds(3);
                        temp[0] += trigger.rightPos;
                        temp[1] += trigger.topPos;
                        Enemy.speeds = temp;
                        // The first piece to hit an enemy starts the net blink (hitFlag from -1 to
                        // 0) and locks that piece. Later hits only stun. The fox is tested only
                        // while visible. The croc uses its own width and height instead of the
                        // box's third and fourth values.
                        if (foxEnemy != null)
                        {
                            if (foxEnemy.visible && Util.intersects(Player2.frameBuffer[0], Player2.frameBuffer[1], Player2.frameBuffer[2], Player2.frameBuffer[3],
                                    Enemy.yOffsets[0], Enemy.yOffsets[1], Enemy.yOffsets[2], Enemy.yOffsets[3]))
                            {
                                if (hitFlag == -1)
                                {
                                    hitFlag++;
                                    trigger.leftLocked = true;
                                }
                                foxEnemy.stunned = true;
                            }
                            else if (foxEnemy.visible && Util.intersects(Player2.frameBuffer[0], Player2.frameBuffer[1], Player2.frameBuffer[2], Player2.frameBuffer[3], Enemy.speeds[0], Enemy.speeds[1], Enemy.speeds[2], Enemy.speeds[3]))
                            {
                                if (hitFlag == -1)
                                {
                                    hitFlag++;
                                    trigger.rightLocked = true;
                                }
                                foxEnemy.stunned = true;
                            }
                        }
                        if (crocEnemy != null)
                        {
                            if (Util.intersects(Enemy3.xBounds[0], Enemy3.xBounds[1], crocEnemy.width, crocEnemy.height,
                                    Enemy.yOffsets[0], Enemy.yOffsets[1], Enemy.yOffsets[2], Enemy.yOffsets[3]))
                            {
                                if (hitFlag == -1)
                                {
                                    hitFlag++;
                                    trigger.leftLocked = true;
                                }
                                crocEnemy.stunned = true;
                            }
                            else if (Util.intersects(Enemy3.xBounds[0], Enemy3.xBounds[1], crocEnemy.width, crocEnemy.height, Enemy.speeds[0], Enemy.speeds[1], Enemy.speeds[2], Enemy.speeds[3]))
                            {
                                if (hitFlag == -1)
                                {
                                    hitFlag++;
                                    trigger.rightLocked = true;
                                }
                                crocEnemy.stunned = true;
                            }
                        }
                        if (vultureEnemy != null)
                        {
                            // A vulture hit only stuns it: it neither locks a piece nor starts the
                            // net blink.
                            if (Util.intersects(vultureEnemy.xOffsets[0], vultureEnemy.xOffsets[1], Enemy2.width, Enemy2.spawnX,
                                    Enemy.yOffsets[0], Enemy.yOffsets[1], Enemy.yOffsets[2], Enemy.yOffsets[3]))
                            {
                                vultureEnemy.stunned = true;
                            }
                            else if (Util.intersects(vultureEnemy.xOffsets[0], vultureEnemy.xOffsets[1], Enemy2.width, Enemy2.spawnX,
                                    Enemy.speeds[0], Enemy.speeds[1], Enemy.speeds[2], Enemy.speeds[3]))
                            {
                                vultureEnemy.stunned = true;
                            }
                        }
                        if (boxEnemy != null)
                        {
                            // The box fighter's body and head are tested separately against both
                            // pieces. Either hit starts its hit reaction through attacking.
                            if (Util.intersects(Fighter.scratchX[0], Fighter.scratchX[1], Fighter.scratchX[2], Fighter.scratchX[3],
                                    Enemy.yOffsets[0], Enemy.yOffsets[1], Enemy.yOffsets[2], Enemy.yOffsets[3]))
                            {
                                if (hitFlag == -1)
                                {
                                    hitFlag++;
                                    trigger.leftLocked = true;
                                }
                                boxEnemy.attacking = true;
                            }
                            else if (Util.intersects(Fighter.scratchX[0], Fighter.scratchX[1], Fighter.scratchX[2], Fighter.scratchX[3], Enemy.speeds[0], Enemy.speeds[1], Enemy.speeds[2], Enemy.speeds[3])) {
                                if (hitFlag == -1) {
                                    hitFlag++;
                                    trigger.rightLocked = true;
                                }
                                boxEnemy.attacking = true;
                            }
                            if (Util.intersects(Fighter.scratchY[0], Fighter.scratchY[1], Fighter.scratchY[2], Fighter.scratchY[3],
                                    Enemy.yOffsets[0], Enemy.yOffsets[1], Enemy.yOffsets[2], Enemy.yOffsets[3]))
                            {
                                if (hitFlag == -1) {
                                    hitFlag++;
                                    trigger.leftLocked = true;
                                }
                                boxEnemy.attacking = true;
                            }
                            else if (Util.intersects(Fighter.scratchY[0], Fighter.scratchY[1], Fighter.scratchY[2], Fighter.scratchY[3], Enemy.speeds[0], Enemy.speeds[1], Enemy.speeds[2], Enemy.speeds[3]))
                            {
                                if (hitFlag == -1)
                                {
                                    hitFlag++;
                                    trigger.rightLocked = true;
                                }
                                boxEnemy.attacking = true;
                            }
                        }
                    }
                }
                // ─── Update bubble ───
                if (bubble != null)
                {
                    // A settled bubble plays its stage animation once and then resets. A placed
                    // bubble loops its animation.
                    bubble.updateStage();
                    if (bubble.settled)
                    {
                        bubble.placed = false;
                        if (!bubble.sheet.advanceFrame(bubble.stage))
                        {
                            bubble.reset();
                            bubble.settled = false;
                        }
                    }
                    else if (bubble.placed)
                    {
                        bubble.sheet.nextFrame(bubble.stage);
                    }
                    // The bubble's box in screen coordinates: frame 1's current box shifted by
                    // startX and startY.
                    int[] bubbleBox = bubble.sheet.getCurrentBox(1);
                    bubbleBox[0] += bubble.startX;
                    bubbleBox[1] += bubble.startY;
                    Bubble.frames = bubbleBox;
                    // player touches the bubble
                    if (!bubble.settled)
                    {
                        // Only an unsettled bubble can be touched, so each bubble counts once
                        // until it resets.
                        if (Util.intersects(Player3.spriteSlots[0], Player3.spriteSlots[1], Player3.spriteSlots[2], Player3.spriteSlots[3],
                                Bubble.frames[0], Bubble.frames[1], Bubble.frames[2], Bubble.frames[3]))
                        {
                            if (sweepActive)
                            {
                                sweepActive = false;
                            }
                            // The touch ends any active sweep, so the next score threshold can
                            // start another, and the HUD panel slides in to show the new count.
                            player.bubblePending = true;
                            slideBack = true;
                            bubble.settled = true;
                        }
                    }
                }
                // The player updates after every contact check, so hits and bubble pickups this
                // frame are already set.
                player.update();

                // ─── Level completion check ───
                if (Player3.bubblesCollected == Player3.bubbleGoal)
                {
                    // Both end checks run. If the goal and zero health happen on the same frame,
                    // the game-over assignment comes last and wins.
                    initStep = -1;
                    state = 3;
                    if (GameCanvas.musicEnabled)
                    {
                        GameCanvas.playTrack(2, 1);
                    }
                }
                if (Player3.health <= 0)
                {
                    initStep = -1;
                    state = 6;
                    if (GameCanvas.musicEnabled)
                    {
                        GameCanvas.playTrack(3, 1);
                    }
                }
                GameCanvas.transitionPending = true;
                return true;

            // ─── Case 2: Paused — delegates to sub-menus (guide, options, main menu, exit) ───
            case 2:
                // On entering the pause, gameplay sprites and sound are released before the menu
                // sprite loads. The menu labels are read and menuMode is set to the list.
                if (initStep == -1)
                {
                    GameCanvas.stopTrack();
                    releaseSprites();
                    GameCanvas.unloadSound();
                    GameCanvas.playTrack(true);
                    menuSprite = new Sprite("/menu.png", "/menu.bin");
                    menuSprite.load();
                    Util.loadText(GameCanvas.stringFilePath);
                    resumeLabel = Util.getString(30);
                    guideLabel = Util.getString(13);
                    optionsLabel = Util.getString(15);
                    mainMenuLabel = Util.getString(21);
                    exitLabel = Util.getString(17);
                    confirmText = Util.getString(97);
                    Util.text = null;
                    menuItems = new String[]
                    {
                        resumeLabel, guideLabel, optionsLabel, mainMenuLabel, exitLabel
                    };
                    if (initStep == -1)
                    {
                        initStep++;
                    }
                    menuMode = 0;
                }

                GameCanvas.transitionPending = true;

                // Modes 1 and 2 hand control to GameCanvas; when it returns false they go back to
                // the list. Modes 0, 3 and 4 share updateMenu, which handles confirmation in modes
                // 3 and 4.
                switch (menuMode)
                {
                    case 0:
                        return updateMenu();
                    case 1:
                        if (!GameCanvas.updateGuide())
                        {
                            menuMode = 0;
                            GameCanvas.clearUiSprite();
                        }
                        return true;
                    case 2:
                        if (!GameCanvas.updateOptions())
                        {
                            menuMode = 0;
                            GameCanvas.clearUiSprite();
                        }
                        return true;
                    case 3:
                        return updateMenu();
                    case 4:
                        return updateMenu();
                }

                // Any menuMode the switch does not handle returns to gameplay.
                resumeFromMenu();
                return true;
            // ─── Case 3: Level complete ───
            case 3:

                // The first frame loads the result sprites and copies the bounds of levelSprite
                // parts 4 and 3 into levelLayout. It returns straight away, so input is read from
                // the next frame on.
                if (initStep == -1)
                {
                    releaseSprites();
                    levelSprite = new Sprite("/level_sprite.png", "/level.bin");
                    levelSprite.load();
                    menuSprite = new Sprite("/menu.png", "/menu.bin");
                    menuSprite.load();
                    backgroundImage = Enemy.loadImage("/bg.png");
                    levelLayout = new int[8];
                    int[] layout;
                    layout = levelSprite.getBounds(4);
                    levelLayout[0] = layout[0];
                    levelLayout[1] = layout[1];
                    levelLayout[2] = layout[2];
                    levelLayout[3] = layout[3];
                    layout = levelSprite.getBounds(3);
                    levelLayout[4] = layout[0];
                    levelLayout[5] = layout[1];
                    levelLayout[6] = layout[2];
                    levelLayout[7] = layout[3];
                    initStep++;
                    return true;
                }
                // loadSprites runs before resetEntities so the entities hold fresh sheets when
                // their reset methods run. menuSprite is dropped because the final screen does not
                // use it.
                if (GameCanvas.isPressed(32)
                        || GameCanvas.isPressed(16))
                {
                    menuSprite = null;
                    initStep = -1;
                    GameCanvas.transitionPending = true;
                    loadSprites();
                    // advance to next level or mark game beat
                    if (levelIndex + 1 != levelTotal)
                    {
                        // Example: with 15 levels, index 13 moves on to 14 and is saved; index 14
                        // leads to the final screen.
                        levelIndex++;
                        savedLevel = levelIndex;
                        // persist new level before unloading
                        recordStore.open();
                        // The stored data is loaded before the level is set, and saved before
                        // closing, so the other saved values are kept.
                        recordStore.load();
                        SaveData.setLevel((byte)0 , (byte)savedLevel);
                        recordStore.save();
                        recordStore.close();
                        levelSprite = null;
                        backgroundImage = null;
                        resetEntities();
                        resetState();
                        // The caller sees levelDone together with the false return; resetState has
                        // already cleared this screen.
                        levelDone = true;
                        return false;
                    }
                    else
                    {
                    	savedLevel = levelIndex;
                        recordStore.open();
                        recordStore.load();
                        SaveData.setLevel((byte)0 , (byte)savedLevel);
                        recordStore.save();
                        recordStore.close();
                        // The final screen keeps levelSprite, backgroundImage and levelLayout,
                        // because its render reads all three.
                        state = 5;
                    }
                }
                else
                {
                    GameCanvas.isHeld(32);
                }
                GameCanvas.transitionPending = true;
                return true;
            case 4:
                // Key 64 leads from the dialog to game over.
                if (GameCanvas.isPressed(64))
                {
                    state = 6;
                    GameCanvas.transitionPending = true;
                    initStep = -1;
                }
                else
                {
                    GameCanvas.isHeld(32);
                }
                GameCanvas.transitionPending = true;
                return true;
            case 5: // all levels completed
                // The final screen's key press clears the remaining result resources and ends this
                // screen.
                if (GameCanvas.isPressed(32)
                        || GameCanvas.isPressed(16))
                {
                    levelLayout = null;
                    resetState();
                    levelSprite = null;
                    backgroundImage = null;
                    initStep = -1;
                    GameCanvas.transitionPending = true;
                    return false;
                }
                else
                {
                    GameCanvas.isHeld(64);
                }
                GameCanvas.transitionPending = true;
                return true;
            case 6: // game over
                // The first frame loads the result sprites and the game-over text; input is
                // handled from the next frame.
                if (initStep == -1)
                {
                    releaseSprites();
                    levelSprite = new Sprite("/level_sprite.png", "/level.bin");
                    levelSprite.load();
                    menuSprite = new Sprite("/menu.png", "/menu.bin");
                    menuSprite.load();
                    backgroundImage = Enemy.loadImage("/bg.png");
                    Util.loadText(GameCanvas.stringFilePath);
                    completeText = (Util.getString(93));
                    Util.text = null;
                    initStep++;
                }
                else
                {
                    // Keys 64 and 16 leave the screen. A held key 32 restarts the level in place.
                    if (GameCanvas.isPressed(64) || GameCanvas.isPressed(16))
                    {
                        clearLevelComplete();
                        resetState();
                        return false;
                    }
                    else if (GameCanvas.isHeld(32))
                    {
                        // restart the level
                        clearLevelComplete();
                        // The restart reloads the gameplay sheets, clears the flash and blink
                        // counters, restarts sound, resets the player, bubble and trigger, and
                        // gives each enemy a random side. It then returns to the intro, whose text
                        // loads again because initStep is -1.
                        loadSprites();
                        hitCount = 0;
                        flashTimer = 0;
                        GameCanvas.unloadSound();
                        GameCanvas.playTrack(true);
                        if (player != null)
                            player.reset();
                        if (foxEnemy != null)
                            foxEnemy.setSide(Util.randomBelow(2));
                        if (crocEnemy != null)
                            crocEnemy.setSide(Util.randomBelow(2));
                        if (boxEnemy != null)
                            boxEnemy.setDirection(Util.randomBelow(2));
                        if (vultureEnemy != null)
                            vultureEnemy.setState(Util.randomBelow(2));
                        if (bubble != null)
                            bubble.reset();
                        if (trigger != null)
                            trigger.reset(-1);
                        resetEntities();
                        state = 0;
                    }
                }
                return true;
        }

        return true;
    }

    /**
     * Transitions from gameplay into the pause menu state.
     * Saves the current state so it can be restored on resume.
     */
    public final void pause()
    {
        // Only gameplay can pause, and only once until resumeFromMenu clears paused.
        if (!paused && state == 1)
        {
            previousState = state;
            initStep = -1;
            state = 2;
            paused = true;
        }
    }

    // ═══════════════════════════════════════════
    // RENDER
    // ═══════════════════════════════════════════
    public final void render(Graphics g)
    {
        // While loading, only the progress bar is drawn, with loadStep as progress.
        Util.fillBackground(g);
        if (!loaded)
        {
            Util.drawLoadingBar(g, 100, 10, loadStep, GameCanvas.bigFont);
            return;
        }

        // Draw background
        if (state == 2)
        {
            // The pause menu uses background part 0; every other loaded state uses part 1.
            bgSprite.drawParts(g, 0, 0, 0);
        }
        else
        {
            bgSprite.drawParts(g, 1, 0, 0);
        }

        if (state == 1)
        {
            // Draw HUD panel
            hudSprite.drawParts(g, 22, 240, hudY);

            // Draw score label
            GameCanvas.smallFont.selectPage(0);
            // The score is drawn as collected over goal, for example "3/10", centred vertically on
            // the panel.
            GameCanvas.smallFont.drawString(g,
                    "" + Player3.bubblesCollected + "/" + Player3.bubbleGoal,
                    240 + hudSprite.getMinX(22) + 25, hudY + (hudHeight >> 1), 3);

            // Draw health strip
            if (Player3.getHealth() % 2 == 0)
            {
                // The strip frame is 16 plus half the health, rounded up. Health 4 gives frame 18,
                // health 5 gives frame 19, and health 0 gives frame 16.
                hudSprite.drawParts(g, 16 + (Player3.getHealth() >> 1), 0, hudSlide);
            }
            else
            {
                hudSprite.drawParts(g, 16 + ((Player3.getHealth() + 1) >> 1), 0, hudSlide);
            }
        }

        switch (state)
        {
            case 0:
                // Draw intro box (white box with icon + text)
                if (GameCanvas.transitionPending)
                {
                    // The intro box is drawn only once the intro text has loaded, and only on
                    // frames that update marked for redraw.
                    if (initStep != -1)
                    {
                        g.setColor(255, 255, 255);
                        g.fillRect(20, 80, 200, 90);
                        g.setColor(0, 0, 0);
                        g.drawRect(20, 80, 200, 90);
                        hudSprite.drawFrame(g, 1, 120, 102);
                        GameCanvas.bigFont.selectPage(0);
                        GameCanvas.bigFont.drawWrapped(g, messageText, 120, 125, Graphics.HCENTER | Graphics.TOP, 190);

                        // Blink the prompt
                        if (tick % 12 < 6)
                        {
                            // The prompt shows while tick % 12 is under 6, giving 6 frames on and
                            // 6 off.
                            GameCanvas.bigFont.drawString(g, promptText, 120, 295, Graphics.HCENTER | Graphics.TOP);
                        }
                        GameCanvas.transitionPending = false;
                    }
                }
                return;

            case 1:
                // Draw game assets
                if (GameCanvas.transitionPending)
                {
                    // The first gameplay render after the intro (initStep 0) loads the gameplay
                    // strings, starts track 0 and resets the blink counters. It also runs after a
                    // resume, since the pause state leaves initStep at 0.
                    if (initStep != -1)
                    {
                        if (GameCanvas.musicEnabled)
                        {
                            GameCanvas.playTrack(0, -1);
                        }
                        Util.loadText(GameCanvas.stringFilePath);
                        titleHeader = Util.getString(95);
                        dialogText = Util.getString(94);
                        optionA = Util.getString(100);
                        optionB = Util.getString(101);
                        Util.text = null;
                        initStep = -1;
                        aimRight = false;
                        flashTimer = 0;
                        hitCount = 0;
                        hitFlag = -1;
                    }
                    // On odd flash values the whole 240x320 screen is red instead of the enemies,
                    // bubble and pickup. The player, net and soft keys are still drawn on top.
                    if ((flashTimer % 2) != 0)
                    {
                        g.setColor(255, 0, 0);
                        g.fillRect(0, 0, 240, 320);
                    }
                    else
                    {
                        // Enemies are hidden on odd hitCount values, giving the blink after a
                        // freeze pickup.
                        if ((hitCount % 2) == 0)
                        {
                            if (foxEnemy != null)
                            {
                                Player2 foxRef = foxEnemy;
                                // The fox is drawn in its entry phase, when stunned, and while
                                // walking. While hidden it uses the offset draw. During a rest
                                // (cooldown above 0) it is not drawn.
                                if (foxRef.cooldown == 0 || foxRef.stunned)
                                {
                                    foxRef.selectFrame();
                                    foxRef.sheet.drawFrameOffset(g, Player2.frame, foxRef.posX, foxRef.posY);
                                }
                                if (foxRef.cooldown == -1)
                                {
                                    foxRef.selectFrame();
                                    if (foxRef.enabled && foxRef.hitFlag)
                                    {
                                        foxRef.sheet.drawFrameOffset(g, Player2.frame, foxRef.posX, foxRef.posY);
                                    }
                                    else
                                    {
                                        foxRef.sheet.drawFrame(g, Player2.frame, foxRef.posX, foxRef.posY);
                                    }
                                }
                            }
                            if (crocEnemy != null)
                            {
                                Enemy3 crocRef = crocEnemy;
                                // The stone is drawn before the croc so the croc appears over it.
                                if (crocRef.companion != null)
                                {
                                    crocRef.companion.draw(g);
                                }
                                if (crocRef.timer == 0 || crocRef.stunned)
                                {
                                    crocRef.chooseAnimation();
                                    crocRef.sheet.drawFrameOffset(g, crocRef.animIndex, crocRef.x, crocRef.y);
                                }
                                else
                                {
                                    if (crocRef.timer == -1)
                                    {
                                        crocRef.chooseAnimation();
                                        if (!crocRef.throwing)
                                        {
                                            crocRef.sheet.drawFrame(g, crocRef.animIndex, crocRef.x, crocRef.y);
                                        }
                                        else
                                        {
                                            crocRef.sheet.drawFrameOffset(g, crocRef.animIndex, crocRef.x, crocRef.y);
                                        }
                                    }
                                }
                            }
                            if (boxEnemy != null)
                            {
                                Fighter enemy = boxEnemy;
                                // The body is drawn while entering, in the hit reaction, or while
                                // walking. The arm and head parts below are drawn in every phase,
                                // facing by side.
                                if (enemy.health == 0 || enemy.attacking)
                                {
                                    enemy.updateFrame();
                                    enemy.bodySheet.drawFrameOffset(g, enemy.frame, enemy.offsetX, enemy.offsetY);
                                }
                                else
                                {
                                    if (enemy.health == -1)
                                    {
                                        enemy.updateFrame();
                                        enemy.bodySheet.drawFrame(g, enemy.frame, enemy.offsetX, enemy.offsetY);
                                    }
                                }
                                if (enemy.side == 0)
                                {
                                    enemy.armSheet.drawParts(g, 1, enemy.offsetX, enemy.offsetY);
                                    if (enemy.attacking)
                                    {
                                        enemy.headSheet.drawFrameOffset(g, enemy.headFrame, enemy.offsetX, enemy.offsetY);
                                    }
                                    else if (!enemy.stunned)
                                    {
                                        // The idle head uses part 48 when side is 0 and 49
                                        // otherwise. Head animations replace it while stunned or
                                        // in the hit reaction.
                                        enemy.headSheet.drawParts(g, 48, enemy.offsetX, enemy.offsetY);
                                    }
                                    else
                                    {
                                        enemy.headSheet.drawFrameOffset(g, enemy.headFrame, enemy.offsetX, enemy.offsetY);
                                    }
                                }
                                else
                                {
                                    enemy.armSheet.drawParts(g, 0, enemy.offsetX, enemy.offsetY);
                                    if (enemy.attacking)
                                    {
                                        enemy.headSheet.drawFrameOffset(g, enemy.headFrame, enemy.offsetX, enemy.offsetY);
                                    }
                                    else if (!enemy.stunned)
                                    {
                                        enemy.headSheet.drawParts(g, 49, enemy.offsetX, enemy.offsetY);
                                    }
                                    else
                                    {
                                        enemy.headSheet.drawFrameOffset(g, enemy.headFrame, enemy.offsetX, enemy.offsetY);
                                    }
                                }
                            }
                            if (vultureEnemy != null)
                            {
                                Enemy2 vultureRef = vultureEnemy;
                                // The shadow is drawn before the vulture so the vulture appears
                                // over it.
                                if (vultureRef.shadow != null)
                                {
                                    vultureRef.shadow.draw(g);
                                }
                                if (vultureRef.cooldown == 0 || vultureRef.stunned)
                                {
                                    vultureRef.chooseFrame();
                                    vultureRef.spriteSheet.drawFrameOffset(g, vultureRef.frameId, vultureRef.offsetX, vultureRef.offsetY);
                                }
                                else
                                {
                                    if (vultureRef.cooldown == -1)
                                    {
                                        vultureRef.chooseFrame();
                                        if (!vultureRef.ready)
                                        {
                                            vultureRef.spriteSheet.drawFrameOffset(g, vultureRef.frameId, vultureRef.offsetX, vultureRef.offsetY);
                                        }
                                        else
                                        {
                                            vultureRef.spriteSheet.drawFrame(g, vultureRef.frameId, vultureRef.offsetX, vultureRef.offsetY);
                                        }
                                    }
                                }
                            }
                        }
                        if (bubble != null)
                        {
                            // updateStage also runs here, in addition to the gameplay step.
                            bubble.updateStage();

                            if (bubble.placed)
                            {
                                bubble.sheet.drawFrame(g, bubble.stage, bubble.startX, bubble.startY);
                            }
                            if (bubble.settled)
                            {
                                bubble.sheet.drawFrameOffset(g, bubble.stage, bubble.startX, bubble.startY);
                            }
                        }
                        if (trigger != null)
                        {
                            Enemy trigRef = trigger;
                            // Moving pieces use frame part 3 and are drawn only while neither
                            // piece is locked. A locked piece is drawn with frame 5 at its stored
                            // position.
                            if (trigRef.falling && !trigRef.leftLocked && !trigRef.rightLocked)
                            {
                                trigRef.updateFrame();
                                trigRef.sheet.drawParts(g, 3, trigRef.waitFrames, trigRef.leftPos);
                                trigRef.sheet.drawParts(g, 3, trigRef.rightPos, trigRef.topPos);
                            }
                            if (trigRef.leftLocked)
                            {
                                trigRef.sheet.drawFrameOffset(g, 5, trigRef.waitFrames, trigRef.leftPos);
                            }
                            if (trigRef.rightLocked)
                            {
                                trigRef.sheet.drawFrameOffset(g, 5, trigRef.rightPos, trigRef.topPos);
                            }
                            // The pickup is drawn only while it is active, no freeze is running
                            // and it has not been touched.
                            if (trigRef.state != -1 && !freeze)
                            {
                                if (trigRef.visible)
                                {
                                    trigRef.updateFrame();
                                    trigRef.sheet.drawFrame(g, trigRef.frame, trigRef.posX, trigRef.posY);
                                }
                            }
                        }
                    }
                    player.draw(g);
                    if (netImage != null)
                    {
                        // The net shows on even hitFlag values; the idle value -1 gives -1 and
                        // hides it.
                        if ((hitFlag % 2) == 0)
                        {
                            // Four copies tile the screen: a 120x160 image covers 240 by 321
                            // pixels, with a one-pixel gap between the rows.
                            g.drawImage(netImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(netImage, netImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(netImage, 0, netImage.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(netImage, netImage.getWidth(), netImage.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    Util.drawSoftKeys(g, "", footerText);
                    // Cleared after drawing, so gameplay draws only after an update has run.
                    GameCanvas.transitionPending = false;
                }
                return;

            case 2:
                // Nothing is drawn until the pause state has loaded menuSprite, so a render
                // between pause() and the next update draws only the background.
                if (initStep != -1)
                {
                    switch (menuMode)
                    {
                        case 0:
                            menuSprite.drawParts(g, 7, 0, 0);
                            menuSprite.drawParts(g, 8, 0, 0);
                            // arrows blink while their key was just used
                            if (navigating)
                            {
                                // The arrow for the key just used (part 10 for key 4, part 9 for
                                // key 8) shows only on even ticks until updateMenu clears its
                                // navDirs entry.
                                if (navDirs[0] != 1 || tick % 2 == 0)
                                {
                                    menuSprite.drawParts(g, 10, 0, 0);
                                }
                                if (navDirs[1] != 1)
                                {
                                    menuSprite.drawParts(g, 9, 0, 0);
                                }
                                else
                                {
                                    if (tick % 2 == 0)
                                    {
                                        menuSprite.drawParts(g, 9, 0, 0);
                                    }
                                }
                            }
                            else
                            {
                                // Before any navigation both arrows are drawn steadily.
                                menuSprite.drawParts(g, 10, 0, 0);
                                menuSprite.drawParts(g, 9, 0, 0);
                            }
                            drawMenuList(g, menuItems, selectedItem, 4);
                            return;
                        case 1:
                            menuSprite.drawParts(g, 18, 0, 0);
                            menuSprite.drawParts(g, 7, 0, 0);
                            GameCanvas.drawGuide(g);
                            return;
                        case 2:
                            menuSprite.drawParts(g, 18, 0, 0);
                            menuSprite.drawParts(g, 7, 0, 0);
                            GameCanvas.drawOptions(g);
                            return;
                        case 3:
                        case 4:
                            // confirmation box
                            g.setColor(255, 255, 255);
                            // The white fill matches part 16's bounds, and the confirmation text
                            // wraps to that width, centred on it.
                            g.fillRect(menuSprite.getMinX(16), menuSprite.getMinY(16), menuSprite.getWidth(16), menuSprite.getHeight(16));
                            menuSprite.drawParts(g, 16, 0, 0);
                            GameCanvas.smallFont.selectPage(1);
                            GameCanvas.smallFont.drawWrapped(g, confirmText, 120, menuSprite.getMinY(16) + (menuSprite.getHeight(16) >> 1), Graphics.HCENTER | Graphics.VCENTER, menuSprite.getWidth(16));
                            Util.drawSoftKeys(g, leftSoftLabel, rightSoftLabel);
                            return;
                    }
                }
                return;

            case 3:

                if (initStep != -1)
                {
                    menuSprite.drawParts(g, 18, 0, 0);
                    // The level-complete screen: header, background tiled into levelSprite box 1,
                    // frame parts, and optionA centred in levelLayout's first box. For x 40 and
                    // width 160, the centre is 120.
                    Util.drawCenteredText(g, GameCanvas.headerFont, titleHeader, menuSprite, 18, Graphics.HCENTER | Graphics.VCENTER);

                    // Draw preview background
                    Util.tileImage(g, backgroundImage, levelSprite.getMinX(1), levelSprite.getMinY(1), levelSprite.getWidth(1), levelSprite.getHeight(1));
                    levelSprite.drawParts(g, 4, 0, 0);
                    levelSprite.drawParts(g, 1, 0, 0);
                    // Draw button text
                    GameCanvas.smallFont.selectPage(0);
                    GameCanvas.smallFont.drawWrapped(g, optionA,
                            levelLayout[0] + (levelLayout[2] >> 1),
                            levelLayout[1] + (levelLayout[3] >> 1), 3, levelLayout[2]);
                    Util.drawSoftKeys(g, titleText, "");
                }
                return;

            case 4:
                // The dialog is redrawn only when update marked a transition.
                if (GameCanvas.transitionPending)
                {
                    GameCanvas.bigFont.selectPage(1);
                    GameCanvas.bigFont.drawString(g, dialogText, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    Util.drawSoftKeys(g, "", titleText);
                    GameCanvas.transitionPending = false;
                }
                return;

            case 5: // all levels completed
                // The final screen uses box 0 and optionB centred in levelLayout's second box.
                Util.tileImage(g, backgroundImage, levelSprite.getMinX(0), levelSprite.getMinY(0), levelSprite.getWidth(0), levelSprite.getHeight(0));
                levelSprite.drawParts(g, 3, 0, 0);
                levelSprite.drawParts(g, 0, 0, 0);
                GameCanvas.smallFont.selectPage(0);
                GameCanvas.smallFont.drawWrapped(g, optionB,
                        levelLayout[4] + (levelLayout[6] >> 1),
                        levelLayout[5] + (levelLayout[7] >> 1), 3, levelLayout[6]);
                Util.drawSoftKeys(g, titleText, "");
                return;

            case 6:

                if (initStep != -1)
                {
                    menuSprite.drawParts(g, 18, 0, 0);
                    Util.drawCenteredText(g, GameCanvas.headerFont, dialogText, menuSprite, 18, Graphics.HCENTER | Graphics.VCENTER);
                    // Draw preview background
                    Util.tileImage(g, backgroundImage, levelSprite.getMinX(2), levelSprite.getMinY(2), levelSprite.getWidth(2), levelSprite.getHeight(2));
                    levelSprite.drawParts(g, 5, 0, 0);
                    levelSprite.drawParts(g, 2, 0, 0);
                    // Draw the message on a white box
                    GameCanvas.bigFont.selectPage(0);
                    // The box is the text width plus 8 by the line height plus 8. For a width of
                    // 100 and a line height of 16, that is a 108x24 box at x 66, y 275, with the
                    // text bottom-anchored at 295.
                    int measuredWidth = GameCanvas.bigFont.measureWidth(completeText);
                    int textWidth = measuredWidth + 8;
                    int textHeight = GameCanvas.bigFont.getLineHeight() + 8;
                    g.setColor(255, 255, 255);
                    g.fillRect(120 - (textWidth >> 1), 295 - textHeight + 4, textWidth, textHeight);
                    GameCanvas.bigFont.drawString(g, completeText, 120, 295, Graphics.HCENTER | Graphics.BOTTOM);
                    Util.drawSoftKeys(g, leftSoftLabel, rightSoftLabel);
                }
        }
    }

    // ═══════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════
    private void resumeFromMenu()
    {
        // Frees the menu resources, restores the saved state and reloads the gameplay sheets that
        // releaseSprites dropped before the menu opened.
        confirmText = null;
        menuSprite = null;
        resumeLabel = null;
        guideLabel = null;
        optionsLabel = null;
        mainMenuLabel = null;
        exitLabel = null;
        menuItems = null;
        menuMode = -1;
        state = previousState;
        paused = false;
        loadSprites();
        GameCanvas.playTrack(0, -1);
    }

    // ═══════════════════════════════════════════
    // ═══════════════════════════════════════════
    private boolean updateMenu()
    {
        // Key 32 confirms only in modes 3 and 4: mode 3 ends this screen, and mode 4 also calls
        // quitGame. In mode 0 it does nothing.
        if (GameCanvas.isPressed(32))
        {
            if (menuMode == 3)
            {
                resetState();
                GameCanvas.unloadSound();
                return false;
            }
            if (menuMode == 4)
            {
                resetState();
                GameCanvas.quitGame();
                return false;
            }
        }
        else if (GameCanvas.isPressed(64))
        {
            // Key 64 cancels a confirmation or a sub-screen and returns to the list.
            menuMode = 0;
        }
        else if (GameCanvas.isPressed(4))
        {
            navigating = true;
            navDirs[0] = 1;
            // Up wraps from the first item to the last: with five items, 0 goes to 4.
            if (selectedItem <= 0)
            {
                selectedItem = menuItems.length - 1;
            }
            else
            {
                selectedItem--;
            }
        }
        else if (GameCanvas.isPressed(8))
        {
            navigating = true;
            navDirs[1] = 1;
            // Down wraps from the last item to the first.
            if (selectedItem >= menuItems.length - 1)
            {
                selectedItem = 0;
            }
            else
            {
                selectedItem++;
            }
        }
        else if (GameCanvas.isPressed(16))
        {
            // Reference equality selects the action. The chain tests resume first, so if two label
            // fields were the same object, the earlier branch would win.
            if (menuItems[selectedItem] == resumeLabel)
            {
                resumeFromMenu();
            }
            else if (menuItems[selectedItem] == guideLabel)
            {
                // The guide and options screens get menuSprite for their drawing; the mode
                // handlers clear it when they return.
                GameCanvas.setUiSprite(menuSprite);
                menuMode = 1;
            }
            else if (menuItems[selectedItem] == optionsLabel)
            {
                GameCanvas.setUiSprite(menuSprite);
                menuMode = 2;
            }
            else if (menuItems[selectedItem] == mainMenuLabel)
            {
                menuMode = 3;
            }
            else if (menuItems[selectedItem] == exitLabel)
            {
                menuMode = 4;
            }
        }
        // After 11 counted frames the arrow blink ends. tick advances only once navigating is set.
        if (tick > 10)
        {
            tick = 0;
            if (navDirs[0] == 1) {
                navDirs[0] = 0;
            }
            if (navDirs[1] == 1) {
                navDirs[1] = 0;
            }
        }
        else if(navigating)
        {
            tick++;
        }
        return true;
    }

// ═══════════════════════════════════════════
// ═══════════════════════════════════════════
    private void drawMenuList(Graphics g, String[] items, int focusIndex, int visibleCount)
    {
        // The focused label sits 10 pixels right of part 1 of menu frame 8, centred on its height
        // and raised by 5 pixels.
        int titleX = menuSprite.getPartX(8, 1) + menuSprite.getFrameWidth(menuSprite.getPartFrame(8, 1)) + 10;
        int titleY = menuSprite.getPartY(8, 1) + (menuSprite.getFrameHeight(menuSprite.getPartFrame(8, 1)) >> 1) - 5;
        int[] indices = new int[4];
        // Icon frames in the order of menuItems. Adding an item needs an entry here too, or the
        // modulo below picks the wrong icon.
        int[] frameIds = {
            39, 3, 4, 30, 5 // icon frame per menu item
        };
        GameCanvas.bigFont.selectPage(0);
        GameCanvas.bigFont.drawString(g, items[focusIndex], titleX, titleY, Graphics.LEFT | Graphics.TOP);
        // icons from the item before the focused one onwards
        for (int i = -1; i < 3; i++)
        {
            // Four icons starting one before the focused item. Adding the table length keeps the
            // index non-negative. Focus 0 gives entries 4, 0, 1 and 2, that is frames 5, 39, 3 and
            // 4.
            indices[i + 1] = frameIds[(i + focusIndex + frameIds.length) % frameIds.length];
        }
        for (int j = 0; j < indices.length; j++)
        {
            // indices always has four entries, so icons are drawn by their frame ids at the
            // positions of parts 0 to 3 of frame 8.
            if (indices.length > 3)
            {
                menuSprite.drawParts(g, indices[j], menuSprite.getPartX(8, j), menuSprite.getPartY(8, j));
            }
            else
            {
                menuSprite.drawParts(g, 13 + indices[j], menuSprite.getPartX(8, j), menuSprite.getPartY(8, j));
            }
        }
    }

    private void clearLevelComplete()
    {
        // Frees the result-screen resources, then sets initStep back to -1 so the next state
        // reloads its own, and marks a redraw.
        completeText = null;
        menuSprite = null;
        backgroundImage = null;
        initStep = -1;
        levelSprite = null;
        GameCanvas.transitionPending = true;
    }

}
